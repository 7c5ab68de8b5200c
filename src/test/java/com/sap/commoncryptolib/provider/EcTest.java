/*
 * Tests the elliptic curve services looked up as "SAPJCE" against the JDK's SunEC, covering key
 * pair generation, the key factory, ECDSA, ECDH and parameter encoding. Keys from both providers
 * are used across providers: keys made here are decoded, verified or agreed with by SunEC, and the
 * reverse. The helpers pair, sunSpec, agree, sign and verify hold the shared JCA steps. CURVES
 * lists the three curves that the signature and agreement tests loop over.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import java.security.Signature;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EcTest {

	/**
	 * The three curves that the signature and agreement tests cover.
	 */
	private static final String[] CURVES = { "secp256r1", "secp384r1", "secp521r1" };

	@BeforeAll
	static void register() {
		Providers.sapjce();
	}

	private static KeyPair pair(String curve, String provider) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", provider);
		kpg.initialize(new ECGenParameterSpec(curve));
		return kpg.generateKeyPair();
	}

	private static ECParameterSpec sunSpec(String curve) throws Exception {
		// SunEC turns a curve name into full explicit parameters; these serve as reference values
		// and as a spec-form input.
		AlgorithmParameters sun = AlgorithmParameters.getInstance("EC", "SunEC");
		sun.init(new ECGenParameterSpec(curve));
		return sun.getParameterSpec(ECParameterSpec.class);
	}

	@Test
	void keyPairGeneratorTakesSizesNamesAndSpecs() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "SAPJCE");
		// Each size must select a curve whose field size equals that size: 256, 384 or 521 bits.
		for (int bits : new int[] { 256, 384, 521 }) {
			kpg.initialize(bits);
			ECPublicKey pub = (ECPublicKey) kpg.generateKeyPair().getPublic();
			assertEquals(bits, pub.getParams().getCurve().getField().getFieldSize());
		}
		ECParameterSpec p256 = sunSpec("secp256r1");
		// The curve is given three ways: by name, by the OID of secp256r1, and as SunEC's explicit
		// parameters. Each must give a key on P-256, checked through the group order.
		for (Object spec : new Object[] { new ECGenParameterSpec("secp256r1"), new ECGenParameterSpec("1.2.840.10045.3.1.7"), p256 }) {
			kpg.initialize((java.security.spec.AlgorithmParameterSpec) spec);
			KeyPair kp = kpg.generateKeyPair();
			assertEquals(p256.getOrder(), ((ECPrivateKey) kp.getPrivate()).getParams().getOrder());
			// the public point lies on the curve: SunEC takes the encoding
			ECPublicKey sunPub = (ECPublicKey) KeyFactory.getInstance("EC", "SunEC").generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
			assertEquals(((ECPublicKey) kp.getPublic()).getW(), sunPub.getW());
		}
		// 255 bits matches no supported size. secp256k1 is refused both by name and as an explicit
		// spec.
		assertThrows(InvalidParameterException.class, () -> kpg.initialize(255));
		assertThrows(InvalidAlgorithmParameterException.class, () -> kpg.initialize(new ECGenParameterSpec("secp256k1")));
		assertThrows(InvalidAlgorithmParameterException.class, () -> kpg.initialize(sunSpec("secp256k1")));
	}

	@Test
	void keyFactoryImportsExportsAndTranslates() throws Exception {
		KeyFactory kf = KeyFactory.getInstance("EC", "SAPJCE");
		KeyPair sun = pair("secp384r1", "SunEC");
		ECPublicKey sunPub = (ECPublicKey) sun.getPublic();
		ECPrivateKey sunPriv = (ECPrivateKey) sun.getPrivate();

		ECPublicKey fromX509 = (ECPublicKey) kf.generatePublic(new X509EncodedKeySpec(sunPub.getEncoded()));
		assertEquals(sunPub.getW(), fromX509.getW());
		// toString must name the curve with its OID.
		assertTrue(fromX509.toString().contains("P-384 (1.3.132.0.34)"), fromX509.toString());
		ECPublicKey fromSpec = (ECPublicKey) kf.generatePublic(new ECPublicKeySpec(sunPub.getW(), sunPub.getParams()));
		assertArrayEquals(sunPub.getEncoded(), fromSpec.getEncoded());
		ECPublicKeySpec pubSpec = kf.getKeySpec(fromX509, ECPublicKeySpec.class);
		assertEquals(sunPub.getW(), pubSpec.getW());
		assertEquals(sunPub.getParams().getOrder(), pubSpec.getParams().getOrder());
		// getKeySpec offers ECPublicKeySpec but refuses X509EncodedKeySpec.
		assertThrows(InvalidKeySpecException.class, () -> kf.getKeySpec(fromX509, X509EncodedKeySpec.class));

		ECPrivateKey fromPrivSpec = (ECPrivateKey) kf.generatePrivate(new ECPrivateKeySpec(sunPriv.getS(), sunPriv.getParams()));
		assertEquals(sunPriv.getS(), kf.getKeySpec(fromPrivSpec, ECPrivateKeySpec.class).getS());
		// getKeySpec translates a SunEC key first
		assertEquals(sunPriv.getS(), kf.getKeySpec(sunPriv, ECPrivateKeySpec.class).getS());

		ECPublicKey transPub = (ECPublicKey) kf.translateKey(sunPub);
		ECPrivateKey transPriv = (ECPrivateKey) kf.translateKey(sunPriv);
		assertEquals(sunPub.getW(), transPub.getW());
		assertEquals(sunPriv.getS(), transPriv.getS());
		// The PKCS#8 encoding of the translated private key must decode in SunEC to the same s.
		assertEquals(sunPriv.getS(), ((ECPrivateKey) KeyFactory.getInstance("EC", "SunEC").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(transPriv.getEncoded()))).getS());
		// the imported private value agrees like SunEC's own key
		KeyPair other = pair("secp384r1", "SunEC");
		assertArrayEquals(agree(sunPriv, other, "SunEC"), agree(transPriv, other, "SAPJCE"));
	}

	/**
	 * Runs one ECDH agreement of own against the peer's public key and returns the raw shared
	 * secret.
	 */
	private static byte[] agree(java.security.PrivateKey own, KeyPair peer, String provider) throws Exception {
		KeyAgreement ka = KeyAgreement.getInstance("ECDH", provider);
		ka.init(own);
		ka.doPhase(peer.getPublic(), true);
		return ka.generateSecret();
	}

	@Test
	void ecdsaSignsAndVerifiesBothWaysWithSunEC() throws Exception {
		// NONEwithECDSA signs the data as the digest: a 32-byte message
		byte[] msg = new byte[32];
		new java.util.Random(5).nextBytes(msg);
		for (String curve : CURVES) {
			KeyPair ours = pair(curve, "SAPJCE");
			KeyPair sun = pair(curve, "SunEC");
			for (String alg : new String[] { "NONEwithECDSA", "SHA1withECDSA", "SHA224withECDSA", "SHA-256withECDSA", "SHA384withECDSA", "SHA512withECDSA" }) {
				// SunEC names carry no hyphen ("SHA256withECDSA"), while "SAPJCE" is called with
				// "SHA-256withECDSA" as written. NONEwithECDSA passes through unchanged.
				String sunAlg = alg.replace("-", "");
				String what = curve + " " + alg;
				// Checked in both directions: signed here and verified by SunEC, then signed by
				// SunEC and verified here. A message with one flipped bit must then fail.
				assertTrue(verify(sunAlg, "SunEC", ours, sign(alg, "SAPJCE", ours, msg), msg), what);
				byte[] sunSig = sign(sunAlg, "SunEC", sun, msg);
				assertTrue(verify(alg, "SAPJCE", sun, sunSig, msg), what);
				byte[] changed = msg.clone();
				changed[0] ^= 1;
				assertFalse(verify(alg, "SAPJCE", sun, sunSig, changed), what);
			}
		}
	}

	private static byte[] sign(String alg, String provider, KeyPair kp, byte[] msg) throws Exception {
		Signature s = Signature.getInstance(alg, provider);
		s.initSign(kp.getPrivate());
		s.update(msg);
		return s.sign();
	}

	private static boolean verify(String alg, String provider, KeyPair kp, byte[] sig, byte[] msg) throws Exception {
		Signature s = Signature.getInstance(alg, provider);
		s.initVerify(kp.getPublic());
		s.update(msg);
		return s.verify(sig);
	}

	@Test
	void ecdhAgreesWithSunEC() throws Exception {
		for (String curve : CURVES) {
			KeyPair ours = pair(curve, "SAPJCE");
			KeyPair sun = pair(curve, "SunEC");
			byte[] secret = agree(ours.getPrivate(), sun, "SAPJCE");
			assertArrayEquals(agree(sun.getPrivate(), ours, "SunEC"), secret, curve);

			KeyAgreement ka = KeyAgreement.getInstance("ECDH", "SAPJCE");
			ka.init(ours.getPrivate());
			ka.doPhase(sun.getPublic(), true);
			// For ECDH, the TlsPremasterSecret key must equal the whole raw secret, with no
			// leading bytes removed.
			assertArrayEquals(secret, ka.generateSecret("TlsPremasterSecret").getEncoded(), curve);
		}
	}

	@Test
	void ecdhRefusesPhasesOutOfOrder() throws Exception {
		KeyPair kp = pair("secp256r1", "SAPJCE");
		KeyAgreement ka = KeyAgreement.getInstance("ECDH", "SAPJCE");
		// doPhase before init, generateSecret before any phase, a non-final phase, and a second
		// final phase are each refused with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> ka.doPhase(kp.getPublic(), true));
		ka.init(kp.getPrivate());
		assertThrows(IllegalStateException.class, () -> ka.generateSecret());
		assertThrows(IllegalStateException.class, () -> ka.doPhase(kp.getPublic(), false));
		ka.doPhase(kp.getPublic(), true);
		assertThrows(IllegalStateException.class, () -> ka.doPhase(kp.getPublic(), true));
		// a peer on another curve
		ka.init(kp.getPrivate());
		// A peer key on secp384r1 against a secp256r1 private key is refused at doPhase.
		assertThrows(IllegalStateException.class, () -> ka.doPhase(pair("secp384r1", "SunEC").getPublic(), true));
	}

	@Test
	void algorithmParametersEncodeAsSunEC() throws Exception {
		// This list adds secp192r1 and secp224r1, which the key pair tests do not cover. Each
		// curve must encode to exactly SunEC's bytes.
		for (String curve : new String[] { "secp192r1", "secp224r1", "secp256r1", "secp384r1", "secp521r1" }) {
			AlgorithmParameters sun = AlgorithmParameters.getInstance("EC", "SunEC");
			sun.init(new ECGenParameterSpec(curve));
			AlgorithmParameters ours = AlgorithmParameters.getInstance("EC", "SAPJCE");
			ours.init(new ECGenParameterSpec(curve));
			assertArrayEquals(sun.getEncoded(), ours.getEncoded(), curve);

			AlgorithmParameters decoded = AlgorithmParameters.getInstance("EC", "SAPJCE");
			decoded.init(sun.getEncoded());
			// Decoding SunEC's bytes must give back the same curve name and the same explicit
			// curve.
			assertEquals(sun.getParameterSpec(ECGenParameterSpec.class).getName(), decoded.getParameterSpec(ECGenParameterSpec.class).getName());
			ECParameterSpec spec = decoded.getParameterSpec(ECParameterSpec.class);
			assertEquals(sun.getParameterSpec(ECParameterSpec.class).getCurve(), spec.getCurve(), curve);

			AlgorithmParameters fromSpec = AlgorithmParameters.getInstance("EC", "SAPJCE");
			// Starting from explicit parameters must give the same encoding as starting from the
			// name.
			fromSpec.init(sunSpec(curve));
			assertArrayEquals(sun.getEncoded(), fromSpec.getEncoded(), curve);
		}
		AlgorithmParameters nist = AlgorithmParameters.getInstance("EC", "SAPJCE");
		nist.init(new ECGenParameterSpec("NIST P-256"));
		// The name "NIST P-256" must resolve to the OID of secp256r1.
		assertEquals("1.2.840.10045.3.1.7", nist.getParameterSpec(ECGenParameterSpec.class).getName());
		// These three bytes are refused with IOException.
		assertThrows(java.io.IOException.class, () -> nist.init(new byte[] { 6, 1, 0 }));
	}
}
