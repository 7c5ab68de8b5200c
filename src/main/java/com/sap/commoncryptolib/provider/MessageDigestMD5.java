/*
 * Binds the MD5 hash algorithm to the shared MessageDigest engine.
 */
package com.sap.commoncryptolib.provider;

public final class MessageDigestMD5 extends MessageDigest
{
	public static final CCLAlgParamHash algParam = CCLAlgParamHash.MD5;
	public MessageDigestMD5()
	{
		super(algParam);
	}
}
