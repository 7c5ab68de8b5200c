package com.sap.commoncryptolib.provider;

import java.security.ProviderException;
import java.util.Arrays;
import java.util.List;

/**
 * Access to the CommonCryptoLib shared library as a whole.
 */
final class CCL {

	/** The FIPS 140-2 mode the library runs in. */
	enum FipsStatus {
		OFF(false), ON(true);

		private final boolean mode;

		FipsStatus(boolean mode) {
			this.mode = mode;
		}

		boolean getMode() {
			return mode;
		}

		String getProperty() {
			return "FIPS 140-2";
		}
	}

	private CCL() {
	}

	/**
	 * Initializes the loaded library with the JCE version and the FIPS mode (CONFIG, OFF or ON).
	 *
	 * @throws ProviderException
	 *             if the library does not match the JCE version
	 */
	static void initialize(Version version, String libPath, String fipsMode) throws ProviderException {
		if (!jniInitialize(version.toString(), libPath, fipsMode)) {
			throw new ProviderException(String.format("CommonCryptoLib %s (%s) does not match SAPJCE %s", getProperties("LIBRARY-VERSION"),
			                null == libPath ? "standard location" : libPath, version));
		}
	}

	/** @return the value of the library property, or null if it has none */
	static String getProperties(String key) {
		return jniGetProperty(key);
	}

	static FipsStatus getFipsStatus() {
		return jniGetFipsMode() ? FipsStatus.ON : FipsStatus.OFF;
	}

	/** @return the names of the elliptic curves the library offers, e.g. "P-256" */
	static List<String> getEcCurves() {
		return Arrays.asList(jniGetEcCurves());
	}

	private static native boolean jniInitialize(String jceVersion, String libPath, String fipsMode);

	private static native String jniGetProperty(String key);

	private static native boolean jniGetFipsMode();

	private static native String[] jniGetEcCurves();
}
