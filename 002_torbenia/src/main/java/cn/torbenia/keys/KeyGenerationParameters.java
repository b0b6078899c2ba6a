package cn.torbenia.keys;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * 密钥生成参数类
 * */
public class KeyGenerationParameters implements AlgorithmParameterSpec {

	/**
	 * Each constructor sets either the algorithm name or the random source, and the other stays
	 * null. Only random can be set later; algName has no setter.
	 */
	private String algName = null;
	private SecureRandom random = null;
	private int strength;

	/**
	 * 构造密钥生成参数
	 * 
	 * @param random
	 *            密钥生成程序的安全的随机源
	 * @param strength
	 *            密钥生成算法对应的长度
	 */
	public KeyGenerationParameters(SecureRandom random, int strength) {
		this.random = random;
		// The strength is stored as given, with no range check here.
		this.strength = strength;
	}

	/**
	 * 构造密钥生成参数
	 * 
	 * @param algorithm
	 *            密钥生成算法名称
	 * @param strength
	 *            密钥生成算法对应的长度
	 */
	public KeyGenerationParameters(String algorithm, int strength) {
		this.algName = algorithm;
		this.strength = strength;
	}

	/**
	 * 设置密钥生成程序的安全的随机源
	 */
	public void setRandom(SecureRandom random) {
		this.random = random;
	}

	/**
	 * 获得密钥生成程序的安全的随机源
	 * 
	 * @return the random byte source.
	 */
	public SecureRandom getRandom() {
		return random;
	}

	/**
	 * 获得密钥生成算法名称
	 */
	public String getAlgName() {
		return algName;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}

	public int getStrength() {
		return strength;
	}
}
