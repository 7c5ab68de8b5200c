/*
 * Builds a registry, once at class load, of the prime-field elliptic curves listed by
 * CCL.getEcCurves, then resolves curve specs given as names, parameter specs, encoded OIDs or
 * field sizes. The static block reads each curve's properties from a CCLAlgParamKeyPair, and add
 * turns them into one SupportedCurveSpec and one SupportedCurveGenSpec. allSpecs keeps the specs
 * in listing order for linear searches, while mapByName maps the OID and every name to the same
 * gen spec. Searches that find no match throw InvalidParameterSpecException.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

class SupportedCurves
{
    /**
     * Keyed by OID string and by each of a curve's names; all keys of one curve map to the same
     * gen spec, and a later curve with a clashing key replaces the earlier entry.
     */
    protected static Map<String, SupportedCurveGenSpec> mapByName = 
        new HashMap<String, SupportedCurveGenSpec>();
    /**
     * One entry per registered curve, in the same order as allSpecs.
     */
    protected static Vector<SupportedCurveGenSpec> allGenSpecs = new Vector<SupportedCurveGenSpec>();
    /**
     * Registered curve specs in CCL.getEcCurves order; the linear searches below return the first
     * match in this order.
     */
    protected static Vector<SupportedCurveSpec> allSpecs = new Vector<SupportedCurveSpec>();
    
    static
    {
        CCLAlgParamKeyPair algParam;
        
        for (String curve: CCL.getEcCurves())
        {        	
            try
            {
                // A curve whose parameters cannot be created throws here and is skipped by the
                // empty catch below, so it is simply absent from the registry.
                algParam = CCLAlgParamKeyPair.create("EC-" + curve);

                // only curves over prime fields are supported
                String curveType = algParam.getStringProperty("ec.curve.field.type");
                // Curves with a null or non-prime field type are skipped, since add builds an
                // ECFieldFp from the prime p.
                if (curveType!=null && curveType.equals("prime"))
                {        	
                    int h = algParam.getIntProperty("ec.cofactor");
                    
                    BigInteger n =
                        algParam.getBigIntegerProperty("ec.order");
                        
                    BigInteger g_x =
                        algParam.getBigIntegerProperty("ec.generator.x");
                    
                    BigInteger g_y =
                        algParam.getBigIntegerProperty("ec.generator.y");
                    
                    BigInteger p = 
                        algParam.getBigIntegerProperty("ec.curve.field.prime");
                    
                    BigInteger a = 
                        algParam.getBigIntegerProperty("ec.curve.a");
            
                    BigInteger b = 
                        algParam.getBigIntegerProperty("ec.curve.b");
                        
                    String oidName =
                        algParam.getStringProperty("ec.oid");
                    
                    byte[] oid = 
                        algParam.getBinaryProperty("ec.oid.encoded");
                    
                    String aliases =
                        algParam.getStringProperty("ec.aliases");
        
                    // Three lookup keys: the listed name, the same name with a NIST prefix, and
                    // the whole aliases string as one key. names.get(0) becomes the display name,
                    // and names.get(2) may become the gen spec name.
                    Vector<String> names = new Vector<String>();
                    names.add(curve);
                    names.add("NIST " + curve);
                    names.add(aliases);
                    
                    add(oidName, oid, names, p, a, b, g_x, g_y, n, h, algParam);
                }
            }
            catch (InvalidAlgorithmParameterException ignore) 
            {
            }
        }
    }
    
    private static void add
    (
        String oid,
        byte[] oid_encoded,
        Vector<String> names,
        BigInteger p,
        BigInteger a,
        BigInteger b,
        BigInteger g_x,
        BigInteger g_y,
        BigInteger n,
        int h,
        CCLAlgParamKeyPair algParam
    ) 
    {
        // The field size of ECFieldFp is the bit length of p, which getSpec(int) compares against.
        ECFieldFp field = new ECFieldFp(p);
        EllipticCurve curve = new EllipticCurve(field, a, b);
        ECPoint g = new ECPoint(g_x, g_y);
        SupportedCurveSpec curveSpec = 
            new SupportedCurveSpec(curve, g, n, h, names.get(0), oid, oid_encoded, algParam);
        allSpecs.add(curveSpec);
        SupportedCurveGenSpec specByOid =
            new SupportedCurveGenSpec(Util.javaSpecificationVersion() >= 24 ? names.get(2) : oid, curveSpec);
        allGenSpecs.add(specByOid);
        mapByName.put(oid, specByOid);

        for (String name: names)
        {
           mapByName.put(name, specByOid);
        }
    }
    
    public static SupportedCurveGenSpec getGenSpec(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
    {
        // ECGenParameterSpec is tested first, so a SupportedCurveGenSpec passed in here returns
        // itself.
        if(spec instanceof ECGenParameterSpec)
        {
            return getGenSpec((ECGenParameterSpec)spec);
        }
        if(spec instanceof ECParameterSpec)
        {
            return getGenSpec((ECParameterSpec)spec);
        }
        // Workaround for issue with installed SunEC security provider
        else if (spec.getClass().getName().equals("sun.security.util.ECKeySizeParameterSpec"))
        {
            // Matched by its class name string, so this code needs no compile-time dependency on
            // that type; the path logs a warning and then fails.
            Logger.getGlobal().warning("Conflict with SunEC provider, please move the SAPJCE behind the SunEC provider.");
            throw new InvalidParameterSpecException("Conflict with SunEC provider, please move the SAPJCE behind the SunEC provider.");   
        }
 
        else
        {
            // Every other spec type is rejected; a null spec never gets here, because the getClass
            // call above throws NullPointerException on it.
            throw new InvalidParameterSpecException();
        }
    }

    public static SupportedCurveGenSpec getGenSpec(ECGenParameterSpec spec)
    throws InvalidParameterSpecException
    {
        // An already resolved gen spec is returned as it is, with no map lookup, even when its
        // curve is not in the registry.
        if(spec instanceof SupportedCurveGenSpec)
        {
            return (SupportedCurveGenSpec)spec;
        }
        String name = spec.getName();
        // Names are matched exactly, including case, as HashMap keys: the listed name and its
        // NIST-prefixed form hit, other spellings do not.
        if(!mapByName.containsKey(name))
        {
            throw new InvalidParameterSpecException(
                "A curve with name '" + name + "' is not supported"
            );
        }
        return mapByName.get(name);
    }

    public static SupportedCurveGenSpec getGenSpec(String name)
    throws InvalidParameterSpecException
    {
        if(!mapByName.containsKey(name))
        {
            throw new InvalidParameterSpecException(
                "A curve with name '" + name + "' is not supported"
            );
        }
        return mapByName.get(name);
    }

    public static SupportedCurveGenSpec getGenSpec(ECParameterSpec paramSpec)
    throws InvalidParameterSpecException
    {
        if(paramSpec instanceof SupportedCurveSpec)
        {
            // Resolves through the OID; if that OID is not a key, the result is null rather than
            // an exception.
            return mapByName.get(((SupportedCurveSpec)paramSpec).getOid());
        }
        
        // search the supported curves for matching parameters
        for (SupportedCurveSpec curveSpec: allSpecs)
        {
            // Uses SupportedCurveSpec.equals, so the first registered curve with the same cofactor
            // and generator wins, whatever the other parameters of paramSpec are.
            if (curveSpec.equals(paramSpec))
            {
                return mapByName.get(curveSpec.getOid());
            }
        }
        
        throw new InvalidParameterSpecException();
    }
    
    public static SupportedCurveGenSpec getGenSpec(byte[] oid_encoded) 
    throws InvalidParameterSpecException
    {
        for (SupportedCurveSpec spec: allSpecs)
        {
            // Byte-by-byte comparison of the encoded OID; the first match in registration order is
            // returned.
            if (Arrays.equals(spec.getOidEncoded(), oid_encoded))
            {
                return mapByName.get(spec.getOid());
            }
        }
        throw new InvalidParameterSpecException();
    }

    public static SupportedCurveSpec getSpec(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
    {
        // ECParameterSpec is tested first here, the reverse of getGenSpec; no object is an
        // instance of both types, so the order changes no result.
        if(spec instanceof ECParameterSpec)
        {
            return getSpec((ECParameterSpec)spec);
        }
        if(spec instanceof ECGenParameterSpec)
        {
            return getSpec((ECGenParameterSpec)spec);
        }
        throw new InvalidParameterSpecException();
    }

    public static SupportedCurveSpec getSpec(ECParameterSpec spec)
    throws InvalidParameterSpecException
    {
        if(spec instanceof SupportedCurveSpec)
        {
            // A SupportedCurveSpec is returned directly; any other spec is matched by cofactor and
            // generator through getGenSpec.
            return (SupportedCurveSpec)spec;
        }
        return getGenSpec(spec).getSpec();
    }

    /**
     * 
     * @param bits number of bits in p of elliptic curve
     * @return an elliptic curve with p.bitlength() == bits
     * @throws InvalidParameterSpecException if no such key pair parameters exist
     */
    public static SupportedCurveSpec getSpec(int bits) 
    throws InvalidParameterSpecException
    {
        for (SupportedCurveSpec spec: allSpecs)
        {
            // For a prime field, getFieldSize is the bit length of p, for example 256 for a
            // 256-bit prime; the first such curve in registration order is returned.
            if (spec.getCurve().getField().getFieldSize() == bits)
            {
                return spec;
            }
        }
        throw new InvalidParameterSpecException();
    }

    public static SupportedCurveSpec getSpec(ECGenParameterSpec spec)
    throws InvalidParameterSpecException
    {
        // Looks up the name first, then returns the curve spec held by the matching gen spec.
        return getGenSpec(spec).getSpec();
    }
}
