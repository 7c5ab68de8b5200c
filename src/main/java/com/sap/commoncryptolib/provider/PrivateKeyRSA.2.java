package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * RSA CRT private key whose components are read from the native key on demand.
 */
class PrivateKeyRSA extends PrivateKeyGeneric implements RSAPrivateCrtKey
{
	private static final long serialVersionUID = 1L;

	protected transient RSAPrivateCrtKeySpec spec = null;

	public PrivateKeyRSA(CCLPrivateKey cclkey)
	{
		super(cclkey, "RSA", "PKCS#8");
	}
	
	public RSAPrivateCrtKeySpec getSpec()
	{
		// All eight values are read together on the first getter call and cached, so later getters
		// make no native reads.
		if (null == this.spec) {
			// Argument order follows RSAPrivateCrtKeySpec: modulus, public exponent, private
			// exponent, p, q, exponent for p, exponent for q, CRT coefficient.
			this.spec =
				new RSAPrivateCrtKeySpec(
					this.cclkey.getBigIntegerProperty("rsa.modulus"),
					this.cclkey.getBigIntegerProperty("rsa.pubex"),
					this.cclkey.getBigIntegerProperty("rsa.privex"),
					this.cclkey.getBigIntegerProperty("rsa.prime1"),
					this.cclkey.getBigIntegerProperty("rsa.prime2"),
					this.cclkey.getBigIntegerProperty("rsa.exp1"),
					this.cclkey.getBigIntegerProperty("rsa.exp2"),
					this.cclkey.getBigIntegerProperty("rsa.coeff"));
		}
		return spec;
	}

	public BigInteger getModulus()
	{
		return this.getSpec().getModulus();
	}

	public BigInteger getPrivateExponent()
	{
		return this.getSpec().getPrivateExponent();
	}

	public BigInteger getPublicExponent()
	{
		return this.getSpec().getPublicExponent();
	}

	public BigInteger getPrimeP()
	{
		return this.getSpec().getPrimeP();
	}

	public BigInteger getPrimeQ()
	{
		return this.getSpec().getPrimeQ();
	}

	public BigInteger getPrimeExponentP()
	{
		return this.getSpec().getPrimeExponentP();
	}

	public BigInteger getPrimeExponentQ()
	{
		return this.getSpec().getPrimeExponentQ();
	}

	public BigInteger getCrtCoefficient()
	{
		return this.getSpec().getCrtCoefficient();
	}
}
