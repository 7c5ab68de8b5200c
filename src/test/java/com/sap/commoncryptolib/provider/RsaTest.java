/*
 * Checks SAPJCE's RSA key pair generator, key factory, PKCS#1 v1.5 and PSS signatures, and PSS
 * parameters against SunRsaSign and SunJCE. keys() registers the provider and makes one 2048-bit
 * pair per provider. RsaCipherTest calls it too and reads ours and jdk, so these fields are shared
 * state. assertSignsBothWays drives every signature comparison, reusing objects after sign and
 * verify.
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
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RsaTest {

	private static final byte[] MSG = "a message to sign".getBytes();
	/** 2048-bit key pairs of SAPJCE and of the JDK */
	static KeyPair ours, jdk;

	@BeforeAll
	static void keys() throws Exception {
		Providers.sapjce();
		// SAPJCE's generator is used without initialize, so its default size is what
		// keyPairGenerator asserts as 2048 bits.
		ours = KeyPairGenerator.getInstance("RSA", "SAPJCE").generateKeyPair();
		jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
	}

	@Test
	void keyPairGenerator() throws Exception {
		assertEquals(2048, ((RSAPublicKey) ours.getPublic()).getModulus().bitLength());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SAPJCE");
		g.initialize(1024);
		assertEquals(1024, ((RSAPublicKey) g.generateKeyPair().getPublic()).getModulus().bitLength());
		g.initialize(new RSAKeyGenParameterSpec(3072, RSAKeyGenParameterSpec.F4));
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		assertEquals(3072, k.getModulus().bitLength());
		assertEquals(RSAKeyGenParameterSpec.F4, k.getPublicExponent());
		// The private key must carry CRT primes whose product is the modulus.
		assertEquals(k.getModulus(), k.getPrimeP().multiply(k.getPrimeQ()));
		// 2044 is refused although it lies between accepted sizes; 504 and 8200 lie outside all
		// accepted ones.
		for (int bad : new int[] { 2044, 504, 8200 })
			assertThrows(InvalidParameterException.class, () -> g.initialize(bad));
		// Public exponent F0, which is 3, is refused.
		assertThrows(InvalidAlgorithmParameterException.class,
		                () -> g.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F0)));
	}

	@Test
	void keyFactory() throws Exception {
		KeyFactory kf = KeyFactory.getInstance("RSA", "SAPJCE");
		KeyFactory sun = KeyFactory.getInstance("RSA", "SunRsaSign");
		// our encodings give the JDK the same values, and the JDK's ours
		RSAPrivateCrtKeySpec priv = kf.getKeySpec(ours.getPrivate(), RSAPrivateCrtKeySpec.class);
		assertEqualKeys(priv, sun.generatePrivate(new PKCS8EncodedKeySpec(ours.getPrivate().getEncoded())));
		RSAPublicKey pub = (RSAPublicKey) sun.generatePublic(new X509EncodedKeySpec(ours.getPublic().getEncoded()));
		assertEquals(priv.getModulus(), pub.getModulus());
		assertEquals(priv.getPublicExponent(), pub.getPublicExponent());
		RSAPrivateCrtKey jdkPriv = (RSAPrivateCrtKey) jdk.getPrivate();
		RSAPrivateCrtKeySpec jdkSpec = sun.getKeySpec(jdkPriv, RSAPrivateCrtKeySpec.class);
		// The JDK key enters SAPJCE three ways, through PKCS#8 bytes, a CRT spec and translateKey,
		// and each must keep all eight values.
		assertEqualKeys(jdkSpec, kf.generatePrivate(new PKCS8EncodedKeySpec(jdkPriv.getEncoded())));
		assertEqualKeys(jdkSpec, kf.generatePrivate(jdkSpec));
		assertEqualKeys(jdkSpec, kf.translateKey(jdkPriv));
		RSAPublicKey jdkPub = (RSAPublicKey) jdk.getPublic();
		// Public keys enter likewise, from X.509 bytes, a modulus and exponent spec, or
		// translateKey. The re-encoding must match the JDK's byte for byte.
		for (RSAPublicKey k : new RSAPublicKey[] { (RSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(jdkPub.getEncoded())),
		                (RSAPublicKey) kf.generatePublic(new RSAPublicKeySpec(jdkPub.getModulus(), jdkPub.getPublicExponent())),
		                (RSAPublicKey) kf.translateKey(jdkPub) }) {
			assertArrayEquals(jdkPub.getEncoded(), k.getEncoded());
			RSAPublicKeySpec s = kf.getKeySpec(k, RSAPublicKeySpec.class);
			assertEquals(jdkPub.getModulus(), s.getModulus());
			assertEquals(jdkPub.getPublicExponent(), s.getPublicExponent());
		}
	}

	/**
	 * key is an Object so that generatePrivate and translateKey results can be passed directly. It
	 * must be an RSAPrivateCrtKey or the cast throws; all eight CRT values are compared in one
	 * array assertion.
	 */
	private static void assertEqualKeys(RSAPrivateCrtKeySpec s, Object key) {
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
		BigInteger[] want = { s.getModulus(), s.getPublicExponent(), s.getPrivateExponent(), s.getPrimeP(), s.getPrimeQ(),
		                s.getPrimeExponentP(), s.getPrimeExponentQ(), s.getCrtCoefficient() };
		BigInteger[] have = { k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
		                k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient() };
		assertArrayEquals(want, have);
	}

	@Test
	void signaturesInteroperate() throws Exception {
		for (String alg : new String[] { "NONEwithRSA", "SHA1withRSA", "SHA224withRSA", "SHA-256withRSA", "SHA384withRSA", "SHA512withRSA" }) {
			Signature s = Signature.getInstance(alg, "SAPJCE");
			// the JDK's NONEwithRSA runs on SunJCE's RSA cipher
			assertSignsBothWays(s, Signature.getInstance(alg.replace("-", ""), alg.startsWith("NONE") ? "SunJCE" : "SunRsaSign"), alg);
		}
	}

	/** ours signs and theirs verifies, theirs signs and ours verifies; both objects are used twice */
	private static void assertSignsBothWays(Signature s, Signature sun, String what) throws Exception {
		KeyPair[] pairs = { ours, jdk };
		for (KeyPair kp : pairs) {
			s.initSign(kp.getPrivate());
			sun.initVerify(kp.getPublic());
			// The message goes in as two updates split at i = 1, then i = 2. The same object signs
			// twice, so sign must leave it ready for a new message.
			for (int i = 1; i <= 2; i++) {
				s.update(MSG, 0, i);
				s.update(MSG, i, MSG.length - i);
				sun.update(MSG);
				assertTrue(sun.verify(s.sign()), what);
			}
			sun.initSign(kp.getPrivate());
			s.initVerify(kp.getPublic());
			sun.update(MSG);
			byte[] sig = sun.sign();
			// One signature is verified twice with one object, so verify must reset it too.
			for (int i = 0; i < 2; i++) {
				s.update(MSG);
				assertTrue(s.verify(sig), what);
			}
			// Skipping the first byte changes the message; verification must then return false,
			// not throw.
			s.update(MSG, 1, MSG.length - 1);
			assertFalse(s.verify(sig), what);
		}
	}

	@Test
	void signatureErrors() throws Exception {
		Signature s = Signature.getInstance("NONEwithRSA", "SAPJCE");
		s.initSign(ours.getPrivate());
		// PKCS#1 v1.5 leaves 245 bytes of a 2048-bit key for the data
		s.update(new byte[246]);
		assertThrows(SignatureException.class, s::sign);
		// The object is reused after the failed sign, so the rejected 246 bytes must not remain in
		// it.
		s.update(new byte[245]);
		byte[] sig = s.sign();
		s.initVerify(ours.getPublic());
		s.update(new byte[245]);
		// A signature one byte shorter than the 256-byte modulus must give false rather than an
		// exception.
		assertFalse(s.verify(java.util.Arrays.copyOf(sig, 255)));
	}

	@Test
	void pssSignaturesAndParameters() throws Exception {
		Signature s = Signature.getInstance("RSASSA-PSS", "SAPJCE");
		Signature sun = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
		// SAPJCE gets no parameters here, so its default must match PSSParameterSpec.DEFAULT,
		// which the JDK side is given.
		sun.setParameter(PSSParameterSpec.DEFAULT);
		assertSignsBothWays(s, sun, "default");
		for (String md : new String[] { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" }) {
			// Each digest serves both the message hash and MGF1, with salt length 32 and trailer
			// field 1.
			PSSParameterSpec spec = new PSSParameterSpec(md, "MGF1", new MGF1ParameterSpec(md), 32, 1);
			s.setParameter(spec);
			sun.setParameter(spec);
			assertSignsBothWays(s, sun, md);
			// SAPJCE's encoding must decode at SunRsaSign to the same spec and re-encode to
			// identical bytes. SunRsaSign's encoding must decode at SAPJCE under the name PSS.
			AlgorithmParameters p = s.getParameters();
			assertEquals("SAPJCE", p.getProvider().getName());
			AlgorithmParameters theirs = AlgorithmParameters.getInstance("RSASSA-PSS", "SunRsaSign");
			theirs.init(p.getEncoded());
			assertEqualSpecs(spec, theirs.getParameterSpec(PSSParameterSpec.class));
			assertArrayEquals(theirs.getEncoded(), p.getEncoded());
			AlgorithmParameters back = AlgorithmParameters.getInstance("PSS", "SAPJCE");
			back.init(sun.getParameters().getEncoded());
			assertEqualSpecs(spec, back.getParameterSpec(PSSParameterSpec.class));
		}
		// the DEFAULT fields are left out of the encoding, and a default spec decodes from it
		AlgorithmParameters p = AlgorithmParameters.getInstance("PSS", "SAPJCE");
		p.init(PSSParameterSpec.DEFAULT);
		// 0x30 is the DER SEQUENCE tag and 0 its length: an empty sequence.
		assertArrayEquals(new byte[] { 0x30, 0 }, p.getEncoded());
		AlgorithmParameters q = AlgorithmParameters.getInstance("PSS", "SAPJCE");
		q.init(p.getEncoded());
		assertEqualSpecs(PSSParameterSpec.DEFAULT, q.getParameterSpec(PSSParameterSpec.class));
		// Only MGF1 is accepted as mask function, and MD5 is refused as the message digest.
		assertThrows(InvalidAlgorithmParameterException.class,
		                () -> s.setParameter(new PSSParameterSpec("SHA-256", "MGF2", MGF1ParameterSpec.SHA256, 32, 1)));
		assertThrows(InvalidAlgorithmParameterException.class,
		                () -> s.setParameter(new PSSParameterSpec("MD5", "MGF1", MGF1ParameterSpec.SHA256, 32, 1)));
	}

	/**
	 * Compared field by field. Every spec here uses MGF1, so the cast to MGF1ParameterSpec holds.
	 */
	private static void assertEqualSpecs(PSSParameterSpec want, PSSParameterSpec have) {
		assertEquals(want.getDigestAlgorithm(), have.getDigestAlgorithm());
		assertEquals(want.getMGFAlgorithm(), have.getMGFAlgorithm());
		assertEquals(((MGF1ParameterSpec) want.getMGFParameters()).getDigestAlgorithm(),
		                ((MGF1ParameterSpec) have.getMGFParameters()).getDigestAlgorithm());
		assertEquals(want.getSaltLength(), have.getSaltLength());
		assertEquals(want.getTrailerField(), have.getTrailerField());
	}
}
