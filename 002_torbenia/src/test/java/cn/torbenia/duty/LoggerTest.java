/*
 * Checks Logger's message formatting, its suppression of repeated lines, file rotation and level
 * switches, writing into a temporary directory. Lines may reach the file some time after the call,
 * so waitFor polls for up to five seconds and then asserts.
 */
package cn.torbenia.duty;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LoggerTest {
	static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	static void waitFor(File f, String text) throws Exception {
		for (int i = 0; i < 50 && !read(f).contains(text); i++)
			Thread.sleep(100);
		assertTrue(read(f), read(f).contains(text));
	}

	@Test
	public void levelsRotateRepeatsAndSwitches() throws Exception {
		File dir = Files.createTempDirectory("log").toFile();
		File error = new File(dir, "taRecord_Error.log"), warn = new File(dir, "taRecord_Warn.log");
		Logger log = Logger.getInstance(new Configuration("{[LOGGER];logsw=error;logPath=" + dir + ";MaxFileLength=8;BackupNum=2}"));
		// A byte array argument is written as its characters followed by "[HEX:" and its hex
		// digits.
		log.error("key %s", new byte[] { 0x41, 0x42 });
		waitFor(error, "key AB[HEX:4142]");
		log.error("rate %d%% of %s", 50, "all");
		// A format that does not fit its arguments ("%d" with a string) is written as the bare
		// format instead of throwing, while "%%" in the line above yields "%".
		log.error("count %d", "text");
		waitFor(error, "count %d");
		assertTrue(read(error), read(error).contains("rate 50% of all"));
		// Three identical lines are written once; when the next different line arrives, a note
		// counts the two repeats.
		for (int i = 0; i < 3; i++)
			log.error("same line");
		log.error("next line");
		waitFor(error, "Repeted 2 times.");
		assertEquals(1, read(error).split("same line").length - 1);
		log.warn("not switched on");

		// Ten lines of about 3000 characters with MaxFileLength=8 make the file rotate. With
		// BackupNum=2, the backups -1 and -2 must exist and -3 must not, and the warn file stays
		// absent while warn is switched off.
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 3000; i++)
			big.append('x');
		for (int i = 0; i < 10; i++) {
			log.error(big.toString() + i);
			Thread.sleep(50);
		}
		for (int i = 0; i < 50 && !new File(dir, "taRecord_Error.log-2").exists(); i++)
			Thread.sleep(100);
		assertTrue(new File(dir, "taRecord_Error.log-1").exists());
		assertTrue(new File(dir, "taRecord_Error.log-2").exists());
		assertFalse(new File(dir, "taRecord_Error.log-3").exists());
		assertFalse(warn.exists());

		log.updateConfigure(new Configuration("{[LOGGER];logsw=error,warn;logPath=" + dir + ";MaxFileLength=8;BackupNum=2}"));
		log.warn("now on");
		waitFor(warn, "now on");
		// Once error is dropped from logsw, a new error line must not reach the file, and the file
		// must not shrink.
		log.updateConfigure(new Configuration("{[LOGGER];logsw=warn;logPath=" + dir + ";MaxFileLength=8;BackupNum=2}"));
		long size = error.length();
		log.error("switched off");
		Thread.sleep(300);
		assertFalse(read(error).contains("switched off"));
		assertTrue(error.length() >= size);
	}
}
