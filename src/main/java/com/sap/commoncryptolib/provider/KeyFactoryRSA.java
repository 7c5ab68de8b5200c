package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Implementation of {@link KeyFactorySpi} for RSA Keys.
 */
public class KeyFactoryRSA extends KeyFactorySpi {
   /**
    * Create a RSA Public Key from a Key spec. Supported keyspecs:
    * <ul>
    * <li>{@link X509EncodedKeySpec}</li>
    * <li>{@link RSAPublicKeySpec}</li> 
    * </ul>
    * @param spec
    *    a {@link X509EncodedKeySpec} or {@link RSAPublicKeySpec} object, 
    *    whichever is appropriate for the key to be generated.
    * @return
    *    a new key (public key object of type {@link PublicKeyRSA})
    * @throws InvalidKeySpecException
    *    the key spec is not supported or the encoded key is invalid.
    */
   @Override
   protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
      // An encoded key that CCLPublicKey cannot parse raises InvalidKeyException. It is rewrapped
      // here because this method may only declare InvalidKeySpecException.
      if (spec instanceof X509EncodedKeySpec) {
         // X509EncodedKeySpec
         byte[] encoded = ((X509EncodedKeySpec)spec).getEncoded();
         try {
            CCLPublicKey cclkey = CCLPublicKey.create(encoded);
            return new PublicKeyRSA(cclkey);
         } catch (InvalidKeyException ex) {
            throw new InvalidKeySpecException(ex);
         }
      } else if (spec instanceof RSAPublicKeySpec) {
         RSAPublicKeySpec pubspec = (RSAPublicKeySpec)spec;
         return new PublicKeyRSA(CCLPublicKey.create(pubspec));
      } else {
         // Any other spec type ends here. A null spec also ends here, because instanceof is false
         // for null.
         throw new InvalidKeySpecException("KeySpec is not supported");
      }
   }

   /**
    * Create a RSA Private Key from a Key spec. Supported keyspecs:
    * <ul>
    * <li>{@link PKCS8EncodedKeySpec}</li>
    * <li>{@link RSAPrivateCrtKeySpec}</li>
    * </ul>
    * 
    * @param spec
    *    the keyspec (a {@link PKCS8EncodedKeySpec} or {@link RSAPrivateCrtKeySpec}) 
    * @return
    *    a new key (private key object of type PrivateKeyRSA)
    * @throws InvalidKeySpecException
    *    if the keyspec is not supported.
    */
   @Override
   protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
      // An unparsable PKCS#8 encoding is rewrapped the same way as in engineGeneratePublic, so
      // callers only see InvalidKeySpecException.
      if (spec instanceof PKCS8EncodedKeySpec) {
         byte[] key = ((PKCS8EncodedKeySpec)spec).getEncoded();
         try {
            CCLPrivateKey cclkey = CCLPrivateKey.create(key);
            return new PrivateKeyRSA(cclkey);
         } catch (InvalidKeyException ex) {
            throw new InvalidKeySpecException(ex);
         }
      } else if (spec instanceof RSAPrivateCrtKeySpec) {
         RSAPrivateCrtKeySpec crtspec = (RSAPrivateCrtKeySpec)spec;
         return new PrivateKeyRSA(CCLPrivateKey.create(crtspec));
      } else {
         // A null spec also lands here, since instanceof is false for null.
         throw new InvalidKeySpecException("KeySpec is not supported");
      }
   }

   /**
    * <p>
    * For a private Key a {@link RSAPrivateCrtKeySpec} is returned,
    * for a public Key a {@link RSAPublicKeySpec}.
    * </p>
    */
   @Override
   protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) 
         throws InvalidKeySpecException {
      // desired key spec: RSAPrivateCrtKeySpec
      if (keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
         // The private form is checked first. A key that cannot be translated to PrivateKeyRSA is
         // reported as InvalidKeySpecException.
         try {
            PrivateKeyRSA rsakey = engineTranslatePrivateKey(key);
            return (T) rsakey.getSpec();
         } catch (InvalidKeyException ex) {
            throw new InvalidKeySpecException(ex);
         }
      }
      
      // desired key spec: RSAPublicKeySpec
      if (keySpec.isAssignableFrom(RSAPublicKeySpec.class)) {
         try {
            PublicKeyRSA rsakey = engineTranslatePublicKey(key);
            return (T) rsakey.getSpec();
         } catch (InvalidKeyException ex) {
            throw new InvalidKeySpecException(ex);
         }
      }
      // Reached for any requested class that neither RSAPrivateCrtKeySpec nor RSAPublicKeySpec can
      // be assigned to, e.g. PKCS8EncodedKeySpec.
      throw new InvalidKeySpecException("KeySpec is not supported");
  }

   /**
    * Translate a RSAPrivate/PublicKey from a specific 3rd party implementation.
    * <p>
    * The given key is accepted, when it was obtained with "PKCS#8" / "X.509" encoding used.
    *  
    * @param key
    *    a Key (private or public key only)
    * @return
    *    a Key known by "our" provider
    * @throws InvalidKeyException
    *    the key type is not supported or the application has somehow otherwise
    *    specified a key that is incompatible with this implementation.
    */
   @Override
   protected Key engineTranslateKey(Key key) throws InvalidKeyException {
      
      // This provider's own RSA keys are returned unchanged, so translating twice yields the same
      // object.
      if (key instanceof PrivateKeyRSA) {
         // given key is one of ours
         return key;
      } else if (key instanceof PublicKeyRSA) {
         // given key is one of ours
         return key;
      } else if (key instanceof PrivateKeyGeneric || key instanceof PublicKeyGeneric) {
         // generic keys of this provider are not translated
         throw new InvalidKeyException("Only RSA Keys are supported");
      }
      
      // Generic keys of this provider were already rejected above, whatever algorithm they report.
      // The name must equal "RSA" exactly, case included, and a null name is rejected.
      String algorithm = key.getAlgorithm();
      if(null == algorithm || !algorithm.equals("RSA")) {
         throw new InvalidKeyException("Only RSA Keys are supported");
      }
         
      // Dispatch is by interface. A Key that is neither private nor public is rejected only after
      // the algorithm check has passed.
      if(key instanceof PrivateKey) {
         return engineTranslatePrivateKey(key);
      } else if(key instanceof PublicKey) {
         return engineTranslatePublicKey(key);
      } else {
         throw new InvalidKeyException("Only Private or Public Keys are supported");
      }
   }
      
   
   /**
    * <p>
    * Translate a RSAPrivateKey from a specific 3rd party implementation 
    * or return a PrivateKeyRSA as is.
    * <p>
    *  The given key is accepted, when it is an instance of {@link RSAPrivateCrtKey}
    *  or it was obtained with "PKCS#8" encoding used.
    * 
    * @param key
    *    a Key (RSAPrivate keys only), either from our or 3rd party providers
    * @return
    *    a PrivateKeyRSA
    * @throws InvalidKeyException
    *    the Key is not an instance of {@link RSAPrivateCrtKey}
    *    and was not obtained with PKCS#8 encoding. 
    */
   protected PrivateKeyRSA engineTranslatePrivateKey(Key key) 
         throws InvalidKeyException {

      if (key instanceof PrivateKeyRSA) {
         return (PrivateKeyRSA)key;

      } else if (key instanceof RSAPrivateCrtKey) {
         // key is from an external provider
         RSAPrivateCrtKey pk = (RSAPrivateCrtKey)key;
         try {
            // A CRT key from another provider is rebuilt from its eight components. A failure at
            // spec level is rethrown as InvalidKeyException.
            KeySpec spec = new RSAPrivateCrtKeySpec(pk.getModulus(), pk.getPublicExponent(), pk.getPrivateExponent(), 
                  pk.getPrimeP(), pk.getPrimeQ(), pk.getPrimeExponentP(), pk.getPrimeExponentQ(), pk.getCrtCoefficient());
            // The cast holds because engineGeneratePrivate only ever returns PrivateKeyRSA.
            return (PrivateKeyRSA)engineGeneratePrivate(spec);
         } catch (InvalidKeySpecException ex) {
            throw new InvalidKeyException(ex);
         }

      } else if("PKCS#8".equals(key.getFormat())) {
         // A private key that is not CRT is accepted only through its encoding. getFormat must
         // equal "PKCS#8" exactly, so a null or other format falls to the rejection below.
         CCLPrivateKey cclkey = CCLPrivateKey.create(key.getEncoded());
         return new PrivateKeyRSA(cclkey);
      } else {
         throw new InvalidKeyException("Private keys must be instance of RSAPrivateCrtKey " +
               "or have PKCS#8 encoding");
      }
   }

   /**
    * <p>
    * Translate a RSAPublicKey from a specific 3rd party implementation or 
    * return a PublicKeyRSA as is. 
    * <p>
    *  The given key is accepted, when it is an instance of {@link RSAPublicKey} 
    *  or it was obtained with the "X.509" encoding used.
    * 
    * @param key
    *    a Key (RSAPublic keys only) , either from our or 3rd party providers
    * @return
    *    a PublicKeyRSA
    * @throws InvalidKeyException
    *    the Key is not an instance of 
    *    {@link RSAPublicKey} and was not obtained with X.509 encoding. 
    */
   protected PublicKeyRSA engineTranslatePublicKey(Key key) 
         throws InvalidKeyException {
      
      if (key instanceof PublicKeyRSA) {
         return (PublicKeyRSA)key;
         
      } else if (key instanceof RSAPublicKey) {
         // key is from an external provider
         RSAPublicKey pk = (RSAPublicKey)key;
         try {
            // Only the modulus and exponent are carried over from another provider's key.
            KeySpec spec = new RSAPublicKeySpec(pk.getModulus(), pk.getPublicExponent());
            return (PublicKeyRSA)engineGeneratePublic(spec);
         } catch (InvalidKeySpecException ex) {
            throw new InvalidKeyException(ex);
         }
         
      } else if("X.509".equals(key.getFormat())) {
         // The format must equal "X.509" exactly; a null format falls to the rejection below.
         CCLPublicKey cclkey = CCLPublicKey.create(key.getEncoded());
         return new PublicKeyRSA(cclkey);
         
      } else {
         throw new InvalidKeyException("Public keys must be instance of RSAPublicKey " +
               "or have X.509 encoding");
      }
   }


}
