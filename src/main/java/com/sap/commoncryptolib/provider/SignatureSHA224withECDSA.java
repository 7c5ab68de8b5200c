/*
 * ECDSA over a SHA224 digest accumulated while the message is fed.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA224withECDSA extends Signature
{
    public SignatureSHA224withECDSA() 
    {
        super("ECDSA;SHA224", "SHA224");
    }
}
