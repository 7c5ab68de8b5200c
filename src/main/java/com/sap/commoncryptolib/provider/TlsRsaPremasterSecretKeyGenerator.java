package com.sap.commoncryptolib.provider;

import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

/**
 * Generate the premaster secret specified in a {@link TlsRsaPremasterSecretParameterSpec}.
 * If an encoded secret is provided, it is used,
 * if it is not provided, a random secret is generated according to the version numbers provided in the {@link TlsRsaPremasterSecretParameterSpec}.
 */
public final class TlsRsaPremasterSecretKeyGenerator extends KeyGeneratorSpi {

    private static final String initErrorMessage = "Must be initialized with a TlsRsaPremasterSecretParameterSpec";

    private TlsRsaPremasterSecretParameterSpec spec;

    @Override
    protected SecretKey engineGenerateKey() {
        if (null == spec) {
            throw new IllegalStateException(initErrorMessage);
        }
        byte[] encodedSecret = null;
        try {
            // the method getEncodedSecret is looked up by name, since not every spec implementation provides it
            Class<? extends TlsRsaPremasterSecretParameterSpec> specClass = spec.getClass();
            Method encodedSecretMethod = specClass.getMethod("getEncodedSecret");
            // Any failure here, whether the method is missing, not accessible or throws, falls
            // through silently to random generation.
            encodedSecret = (byte[]) encodedSecretMethod.invoke(spec);
        } catch (Exception e) {
           // no encoded secret available, a random one is generated below
        }

        // A missing or empty encoded secret is replaced by a fresh 48-byte secret.
        if (null == encodedSecret || 0 == encodedSecret.length) {
            encodedSecret = new byte[48];
            // A new generator is created on each call, and the SecureRandom passed to engineInit
            // is never used.
            CCLRNGCtx rng = CCLRNGCtx.create("DEFAULT");
            rng.get(encodedSecret);
        }
        // The first two bytes are overwritten with the version, of a given secret too, leaving 46
        // random bytes of a fresh one. The casts keep only the low 8 bits, so major 3 and minor 3
        // give 0x03 0x03.
        encodedSecret[0] = (byte) spec.getMajorVersion();
        encodedSecret[1] = (byte) spec.getMinorVersion();

        return new SecretKeySpec(encodedSecret, "TlsRsaPremasterSecret"); //$NON-NLS-1$
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
        // A null spec also fails this check.
        if (false == spec instanceof TlsRsaPremasterSecretParameterSpec) {
            throw new InvalidAlgorithmParameterException();
        }
        this.spec = (TlsRsaPremasterSecretParameterSpec) spec;
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }
}
