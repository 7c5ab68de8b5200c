package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two party DiffieHellman key agreement.
 */
public class KeyAgreementDH extends KeyAgreementSpi
{
	//-- instance members --------------------------------------------------------------
	private CCLKeyAgreementCtx	 cclKeyAgree;
	/**
	 * Set only by doPhase. Non-null means the single phase already ran, and engineInit resets it
	 * to null.
	 */
	private CCLPublicKey peerPubKey;

	//-- class members ----------------------------------------------------------------
	
	/**
	 * Performs the (single) phase of the key agreement by setting the peer's public key.
	 * Only two party agreement is supported, so lastPhase must be true.
	 * Always returns null.
	 * 
	 * @see javax.crypto.KeyAgreementSpi#engineDoPhase(java.security.Key, boolean)
	 */
	@Override
	protected Key engineDoPhase(Key peerKey, boolean lastPhase) 
			throws InvalidKeyException, IllegalStateException {
		
		// check internal state
		if (!lastPhase) {
			throw new IllegalStateException("Only two party agreement supported, lastPhase must be true");
		}
		// lastPhase is checked first, so a multi-party call fails even on an engine that was never
		// initialized.
		if (null == this.cclKeyAgree) {
			throw new IllegalStateException("Key agreement engine was not properly initialized");
		}
		if (! (peerKey instanceof PublicKey)) {
			throw new InvalidKeyException("doPhase() requires a public key object");
		}
		if (!(peerKey instanceof DHPublicKey)) {
			throw new InvalidKeyException("doPhase() requires a public DiffieHellman key object");
		}
		// A second doPhase is refused until engineInit runs again and clears the peer key.
		if (this.peerPubKey != null) {
			throw new IllegalStateException("doPhase() was already executed");
		}
		
		this.peerPubKey = CCLPublicKey.create((PublicKey)peerKey);
		this.cclKeyAgree.setPeerPublicKey(this.peerPubKey);
		return null;
	}
	
	/**
	 * Last function of the key agreement after doPhase() has been executed.
	 * 
	 * @see javax.crypto.KeyAgreementSpi#engineGenerateSecret()
	 */
	@Override
	protected byte[] engineGenerateSecret()	throws IllegalStateException 
	{
		//sanity checks
		if (null == this.cclKeyAgree) {
			throw new IllegalStateException();
		}
		if (null == this.peerPubKey) {
			throw new IllegalStateException("doPhase has not been called yet");
		}
		
		// The secret is written into a 1025-byte buffer. A longer shared secret makes
		// getSharedSecret throw ShortBufferException, which is rethrown as IllegalStateException.
		Buffer bufSecret = new Buffer(1025) /*arbitrary buffer size*/;
		
		// query pre master required length
		int len;
		try {
			len = this.cclKeyAgree.getSharedSecret(bufSecret.get(), 0);
		} catch (ShortBufferException e) {
			// return special IllegalStateException in case buffer was not large enough
			throw new IllegalStateException(e); 
		}
		// Only the len bytes reported as written are taken as the secret.
		byte[] preMaster = bufSecret.get(len);
		
		return preMaster;
	}

	/**
	 * Last function of the key agreement after doPhase() has been executed.
	 * Only supported for algorithm TlsPremasterSecret.
	 * 
	 * @see javax.crypto.KeyAgreementSpi#engineGenerateSecret(java.lang.String)
	 */
	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException 
	{
		// check internal state
		if (null == this.cclKeyAgree) {
			throw new IllegalStateException();
		}
		
		// check input parameters
		if (null == algorithm) {
			throw new NoSuchAlgorithmException("Algorithm must not be null");
		}
		// Only the TLS premaster name is accepted. Any other name gives NoSuchAlgorithmException,
		// and a null name is caught just above.
		if (!algorithm.equals("TlsPremasterSecret")) {
			throw new NoSuchAlgorithmException("Only supported for algorithm TlsPremasterSecret");
		}
		
		// start key agreement
		byte[] abPremaster = engineGenerateSecret();
		
		// strip off leading zero bytes and return raw key
		int offs = 0;
		// Leading zero bytes are dropped, e.g. secret 00 00 1A 2B becomes the 2-byte key 1A 2B. An
		// all-zero secret leaves nothing and is rejected.
		while (offs < abPremaster.length && abPremaster[offs] == 0) 
		{
			offs++;
		}
		if (offs >= abPremaster.length) {
			throw new InvalidKeyException("The shared Diffie Hellman secret must be non-zero");
		}
		
		Buffer bufSecret = new Buffer();
		bufSecret.add(abPremaster, offs, abPremaster.length-offs);
		
		// return a SecretKeySpec without any checks
		return new SecretKeySpec(bufSecret.get(), 0, bufSecret.length(), algorithm );
	}
	
    /**
     * Copies the shared secret into the provided buffer at the given offset
     * and returns the number of bytes written.
     */
    @Override
    protected int engineGenerateSecret(byte[] bufSecret, int offs) throws IllegalStateException, ShortBufferException
    {
		//sanity checks
		if (null == this.cclKeyAgree) {
			throw new IllegalStateException();
		}
		if (null == this.peerPubKey) {
			throw new IllegalStateException("doPhase has not been called yet");
		}
		
		// Writes straight into the caller's array starting at offs. Too little room there surfaces
		// to the caller as ShortBufferException.
		int len = this.cclKeyAgree.getSharedSecret(bufSecret, offs);
		return len;
    }
	
	/**
	 * Initializes the keyagreement with a private key.
	 * Note that the engine must be provided with a PrivateKeyDH object.
	 * 
	 * @see javax.crypto.KeyAgreementSpi#engineInit(java.security.Key, java.security.SecureRandom)
	 */
	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException 
	{
		// random is ignored
		
		if (!(key instanceof PrivateKeyDH)) 
		{
			// Only PrivateKeyDH is accepted, because the context is built from the private key it
			// holds. The random source is not used.
			throw new InvalidKeyException("expected key of SAPJCE type PublicKeyDH");
		}
		PrivateKeyDH privateKey = (PrivateKeyDH) key;
		this.cclKeyAgree = CCLKeyAgreementCtx.create(privateKey.getCCLPrivateKey());
		// Clearing the peer key lets the engine be reused: after a new engineInit, doPhase may run
		// again.
		this.peerPubKey = null;
	}
	
	/**
	 * Raises an exception if params is non-null since the parameters must be
	 * included into the key.
	 * 
	 * @see javax.crypto.KeyAgreementSpi#engineInit(java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
	 */
	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException 
	{
		// DH parameters must come with the private key. Any non-null params are refused rather
		// than merged.
		if ( null != params ) 
		{
			throw new InvalidAlgorithmParameterException("Parameters separate from private key are not supported");
		}
		engineInit( key, random );
	}

}
