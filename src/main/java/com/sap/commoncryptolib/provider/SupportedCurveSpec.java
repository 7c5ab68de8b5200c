/*
 * Curve parameters extended with a display name, an OID string, the encoded OID and the key-pair
 * parameter object they were built from.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

class SupportedCurveSpec extends ECParameterSpec
{
    protected String name;
    protected String oid;
    protected byte[] oid_encoded;
    protected CCLAlgParamKeyPair algParamKeyPair;
    
    public SupportedCurveSpec(EllipticCurve curve, ECPoint g, BigInteger n, int h, String name, String oid, byte[] oid_encoded, CCLAlgParamKeyPair algParamKeyPair)
    {
        super(curve, g, n, h);
        this.name = name;
        this.oid = oid;
        this.oid_encoded = oid_encoded;
        this.algParamKeyPair = algParamKeyPair;
    }

    public String getOid()
    {
        return oid;
    }

    public byte[] getOidEncoded()
    {
        return oid_encoded;
    }

    public CCLAlgParamKeyPair getAlgParamKeyPair()
    {
        return algParamKeyPair;
    }
    
    /**
     * Matches on cofactor and generator point only, without comparing curve or order. As an
     * overload rather than an override of equals(Object), it is not used by hash maps or
     * Vector.contains.
     */
    public boolean equals(ECParameterSpec spec)
    {
        if(getCofactor() != spec.getCofactor())
        {
            return false;
        }
        if(!getGenerator().equals(spec.getGenerator()))
        {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString()
    {
        // Gives the display name followed by the OID in parentheses.
        return name + " (" + oid + ")";
    }
}
