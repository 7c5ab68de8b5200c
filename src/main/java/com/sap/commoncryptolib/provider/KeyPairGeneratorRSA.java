/*
 * Generates RSA key pairs: the int-based initialize checks a bit size and looks up CCL key-pair
 * parameters named "RSA-" plus that size, and generateKeyPair creates a new CCL key pair from the
 * current parameters and wraps each half. Without any initialize call, the 2048-bit parameters are
 * used. The spec-based initialize accepts only the F4 public exponent or none, then hands the size
 * to the int-based one.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Implementation of {@link KeyPairGeneratorSpi} for RSA keypair.
 */
public class KeyPairGeneratorRSA extends KeyPairGeneratorSpi {

   CCLAlgParamKeyPair params = CCLAlgParamKeyPair.RSA_2048;
   
   @Override
   public void initialize(int keysize, SecureRandom random) {
      // keysize & 0x07 is the remainder modulo 8: 2049 gives 1 and is rejected, 2048 gives 0 and
      // passes.
      if(0 != (keysize & 0x07)) {
         throw new InvalidParameterException("Only keysizes multiple of 8 are supported");
      }
      // A size such as 4096 passes both checks and is looked up as "RSA-4096".
      if(keysize < 512 || keysize > 8192) {
         throw new InvalidParameterException("Only keysizes between 512 and 8192 are supported");
      }
      try {
         // CCL can still reject a size inside the range; params changes only when the lookup
         // succeeds.
         params = CCLAlgParamKeyPair.create("RSA-"+keysize);
      } catch (InvalidAlgorithmParameterException ex) {
         throw new InvalidParameterException("CCL doesnt support 'RSA-" + keysize + "'");
      }
   }

   @Override
   public void initialize(AlgorithmParameterSpec params, SecureRandom random) 
         throws InvalidAlgorithmParameterException {
      if (!(params instanceof RSAKeyGenParameterSpec)) {
          throw new InvalidAlgorithmParameterException("params has to be a java.security.spec.RSAKeyGenParameterSpec");
      }
      RSAKeyGenParameterSpec pc = (RSAKeyGenParameterSpec)params;
      // A null exponent passes this check; only the key size is passed on, never the exponent.
      if(null != pc.getPublicExponent() && !pc.getPublicExponent().equals(RSAKeyGenParameterSpec.F4)) {
         // only the public exponent F4 is supported
         throw new InvalidAlgorithmParameterException("");
      }
      initialize(pc.getKeysize(), random);
   }

   @Override
   public KeyPair generateKeyPair() {
      // Every call creates a fresh pair, so the same params serve any number of calls.
      CCLKeyPair cclkp = CCLKeyPair.create(params);

      PublicKey pub = new PublicKeyRSA(cclkp.getPublicKey());
      PrivateKey pri = new PrivateKeyRSA(cclkp.getPrivateKey());
      return new KeyPair(pub, pri);
   }

}
