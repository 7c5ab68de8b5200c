/*
 * Checks the SAPJCE AES, DES and DESede ciphers against SunJCE. Each transformation must encrypt
 * to the same bytes and decrypt back, whether the data goes through one doFinal, through update
 * calls of growing size, or through direct or heap ByteBuffers. Keys, IVs and plaintext are all
 * cut from one seeded random array, so every run repeats. Further tests cover IVs drawn by the
 * provider and passed on as AlgorithmParameters. They also cover the exceptions for bad padding,
 * partial blocks, small output buffers, a wrong GCM tag or AAD, and wrong key lengths.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CipherSymTest {

	private static final byte[] DATA = new byte[100];
	private static final byte[] AAD = "header".getBytes();

	@BeforeAll
	static void register() {
		Providers.sapjce();
		// The fixed seed makes DATA the same on every run and for both providers, and with it
		// every key, IV and plaintext taken from it.
		new java.util.Random(3).nextBytes(DATA);
	}

	private static Key key(String alg, int len) {
		// Key bytes start at offset 50, so even a 32-byte AES key (bytes 50 to 81) fits inside the
		// 100 bytes of DATA.
		return new SecretKeySpec(Arrays.copyOfRange(DATA, 50, 50 + len), alg);
	}

	private static AlgorithmParameterSpec spec(String mode, int ivLen) {
		byte[] iv = Arrays.copyOfRange(DATA, 7, 7 + ivLen);
		// ECB takes no parameters; GCM uses a 128-bit tag, the only length CipherSym accepts.
		return "ECB".equals(mode) ? null : "GCM".equals(mode) ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
	}

	private static Cipher init(String provider, String t, int opmode, Key key, AlgorithmParameterSpec spec) throws Exception {
		Cipher c = Cipher.getInstance(t, provider);
		c.init(opmode, key, spec);
		// AAD has to come before any data, so it is added right after init and both providers
		// authenticate the same header.
		if (t.contains("GCM")) {
			c.updateAAD(AAD);
		}
		return c;
	}

	/** update in chunks of 1, 7, 13 ... bytes, then doFinal */
	private static byte[] inParts(Cipher c, byte[] in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Chunks grow by 6 bytes: for 100 bytes they are 1, 7, 13, 19, 25 and 31, which reach
		// offset 96, and then the last 4.
		for (int off = 0, n = 1; off < in.length; off += n, n += 6) {
			byte[] part = c.update(in, off, Math.min(n, in.length - off));
			// Cipher.update returns null when a chunk completes no block, so that case writes
			// nothing.
			out.write(part == null ? new byte[0] : part);
		}
		out.write(c.doFinal());
		return out.toByteArray();
	}

	/** update and doFinal on ByteBuffers, direct or on the heap */
	private static byte[] viaBuffers(Cipher c, byte[] in, boolean direct) throws Exception {
		ByteBuffer src = direct ? ByteBuffer.allocateDirect(in.length) : ByteBuffer.allocate(in.length);
		src.put(in).flip();
		// The 32 spare bytes leave room for PKCS5 padding of up to one block and for a 16-byte GCM
		// tag.
		ByteBuffer dst = direct ? ByteBuffer.allocateDirect(in.length + 32) : ByteBuffer.allocate(in.length + 32);
		// The first half goes through update and the rest through doFinal, so both ByteBuffer
		// paths run; update moves src's position to the half.
		src.limit(in.length / 2);
		c.update(src, dst);
		src.limit(in.length);
		c.doFinal(src, dst);
		dst.flip();
		byte[] out = new byte[dst.remaining()];
		dst.get(out);
		return out;
	}

	@Test
	void encryptAndDecryptLikeSunJCE() throws Exception {
		String[][] algs = { { "AES", "16", "16", "24", "32" }, { "DES", "8", "8" }, { "DESede", "8", "24" } };
		for (String[] alg : algs) {
			int block = Integer.parseInt(alg[1]);
			for (int k = 2; k < alg.length; k++) {
				Key key = key(alg[0], Integer.parseInt(alg[k]));
				for (String mode : alg[0].equals("AES") ? new String[] { "ECB", "CBC", "GCM" } : new String[] { "ECB", "CBC" }) {
					for (String padding : mode.equals("GCM") ? new String[] { "NoPadding" } : new String[] { "NoPadding", "PKCS5Padding" }) {
						String t = alg[0] + "/" + mode + "/" + padding;
						String msg = t + " " + alg[k];
						// Without padding, ECB and CBC need whole blocks, so they take 6 blocks:
						// 96 bytes for AES, 48 for DES and DESede; the other cases use all 100
						// bytes.
						byte[] plain = padding.equals("NoPadding") && !mode.equals("GCM") ? Arrays.copyOf(DATA, 6 * block) : DATA;
						AlgorithmParameterSpec spec = spec(mode, mode.equals("GCM") ? 12 : block);
						byte[] expected = init("SunJCE", t, Cipher.ENCRYPT_MODE, key, spec).doFinal(plain);
						Cipher enc = init("SAPJCE", t, Cipher.ENCRYPT_MODE, key, spec);
						// The same enc object is used again below; after doFinal it must run with
						// the same key and IV and give the same bytes.
						assertArrayEquals(expected, enc.doFinal(plain), msg);
						if (mode.equals("GCM")) {
							// The previous doFinal ended the message, so GCM needs its AAD again.
							enc.updateAAD(AAD);
						}
						assertArrayEquals(expected, inParts(enc, plain), msg);
						for (boolean direct : new boolean[] { true, false }) {
							assertArrayEquals(expected, viaBuffers(init("SAPJCE", t, Cipher.ENCRYPT_MODE, key, spec), plain, direct), msg);
							assertArrayEquals(plain, viaBuffers(init("SAPJCE", t, Cipher.DECRYPT_MODE, key, spec), expected, direct), msg);
						}
						assertArrayEquals(plain, init("SAPJCE", t, Cipher.DECRYPT_MODE, key, spec).doFinal(expected), msg);
						assertArrayEquals(plain, inParts(init("SAPJCE", t, Cipher.DECRYPT_MODE, key, spec), expected), msg);
					}
				}
			}
		}
		// a bare name is ECB/PKCS5Padding
		Key key = key("AES", 16);
		assertArrayEquals(init("SunJCE", "AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, null).doFinal(DATA),
				init("SAPJCE", "AES", Cipher.ENCRYPT_MODE, key, null).doFinal(DATA));
	}

	@Test
	void ivFromRandomGeneratorAndParameters() throws Exception {
		for (String t : new String[] { "AES/CBC/PKCS5Padding", "AES/GCM/NoPadding", "DESede/CBC/NoPadding" }) {
			Key key = key(t.substring(0, t.indexOf('/')), t.startsWith("AES") ? 16 : 24);
			// With no parameters for encryption, the provider must draw an IV itself.
			Cipher enc = init("SAPJCE", t, Cipher.ENCRYPT_MODE, key, null);
			byte[] iv = enc.getIV();
			// Expected IV lengths are 12 bytes for GCM, 16 for AES-CBC and 8 for DESede-CBC.
			assertEquals(t.contains("GCM") ? 12 : t.startsWith("AES") ? 16 : 8, iv.length, t);
			// Two inits must draw two different IVs.
			assertFalse(Arrays.equals(iv, init("SAPJCE", t, Cipher.ENCRYPT_MODE, key, null).getIV()), t);
			byte[] plain = Arrays.copyOf(DATA, 32);
			byte[] cipherText = enc.doFinal(plain);
			Cipher sun = Cipher.getInstance(t, "SunJCE");
			// getParameters hands the drawn IV to another provider as an IvParameterSpec or
			// GCMParameterSpec.
			sun.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
			if (t.contains("GCM")) {
				sun.updateAAD(AAD);
			}
			assertArrayEquals(plain, sun.doFinal(cipherText), t);
			Cipher dec = Cipher.getInstance(t, "SAPJCE");
			dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
			if (t.contains("GCM")) {
				// This exercises the ByteBuffer form of updateAAD.
				dec.updateAAD(ByteBuffer.wrap(AAD));
			}
			assertArrayEquals(plain, dec.doFinal(cipherText), t);
			// Decryption with no IV fails inside CipherSym with
			// InvalidAlgorithmParameterException. Because the key-only init is used, it arrives
			// here as InvalidKeyException.
			assertThrows(InvalidKeyException.class, () -> dec.init(Cipher.DECRYPT_MODE, key));
		}
		// ECB has no IV, so no parameters are returned.
		assertNull(init("SAPJCE", "DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key("DES", 8), null).getParameters());
	}

	@Test
	void errors() throws Exception {
		Key aes = key("AES", 16);
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		Cipher padded = init("SAPJCE", "AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, aes, iv);
		byte[] noPadding = init("SunJCE", "AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, aes, iv).doFinal(new byte[32]);
		// 32 zero bytes encrypted without padding decrypt to a last block ending in 0, which is
		// not valid PKCS5 padding.
		assertThrows(BadPaddingException.class, () -> padded.doFinal(noPadding));
		// ready again after the error
		byte[] good = init("SunJCE", "AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, aes, iv).doFinal(DATA);
		// The same Cipher must work again after the padding error.
		assertArrayEquals(DATA, padded.doFinal(good));
		// 33 bytes is not a multiple of the 16-byte block.
		assertThrows(IllegalBlockSizeException.class, () -> padded.doFinal(good, 0, 33));

		for (int opmode : new int[] { Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE }) {
			Cipher raw = init("SAPJCE", "DES/ECB/NoPadding", opmode, key("DES", 8), null);
			// 15 bytes is not a multiple of the 8-byte DES block.
			assertThrows(IllegalBlockSizeException.class, () -> raw.doFinal(DATA, 0, 15));
			raw.update(DATA, 0, 5);
			// 5 buffered bytes plus 4 more make a full block of 8 bytes, but only 7 bytes fit from
			// offset 1. The room check throws before any input is taken.
			assertThrows(ShortBufferException.class, () -> raw.doFinal(DATA, 0, 4, new byte[8], 1));
			// 5 + 3 = 8 bytes give exactly one block, which shows the 5 buffered bytes outlived
			// the ShortBufferException.
			assertEquals(8, raw.doFinal(DATA, 5, 3).length);
		}

		GCMParameterSpec gcm = new GCMParameterSpec(128, new byte[12]);
		byte[] sealed = init("SunJCE", "AES/GCM/NoPadding", Cipher.ENCRYPT_MODE, aes, gcm).doFinal(DATA);
		byte[] badTag = sealed.clone();
		// The tag is the last 16 bytes of the SunJCE output, so flipping one bit there breaks
		// authentication.
		badTag[badTag.length - 1] ^= 1;
		assertThrows(AEADBadTagException.class, () -> init("SAPJCE", "AES/GCM/NoPadding", Cipher.DECRYPT_MODE, aes, gcm).doFinal(badTag));
		Cipher otherAad = Cipher.getInstance("AES/GCM/NoPadding", "SAPJCE");
		otherAad.init(Cipher.DECRYPT_MODE, aes, gcm);
		// These 3 zero bytes differ from the header used when sealing, so the tag cannot match.
		otherAad.updateAAD(new byte[3]);
		assertThrows(AEADBadTagException.class, () -> otherAad.doFinal(sealed));
		// 15 bytes is shorter than the 16-byte tag.
		assertThrows(AEADBadTagException.class, () -> init("SAPJCE", "AES/GCM/NoPadding", Cipher.DECRYPT_MODE, aes, gcm).doFinal(sealed, 0, 15));

		// a heap buffer too small for the output leaves the input for the retry
		CCLCipherCtx ctx = CCLCipherCtx.create(CCLAlgParamCipher.create("AES/ECB/NoPadding"), true);
		ctx.setKey(new byte[16]);
		ByteBuffer in = ByteBuffer.wrap(new byte[32]);
		// 32 input bytes need 32 output bytes, and only 16 fit.
		assertThrows(IllegalStateException.class, () -> ctx.more(in, ByteBuffer.allocate(16)));
		assertEquals(32, ctx.more(in, ByteBuffer.allocate(32)));

		// Key lengths the ciphers must refuse, among them 16-byte DESede; a bare name gives
		// ECB/PKCS5Padding, which needs no IV.
		String[][] wrongKeys = { { "AES", "15" }, { "AES", "33" }, { "DES", "7" }, { "DESede", "16" } };
		for (String[] wrong : wrongKeys) {
			Cipher c = Cipher.getInstance(wrong[0], "SAPJCE");
			assertThrows(InvalidKeyException.class, () -> c.init(Cipher.ENCRYPT_MODE, key(wrong[0], Integer.parseInt(wrong[1]))), wrong[0]);
		}
	}
}
