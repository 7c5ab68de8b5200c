/*
 * Checks the read-only PSE keystore type of SAPJCE against PKCS#12 test resources. Each file is
 * loaded through pse() and, as the reference, through the JDK's PKCS12 store via
 * KeyStoreJceksTest.load. Aliases, certificates, chains and entry kinds must match, and the
 * private key is exercised by signing. register() must run before any KeyStore.getInstance names
 * the provider, which is why it is a @BeforeAll.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyStorePseTest {

	/**
	 * One password opens both pse-rsa.p12 and pse-ec.p12, in pse() and in the JDK loader alike.
	 */
	static final char[] PIN = "pin123".toCharArray();

	@BeforeAll
	static void register() {
		Providers.sapjce();
	}

	/**
	 * Resources are read from the classpath root, and the stream is closed whether load returns or
	 * throws.
	 */
	static KeyStore pse(String resource, char[] pin) throws Exception {
		KeyStore ks = KeyStore.getInstance("PSE", "SAPJCE");
		try (InputStream in = KeyStorePseTest.class.getResourceAsStream("/" + resource)) {
			ks.load(in, pin);
		}
		return ks;
	}

	/**
	 * Works only on X.509 certificates; getName gives the RFC 2253 form, so a single-CN subject
	 * compares as "CN=Test CA".
	 */
	static String subject(Certificate c) {
		return ((X509Certificate) c).getSubjectX500Principal().getName();
	}

	/** pse-rsa.p12 is made by openssl, pse-ec.p12 by keytool: key, chain to "Test CA", two more. */
	@Test
	void pkcs12FilesLoad() throws Exception {
		for (String name : new String[] { "rsa", "ec" }) {
			String file = "pse-" + name + ".p12";
			KeyStore ks = pse(file, PIN);
			KeyStore jdk = KeyStoreJceksTest.load(file, "PKCS12", null, PIN);
			assertEquals(Set.of("key", "trusted_certificate_1", "trusted_certificate_2"), KeyStoreJceksTest.aliases(ks), file);
			assertEquals(3, ks.size());
			X509Certificate own = (X509Certificate) ks.getCertificate("key");
			assertEquals(jdk.getCertificate("key"), own, file);
			assertArrayEquals(jdk.getCertificateChain("key"), ks.getCertificateChain("key"), file);
			// Index 1 is the issuer, so the key's chain must have at least two certificates.
			assertEquals("CN=Test CA", subject(ks.getCertificateChain("key")[1]));
			assertEquals("key", ks.getCertificateAlias(own));
			assertTrue(ks.isKeyEntry("key"));
			assertFalse(ks.isCertificateEntry("key"));
			Set<String> trusted = new TreeSet<>();
			for (String alias : new String[] { "trusted_certificate_1", "trusted_certificate_2" }) {
				Certificate c = ks.getCertificate(alias);
				trusted.add(subject(c));
				assertEquals(alias, ks.getCertificateAlias(c));
				assertTrue(ks.isCertificateEntry(alias));
				assertFalse(ks.isKeyEntry(alias));
				assertNull(ks.getCertificateChain(alias));
				// Every entry, trusted ones included, reports the key certificate's notBefore as
				// its creation date.
				assertEquals(own.getNotBefore(), ks.getCreationDate(alias));
			}
			assertEquals(Set.of("CN=Extra 1", "CN=Extra 2"), trusted);
			assertEquals(own.getNotBefore(), ks.getCreationDate("key"));

			// The password is null although the store was opened with PIN. The key has no
			// encoding, so it is checked by use: a signature verified against own.
			Key key = ks.getKey("key", null);
			assertNull(key.getEncoded());
			assertEquals("PSE", key.getFormat());
			KeyStoreJceksTest.assertSignsFor(key, own);
			// A certificate entry holds no key and throws, while an unknown alias gives null.
			assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("trusted_certificate_1", null));
			assertNull(ks.getKey("nothing", null));
		}
	}

	@Test
	void changesAreRefused() throws Exception {
		// Every change is refused, even re-adding the store's own key; store fails with
		// IOException, not KeyStoreException.
		KeyStore ks = pse("pse-ec.p12", PIN);
		Certificate cert = ks.getCertificate("key");
		assertThrows(KeyStoreException.class, () -> ks.deleteEntry("key"));
		assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry("x", cert));
		assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("x", new byte[1], null));
		assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("x", ks.getKey("key", null), PIN, new Certificate[] { cert }));
		assertThrows(IOException.class, () -> ks.store(new java.io.ByteArrayOutputStream(), PIN));
	}

	@Test
	void wrongPinOrBadDataFailsToLoad() throws Exception {
		// A wrong PIN and 100 zero bytes both fail inside load.
		assertThrows(IOException.class, () -> pse("pse-rsa.p12", "wrong".toCharArray()));
		assertThrows(IOException.class, () -> KeyStore.getInstance("PSE", "SAPJCE").load(new ByteArrayInputStream(new byte[100]), PIN));
	}
}
