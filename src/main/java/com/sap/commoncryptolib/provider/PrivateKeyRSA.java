package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

/** This class represents private RSA keys in a PKCS#8 PrivateKeyInfo representation. */
class PrivateKeyRSA extends PrivateKeyGeneric implements RSAPrivateCrtKey {

    private static final long serialVersionUID = 1L;
    /**
     * Transient and null until the first getter call; getSpec refills it whenever it is null.
     */
    protected transient RSAPrivateCrtKeySpec spec = null;

    /** Create an PrivateKeyRSA object from a CCLPrivateKey object.
     *
     * @param key the key represented by this reference-only object. This argument must be correctly
     *      initialized, otherwise the behaviour of the other functions of this object are undefined */
    public PrivateKeyRSA(CCLPrivateKey key) {
        super(key, "RSA", "PKCS#8");
    }

    /**
     * Every RSA getter below goes through this method.
     */
    public RSAPrivateCrtKeySpec getSpec() {
        if (null == spec) {
            // All eight values are fetched together on first use, so later getters read the cached
            // spec without going back to the native key. The property order must match the
            // RSAPrivateCrtKeySpec constructor: modulus, public and private exponent, p, q, both
            // prime exponents, then the coefficient.
            spec = new RSAPrivateCrtKeySpec(
                cclkey.getBigIntegerProperty("rsa.modulus"),
                cclkey.getBigIntegerProperty("rsa.pubex"),
                cclkey.getBigIntegerProperty("rsa.privex"),
                cclkey.getBigIntegerProperty("rsa.prime1"),
                cclkey.getBigIntegerProperty("rsa.prime2"),
                cclkey.getBigIntegerProperty("rsa.exp1"),
                cclkey.getBigIntegerProperty("rsa.exp2"),
                cclkey.getBigIntegerProperty("rsa.coeff"));
        }
        return spec;
    }

    @Override
    public BigInteger getModulus() {
        return getSpec().getModulus();
    }

    @Override
    public BigInteger getPrivateExponent() {
        return getSpec().getPrivateExponent();
    }

    @Override
    public BigInteger getPublicExponent() {
        return getSpec().getPublicExponent();
    }

    @Override
    public BigInteger getPrimeP() {
        return getSpec().getPrimeP();
    }

    @Override
    public BigInteger getPrimeQ() {
        return getSpec().getPrimeQ();
    }

    @Override
    public BigInteger getPrimeExponentP() {
        return getSpec().getPrimeExponentP();
    }

    @Override
    public BigInteger getPrimeExponentQ() {
        return getSpec().getPrimeExponentQ();
    }

    @Override
    public BigInteger getCrtCoefficient() {
        return getSpec().getCrtCoefficient();
    }
}
