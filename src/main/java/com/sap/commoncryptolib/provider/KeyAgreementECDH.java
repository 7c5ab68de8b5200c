/*
 * Runs a two-party elliptic-curve key agreement through a CCLKeyAgreementCtx. engineInit wraps the
 * local private key into that context and clears any stored peer key. engineDoPhase then sets the
 * single peer public key, and the secret can be read only after both steps. The stored peer key
 * also marks the phase as done, so a second doPhase without a new init is refused. Init with a
 * separate parameter spec is rejected because the curve must come from the key.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class KeyAgreementECDH extends KeyAgreementSpi 
{
	/**
	 * Set by engineInit; every other engine method throws IllegalStateException while this is
	 * null.
	 */
	CCLKeyAgreementCtx	 keyagreementctx = null;
	/**
	 * Non-null means doPhase has already run since the last init.
	 */
	CCLPublicKey peerPubkey = null;
	
	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase)
			throws InvalidKeyException, IllegalStateException {
		if (null == keyagreementctx) {
			throw new IllegalStateException();
		}
		if (!(key instanceof PublicKey)) {
			throw new InvalidKeyException( "init requires a public key object" );
		}
		if( peerPubkey != null ) {
			throw new IllegalStateException( "Phase already executed" );
		}
		// This check comes after the state checks, so a missing init or a repeated phase is
		// reported before a multi-party request.
		if( lastPhase != true ) {
			throw new IllegalStateException( "Only two party agreement supported, lastPhase must be true" );
		}
		
		peerPubkey = CCLPublicKey.create((PublicKey)key);

		keyagreementctx.setPeerPublicKey( peerPubkey );

		return null;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		if (null == keyagreementctx) {
			throw new IllegalStateException();
		}
		if (null == peerPubkey) {
			throw new IllegalStateException( "doPhase has not been called yet" );
		}
		
		// The length returned by getSharedSecret decides how many bytes of this buffer are
		// returned.
		Buffer bufSecret = new Buffer(66) /*arbitrary buffer size*/;
		
		// query pre master required length
		int len;
		try {
			len = this.keyagreementctx.getSharedSecret(bufSecret.get(), 0);
		} catch (ShortBufferException e) {
			// return special IllegalStateException in case buffer was not large enough
			throw new IllegalStateException(e); 
		}
		
		byte[] preMaster = bufSecret.get(len);
		
		return preMaster; 
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException {

		if( null == keyagreementctx ) {
			throw new IllegalStateException();
		}
		
		if (null == algorithm) {
			throw new NoSuchAlgorithmException( "Algorithm must not be null" );
		}
		
		if( !algorithm.equals("TlsPremasterSecret") ) {
			throw new NoSuchAlgorithmException( "Only supported for algorithm TlsPremasterSecret" );
		}
		
		// Leading zero bytes of the secret are kept in the key, and a too-small array is reported
		// as InvalidKeyException rather than IllegalStateException.
		byte preMaster[] = new byte[66];
		int length;
		
        try {
        	length = keyagreementctx.getSharedSecret( preMaster, 0 );
		} catch (ShortBufferException e) {
			throw new InvalidKeyException( e );
		}
        
		return new SecretKeySpec(preMaster, 0, length, algorithm);
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException {
		if (null == keyagreementctx) {
			throw new IllegalStateException();
		}
		// Writes straight into the caller's array at offset; if the room left is too small, the
		// context's ShortBufferException reaches the caller.
		return keyagreementctx.getSharedSecret(sharedSecret, offset);
	}

	@Override
	protected void engineInit(Key key, SecureRandom random)	throws InvalidKeyException {
		// Any PrivateKey passes this check and is handed to CCLPrivateKey.create for conversion.
		if( ! (key instanceof PrivateKey) ) {
			throw new InvalidKeyException( "init requires a private key object" );
		}

		PrivateKey prvkey = (PrivateKey)key;
		keyagreementctx = CCLKeyAgreementCtx.create(CCLPrivateKey.create(prvkey));
		// Clearing the peer key lets the same object be reused for a fresh agreement after a new
		// init.
		peerPubkey = null;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if( null != params ) {
			throw new InvalidAlgorithmParameterException( "Parameters separate from private key are not supported" );
		}
		engineInit( key, random );
		
	}

}
