package com.sap.commoncryptolib.provider;

import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of KeyGeneratorSpi for DESede. Generates keys of 112 or 168 bits size. 
 */
public class KeyGeneratorDESEDE extends KeyGeneratorGeneric {
   
   public KeyGeneratorDESEDE() {
      super("DESede", 168);
   }
   
   @Override
   protected void setKeySize(int keysize) {
      if (keysize == 112 || keysize == 168) {
         this.keysize = keysize;           
      } else {
         throw new IllegalArgumentException("Only keysize 112 or 168 is supported");
      }
   }
   
   /**
    * Make sure that each DES key has correct odd parity.
    */
   private void setParityBit(byte[] key_data, int offset) {
      if (null == key_data) {
         return;
      }
      // Each of the 8 bytes gets its low bit chosen so the byte has an odd number of one bits.
      // Sign extension in bitCount adds 24 ones for negative bytes, which leaves parity unchanged.
      // For example, 0x80 keeps low bit 0 and 0x00 becomes 0x01.
      for (int i=0 ; i<8 ; i++) {
         key_data[offset] &= 0xfe;
         key_data[offset] |= (Integer.bitCount(key_data[offset])) & 0x01;
         key_data[offset] ^= 0x01;
         offset++;
      }
   }
   
   @Override
   protected SecretKey engineGenerateKey() {

      // Both sizes produce a 24-byte key. With 112, only 16 of those bytes are random.
      byte[] keydata = new byte[24];
      if (keysize == 168) {
         CCLRNGCtx.getInstance().get(keydata);      
         setParityBit(keydata, 0);              // first DES key
         setParityBit(keydata, 8);              // second DES key
         setParityBit(keydata, 16);             // third DES key
      } else {
         byte[] tmpkd = new byte[16];
         CCLRNGCtx.getInstance().get(tmpkd);      
         setParityBit(tmpkd, 0);                // first DES key
         setParityBit(tmpkd, 8);                // second DES key
         
         //copy and rearrange key data
         System.arraycopy(tmpkd, 0, keydata, 0, tmpkd.length);
         // For 112 bits the key is laid out as K1|K2|K1. Parity is set before copying, so the
         // repeated K1 already has it.
         System.arraycopy(tmpkd, 0, keydata, 16, 8); // adding first key to the end to fill the 24 bytes
         
         Arrays.fill(tmpkd, (byte)0x00);
         tmpkd = null;
      }
        
      SecretKey key = new SecretKeySpec(keydata, algname);
      // SecretKeySpec keeps its own copy, so wiping this buffer leaves the returned key intact.
      Arrays.fill(keydata, (byte)0x00);
      keydata = null;
      return key;
   }

}
