package com.sap.commoncryptolib.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class PublicKeyDH extends PublicKeyGeneric implements DHPublicKey
{
	private static final long serialVersionUID = 1L;
	private transient DHParameterSpec theSpec;
	private BigInteger theKey;
	
	public PublicKeyDH(CCLPublicKey cclkey, DHParameterSpec publicSpec)
	{
		// The encoding and the public value y are read from the native key once, here. The
		// reported algorithm name is "DiffieHellmanNoTLS".
		super(cclkey, "DiffieHellmanNoTLS", "X.509", cclkey.getBinaryProperty("encoded.keyinfo"));
		theSpec = publicSpec;
		theKey = cclkey.getBigIntegerProperty("dh.public.y");
	}
	@Override
	public DHParameterSpec getParams()
	{
		return theSpec;
	}

	@Override
	public BigInteger getY()
	{
		return theKey;
	}

}
