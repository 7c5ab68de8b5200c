package com.sap.commoncryptolib.provider;

import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;

/**
 * EC private key whose material stays in the native key. getEncoded always returns null and the
 * format is "PSE".
 */
public class PrivateKeyECNonExportable extends PrivateKeyGeneric implements ECKey
{
	private static final long serialVersionUID = 1L;
	private transient ECParameterSpec params;
	
	/**
	 * This constructor leaves params unset, so getParams returns null.
	 */
	public PrivateKeyECNonExportable(CCLPrivateKey cclkey, String algorithm, String format)
	{
		super(cclkey, algorithm, format);
	}
	
	public PrivateKeyECNonExportable(CCLPrivateKey cclkey, ECParameterSpec params)
	{
		super(cclkey, "EC", "PSE");
		this.params = params;
	}
	
	@Override
	public byte[] getEncoded()
	{
		return null;
	}

	public ECParameterSpec getParams()
	{
		return this.params;
	}
}
