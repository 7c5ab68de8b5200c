/*
 * Wraps a native private key as a JCE Diffie-Hellman key with algorithm DH and format PKCS#8,
 * returning the parameter set given at construction.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

public class PrivateKeyDH extends PrivateKeyGeneric implements DHPrivateKey {

    private static final long serialVersionUID = 1L;
    private transient DHParameterSpec paramSpec;
    
    public PrivateKeyDH(CCLPrivateKey cclkey, DHParameterSpec spec)  {
        super(cclkey, "DH", "PKCS#8");
        this.paramSpec = spec;
    }
    
    @Override
    public DHParameterSpec getParams() {
        return paramSpec;
    }

    @Override
    public BigInteger getX() {
        // Every call throws, so code reaching x through the DHPrivateKey interface fails here.
        throw new RuntimeException ("Extraction of private Diffie Hellman keys is not supported by SAPJCE");
    }
}
