package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;

/**
 * Holds different types of key agreement algorithm parameters used by algorithm factories and other key creators.
 * 
 * CCLAlgParamKeyAgreement can be used as algorithm parameter spec for instantiation of an {@link AlgorithmParameters} or
 * {@link KeyAgreement} object.
 * 
 */
class CCLAlgParamKeyAgreement extends CCLObject {

	private static final long serialVersionUID = 1L;

	/**
	 * creates a CCLAlgParamKeyAgreement instance from the given identifier string,
	 * 
	 * @param identifier
	 *            One of
	 *            <table border=1>
	 *            <tr>
	 *            <th>Identifier</th><td></td>
	 *            </tr>
	 *            <tr>
	 *            <th>"DH"</th><td>Diffie Hellman keys</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"EC"</th>
	 *            <td>Elliptic curve keys</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"EC-P-224"</th>
	 *            <td>Elliptic curve with NIST P-224 parameters</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"EC-P-256"</th>
	 *            <td>Elliptic curve with NIST P-256 parameters</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"EC-P-384"</th>
	 *            <td>Elliptic curve with NIST P-384 parameters</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"EC-P-521"</th>
	 *            <td>Elliptic curve with NIST P-521 parameters</td>
	 *            </tr>
	 *            <tr>
	 *            <th>"RSA"</th><td>Rivest Shamir Adleman keys</td>
	 *            </tr>
	 *            </table>
	 * @return instance of CCLAlgParamKeyAgreement.
	 * @throws InvalidAlgorithmParameterException
	 *             if the given string is not an a valid key agreement parameter identifier
	 */
	public static CCLAlgParamKeyAgreement create(String identifier) throws InvalidAlgorithmParameterException {
		// The identifier goes to native code unchanged. A zero handle is the only failure signal,
		// and it becomes the checked exception on the next line.
		long nativeHandle = jniNewByIdentifier(identifier);
		// The message names CCLAlgCfgKeyAgreement rather than this class. Keep the wording if
		// callers or tests match on it.
		if (0 == nativeHandle) { throw new InvalidAlgorithmParameterException("failed to create an CCLAlgCfgKeyAgreement for '" + identifier + "'"); }
		return new CCLAlgParamKeyAgreement(nativeHandle);
	}

	/**
	 * Protected so that the factory and subclasses can wrap an existing native handle without a
	 * zero check.
	 */
	protected CCLAlgParamKeyAgreement(long nativeHandle) {
		super(nativeHandle);
	}

	private static native long jniNewByIdentifier(String identifier);

}
