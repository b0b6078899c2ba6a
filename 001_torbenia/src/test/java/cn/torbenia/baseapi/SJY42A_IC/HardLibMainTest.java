/*
 * Runs hardLib.main on a stub device with System.out and System.err sent to buffers, then checks
 * the printed text and that the key copies main made are still there.
 */
package cn.torbenia.baseapi.SJY42A_IC;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import hsmstub.HsmStub;

public class HardLibMainTest {
	@Test
	public void demoPrintsInfoRandomAndKeysAndRestoresThem() throws Exception {
		HsmStub stub = new HsmStub(0, 0, 0, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		PrintStream o = System.out, e = System.err;
		// The streams are put back in finally, so a failing main cannot leave later tests writing
		// into these buffers.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			hardLib.main(new String[] { "{[HOST1];hsmModel=SJY42A_IC;host=127.0.0.1;port=" + stub.getPort() + "}" });
		} finally {
			System.setOut(o);
			System.setErr(e);
		}
		String text = out.toString();
		assertTrue(text, text.startsWith("STAND-IN HSM V1.0 SN"));
		// 70 hex digits is 35 bytes at two characters a byte; an empty line sits between the
		// DesKey and KeyCV lines.
		assertTrue(text, text.matches("(?s).*\nRandom:[0-9A-F]{70}\nRsaKey:[0-9A-F]+\nDesKey:[0-9A-F]{32}\n\nKeyCV:[0-9A-F]{16}\n"));
		assertEquals("", err.toString());
		// the restores at index 11 went through: both keys are there now
		hardLib lib = hardLib.getInstance(null);
		assertEquals(lib.backupDesKey(3), lib.backupDesKey(11));
		assertArrayEquals(lib.backupRsaKey(3), lib.backupRsaKey(11));
	}
}
