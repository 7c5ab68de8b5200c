/*
 * Base for public keys that pair a CCLPublicKey handle with algorithm and format names and an
 * encoding, all fixed when the constructor runs. getEncoded hands back the stored array itself,
 * with no lookup on the handle.
 */
package com.sap.commoncryptolib.provider;

import java.security.PublicKey;

abstract class PublicKeyGeneric implements PublicKey
{
	private static final long serialVersionUID = 1L;
	
	final protected CCLPublicKey cclkey;
	final protected String algorithm;
	final protected String format;
	final protected byte[] encoded;

	public PublicKeyGeneric(CCLPublicKey cclkey, String algorithm, String format, byte[] encoded)
	{
		super();
		this.cclkey = cclkey;
		this.algorithm = algorithm;
		this.format = format;
		this.encoded = encoded;
	}
	
	public CCLPublicKey getCCLPublicKey()
	{
		return this.cclkey;
	}

	public String getAlgorithm()
	{
		return this.algorithm;
	}

	public String getFormat()
	{
		return this.format;
	}

	public byte[] getEncoded()
	{
		return this.encoded;
	}
}
