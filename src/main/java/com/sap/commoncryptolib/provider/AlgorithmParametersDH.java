/*
 * Keeps one DHParameterSpec for the JCA AlgorithmParameters engine. It is set from a spec object
 * or by decoding bytes with CCLAsn1. It is read back as that spec, as bytes CCLAsn1 builds from p,
 * g and l, or as a one-line text. Every format string is passed over.
 */
package com.sap.commoncryptolib.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

/**
 * Implementation of {@link AlgorithmParametersSpi} for DiffieHellman parameters. The encoding is the PKCS#3 DHParameter
 * DER (prime, base and, if set, the private value length).
 */
public class AlgorithmParametersDH extends AlgorithmParametersSpi {

	/**
	 * Null until an init call succeeds.
	 */
	private DHParameterSpec spec = null;

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		// A null spec fails this test too, and on failure the stored spec stays as it was.
		if (!(paramSpec instanceof DHParameterSpec)) {
			throw new InvalidParameterSpecException("expected javax.crypto.spec.DHParameterSpec");
		}
		spec = (DHParameterSpec) paramSpec;
	}

	@Override
	protected void engineInit(byte[] params) throws IOException {
		spec = CCLAsn1.DecodeDHParameters(params);
	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		engineInit(params);
	}

	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
		// A request for DHParameterSpec or a supertype such as AlgorithmParameterSpec succeeds;
		// any other class throws.
		if (paramSpec.isAssignableFrom(DHParameterSpec.class)) {
			return paramSpec.cast(spec);
		}
		throw new InvalidParameterSpecException("Only DHParameterSpec is supported");
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		return CCLAsn1.EncodeDHParameters(spec.getP(), spec.getG(), spec.getL());
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	@Override
	protected String engineToString() {
		// p shows as its bit length, so a 2048-bit prime prints as p 2048 bits, while g and l
		// print in full.
		return "DiffieHellman parameters: p " + spec.getP().bitLength() + " bits, g " + spec.getG() + ", l " + spec.getL();
	}
}
