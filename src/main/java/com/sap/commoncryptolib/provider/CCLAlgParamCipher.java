package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;

/**
 * Holds a symmetric cipher: algorithm, mode and padding.
 */
final class CCLAlgParamCipher extends CCLObject {

	private static final long serialVersionUID = 1L;

	/**
	 * @param identifier
	 *            algorithm, mode and padding as in a transformation, e.g. "AES/CBC/PKCS5Padding"
	 * @throws InvalidAlgorithmParameterException
	 *             if the library does not offer the cipher
	 */
	public static CCLAlgParamCipher create(String identifier) throws InvalidAlgorithmParameterException {
		long nativeHandle = jniNew(identifier);
		if (0 == nativeHandle) { throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamCipher for '" + identifier + "'"); }
		return new CCLAlgParamCipher(nativeHandle);
	}

	private CCLAlgParamCipher(long nativeHandle) {
		super(nativeHandle);
	}

	private static native long jniNew(String identifier);
}
