/*
 * Base for private keys backed by a CCLPrivateKey handle, with subclasses supplying the algorithm
 * and format names. The encoding is not taken at construction.
 */
package com.sap.commoncryptolib.provider;

import java.security.PrivateKey;

abstract class PrivateKeyGeneric implements PrivateKey
{
	private static final long serialVersionUID = 1L;
	final protected CCLPrivateKey cclkey;
	final protected String algorithm;
	final protected String format;
	protected byte[] encoded;

	public PrivateKeyGeneric(CCLPrivateKey cclkey, String algorithm, String format)
	{
		super();
		this.cclkey = cclkey;
		this.algorithm = algorithm;
		this.format = format;
		this.encoded = null;
	}
	
	public CCLPrivateKey getCCLPrivateKey()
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
		// The first call reads the "encoded.keyinfo" property from the handle and caches it, so
		// later calls return that same array.
		if (null == this.encoded) {
			this.encoded = this.cclkey.getBinaryProperty("encoded.keyinfo");
		}
		return this.encoded;
	}
}
