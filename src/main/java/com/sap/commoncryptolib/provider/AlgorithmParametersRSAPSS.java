/*
 * Keeps one PSSParameterSpec for the JCA AlgorithmParameters engine. It is set from a spec object
 * or by decoding DER with CCLAsn1. Encoding unpacks the spec into digest name, MGF name, MGF1
 * digest name, salt length and trailer field, and CCLAsn1 builds the DER from them. Format strings
 * are passed over.
 */
package com.sap.commoncryptolib.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * Implementation of {@link AlgorithmParametersSpi} for RSASSA-PSS ("PSS"). Holds a
 * {@link PSSParameterSpec}; its encoding is the DER of RSASSA-PSS-params.
 */
public class AlgorithmParametersRSAPSS extends AlgorithmParametersSpi {

	/**
	 * Null until an init call succeeds; the encode and text methods read it.
	 */
	private PSSParameterSpec spec;

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		// Null fails the instanceof test too; on failure the stored spec is kept.
		if (!(paramSpec instanceof PSSParameterSpec)) { throw new InvalidParameterSpecException("a PSSParameterSpec is required"); }
		spec = (PSSParameterSpec) paramSpec;
	}

	@Override
	protected void engineInit(byte[] params) throws IOException {
		spec = CCLAsn1.DecodePSSParameters(params);
	}

	/**
	 * The format is not looked at: the only encoding is the DER one.
	 */
	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		engineInit(params);
	}

	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
		// A request for PSSParameterSpec or a supertype such as AlgorithmParameterSpec passes; any
		// other class throws.
		if (!paramSpec.isAssignableFrom(PSSParameterSpec.class)) { throw new InvalidParameterSpecException("only PSSParameterSpec is supported"); }
		return paramSpec.cast(spec);
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		// Only the MGF1 digest name reaches the encoder, so a spec with other MGF parameters, or
		// none, cannot be encoded.
		if (!(spec.getMGFParameters() instanceof MGF1ParameterSpec)) { throw new IOException("MGF1 parameters are required"); }
		String mgf1Hash = ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm();
		return CCLAsn1.EncodePSSParameters(spec.getDigestAlgorithm(), spec.getMGFAlgorithm(), mgf1Hash, spec.getSaltLength(),
		                spec.getTrailerField());
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	@Override
	protected String engineToString() {
		// String.valueOf gives "null" before any init instead of throwing.
		return String.valueOf(spec);
	}
}
