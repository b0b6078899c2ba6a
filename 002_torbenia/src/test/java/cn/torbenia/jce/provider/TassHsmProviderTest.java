/*
 * Compares the TASS provider's AES ciphers with SunJCE and with HardLib calls on the same stored
 * key, and checks that Cipher.getInstance refuses an unsupported mode or padding. It also checks
 * that JCEProviderBase loads the model's implementation once and keeps nothing when loading fails.
 * capture redirects System.out to read what ProviderTest.main and the loader print, and restores
 * it in finally even when the call throws.
 */
package cn.torbenia.jce.provider;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.baseapi.JCEProviderBase;
import cn.torbenia.baseapi.DemoDeviceType.HardLib;
import cn.torbenia.keys.HsmPrivateKey;
import cn.torbenia.keys.TaSecretKey;
import cn.torbenia.tests.ProviderTest;
import hsmstub.HsmStub;

/** tassjce.ini names the device at 127.0.0.1:8018, where these tests start the stand-in unless one runs there. */
public class TassHsmProviderTest {
	static final byte[] IV = "8765432187654321".getBytes();
	static HsmStub stub;

	@BeforeClass
	public static void start() throws Exception {
		try {
			// The port is fixed by configuration, so a BindException leaves stub null, and the
			// restart part of the last test is then skipped.
			stub = new HsmStub(8018, 0, 0, false);
		} catch (BindException e) { // the README's stand-in already listens there
		}
	}

	static String capture(Runnable r) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream o = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			r.run();
		} finally {
			System.setOut(o);
		}
		return out.toString();
	}

	@Test
	public void programPrintsWhatTheJdkGives() throws Exception {
		// The last line ProviderTest.main prints must equal SunJCE's hex output, computed here for
		// the same key, IV and message.
		String printed = capture(() -> ProviderTest.main(new String[0]));
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(IV));
		String expected = Hex.toHexString(jdk.doFinal("Test Message".getBytes()));
		assertTrue(printed, printed.endsWith(expected + System.lineSeparator()));
	}

	@Test
	public void cipherDecryptsEcbNeedsNoIvAndStoredKeysWork() throws Exception {
		Security.addProvider(new TassHsmProvider());
		SecretKeySpec key = new SecretKeySpec(Hex.decode("00CF3BA3E3CC6CC2887CA4115725F521"), "AES");
		// The same Cipher object, re-initialised with the same IV, must decrypt what it encrypted.
		Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding", "TASS");
		c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
		byte[] enc = c.doFinal("round trip".getBytes());
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
		assertEquals("round trip", new String(c.doFinal(enc)));

		// ECB with NoPadding is initialised without an IV, and its output for one 16-byte block
		// must match SunJCE under the same key.
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", "TASS");
		ecb.init(Cipher.ENCRYPT_MODE, key);
		Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, key);
		byte[] block = "sixteen bytes!!!".getBytes();
		assertArrayEquals(jdk.doFinal(block), ecb.doFinal(block));

		// Encrypting with the key at index 5 must equal HardLib's symmEncryptData at index 5 with
		// type 0x00A, and so must the key that getSymmKey returns for index 5.
		TaSecretKey stored = new TaSecretKey("AES", 5);
		assertEquals(5, stored.getStoreIndex());
		ecb.init(Cipher.ENCRYPT_MODE, stored);
		HardLib lib = HardLib.getInstance("{[HOST1];hsmModel=DemoDeviceType;host=127.0.0.1;port=8018;ifHeart=no}");
		byte[] expected = lib.symmEncryptData(0, 0x00A, 5, null, 0, null, 0, null, block);
		assertArrayEquals(expected, ecb.doFinal(block));
		ecb.init(Cipher.ENCRYPT_MODE, JCEProviderBase.baseapi.getSymmKey("AES", 5));
		assertArrayEquals(expected, ecb.doFinal(block));

		// CTR is refused as NoSuchAlgorithmException and ISO10126Padding as
		// NoSuchPaddingException, both already at getInstance.
		try {
			Cipher.getInstance("AES/CTR/NoPadding", "TASS");
			fail();
		} catch (NoSuchAlgorithmException e) {
		}
		try {
			Cipher.getInstance("AES/ECB/ISO10126Padding", "TASS");
			fail();
		} catch (NoSuchPaddingException e) {
		}
	}

	@Test
	public void theModelIsLoadedOnceAndGivesTags() throws Exception {
		if (stub != null) { // with the device down, the first call keeps nothing and the next one loads
			// Clears the loaded instance and stops the server so that the next load fails; baseapi
			// must still be null afterwards.
			JCEProviderBase.baseapi = null;
			stub.close();
			try {
				capture(() -> JCEProviderBase.getBaseapi(null));
				fail();
			} catch (RuntimeException e) {
			}
			assertNull(JCEProviderBase.baseapi);
			stub = new HsmStub(8018, 0, 0, false);
		}
		JCEProviderBase[] loaded = new JCEProviderBase[1];
		String printed = capture(() -> {
			JCEProviderBase.getBaseapi(null);
			loaded[0] = JCEProviderBase.baseapi;
			JCEProviderBase.getBaseapi(null);
		});
		// The loader prints "Loading Baseapi" each time it actually loads, so two calls may print
		// it at most once.
		assertTrue(printed.split("Loading Baseapi").length - 1 <= 1); // none when another test loaded it
		assertSame(loaded[0], JCEProviderBase.baseapi);
		assertTrue(JCEProviderBase.baseapi instanceof cn.torbenia.baseapi.DemoDeviceType.JCEProviderBase);
		// A new provider places the already loaded instance in its static field instead of loading
		// another.
		assertSame(JCEProviderBase.baseapi, new TassHsmProvider().baseapi);

		// The secret key tag follows algorithm and length: 16-byte AES gives 'L', 32-byte AES 'N'
		// and SM4 'P'. Private keys give 1 for RSA and 2 for SM2, and getSymmAlgName and
		// getAsymmAlgName map 'L' and 1 back to their names.
		assertEquals('L', new TaSecretKey(JCEProviderBase.cipherKeyFormat, "AES", new byte[16], null).getAlgTag());
		assertEquals('N', new TaSecretKey(JCEProviderBase.cipherKeyFormat, "AES", new byte[32], null).getAlgTag());
		assertEquals('P', new TaSecretKey("SM4", 9).getAlgTag());
		HsmPrivateKey pri = new HsmPrivateKey("RSA", 3, 1024);
		assertEquals(3, pri.getStoreIndex());
		assertEquals(1, pri.getAlgTag());
		assertEquals(2, new HsmPrivateKey("SM2", 1, 256).getAlgTag());
		assertEquals("AES", JCEProviderBase.baseapi.getSymmAlgName('L'));
		assertEquals("RSA", JCEProviderBase.baseapi.getAsymmAlgName(1));
		// DES has an 8-byte block.
		assertEquals(8, JCEProviderBase.baseapi.getSymmBlockSize("DES"));
		try {
			// This model does not offer symmMac, and the TAException says so.
			JCEProviderBase.baseapi.symmMac(null, "AES", null, null, new byte[16]);
			fail();
		} catch (cn.torbenia.exceptions.TAException e) {
			assertTrue(e.getMessage().contains("does not offer"));
		}
	}
}
