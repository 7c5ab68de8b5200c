package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;

/**
 * A CCLDecryptionCtx instance is a crypto object for asymmetric decryption.
 * 
 * CCLDecryptionCtx objects are be generated from an CCLAlgParamEncryption
 * instance.
 * 
 */
final class CCLDecryptionCtx extends CCLObject {

	private static final long serialVersionUID = 1L;

	/**
	 * instantiates a decrypting crypto object according to the given algorithm parameters.
	 * 
	 * @param algorithm
	 *            parameter specifying the decryption algorithm.
	 * @return an instance of decrypting crypto context.
	 */
	public static CCLDecryptionCtx create(CCLAlgParamEncryption algorithm) {
		// Null is rejected up front, and a zero native handle is turned into an
		// IllegalArgumentException, so every instance holds a non-zero handle.
		if (null == algorithm) { throw new IllegalArgumentException("Argument should not be null"); }
		long nativeHandle = jniNew(algorithm.handle);
		if (nativeHandle == 0) { throw new IllegalArgumentException("failed to create a CCLDecryptionCtx for the given argument"); }
		return new CCLDecryptionCtx(nativeHandle);
	}

	private CCLDecryptionCtx(long nativeHandle) {
		super(nativeHandle);
	}

	/**
	 * initializes this cipher with the receivers private key.
	 * 
	 * @param privateKey
	 *            the receivers private key
	 * @throws InvalidKeyException
	 *             if the supplied key is invalid
	 */

	public void init(CCLPrivateKey privateKey) throws InvalidKeyException {
		// init must precede decrypt or decryptKey. Per the documentation, decrypting an
		// uninitialized context raises IllegalStateException.
		jniInit(handle, privateKey.handle);
	}

	/**
	 * use CCLDecryptionCtx to decriptData by private key
	 * 
	 * @param inBuffer
	 *            bytes of data to be decrypted
	 * @param inOffset
	 *            the offet of input data
	 * @param inLength
	 *            length of data to be decrypted
	 * @param outBuffer
	 *            the buffer in which the decrypted binary data is to be stored.
	 * @param outOffset
	 *            the offet in the output data
	 * @return length of decrypted data
	 * @throws BadPaddingException
	 *             if exception ocuured while decrypting data.
	 * @throws IllegalStateException
	 *             if cipher was not initialized
	 */
	public int decrypt(byte[] inBuffer, int inOffset, int inLength, byte[] outBuffer, int outOffset) throws BadPaddingException {
		try {
			// A key problem found while decrypting is rethrown as IllegalStateException.
			// BadPaddingException therefore remains the only checked exception callers must handle
			// here.
			return jniDecrypt(handle, inBuffer, inOffset, inLength, outBuffer, outOffset);
		} catch (InvalidKeyException e) {

			throw new IllegalStateException(e);
		}
	}

	public CCLSecretKey decryptKey(byte[] input, int offset, int length) throws InvalidKeyException {
		// The returned handle is wrapped as a secret key with no zero check. Key errors surface as
		// InvalidKeyException from native code.
		long keyHandle = jniDecryptKey(handle, input, offset, length);
		return new CCLSecretKey(keyHandle);
	}

	private static native long jniNew(long nativeHandle);

	private static native void jniInit(long nativeHandle, long nativePrivateKeyHandle) throws IllegalStateException, InvalidKeyException;

	private static native int jniDecrypt(long nativeHandle, byte[] input, int offset, int length, byte[] output, int outOffset)
	                throws IllegalStateException, InvalidKeyException, BadPaddingException;

	private static native long jniDecryptKey(long nativeHandle, byte[] input, int offset, int length) throws IllegalStateException,
	                InvalidKeyException;

}
