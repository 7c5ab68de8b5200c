package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

class PublicKeyEC extends PublicKeyGeneric implements ECPublicKey
{
	private static final long serialVersionUID = 1L;

	transient ECParameterSpec params = null;
	transient ECPoint w = null;
	String dump = null;

	public PublicKeyEC(CCLPublicKey cclkey, ECParameterSpec params)
	{
		super(cclkey, "EC", "X.509", cclkey.getBinaryProperty("encoded.keyinfo"));
		this.params = params;
	}
	
	/* (non-Javadoc)
	 * @see java.security.interfaces.ECPublicKey#getParams()
	 */
	public ECParameterSpec getParams()
	{
		// Parameters given at construction, or already built, are returned directly. Otherwise
		// they are rebuilt from native key properties.
		if (null != params) {
			return params;
		}
		try {
			BigInteger generatorX = cclkey.getBigIntegerProperty("ec.generator.x");
			BigInteger generatorY = cclkey.getBigIntegerProperty("ec.generator.y");
			ECPoint g = new ECPoint(generatorX, generatorY);
			BigInteger curveA = cclkey.getBigIntegerProperty("ec.curve.a");
			BigInteger curveB = cclkey.getBigIntegerProperty("ec.curve.b");
			BigInteger curveP = cclkey.getBigIntegerProperty("ec.curve.field.prime");
			int cofactor = cclkey.getIntProperty("ec.cofactor");
			BigInteger order = cclkey.getBigIntegerProperty("ec.order");
			// Only prime-field curves are built here, via ECFieldFp.
			EllipticCurve ecc = new EllipticCurve(new ECFieldFp(curveP), curveA, curveB);
			// The assembled spec passes through SupportedCurves.getSpec. If that throws, null is
			// returned and nothing is cached, so the next call tries again.
			params = SupportedCurves.getSpec(new ECParameterSpec(ecc, g, order, cofactor));
			return params;
		}
		catch (InvalidParameterSpecException e) {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.ECPublicKey#getW()
	 */
	public ECPoint getW()
	{
		// The public point is read once from the native key and reused.
		if (null == w) {
			w = new ECPoint(cclkey.getBigIntegerProperty("ec.w.x"), cclkey.getBigIntegerProperty("ec.w.y"));
		}
		return w;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
	  // The text is built on the first call and cached. Coordinates are printed in hexadecimal,
	  // and the field size in bits.
	  if (null == dump) {
      dump  = "SAPJCE EC public key, ";
      dump += params.getCurve().getField().getFieldSize();
      dump += " bits";
      dump += "\npublic x coord: ";
      dump += getW().getAffineX().toString(16);
      dump += "\npublic y coord: ";
      dump += getW().getAffineY().toString(16);
      dump += "\nparameters: ";
      dump += params.toString();
	  }
	  return dump;
	}
}
