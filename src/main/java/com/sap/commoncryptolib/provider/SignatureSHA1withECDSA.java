/*
 * ECDSA over a SHA1 digest accumulated while the message is fed.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA1withECDSA extends Signature
{
    public SignatureSHA1withECDSA() 
    {
        super("ECDSA;SHA1", "SHA1");
    }
}
