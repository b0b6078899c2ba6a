package cn.torbenia.jce.spec;

/**
 * Exposes the Bouncy Castle GOST 28147 parameter spec under this package: each constructor
 * forwards an S-box, given as bytes or by name, plus an optional IV.
 */
public class GOST28147ParameterSpec extends org.bouncycastle.jcajce.spec.GOST28147ParameterSpec {

	public GOST28147ParameterSpec(byte[] sBox) {
		super(sBox);
	}

	public GOST28147ParameterSpec(byte[] sBox, byte[] iv) {
		super(sBox, iv);
	}

	public GOST28147ParameterSpec(String sBoxName) {
		super(sBoxName);
	}

	public GOST28147ParameterSpec(String sBoxName, byte[] iv) {
		super(sBoxName, iv);
	}
}
