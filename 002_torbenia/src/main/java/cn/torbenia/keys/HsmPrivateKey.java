/*
 * Private key handle for the HSM provider, carrying the algorithm name, format, encoded value, key
 * length and a storage index. It is built either from values already at hand or by fetching the
 * key at an index through the provider's base API, and a TAException from that fetch is rethrown
 * as a RuntimeException. getAlgTag asks the base API for the tag that matches the algorithm name.
 */
package cn.torbenia.keys;

import cn.torbenia.baseapi.JCEProviderBase;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.jce.provider.TassHsmProvider;

import java.security.PrivateKey;

/**
 * Hsm使用的私钥。
 * */
public class HsmPrivateKey implements PrivateKey {
	private static final long serialVersionUID = -1001708343201604053L;

	// 密钥类型
	private String algName;

	// 密钥存储的硬件无关的数据格式.
	private String format;

	// 密钥编码后的值
	private byte[] value;

	private int strength = 0;

	// 密钥存储索引值
	private int storeIndex = -1;

	/**
	 * 构造密钥对象。
	 * */
	public HsmPrivateKey(String alg, byte[] value, String format, int index,
			int strength) {
		// The algorithm and format are upper-cased here, while the index constructor keeps the
		// algorithm name exactly as given.
		this.algName = alg.toUpperCase();
		this.value = value;
		this.format = format.toUpperCase();
		this.storeIndex = index;
		this.strength = strength;
	}

	/**
	 * 构造密钥对象，将上下文与密钥捆绑。
	 * */
	public HsmPrivateKey(String alg, int index, int strength) {
		this.algName = alg;
		this.storeIndex = index;
		HsmPrivateKey sk;
		try {
			// Only the encoded value and format are copied from the fetched key, and the strength
			// comes from the caller.
			sk = TassHsmProvider.baseapi.getAsymmPrivateKey(algName, storeIndex);
			this.value = sk.getEncoded();
			this.storeIndex = index;
			this.format = sk.getFormat();
		} catch (TAException e) {
			throw new RuntimeException(e.getMessage());
		}
		this.strength = strength;
	}

	/**
	 * 获取密钥对索引值
	 * */
	public int getStoreIndex() {
		return this.storeIndex;
	}

	/**
	 * 获取密钥对应加密算法长度
	 * */
	public int getStrength() {
		return this.strength;
	}

	@Override
	public String getAlgorithm() {
		return this.algName;
	}

	@Override
	public String getFormat() {
		return this.format;
	}

	@Override
	public byte[] getEncoded() {
		// The stored array itself is returned, so changes the caller makes to it reach this key.
		return this.value;
	}

	/**
	 * 获取算法TAG
	 * 
	 * @return 算法的TAG
	 */
	public int getAlgTag() {
		return JCEProviderBase.baseapi.getAsymmAlgTag(algName);
	}

}
