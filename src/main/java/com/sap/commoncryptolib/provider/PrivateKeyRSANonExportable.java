package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * SAPJCE RSA non-exportable (PSE) private key implementation.
 */
public class PrivateKeyRSANonExportable extends PrivateKeyGeneric implements RSAKey {

    private static final long serialVersionUID = 1L;

    /** Create an PrivateKeyRSANonExportable object from a CCLPrivateKey object.
     *
     * @param key the key represented by this reference-only object. This argument must be correctly
     *      initialized, otherwise the behaviour of the other functions of this object are undefined */
    public PrivateKeyRSANonExportable(CCLPrivateKey key) {
        super(key, "RSA", "PSE");
    }

    @Override
    public BigInteger getModulus() {
        // Read from the native key on every call and not cached. Only RSAKey is implemented, so no
        // private exponent is exposed.
        return cclkey.getBigIntegerProperty("rsa.modulus");
    }

    /**
     * @return null
     */
    @Override
    public AlgorithmParameterSpec getParams() {
        // No RSA parameters are held; always null.
        return null;
    }

    /**
     * @return null
     */
    @Override
    public byte[] getEncoded() {
        // Always null; this method never returns key bytes.
        return null;
    }
}
