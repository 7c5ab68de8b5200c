/*
 * Mirror of the signing context: builds a native verification context from signature parameters,
 * binds a public key with init, then checks a signature against either a data range or a hash
 * context. Signatures are given as an array, an offset and a length. The boolean result comes
 * straight from native code, and native errors surface as SignatureException.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidKeyException;
import java.security.SignatureException;

final class CCLVerificationCtx extends CCLObject {
    private static final long serialVersionUID = 1L;

    public static CCLVerificationCtx create(CCLAlgParamSignature algParamSignature) {
        if (algParamSignature == null) {
            throw new IllegalArgumentException("Parameter should not be null");
        }
        long ptr = jniNew(algParamSignature.handle);
        // Zero from native creation means the parameters were not accepted, and it is raised as
        // IllegalArgumentException.
        if (0 == ptr) {
            throw new IllegalArgumentException(
                    "failed to create a CCLVerificationCtx for the given argument");
        }
        return new CCLVerificationCtx(ptr);
    }

    private CCLVerificationCtx(long ptr) {
        super(ptr);
    }

    public void init(CCLPublicKey publicKey) throws InvalidKeyException {
        jniInit(handle, publicKey.handle);
    }

    public boolean verify(byte[] data, int offset, int amount,
            byte[] signature, int signatureOffset, int signatureAmount)
            throws SignatureException {
        // Only signatureAmount bytes from signatureOffset count as the signature, so the array may
        // hold other data around it. Likewise, only amount bytes of data from offset are checked.
        return jniVerify(handle, data, offset, amount, signature, signatureOffset,
                signatureAmount);
    }

    public boolean verifyHash(CCLHashCtx hash, byte[] signature,
            int signatureOffset, int signatureAmount) throws SignatureException {
        // Checks the signature against the digest held by the hash context rather than raw data.
        return jniVerifyHash(handle, hash.handle, signature, signatureOffset,
                signatureAmount);
    }

    private static native long jniNew(long ptrSignatureAlgParams);

    private static native void jniInit(long ptr, long ptrPublicKey)
            throws IllegalStateException, InvalidKeyException;

    private static native boolean jniVerify(long ptr, byte[] data, int offset,
            int amount, byte[] signature, int signatureOffset,
            int signatureAmount) throws IllegalStateException,
            SignatureException;

    private static native boolean jniVerifyHash(long ptr, long ptrHashCtx,
            byte[] signature, int signatureOffset, int signatureAmount)
            throws IllegalStateException, SignatureException;
}
