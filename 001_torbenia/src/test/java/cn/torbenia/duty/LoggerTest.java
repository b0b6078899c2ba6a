/*
 * Tests that logger writes each level named in logsw to its own file under logPath, prints byte
 * arrays as bracketed hex, renames an old log aside at start and rotates a file past MaxFileLength
 * KiB, and checks the three lines logger.main prints. Files are polled, since writes may reach
 * them after the call returns.
 */
package cn.torbenia.duty;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class LoggerTest {
	static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	/**
	 * Polls up to 5 s, 50 times 100 ms, and returns quietly on timeout; the assertions after it
	 * report the failure.
	 */
	static void waitFor(File f, String text) throws Exception {
		for (int i = 0; i < 50 && !read(f).contains(text); i++)
			Thread.sleep(100);
	}

	@Test
	public void levelsWriteTheirOwnFilesAndRotate() throws Exception {
		File dir = Files.createTempDirectory("log").toFile();
		File error = new File(dir, "taRecord_Error.log"), info = new File(dir, "taRecord_Info.log");
		// This leftover Error log must be renamed aside when the logger starts, giving three files
		// in dir.
		Files.write(error.toPath(), "old run\n".getBytes());
		configuration conf = configuration.getInstance("{[LOGGER];logsw=error,info;logPath=" + dir.getPath() + ";MaxFileLength=1}");
		logger log = logger.getInstance(conf);
		assertEquals(3, dir.list().length); // the old log was renamed beside the two new ones
		assertFalse(read(error).contains("old run"));

		// A byte array prints as hex in brackets: {0x1A, 0x02} gives [1A02].
		log.error("code %s of %d", new byte[] { 0x1A, 0x02 }, 7);
		// %% gives a single %, and a null argument prints as null.
		log.error("%d%% of %s is %s", 50, new byte[] { 0x41 }, null);
		// A pattern whose arguments don't fit, %d with text, is written as the raw pattern instead
		// of failing.
		log.error("count %d", "text");
		log.info("info line");
		log.warn("warn line");
		log.debug("debug line");
		waitFor(error, "code [1A02] of 7");
		waitFor(info, "info line");
		waitFor(error, "count %d");
		assertTrue(read(error).contains("50% of [41] is null"));
		assertTrue(read(error).contains("ERROR cn.torbenia.duty.LoggerTest:levelsWriteTheirOwnFilesAndRotate, code [1A02] of 7"));
		assertTrue(read(info).contains("INFO  "));
		// Only error and info are in logsw, so the warn and debug calls create no files.
		assertFalse(new File(dir, "taRecord_Warn.log").exists());
		assertFalse(new File(dir, "taRecord_Debug.log").exists());

		StringBuilder big = new StringBuilder();
		// 1100 characters push the info file past 1 KiB, so a fourth file should appear within 5
		// s.
		for (int i = 0; i < 1100; i++)
			big.append('x');
		log.info(big.toString());
		for (int i = 0; i < 50 && dir.list().length < 4; i++)
			Thread.sleep(100);
		assertEquals(4, dir.list().length); // the info file reached 1 KiB and was rotated
	}

	@Test
	public void mainPrintsThreeLines() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream o = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			logger.main(new String[0]);
		} finally {
			System.setOut(o);
		}
		String[] lines = out.toString().split("\n");
		assertEquals(3, lines.length);
		// The first line is a date and time followed by a space, the second 29, the third a minus
		// sign and twelve digits.
		assertTrue(lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d "));
		assertEquals("29", lines[1]);
		assertTrue(lines[2].matches("-\\d{12}"));
	}
}
