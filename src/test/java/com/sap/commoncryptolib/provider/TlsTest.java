/*
 * Compares SAPJCE's TLS key generators with SunJCE's through the JDK-internal
 * sun.security.internal.spec parameter classes. Premaster secret, master secret (plain and
 * extended), PRF output and key material must equal SunJCE's. This holds for TLS 1.0 and for TLS
 * 1.2 with SHA-256 and SHA-384. generate runs one spec through both providers. Inputs come from a
 * seeded Random, so every run uses the same bytes.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.security.internal.spec.TlsKeyMaterialParameterSpec;
import sun.security.internal.spec.TlsKeyMaterialSpec;
import sun.security.internal.spec.TlsMasterSecretParameterSpec;
import sun.security.internal.spec.TlsPrfParameterSpec;
import sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

class TlsTest {

	/** generator prefix, minor version, PRF hash, its length and block size: TLS 1.0, TLS 1.2 */
	private static final Object[][] VERSIONS = { { "SunTls", 1, "NONE", 0, 0 },
			{ "SunTls12", 3, "SHA-256", 32, 64 }, { "SunTls12", 3, "SHA-384", 48, 128 } };
	/**
	 * 32-byte client and server randoms and a 48-byte secret, filled in register().
	 */
	private static final byte[] CLIENT = new byte[32], SERVER = new byte[32], SECRET = new byte[48];

	@BeforeAll
	static void register() {
		Providers.sapjce();
		// A fixed seed makes the three arrays identical across runs.
		java.util.Random r = new java.util.Random(3);
		r.nextBytes(CLIENT);
		r.nextBytes(SERVER);
		r.nextBytes(SECRET);
	}

	/**
	 * The same spec goes to both providers; index 0 holds SAPJCE's key and 1 SunJCE's.
	 */
	private static SecretKey[] generate(String name, AlgorithmParameterSpec spec) throws Exception {
		SecretKey[] keys = new SecretKey[2];
		for (String provider : new String[] { "SAPJCE", "SunJCE" }) {
			KeyGenerator kg = KeyGenerator.getInstance(name, provider);
			kg.init(spec);
			keys[provider.equals("SAPJCE") ? 0 : 1] = kg.generateKey();
		}
		return keys;
	}

	@Test
	void premasterSecret() throws Exception {
		for (String name : new String[] { "SunTlsRsaPremasterSecret", "SunTls12RsaPremasterSecret" }) {
			// Random secrets differ between providers, so only the leading two version bytes are
			// compared. A second SAPJCE secret must differ from the first.
			SecretKey[] keys = generate(name, new TlsRsaPremasterSecretParameterSpec(0x0303, 0x0302));
			assertEquals(48, keys[0].getEncoded().length, name);
			assertArrayEquals(Arrays.copyOf(keys[1].getEncoded(), 2), Arrays.copyOf(keys[0].getEncoded(), 2), name);
			assertFalse(Arrays.equals(keys[0].getEncoded(), generate(name, new TlsRsaPremasterSecretParameterSpec(0x0303, 0x0302))[0].getEncoded()));
			// a given encoded secret keeps its other bytes and takes the version, as SunJCE's does
			keys = generate(name, new TlsRsaPremasterSecretParameterSpec(0x0303, 0x0303, SECRET));
			assertArrayEquals(keys[1].getEncoded(), keys[0].getEncoded(), name);
			// Bytes 2 to 47 must be the given secret's own.
			assertArrayEquals(Arrays.copyOfRange(SECRET, 2, 48), Arrays.copyOfRange(keys[0].getEncoded(), 2, 48), name);
		}
	}

	@Test
	void masterSecretKeyMaterialAndPrfEqualSunJCE() throws Exception {
		SecretKey premaster = new SecretKeySpec(SECRET, "TlsRsaPremasterSecret");
		for (Object[] v : VERSIONS) {
			String hash = (String) v[2];
			int minor = (Integer) v[1], hashLen = (Integer) v[3], block = (Integer) v[4];
			// For TLS 1.0 the hash fields are NONE and 0, since its PRF is the fixed MD5/SHA-1
			// combination.
			SecretKey[] keys = generate(v[0] + "MasterSecret", new TlsMasterSecretParameterSpec(premaster, 3, minor, CLIENT, SERVER, hash, hashLen, block));
			assertArrayEquals(keys[1].getEncoded(), keys[0].getEncoded(), hash);
			// SunJCE's master secret feeds the key material step, so both providers get the same
			// input there.
			SecretKey master = keys[1];
			// the extended master secret, with SERVER standing for the session hash
			keys = generate(v[0] + "MasterSecret", new TlsMasterSecretParameterSpec(premaster, 3, minor, SERVER, hash, hashLen, block));
			assertArrayEquals(keys[1].getEncoded(), keys[0].getEncoded(), hash);
			// 100 bytes of PRF output, keyed by the premaster secret, with label "client finished"
			// and SERVER as seed.
			keys = generate(v[0] + "Prf", new TlsPrfParameterSpec(premaster, "client finished", SERVER, 100, hash, hashLen, block));
			assertArrayEquals(keys[1].getEncoded(), keys[0].getEncoded(), hash);
			// TLS 1.0: AES-CBC with an HMAC-SHA1 key; TLS 1.2: AES-GCM with no MAC key
			int iv = minor == 1 ? 16 : 4, mac = minor == 1 ? 20 : 0;
			// Asks for 16-byte AES cipher keys, with expanded key length 0.
			keys = generate(v[0] + "KeyMaterial", new TlsKeyMaterialParameterSpec(master, 3, minor, CLIENT, SERVER, "AES", 16, 0, iv, mac, hash, hashLen, block));
			TlsKeyMaterialSpec ours = (TlsKeyMaterialSpec) keys[0], sun = (TlsKeyMaterialSpec) keys[1];
			if (mac == 0) {
				assertNull(ours.getClientMacKey(), hash);
			} else {
				assertArrayEquals(sun.getClientMacKey().getEncoded(), ours.getClientMacKey().getEncoded(), hash);
				assertArrayEquals(sun.getServerMacKey().getEncoded(), ours.getServerMacKey().getEncoded(), hash);
			}
			// Cipher keys are compared with equals, IVs by their bytes.
			assertEquals(sun.getClientCipherKey(), ours.getClientCipherKey(), hash);
			assertEquals(sun.getServerCipherKey(), ours.getServerCipherKey(), hash);
			assertArrayEquals(sun.getClientIv().getIV(), ours.getClientIv().getIV(), hash);
			assertArrayEquals(sun.getServerIv().getIV(), ours.getServerIv().getIV(), hash);
		}
	}

	@Test
	void initWithoutItsSpecIsRefused() throws Exception {
		AlgorithmParameterSpec other = new IvParameterSpec(new byte[16]);
		for (String version : new String[] { "SunTls", "SunTls12" }) {
			for (String kind : new String[] { "RsaPremasterSecret", "MasterSecret", "KeyMaterial", "Prf" }) {
				KeyGenerator kg = KeyGenerator.getInstance(version + kind, "SAPJCE");
				assertThrows(IllegalStateException.class, kg::generateKey, kind);
				assertThrows(InvalidParameterException.class, () -> kg.init(128), kind);
				assertThrows(InvalidParameterException.class, () -> kg.init(new SecureRandom()), kind);
				assertThrows(InvalidAlgorithmParameterException.class, () -> kg.init(other), kind);
			}
		}
	}
}
