package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/** This class represents public RSA keys in a X.509 SubjectPublicKeyInfo representation. */
class PublicKeyRSA extends PublicKeyGeneric implements RSAPublicKey {

    private static final long serialVersionUID = 1L;
    /**
     * Transient; getSpec rebuilds it from the native key whenever it is null.
     */
    protected transient RSAPublicKeySpec spec = null;

        /** Create an PublicKeyRSA object from a CCLPublicKey object.
         *
         * @param key the key represented by this reference-only object. This argument must be correctly
         *      initialized, otherwise the behaviour of the other functions of this object are undefined */
    public PublicKeyRSA(CCLPublicKey key) {
        // The encoded SubjectPublicKeyInfo is taken from the native key once, at construction.
        super(key, "RSA", "X.509", key.getBinaryProperty("encoded.keyinfo"));
    }

    public RSAPublicKeySpec getSpec() {
        if (null == spec) {
            // Both values are fetched together on first use; later getters read the cached spec.
            spec = new RSAPublicKeySpec(
                cclkey.getBigIntegerProperty("rsa.modulus"),
                cclkey.getBigIntegerProperty("rsa.pubex"));
        }
        return spec;
    }

    @Override
    public BigInteger getModulus() {
        return getSpec().getModulus();
    }

    @Override
    public BigInteger getPublicExponent() {
        return getSpec().getPublicExponent();
    }
}
