/*
 * Keeps symmetric keys in slots 1 to 2048 and RSA key pairs in slots 1 to 64, all in memory, with
 * slots 1 to 8 of each filled at construction. It answers text command bodies: answer splits off
 * the 2-character code, run dispatches on it, and each handler reads its fields in order through
 * Fields. A Fail becomes the reply code plus its two-digit status, and any other RuntimeException
 * becomes status 15. Because answer is synchronized, concurrent callers change the key slots one
 * at a time.
 */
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
		case "KJ":
			return deriveKey(f);
		case "S3":
		case "S4":
			return crypt(f, code.equals("S3"));
		case "S0":
			return mac(f);
		case "EW":
			return sign(f);
		case "EY":
			return verify(f);
		case "3A":
		case "3B":
			return rsaCrypt(f, code.equals("3A"));
		case "TV":
			return exportKey(f);
		case "TW":
			return importKey(f);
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

	/* ---- DemoDeviceType ---- */

	/** Hex digits a key given by string carries after its scheme letter. */
	static int hexLength(char letter) {
		switch (letter) {
		case 'N': return 64;
		case 'T':
		case 'Y': return 48;
		case 'Z': return 16;
		default: return 32;
		}
	}

	/** A symmetric key: K and 4 digits for a stored one, else a scheme letter and its hex. */
	private byte[] symmKey(Fields f) {
		char c = f.peek();
		f.take(1);
		if (c == 'K') {
			int index = f.dec(4);
			if (index < 1 || index > 2048)
				throw new Fail(55);
			if (symmKeys[index] == null)
				throw new Fail(45);
			return symmKeys[index];
		}
		return unhex(f.take(hexLength(c)));
	}

	/** The same key and factor give the same key; len bytes long. */
	static byte[] derive(byte[] key, String factor, int len) {
		try {
			javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA256");
			hmac.init(new SecretKeySpec(key, "HmacSHA256"));
			return java.util.Arrays.copyOf(hmac.doFinal(bytes(factor)), len);
		} catch (Exception e) {
			throw new Fail(42);
		}
	}

	/** An optional K%04d + %02d tag length + tag: the index to store at, or 0. */
	private static int storeIndex(Fields f) {
		if (f.peek() != 'K')
			return 0;
		f.take(1);
		int index = f.dec(4);
		f.take(f.dec(2));
		if (index < 1 || index > 2048)
			throw new Fail(55);
		return index;
	}

	private String deriveKey(Fields f) {
		f.hex(3);
		byte[] src = symmKey(f);
		f.hex(3);
		char letter = f.take(1).charAt(0);
		int flag = f.hex(1);
		String iv = flag == 5 ? f.take(32) : "";
		int count = f.hex(2);
		int width = flag == 0 || flag == 4 ? 16 : flag == 2 ? 64 : 32;
		byte[] key = derive(src, iv + f.take(count * width), letter == 'N' ? 32 : 16);
		int index = storeIndex(f);
		if (index > 0)
			symmKeys[index] = key;
		return letter + hex(key) + cv(key);
	}

	/** Key type, key and factor count and blocks: the key, derived by the factor when there is one. */
	private byte[] derivedKey(Fields f) {
		f.hex(3);
		byte[] key = symmKey(f);
		String factor = f.take(f.hex(2) * 32);
		return factor.isEmpty() ? key : derive(key, factor, key.length);
	}

	/** The working key of S3, S4 and S0, then the session flag and factor. */
	private byte[] workingKey(Fields f) {
		byte[] key = derivedKey(f);
		int sessionFlag = f.hex(2);
		f.take(sessionFlag == 1 ? 16 : sessionFlag == 2 || sessionFlag == 5 ? 32 : 0);
		return key;
	}

	private static final String[] MODES = { "ECB", "CBC", "CFB", "OFB" };

	private String crypt(Fields f, boolean encrypt) {
		int mode = f.hex(2);
		if (mode > 3)
			throw new Fail(3);
		byte[] key = workingKey(f);
		int padding = f.hex(2);
		if (padding > 1)
			throw new Fail(39);
		byte[] data = bytes(f.take(f.hex(4)));
		byte[] iv = unhex(f.rest());
		int block = key.length == 8 ? 8 : 16;
		if (mode > 0 && iv.length != block)
			throw new Fail(15);
		if (encrypt && padding == 1)
			data = pad(data, block, (byte) (block - data.length % block), true);
		byte[] out = crypt(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, MODES[mode], data, iv);
		if (!encrypt && padding == 1) {
			int n = out.length == 0 ? 0 : out[out.length - 1] & 0xFF;
			if (n < 1 || n > block || n > out.length)
				throw new Fail(70);
			out = java.util.Arrays.copyOf(out, out.length - n);
		}
		return String.format("%04X", out.length) + latin1(out);
	}

	/** Pads to whole blocks with the byte given; always a block more when always is set. */
	static byte[] pad(byte[] data, int block, byte with, boolean always) {
		int n = always ? block - data.length % block : (block - data.length % block) % block;
		byte[] out = java.util.Arrays.copyOf(data, data.length + n);
		java.util.Arrays.fill(out, data.length, out.length, with);
		return out;
	}

	private String mac(Fields f) {
		f.hex(2);
		int flag = f.hex(2);
		byte[] key = workingKey(f);
		int padding = f.hex(2);
		if (padding > 1)
			throw new Fail(39);
		byte[] data = bytes(f.take(f.dec(4)));
		int block = key.length == 8 ? 8 : 16;
		byte[] iv = unhex(f.rest());
		if (iv.length == 0)
			iv = new byte[block];
		data = padding == 1 ? pad(data, block, (byte) (block - data.length % block), true)
				: pad(data, block, (byte) 0, data.length == 0);
		byte[] out = crypt(Cipher.ENCRYPT_MODE, key, "CBC", data, iv);
		String last = hex(java.util.Arrays.copyOfRange(out, out.length - block, out.length));
		int len = (flag & 0x0F) == 0 ? 16 : flag & 0x0F;
		return last.substring(0, Math.min(len, last.length()));
	}

	/** K%04d for a stored RSA key, or K9999 + %04d length + the key itself. */
	private KeyPair rsaKey(Fields f, boolean isPrivate) {
		f.take(1);
		int index = f.dec(4);
		if (index == 9999) {
			byte[] der = bytes(f.take(f.dec(4)));
			return isPrivate ? rsaFromPkcs8(der) : new KeyPair(rsaPublic(der), null);
		}
		return storedRsa(index);
	}

	private KeyPair storedRsa(int index) {
		if (index < 1 || index > 64)
			throw new Fail(55);
		if (rsaKeys[index] == null)
			throw new Fail(45);
		return rsaKeys[index];
	}

	/** Reads a DER element's header at p: {content start, content length}. */
	static int[] der(byte[] b, int p) {
		int len = b[p + 1] & 0xFF, start = p + 2;
		if (len > 0x80) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (b[start + i] & 0xFF);
			start += n;
		}
		return new int[] { start, len };
	}

	/** The DER SEQUENCE of modulus and exponent. */
	static PublicKey rsaPublic(byte[] der) {
		try {
			int[] seq = der(der, 0);
			int[] n = der(der, seq[0]);
			int[] e = der(der, n[0] + n[1]);
			BigInteger mod = new BigInteger(java.util.Arrays.copyOfRange(der, n[0], n[0] + n[1]));
			BigInteger exp = new BigInteger(java.util.Arrays.copyOfRange(der, e[0], e[0] + e[1]));
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(mod, exp));
		} catch (Exception ex) {
			throw new Fail(57);
		}
	}

	static byte[] rsa(int op, java.security.Key key, String padding, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/" + padding);
			c.init(op, key);
			return c.doFinal(data);
		} catch (Exception e) {
			throw new Fail(42);
		}
	}

	private String sign(Fields f) {
		f.dec(2);
		f.take(2);
		int padding = f.dec(2);
		byte[] hash = bytes(f.take(f.dec(4)));
		f.take(1);
		PrivateKey key = rsaKey(f, true).getPrivate();
		byte[] sig;
		if (padding == 1) {
			try {
				java.security.Signature s = java.security.Signature.getInstance("NONEwithRSA");
				s.initSign(key);
				s.update(hash);
				sig = s.sign();
			} catch (Exception e) {
				throw new Fail(42);
			}
		} else {
			sig = rsa(Cipher.ENCRYPT_MODE, key, "NoPadding", hash);
		}
		return String.format("%04d", sig.length) + latin1(sig);
	}

	private String verify(Fields f) {
		f.dec(2);
		f.take(2);
		int padding = f.dec(2);
		byte[] sig = bytes(f.take(f.dec(4)));
		f.take(1);
		byte[] hash = bytes(f.take(f.dec(4)));
		f.take(1);
		PublicKey key = rsaKey(f, false).getPublic();
		boolean ok;
		try {
			if (padding == 1) {
				java.security.Signature s = java.security.Signature.getInstance("NONEwithRSA");
				s.initVerify(key);
				s.update(hash);
				ok = s.verify(sig);
			} else {
				ok = new BigInteger(1, rsa(Cipher.DECRYPT_MODE, key, "NoPadding", sig)).equals(new BigInteger(1, hash));
			}
		} catch (Exception e) {
			ok = false;
		}
		if (!ok)
			throw new Fail(1);
		return "";
	}

	private String rsaCrypt(Fields f, boolean encrypt) {
		f.take(2);
		String padding = f.dec(2) == 1 ? "PKCS1Padding" : "NoPadding";
		byte[] data = bytes(f.take(f.dec(4)));
		f.take(1);
		KeyPair kp = rsaKey(f, !encrypt);
		byte[] out = encrypt ? rsa(Cipher.ENCRYPT_MODE, kp.getPublic(), padding, data)
				: rsa(Cipher.DECRYPT_MODE, kp.getPrivate(), padding, data);
		return String.format("%04d", out.length) + latin1(out);
	}

	private String exportKey(Fields f) {
		f.dec(2);
		byte[] key = derivedKey(f);
		PublicKey pub;
		f.take(1);
		int index = f.dec(4);
		if (index == 9999) {
			byte[] rest = bytes(f.s.substring(f.p));
			int[] h = der(rest, 0);
			pub = rsaPublic(java.util.Arrays.copyOf(rest, h[0] + h[1]));
		} else {
			pub = storedRsa(index).getPublic();
		}
		byte[] enc = rsa(Cipher.ENCRYPT_MODE, pub, "PKCS1Padding", key);
		return String.format("%04X", enc.length) + latin1(enc) + cv(key);
	}

	private String importKey(Fields f) {
		f.dec(2);
		f.hex(3);
		char letter = f.take(1).charAt(0);
		int index = storeIndex(f);
		String givenCv = f.take(16).replaceAll("0+$", "");
		byte[] enc = bytes(f.take(f.hex(4)));
		byte[] key = rsa(Cipher.DECRYPT_MODE, rsaKey(f, true).getPrivate(), "PKCS1Padding", enc);
		String cv = cv(key);
		if (!cv.startsWith(givenCv))
			throw new Fail(84);
		if (index > 0)
			symmKeys[index] = key;
		return letter + hex(key) + cv;
	}
}
