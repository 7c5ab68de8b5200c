package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;

/**
 * Holds signature algorithm parameters.
 */
final class CCLAlgParamSignature extends CCLObject {

	private static final long serialVersionUID = 1L;

	/**
	 * creates a CCLAlgParamSignature instance from the given identifier string.
	 * 
	 * @param identifier
	 *            One of
	 *            <table border=1>
	 *            <tr>
	 *            <th>Identifier</th><th></th>
	 *            </tr>
	 *            <tr>
	 *            <th>"SHA1"</th><td>validate using SHA1 hash</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"SHA-224"</th><td>validate using SHA-224 (=SHA-2 with 224 bit hash value)</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"SHA-256"</th><td>validate using SHA-256 (=SHA-2 with 256 bit hash value)</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"SHA-384"</th><td>validate using SHA-384 (=SHA-2 with 384 bit hash value)</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"SHA-512"</th><td>validate using SHA-512 (=SHA-2 with 512 bit hash value)</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"DSA"</th><td>validate for DSA (will be selected automatically, if "SHA-224"/"SHA-256" then)</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"PKCS1"</th><td>validate for PKCS1-v1_5</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"PSS"</th><td>validate for PKCS1-PSS (must be explicitly enabled, would not be selected automatically)</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"MGF1"</th><td>validate for MGF1</td>
	 *            </tr>
	 *            </table>
	 * @return an CCLAlgParamSignature instance.
	 * @throws InvalidAlgorithmParameterException
	 *             if the given string is not an a valid signature parameter identifier
	 */
	public static CCLAlgParamSignature create(String identifier) throws InvalidAlgorithmParameterException {
		// The identifier goes to native code unchanged. A zero handle is the only failure signal
		// and becomes InvalidAlgorithmParameterException.
		long nativeHandle = jniNew(identifier);
		if (0 == nativeHandle) { throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamSignature for '" + identifier + "'"); }
		return new CCLAlgParamSignature(nativeHandle);
	}

	/**
	 * Private, so instances only come from create, and each one holds a non-zero handle.
	 */
	private CCLAlgParamSignature(long nativeHandle) {
		super(nativeHandle);
	}

	private static native long jniNew(String identifier);

}
