package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA private key exposing only its modulus. getEncoded and getParams always return null.
 */
public class PrivateKeyRSANonExportable extends PrivateKeyGeneric implements RSAKey
{
	private static final long serialVersionUID = 1L;

	public PrivateKeyRSANonExportable(CCLPrivateKey key)
	{
		super(key, "RSA", "PSE");
	}
	
	public BigInteger getModulus()
	{
		// Read from the native key on every call, not cached.
		return this.cclkey.getBigIntegerProperty("rsa.modulus");
	}
	
	public byte[] getEncoded()
	{
		return null;
	}

	public AlgorithmParameterSpec getParams()
	{
		return null;
	}
}
