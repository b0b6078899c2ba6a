/*
 * Tests how configuration parses inline text in braces, an ini file and the environment, and what
 * getValue, getValueInt and existValue return for mixed case, spaces, defaults, comments and
 * missing entries. Each case first clears the stored instance by reflection, since getInstance
 * keeps the first one it builds.
 */
package cn.torbenia.duty;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.naming.ConfigurationException;

import org.junit.Before;
import org.junit.Test;

public class ConfigurationTest {
	/** configuration keeps the first one it reads; each case starts without one. */
	@Before
	public void forget() throws Exception {
		Field f = configuration.class.getDeclaredField("conf");
		f.setAccessible(true);
		// With the static field null, the next getInstance parses its argument anew.
		f.set(null, null);
	}

	@Test
	public void inlineTextFoldsCaseAndGivesDefaults() throws Exception {
		// One section packs the checks: mixed-case names, a space inside a number, a non-numeric
		// value, an empty value, a list and a line starting with #.
		configuration c = configuration.getInstance("{[Host1];HsmModel = SJY42A_IC;port=80 18;bad=abc;empty=;algs=sm2,sm4;#skip=1}");
		// A second call returns the first instance and ignores its argument.
		assertSame(c, configuration.getInstance("{[OTHER];x=1}"));
		assertEquals("SJY42A_IC", c.getValue("host1", "HSMMODEL"));
		assertEquals("", c.getValue("HOST1", "empty"));
		// "80 18" reads as 8018, so spaces inside the number are dropped.
		assertEquals(8018, c.getValueInt("HOST1", "port"));
		assertEquals(8018, c.getValueInt("HOST1", "port", 1));
		assertEquals(7, c.getValueInt("HOST1", "bad", 7));
		assertEquals(7, c.getValueInt("HOST1", "missing", 7));
		assertEquals("d", c.getValue("HOST2", "port", "d"));
		// The #skip line is a comment, so the key is absent and the default null comes back.
		assertNull(c.getValue("HOST1", "skip", null));
		assertTrue(c.existValue("HOST1", "ALGS", "SM4"));
		// Without a default, a non-numeric or missing value raises ConfigurationException.
		for (String key : new String[] { "bad", "missing" }) {
			try {
				c.getValueInt("HOST1", key);
				fail(key);
			} catch (ConfigurationException e) {
			}
		}
		try {
			c.getValue("HOST9", "port");
			fail();
		} catch (ConfigurationException e) {
		}
	}

	@Test
	public void aFileIsRead() throws Exception {
		File f = File.createTempFile("cfg", ".ini");
		f.deleteOnExit();
		Files.write(f.toPath(), "# devices\n[LOGGER]\nlogsw=error\n\n[HOST1]\nhost = 127.0.0.1\n".getBytes());
		configuration c = configuration.getInstance(f.getPath());
		assertEquals("127.0.0.1", c.getValue("HOST1", "host"));
		assertEquals("error", c.getValue("logger", "logsw"));
	}

	@Test
	public void anEmptyArgumentReadsTheEnvironment() throws Exception {
		// An empty argument makes getInstance read the environment, where the FROMENV section is
		// looked up.
		assertEquals("env", configuration.getInstance("").getValue("FROMENV", "source"));
	}

	@Test
	public void aMissingFileOrALineWithoutEqualsGivesNull() {
		// A missing file and an entry without = both give null rather than an exception.
		assertNull(configuration.getInstance("/no/such/file.ini"));
		assertNull(configuration.getInstance("{[HOST1];port}"));
	}
}
