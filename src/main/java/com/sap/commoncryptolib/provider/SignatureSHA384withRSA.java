/*
 * RSA signature over a SHA384 digest accumulated during the updates.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureSHA384withRSA extends Signature
{
    public SignatureSHA384withRSA()
    {
        super("RSA;SHA384", "SHA384");
    }
}
