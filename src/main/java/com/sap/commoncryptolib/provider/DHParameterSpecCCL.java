/*
 * Extends the standard Diffie-Hellman parameter spec so it also holds a CCLAlgParamKeyPair next to
 * p, g and the private-value length. createFromCCLAlgParam reads p, g and the size from that
 * object's properties and keeps the object itself. If no object is held, getCCLAlgParam builds one
 * from p, g and l on first call and caches it.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * DHParameterSpec that also carries CommonCryptoLib's CCLAlgParamKeyPair
 * (which has properties useful for later CommonCryptoLib calls but without an API)
 */
public class DHParameterSpecCCL extends DHParameterSpec {
    /**
     * Stays null until the factory or the first getCCLAlgParam call sets it, and is then reused.
     */
    private CCLAlgParamKeyPair cclAlgParam;

    private DHParameterSpecCCL(BigInteger p, BigInteger g) {
        super(p, g);
    }

    /**
     * Private, so outside code gets instances only through createFromCCLAlgParam; qlen becomes the
     * value later returned by getL.
     */
    private DHParameterSpecCCL(BigInteger p, BigInteger g, int qlen) {
        super(p, g, qlen);
    }
    
    public static DHParameterSpecCCL createFromCCLAlgParam(CCLAlgParamKeyPair cclAlgParam) {
        BigInteger p = cclAlgParam.getBigIntegerProperty("dh.prime");
        BigInteger g = cclAlgParam.getBigIntegerProperty("dh.generator");
        int qsize = cclAlgParam.getIntProperty("dh.qsize");
        
        DHParameterSpecCCL spec = new DHParameterSpecCCL(p, g, qsize);
        
        spec.cclAlgParam = cclAlgParam;
        
        return spec;
    }

    public CCLAlgParamKeyPair getCCLAlgParam() {
        if (null == this.cclAlgParam) {
            try {
                // getL supplies the size argument, matching how dh.qsize fed the constructor in
                // the factory.
                this.cclAlgParam =  CCLAlgParamKeyPair.createDiffieHellmanAcceptorKeys(super.getP(), super.getG(), super.getL());
            } catch (Exception e) {
                // Wrapped unchecked because the getter declares no exceptions.
                throw new RuntimeException( e );
            }
        }
        return this.cclAlgParam;
    }
}
