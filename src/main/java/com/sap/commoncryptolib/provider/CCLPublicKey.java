package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * CCLObject wrapper for CoCrypt's ECKeyDetailsPublic and a subset of its methods.
 */
final class CCLPublicKey extends CCLObject{
  
    private static final long serialVersionUID = 1L;
    public static CCLPublicKey create(PublicKey key)
        throws InvalidKeyException 
    {
        // instanceof is false for null, so a null key falls through to the explicit check in the
        // else branch. Keys from this provider reuse their existing native key and create no new
        // one.
        if (key instanceof PublicKeyGeneric) {
           PublicKeyGeneric pubkey = (PublicKeyGeneric) key;
           return pubkey.getCCLPublicKey();
        } else {
          if (null == key) {
              throw new IllegalArgumentException("Parameter should not be null");
          }
          long ptr = jniNew(key.getEncoded());
          if (0 == ptr) {
              throw new InvalidKeyException("failed to convert public key");
          }
          return new CCLPublicKey(ptr);
        }
    }

    /**
     * @param data - public key info in X.509 format, DER encoded. This is a ASN.1 structure
     * @return public key
     */
    public static CCLPublicKey create(byte[] data)
        throws InvalidKeyException 
    {
        // Null is rejected before the native call. A decode failure is reported separately as
        // InvalidKeyException.
        if(null==data)
            throw new IllegalArgumentException("Parameter should not be null");
        long ptr = jniNew(data);
        if (0==ptr)
            throw new InvalidKeyException("failed to decode public key");
        return new CCLPublicKey(ptr);
    }
    
    /**
     * Creates an CCLPublicKey from a raw octet string in an curve defined by a CCLAlgParamKeyPair.
     * 
     * raw octet string: binary octet string is defined within ANSI x9.62 ([X9.62], section
     * 4.3.6) and as a uncompressed elliptic curve point in [SEC 1], section 2.3.3. From SEC 1: "The elliptic
     * curve public key could be represented as an octet string. This octet string is converted to a field element
     * as described in Appendix E, and a point in EC(Fq) is obtained using the procedure described in [ANSI
     * X9.62]." Also in [SEC 1] the binary octet encoding is defined: "An elliptic curve point P=(xP, yP) is
     * converted to an octet string ... as follows: First form a string X as an octet string of length [length of fieldelement] by converting the field 
     * element xP to an octet string as described in Appendix E ... If xP is
     * zero then X is set to the empty octet string.
     * Form a string Y according to whether the point P is compressed or uncompressed. If the point
     * is compressed, set Y to be the empty string. If the point is uncompressed, then let Y be the octet
     * string of length [length of field element] obtained by converting the field element yP to an octet string as described in Appendix E.
     * Form the elliptic curve point key as the concatenation with the zero octet followed
     * by ... X followed by ... Y. The length of the key is 1 +(2*length of field element)+l octets."
     * 
     * @see [ANSI X9.62]
     * @see [SEC 1]
     */
    public static CCLPublicKey create(byte[] data, CCLAlgParamKeyPair algParamKeyPair)
            throws InvalidKeyException 
    {
        // Both arguments are checked before use. The point bytes are read on the curve held by
        // algParamKeyPair.
        if(null==data)
            throw new IllegalArgumentException("Parameter should not be null");
        if(null==algParamKeyPair)
            throw new IllegalArgumentException("Parameter should not be null");
        long ptr = jniImportECKey(data, algParamKeyPair.handle);
        if (0==ptr)
            throw new InvalidKeyException("failed to decode public key");
        return new CCLPublicKey(ptr);
    }

    public static CCLPublicKey create(RSAPublicKeySpec keyspec)
        throws InvalidKeySpecException 
    {
        long ptr = 0;
        try {
            // toByteArray uses two's complement. A 2048-bit modulus with its top bit set therefore
            // encodes as 257 bytes with a leading zero.
            byte[] modulus=keyspec.getModulus().toByteArray();
            byte[] exponent=keyspec.getPublicExponent().toByteArray();
            ptr = jniImportRSAKey(modulus, exponent);
        } catch(InvalidKeyException ikx) {
            throw new InvalidKeySpecException(ikx);
        }
        return new CCLPublicKey(ptr);
    }

    public static CCLPublicKey create(DHPublicKeySpec keyspec)
        throws InvalidKeySpecException 
    {
        long ptr = 0;
        try {
            // The DH domain is built from p and g only, and y is then imported against it. Both
            // checked exceptions are rethrown as InvalidKeySpecException.
            CCLAlgParamKeyPair params=CCLAlgParamKeyPair.createDiffieHellmanAcceptorKeys(keyspec.getP(), keyspec.getG(), 0);
            ptr=jniImportDHKey(keyspec.getY().toByteArray(), params.handle);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeySpecException(e);
        }
        return new CCLPublicKey(ptr);
    }
    
    /**
     * Takes ownership of ptr, and the inherited finalizer releases it.
     */
    public CCLPublicKey(long ptr){
        super(ptr);
    }
    
    private static native long jniNew(byte[] data) throws InvalidKeyException;

    private static native long jniImportECKey(byte[] keyEnc, long algParamKeyPairPtr) throws InvalidKeyException;
    
    private static native long jniImportDHKey(byte[] keyEnc, long algParamKeyPairPtr) throws InvalidKeyException;

    private static native long jniImportRSAKey(byte[] modulus, byte[]
    exponent) throws InvalidKeyException;
      
}
