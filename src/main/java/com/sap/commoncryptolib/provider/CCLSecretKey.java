/*
 * Wraps a native symmetric key created from cipher parameters and raw key bytes. It is exposed
 * through the SecretKey interface without giving back an algorithm, a format or encoded bytes.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

final class CCLSecretKey extends CCLObject implements SecretKey
{
    private static final long serialVersionUID = 1L;

    /**
     * Only an existing CCLSecretKey passes through unchanged. Any other key, including other
     * SecretKey types, and null all give null.
     */
    public static CCLSecretKey wrap(Key key_in){
        if(key_in instanceof CCLSecretKey){
            return (CCLSecretKey)key_in;
        } else if(key_in instanceof SecretKey){
            return null;
        }
        return null;
    }    
    
    public static CCLSecretKey create(CCLAlgParamCipher algParamCipher, byte[] key) 
    throws InvalidKeyException
    {
        // Null cipher parameters are rejected before their handle is read.
        if(algParamCipher==null)
            throw new IllegalArgumentException("Parameter should not be null");
        long ptr = jniNew(algParamCipher.handle, key);
        return new CCLSecretKey(ptr);
    }
    
    protected CCLSecretKey(long ptr){
        super(ptr);
    }
 
    @Override
    public String getAlgorithm() {
        return null;
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    private static native long jniNew(long algParamCipherPtr, byte[] key) 
    throws IllegalStateException, InvalidKeyException;
 }
