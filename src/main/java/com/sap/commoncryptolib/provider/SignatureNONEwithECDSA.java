/*
 * Unhashed ECDSA: the message bytes are buffered and signed directly.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureNONEwithECDSA extends Signature
{
    public SignatureNONEwithECDSA() 
    {
        super("ECDSA;NONE");
    }
}
