/*
 * RSA signature over a SHA512 digest accumulated during the updates.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA512withRSA extends Signature
{
    public SignatureSHA512withRSA()
    {
        super("RSA;SHA512", "SHA512");
    }
}
