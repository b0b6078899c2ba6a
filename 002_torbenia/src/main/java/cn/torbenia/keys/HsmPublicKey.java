/*
 * Public key handle for the HSM provider: it stores raw key data and, on request, turns it into an
 * X.509 SubjectPublicKeyInfo encoding. Keys come either from supplied bytes or, by index, from the
 * provider's base API. getEncoded chooses its path by algorithm name. SM2 points are wrapped with
 * the EC public key and SM2 curve identifiers; RSA data is read as a modulus and exponent and
 * re-encoded through the JCA RSA key factory; other algorithms get the stored bytes. getValue
 * returns the raw data in every case.
 */
package cn.torbenia.keys;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.torbenia.baseapi.JCEProviderBase;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.jce.provider.TassHsmProvider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;

/**
 * Hsm使用的公钥。
 * */
public class HsmPublicKey implements PublicKey {
	private static final long serialVersionUID = 2737804003575971111L;

	// 密钥类型
	private String algName;

	// 密钥存储的硬件无关的数据格式.
	private String format;

	// 密钥编码后的值.
	private byte[] value;

	// 密钥存储索引值
	private int storeIndex = -1;

	// 密钥对应加密算法长度
	private int strength = 0;

	/**
	 * 构造密钥对象。
	 * */
	public HsmPublicKey(String alg, byte[] value, String format, int strength) {
		this.algName = alg;
		this.value = value;
		this.format = format;
		// An index of -1 marks a key that is not tied to a storage slot.
		this.storeIndex = -1;
		this.strength = strength;
	}

	/**
	 * 构造密钥对象。
	 * */
	public HsmPublicKey(String alg, byte[] value, String format, int index, int len) {
		this.algName = alg.toUpperCase();
		this.value = value;
		this.format = format;
		this.storeIndex = index;
		this.strength = len;
	}

	/**
	 * 构造密钥对象，将上下文与密钥捆绑。
	 * */
	public HsmPublicKey(String alg, int index, int strength) {
		this.algName = alg;
		this.storeIndex = index;
		try {
			// Only the value is taken from the fetched key, so the format stays null for keys
			// built this way.
			this.value = TassHsmProvider.baseapi.getAsymmPublicKey(algName, storeIndex).value;
			this.storeIndex = index;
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
	 * 获取密钥对对应的加密算法长度
	 * */
	public int getStrength() {
		return this.strength;
	}

	@Override
	public String getAlgorithm() {
		return algName;
	}

	@Override
	public String getFormat() {
		return format;
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	public byte[] getEncoded() {

		// The comparison upper-cases the name, so "sm2" and "SM2" both take this branch.
		if (algName.toUpperCase().equals("SM2")) {

			ASN1EncodableVector ev1 = new ASN1EncodableVector();
			// The id-ecPublicKey algorithm identifier is followed by the SM2 named-curve
			// identifier as its parameter.
			ASN1ObjectIdentifier algorithmIdentifier = new ASN1ObjectIdentifier(
					"1.2.840.10045.2.1");
			ASN1ObjectIdentifier namedCurvesIdentifier = new ASN1ObjectIdentifier(
					"1.2.156.10197.1.301");
			ev1.add(algorithmIdentifier);
			ev1.add(namedCurvesIdentifier);

			DERSequence spec = new DERSequence(ev1);

			byte[] keybytes = null;
			// A 64-byte value is taken as bare X and Y coordinates of 32 bytes each, so the 0x04
			// uncompressed-point prefix is added to make 65 bytes.
			if (value.length == 64) {
				keybytes = new byte[65];
				keybytes[0] = 0x04;
				System.arraycopy(value, 0, keybytes, 1, 64);
			}

			// A 65-byte value is taken to carry its prefix already and is copied as is. Any other
			// length leaves keybytes null and ends in the exception below.
			if (value.length == 65) {
				keybytes = new byte[65];
				System.arraycopy(value, 0, keybytes, 0, 65);
			}

			if (keybytes != null) {
				DERBitString publicKey = new DERBitString(keybytes);

				ASN1EncodableVector ev2 = new ASN1EncodableVector();
				ev2.add(spec);
				ev2.add(publicKey);

				// The sequence of AlgorithmIdentifier and BIT STRING is parsed into a
				// SubjectPublicKeyInfo, whose DER encoding is returned.
				SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo
						.getInstance(new DERSequence(ev2));

				try {
					return pubInfo.getEncoded();
				} catch (IOException e) {
					throw new RuntimeException(e.getMessage());
				}
			}

			else {
				throw new RuntimeException("Abnormal length of keydata.");
			}

		} else if (algName.toUpperCase().equals("RSA")) {
			try {
				// The stored RSA value must be a DER SEQUENCE whose first two elements are
				// INTEGERs, modulus then exponent. Other content fails with an unchecked cast or
				// enumeration exception, which the catch clauses do not cover.
				ASN1InputStream seqinStr = new ASN1InputStream(value);
				ASN1Sequence seqs = (ASN1Sequence) seqinStr.readObject();
				seqinStr.close();
				Enumeration seqenums = seqs.getObjects();
				// toByteArray keeps a sign byte, so new BigInteger below rebuilds the same
				// positive value.
				byte[] modbyte = ((ASN1Integer) seqenums.nextElement()).getValue()
						.toByteArray();
				byte[] expbyte = ((ASN1Integer) seqenums.nextElement()).getValue()
						.toByteArray();

				RSAPublicKeySpec spec = new RSAPublicKeySpec(
						new BigInteger(modbyte), new BigInteger(expbyte));
				KeyFactory factory = KeyFactory.getInstance("RSA");
				// The key factory produces the standard X.509 encoding of the RSA key.
				return factory.generatePublic(spec).getEncoded();
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e.getMessage());
			} catch (InvalidKeySpecException e) {
				throw new RuntimeException(e.getMessage());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		} else {
			return value;
		}
	}

	/**
	 * 获取算法TAG
	 * 
	 * @return 算法的TAG
	 */
	public int getAlgTag() {
		// The tag is looked up on each call from the algorithm name, not stored.
		return JCEProviderBase.baseapi.getAsymmAlgTag(algName);
	}
}
