package com.sap.commoncryptolib.provider;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.Provider;
import java.security.ProviderException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The provider for the Java Cryptography Extension (JCE).
 * <p>
 * The provider is called SAPJCE and is backed by the CommonCryptoLib shared library.
 * </p>
 */
public final class SAPJCE extends Provider {

	private static final long serialVersionUID = 1L;

	/** The provider name */
	private static final String name = "SAPJCE";

	/** The provider information */
	private static final String info = "CommonCryptoLib SAPJCE provider";

	/**
	 * Static fields initialize in textual order, and versionJCE, version and versionStr depend on
	 * this line running first.
	 */
	private static final VersionDataJCE versionDataJCE = new VersionDataJCE();

	private static final Version versionJCE = new Version(versionDataJCE);

	/** The version number of SAPJCE as double value */
	private static final double version = versionJCE.toDouble();

	/** The version number of SAPJCE as string */
	private static final String versionStr = versionJCE.toString();

	/** Static reference to provider instance */
	private static transient SAPJCE instance = null;

	/** The name of the Diffie-Hellman algorithm */
	public static final String DHAlgName = "DiffieHellmanNoTLS";

	/**
	 * This is null when the library was loaded from the standard library path.
	 */
	private final String libPath;

	/**
	 * @return static reference to the provider instance. May be null if not initialized.
	 */
	public static SAPJCE getInstance() {
		// This is null until a constructor completes initialization inside its synchronized block.
		return instance;
	}

	// ----------------------

	/** Defines the optional FIPS mode of the SAPJCE */
	public enum FipsMode {
		/** Use the FIPS configuration from the CommonCryptoLib configuration file (default). */
		CONFIG,
		/** Switch the FIPS mode of the CommonCryptoLib library <b>off</b>, ignoring the configuration file. */
		OFF,
		/** Switch the FIPS mode of the CommonCryptoLib library <b>on</b>, ignoring the configuration file. */
		ON;
	}

	/** Builder class to manually initialize the {@link SAPJCE} provider. */
	public static final class Builder {
		private String libDir = null;
		private FipsMode fips = FipsMode.CONFIG;

		/**
		 * Specifies the directory of the CommonCryptoLib shared library. If <code>null</code> or empty, the CCL shared library gets loaded
		 * by <code>System.loadLibrary()</code>.
		 * 
		 * @param libDir
		 */
		public void setLibDir(String libDir) {
			this.libDir = libDir;
		}

		/**
		 * Sets the FIPS mode for the SAPJCE provider.
		 * 
		 * @param fips
		 */
		public void setFips(FipsMode fips) {
			this.fips = fips;
		}

		/**
		 * Initializes the SAPJCE provider with the specified libDir and FIPS mode and logs the provider information. <br/>
		 * If the provider is already initialized, the configured CCL shared library could not be loaded, or the library does not match the SAPJCE provider version, a
		 * ProviderException is thrown.
		 * 
		 * @throws ProviderException
		 *             if the provider is already initialized, the CCL shared library could not be loaded or the CCL shared library does not match the SAPJCE provider version
		 */
		public SAPJCE build() throws ProviderException {
			// create, initialize and return the SAPJCE provider instance
			SAPJCE jce = new SAPJCE(false, libDir, fips); // false: an already initialized provider throws an exception
			// Only the builder path logs provider information; the public constructors do not.
			jce.providerInfo();
			return jce;
		}
	}

	/**
	 * Initializes the SAPJCE provider and specifies the use of the FIPS mode and the location of the CCL shared library. When SAPJCE was already initialized, a
	 * ProviderException is thrown. Runtime exceptions are used to indicate illegal parameters and errors which might be considered as configuration
	 * errors. If no CCL version matches, a ProviderException is thrown.
	 * 
	 * @param libDir
	 *            the directory where CommonCryptoLib library is located
	 * @param fipsEnabled
	 *            when true, switches CommonCryptoLib into FIPS mode
	 * 
	 * @deprecated Please use the builder pattern with {@link Builder} instead, or initialize the SAPJCE using the standard constructor.
	 * 
	 */
	@Deprecated
	public static void initProviderWithFIPSAndLibraryPath(String libDir, boolean fipsEnabled) throws ProviderException {
		Builder builder = new Builder();
		builder.setLibDir(libDir);
		// false maps to CONFIG, not OFF, so the configuration file can still switch FIPS on.
		builder.setFips(fipsEnabled ? FipsMode.ON : FipsMode.CONFIG);
		builder.build();
	}

	/**
	 * Initializes the SAPJCE provider in standard mode, optionally switching into FIPS mode according to passed parameter
	 * 
	 * @param fipsEnabled
	 *            switches CommonCryptoLib into FIPS mode when set
	 * 
	 * @deprecated Please use the builder pattern with {@link Builder} instead, or initialize the SAPJCE using the standard constructor.
	 * 
	 */
	@Deprecated
	public static void initProviderWithFIPS(boolean fipsEnabled) throws ProviderException {
		Builder builder = new Builder();
		builder.setFips(fipsEnabled ? FipsMode.ON : FipsMode.CONFIG);
		builder.build();
	}

	/** Standard constructor. */
	public SAPJCE() {
		this(true, null, FipsMode.CONFIG);
	}

	/**
	 * The constructor which takes the JCE configuration parameter. If the provider is already initialized, the configuration parameter is ignored and an error is
	 * logged.
	 * 
	 * @param config
	 *            the configuration parameter: an optional library directory, optionally followed by "enableFIPS"
	 * 
	 * @throws ProviderException
	 *             thrown in case of an illegal parameter string or ambiguous configuration
	 * 
	 * @deprecated Please use the builder pattern with {@link Builder} instead, or initialize the SAPJCE using the standard constructor.
	 * 
	 */
	@Deprecated
	public SAPJCE(String config) throws ProviderException {
		// parse config string into libDir and fipsEnabled
		this(new ConfigArg(config));
	}

	// the config argument in wrapper object
	@Deprecated
	private static final class ConfigArg {
		private final String libDir;
		private final FipsMode fips;

		public ConfigArg(String config) {
			// A null, empty or whitespace-only config is treated as absent.
			if (null != config) {
				String cfg = config.trim();
				config = cfg.isEmpty() ? null : cfg;
			}

			// analyze constructor parameter for "enableFIPS" start options
			String lib = null;
			FipsMode fipsMode = FipsMode.CONFIG;

			if (null != config) {
				// A bare enableFIPS carries no directory, so the library is loaded from the
				// standard location.
				if (config.equalsIgnoreCase("enableFIPS")) {
					fipsMode = FipsMode.ON;
				} else {
					// Only the last space-separated token may be an option. "/opt/my ccl
					// enableFIPS" gives libDir "/opt/my ccl" with FIPS on, while "/opt/my ccl"
					// throws because "ccl" is not enableFIPS. Since config was trimmed, pos is
					// never 0, and -1 means a single token.
					int pos = config.lastIndexOf(" ");
					if (pos > 0) {
						String par = config.substring(pos, config.length()).trim();
						if (!par.equalsIgnoreCase("enableFIPS")) {
							throw new ProviderException(String.format("Unsupported parameter: %s (only enableFIPS is supported)", par));
						}
						fipsMode = FipsMode.ON;
						lib = config.substring(0, pos).trim();
					} else {
						// With no space, the whole string is the library directory and FIPS stays
						// CONFIG.
						lib = config;
					}
				}
			}

			libDir = lib;
			fips = fipsMode;
		}

		// getter

		public String getLibDir() {
			return libDir;
		}

		public FipsMode getFips() {
			return fips;
		}
	}

	/** Internal constructor AFTER loading command line parameters. */
	@Deprecated
	private SAPJCE(ConfigArg arg) throws ProviderException {
		this(true, arg.getLibDir(), arg.getFips());
	}

	/** Internal constructor. If override is set, an already initialized provider is reused instead of throwing an exception. */
	protected SAPJCE(boolean override, String libDir, FipsMode fips) throws ProviderException {
		// The name, version and info must reach the superclass before anything else; version comes
		// from the static Version above.
		super(name, version, info);

		// trim libDir
		if (null != libDir) {
			String s = libDir.trim();
			libDir = s.isEmpty() ? null : s;
		}
		// synchronized code section for initialization
		synchronized (SAPJCE.class) {
			// Only the first successful construction loads the native library and publishes
			// itself; instance is assigned last, so a failed load leaves it null and a later
			// attempt can retry.
			if (null == instance) {
				// register as static instance
				libPath = initializeLibrary(libDir, fips);
				initializeJce();
				instance = this;
			} else if (!override) {
				throw new ProviderException("SAPJCE provider is already initialized. Use SAPJCE.getInstance()");
			} else {
				// ignore configuration, just log an error
				Logger.getGlobal().severe(String.format("SAPJCE provider is already initialized. Ignoring configuration ('%s', '%s')", libDir, fips));
				// A reused provider takes the first instance's library path and ignores its own
				// libDir and FIPS arguments, because the library is loaded only once.
				libPath = instance.libPath;
				// Engine entries live in each Provider object's own map, so every instance must
				// register them even when the library is already initialized.
				initializeJce();
			}
		}
	}

	/**
	 * @param config
	 *            ignored, only present for compatibility reason with standard JCE implementations
	 * @throws UnsupportedOperationException
	 *             if called because configuration via configure call is not supported in SAPJCE
	 */
	public Provider configure(String config) {
		// This always throws, whatever the argument, including null.
		throw new UnsupportedOperationException(String.format("SAPJCE is already configured. Rejecting configuration ('%s')", config));
	}

	/**
	 * Find out the location of the jar library containing the SAPJCE classes. Important information in case of a problem report.
	 * 
	 * @return the path of the library or null if it cannot be detected.
	 */
	public static String getOwnJarLocation() {
		// Each step yields null if the previous one did, and a malformed URL also ends in null.
		// getParent returns the directory holding the jar, not the jar file itself.
		CodeSource codeSource = SAPJCE.class.getProtectionDomain().getCodeSource();
		URL jarUrl = null == codeSource ? null : codeSource.getLocation();
		URI jarUri = null;
		try {
			jarUri = null == jarUrl ? null : jarUrl.toURI();
		} catch (URISyntaxException e) {
			// protected by null check
		}
		Path jarPath = null == jarUri ? null : Paths.get(jarUri).getParent();
		return null == jarPath ? null : jarPath.toString();
	}

	/**
	 * Convenience method. Get individual property from CommonCryptoLib C library.
	 * 
	 * @param key
	 *            name of the property.
	 * @return value of property
	 * 
	 * @see CCL#getProperties(String)
	 */
	public String getCCLProperty(String key) {
		return CCL.getProperties(key);
	}

	/**
	 * Convenience method. Get properties from CommonCryptoLib C library.
	 * 
	 * @return Properties with all CommonCryptoLib C library properties.
	 */
	public Properties getCCLProperties() {
		// get list of property keys from the "PROPERTIES" property
		String[] keys = CCL.getProperties("PROPERTIES").split(",");
		// Keys come from the comma-separated PROPERTIES value. Keys and values are trimmed, and
		// null or empty values are skipped.
		Properties props = new Properties();
		// add all key value pairs with a non-empty value to props
		for (String key : keys) {
			String value = CCL.getProperties(key.trim());
			if (value != null && !value.isEmpty())
				props.put(key.trim(), value.trim());
		}
		return props;
	}

	/**
	 * The library is queried on each call, so the result reflects the effective mode rather than
	 * the requested one.
	 */
	public boolean isFIPS() {
		CCL.FipsStatus fipsStatus = CCL.getFipsStatus();
		return fipsStatus.getMode();
	}

	// --------------------------------

	// complete initialization of JCE
	private void initializeJce() {
		// This reads the status the library settled on after initialization; under CONFIG it can
		// differ from the mode that was requested.
		CCL.FipsStatus fipsStatus = CCL.getFipsStatus();
		// JCE configuration log
		String nl = System.getProperty("line.separator");
		StringBuffer info = new StringBuffer();
		info.append("Initialize JCE:" + nl);
		info.append(String.format("    %-6s: '%s'" + nl, "fips", fipsStatus.name()));
		Logger.getGlobal().info(info.toString());
		addSupportedProviderEngines(fipsStatus);
	}

	/**
	 * Hash and HMAC engines are registered only for digests the library exposes; all other engines
	 * are registered unconditionally.
	 */
	private void addSupportedProviderEngines(CCL.FipsStatus fipsStatus) {
		// AES
		put("Cipher.AES", "com.sap.commoncryptolib.provider.CipherAES");

		// DES | TripleDES
		put("Cipher.DES", "com.sap.commoncryptolib.provider.CipherDES");
		put("Cipher.DESede", "com.sap.commoncryptolib.provider.CipherDESede");

		// RNG
		put("SecureRandom.DEFAULT", "com.sap.commoncryptolib.provider.SecureRandomAES256DRGB");
		// DEFAULT and AES256DRGB resolve to the same implementation class.
		put("SecureRandom.AES256DRGB", "com.sap.commoncryptolib.provider.SecureRandomAES256DRGB");

		// hashes and HMACs only if the hash algorithm is available
		if (null != CCLAlgParamHash.MD5) {
			// HASH MD5
			put("MessageDigest.MD5", "com.sap.commoncryptolib.provider.MessageDigestMD5");
			// HMAC MD5
			put("Mac.HmacMD5", "com.sap.commoncryptolib.provider.HMacMD5");
		}
		if (null != CCLAlgParamHash.SHA1) {
			// HASH SHA1
			put("MessageDigest.SHA", "com.sap.commoncryptolib.provider.MessageDigestSHA1");
			put("MessageDigest.SHA-1", "com.sap.commoncryptolib.provider.MessageDigestSHA1");
			// HMAC SHA1
			put("Mac.HmacSHA1", "com.sap.commoncryptolib.provider.HMacSHA1");
		}
		if (null != CCLAlgParamHash.SHA224) {
			// HASH SHA224
			put("MessageDigest.SHA-224", "com.sap.commoncryptolib.provider.MessageDigestSHA224");
			// HMAC SHA224
			put("Mac.HmacSHA224", "com.sap.commoncryptolib.provider.HMacSHA224");
		}
		if (null != CCLAlgParamHash.SHA256) {
			// HASH SHA256
			put("MessageDigest.SHA-256", "com.sap.commoncryptolib.provider.MessageDigestSHA256");
			// HMAC SHA256
			put("Mac.HmacSHA256", "com.sap.commoncryptolib.provider.HMacSHA256");
		}
		if (null != CCLAlgParamHash.SHA384) {
			// HASH SHA384
			put("MessageDigest.SHA-384", "com.sap.commoncryptolib.provider.MessageDigestSHA384");
			// HMAC SHA384
			put("Mac.HmacSHA384", "com.sap.commoncryptolib.provider.HMacSHA384");
		}
		if (null != CCLAlgParamHash.SHA512) {
			// HASH SHA512
			put("MessageDigest.SHA-512", "com.sap.commoncryptolib.provider.MessageDigestSHA512");
			// HMAC SHA512
			put("Mac.HmacSHA512", "com.sap.commoncryptolib.provider.HMacSHA512");
		}

		// RSA PKCS1
		put("Cipher.RSA/ECB/NOPADDING", "com.sap.commoncryptolib.provider.CipherAsym$RSA_ECB$NoPadding");
		put("Cipher.RSA/ECB/PKCS1Padding", "com.sap.commoncryptolib.provider.CipherAsym$RSA_ECB$PKCS1Padding");
		// RSA OAEP
		put("Cipher.RSA/ECB/OAEPPadding", "com.sap.commoncryptolib.provider.CipherAsym$RSA_ECB$OAEPWithSHA1AndMGF1Padding");
		// Plain OAEPPadding above maps to this same SHA-1 OAEP class.
		put("Cipher.RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "com.sap.commoncryptolib.provider.CipherAsym$RSA_ECB$OAEPWithSHA1AndMGF1Padding");
		put("Cipher.RSA/ECB/OAEPWithSHA-224AndMGF1Padding", "com.sap.commoncryptolib.provider.CipherAsym$RSA_ECB$OAEPWithSHA224AndMGF1Padding");
		put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "com.sap.commoncryptolib.provider.CipherAsym$RSA_ECB$OAEPWithSHA256AndMGF1Padding");
		put("Cipher.RSA/ECB/OAEPWithSHA-384AndMGF1Padding", "com.sap.commoncryptolib.provider.CipherAsym$RSA_ECB$OAEPWithSHA384AndMGF1Padding");
		put("Cipher.RSA/ECB/OAEPWithSHA-512AndMGF1Padding", "com.sap.commoncryptolib.provider.CipherAsym$RSA_ECB$OAEPWithSHA512AndMGF1Padding");

		// RSA SIG algorithm parameters
		put("AlgorithmParameters.PSS", "com.sap.commoncryptolib.provider.AlgorithmParametersRSAPSS");

		// RSA SIGNATURES
		put("Signature.NONEwithRSA", "com.sap.commoncryptolib.provider.SignatureNONEwithRSA");
		put("Signature.SHA1withRSA", "com.sap.commoncryptolib.provider.SignatureSHA1withRSA");
		put("Signature.SHA224withRSA", "com.sap.commoncryptolib.provider.SignatureSHA224withRSA");
		// Both the SHA224 and SHA-224 spellings point to one class; keep each pair in step when
		// renaming.
		put("Signature.SHA-224withRSA", "com.sap.commoncryptolib.provider.SignatureSHA224withRSA");
		put("Signature.SHA256withRSA", "com.sap.commoncryptolib.provider.SignatureSHA256withRSA");
		put("Signature.SHA-256withRSA", "com.sap.commoncryptolib.provider.SignatureSHA256withRSA");
		put("Signature.SHA384withRSA", "com.sap.commoncryptolib.provider.SignatureSHA384withRSA");
		put("Signature.SHA-384withRSA", "com.sap.commoncryptolib.provider.SignatureSHA384withRSA");
		put("Signature.SHA512withRSA", "com.sap.commoncryptolib.provider.SignatureSHA512withRSA");
		put("Signature.SHA-512withRSA", "com.sap.commoncryptolib.provider.SignatureSHA512withRSA");

		// ECDSA SIGNATURES
		put("Signature.NONEwithECDSA", "com.sap.commoncryptolib.provider.SignatureNONEwithECDSA");
		put("Signature.SHA1withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA1withECDSA");
		put("Signature.SHA224withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA224withECDSA");
		// Both the SHA224 and SHA-224 spellings point to one class, as with RSA.
		put("Signature.SHA-224withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA224withECDSA");
		put("Signature.SHA256withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA256withECDSA");
		put("Signature.SHA-256withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA256withECDSA");
		put("Signature.SHA384withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA384withECDSA");
		put("Signature.SHA-384withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA384withECDSA");
		put("Signature.SHA512withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA512withECDSA");
		put("Signature.SHA-512withECDSA", "com.sap.commoncryptolib.provider.SignatureSHA512withECDSA");

		// RSA-PSS SIGNATURES
		put("Signature.RSASSA-PSS", "com.sap.commoncryptolib.provider.SignatureRSASSA_PSS");

		// ECDSA
		put("AlgorithmParameters.EC", "com.sap.commoncryptolib.provider.AlgorithmParametersEC");
		// DH
		put("AlgorithmParameterGenerator." + DHAlgName, "com.sap.commoncryptolib.provider.AlgorithmParameterGeneratorDH");
		put("AlgorithmParameters." + DHAlgName, "com.sap.commoncryptolib.provider.AlgorithmParametersDH");

		// DH key exchange
		put("KeyAgreement.ECDH", "com.sap.commoncryptolib.provider.KeyAgreementECDH");
		put("KeyAgreement." + DHAlgName, "com.sap.commoncryptolib.provider.KeyAgreementDH");

		// Keygenerators
		put("KeyGenerator.AES", "com.sap.commoncryptolib.provider.KeyGeneratorAES");
		// TripleDES is registered below as an alias that resolves to this DESede entry.
		put("KeyGenerator.DESede", "com.sap.commoncryptolib.provider.KeyGeneratorDESEDE");
		// alias for TripleDES
		put("Alg.Alias.KeyGenerator.TripleDES", "DESede");

		// Key factories
		put("KeyFactory.EC", "com.sap.commoncryptolib.provider.KeyFactoryEC");
		put("KeyFactory.RSA", "com.sap.commoncryptolib.provider.KeyFactoryRSA");
		// This literal equals DHAlgName; changing one without the other splits DH support across
		// two names.
		put("KeyFactory.DiffieHellmanNoTLS", "com.sap.commoncryptolib.provider.KeyFactoryDH");

		// Key Pair generators
		put("KeyPairGenerator.EC", "com.sap.commoncryptolib.provider.KeyPairGeneratorEC");
		put("KeyPairGenerator.RSA", "com.sap.commoncryptolib.provider.KeyPairGeneratorRSA");
		put("KeyPairGenerator.DiffieHellmanNoTLS", "com.sap.commoncryptolib.provider.KeyPairGeneratorDH");

		// TLS key generators
		put("KeyGenerator.SunTlsRsaPremasterSecret", "com.sap.commoncryptolib.provider.TlsRsaPremasterSecretKeyGenerator");
		put("KeyGenerator.SunTlsMasterSecret", "com.sap.commoncryptolib.provider.TlsMasterSecretKeyGenerator");
		put("KeyGenerator.SunTlsKeyMaterial", "com.sap.commoncryptolib.provider.TlsKeyMaterialKeyGenerator");
		put("KeyGenerator.SunTlsPrf", "com.sap.commoncryptolib.provider.TlsPrfKeyGenerator");
		// The TLS 1.2 names reuse the same generator classes as the earlier TLS names.
		put("KeyGenerator.SunTls12RsaPremasterSecret", "com.sap.commoncryptolib.provider.TlsRsaPremasterSecretKeyGenerator");
		put("KeyGenerator.SunTls12MasterSecret", "com.sap.commoncryptolib.provider.TlsMasterSecretKeyGenerator");
		put("KeyGenerator.SunTls12KeyMaterial", "com.sap.commoncryptolib.provider.TlsKeyMaterialKeyGenerator");
		put("KeyGenerator.SunTls12Prf", "com.sap.commoncryptolib.provider.TlsPrfKeyGenerator");

		// explicit key stores
		put("KeyStore.JCEKS", "com.sap.commoncryptolib.provider.KeyStoreJCEKS");
		put("KeyStore.PSE", "com.sap.commoncryptolib.provider.KeyStorePSE");
	}

	// loads and initializes the CCL shared library, returns the library path or null for the standard location
	private String initializeLibrary(String libDir, FipsMode mode) throws ProviderException {
		// provider configuration log
		String nl = System.getProperty("line.separator");
		StringBuffer info = new StringBuffer();
		info.append("Initialize CCL:" + nl);
		String binding = "    %-6s: '%s'" + nl;
		info.append(String.format(binding, "libDir", libDir));
		info.append(String.format(binding, "fips", mode.name()));
		Logger.getGlobal().info(info.toString());

		String libPath;
		if (null == libDir) {
			// call standard library loader
			libPath = null;
			// The library is resolved through java.library.path, and libPath stays null to mark
			// the standard location.
			System.loadLibrary("sapcrypto");
		} else {
			// For libDir "/opt/ccl" on Linux this becomes "/opt/ccl/libsapcrypto.so". A load
			// failure throws UnsatisfiedLinkError before instance is set.
			libPath = libDir + File.separator + System.mapLibraryName("sapcrypto");
			System.load(libPath);
		}

		// initialize CCL with JCE version data and FIPS mode
		CCL.initialize(versionJCE, libPath, mode.name());
		return libPath;
	}

	// internal - provider feedback provided at the end of initialization of external SAPJCE instances
	private void providerInfo() {
		String sapJce = getOwnJarLocation();
		String sapJceVersion = getVersionStr();
		String cclVersion = getCCLProperty("LIBRARY-VERSION");
		// LIBRARY-VERSION and VERSION are distinct keys, logged as the library version and the
		// crypto kernel version.
		String cclKernelVersion = getCCLProperty("VERSION");
		CCL.FipsStatus fips = CCL.getFipsStatus();
		// prepare log entry
		String textfmt = "%-24s: '%s'" + System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		sb.append("SAPJCE Information:" + System.getProperty("line.separator"));
		sb.append(String.format(textfmt, "SAPJCE", sapJce));
		sb.append(String.format(textfmt, "SAPJCE version", sapJceVersion));
		// A null libPath means the standard location was used.
		sb.append(String.format(textfmt, "CommonCryptoLib", null == libPath ? "(Standard location)" : libPath));
		sb.append(String.format(textfmt, "CommonCryptoLib version", cclVersion));
		sb.append(String.format(textfmt, "Crypto Kernel version", cclKernelVersion));
		sb.append(String.format(textfmt, fips.getProperty() + " mode", fips.getMode()));
		Logger.getGlobal().info(sb.toString());
	}

	// access to exact version number
	public String getVersionStr() {
		return versionStr;
	}
}
