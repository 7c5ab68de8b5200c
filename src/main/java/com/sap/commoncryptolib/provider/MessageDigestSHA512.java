/*
 * Binds the SHA-512 hash algorithm to the shared MessageDigest engine.
 */
package com.sap.commoncryptolib.provider;

public final class MessageDigestSHA512 extends MessageDigest
{
	public static final CCLAlgParamHash algParam = CCLAlgParamHash.SHA512;

	public MessageDigestSHA512()
	{
		super(algParam);
	}
}
