/*
 * Exercises each way of starting the provider by launching ProviderStartMain in a child JVM and
 * matching the line it prints. The ways are the builder, a configuration string, and the two
 * static initializers. The printed line reports isFIPS and whether MD5 and HmacMD5 exist;
 * "md5=falsefalse" is what FIPS mode shows. Only the last test starts the provider inside the test
 * JVM. It then checks what later constructions do once the library is up.
 */
package com.sap.commoncryptolib.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The library is initialized once a JVM, so each start form runs in a JVM of its own; the test
 * JVM itself starts the provider with the standard constructor.
 */
class ProviderStartTest {

	/**
	 * The test JVM must be started with native.dir set. It is passed on to the child, and with
	 * standardPath it is also passed as java.library.path.
	 */
	private static final String DIR = System.getProperty("native.dir");

	/** Runs ProviderStartMain; with standardPath the JVM finds the library through java.library.path. */
	private static String start(boolean standardPath, String form, String arg) throws Exception {
		// The child runs on the same Java installation as the test.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dnative.dir=" + DIR));
		if (standardPath) {
			cmd.add("-Djava.library.path=" + DIR);
		}
		// The class path holds only the two locations the provider and the main class were loaded
		// from.
		cmd.addAll(List.of("-cp", classDir(SAPJCE.class) + File.pathSeparator + classDir(ProviderStartMain.class),
		                ProviderStartMain.class.getName(), form, arg));
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to end of stream before waitFor, so a full pipe cannot stall the child.
		// Stderr is merged, so log lines appear in the result; the exit code is never checked.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}

	private static String classDir(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	void builderWithLibDirAndFipsLogsInformation() throws Exception {
		String on = start(false, "builder", "ON");
		assertTrue(on.contains("fips=true md5=falsefalse"), on);
		// Builder output must include the library information log and the library file name.
		assertTrue(on.contains("SAPJCE Information") && on.contains("libsapcrypto.so"), on);
		assertTrue(start(false, "builder", "OFF").contains("fips=false md5=truetrue"));
	}

	@Test
	void deprecatedConfigStrings() throws Exception {
		assertTrue(start(false, "config", "DIR enableFIPS").contains("fips=true md5=falsefalse"));
		assertTrue(start(false, "config", "DIR").contains("fips=false md5=truetrue"));
		assertTrue(start(true, "config", "enableFIPS").contains("fips=true md5=falsefalse"));
		// Runs in the test JVM: a path containing a space gives ProviderException.
		assertThrows(ProviderException.class, () -> new SAPJCE("/opt/my ccl"));
	}

	@Test
	void deprecatedInitializers() throws Exception {
		assertTrue(start(true, "initProviderWithFIPS", "true").contains("fips=true md5=falsefalse"));
		// The long-form initializer takes the path itself, so no java.library.path is set.
		assertTrue(start(false, "initProviderWithFIPSAndLibraryPath", "false").contains("fips=false md5=truetrue"));
	}

	@Test
	void standardConstructorAndInitializedProvider() throws Exception {
		List<String> logged = new ArrayList<>();
		// Captures global logger messages. get(0) must be "Initialize CCL", which holds only if no
		// SAPJCE was constructed earlier in this JVM.
		Logger.getGlobal().addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		SAPJCE first = new SAPJCE();
		Security.addProvider(first);
		assertSame(first, SAPJCE.getInstance());
		assertTrue(logged.get(0).contains("Initialize CCL"), logged.toString());
		assertFalse(first.isFIPS());
		assertNotNull(MessageDigest.getInstance("MD5", "SAPJCE"));

		// a second provider object reuses the library and registers the engines too
		SAPJCE second = new SAPJCE("/ignored/dir enableFIPS");
		// getInstance keeps returning the first object.
		assertSame(first, SAPJCE.getInstance());
		assertNotNull(second.getService("MessageDigest", "SHA-256"));
		// Unlike the constructor above, Builder.build throws in this JVM.
		assertThrows(ProviderException.class, () -> new SAPJCE.Builder().build());
		assertThrows(UnsupportedOperationException.class, () -> first.configure(null));

		// getVersion packs major + minor/1000 + patch/1000000, so 8.6.4 becomes 8 + 0.006 +
		// 0.000004 = 8.006004.
		assertEquals("8.6.4", first.getVersionStr());
		assertEquals(8.006004, first.getVersion());
		assertTrue(first.getCCLProperty("LIBRARY-VERSION").startsWith("8.6.4"));
		assertEquals(first.getCCLProperty("VERSION"), first.getCCLProperties().getProperty("VERSION"));
		// An unknown property name gives null rather than an exception.
		assertNull(first.getCCLProperty("NO-SUCH-PROPERTY"));
	}
}
