/*
 * Symmetric key object holding the format, algorithm name, key bytes, check value, algorithm tag
 * and storage index. The value constructor works out the tag from the algorithm name and the key
 * length in bits, and sets the index to -1 to mark the key as not stored. The index constructor
 * copies each field from the key the base API returns for that index. getEncoded falls back to the
 * index when there are no key bytes.
 */
package cn.torbenia.keys;

import cn.torbenia.baseapi.JCEProviderBase;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;

import javax.crypto.SecretKey;

/**
 * 密钥对象
 * */
public class TaSecretKey implements SecretKey {

	private static final long serialVersionUID = -3656870886618298658L;

	// 密钥存储的硬件无关的数据格式
	private String formate;

	// 密钥类型
	private String algName;

	// 密钥存储索引值
	private int storeIndex;

	// 密钥值
	private byte[] key;

	// 密钥校验值.
	private byte[] keycv;

	// 密钥算法标识
	private int algTag;

	/**
	 * 构造密钥对象
	 */
	public TaSecretKey(String format, String algName, byte[] key, byte[] cv) {
		this.formate = format;
		this.algName = algName;
		this.storeIndex = -1;
		this.key = key;
		this.keycv = cv;
		// The length is passed in bits: a 16-byte key gives 128. A null key throws here.
		this.algTag = JCEProviderBase.baseapi.getSymmAlgTag(algName, key.length * 8);
	}

	/**
	 * 构造密钥对象
	 */
	public TaSecretKey(String expKeyName, int index) {
		try {
			TaSecretKey sk = JCEProviderBase.baseapi.getSymmKey(expKeyName, index);
			this.formate = sk.getFormat();

			this.algName = sk.getAlgorithm();

			this.storeIndex = index;

			this.key = sk.getEncoded();

			this.keycv = sk.getKeycv();

			this.algTag = sk.getAlgTag();
		} catch (TAException e) {
			// A TAException from the lookup is rethrown unchecked, and only its message is kept.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * 获取密钥存储索引
	 */
	public int getStoreIndex() {
		return this.storeIndex;
	}

	/**
	 * 获取密钥算法
	 */
	@Override
	public String getAlgorithm() {
		return this.algName;
	}

	/**
	 * 获取密钥数据格式
	 */
	@Override
	public String getFormat() {
		return this.formate;
	}

	/**
	 * 获取密钥编码后的值
	 */
	@Override
	public byte[] getEncoded() {
		if (key != null) {
			return key;
		} else {
			// With no key bytes, a positive index is returned as bytes from Forms.int2bytes, while
			// index 0 or -1 yields null.
			if (this.storeIndex > 0) {
				return Forms.int2bytes(this.storeIndex);
			}

			return null;
		}
	}

	public byte[] getKeycv() {
		return keycv;
	}

	/**
	 * 获取密钥算法TAG
	 * 
	 * @return 密钥算法TAG
	 */
	public int getAlgTag() {
		return algTag;
	}
}
