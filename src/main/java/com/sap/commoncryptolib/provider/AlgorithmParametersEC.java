package com.sap.commoncryptolib.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Implementation of {@link AlgorithmParametersSpi} for the named curves of {@link SupportedCurves}. The encoding is the
 * DER-encoded OID of the curve.
 */
public class AlgorithmParametersEC extends AlgorithmParametersSpi {

	/**
	 * Null until an init call succeeds.
	 */
	private SupportedCurveGenSpec genSpec = null;

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		// an ECParameterSpec, or an ECGenParameterSpec naming the curve by name, alias or OID
		genSpec = SupportedCurves.getGenSpec(paramSpec);
	}

	@Override
	protected void engineInit(byte[] params) throws IOException {
		try {
			genSpec = SupportedCurves.getGenSpec(params);
		} catch (InvalidParameterSpecException e) {
			throw new IOException("Not the encoded OID of a supported curve", e);
		}
	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		engineInit(params);
	}

	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
		if (paramSpec.isAssignableFrom(ECParameterSpec.class)) {
			return paramSpec.cast(genSpec.getSpec());
		}
		if (paramSpec.isAssignableFrom(ECGenParameterSpec.class)) {
			return paramSpec.cast(genSpec);
		}
		throw new InvalidParameterSpecException("Only ECParameterSpec and ECGenParameterSpec are supported");
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		return genSpec.getSpec().getOidEncoded().clone();
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	@Override
	protected String engineToString() {
		return genSpec.getSpec().toString();
	}
}
