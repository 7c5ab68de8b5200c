/*
 * Base for the secret-key generators: a subclass passes its algorithm name and default bit size,
 * engineInit with a size hands the check to the subclass's setKeySize, and engineGenerateKey fills
 * keysize/8 bytes from CCLRNGCtx and wraps them in a SecretKeySpec.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of KeyGeneratorSpi for generic algorithms. Generates random private Keys of specified keysize. 
 */
abstract class KeyGeneratorGeneric extends KeyGeneratorSpi {
   
   /**
    * Must either store a valid size in keysize or throw, as the AES and DESede subclasses do with
    * IllegalArgumentException.
    */
   abstract protected void setKeySize(int keysize);

   protected final String algname;
   protected int keysize;
   
   
   protected KeyGeneratorGeneric(String algname, int keysize) {
      this.algname = algname;
      this.keysize = keysize;
   }
   
   @Override
   protected SecretKey engineGenerateKey() {
      
      // Integer division turns bits into bytes, e.g. 192 bits gives a 24-byte buffer.
      byte[] keydata = new byte[keysize / 8]; 
      CCLRNGCtx.getInstance().get(keydata);      
        
      SecretKey key = new SecretKeySpec(keydata, algname);
      // SecretKeySpec keeps its own copy of the bytes, so wiping the local buffer leaves the
      // returned key intact.
      Arrays.fill(keydata, (byte)0x00);
      keydata = null;
      return key;
   }

   
   @Override
   protected void engineInit(SecureRandom random) {
      // nothing to do, because we always use our own CCLRNGCtx
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec params,
         SecureRandom random) throws InvalidAlgorithmParameterException {
      throw new InvalidAlgorithmParameterException("not supported");
   }

   @Override
   protected void engineInit(int keysize, SecureRandom random) {
      setKeySize(keysize);
   }

 

}
