/*
 * Runs HardLib against one HsmStub server that is started once for the whole class, so every test
 * shares that server and the single HardLib built from inline configuration text. Most tests pair
 * a call with its inverse or with a second route to the same result (derive then store, encrypt
 * then decrypt, sign then verify, export then import) and compare the outputs rather than fixed
 * values. refusedLocally reads the server's served count before and after a call to show that
 * HardLib rejects a bad argument without sending anything.
 */
package cn.torbenia.baseapi.DemoDeviceType;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.duty.Session;
import cn.torbenia.duty.drivers.DemoDeviceType;
import cn.torbenia.duty.drivers.DemoDeviceType.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import hsmstub.HsmStub;

public class HardLibTest {
	/**
	 * DEK is passed in every symmetric call, so results reached by different routes stay
	 * comparable; ZMK is used only in the derive calls.
	 */
	static final int DEK = 0x00A, ZMK = 0x000;
	static final String FACTOR = "00112233445566778899AABBCCDDEEFF";
	static final String IV = "000102030405060708090A0B0C0D0E0F";
	static HsmStub stub;
	static HardLib lib;

	@BeforeClass
	public static void start() throws Exception {
		stub = new HsmStub(0, 0, 0, false);
		// The braces mark inline configuration text rather than a file path; ifHeart=no starts no
		// monitor thread, as CommunicationTest checks.
		lib = HardLib.getInstance("{[HOST1];hsmModel=DemoDeviceType;host=127.0.0.1;port=" + stub.getPort()
				+ ";linkNum=3;ifHeart=no}");
	}

	/** Runs a call that must be refused before anything is sent. */
	static void refusedLocally(Call call) throws Exception {
		int before = stub.served();
		// Only a TAException counts as a refusal; any other exception escapes and fails the test.
		try {
			call.run();
			fail();
		} catch (TAException e) {
		}
		// An unchanged served count shows the argument check ran before any request was sent.
		assertEquals(before, stub.served());
	}

	interface Call {
		void run() throws Exception;
	}

	@Test
	public void deviceInfoAndSerial() throws Exception {
		String info = lib.getDeviceInfo();
		// The info string ends in "SN" and the server's port padded to ten digits, e.g. port 40123
		// gives "SN0000040123".
		assertEquals(String.format("STAND-IN HSM V1.0 SN%010d", stub.getPort()), info);
		DemoDeviceType driver = new DemoDeviceType();
		driver.setMsgHead(0);
		driver.setMsgTail(0);
		// A second driver, with no message head or tail, asks for the serial directly; it must
		// equal the last 12 characters of the info string, which are "SN" plus the ten digits.
		driver.initalize("127.0.0.1", stub.getPort(), "TCP", null, 2000, 1, "no");
		assertEquals(info.substring(info.length() - 12), driver.getSerial());
		driver.finalize();
	}

	@Test
	public void randomOfTheLengthAsked() throws Exception {
		byte[] a = lib.generateRandom(24), b = lib.generateRandom(24);
		assertEquals(24, a.length);
		// The two 24-byte draws must differ, so each call returns new bytes; a negative length is
		// refused before sending.
		assertFalse(Arrays.equals(a, b));
		refusedLocally(() -> lib.generateRandom(-1));

		// The session overload sends the same request over the session's own connection and must
		// also honour the length.
		Session session = lib.openSession();
		assertEquals(10, lib.generateRandom(session, 10).length);
		lib.closeSession(session);
	}

	@Test
	public void derivedKeysFollowTheFactorAndCanBeStored() throws Exception {
		// The result is a pair: the tag 'X' followed by 32 hex digits, and a 16-character string.
		// The same factor must give the same pair, and replacing every '0' in the factor must
		// change the key.
		String[] k = lib.deriveSymmKey(ZMK, 1, DEK, 'X', 1, null, FACTOR, 0, null);
		assertTrue(k[0].matches("X[0-9A-F]{32}"));
		assertEquals(16, k[1].length());
		assertArrayEquals(k, lib.deriveSymmKey(ZMK, 1, DEK, 'X', 1, null, FACTOR, 0, null));
		assertNotEquals(k[0], lib.deriveSymmKey(ZMK, 1, DEK, 'X', 1, null, FACTOR.replace('0', '1'), 0, null)[0]);

		byte[] data = "stored at twenty".getBytes();
		// Passing index 20 (with "T1") or index 21 also stores the derived key but returns the
		// same pair. Encrypting by index 21, by the key string k[0] or by index 20 must then give
		// one ciphertext.
		assertArrayEquals(k, lib.deriveSymmKey(ZMK, 1, DEK, 'X', 1, null, FACTOR, 20, "T1"));
		assertArrayEquals(k, lib.deriveSymmKey(ZMK, 1, DEK, 'X', 1, null, FACTOR, 21, null));
		byte[] byIndex = lib.symmEncryptData(0, DEK, 21, null, 0, null, 0, null, data);
		assertArrayEquals(byIndex, lib.symmEncryptData(0, DEK, k[0], null, 0, null, 0, null, data));
		assertArrayEquals(byIndex, lib.symmEncryptData(0, DEK, 20, null, 0, null, 0, null, data));

		// A factor of 34 hex digits instead of 32 must be refused before sending.
		refusedLocally(() -> lib.deriveSymmKey(ZMK, 1, DEK, 'X', 1, null, FACTOR + "00", 0, null));
	}

	@Test
	public void encryptThenDecryptInEcbAndCbc() throws Exception {
		byte[] data = "Seventeen bytes!!".getBytes();
		// With 1 in that position, the 17 bytes come back as 32, two 16-byte blocks, and
		// decrypting with the same arguments returns the original 17 bytes.
		byte[] ecb = lib.symmEncryptData(0, DEK, 2, null, 0, null, 1, null, data);
		assertEquals(32, ecb.length);
		assertArrayEquals(data, lib.symmDecryptData(0, DEK, 2, null, 0, null, 1, null, ecb));
		// With mode 1 the call takes the factor and the IV. The same call without them, below,
		// must be refused locally, and its output must differ from the ECB output.
		byte[] cbc = lib.symmEncryptData(1, DEK, 2, FACTOR, 0, null, 1, IV, data);
		assertArrayEquals(data, lib.symmDecryptData(1, DEK, 2, FACTOR, 0, null, 1, IV, cbc));
		assertFalse(Arrays.equals(ecb, cbc));
		refusedLocally(() -> lib.symmEncryptData(1, DEK, 2, null, 0, null, 1, null, data));
	}

	@Test
	public void macLengthFollowsTheFlag() throws Exception {
		byte[] data = "message to authenticate".getBytes();
		// Flag 0x00 yields a 16-character MAC and flag 0x08 its first 8 characters; different data
		// must change the MAC.
		String mac = lib.symmCalculateMac(0, 0x00, DEK, 3, null, 0, null, 1, IV, data);
		assertEquals(16, mac.length());
		assertEquals(mac.substring(0, 8), lib.symmCalculateMac(0, 0x08, DEK, 3, null, 0, null, 1, IV, data));
		assertNotEquals(mac, lib.symmCalculateMac(0, 0x00, DEK, 3, null, 0, null, 1, IV, "other data".getBytes()));
	}

	@Test
	public void signThenVerify() throws Exception {
		byte[] hash = Hex.decode("A9993E364706816ABA3E25717850C26C9CD0D89D");
		// Signs with index 4 and verifies. Flipping one bit of the hash must make verification
		// fail, and index 65 is refused before sending.
		byte[] sig = lib.rsaGenerateSignature(4, 1, 1, hash);
		assertTrue(lib.rsaVerifySignature(4, 1, 1, hash, sig));
		hash[0] ^= 1;
		assertFalse(lib.rsaVerifySignature(4, 1, 1, hash, sig));
		refusedLocally(() -> lib.rsaGenerateSignature(65, 1, 1, new byte[20]));
	}

	@Test
	public void rsaEncryptThenDecrypt() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		// The public key is re-encoded through Bouncy Castle as a bare PKCS#1 RSAPublicKey
		// structure, while the private key goes in as the PKCS#8 bytes that getEncoded returns.
		byte[] pubDer = new org.bouncycastle.asn1.pkcs.RSAPublicKey(pub.getModulus(), pub.getPublicExponent()).getEncoded();
		byte[] data = "secret".getBytes();
		byte[] enc = lib.rsaEncryptData(pubDer, 1, data);
		// A 1024-bit modulus always gives 128 bytes, whatever the data length.
		assertEquals(128, enc.length);
		assertArrayEquals(data, lib.rsaDecryptData(kp.getPrivate().getEncoded(), 1, enc));
		// The same round trip using index 5 instead of key bytes.
		assertArrayEquals(data, lib.rsaDecryptData(5, 1, lib.rsaEncryptData(5, 1, data)));
	}

	@Test
	public void exportThenImportUnderRsa() throws Exception {
		// Exports the key at index 7 under RSA index 6, giving a ciphertext and the string cv. It
		// imports them back and checks that the imported key string encrypts exactly as index 7
		// does.
		Object[] exported = lib.rsaExportSymmKey(6, null, null, 1, DEK, 7, null);
		byte[] cipher = (byte[]) exported[0];
		String cv = (String) exported[1];
		String[] imported = lib.rsaImportSymmKey(6, 1, DEK, 'X', 0, null, cv, cipher);
		assertEquals(cv, imported[1]);
		byte[] data = "sixteen bytes!!!".getBytes();
		assertArrayEquals(lib.symmEncryptData(0, DEK, 7, null, 0, null, 0, null, data),
				lib.symmEncryptData(0, DEK, imported[0], null, 0, null, 0, null, data));
		try {
			// A cv that does not match must make the device answer with error 84, and that code
			// reaches the exception message.
			lib.rsaImportSymmKey(6, 1, DEK, 'X', 0, null, "1234567890ABCDEF", cipher);
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Error [84]"));
		}
	}

	@Test
	public void newMethodExchangesNc() throws Exception {
		int before = stub.served();
		// newMethod must cost exactly one request to the server.
		lib.newMethod(0, null);
		assertEquals(before + 1, stub.served());
	}

	@Test
	public void deviceErrorCodesReachTheCaller() throws Exception {
		try {
			// Index 2000 makes the server answer with error 45, and the code and its text arrive
			// unchanged in the TAException message.
			lib.symmEncryptData(0, DEK, 2000, null, 0, null, 1, null, new byte[16]);
			fail();
		} catch (TAException e) {
			assertEquals("Failed. Error [45] ,密钥不存在", e.getMessage());
		}
		// ErrorCodes has no entry for 44. Logging with that null code must not throw, and a
		// TAException built with it keeps only its own message.
		assertNull(ErrorCodes.getInstance(44));
		lib.log.error(ErrorCodes.getInstance(44), "Failed.");
		assertEquals("Failed.", new TAException(ErrorCodes.getInstance(44), "Failed.").getMessage());
	}
}
