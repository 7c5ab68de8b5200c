/*
 * Derives TLS session keys from a master secret. Once the parameter-spec engineInit stores a
 * TlsKeyMaterialParameterSpec, engineGenerateKey runs the shared TLS PRF over it with the "key
 * expansion" label and slices the output into client and server MAC keys, cipher keys and IVs. The
 * stored spec is the only state, and every other init form throws, so a parameter-spec init must
 * come before generation.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sun.security.internal.spec.TlsKeyMaterialParameterSpec;
import sun.security.internal.spec.TlsKeyMaterialSpec;

/**
 * Generate the key material specified in a {@link TlsKeyMaterialParameterSpec}.
 */
public final class TlsKeyMaterialKeyGenerator extends KeyGeneratorSpi {

    private static final String initErrorMessage = "Must be initialized with a TlsKeyMaterialParameterSpec";

    /**
     * Set only by the parameter-spec engineInit; a later init replaces it, and while it is null
     * generation fails with IllegalStateException.
     */
    private TlsKeyMaterialParameterSpec spec;

    @Override
    protected SecretKey engineGenerateKey() {
        if (null == spec) {
            throw new IllegalStateException(initErrorMessage);
        }
        byte[] masterSecret = spec.getMasterSecret().getEncoded();
        byte[] label = "key expansion".getBytes(); //$NON-NLS-1$
        // For key expansion the server random comes first and the client random second, the
        // reverse of the master-secret order.
        byte[] seed1 = spec.getServerRandom();
        byte[] seed2 = spec.getClientRandom();
        // Each item is needed once for the client and once for the server, hence the doubling; a
        // cipher key of 16, IV of 4 and MAC key of 0 ask for (16+4+0)*2 = 40 bytes.
        int keysBlockLength = (spec.getCipherKeyLength() + spec.getIvLength() + spec.getMacKeyLength()) * 2;

        byte[] keysBlock = CCLPseudoRandomKeyGenerator.getTlsPrfBytes(spec.getPRFHashAlg(), masterSecret, label, seed1, seed2, keysBlockLength);
        int macKeyLen = spec.getMacKeyLength();
        int cipKeyLen = spec.getCipherKeyLength();
        int ivLength = spec.getIvLength();
        SecretKeySpec clientMacKey = null;
        SecretKeySpec serverMacKey = null;
        SecretKeySpec clientCipherKey = null;
        IvParameterSpec clientIv = null;
        SecretKeySpec serverCipherKey = null;
        IvParameterSpec serverIv = null;
        byte [] ivBuf = new byte[ivLength];
        byte [] macKeyBuf = new byte [macKeyLen];
        byte [] cipKeyBuf = new byte[cipKeyLen];
        // key block layout: client MAC, server MAC, client key, server key, client IV, server IV
        int offset = 0;
        // A zero length leaves both values of that kind null and the offset unchanged, so the next
        // kind starts where the last ended; with 16/4/0 the client key takes bytes 0-15, the
        // server key 16-31, the client IV 32-35 and the server IV 36-39.
        if (0 != macKeyLen) {
            System.arraycopy(keysBlock, offset, macKeyBuf, 0, macKeyLen);
            offset += macKeyLen;
            clientMacKey = new SecretKeySpec(macKeyBuf, ""); //$NON-NLS-1$
            System.arraycopy(keysBlock,offset,macKeyBuf,0,macKeyLen);
            offset += macKeyLen;
            serverMacKey = new SecretKeySpec(macKeyBuf, ""); //$NON-NLS-1$
        }
        if (0 != cipKeyLen) {
            System.arraycopy(keysBlock, offset, cipKeyBuf, 0, cipKeyLen);
            offset += cipKeyLen;
            clientCipherKey = new SecretKeySpec(cipKeyBuf, spec.getCipherAlgorithm());
            System.arraycopy(keysBlock,offset,cipKeyBuf,0,cipKeyLen);
            offset += cipKeyLen;
            serverCipherKey = new SecretKeySpec(cipKeyBuf, spec.getCipherAlgorithm());
        }
        if (0 != ivLength) {
            System.arraycopy(keysBlock,offset,ivBuf,0,ivLength);
            offset += ivLength;
            clientIv = new IvParameterSpec(ivBuf);
            System.arraycopy(keysBlock,offset,ivBuf,0,ivLength);
            offset += ivLength;
            serverIv = new IvParameterSpec(ivBuf);
        }
        return new TlsKeyMaterialSpec( clientMacKey, serverMacKey, clientCipherKey, clientIv, serverCipherKey, serverIv);
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
        // A null spec also fails this check, so a successful init never stores null; the random
        // source is ignored.
        if (false == spec instanceof TlsKeyMaterialParameterSpec) {
            throw new InvalidAlgorithmParameterException();
        }
        this.spec = (TlsKeyMaterialParameterSpec) spec;
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new InvalidParameterException(initErrorMessage);
    }

}
