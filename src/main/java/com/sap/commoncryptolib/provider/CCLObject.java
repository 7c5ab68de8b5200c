/*
 * Base for the native-backed wrappers here: it holds the native handle, reads named properties
 * from it as strings or raw bytes, and frees the handle during finalization.
 */
package com.sap.commoncryptolib.provider;

import java.io.Serializable;
import java.math.BigInteger;

class CCLObject implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected long handle;
    
    protected CCLObject(long handle){
        this.handle=handle;
    }

    public String getStringProperty(String property){
        return jniGetStringProperty(handle, property);
    }
    
    public byte[] getBinaryProperty(String property){
        return jniGetBinaryProperty(handle, property);
    }
    
    public BigInteger getBigIntegerProperty(String property){
        // Bytes are read as an unsigned big-endian magnitude, so {0x01, 0x00} gives 256 and a
        // leading 0xFF never makes the value negative.
        return new BigInteger(1, jniGetBinaryProperty(handle, property));
    }
    
    public int getIntProperty(String property){
        // intValue keeps only the low 32 bits, so five bytes of 0xFF yield -1.
        return new BigInteger(1, jniGetBinaryProperty(handle, property)).intValue();
    }
    
    @Override
    protected void finalize() throws Throwable 
    {
        // Resetting handle to 0 after release makes a repeated finalize call skip the release.
        if(0!=this.handle){
            jniReleaseObject(this.handle);
            handle=0;
        }
        super.finalize();
    }
    
    private native void
    jniReleaseObject(long ptr)
        throws IllegalStateException;

    private static native String 
    jniGetStringProperty(long ptr, String property);

    private static native byte[] 
    jniGetBinaryProperty(long ptr, String property);
}
