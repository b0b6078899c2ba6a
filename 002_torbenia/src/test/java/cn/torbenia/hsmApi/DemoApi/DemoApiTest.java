/*
 * Checks that DemoApi.getInstance hands back one shared instance whatever path later calls pass,
 * and that generateRandom fills the whole 1566-byte buffer. A random buffer averages about six
 * zero bytes (1566 / 256), so fewer than 40 shows the buffer was filled.
 */
package cn.torbenia.hsmApi.DemoApi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import hsmstub.HsmStub;

public class DemoApiTest {
	@Test
	public void fillsTheWholeBufferFromTheDevice() throws Exception {
		HsmStub stub = new HsmStub(0, 0, 0, false);
		File cfg = File.createTempFile("cfg", ".ini");
		cfg.deleteOnExit();
		Files.write(cfg.toPath(), ("[HOST]\nhsmModel=DemoDeviceType\nhost=127.0.0.1\nport=" + stub.getPort() + "\n").getBytes());
		DemoApi api = DemoApi.getInstance(cfg.getPath());
		// After the first call the path is ignored and the same object is returned.
		assertSame(api, DemoApi.getInstance("other.ini"));
		byte[] buf = new byte[1566];
		api.generateRandom(buf);
		int zeros = 0;
		for (byte b : buf)
			zeros += b == 0 ? 1 : 0;
		assertTrue(zeros < 40);
	}
}
