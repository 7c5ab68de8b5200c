/*
 * Binds the SHA-256 hash algorithm to the shared MessageDigest engine.
 */
package com.sap.commoncryptolib.provider;

public final class MessageDigestSHA256 extends MessageDigest
{
	public static final CCLAlgParamHash algParam = CCLAlgParamHash.SHA256;

	public MessageDigestSHA256()
	{
		super(algParam);
	}
}
