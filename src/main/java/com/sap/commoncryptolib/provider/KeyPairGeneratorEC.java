/*
 * Generates elliptic-curve key pairs: each initialize method looks up a SupportedCurveSpec in
 * SupportedCurves, by bit size or by curve parameters, and generateKeyPair builds the CCL key pair
 * from that spec and wraps both halves. The SecureRandom arguments are ignored, and because the
 * spec starts as null, a successful initialize call is needed before generateKeyPair.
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
import java.security.spec.InvalidParameterSpecException;

/**
 * Implementation of {@link KeyPairGeneratorSpi} for Elliptic Curve keypair.
 */
public class KeyPairGeneratorEC extends KeyPairGeneratorSpi {
   /**
    * Assigned only when a lookup succeeds; a failed lookup throws first and leaves the earlier
    * curve in place.
    */
   SupportedCurveSpec spec = null;

   @Override
   public void initialize(int keysize, SecureRandom random) {
      try {
         this.spec = SupportedCurves.getSpec(keysize);
      } catch (InvalidParameterSpecException e) {
         // The checked lookup failure becomes the unchecked InvalidParameterException, since this
         // signature declares no checked exception.
         throw new InvalidParameterException("No curve with key size " + keysize + " bits available");
      }
   }

   /**
    * Initializes this key pair generator with the given curve parameters.
    * 
    * @param params
    *    the curve parameters of a supported curve 
    * @param random
    *    ignored
    * @throws InvalidAlgorithmParameterException
    */
   @Override
   public void initialize(AlgorithmParameterSpec params, SecureRandom random)
         throws InvalidAlgorithmParameterException {
      try {
         this.spec = SupportedCurves.getSpec(params);
      } catch (InvalidParameterSpecException e) {
         throw new InvalidAlgorithmParameterException(e);
      }
   }

   
   @Override
   public KeyPair generateKeyPair() {
      CCLKeyPair cclkp = CCLKeyPair.create(spec.getAlgParamKeyPair(), spec);

      // Both keys receive the same spec, so each one carries the curve it was made on.
      PublicKey   pub = new PublicKeyEC (cclkp.getPublicKey(),  this.spec);
      PrivateKey  pri = new PrivateKeyEC(cclkp.getPrivateKey(), this.spec);
      return new KeyPair(pub, pri);
   }

}
