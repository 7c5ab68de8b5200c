/*
 * ECDSA over a SHA512 digest accumulated while the message is fed.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA512withECDSA extends Signature
{
    public SignatureSHA512withECDSA() 
    {
        super("ECDSA;SHA512", "SHA512");
    }
}
