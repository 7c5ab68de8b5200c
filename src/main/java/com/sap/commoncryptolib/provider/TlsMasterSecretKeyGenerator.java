/*
 * Computes the 48-byte TLS master secret. The parameter-spec engineInit stores a
 * TlsMasterSecretParameterSpec, and engineGenerateKey feeds its premaster secret, label and seeds
 * to the shared TLS PRF and wraps the result as a "TlsMasterSecret" key. Other init forms always
 * throw, so generation works only after a parameter-spec init.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import sun.security.internal.spec.TlsMasterSecretParameterSpec;

/**
 * Generate the master secret specified in a {@link TlsMasterSecretParameterSpec}.
 */
public final class TlsMasterSecretKeyGenerator extends KeyGeneratorSpi {

    private static final String initErrorMessage = "Must be initialized with a TlsMasterSecretParameterSpec";

    private TlsMasterSecretParameterSpec spec;

    @Override
    protected SecretKey engineGenerateKey() {
        if (null == spec) {
            throw new IllegalStateException(initErrorMessage);
        }
        byte[] key = spec.getPremasterSecret().getEncoded();
        byte[] label = "master secret".getBytes(); //$NON-NLS-1$
        // Client random first, then server random, the opposite of the order used for key
        // expansion.
        byte[] seed1 = spec.getClientRandom();
        byte[] seed2 = spec.getServerRandom();
        // With the extended master secret (RFC 7627), the session hash is the whole seed.
        if (spec.getExtendedMasterSecretSessionHash().length != 0) {
            label = "extended master secret".getBytes(); //$NON-NLS-1$
            seed1 = spec.getExtendedMasterSecretSessionHash();
            seed2 = null;
        }
        // The length is fixed at 48 bytes whichever PRF hash the spec names.
        int length = 48;

        byte[] tls_prf_bytes = CCLPseudoRandomKeyGenerator.getTlsPrfBytes(spec.getPRFHashAlg(), key, label, seed1, seed2, length);

        return new SecretKeySpec(tls_prf_bytes, "TlsMasterSecret"); //$NON-NLS-1$
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (false == spec instanceof TlsMasterSecretParameterSpec) {
            throw new InvalidAlgorithmParameterException();
        }
        this.spec = (TlsMasterSecretParameterSpec) spec;
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }
}
