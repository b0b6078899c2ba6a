/*
 * Checks that HardLib.updateConfigure, given a changed file, both switches on more log levels and
 * moves requests to a new device, and that a missing file changes nothing and keeps the current
 * device.
 */
package cn.torbenia.baseapi.DemoDeviceType;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import hsmstub.HsmStub;

public class UpdateConfigureTest {
	static void write(File cfg, File logs, String logsw, HsmStub stub) throws Exception {
		long before = cfg.lastModified();
		Files.write(cfg.toPath(), ("[LOGGER]\nlogPath=" + logs + "\nlogsw=" + logsw + "\n[HOST1]\nhsmModel=DemoDeviceType\n"
				+ "host=127.0.0.1\nifHeart=no\nport=" + stub.getPort() + "\n").getBytes());
		// Moves the time stamp at least two seconds past the previous one, because a file is read
		// again only when its time stamp changes (see ConfigurationTest); two writes within one
		// clock tick would otherwise look unchanged.
		cfg.setLastModified(Math.max(System.currentTimeMillis(), before + 2000));
	}

	@Test
	public void aChangedFileMovesLoggerAndDevices() throws Exception {
		HsmStub first = new HsmStub(0, 0, 0, false), second = new HsmStub(0, 0, 0, false);
		File logs = Files.createTempDirectory("logs").toFile();
		File cfg = new File(logs, "cfg.ini");
		write(cfg, logs, "error", first);
		HardLib lib = HardLib.getInstance(cfg.getPath());
		assertTrue(lib.getDeviceInfo().endsWith(String.format("%010d", first.getPort())));
		// With logsw=error alone, no info log file is created.
		assertFalse(new File(logs, "taRecord_Info.log").exists());

		write(cfg, logs, "error,info", second);
		assertTrue(lib.updateConfigure(cfg.getPath()));
		int old = first.served();
		assertTrue(lib.getDeviceInfo().endsWith(String.format("%010d", second.getPort())));
		// The first server's count stays the same, so requests now go only to the second server.
		assertEquals(old, first.served());
		assertTrue(new File(logs, "taRecord_Info.log").exists());

		// A missing file returns false, and requests keep going to the second server.
		assertFalse(lib.updateConfigure(new File(logs, "missing.ini").getPath()));
		assertTrue(lib.getDeviceInfo().endsWith(String.format("%010d", second.getPort())));
	}
}
