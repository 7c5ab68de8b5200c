/*
 * Converts between Diffie-Hellman key specs and the provider's PublicKeyDH wrapper around a
 * CCLPublicKey. Public keys can be built from an X.509 encoding, where the parameters travel
 * inside the bytes, or from a DHPublicKeySpec, where p and g are given separately. Private key
 * import always fails. engineTranslateKey passes the provider's own DH keys through unchanged and
 * rewraps a foreign DHPublicKey from its encoding.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public class KeyFactoryDH extends KeyFactorySpi {

	@Override								     
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		// Every spec is refused here, including encoded ones.
		throw new InvalidKeySpecException("private DiffieHellman key import not supported");
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec instanceof X509EncodedKeySpec) 
		{
			try {
				byte[] ab = ((X509EncodedKeySpec)keySpec).getEncoded();
				CCLPublicKey pub_key = CCLPublicKey.create(ab);
				PublicKeyDH publicKey = new PublicKeyDH(pub_key, null /*null=DH parameters are part of ab*/); 
				return publicKey;
			}
			catch (InvalidKeyException e)
			{
				throw new InvalidKeySpecException(e);
			}
		}
		else if (keySpec instanceof DHPublicKeySpec) 
		{
			DHPublicKeySpec dhPublicKeySpec = (DHPublicKeySpec)keySpec;
			CCLPublicKey pub_key = CCLPublicKey.create( dhPublicKeySpec );
			// The spec's values go to CCLPublicKey.create; p and g are also kept in a two-argument
			// DHParameterSpec, so the stored private-value length is 0.
			PublicKeyDH publicKeyDH = new PublicKeyDH(pub_key, new DHParameterSpec(dhPublicKeySpec.getP(), dhPublicKeySpec.getG()));
			return publicKeyDH;
		}
		throw new InvalidKeySpecException("only DHPublicKeySpec is supported");
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		
		// isAssignableFrom accepts a request for DHPublicKeySpec or any supertype such as KeySpec,
		// and the key may be any DHPublicKey, not only this provider's.
		if (keySpec.isAssignableFrom(DHPublicKeySpec.class) && key instanceof DHPublicKey) 
		{
			DHPublicKey dhPublicKey = (DHPublicKey)key;
			// y comes from the key itself, while p and g come from its parameter object.
			return (T) new DHPublicKeySpec(dhPublicKey.getY(), dhPublicKey.getParams().getP(), dhPublicKey.getParams().getG());
		}
		throw new InvalidKeySpecException("Only DHPublicKeySpec and DHPublicKey supported");				
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {

		if( key instanceof PublicKeyDH || key instanceof PrivateKeyDH ) {

			//prevent unnecessary translation
			return key;
		}
		else if( key instanceof DHPublicKey ) 
		{
			// import the encoded public key into a CCLPublicKey..
			CCLPublicKey aPub = CCLPublicKey.create(key.getEncoded());

			//.. wrap it to a PublicKeyDH object by adding the p,g parameters
			Key keyRet = new PublicKeyDH(aPub, ((DHPublicKey)key).getParams());
			// The result combines the foreign key's encoding with its p and g, and it is accepted
			// only if the wrapper reports DiffieHellmanNoTLS.
			String alg = keyRet.getAlgorithm();
			if( ! alg.equals( "DiffieHellmanNoTLS" ) ) {
				throw new InvalidKeyException( "Key algorithm is not DiffieHellmanNoTLS but: " + alg);
			}
			return keyRet;
		}
		else if( key instanceof DHPrivateKey ) {
			//importing a foreign private key into CCL is not supported
			throw new InvalidKeyException("Private keys not stemming from SAPJCE are currently not supported");
		}
		
		// Reached by keys of any other type, for example non-DH keys.
		throw new InvalidKeyException("Only DiffieHellman public keys of class type DHPublicKey are supported");
	}
	
}
