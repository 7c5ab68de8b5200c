/*
 * RSA signature over a SHA256 digest accumulated during the updates.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA256withRSA extends Signature
{
    public SignatureSHA256withRSA()
    {
        super("RSA;SHA256", "SHA256");
    }
}
