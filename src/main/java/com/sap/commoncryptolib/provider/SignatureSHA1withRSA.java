/*
 * RSA signature over a SHA1 digest accumulated during the updates.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA1withRSA extends Signature
{
    public SignatureSHA1withRSA()
    {
        super("RSA;SHA1", "SHA1");
    }
}
