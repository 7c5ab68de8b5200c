package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA public key whose modulus and exponent are read from the native key into a transient spec.
 */
class PublicKeyRSA extends PublicKeyGeneric implements RSAPublicKey
{
	private static final long serialVersionUID = 1L;

	protected transient RSAPublicKeySpec spec = null;

	public PublicKeyRSA(CCLPublicKey cclkey)
	{
		super(cclkey, "RSA", "X.509", cclkey.getBinaryProperty("encoded.keyinfo"));
	}

	public RSAPublicKeySpec getSpec()
	{
		// Built on first call and then shared by both getters.
		if( null == this.spec )
		{
			this.spec =
					new RSAPublicKeySpec(
							this.cclkey.getBigIntegerProperty("rsa.modulus"),
							this.cclkey.getBigIntegerProperty("rsa.pubex"));
		}
		return this.spec;
	}

	public BigInteger getModulus()
	{
		return this.getSpec().getModulus();
	}

	public BigInteger getPublicExponent()
	{
		return this.getSpec().getPublicExponent();
	}
}
