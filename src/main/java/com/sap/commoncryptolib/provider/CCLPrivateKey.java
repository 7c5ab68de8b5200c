/*
 * Builds native private-key objects from several sources: another PrivateKey, encoded bytes, a
 * PIN-protected wrapped blob, an EC scalar with curve parameters, or RSA CRT components. Each
 * factory hands its input to a static native import and wraps the returned handle. wrapKey goes
 * the other way and returns bytes produced by native code for a password and algorithm identifier.
 * Keys that are already PrivateKeyGeneric are not imported again; their existing native object is
 * returned instead.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * CCLObject wrapper for CoCrypt's ECKeyDetailsPrivate and a subset of its methods.
 */
class CCLPrivateKey extends CCLObject
{
    private static final long serialVersionUID = 1L;

    public static CCLPrivateKey create(PrivateKey key) throws InvalidKeyException {
        // Reusing the existing native object avoids encoding and decoding a key that already lives
        // in native memory.
        if (key instanceof PrivateKeyGeneric) {
            PrivateKeyGeneric privkey = (PrivateKeyGeneric) key;
            return privkey.getCCLPrivateKey();
        } else {
            byte[] encoded = key.getEncoded();
            // A key with no encoding (null or zero bytes) cannot be imported, so it is rejected
            // before native code is called.
            if (null == encoded  || 0 == encoded.length) {
                 throw new InvalidKeyException("it was not possible to encode the given PrivateKey");
            }
            long ptr = jniNew(encoded);
            if (0 == ptr) {
                // A zero handle after a non-empty encoding raises IllegalStateException here,
                // whereas create(byte[]) raises InvalidKeyException for the same native result.
                throw new IllegalStateException();
            }
            return new CCLPrivateKey(ptr);
        }
    }

    public static CCLPrivateKey create(byte[] data) throws InvalidKeyException {
        long ptr = jniNew(data);
        if(0==ptr)
            throw new InvalidKeyException();
        return new CCLPrivateKey(ptr);
    }
    
    public static CCLPrivateKey unwrapKey(byte[] data, char[] pin) throws
    InvalidKeyException, UnrecoverableKeyException, NoSuchAlgorithmException {
        long ptr = jniUnwrapKey(data, pin);
        // A zero handle is reported as InvalidKeyException. UnrecoverableKeyException or
        // NoSuchAlgorithmException thrown by the native method pass through unchanged.
        if(0==ptr)
            throw new InvalidKeyException();
        return new CCLPrivateKey(ptr);
    }
    
    public byte[] wrapKey(char[] password, String algID) throws InvalidKeyException {
        return jniWrapKey(this.handle, password, algID);
    }
    
    /**
     * To create an ECKeyDetailsPrivate from a given ec private key specification.
     */
    public static CCLPrivateKey create(ECPrivateKeySpec keyspec)
            throws InvalidKeySpecException {
        try {
            // Delegates to the scalar-and-parameters form and rewraps its InvalidKeyException for
            // an unsupported curve as InvalidKeySpecException, to fit this method's signature.
            return CCLPrivateKey.create(keyspec.getS(), keyspec.getParams());
        } catch (InvalidKeyException e) {
          // unsupported curve parameters are reported as an invalid key spec
          throw new InvalidKeySpecException(e);
        }
    }

    /**
     * To create an ECKeyDetailsPrivate from a given ec private key and its
     * parameter specification.
     */
    public static CCLPrivateKey create(BigInteger privKey, ECParameterSpec spec)
            throws InvalidKeyException {

        // check if we know the ec parameter and found the corresponding CCLAlgParamKeyPair
        try {
            // The curve parameters must match one known to SupportedCurves. An unknown curve
            // throws InvalidParameterSpecException, which is converted below to
            // InvalidKeyException.
            CCLAlgParamKeyPair algParamKeyPair = SupportedCurves.getSpec(spec).getAlgParamKeyPair();
            // toByteArray gives a signed two's-complement big-endian form, so a scalar whose top
            // bit is set gets a leading zero byte: 255 becomes {0x00, 0xFF}.
            long ptr = jniImportECKey(privKey.toByteArray(), algParamKeyPair.handle);
            return new CCLPrivateKey(ptr);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeyException(e);
        }
    }
  
    public static CCLPrivateKey create(RSAPrivateCrtKeySpec keyspec)
            throws InvalidKeySpecException {
      long ptr = 0;
      try {
          // Each CRT component is passed as its signed big-endian byte form, in the fixed order
          // modulus, public exponent, private exponent, p, q, dP, dQ, coefficient, matching the
          // native parameter order.
          ptr = jniImportRSAKey(keyspec.getModulus().toByteArray(),
                                keyspec.getPublicExponent().toByteArray(),
                                keyspec.getPrivateExponent().toByteArray(),
                                keyspec.getPrimeP().toByteArray(),
                                keyspec.getPrimeQ().toByteArray(),
                                keyspec.getPrimeExponentP().toByteArray(),
                                keyspec.getPrimeExponentQ().toByteArray(),
                                keyspec.getCrtCoefficient().toByteArray()
          );
      } catch (InvalidKeyException e) {
          // When native code rejects the components, the error becomes InvalidKeySpecException,
          // the exception declared by this spec-based factory.
          throw new InvalidKeySpecException(e);
      }
      return new CCLPrivateKey(ptr);
    }
  
    protected CCLPrivateKey(long ptr){
        super(ptr);
    }
  
    private static native long jniNew(byte[] data) throws InvalidKeyException;
    private static native long jniUnwrapKey(byte[] data, char[] pin) 
        throws UnrecoverableKeyException, NoSuchAlgorithmException; 
    private static native byte[] jniWrapKey(long ptr, char[] password, String algID);
     
    private static native long jniImportECKey(byte[] key, long algParamKeyPairPtr)
            throws InvalidKeyException;
    
    private static native long jniImportRSAKey(byte[] modulus,
                                              byte[] publicExponent,
                                              byte[] privateExponent,
                                              byte[] primeP,
                                              byte[] primeQ,
                                              byte[] primeExponentP,
                                              byte[] primeExponentQ,
                                              byte[] crtCo)
                                              throws InvalidKeyException;
}
