package hsmstub;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in device's keys and commands: each body is a 2-character command code and its
 * fields; each answer is the reply code (second character raised by one), two digits of status
 * and the result. Keys are held in the clear; a key given by string is its own hex.
 */
public class Device {
	static final SecureRandom RANDOM = new SecureRandom();
	private final String serial;
	private final byte[][] symmKeys = new byte[2049][];
	private final KeyPair[] rsaKeys = new KeyPair[65];

	/** A status other than 00; the answer carries its code. */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status) {
			super(null, null, false, false);
			this.status = status;
		}
	}

	/** Reads a body's fields in order; bytes are chars (ISO-8859-1). */
	static class Fields {
		final String s;
		int p;

		Fields(String s, int p) {
			this.s = s;
			this.p = p;
		}

		String take(int n) {
			if (n < 0 || p + n > s.length())
				throw new Fail(15);
			p += n;
			return s.substring(p - n, p);
		}

		int dec(int n) {
			return parse(take(n), 10);
		}

		int hex(int n) {
			return parse(take(n), 16);
		}

		private static int parse(String t, int radix) {
			try {
				return Integer.parseInt(t, radix);
			} catch (NumberFormatException e) {
				throw new Fail(15);
			}
		}

		boolean more() {
			return p < s.length();
		}

		char peek() {
			return more() ? s.charAt(p) : 0;
		}

		String rest() {
			return take(s.length() - p);
		}
	}

	public Device(String serial) {
		this.serial = serial;
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(1024, RANDOM);
			for (int i = 1; i <= 8; i++) {
				symmKeys[i] = random(16);
				rsaKeys[i] = kpg.generateKeyPair();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	static String latin1(byte[] b) {
		return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	static byte[] bytes(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	static byte[] unhex(String h) {
		if (h.length() % 2 != 0)
			throw new Fail(15);
		byte[] b = new byte[h.length() / 2];
		try {
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		} catch (NumberFormatException e) {
			throw new Fail(15);
		}
		return b;
	}

	/** The hex of the first 8 bytes of a zero block encrypted under the key. */
	static String cv(byte[] key) {
		return hex(java.util.Arrays.copyOf(crypt(Cipher.ENCRYPT_MODE, key, "ECB", new byte[key.length == 8 ? 8 : 16], null), 8));
	}

	/** DES for 8-byte keys, AES for 16, 24 and 32; data padded by the caller. */
	static byte[] crypt(int op, byte[] key, String mode, byte[] data, byte[] iv) {
		String alg = key.length == 8 ? "DES" : "AES";
		if (key.length != 8 && key.length != 16 && key.length != 24 && key.length != 32)
			throw new Fail(2);
		try {
			Cipher c = Cipher.getInstance(alg + "/" + mode + "/NoPadding");
			if (mode.equals("ECB"))
				c.init(op, new SecretKeySpec(key, alg));
			else
				c.init(op, new SecretKeySpec(key, alg), new javax.crypto.spec.IvParameterSpec(iv));
			return c.doFinal(data);
		} catch (Fail f) {
			throw f;
		} catch (Exception e) {
			throw new Fail(15);
		}
	}

	static KeyPair rsaFromPkcs8(byte[] der) {
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(der));
			RSAPrivateCrtKey crt = (RSAPrivateCrtKey) priv;
			PublicKey pub = kf.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
			return new KeyPair(pub, priv);
		} catch (Exception e) {
			throw new Fail(15);
		}
	}

	/** Answers one body. */
	public synchronized String answer(String body) {
		if (body.length() < 2)
			return "ZZ15";
		String code = body.substring(0, 2);
		String reply = "" + code.charAt(0) + (char) (code.charAt(1) + 1);
		try {
			return reply + "00" + run(code, new Fields(body, 2));
		} catch (Fail f) {
			return reply + String.format("%02d", f.status);
		} catch (RuntimeException e) {
			return reply + "15";
		}
	}

	private String run(String code, Fields f) {
		switch (code) {
		case "NC":
			return "STAND-IN HSM V1.0 " + serial;
		case "CR":
		case "1M":
			return latin1(random(f.dec(4)));
		case "1B":
			return backup(f);
		case "2B":
			return restore(f);
		default:
			throw new Fail(1);
		}
	}

	/** SJY42A_IC backup: 00 a symmetric key (status 21 when empty), 01 an RSA key (51). */
	private String backup(Fields f) {
		boolean rsa = f.take(2).equals("01");
		int index = f.dec(4);
		if (rsa) {
			KeyPair kp = index >= 1 && index <= 64 ? rsaKeys[index] : null;
			if (kp == null)
				throw new Fail(51);
			byte[] der = kp.getPrivate().getEncoded();
			return String.format("%04d", der.length) + latin1(der);
		}
		byte[] key = index >= 1 && index <= 2048 ? symmKeys[index] : null;
		if (key == null)
			throw new Fail(21);
		return hex(key) + cv(key);
	}

	/** SJY42A_IC restore: 00 key hex and CV (status 22 when the CV is not its CV), 01 RSA key. */
	private String restore(Fields f) {
		boolean rsa = f.take(2).equals("01");
		int index = f.dec(4);
		if (rsa) {
			if (index < 1 || index > 64)
				throw new Fail(50);
			rsaKeys[index] = rsaFromPkcs8(bytes(f.take(f.dec(4))));
			return "";
		}
		if (index < 1 || index > 2048)
			throw new Fail(20);
		String rest = f.rest();
		if (rest.length() <= 16)
			throw new Fail(15);
		byte[] key = unhex(rest.substring(0, rest.length() - 16));
		if (!cv(key).equals(rest.substring(rest.length() - 16)))
			throw new Fail(22);
		symmKeys[index] = key;
		return "";
	}
}
