package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;

/**
 * Holds a hash algorithm. A constant is null when the library does not offer its hash.
 */
final class CCLAlgParamHash extends CCLObject {

	private static final long serialVersionUID = 1L;

	public static final CCLAlgParamHash MD5 = createDontThrow("MD5");
	public static final CCLAlgParamHash SHA1 = createDontThrow("SHA1");
	public static final CCLAlgParamHash SHA224 = createDontThrow("SHA224");
	public static final CCLAlgParamHash SHA256 = createDontThrow("SHA256");
	public static final CCLAlgParamHash SHA384 = createDontThrow("SHA384");
	public static final CCLAlgParamHash SHA512 = createDontThrow("SHA512");

	/**
	 * @param identifier
	 *            "SHA1", "SHA224", "SHA256", "SHA384" or "SHA512"
	 * @throws InvalidAlgorithmParameterException
	 *             if the library does not offer the hash
	 */
	public static CCLAlgParamHash create(String identifier) throws InvalidAlgorithmParameterException {
		CCLAlgParamHash hash = createDontThrow(identifier);
		if (null == hash) { throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamHash for '" + identifier + "'"); }
		return hash;
	}

	private static CCLAlgParamHash createDontThrow(String identifier) {
		long nativeHandle = jniNew(identifier);
		return 0 == nativeHandle ? null : new CCLAlgParamHash(nativeHandle);
	}

	private CCLAlgParamHash(long nativeHandle) {
		super(nativeHandle);
	}

	/** @return the length of the hash value in bytes */
	public int getHashSize() {
		return jniGetHashSize(handle);
	}

	private static native long jniNew(String identifier);

	private static native int jniGetHashSize(long handle);
}
