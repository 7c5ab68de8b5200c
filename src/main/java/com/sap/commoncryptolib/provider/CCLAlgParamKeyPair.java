package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;

/**
 * CCLAlgParamKeyPair instances hold algorithm parameters used by CCLKeyPair.create.
 */
class CCLAlgParamKeyPair extends CCLObject {

	private static final long serialVersionUID = 1L;

	/**
	 * features pre-defined elliptic curve parameter approved by NIST for P-192
	 */
	public static final CCLAlgParamKeyPair EC_P_192 = createDontThrow("EC-P-192");
	/**
	 * features pre-defined elliptic curve parameter approved by NIST for P-224
	 */
	public static final CCLAlgParamKeyPair EC_P_224 = createDontThrow("EC-P-224");
	/**
	 * features pre-defined elliptic curve parameter approved by NIST for P-256
	 */
	public static final CCLAlgParamKeyPair EC_P_256 = createDontThrow("EC-P-256");
	/**
	 * features pre-defined elliptic curve parameter approved by NIST for P-384
	 */
	public static final CCLAlgParamKeyPair EC_P_384 = createDontThrow("EC-P-384");
	/**
	 * features pre-defined elliptic curve parameter approved by NIST for P-521
	 */
	public static final CCLAlgParamKeyPair EC_P_521 = createDontThrow("EC-P-521");
	/**
	 * features RSA paramters which correspond to 2048-Bit key size.
	 */
	public static final CCLAlgParamKeyPair RSA_2048 = createDontThrow("RSA-2048");

	/**
	 * creates an CCLAlgParamKeyPair instance from the given identifier string.
	 * 
	 * @param identifier
	 *            One of
	 *            <table border=1>
	 *            <tr>
	 *            <th>Identifier</th><td></td>
	 *            </tr>
	 *            <tr>
	 *            <th>"DH"</th><td>Defines this to be factory for Diffie Hellman keys</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"EC"</th><td>Elliptic curve keys</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"EC-P-224" (<tt>&quot;EC-P-&lt;ec-field-bitlength&gt;&quot;</tt>)</th><td>Elliptic curve parameters approved by NIST</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"RSA"</th><td>RSA parameters</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"RSA-&lt;key-bitlength&gt;" (<tt>&quot;RSA-&lt;key-bitlength&gt;&quot;</tt>)</th><td>RSA parameters</td>
	 *            </tr>
	 *            </table>
	 * @return instance of created CCLAlgParamKeyPair instance.
	 * @throws InvalidAlgorithmParameterException
	 *             if the given parameter literal is not a valid key pair parameter identifier.
	 */
	public static CCLAlgParamKeyPair create(String identifier) throws InvalidAlgorithmParameterException {
		// Unlike createDontThrow, this path does no curve-list check and throws on a zero handle.
		long nativeHandle = jniNewByIdentifier(identifier);
		if (0 == nativeHandle) { throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamKeyPair for '" + identifier + "'"); }
		return new CCLAlgParamKeyPair(nativeHandle);
	}

	/**
	 * creates an CCLAlgParamKeyPair instance from given digittal diffie hellman algorithm parameters.
	 * 
	 * @param p
	 *            the p parameter of the diffie hellman instance
	 * @param g
	 *            the g parameter of the diffie hellman instance
	 * @param l
	 *            the bit size of the generated key.
	 * @return instance of created CCLAlgParamKeyPair.
	 * @throws InvalidAlgorithmParameterException
	 *             if given parameters are not acceptable.
	 */
	public static CCLAlgParamKeyPair createDiffieHellmanAcceptorKeys(BigInteger p, BigInteger g, int l)
	                throws InvalidAlgorithmParameterException {
		// toByteArray yields big-endian two's complement and may add a leading zero byte. For
		// example, 255 becomes {0x00, 0xFF}. Null p or g fails here with NullPointerException
		// before native code runs.
		long nativeHandle = jniNewByDHParameters(p.toByteArray(), g.toByteArray(), l);
		if (0 == nativeHandle) { throw new InvalidAlgorithmParameterException("failed to create an CCLAlgParamKeyPair for DiffieHellman acceptor"); }
		return new CCLAlgParamKeyPair(nativeHandle);
	}

	/**
	 * It is an internal use only method to be used by implementation and is not part of the public API.
	 * It creates an CCLAlgParamKeyPair instance from the given identifier string. Instead of throwing an exception,
	 * null is returned if the identifier is not supported.
	 * 
	 * @param identifier
	 */
	protected static CCLAlgParamKeyPair createDontThrow(String identifier) {
		// For "EC-P-256", substring(3) gives "P-256", which must appear in CCL.getEcCurves().
		// Otherwise null is returned without calling native code. The static curve constants are
		// built here, so an unsupported curve leaves its constant null instead of failing class
		// initialization.
		if (identifier.startsWith("EC") && !CCL.getEcCurves().contains(identifier.substring(3))) { return null; }
		long nativeHandle = 0;
		// Any exception from native creation is swallowed, so this method signals every failure
		// only by returning null.
		try {
			nativeHandle = jniNewByIdentifier(identifier);
		} catch (Exception e) {
			// ignored, null is returned below
		}
		if (0 == nativeHandle) { return null; }
		return new CCLAlgParamKeyPair(nativeHandle);
	}

	protected CCLAlgParamKeyPair(long nativeHandle) {
		super(nativeHandle);
	}

	private static native long jniNewByIdentifier(String identifier);

	private static native long jniNewByDHParameters(byte[] p, byte[] g, int l);

}
