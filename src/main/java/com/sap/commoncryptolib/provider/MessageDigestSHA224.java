/*
 * Binds the SHA-224 hash algorithm to the shared MessageDigest engine.
 */
package com.sap.commoncryptolib.provider;

public final class MessageDigestSHA224 extends MessageDigest
{
	public static final CCLAlgParamHash algParam = CCLAlgParamHash.SHA224;

	public MessageDigestSHA224()
	{
		super(algParam);
	}
}
