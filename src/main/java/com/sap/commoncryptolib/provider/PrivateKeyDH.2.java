package com.sap.commoncryptolib.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * DH private key wrapping a native key. The parameters are kept, but the private value cannot be
 * read out.
 */
public class PrivateKeyDH extends PrivateKeyGeneric implements DHPrivateKey
{
	private static final long serialVersionUID = 1L;
	private transient DHParameterSpec paramSpec;
	
	public PrivateKeyDH(CCLPrivateKey cclkey, DHParameterSpec paramSpec)
	{
		super(cclkey, "DH", "PKCS#8");
		this.paramSpec = paramSpec;
	}
	
	public DHParameterSpec getParams()
	{
		return paramSpec;
	}

	public BigInteger getX()
	{
	    // Always throws, so the key can only be used through the provider.
	    throw new RuntimeException("Extraction of private Diffie Hellman keys is not supported by SAPJCE");
	}
}
