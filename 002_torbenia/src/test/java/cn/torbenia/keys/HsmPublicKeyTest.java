/*
 * Tests how HsmPublicKey turns raw public key bytes into X.509 SubjectPublicKeyInfo encodings. An
 * SM2 point must encode the same way with or without its 0x04 prefix, whatever the case of the
 * algorithm name, and must carry the curve OID as parameters. A point of the wrong length must
 * throw. A PKCS#1 RSA key must come back equal through the JDK KeyFactory.
 */
package cn.torbenia.keys;

import static org.junit.Assert.*;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;

public class HsmPublicKeyTest {
	@Test
	public void sm2PointsBecomeSubjectPublicKeyInfo() {
		byte[] point = new byte[65];
		point[0] = 0x04;
		point[64] = 9;
		// The same point without its leading 0x04 byte is the 64 raw coordinate bytes, and it must
		// give a byte-identical encoding.
		byte[] xy = java.util.Arrays.copyOfRange(point, 1, 65);
		byte[] from65 = new HsmPublicKey("SM2", point, "X.509", 256).getEncoded();
		assertArrayEquals(from65, new HsmPublicKey("sm2", xy, "X.509", 256).getEncoded());
		SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(from65);
		assertEquals(new ASN1ObjectIdentifier("1.2.156.10197.1.301"), info.getAlgorithm().getParameters());
		assertArrayEquals(point, info.getPublicKeyData().getBytes());
		try {
			new HsmPublicKey("SM2", new byte[33], "X.509", 256).getEncoded();
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void rsaModulusAndExponentBecomeX509() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		RSAPublicKey pub = (RSAPublicKey) kpg.generateKeyPair().getPublic();
		// This is the PKCS#1 RSAPublicKey SEQUENCE of modulus and exponent, passed with the format
		// "DER" and expected back wrapped as X.509.
		byte[] der = new org.bouncycastle.asn1.pkcs.RSAPublicKey(pub.getModulus(), pub.getPublicExponent()).getEncoded();
		byte[] x509 = new HsmPublicKey("RSA", der, "DER", 1024).getEncoded();
		assertEquals(pub, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509)));
	}
}
