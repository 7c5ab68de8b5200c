/*
 * Runs the TLS PRF on request. After the parameter-spec engineInit stores a TlsPrfParameterSpec,
 * engineGenerateKey passes its hash algorithm, secret, label and seed to the shared PRF helper
 * with no second seed, asks for the spec's output length and wraps the bytes as a "TlsPrfKey" key.
 * Other init forms always throw.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import sun.security.internal.spec.TlsPrfParameterSpec;

/**
 * Generate the key material specified in a {@link TlsPrfParameterSpec}.
 */
public final class TlsPrfKeyGenerator extends KeyGeneratorSpi {

    private static final String initErrorMessage = "Must be initialized with a TlsPrfParameterSpec";

    private TlsPrfParameterSpec spec;

    @Override
    protected SecretKey engineGenerateKey() {
        if (null == spec) {
            throw new IllegalStateException(initErrorMessage);
        }
        // The label string is turned into bytes with the platform default charset, and the output
        // length comes straight from the spec.
        return new SecretKeySpec(CCLPseudoRandomKeyGenerator.getTlsPrfBytes(spec.getPRFHashAlg(), spec.getSecret().getEncoded(), spec.getLabel().getBytes(), spec.getSeed(), null, spec.getOutputLength()), "TlsPrfKey"); //$NON-NLS-1$
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (false == spec instanceof TlsPrfParameterSpec) {
            throw new InvalidAlgorithmParameterException();
        }
        this.spec = (TlsPrfParameterSpec) spec;
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }
}
