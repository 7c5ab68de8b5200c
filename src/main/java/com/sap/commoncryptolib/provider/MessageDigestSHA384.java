/*
 * Binds the SHA-384 hash algorithm to the shared MessageDigest engine.
 */
package com.sap.commoncryptolib.provider;

public final class MessageDigestSHA384 extends MessageDigest
{
	public static final CCLAlgParamHash algParam = CCLAlgParamHash.SHA384;

	public MessageDigestSHA384()
	{
		super(algParam);
	}
}
