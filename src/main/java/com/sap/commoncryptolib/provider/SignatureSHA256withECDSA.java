/*
 * ECDSA over a SHA256 digest accumulated while the message is fed.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA256withECDSA extends Signature
{
    public SignatureSHA256withECDSA() 
    {
        super("ECDSA;SHA256", "SHA256");
    }
}
