/*
 * Tests the Diffie-Hellman services looked up as "SAPJCE" against the JDK's SunJCE, covering
 * parameter generation, key pair generation, key agreement, the key factory and parameter
 * encoding. The setup builds one set of 2048-bit SunJCE parameters in the static field jdk. Most
 * tests reuse those parameters for both providers, so keys from each side can meet in one
 * agreement. The helpers alg, pair and agreement hide the differing algorithm names. Every
 * agreement runs init and then one final doPhase before a secret is asked for.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DhTest {

	/**
	 * Algorithm name under which "SAPJCE" offers its Diffie-Hellman services; SunJCE is addressed
	 * as "DH" instead, see alg.
	 */
	private static final String DH = "DiffieHellmanNoTLS";
	/** SunJCE's 2048-bit default parameters */
	private static DHParameterSpec jdk;

	@BeforeAll
	static void register() throws Exception {
		Providers.sapjce();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", "SunJCE");
		kpg.initialize(2048);
		// The parameters are read back from a generated public key, so jdk holds the p and g that
		// SunJCE actually uses for 2048 bits.
		jdk = ((DHPublicKey) kpg.generateKeyPair().getPublic()).getParams();
	}

	/**
	 * Maps a provider name to its Diffie-Hellman algorithm name. Only "SunJCE" gets "DH"; every
	 * other provider gets the DH constant.
	 */
	private static String alg(String provider) {
		return provider.equals("SunJCE") ? "DH" : DH;
	}

	private static KeyPair pair(DHParameterSpec spec, String provider) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg(provider), provider);
		kpg.initialize(spec);
		return kpg.generateKeyPair();
	}

	/**
	 * Returns the agreement after its last phase so each caller can choose between the raw
	 * generateSecret() and the TLS variant.
	 */
	private static KeyAgreement agreement(KeyPair own, PublicKey peer, String provider) throws Exception {
		KeyAgreement ka = KeyAgreement.getInstance(alg(provider), provider);
		ka.init(own.getPrivate());
		ka.doPhase(peer, true);
		return ka;
	}

	@Test
	void generatedParametersServeKeyPairsAndAgreement() throws Exception {
		AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance(DH, "SAPJCE");
		// Asks for a 1024-bit prime and a 200-bit private value size. The assertions below check
		// p's bit length, primality at certainty 40 (error chance at most 2^-40), and that l comes
		// back as 200.
		gen.init(new DHGenParameterSpec(1024, 200));
		DHParameterSpec spec = gen.generateParameters().getParameterSpec(DHParameterSpec.class);
		assertEquals(1024, spec.getP().bitLength());
		assertTrue(spec.getP().isProbablePrime(40));
		assertEquals(200, spec.getL());
		// the generated spec (a DHParameterSpecCCL) and a plain copy of it
		KeyPair a = pair(spec, "SAPJCE");
		// The copy is built from p and g only, so its l is 0. The key pair generator must accept
		// both the generated spec and this plain one.
		KeyPair b = pair(new DHParameterSpec(spec.getP(), spec.getG()), "SAPJCE");
		byte[] secret = agreement(a, b.getPublic(), "SAPJCE").generateSecret();
		// 1024 bits / 8 = 128 bytes, so the raw secret is padded to the full length of p.
		assertEquals(128, secret.length);
		assertArrayEquals(secret, agreement(b, a.getPublic(), "SAPJCE").generateSecret());
	}

	@Test
	void agreesWithSunJCE() throws Exception {
		KeyPair ours = pair(jdk, "SAPJCE");
		KeyPair sun = pair(jdk, "SunJCE");
		byte[] secret = agreement(ours, sun.getPublic(), "SAPJCE").generateSecret();
		assertArrayEquals(agreement(sun, ours.getPublic(), "SunJCE").generateSecret(), secret);
		// Counts the leading zero bytes of the raw secret. For example, a secret starting 00 00 5A
		// gives zeros = 2.
		int zeros = 0;
		while (secret[zeros] == 0) {
			zeros++;
		}
		// The TlsPremasterSecret key must equal the raw secret with those leading zeros removed.
		// In the example above, it starts at 5A.
		assertArrayEquals(Arrays.copyOfRange(secret, zeros, secret.length),
		                agreement(ours, sun.getPublic(), "SAPJCE").generateSecret("TlsPremasterSecret").getEncoded());

		KeyAgreement ka = KeyAgreement.getInstance(DH, "SAPJCE");
		// A private key from SunJCE is refused at init with InvalidKeyException.
		assertThrows(InvalidKeyException.class, () -> ka.init(sun.getPrivate()));
	}

	@Test
	void keyPairGeneratorRefusals() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(DH, "SAPJCE");
		// Initializing by size alone is refused; this generator needs explicit parameters.
		assertThrows(InvalidParameterException.class, () -> kpg.initialize(2048));
		// 2^767 + 1 is a 768-bit value, and a spec built on it is refused.
		BigInteger p768 = BigInteger.ONE.shiftLeft(767).add(BigInteger.ONE);
		assertThrows(InvalidAlgorithmParameterException.class, () -> kpg.initialize(new DHParameterSpec(p768, BigInteger.TWO)));
		// A private value length of 159 bits with the 2048-bit jdk parameters is refused.
		assertThrows(InvalidAlgorithmParameterException.class, () -> kpg.initialize(new DHParameterSpec(jdk.getP(), jdk.getG(), 159)));
	}

	@Test
	void keyFactoryTakesPublicKeysOnly() throws Exception {
		KeyFactory kf = KeyFactory.getInstance(DH, "SAPJCE");
		KeyFactory sunKf = KeyFactory.getInstance("DH", "SunJCE");
		KeyPair sun = pair(new DHParameterSpec(jdk.getP(), jdk.getG(), 256), "SunJCE");
		DHPublicKey sunPub = (DHPublicKey) sun.getPublic();

		// An X.509 encoding from SunJCE imports with the same y and re-encodes to the same bytes.
		DHPublicKey fromX509 = (DHPublicKey) kf.generatePublic(new X509EncodedKeySpec(sunPub.getEncoded()));
		assertEquals(sunPub.getY(), fromX509.getY());
		assertArrayEquals(sunPub.getEncoded(), fromX509.getEncoded());
		DHPublicKey fromSpec = (DHPublicKey) kf.generatePublic(new DHPublicKeySpec(sunPub.getY(), jdk.getP(), jdk.getG()));
		// Keys imported both ways must give back the same y and p through getKeySpec.
		for (DHPublicKey key : new DHPublicKey[] { fromX509, fromSpec }) {
			DHPublicKeySpec spec = kf.getKeySpec(key, DHPublicKeySpec.class);
			assertEquals(sunPub.getY(), spec.getY());
			assertEquals(jdk.getP(), spec.getP());
		}
		DHPublicKey translated = (DHPublicKey) kf.translateKey(sunPub);
		assertEquals(sunPub.getY(), translated.getY());
		// our key pairs encode their public keys, with l, as the JDK does
		PublicKey ours = pair(new DHParameterSpec(jdk.getP(), jdk.getG(), 256), "SAPJCE").getPublic();
		DHPublicKey decoded = (DHPublicKey) sunKf.generatePublic(new X509EncodedKeySpec(ours.getEncoded()));
		assertArrayEquals(ours.getEncoded(), decoded.getEncoded());
		// The private value length of 256 survives the trip through the encoding into SunJCE's
		// key.
		assertEquals(256, decoded.getParams().getL());

		// Private keys are refused in both ways: a PKCS#8 spec throws InvalidKeySpecException and
		// translateKey throws InvalidKeyException.
		assertThrows(InvalidKeySpecException.class, () -> kf.generatePrivate(new PKCS8EncodedKeySpec(sun.getPrivate().getEncoded())));
		assertThrows(InvalidKeyException.class, () -> kf.translateKey(sun.getPrivate()));
	}

	@Test
	void algorithmParametersEncodeAsSunJCE() throws Exception {
		// l = 0 covers parameters without a private value length, and 256 covers parameters that
		// carry one.
		for (int l : new int[] { 0, 256 }) {
			DHParameterSpec spec = new DHParameterSpec(jdk.getP(), jdk.getG(), l);
			AlgorithmParameters ours = AlgorithmParameters.getInstance(DH, "SAPJCE");
			ours.init(spec);
			AlgorithmParameters sun = AlgorithmParameters.getInstance("DH", "SunJCE");
			sun.init(ours.getEncoded());
			DHParameterSpec back = sun.getParameterSpec(DHParameterSpec.class);
			assertEquals(spec.getP(), back.getP());
			assertEquals(spec.getG(), back.getG());
			assertEquals(l, back.getL());

			AlgorithmParameters decoded = AlgorithmParameters.getInstance(DH, "SAPJCE");
			decoded.init(sun.getEncoded());
			back = decoded.getParameterSpec(DHParameterSpec.class);
			assertEquals(spec.getP(), back.getP());
			assertEquals(spec.getG(), back.getG());
			assertEquals(l, back.getL());
		}
		AlgorithmParameters bad = AlgorithmParameters.getInstance(DH, "SAPJCE");
		// These five bytes are refused with IOException.
		assertThrows(java.io.IOException.class, () -> bad.init(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x05 }));
	}
}
