/*
 * Converts PSS signature parameters and Diffie-Hellman parameters to and from byte encodings by
 * handing them to native routines. Each public method first checks or normalizes its arguments in
 * Java (hash names, the MGF name, empty input). It then passes strings, ints or byte arrays to the
 * native side, which builds the encoding or parses it back into the JDK's PSSParameterSpec or
 * DHParameterSpec.
 */
package com.sap.commoncryptolib.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.PSSParameterSpec;

import javax.crypto.spec.DHParameterSpec;

class CCLAsn1 {

	public static byte[] EncodePSSParameters(String hash, String mgf, String mgf1Hash, int saltLength, int trailerField)
	                throws IOException {
		Buffer buffer = new Buffer(1024);

		// Only the dash is removed and case is kept, so "SHA-256" becomes "SHA256" and "sha-1"
		// becomes "sha1".
		if (hash.equalsIgnoreCase("SHA1") || hash.equalsIgnoreCase("SHA-1") || hash.equalsIgnoreCase("SHA-224")
		                || hash.equalsIgnoreCase("SHA-256") || hash.equalsIgnoreCase("SHA-384") || hash.equalsIgnoreCase("SHA-512"))
			hash = hash.replace("-", "");
		else
			throw new IOException("invalid hash algorithm: " + hash);

		if (!mgf.equalsIgnoreCase("MGF1")) { throw new IOException("invalid mgf: " + mgf); }
		if (mgf1Hash.equalsIgnoreCase("SHA1") || mgf1Hash.equalsIgnoreCase("SHA-1") || mgf1Hash.equalsIgnoreCase("SHA-224")
		                || mgf1Hash.equalsIgnoreCase("SHA-256") || mgf1Hash.equalsIgnoreCase("SHA-384")
		                || mgf1Hash.equalsIgnoreCase("SHA-512"))
			mgf1Hash = mgf1Hash.replace("-", "");
		else
			throw new IOException("invalid mgf1 hash algorithm: " + mgf1Hash);

		// The native call writes the encoding into the 1024-byte buffer array and returns its
		// length, which buffer.get(size) uses to build the result.
		int size = jniPSSParametersEncode(hash, "MGF1", mgf1Hash, saltLength, trailerField, buffer.get());
		return buffer.get(size);
	}

	public static PSSParameterSpec DecodePSSParameters(byte[] bytes) throws IOException {
		if (bytes.length == 0)
			throw new IOException("DecodePSSParameters:" + "zero bytes input ");
		return jniPSSParametersDecode(bytes);
	}

	public static byte[] EncodeDHParameters(BigInteger p, BigInteger g, int l) {
		return jniDHParametersEncode(p.toByteArray(), g.toByteArray(), l);
	}

	public static DHParameterSpec DecodeDHParameters(byte[] bytes) throws IOException {
		if (bytes.length == 0)
			throw new IOException("DecodeDHParameters:" + "zero bytes input ");
		return jniDHParametersDecode(bytes);
	}

	private static native int jniPSSParametersEncode(String hash, String mgf, String mgf1Hash, int saltLength, int trailerField, byte[] buffer);

	private static native PSSParameterSpec jniPSSParametersDecode(byte[] bytes);

	private static native byte[] jniDHParametersEncode(byte[] p, byte[] g, int l);

	private static native DHParameterSpec jniDHParametersDecode(byte[] bytes);

}
