package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;

/**
 * A CCLEncryptionCtx instance is a crypto object for asymmetric encryption.
 * 
 */
final class CCLEncryptionCtx extends CCLObject {

	private static final long serialVersionUID = 1L;

	/**
	 * creates an instance of CCLEncryptionCtx instance according to the given parameter for asymmetric encryption instance.
	 * 
	 * @param algorithm
	 *            the asymmertic algorithm paramter configuration.
	 * @return an instance of CCLEncryptionCtx
	 */
	public static CCLEncryptionCtx create(CCLAlgParamEncryption algorithm) {
		// Null is rejected up front, and a zero native handle is turned into an
		// IllegalArgumentException, so every instance holds a non-zero handle.
		if (null == algorithm) { throw new IllegalArgumentException("Argument should not be null"); }
		long nativeHandle = jniNew(algorithm.handle);
		if (nativeHandle == 0) { throw new IllegalArgumentException("failed to create a CCLEncryptionCtx for the given argument"); }
		return new CCLEncryptionCtx(nativeHandle);
	}

	private CCLEncryptionCtx(long nativeHandle) {
		super(nativeHandle);
	}

	/**
	 * initializes this cipher with the receivers public key.
	 * 
	 * @param publicKey
	 *            the receivers public key
	 * @throws InvalidKeyException
	 *             if the supplied key is invalid
	 */
	public void init(CCLPublicKey publicKey) throws InvalidKeyException {
		// Must be called with the receiver's public key before encrypt or encryptKey.
		jniInit(handle, publicKey.handle);
	}

	/**
	 * use CCLEncryptionCtx to encryptData by public key
	 * 
	 * @param inBuffer
	 *            bytes of data to be encryted
	 * @param inOffset
	 *            the offset of input data
	 * @param inLength
	 *            length of data to be encrypted
	 * @param outBuffer
	 *            the buffer in which the encrypted binary data is to be stored.
	 * @param outOffset
	 *            the offet in the output data
	 * @return length of encrypted data
	 * @throws BadPaddingException
	 *             if exception ocuured while encrypting data.
	 * @throws IllegalStateException
	 */
	public int encrypt(byte[] inBuffer, int inOffset, int inLength, byte[] outBuffer, int outOffset) throws BadPaddingException {
		try {
			// A key problem found while encrypting is rethrown as IllegalStateException, leaving
			// BadPaddingException as the only checked exception.
			return jniEncrypt(handle, inBuffer, inOffset, inLength, outBuffer, outOffset);
		} catch (InvalidKeyException e) {

			throw new IllegalStateException(e);
		}

	}

	public int encryptKey(CCLSecretKey secretKey, byte[] outBuffer, int outOffset) throws InvalidKeyException,
	                IllegalStateException {

		// Writes the encrypted key at outOffset and returns the native result. Unlike encrypt,
		// this method lets InvalidKeyException through.
		return jniEncryptKey(handle, secretKey.handle, outBuffer, outOffset);
	}

	private static native long jniNew(long nativeHandle);

	private static native void jniInit(long nativeHandle, long nativePublicKeyHandle) throws IllegalStateException, InvalidKeyException;

	private static native int jniEncrypt(long nativeHandle, byte[] input, int offset, int length, byte[] output, int outOffset)
	                throws IllegalStateException, InvalidKeyException, BadPaddingException;

	private static native int jniEncryptKey(long nativeHandle, long keyHandle, byte[] outBuffer, int outOffset)
	                throws IllegalStateException, InvalidKeyException;
}
