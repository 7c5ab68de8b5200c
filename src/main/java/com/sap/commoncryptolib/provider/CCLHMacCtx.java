/*
 * Builds a keyed hash context from the hash parameter's native handle and the key bytes. Feeding
 * data, reading the value and resetting are inherited from CCLHashCtx; a zero handle gives null.
 */
package com.sap.commoncryptolib.provider;

final class CCLHMacCtx extends CCLHashCtx {

	private static final long serialVersionUID = 1L;

	public static CCLHMacCtx create(CCLAlgParamHash hash, byte[] key) {
		if (null == hash) { throw new IllegalArgumentException("Argument should not be null"); }
		long nativeHandle = jniNew(hash.handle, key);
		if (nativeHandle == 0) return null;
		return new CCLHMacCtx(nativeHandle);
	}

	protected CCLHMacCtx(long nativeHandle) {
		super(nativeHandle);
	}

	private static native long jniNew(long nativeParam, byte[] key);

}
