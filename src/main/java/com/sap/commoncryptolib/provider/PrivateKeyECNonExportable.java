package com.sap.commoncryptolib.provider;

import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;

public class PrivateKeyECNonExportable extends PrivateKeyGeneric implements ECKey {

    private static final long serialVersionUID = 1L;
    private transient ECParameterSpec params;
    
    /**
     * Leaves params null, so getParams returns null for keys built this way.
     */
    public PrivateKeyECNonExportable(CCLPrivateKey cclkey, String alg, String fmt) {
        super(cclkey, alg, fmt);
    }
    
    /**
     * Constructor.
     * @param cclkey CommonCrypto key structure
     * @param spec the parameters of this key (must be an elliptic curve domain parameters set)
     */
    public PrivateKeyECNonExportable(CCLPrivateKey cclkey, ECParameterSpec spec)  {
        super(cclkey, "EC", "PSE");
        params = spec;
    }

    @Override
    public ECParameterSpec getParams() {
        return params;
    }
    
    /**
     * @return null
     */
    @Override
    public byte[] getEncoded() {
        // Always null, whatever format was given; this method never hands out key bytes.
        return null;
    }
}
