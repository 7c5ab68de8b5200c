package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

class PrivateKeyEC extends PrivateKeyGeneric implements ECPrivateKey
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so the parameters are absent after deserialization.
	 */
	transient ECParameterSpec params;
	BigInteger s; 
	
	public PrivateKeyEC(CCLPrivateKey cclkey, ECParameterSpec params)
	{
		super(cclkey, "EC", "PKCS#8");
		this.params = params;
	}
	
	public ECParameterSpec getParams()
	{
		return this.params;
	}
	
	public BigInteger getS()
	{
		// The private value is read from the native key on first call and cached.
		if (null == s) {
			s = cclkey.getBigIntegerProperty("ec.s");
		}
		return s;
	}
}
