/*
 * Bouncy Castle EC domain parameters (curve, generator, order, optional cofactor and seed) tagged
 * with a curve name: each constructor passes the parameters to the superclass unchanged and keeps
 * the name for getName.
 */
package cn.torbenia.jce.spec;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.jce.spec.ECParameterSpec;

import java.math.BigInteger;

public class ECNamedCurveParameterSpec extends ECParameterSpec {

	private String name;

	public ECNamedCurveParameterSpec(String name, ECCurve curve, ECPoint g,
			BigInteger n) {
		super(curve, g, n);

		this.name = name;
	}

	public ECNamedCurveParameterSpec(String name, ECCurve curve, ECPoint g,
			BigInteger n, BigInteger h) {
		super(curve, g, n, h);

		this.name = name;
	}

	public ECNamedCurveParameterSpec(String name, ECCurve curve, ECPoint g,
			BigInteger n, BigInteger h, byte[] seed) {
		super(curve, g, n, h, seed);

		this.name = name;
	}

	public String getName() {
		return name;
	}

}
