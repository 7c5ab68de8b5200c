/*
 * Checks SAPJCE's RSA ciphers against SunJCE, using the 2048-bit pairs RsaTest generates: one from
 * SAPJCE and one from the JDK. For each pair, every transformation encrypts on one side and
 * decrypts on the other. Wrapping and unwrapping AES keys are crossed the same way. errors covers
 * input lengths, tampered ciphertext and keys of the wrong kind. keys() must run first, since ours
 * and jdk are read from RsaTest's statics after RsaTest.keys() fills them.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RsaCipherTest {

	private static final byte[] MSG = "a secret".getBytes();
	/**
	 * RsaTest.keys() makes new pairs each time it is called, so these are only valid for this
	 * class's run.
	 */
	private static KeyPair ours, jdk;

	@BeforeAll
	static void keys() throws Exception {
		RsaTest.keys();
		ours = RsaTest.ours;
		jdk = RsaTest.jdk;
	}

	@Test
	void eachTransformationInteroperates() throws Exception {
		// without padding, a whole block (a number below the modulus) comes back
		byte[] block = new byte[256];
		// The message sits at offset 200 behind 200 zero bytes. The 256-byte block as a number is
		// therefore below any 2048-bit modulus, and raw RSA returns it unchanged.
		System.arraycopy(MSG, 0, block, 200, MSG.length);
		String[][] all = { { "NoPadding", null }, { "PKCS1Padding", null }, { "OAEPPadding", "SHA-1" },
		                { "OAEPWithSHA-1AndMGF1Padding", "SHA-1" }, { "OAEPWithSHA-224AndMGF1Padding", "SHA-224" },
		                { "OAEPWithSHA-256AndMGF1Padding", "SHA-256" }, { "OAEPWithSHA-384AndMGF1Padding", "SHA-384" },
		                { "OAEPWithSHA-512AndMGF1Padding", "SHA-512" } };
		for (String[] t : all) {
			String alg = "RSA/ECB/" + t[0];
			// Only NoPadding gets the whole block; the padded modes take the 8-byte message.
			byte[] msg = null == t[1] && t[0].startsWith("No") ? block : MSG;
			// the stand-in's MGF1 uses the OAEP hash
			AlgorithmParameterSpec spec = null == t[1] ? null
			                : new OAEPParameterSpec(t[1], "MGF1", new MGF1ParameterSpec(t[1]), PSource.PSpecified.DEFAULT);
			Cipher c = Cipher.getInstance(alg, "SAPJCE");
			// For OAEP, SunJCE gets the plain OAEPPadding name plus the spec, so both sides use
			// MGF1 with the OAEP hash. For the others spec is null and the same name is used.
			Cipher sun = Cipher.getInstance(null == t[1] ? alg : "RSA/ECB/OAEPPadding", "SunJCE");
			for (KeyPair kp : new KeyPair[] { ours, jdk }) {
				c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
				// update of 3 bytes returns nothing, and doFinal gets the rest, so buffered input
				// must be joined to the final part.
				assertEquals(0, c.update(msg, 0, 3).length);
				byte[] ct = c.doFinal(msg, 3, msg.length - 3);
				// A 2048-bit modulus gives 256 bytes of ciphertext whatever the padding.
				assertEquals(256, ct.length, alg);
				sun.init(Cipher.DECRYPT_MODE, kp.getPrivate(), spec);
				assertArrayEquals(msg, sun.doFinal(ct), alg);
				sun.init(Cipher.ENCRYPT_MODE, kp.getPublic(), spec);
				c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
				// Decrypts SunJCE's ciphertext, then decrypts ct with the same object without a
				// new init.
				assertArrayEquals(msg, c.doFinal(sun.doFinal(msg)), alg);
				// ready again after doFinal
				assertArrayEquals(msg, c.doFinal(ct), alg);
			}
		}
	}

	@Test
	void errors() throws Exception {
		for (String alg : new String[] { "RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding" }) {
			Cipher c = Cipher.getInstance(alg, "SAPJCE");
			c.init(Cipher.ENCRYPT_MODE, ours.getPublic());
			byte[] ct = c.doFinal(MSG);
			// One flipped bit in the middle makes the padding check fail on decryption.
			ct[100] ^= 1;
			// The largest plaintext for a 256-byte modulus is 256 - 11 = 245 with PKCS#1 v1.5 and
			// 256 - 2*32 - 2 = 190 with OAEP SHA-256. 246 and 191 are each one byte too long.
			assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(new byte[alg.contains("OAEP") ? 191 : 246]), alg);
			c.init(Cipher.DECRYPT_MODE, ours.getPrivate());
			assertThrows(BadPaddingException.class, () -> c.doFinal(ct), alg);
			// 257 bytes exceeds any ciphertext for this key.
			assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(new byte[257]), alg);
			// Encryption takes only public keys and decryption only private ones, from either
			// provider.
			for (Key wrong : new Key[] { ours.getPrivate(), jdk.getPrivate() })
				assertThrows(InvalidKeyException.class, () -> c.init(Cipher.ENCRYPT_MODE, wrong), alg);
			for (Key wrong : new Key[] { ours.getPublic(), jdk.getPublic() })
				assertThrows(InvalidKeyException.class, () -> c.init(Cipher.DECRYPT_MODE, wrong), alg);
		}
		// no padding takes a whole block
		Cipher c = Cipher.getInstance("RSA/ECB/NoPadding", "SAPJCE");
		c.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
		// NoPadding takes up to the full 256-byte block, so 257 is one over.
		assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(new byte[257]));
	}

	@Test
	void keyTransport() throws Exception {
		KeyPair kp = jdk;
		// SunJCE is given the parameters SAPJCE's OAEP uses: MGF1 with the OAEP hash
		OAEPParameterSpec oaep = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
		for (String alg : new String[] { "RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding" }) {
			AlgorithmParameterSpec spec = alg.contains("OAEP") ? oaep : null;
			Cipher c = Cipher.getInstance(alg, "SAPJCE");
			Cipher sun = Cipher.getInstance(null == spec ? alg : "RSA/ECB/OAEPPadding", "SunJCE");
			// AES-128 and AES-256 keys, each filled with its own length.
			for (int len : new int[] { 16, 32 }) {
				byte[] bytes = new byte[len];
				Arrays.fill(bytes, (byte) len);
				SecretKeySpec aes = new SecretKeySpec(bytes, "AES");
				// SAPJCE wraps, SunJCE unwraps
				c.init(Cipher.WRAP_MODE, kp.getPublic());
				sun.init(Cipher.UNWRAP_MODE, kp.getPrivate(), spec);
				assertArrayEquals(aes.getEncoded(), sun.unwrap(c.wrap(aes), "AES", Cipher.SECRET_KEY).getEncoded(), alg);
				// SunJCE wraps, SAPJCE unwraps to a key its AES cipher takes
				sun.init(Cipher.WRAP_MODE, kp.getPublic(), spec);
				c.init(Cipher.UNWRAP_MODE, kp.getPrivate());
				Key unwrapped = c.unwrap(sun.wrap(aes), "AES", Cipher.SECRET_KEY);
				// The unwrapped key is proven by use. SAPJCE encrypts with it, and SunJCE decrypts
				// with the original key and the IV SAPJCE chose.
				Cipher aesOurs = Cipher.getInstance("AES/CBC/PKCS5Padding", "SAPJCE");
				aesOurs.init(Cipher.ENCRYPT_MODE, unwrapped);
				Cipher aesSun = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
				aesSun.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(aesOurs.getIV()));
				assertArrayEquals(MSG, aesSun.doFinal(aesOurs.doFinal(MSG)), alg);
				// the unwrapped key wrapped again
				c.init(Cipher.WRAP_MODE, kp.getPublic());
				sun.init(Cipher.UNWRAP_MODE, kp.getPrivate(), spec);
				// A key from SAPJCE's unwrap must itself be wrappable and give the original bytes
				// back.
				assertArrayEquals(aes.getEncoded(), sun.unwrap(c.wrap(unwrapped), "AES", Cipher.SECRET_KEY).getEncoded(), alg);
			}
			c.init(Cipher.UNWRAP_MODE, kp.getPrivate());
			// Zero to any exponent is zero, so 256 zero bytes decrypt to a block with no valid
			// padding; any GeneralSecurityException is accepted.
			assertThrows(GeneralSecurityException.class, () -> c.unwrap(new byte[256], "AES", Cipher.SECRET_KEY), alg);
		}
	}
}
