/*
 * RSA signature over a SHA224 digest accumulated during the updates.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA224withRSA extends Signature
{
    public SignatureSHA224withRSA()
    {
        super("RSA;SHA224", "SHA224");
    }
}
