package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;

/**
 * Holds asymmetric encryption parameters: the RSA padding and, for OAEP, its hash.
 */
final class CCLAlgParamEncryption extends CCLObject {

	private static final long serialVersionUID = 1L;

	/**
	 * creates a CCLAlgParamEncryption instance from the given identifier string.
	 * 
	 * @param identifier
	 *            "RSA;NOPADDING", "RSA;PKCS1" or "RSA;OAEP;" followed by the OAEP hash: "SHA1", "SHA224",
	 *            "SHA256", "SHA384" or "SHA512"
	 * @return an CCLAlgParamEncryption instance.
	 * @throws InvalidAlgorithmParameterException
	 *             if the given string is not a valid encryption parameter identifier
	 */
	public static CCLAlgParamEncryption create(String identifier) throws InvalidAlgorithmParameterException {
		long nativeHandle = jniNew(identifier);
		if (0 == nativeHandle) { throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamEncryption for '" + identifier + "'"); }
		return new CCLAlgParamEncryption(nativeHandle);
	}

	private CCLAlgParamEncryption(long nativeHandle) {
		super(nativeHandle);
	}

	private static native long jniNew(String identifier);
}
