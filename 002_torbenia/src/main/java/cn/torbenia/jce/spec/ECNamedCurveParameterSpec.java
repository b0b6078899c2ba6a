package cn.torbenia.jce.spec;

import cn.torbenia.math.ec.ECCurve;
import cn.torbenia.math.ec.ECPoint;

import java.math.BigInteger;

/**
 * Adds only a curve name to the parent parameters; every constructor passes its curve values
 * through unchanged.
 */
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
