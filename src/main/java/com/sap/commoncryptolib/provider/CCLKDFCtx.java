/*
 * Wraps a native key-derivation context built from a KDF parameter handle; create returns null
 * when the native side gives a zero handle. deriveKey passes the password characters to the
 * context. encrypt and decrypt each pass a whole byte array to the same context and return the new
 * array produced natively.
 */
package com.sap.commoncryptolib.provider;

final class CCLKDFCtx extends CCLObject {

	private static final long serialVersionUID = 1L;

	public static CCLKDFCtx create(CCLAlgParamKDF kdf) {
		if (null == kdf) { throw new IllegalArgumentException("Argument should not be null"); }
		long nativeHandle = jniNew(kdf.handle);
		if (nativeHandle == 0) return null;
		return new CCLKDFCtx(nativeHandle);
	}

	protected CCLKDFCtx(long nativeHandle) {
		super(nativeHandle);
	}

	public void deriveKey(char[] passwd) {
		jniDeriveKey(handle, passwd);
	}

	public byte[] encrypt(byte[] input) {
		return jniEncrypt(handle, input);
	}

	public byte[] decrypt(byte[] input) {
		return jniDecrypt(handle, input);
	}

	private static native long jniNew(long nativeParam);

	private static native void jniDeriveKey(long nativeContext, char[] passwd);

	private static native byte[] jniEncrypt(long nativeContext, byte[] input);

	private static native byte[] jniDecrypt(long nativeContext, byte[] input);

}
