/*
 * Converts elliptic-curve keys and specs into the provider's PublicKeyEC and PrivateKeyEC wrappers
 * and back. Public keys come from an X.509 encoding or from a point plus curve parameters. The
 * point path re-encodes the point as an uncompressed octet string sized to the curve's field and
 * maps the parameters to a supported curve. engineGetKeySpec first routes the key through
 * engineTranslateKey, so foreign EC keys are converted before their values are read. Translated
 * keys must report the algorithm EC.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

public class KeyFactoryEC extends KeyFactorySpi {

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {

		if (keySpec instanceof X509EncodedKeySpec) 
		{
			try {
				byte[] keyEncoded = ((X509EncodedKeySpec)keySpec).getEncoded();
				CCLPublicKey pub_key = CCLPublicKey.create(keyEncoded);
				return new PublicKeyEC(pub_key, null);	//note: the key spec is not known here
			}
			catch (InvalidKeyException e)
			{
				throw new InvalidKeySpecException(e);
			}
		}
		else if (keySpec instanceof ECPublicKeySpec) {
			try {
				ECPublicKeySpec ecSpec = (ECPublicKeySpec)keySpec;
				return implTranslatePublicKey(ecSpec.getW(), ecSpec.getParams());
			} catch (InvalidParameterSpecException e) {
				throw new InvalidKeySpecException( e );
			}
			catch (InvalidKeyException e) {
				throw new InvalidKeySpecException( e );
			}
		}
		throw new InvalidKeySpecException( "only ECPublicKeySpec is supported" );
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		if (keySpec instanceof ECPrivateKeySpec) {
			ECPrivateKeySpec ecSpec = (ECPrivateKeySpec)keySpec;
			// The private value and curve go to CCLPrivateKey.create, and the same parameter
			// object is stored in the wrapper.
			CCLPrivateKey prv_key = CCLPrivateKey.create(ecSpec);
			return new PrivateKeyEC(prv_key, ecSpec.getParams());
		}
		throw new InvalidKeySpecException( "only ECPrivateKeySpec is supported" );
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
			throws InvalidKeySpecException {
		Key transKey;
		try {
			// Translating first means a foreign EC key yields a spec read from the provider's
			// wrapper, while a non-EC key fails with InvalidKeySpecException.
			transKey = engineTranslateKey(key);
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException( e );
		}
		// The private spec is tested first, so a request for a supertype such as KeySpec returns
		// an ECPrivateKeySpec and fails when given a public key.
		if (keySpec.isAssignableFrom(ECPrivateKeySpec.class)) {
			PrivateKeyEC prvKey;
			if (transKey instanceof PrivateKeyEC) {
				prvKey = (PrivateKeyEC)transKey;
			}
			else {
				throw new InvalidKeySpecException( "Key is not a private key" );
			}
			
			return (T) new ECPrivateKeySpec(prvKey.getS(), prvKey.getParams());
		}
		else if (keySpec.isAssignableFrom(ECPublicKeySpec.class))
		{
			PublicKeyEC pubKey;
			if (transKey instanceof PublicKeyEC) {
				pubKey = (PublicKeyEC)transKey;
			}
			else {
				throw new InvalidKeySpecException( "Key is not a public key" );
			}
			return (T) new ECPublicKeySpec(pubKey.getW(), pubKey.getParams());
		}
		throw new InvalidKeySpecException("KeySpec is not supported");
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		Key keyRet = key;
		if (null == keyRet) {
			throw new InvalidKeyException( "Key must not be null" );
		}
		if ( keyRet instanceof PublicKeyEC || key instanceof PrivateKeyEC ) {
			//prevent unnecessary translation
			return keyRet;
		}
		// A key that is neither a PublicKey nor a PrivateKey is not converted and reaches the
		// algorithm check unchanged.
		if( keyRet instanceof PublicKey ) {
			keyRet = implTranslatePublicKey((PublicKey)keyRet);
		}
		else if ( keyRet instanceof PrivateKey ) {
			keyRet = implTranslatePrivateKey((PrivateKey)keyRet);
		}

		String alg = keyRet.getAlgorithm();
		// Even a translated key is rejected unless it reports EC.
		if( ! alg.equals( "EC" ) ) {
			throw new InvalidKeyException( "Key algorithm is not EC: " + alg);
		}
		return keyRet;
	}

	/**
	 * Function to get a PublicKeyEC from ECPoint/ECParameterSpec pair.
	 * 
	 * @param point
	 * @param spec
	 * @return PublicKeyEC
	 * @throws InvalidParameterSpecException, InvalidKeyException
	 */
	protected PublicKey implTranslatePublicKey(
			ECPoint point, ECParameterSpec spec) 
					throws InvalidParameterSpecException, InvalidKeyException
	{

    	// Maps the caller's curve parameters to a supported curve whose key-pair parameters are
    	// used below.
    	SupportedCurveSpec scSpec = SupportedCurves.getSpec( spec );
    	
    	// uncompressed public key point encoding: 0x04 || X || Y
    	byte abW_x[] = point.getAffineX().toByteArray();
    	byte abW_y[] = point.getAffineY().toByteArray();
        // Bytes per coordinate, rounded up from the field size in bits: a 521-bit field gives (521
        // + 7) / 8 = 66, and a 256-bit field gives 32.
        int fieldLength   = ( spec.getCurve().getField().getFieldSize() + 7) / 8;
    	// One prefix byte plus two coordinates, for example 1 + 2 * 32 = 65 bytes for a 256-bit
    	// field.
    	byte abW[] = new byte[1 + 2 * fieldLength];
    	abW[0] = 0x04;
    	// toByteArray uses signed two's complement, so a coordinate with its top bit set gains a
    	// leading 0x00; copying only the last fieldLength bytes drops it, for example 33 bytes for
    	// a 32-byte field copy from index 1.
    	if (abW_x.length  >= fieldLength) {
    		/* case: strip off leading zeros */
    		System.arraycopy(abW_x, abW_x.length - fieldLength, abW,  1, fieldLength);
    	}
    	else {
    		/* case: public key length less than an integer in curve's field */
    		System.arraycopy(abW_x, 0, abW, 1 + fieldLength - abW_x.length, abW_x.length);    		
    	}
    	// Y starts at offset 1 + fieldLength. A shorter value is right-aligned so the gap stays
    	// zero-filled: a 31-byte Y in a 32-byte field lands at 1 + 64 - 31 = 34.
    	if (abW_y.length  >= fieldLength) {
    		/* case: strip off leading zeros */
    		System.arraycopy(abW_y, abW_y.length - fieldLength, abW, 1 + fieldLength, fieldLength);
    	}
    	else {
    		/* case: public key length less than an integer in curve's field */
    		System.arraycopy(abW_y, 0, abW, 1 + 2 * fieldLength - abW_y.length, abW_y.length);    		
    	}
    	
    	// The key is built with the supported curve's key-pair parameters, and the wrapper keeps
    	// the supported-curve spec instead of the caller's.
    	CCLPublicKey pk = CCLPublicKey.create( abW, scSpec.getAlgParamKeyPair() );
    	return new PublicKeyEC( pk, scSpec );
	}

	/**
	 * Only foreign ECPublicKey objects are converted, through their point and parameters. Other
	 * types are refused, and X.509-encoded ones get a message of their own.
	 */
	protected PublicKey implTranslatePublicKey(PublicKey key) throws InvalidKeyException {
		if (key instanceof PublicKeyEC) {
			//no translation required
			return key;
		}
		else if (key instanceof ECPublicKey) 
		{
			try 
			{
				ECPublicKey ecPubKey = (ECPublicKey)key;
				return implTranslatePublicKey(ecPubKey.getW(), ecPubKey.getParams());
			} catch (InvalidParameterSpecException e) 
			{
				// Parameter failures from the conversion are reported as an invalid key.
				throw new InvalidKeyException(e);
			}
		}
		else if (key.getFormat().equals("X.509")) 
		{
			//X.509 encoded keys are not supported here
			throw new InvalidKeyException("X.509 is not supported key format");
		}
		throw new InvalidKeyException("Public key is not EC");
	}

	protected PrivateKey implTranslatePrivateKey(PrivateKey key) throws InvalidKeyException {
		if (key instanceof PrivateKeyEC) {
			//no translation required
			return key;
		}
		else if (key instanceof ECPrivateKey) 
		{
				ECPrivateKey ecPrvKey = (ECPrivateKey)key;
				// The scalar and parameters come straight from the foreign key; unlike the public
				// path, no supported-curve lookup is done and the caller's parameters are kept.
				CCLPrivateKey prv_key = CCLPrivateKey.create(ecPrvKey.getS(), ecPrvKey.getParams());
				return new PrivateKeyEC(prv_key, ecPrvKey.getParams());
		}
		// Other private keys fail, and PKCS#8-encoded ones get a separate message.
		if (key.getFormat().equals("PKCS#8")) {
			throw new InvalidKeyException("PKCS#8 is not supported key format");
		}
		throw new InvalidKeyException("Private key is not EC");
	}
}
