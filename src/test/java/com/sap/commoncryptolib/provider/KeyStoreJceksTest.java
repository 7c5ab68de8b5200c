/*
 * Tests the JCEKS key store type looked up as "SAPJCE". It stores private keys and certificates,
 * writes and reads them back, checks passwords and file integrity, and exchanges files with the
 * JDK's SunJCE and SUN key stores. The RSA and EC keys come from the PKCS#12 test resources, which
 * use alias "key", password "pin123", and a chain of at least two certificates whose second entry
 * serves as the CA. The helpers load a resource, write a store with PW, read bytes back as JCEKS,
 * and compare alias sets.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyStoreJceksTest {

	/**
	 * Store password used by store() and by most loads.
	 */
	static final char[] PW = "store123".toCharArray();

	@BeforeAll
	static void register() {
		Providers.sapjce();
	}

	/** Loads a test resource as a key store of the type, from the provider. */
	static KeyStore load(String resource, String type, String provider, char[] password) throws Exception {
		// A null provider takes the first installed provider for the type.
		KeyStore ks = provider == null ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
		try (InputStream in = KeyStoreJceksTest.class.getResourceAsStream("/" + resource)) {
			ks.load(in, password);
		}
		return ks;
	}

	static byte[] store(KeyStore ks) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, PW);
		return out.toByteArray();
	}

	static KeyStore jceks(byte[] data, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance("JCEKS", "SAPJCE");
		ks.load(new ByteArrayInputStream(data), password);
		return ks;
	}

	/**
	 * Aliases go into a sorted set so that comparisons ignore enumeration order.
	 */
	static Set<String> aliases(KeyStore ks) throws KeyStoreException {
		return new TreeSet<>(Collections.list(ks.aliases()));
	}

	/** Signs with key, verifies with the certificate's public key through the JDK. */
	static void assertSignsFor(Key key, Certificate cert) throws Exception {
		// Any key algorithm other than "RSA" is treated as EC.
		String alg = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
		byte[] data = "data".getBytes();
		Signature s = Signature.getInstance(alg, "SAPJCE");
		s.initSign((PrivateKey) key);
		s.update(data);
		byte[] sig = s.sign();
		// Verification runs in the JDK providers, so the signature must be valid outside "SAPJCE"
		// too.
		Signature v = Signature.getInstance(alg, alg.endsWith("RSA") ? "SunRsaSign" : "SunEC");
		v.initVerify(cert.getPublicKey());
		v.update(data);
		assertTrue(v.verify(sig), alg);
	}

	@Test
	void keyEntriesSurviveStoreAndLoad() throws Exception {
		KeyStore ks = KeyStore.getInstance("JCEKS", "SAPJCE");
		// load(null, null) starts an empty store.
		ks.load(null, null);
		for (String name : new String[] { "rsa", "ec" }) {
			KeyStore p12 = load("pse-" + name + ".p12", "PKCS12", null, "pin123".toCharArray());
			PrivateKey jdkKey = (PrivateKey) p12.getKey("key", "pin123".toCharArray());
			Certificate[] chain = p12.getCertificateChain("key");
			// Each key is stored twice: as the JDK's object with password "k1", and translated by
			// the "SAPJCE" key factory with "k2".
			PrivateKey sapKey = (PrivateKey) KeyFactory.getInstance(jdkKey.getAlgorithm(), "SAPJCE").translateKey(jdkKey);
			// aliases are kept in lower case, also when read back
			ks.setKeyEntry(name + "-JDK", jdkKey, "k1".toCharArray(), chain);
			ks.setKeyEntry(name + "-sap", sapKey, "k2".toCharArray(), chain);
			ks.setCertificateEntry(name + "-ca", chain[1]);
		}
		// Round trip: the written bytes are read back with the same store password.
		KeyStore back = jceks(store(ks), PW);
		assertEquals(aliases(ks), aliases(back));
		for (String alias : aliases(ks)) {
			assertEquals(ks.getCreationDate(alias), back.getCreationDate(alias), alias);
			assertEquals(ks.getCertificate(alias), back.getCertificate(alias), alias);
			assertArrayEquals(ks.getCertificateChain(alias), back.getCertificateChain(alias), alias);
			if (ks.isKeyEntry(alias)) {
				// Aliases come back in lower case ("rsa-JDK" becomes "rsa-jdk"), which is why the
				// check is on the "jdk" suffix.
				Key key = back.getKey(alias, (alias.endsWith("jdk") ? "k1" : "k2").toCharArray());
				assertArrayEquals(((Key) ks.getKey(alias, (alias.endsWith("jdk") ? "k1" : "k2").toCharArray())).getEncoded(),
				                key.getEncoded(), alias);
				assertSignsFor(key, back.getCertificate(alias));
			}
		}
		// without a password the entries load unchecked
		assertEquals(aliases(ks), aliases(jceks(store(ks), null)));
	}

	@Test
	void wrongPasswordsAndChangedFilesAreRefused() throws Exception {
		KeyStore ks = KeyStore.getInstance("JCEKS", "SAPJCE");
		ks.load(null, null);
		KeyStore p12 = load("pse-rsa.p12", "PKCS12", null, "pin123".toCharArray());
		ks.setKeyEntry("k", p12.getKey("key", "pin123".toCharArray()), "right".toCharArray(), p12.getCertificateChain("key"));
		byte[] data = store(ks);
		// A wrong store password or one flipped bit in the middle of the file makes load throw
		// IOException. A wrong key password only fails later, at getKey.
		assertThrows(IOException.class, () -> jceks(data, "wrong".toCharArray()));
		byte[] changed = data.clone();
		changed[changed.length / 2] ^= 1;
		assertThrows(IOException.class, () -> jceks(changed, PW));
		assertThrows(UnrecoverableKeyException.class, () -> jceks(data, PW).getKey("k", "wrong".toCharArray()));
		// only private keys are taken
		assertThrows(KeyStoreException.class,
		                () -> ks.setKeyEntry("s", new SecretKeySpec(new byte[16], "AES"), PW, null));
	}

	@Test
	void entriesAreManaged() throws Exception {
		KeyStore p12 = load("pse-ec.p12", "PKCS12", null, "pin123".toCharArray());
		Certificate[] chain = p12.getCertificateChain("key");
		KeyStore ks = KeyStore.getInstance("JCEKS", "SAPJCE");
		ks.load(null, null);
		// "Mine" is kept as "mine", and lookups such as containsAlias("MINE") ignore case.
		ks.setKeyEntry("Mine", p12.getKey("key", "pin123".toCharArray()), PW, chain);
		ks.setCertificateEntry("ca", chain[1]);
		assertEquals(Set.of("mine", "ca"), aliases(ks));
		assertEquals(2, ks.size());
		assertTrue(ks.containsAlias("MINE"));
		assertTrue(ks.isKeyEntry("mine"));
		assertFalse(ks.isCertificateEntry("mine"));
		assertTrue(ks.isCertificateEntry("ca"));
		assertFalse(ks.isKeyEntry("ca"));
		// getCertificateAlias also finds a key entry by the first certificate of its chain.
		assertEquals("mine", ks.getCertificateAlias(chain[0]));
		assertEquals("ca", ks.getCertificateAlias(chain[1]));
		// An alias that holds a key entry cannot be overwritten with a certificate entry.
		assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry("mine", chain[1]));
		ks.deleteEntry("Mine");
		assertEquals(Set.of("ca"), aliases(ks));
		assertFalse(ks.containsAlias("mine"));
		// After deletion, the chain's first certificate no longer maps to any alias.
		assertNull(ks.getCertificateAlias(chain[0]));
	}

	@Test
	void jdkFilesLoadAndWriteBack() throws Exception {
		for (String file : new String[] { "trusted.jceks", "trusted.jks" }) {
			KeyStore ours = load(file, "JCEKS", "SAPJCE", PW);
			// "SAPJCE" reads both files as JCEKS. The reference load uses each file's own type
			// from SunJCE or SUN, and SunJCE must then read what "SAPJCE" writes back.
			KeyStore jdk = load(file, file.endsWith("jks") ? "JKS" : "JCEKS", file.endsWith("jks") ? "SUN" : "SunJCE", PW);
			KeyStore back = KeyStore.getInstance("JCEKS", "SunJCE");
			back.load(new ByteArrayInputStream(store(ours)), PW);
			assertEquals(aliases(jdk), aliases(back), file);
			for (String alias : aliases(jdk)) {
				assertEquals(jdk.isCertificateEntry(alias), ours.isCertificateEntry(alias), alias);
				assertEquals(jdk.getCertificate(alias), ours.getCertificate(alias), alias);
				assertEquals(jdk.getCertificate(alias), back.getCertificate(alias), alias);
				assertEquals(jdk.getCreationDate(alias), back.getCreationDate(alias), alias);
			}
		}
		KeyStore ours = load("trusted.jceks", "JCEKS", "SAPJCE", PW);
		assertTrue(ours.isKeyEntry("secret"));
		// The "secret" entry counts as a key entry, but getKey here throws
		// UnrecoverableKeyException.
		assertThrows(UnrecoverableKeyException.class, () -> ours.getKey("secret", PW));
		KeyStore back = KeyStore.getInstance("JCEKS", "SunJCE");
		back.load(new ByteArrayInputStream(store(ours)), PW);
		// After the write-back, SunJCE still recovers the same secret key as from the original
		// file, so the entry survives a load and store here.
		assertEquals(load("trusted.jceks", "JCEKS", "SunJCE", PW).getKey("secret", PW), back.getKey("secret", PW));
		assertTrue(((X509Certificate) back.getCertificate("ca")).getSubjectX500Principal().getName().contains("Test CA"));
	}
}
