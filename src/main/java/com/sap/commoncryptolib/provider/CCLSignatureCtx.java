/*
 * Creates a native signing context for given signature parameters, binds a private key with init,
 * then signs either a byte range with sign or a hash context with signHash. Each method passes
 * only the native handles of its argument objects to a static native call. Null parameters and a
 * failed native creation both surface as IllegalArgumentException.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.SignatureException;

/**
 * CCLObject wrapper for CoCrypt's CCLSignatureCtx and a subset of its methods.
 */
final class CCLSignatureCtx extends CCLObject
{
    private static final long serialVersionUID = 1L;

    public static CCLSignatureCtx create(CCLAlgParamSignature algParamSignature) {
        if (algParamSignature == null) {
            throw new IllegalArgumentException("Parameter should not be null");
        }
        long ptr = jniNew(algParamSignature.handle);
        // A zero handle means native code did not accept the parameters. It is reported the same
        // way as a null argument.
        if (0 == ptr) {
            throw new IllegalArgumentException(
                    "failed to create a CCLSignatureCtx for the given argument");
        }
        return new CCLSignatureCtx(ptr);
    }

    private CCLSignatureCtx(long ptr) {
        super(ptr);
    }

    public void init(CCLPrivateKey privateKey) throws InvalidKeyException {
        jniInit(handle, privateKey.handle);
    }

    public int sign(byte[] data, int offset, int amount, byte[] signature,
            int signatureOffset) throws SignatureException {
        // Signs amount bytes of data starting at offset and writes the signature into signature
        // from signatureOffset. The returned int comes straight from native code.
        return jniSign(handle, data, offset, amount, signature, signatureOffset);
    }
    
    public int signHash(CCLHashCtx hash, byte[] signature, int signatureOffset) throws SignatureException {
      // Signs the digest held by the hash context instead of raw data, writing from
      // signatureOffset.
      return jniSignHash(handle, hash.handle, signature, signatureOffset);
    }

    private static native long jniNew(long ptrSignatureAlgParams);

    private static native void jniInit(long ptr, long ptrPrivateKey)
            throws IllegalStateException, InvalidKeyException;

    private static native int jniSign(long ptr, byte[] data, int offset,
             int amount, byte[] signature, int signatureOffset)
            throws IllegalStateException, SignatureException;
    
    private static native int jniSignHash(long ptr,
                    long ptrHashCtx, byte[] signature, int signatureOffset)
                    throws IllegalStateException, SignatureException;
}
