/*
 * Holds a native random generator. getInstance hands out one shared generator, created lazily with
 * a null algorithm, while create builds separate generators by identifier.
 */
package com.sap.commoncryptolib.provider;

final class CCLRNGCtx extends CCLObject
{
    private static final long serialVersionUID = 1L;
    protected static CCLRNGCtx instance = null;

    /**
     * synchronized ensures that concurrent first calls create only one shared generator.
     */
    static synchronized CCLRNGCtx getInstance() {
        if (null == instance) {
            instance = create(null);
        }
        return instance;
    }

    public static CCLRNGCtx create(String algorithm)
    {
        long ptr = jniNewByIdentifier(algorithm);
        return new CCLRNGCtx(ptr);
    }

    protected CCLRNGCtx(long ptr){
        super(ptr);
    }
    
    public void get(byte[] result){
        // Writes the random bytes into the caller's array; nothing is returned.
        jniGet(handle, result);
    }

    public void setSeed(byte[] randomSeed) {
        jniSetSeed(handle, randomSeed);
    }
    
  private static native long jniNewByIdentifier(String algorithm);
  private native void jniGet(long ptr, byte[] result) throws IllegalStateException;
  private native void jniSetSeed(long ptr, byte[] randomSeed) throws IllegalStateException;
}
