package com.sap.commoncryptolib.provider;

import java.security.spec.ECParameterSpec;

/**
 * Provides access to {@link CCLPrivateKey} and {@link CCLPublicKey} instance, created on demand.
 * 
 */
class CCLKeyPair extends CCLObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both key wrappers are created lazily on first request and then reused. Repeated getters
	 * return the same wrapper over one native key handle.
	 */
	protected CCLPrivateKey privateKey = null;
	protected CCLPublicKey publicKey = null;

	public static CCLKeyPair create(CCLAlgParamKeyPair algorithm, ECParameterSpec ecParamSpec) {
		// The native handle is wrapped without a zero check. ecParamSpec is not passed on, so both
		// overloads create the same pair.
		long ccl_keyPairHandle = jniCreateKeyPair(algorithm.handle);
		return new CCLKeyPair(ccl_keyPairHandle);
	}

	public static CCLKeyPair create(CCLAlgParamKeyPair algorithm) {
		long ccl_keyPairHandle = jniCreateKeyPair(algorithm.handle);
		return new CCLKeyPair(ccl_keyPairHandle);
	}

	/**
	 * Create CCL KeyPair object from a native handle
	 * 
	 * @param _handle
	 *            native handle of the CCL key pair
	 */
	protected CCLKeyPair(long _handle) {
		super(_handle);
	}

	/**
	 * @return the CCLPrivateKey
	 */
	public CCLPrivateKey getPrivateKey() {
		if (null == privateKey) {
			// Wraps the native private-key handle only on the first call.
			privateKey = new CCLPrivateKey(jniGetPrivateKey(handle));
		}
		return privateKey;
	}

	/**
	 * @return the CCLPublicKey
	 */
	public CCLPublicKey getPublicKey() {
		if (null == publicKey) {
			// Wraps the native public-key handle only on the first call.
			publicKey = new CCLPublicKey(jniGetPublicKey(handle));
		}
		return publicKey;
	}

	// -----------------------------------------------------------------------------------------
	// NATIVE METHODS
	// -----------------------------------------------------------------------------------------

	protected static native long jniCreateKeyPair(long algorithm);

	protected static native long jniGetPrivateKey(long hKeyPair);

	protected static native long jniGetPublicKey(long hKeyPair);

}
