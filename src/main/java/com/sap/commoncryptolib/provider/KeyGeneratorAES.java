package com.sap.commoncryptolib.provider;

/**
 * Implementation of {@link javax.crypto.KeyGenerator} for AES. Generates keys 
 * of 128, 192 or 256 bits size.
 */
public class KeyGeneratorAES extends KeyGeneratorGeneric {
   
   public KeyGeneratorAES() {
      super("AES", 128);
   }
   
   @Override
   protected void setKeySize(int keysize) {
      // Only the three AES lengths in bits are accepted. Any other value throws and leaves the
      // current size, initially 128, unchanged.
      switch (keysize) {
         case 128:
         case 192:
         case 256:
            this.keysize = keysize;
            break;
         default:
            throw new IllegalArgumentException("Only keysize 128, 192 or 256 is supported");
      }
   }
}
