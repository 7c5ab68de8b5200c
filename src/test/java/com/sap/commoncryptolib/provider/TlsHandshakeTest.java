/*
 * Runs a real TLS 1.2 handshake over loopback whose JCA operations resolve to SAPJCE. The provider
 * is moved to position 1, and lookups confirm SAPJCE answers what the suite needs. A server task
 * and a client socket then exchange four bytes each way over the single allowed suite. The
 * tls-server.p12 store supplies both the key material and the trust anchors. The property and
 * provider order changed here affect the whole JVM.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/** A TLS 1.2 handshake in a JVM with SAPJCE at position 1 (its own JVM, as every test class). */
class TlsHandshakeTest {

	/**
	 * This suite needs ECDH, ECDSA with SHA-256, AES-GCM and the TLS 1.2 master secret, the
	 * services checked below.
	 */
	private static final String SUITE = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256";

	private static void only(SSLSocket socket) {
		socket.setEnabledProtocols(new String[] { "TLSv1.2" });
		socket.setEnabledCipherSuites(new String[] { SUITE });
	}

	@Test
	void handshakeAndDataBothWays() throws Exception {
		// P-256 rather than x25519, which SAPJCE does not offer
		System.setProperty("jdk.tls.namedGroups", "secp256r1");
		Provider sapjce = Providers.sapjce();
		// insertProviderAt does nothing for a provider already installed, so it is removed first.
		Security.removeProvider(sapjce.getName());
		Security.insertProviderAt(sapjce, 1);
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = TlsHandshakeTest.class.getResourceAsStream("/tls-server.p12")) {
			ks.load(in, password);
		}
		// what the handshake asks for comes from SAPJCE
		assertSame(sapjce, KeyGenerator.getInstance("SunTls12MasterSecret").getProvider());
		assertSame(sapjce, KeyAgreement.getInstance("ECDH").getProvider());
		Signature signature = Signature.getInstance("SHA256withECDSA");
		// Signature chooses its provider only at initSign, so getProvider is asked afterwards.
		signature.initSign((PrivateKey) ks.getKey("server", password));
		assertSame(sapjce, signature.getProvider());
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// Cipher also chooses at init; a throwaway key and IV settle that before getProvider.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new GCMParameterSpec(128, new byte[12]));
		assertSame(sapjce, cipher.getProvider());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		// The same store trusts the server's certificate, so the client accepts it.
		tmf.init(ks);
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 takes any free port, with backlog 1, bound to loopback.
		try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
			// On the common pool the server accepts one connection, reads exactly four bytes, then
			// answers. IOException is rethrown unchecked so that served.get reports it.
			CompletableFuture<byte[]> served = CompletableFuture.supplyAsync(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					// Both ends allow only TLSv1.2 and SUITE, so negotiation can land nowhere
					// else.
					only(socket);
					byte[] got = socket.getInputStream().readNBytes(4);
					socket.getOutputStream().write("pong".getBytes(StandardCharsets.US_ASCII));
					return got;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			try (SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
				only(client);
				client.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
				// The reply arrives only after the handshake and the server's read, so the session
				// is complete when inspected.
				assertArrayEquals("pong".getBytes(StandardCharsets.US_ASCII), client.getInputStream().readNBytes(4));
				assertEquals("TLSv1.2", client.getSession().getProtocol());
				assertEquals(SUITE, client.getSession().getCipherSuite());
			}
			// Waits at most 30 seconds, so a stuck server fails with a timeout instead of hanging.
			assertArrayEquals("ping".getBytes(StandardCharsets.US_ASCII), served.get(30, TimeUnit.SECONDS));
		}
	}
}
