/*
 * Presents a native public key as a JCE Diffie-Hellman key named DiffieHellmanNoTLS. Its X.509
 * encoding and public value y are copied from the native key at construction, while its parameters
 * are either supplied or derived when first needed.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class PublicKeyDH extends PublicKeyGeneric implements DHPublicKey {

    private static final long serialVersionUID = 1L;
    private transient DHParameterSpec theSpec;
    private BigInteger theKey;
    
    public PublicKeyDH (CCLPublicKey cclkey, DHParameterSpec spec)  {
        super(cclkey, "DiffieHellmanNoTLS", "X.509", cclkey.getBinaryProperty("encoded.keyinfo"));
        this.theSpec = spec;
        // y is read only here, so getY never queries the native key afterwards.
        this.theKey = cclkey.getBigIntegerProperty("dh.public.y");
    }

    @Override
    public DHParameterSpec getParams() {
        // A key made from its X.509 encoding is given null: its parameters are read from the key.
        if (null == theSpec) {
            theSpec = new DHParameterSpec(cclkey.getBigIntegerProperty("dh.prime"), cclkey.getBigIntegerProperty("dh.generator"));
        }
        return theSpec;
    }

    @Override
    public BigInteger getY() {
        return theKey;
    }

}
