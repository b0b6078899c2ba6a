package cn.torbenia.jce.spec;

/**
 * Exposes Bouncy Castle's RepeatedSecretKeySpec, passing the algorithm name to the superclass.
 */
public class RepeatedSecretKeySpec extends
		org.bouncycastle.jcajce.spec.RepeatedSecretKeySpec {

	private String algorithm;

	public RepeatedSecretKeySpec(String algorithm) {
		super(algorithm);
	}
}
