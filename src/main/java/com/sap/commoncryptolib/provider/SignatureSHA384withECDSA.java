/*
 * ECDSA over a SHA384 digest accumulated while the message is fed.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA384withECDSA extends Signature
{
    public SignatureSHA384withECDSA() 
    {
        super("ECDSA;SHA384", "SHA384");
    }
}
