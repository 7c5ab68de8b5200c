package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;

import javax.crypto.ShortBufferException;

/**
 * Restartable object providing synchronous key exchange according to a particular paramter instance.
 * 
 */
class CCLKeyAgreementCtx extends CCLObject {

	private static final long serialVersionUID = 1L;

	/**
	 * creates context for key exchange by given key agreement parameter instance.
	 * 
	 * @param agreement
	 *            instance holding crypto key exchanging parameter.
	 * @return an instance of crypto key exchange context.
	 */
	public static CCLKeyAgreementCtx create(CCLAlgParamKeyAgreement agreement) {
		if (null == agreement) { throw new IllegalArgumentException("Argument should not be null"); }
		// Creates a context from a parameter set only. Keys are supplied later through the
		// setters. A zero handle yields null.
		long nativeHandle = jniNew(agreement.handle);
		if (nativeHandle == 0) return null;
		return new CCLKeyAgreementCtx(nativeHandle);
	}

	/**
	 * creates context for key exchange by the given own private key.
	 * 
	 * @return an instance of crypto key exchange context.
	 */
	public static CCLKeyAgreementCtx create(CCLPrivateKey key) {
		if (null == key) { throw new IllegalArgumentException("Argument should not be null"); }
		// Creates a context already bound to the caller's own private key. A zero handle yields
		// null.
		long nativeHandle = jniNewByOwnPrivateKey(key.handle);
		if (nativeHandle == 0) return null;
		return new CCLKeyAgreementCtx(nativeHandle);
	}

	protected CCLKeyAgreementCtx(long nativeHandle) {
		super(nativeHandle);
	}

	public void setOwnPrivateKey(CCLPrivateKey skey) throws InvalidKeyException {
		jniSetOwnPrivateKey(handle, skey.handle);
	}

	public void setPeerPublicKey(CCLPublicKey pkey) {
		jniSetPeerPublicKey(handle, pkey.handle);
	}

	public int getSharedSecret(byte[] output, int offset) throws ShortBufferException {
		// Writes the shared secret at offset and returns its length. ShortBufferException signals
		// that the output does not fit.
		return jniGetSharedSecret(handle, output, offset);
	}

	private static native long jniNew(long nativeParam);

	private static native long jniNewByOwnPrivateKey(long nativePrivate);

	private static native void jniSetOwnPrivateKey(long nativeContext, long nativePrivateKey) throws IllegalStateException, InvalidKeyException;

	private static native void jniSetPeerPublicKey(long nativeContext, long nativePublicKey) throws IllegalStateException;

	private static native int jniGetSharedSecret(long nativeContext, byte[] output, int offset) throws IllegalStateException, ShortBufferException;

}
