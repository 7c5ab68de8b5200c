package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * Implementation of {@link KeyPairGeneratorSpi} for DiffieHellman keypair.
 */
public class KeyPairGeneratorDH extends KeyPairGeneratorSpi {

   /**
    * Both fields stay null until initialize succeeds, and generateKeyPair reads them.
    */
   private CCLAlgParamKeyPair cclAlgParam;
   private DHParameterSpec theSpec;
   
   @Override
   public KeyPair generateKeyPair() {
      CCLKeyPair cclkp = CCLKeyPair.create(cclAlgParam);
      
      PublicKey   pub = new PublicKeyDH(cclkp.getPublicKey(), theSpec);
      PrivateKey  pri = new PrivateKeyDH(cclkp.getPrivateKey(), theSpec);
      return new KeyPair(pub, pri);
   }

   @Override
   public void initialize(int keysize, SecureRandom random) {
      // Only parameter-based initialization is possible, so sizing by bit count always fails.
      throw new InvalidParameterException("SAPJCE KeyPairGenerator must be initialized with javax.crypto.spec.DHParameterSpec");
   }

   /**
    * Initializes this key pair generator with the given DH parameters.
    * 
    * @param params
    *    a {@link DHParameterSpecCCL} or {@link javax.crypto.spec.DHParameterSpec} 
    * @param random
    *    ignored
    * @throws InvalidAlgorithmParameterException
    */
   @Override
   public void initialize(AlgorithmParameterSpec params, SecureRandom random)
         throws InvalidAlgorithmParameterException {
      
      // DHParameterSpecCCL is tested first so its CCL parameters are used as they are.
      if (params instanceof DHParameterSpecCCL) {
         // directly from DHParameterSpecCCL
         cclAlgParam = ((DHParameterSpecCCL)params).getCCLAlgParam();
         
      } else if (params instanceof javax.crypto.spec.DHParameterSpec) {
         // build CCL parameters from the given DHParameterSpec 
         javax.crypto.spec.DHParameterSpec cspec = (javax.crypto.spec.DHParameterSpec)params;

         BigInteger prime = cspec.getP();
         BigInteger generator = cspec.getG();
         // A null prime or one under 1024 bits is rejected, e.g. 768 fails and 1024 passes.
         if (null == prime || cspec.getP().bitLength() < 1024) {
            // primes smaller than 1024 bits are rejected
            throw new InvalidAlgorithmParameterException("Prime of unsupported bit length. Supported are 1024 or larger.");
         }
         int l = cspec.getL(); // the size in bits of the random exponent (private value)  
         // An l of 0 means no private value length was given and is passed on. Values 1 to 159 are
         // rejected.
         if(0 < l && l < 160) {
            throw new InvalidAlgorithmParameterException("Unsupported private value length. Supported are 160 or larger.");
         }
         cclAlgParam = CCLAlgParamKeyPair.createDiffieHellmanAcceptorKeys(prime, generator, l);
      } else {
         throw new InvalidAlgorithmParameterException("expected javax.crypto.spec.DHParameterSpec");
      }

      // theSpec is rebuilt from cclAlgParam for both input kinds, so the generated keys always
      // carry a DHParameterSpecCCL.
      theSpec = DHParameterSpecCCL.createFromCCLAlgParam(cclAlgParam);
   }

}
