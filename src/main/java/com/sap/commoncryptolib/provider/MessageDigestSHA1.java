/*
 * Binds the SHA-1 hash algorithm to the shared MessageDigest engine.
 */
package com.sap.commoncryptolib.provider;

public final class MessageDigestSHA1 extends MessageDigest
{
	public static final CCLAlgParamHash algParam = CCLAlgParamHash.SHA1;

	public MessageDigestSHA1()
	{
		super(algParam);
	}
}
