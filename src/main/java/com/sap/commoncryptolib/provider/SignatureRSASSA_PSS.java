/*
 * RSA-PSS defaulting to SHA1, MGF1 with SHA1, salt 20 and trailer 1.
 */
package com.sap.commoncryptolib.provider;

public final class SignatureRSASSA_PSS extends Signature
{
    public SignatureRSASSA_PSS()
    {
        super("RSA;SHA1;PKCS_EMSA_PSS,MGF1,SHA1,20,1", "SHA1");
    }
}
