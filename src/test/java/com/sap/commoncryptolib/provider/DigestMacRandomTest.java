/*
 * Checks the message digests, HMACs, secure random generators and AES and DESede key generators
 * looked up as "SAPJCE". Digests and MACs are compared byte for byte with the JDK's SUN and SunJCE
 * providers over the same 1000 input bytes. The random generators and key generators are checked
 * for output sizes and key structure.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DigestMacRandomTest {

	private static final byte[] DATA = new byte[1000];

	@BeforeAll
	static void register() {
		Providers.sapjce();
		// The fixed seed 7 gives the same 1000 input bytes on every run.
		new java.util.Random(7).nextBytes(DATA);
	}

	@Test
	void digestsEqualSun() throws Exception {
		for (String alg : new String[] { "MD5", "SHA", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" }) {
			MessageDigest ours = MessageDigest.getInstance(alg, "SAPJCE");
			byte[] expected = MessageDigest.getInstance(alg, "SUN").digest(DATA);
			// The input is fed in four update forms that together cover all 1000 bytes: array
			// slice 0..9, single byte 10, heap buffer 11..510, and a direct buffer holding the
			// last 489.
			ours.update(DATA, 0, 10);
			ours.update(DATA[10]);
			ours.update(ByteBuffer.wrap(DATA, 11, 500));
			ByteBuffer direct = ByteBuffer.allocateDirect(DATA.length - 511);
			direct.put(DATA, 511, DATA.length - 511).flip();
			ours.update(direct);
			assertArrayEquals(expected, ours.digest(), alg);
			assertEquals(expected.length, ours.getDigestLength(), alg);
			// the digest starts anew after digest()
			assertArrayEquals(expected, ours.digest(DATA), alg);
		}
	}

	@Test
	void macsEqualSunJCE() throws Exception {
		// One 20-byte key serves every HMAC, so each MAC must accept a key whose algorithm label
		// differs from its own.
		SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(DATA, 20), "HmacSHA256");
		for (String alg : new String[] { "HmacMD5", "HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512" }) {
			Mac ours = Mac.getInstance(alg, "SAPJCE");
			Mac sun = Mac.getInstance(alg, "SunJCE");
			ours.init(key);
			sun.init(key);
			byte[] expected = sun.doFinal(DATA);
			ours.update(DATA[0]);
			ours.update(DATA, 1, DATA.length - 1);
			assertArrayEquals(expected, ours.doFinal(), alg);
			assertEquals(expected.length, ours.getMacLength(), alg);
			// ready again after doFinal, with the same key
			assertArrayEquals(expected, ours.doFinal(DATA), alg);
		}
	}

	@Test
	void secureRandomGivesFreshBytes() throws Exception {
		for (String alg : new String[] { "DEFAULT", "AES256DRGB" }) {
			SecureRandom random = SecureRandom.getInstance(alg, "SAPJCE");
			// setSeed is called between two reads. The 32 bytes read after seeding must differ
			// from the first 32 read before it.
			byte[] a = new byte[100000], b = new byte[32];
			random.nextBytes(a);
			random.setSeed(DATA);
			random.nextBytes(b);
			assertFalse(Arrays.equals(Arrays.copyOf(a, 32), b));
			// A zero tail would show that the 100000-byte request was not filled to its end.
			assertFalse(Arrays.equals(new byte[100], Arrays.copyOfRange(a, a.length - 100, a.length)));
			assertEquals(16, random.generateSeed(16).length);
		}
	}

	@Test
	void keyGenerators() throws Exception {
		KeyGenerator aes = KeyGenerator.getInstance("AES", "SAPJCE");
		for (int bits : new int[] { 128, 192, 256 }) {
			aes.init(bits);
			// Key sizes 128, 192 and 256 bits give 16, 24 and 32 encoded bytes; 64 bits is
			// refused.
			assertEquals(bits / 8, aes.generateKey().getEncoded().length);
		}
		assertThrows(IllegalArgumentException.class, () -> aes.init(64));
		for (String alg : new String[] { "DESede", "TripleDES" }) {
			KeyGenerator des = KeyGenerator.getInstance(alg, "SAPJCE");
			for (int bits : new int[] { 112, 168 }) {
				des.init(bits);
				byte[] key = des.generateKey().getEncoded();
				// Both sizes give a 24-byte key, and every byte must have odd parity (an odd count
				// of set bits).
				assertEquals(24, key.length);
				for (byte b : key) {
					assertEquals(1, Integer.bitCount(b & 0xff) % 2, "odd parity");
				}
				if (bits == 112) {
					// A 112-bit key is a two-key triple: its third 8-byte block repeats the first.
					assertArrayEquals(Arrays.copyOf(key, 8), Arrays.copyOfRange(key, 16, 24));
				}
			}
			assertThrows(IllegalArgumentException.class, () -> des.init(56));
		}
	}
}
