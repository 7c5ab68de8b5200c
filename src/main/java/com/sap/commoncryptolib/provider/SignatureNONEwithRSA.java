/*
 * Unhashed RSA: all message bytes are buffered and signed as given.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureNONEwithRSA extends Signature
{
    public SignatureNONEwithRSA()
    {
        super("RSA;NONE");
    }
}
