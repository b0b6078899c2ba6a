/*
 * Checks that Configuration caches a file and reads it again only when its time stamp changes, and
 * checks how the inline "{...}" form handles case, missing sections, missing keys and malformed
 * lines.
 */
package cn.torbenia.duty;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.naming.ConfigurationException;

import org.junit.Test;

public class ConfigurationTest {
	static void write(File f, String port, long modified) throws Exception {
		Files.write(f.toPath(), ("[HOST1]\nport=" + port + "\n").getBytes());
		f.setLastModified(modified);
	}

	@Test
	public void aFileIsReadAgainOnlyWhenItChanged() throws Exception {
		File f = File.createTempFile("cfg", ".ini");
		f.deleteOnExit();
		long t = System.currentTimeMillis();
		write(f, "1", t);
		Configuration first = Configuration.getInstance(f.getPath());
		assertEquals("1", first.getValue("HOST1", "port"));
		write(f, "2", t); // same time stamp: the cached one stays
		assertEquals("1", Configuration.getInstance(f.getPath()).getValue("HOST1", "port"));
		// Passing false skips the cache and returns the file's current contents.
		assertEquals("2", Configuration.getInstance(f.getPath(), false).getValue("HOST1", "port"));
		write(f, "3", t + 5000);
		assertEquals("3", Configuration.getInstance(f.getPath()).getValue("HOST1", "port"));
		first.finalize(); // the replaced instance leaves the cache alone
		assertEquals("3", Configuration.getInstance(f.getPath()).getValue("HOST1", "port"));
	}

	@Test
	public void inlineTextAndMissingSectionsAndKeys() throws Exception {
		Configuration c = new Configuration("{[host1];Port = 8018;[GLOBAL];workType=1}");
		// Section and key names match regardless of case, and the spaces around "=" are dropped
		// from the value.
		assertEquals("8018", c.getValue("HOST1", "PORT"));
		assertEquals(1, c.getValueInt("global", "worktype"));
		// A missing section gives null, a missing key in a present section throws
		// ConfigurationException, and a line without "=" is rejected while parsing.
		assertNull(c.getValue("HOST2", "port"));
		try {
			c.getValue("HOST1", "host");
			fail();
		} catch (ConfigurationException e) {
		}
		try {
			new Configuration("{[HOST1];port}");
			fail();
		} catch (ConfigurationException e) {
		}
	}
}
