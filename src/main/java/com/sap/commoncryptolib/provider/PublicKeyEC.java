/*
 * Presents a native public key as a JCE EC key in X.509 form. Curve parameters come from the
 * constructor or, when null, are assembled from the native key's generator, coefficients, field
 * prime, cofactor and order, then passed through SupportedCurves.getSpec. The public point and the
 * toString text are read or built lazily, and each is reused once set.
 */
package com.sap.commoncryptolib.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

/**
 * SAPJCE public EC key implementation.
 */
class PublicKeyEC extends PublicKeyGeneric implements ECPublicKey {

    private static final long serialVersionUID = 1L;
    /**
     * This is transient, like w, so a deserialized object starts with null here and getParams
     * takes its rebuilding path.
     */
    transient ECParameterSpec params = null;
    transient ECPoint w = null;
    String dump = null;

    /**
     * Constructor for given parameters.
     * @param spec the parameters of this key (must be an elliptic curve domain parameters set)
     */
    public PublicKeyEC(CCLPublicKey cclkey, ECParameterSpec spec)  {
        super(cclkey, "EC", "X.509", cclkey.getBinaryProperty("encoded.keyinfo"));
        params = spec;
    }

    @Override
    public ECParameterSpec getParams() {
        if (params != null) {
            return params;
        } else {
            // Builds a prime-field curve from the native key's properties.
            try {
                BigInteger x = cclkey.getBigIntegerProperty("ec.generator.x");
                BigInteger y = cclkey.getBigIntegerProperty("ec.generator.y");
                ECPoint gen = new ECPoint(x, y);
                BigInteger a = cclkey.getBigIntegerProperty("ec.curve.a");
                BigInteger b = cclkey.getBigIntegerProperty("ec.curve.b");
                BigInteger p = cclkey.getBigIntegerProperty("ec.curve.field.prime");
                int h = cclkey.getIntProperty("ec.cofactor");
                BigInteger order = cclkey.getBigIntegerProperty("ec.order");
                ECField field = new ECFieldFp(p);
                EllipticCurve curve = new EllipticCurve(field, a, b);
                // Whatever SupportedCurves.getSpec returns for the assembled spec is what gets
                // cached and returned.
                params = SupportedCurves.getSpec( new ECParameterSpec(curve, gen, order, h));
                return params;
            } catch (InvalidParameterSpecException e) {
                // this actually should not be possible as we have built the structures above from CCL
                return null;
            }
        }
    }

    @Override
    public ECPoint getW() {
        if (null == w) {
            // The two affine coordinates come from separate native properties and are combined
            // into one point that later calls reuse.
            w = new ECPoint(cclkey.getBigIntegerProperty("ec.w.x"), cclkey.getBigIntegerProperty("ec.w.y"));
        }
        return w;
    }

    @Override
    public String toString() {
        if (null == dump) {
            // The text is built once; it shows the field size in bits and the coordinates in
            // hexadecimal, so a coordinate of 255 prints as ff.
            dump = "SAPJCE EC public key, " + getParams().getCurve().getField().getFieldSize() + " bits\n" +
                "public x coord: " + getW().getAffineX().toString(16) + "\n" +
                "public y coord: " + getW().getAffineY().toString(16) + "\n" +
                "parameters: " + getParams().toString();
        }
        return dump;
    }

}
