/*
 * Builds a named java.security ECParameterSpec, converting Bouncy Castle curves and points into
 * their JCA equivalents when they are given in that form. convertCurve maps the field through
 * convertField and takes the a and b coefficients as integers. convertPoint normalizes a point
 * before its affine coordinates are read. Constructors that take no cofactor pass 1, and every
 * constructor keeps the name for getName.
 */
package cn.torbenia.jce.spec;

import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.field.FiniteField;
import org.bouncycastle.math.field.Polynomial;
import org.bouncycastle.math.field.PolynomialExtensionField;
import org.bouncycastle.util.Arrays;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class ECNamedCurveSpec extends java.security.spec.ECParameterSpec {

	private String name;

	private static EllipticCurve convertCurve(
			org.bouncycastle.math.ec.ECCurve curve, byte[] seed) {
		ECField field = convertField(curve.getField());
		BigInteger a = curve.getA().toBigInteger();
		BigInteger b = curve.getB().toBigInteger();

		return new EllipticCurve(field, a, b, seed);
	}

	private static ECField convertField(FiniteField field) {
		if (ECAlgorithms.isFpField(field)) {
			return new ECFieldFp(field.getCharacteristic());
		} else { // polynomial extension field (characteristic 2)
			PolynomialExtensionField gpField = (PolynomialExtensionField) field;
			Polynomial poly = gpField.getMinimalPolynomial();
			int[] exponents = poly.getExponentsPresent();
			// The exponents come in ascending order, so dropping the first (0) and the last (the
			// degree) leaves the middle terms, and reversing puts them in the descending order
			// ECFieldF2m expects. For example, x^163+x^7+x^6+x^3+1 gives {0,3,6,7,163}, then
			// {3,6,7}, then {7,6,3}.
			int[] ks = Arrays.reverse(Arrays.copyOfRange(exponents, 1,
					exponents.length - 1));

			return new ECFieldF2m(poly.getDegree(), ks);
		}
	}

	private static java.security.spec.ECPoint convertPoint(
			org.bouncycastle.math.ec.ECPoint point) {
		// Affine coordinates can only be read from a normalized point, and a projective point's
		// raw coordinates would give wrong x and y values.
		point = point.normalize();

		return new java.security.spec.ECPoint(point.getAffineXCoord()
				.toBigInteger(), point.getAffineYCoord().toBigInteger());
	}

	public ECNamedCurveSpec(String name, org.bouncycastle.math.ec.ECCurve curve,
			org.bouncycastle.math.ec.ECPoint g, BigInteger n) {
		super(convertCurve(curve, null), convertPoint(g), n, 1);

		this.name = name;
	}
	
	public ECNamedCurveSpec(String name, EllipticCurve curve,
			java.security.spec.ECPoint g, BigInteger n) {
		super(curve, g, n, 1);

		this.name = name;
	}

	public ECNamedCurveSpec(String name, org.bouncycastle.math.ec.ECCurve curve,
			org.bouncycastle.math.ec.ECPoint g, BigInteger n, BigInteger h) {
		// The cofactor is narrowed with intValue because the JCA parameter spec holds it as an
		// int.
		super(convertCurve(curve, null), convertPoint(g), n, h.intValue());

		this.name = name;
	}
	
	public ECNamedCurveSpec(String name, EllipticCurve curve,
			java.security.spec.ECPoint g, BigInteger n, BigInteger h) {
		super(curve, g, n, h.intValue());

		this.name = name;
	}

	public ECNamedCurveSpec(String name, org.bouncycastle.math.ec.ECCurve curve,
			org.bouncycastle.math.ec.ECPoint g, BigInteger n, BigInteger h, byte[] seed) {
		super(convertCurve(curve, seed), convertPoint(g), n, h.intValue());

		this.name = name;
	}

	public String getName() {
		return name;
	}

}
