/*
 * Exposes a native private key as a JCE EC key in PKCS#8 form; it holds the curve parameters
 * passed in and reads the private scalar from the native key only when first asked.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * SAPJCE private EC key implementation.
 */
class PrivateKeyEC extends PrivateKeyGeneric implements ECPrivateKey {

    private static final long serialVersionUID = 1L;
    transient ECParameterSpec params;
    BigInteger s;

    /**
     * Constructor.
     */
    public PrivateKeyEC(CCLPrivateKey cclkey, ECParameterSpec spec)  {
        super(cclkey, "EC", "PKCS#8");
        params = spec;
    }

    @Override
    public ECParameterSpec getParams() {
        return params;
    }

    @Override
    public BigInteger getS() {
        // The value is cached after the first read, but if the property yields null, the next call
        // asks again.
        if (null == s) {
            s = cclkey.getBigIntegerProperty("ec.s");
        }
        return s;
    }
}
