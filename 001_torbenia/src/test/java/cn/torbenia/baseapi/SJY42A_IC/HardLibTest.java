/*
 * Shares one hardLib across all cases, built once on a stub device with two links, and covers
 * device info, random bytes, RSA and DES key backup and restore, device error codes and the
 * heartbeat.
 */
package cn.torbenia.baseapi.SJY42A_IC;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.exceptions.TAException;
import hsmstub.HsmStub;

public class HardLibTest {
	static HsmStub stub;
	static hardLib lib;

	@BeforeClass
	public static void start() throws Exception {
		stub = new HsmStub(0, 0, 0, false);
		lib = hardLib.getInstance("{[HOST1];hsmModel=SJY42A_IC;host=127.0.0.1;port=" + stub.getPort() + ";linkNum=2}");
	}

	@Test
	public void deviceInfoIsTheDeviceText() throws Exception {
		// The port is padded to ten digits, so each stub's text differs by its port.
		assertEquals(String.format("STAND-IN HSM V1.0 SN%010d", stub.getPort()), lib.getDeviceInfo());
	}

	@Test
	public void randomHasTheLengthAskedAndDiffers() throws Exception {
		byte[] a = lib.generateRandom(35), b = lib.generateRandom(35);
		assertEquals(35, a.length);
		// Two equal 35-byte draws would mean the device is not giving fresh bytes.
		assertFalse(Arrays.equals(a, b));
	}

	@Test
	public void rsaKeyBackupRestoresElsewhere() throws Exception {
		byte[] key = lib.backupRsaKey(3);
		lib.restoreRsaKey(11, key);
		assertArrayEquals(key, lib.backupRsaKey(11));
		try {
			lib.backupRsaKey(40);
			fail();
		} catch (TAException e) {
			// Reading index 40 must fail with device error 51 in the message.
			assertTrue(e.getMessage(), e.getMessage().contains("Error [51]"));
		}
	}

	@Test
	public void desKeyBackupRestoresElsewhereAndChecksTheCv() throws Exception {
		ArrayList<String> key = lib.backupDesKey(3);
		assertEquals(16, key.get(1).length());
		lib.restoreDesKey(12, key.get(0), key.get(1));
		assertEquals(key, lib.backupDesKey(12));
		try {
			// A check value that does not match the key must be refused with error 22.
			lib.restoreDesKey(13, key.get(0), "0000000000000000");
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Error [22]"));
		}
		// A null key must be rejected before any command goes out; served may rise by one only for
		// a heartbeat landing between the two reads.
		int before = stub.served();
		try {
			lib.restoreDesKey(13, null, key.get(1));
			fail();
		} catch (TAException e) {
			assertEquals("Parameter Invalid.", e.getMessage());
		}
		assertTrue(stub.served() - before <= 1); // at most a heartbeat went out
	}

	@Test
	public void heartbeatGoesAboutOnceASecond() throws Exception {
		int before = stub.served();
		Thread.sleep(3500);
		int beats = stub.served() - before;
		// 3.5 s should give about three beats; the range 2 to 5 leaves room for scheduling jitter.
		assertTrue("beats " + beats, beats >= 2 && beats <= 5);
	}
}
