/*
 * Loads an INI-style configuration into named sections of lowercase keys and string values, then
 * serves lookups with optional defaults and integer parsing. The source string is either an inline
 * block in braces, where ';' separates lines, or a file path. When no string is given, the
 * environment variable is used, and failing that the decoded classpath root. getInstance builds a
 * fresh instance on each call under a class-wide lock and keeps the last one that loaded as a
 * fallback. The static file timestamp means an unchanged file is not read twice, so a repeat load
 * fails and the cached instance is returned.
 */
package cn.torbenia.duty;

import cn.torbenia.structures.SLList;
import cn.torbenia.structures.StructException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.naming.ConfigurationException;

public class Configuration {
	private static Configuration conf = null;
	private static BufferedReader br = null;
	private static final String envName = "TACFG_INTERFACE_J";
	/**
	 * Modification time of the last file read, shared by every instance; a file is reloaded only
	 * when its time is newer than this.
	 */
	private static long lastModified = 0L;

	protected static String stringConfigure;
	protected static BufferedReader bReader;
	/**
	 * Sections in file order, looked up by their uppercase name; the block before the first header
	 * is stored under a null name.
	 */
	protected SLList<domain> domainList;

	public Configuration(String str) throws ConfigurationException {

		if (str == null || str.length() == 0) {
			// getenv
			stringConfigure = System.getenv(envName);
			if (stringConfigure == null) {
				try {
					// default
					String path = Logger.class.getResource("/").getPath();
					stringConfigure = URLDecoder.decode(path, "UTF-8");

				} catch (UnsupportedEncodingException e) {
					stringConfigure = null;
				}
			}
		} else {
			stringConfigure = str;
		}

		bReader = getReader(stringConfigure);
		if (bReader == null) {
			throw new ConfigurationException("Failed to Create Reader.");
		}
		try {
			LoadInfo();
		} catch (IOException e) {
			throw new ConfigurationException("Failed to Load configurations.");
		} finally {
			try {
				bReader.close();
			} catch (IOException e) {
			}
		}
	}

	public Configuration(String str, boolean check) throws ConfigurationException {

		if (str == null || str.length() == 0) {
			// getenv
			stringConfigure = System.getenv(envName);
			if (stringConfigure == null) {
				try {
					// default
					String path = Logger.class.getResource("/").getPath();
					stringConfigure = URLDecoder.decode(path, "UTF-8");

				} catch (UnsupportedEncodingException e) {
					stringConfigure = null;
				}
			}
		} else {
			stringConfigure = str;
		}

		bReader = getReader(stringConfigure, check);
		if (bReader == null) {
			throw new ConfigurationException("Failed to Create Reader.");
		}

		try {
			LoadInfo();
		} catch (IOException e) {
			throw new ConfigurationException("Failed to Load configurations.");
		} finally {
			try {
				bReader.close();
			} catch (IOException e) {
			}
		}
	}

	public synchronized static Configuration getInstance(String str) throws ConfigurationException {
		try {
			// If this build fails, the previous instance stays in conf and is returned, so the
			// caller sees the old settings rather than an error.
			conf = new Configuration(str);
		} catch (ConfigurationException e) {
			// use the cache.
			if (conf == null)
				throw e;
		}

		return conf;
	}

	public synchronized static Configuration getInstance(String str, boolean check) throws ConfigurationException {
		try {
			conf = new Configuration(str, check);
		} catch (ConfigurationException e) {
			// use the cache.
			if (conf == null)
				throw e;
		}

		return conf;
	}

	/**
	 * When this is the shared instance, clearing it means the next failed load throws instead of
	 * returning a cached instance. An older, replaced instance leaves the cache alone.
	 */
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
		}
		if (conf == this)
			conf = null;
	}

	// private
	private static BufferedReader getReader(String str) {

		long lastModified = 0L;
		BufferedReader ret = null;
		// Inline example: "{[A];k=v}" drops the leading brace to give "[A];k=v}", then ';' becomes
		// a newline and every space and '}' is removed, leaving "[A]\nk=v". Spaces inside values
		// are lost too.
		if (str.startsWith("{", 0) && str.endsWith("}")) {
			// standalone configure
			String src = str.substring(1, str.length()).replaceAll(";", "\n");
			src = src.replaceAll(" ", "");
			src = src.replaceAll("}", "");

			ret = new BufferedReader(new StringReader(src));
		} else {

			File conFile = new File(str);
			// File.lastModified returns 0 for a missing file, which is never newer than the
			// initial 0, so a missing path yields a null reader and the constructor throws.
			lastModified = conFile.lastModified();
			if (lastModified > Configuration.lastModified) {
				// file load
				Configuration.lastModified = lastModified;
				try {
					ret = new BufferedReader(new FileReader(str));
				} catch (FileNotFoundException e) {
					ret = null;
				}

			}
		}

		return ret;
	}

	private static BufferedReader getReader(String str, boolean check) {

		BufferedReader ret = null;
		long lastModified = 0;
		if (str.startsWith("{", 0) && str.endsWith("}")) {
			// standalone configure
			String src = str.substring(1, str.length()).replaceAll(";", "\n");
			src = src.replaceAll(" ", "");
			src = src.replaceAll("}", "");

			ret = new BufferedReader(new StringReader(src));
		} else {

			File conFile = new File(str);
			lastModified = conFile.lastModified(); // 得到文件最后一次被修改的时间戳
			// With check set, this behaves like the one-argument form; with check false the file
			// is read every time and the stored timestamp is left unchanged.
			if (check && lastModified > Configuration.lastModified) {
				// file load
				// 如果配置文件在Configuration静态类加载后被修改过，才重新加载一次
				Configuration.lastModified = lastModified;
				try {
					ret = new BufferedReader(new FileReader(str));
				} catch (FileNotFoundException e) {
					ret = null;
				}
			} else if (!check) {
				try {
					ret = new BufferedReader(new FileReader(str));
				} // 取消配置文件检测
				catch (FileNotFoundException ex) {
					ret = null;
				}
			}
		}
		return ret;
	}

	private void LoadInfo() throws IOException {
		String line = "";
		domainList = new SLList<domain>();

		// Keys before any header collect in this nameless section, which is appended when the
		// first header or the end of input is reached.
		domain curDom = new domain();
		curDom.keyList = new SLList<String>();

		while (true) {

			try {
				// A read error is treated as end of input, so the lines already read are kept and
				// no exception leaves here.
				line = bReader.readLine();
			} catch (IOException e) {
				line = null;
			}

			if (line == null) {
				try {
					// A StructException from addToTail is swallowed here and below, so an entry
					// the list rejects is dropped without notice.
					domainList.addToTail(curDom.name, curDom);
				} catch (StructException ex) {

				}
				break;
			}

			String trimedLine = line.trim();
			// Every space and tab is removed, not just the ends, so "a b = c d" gives key "ab" and
			// value "cd".
			trimedLine = trimedLine.replaceAll(" ", "");
			trimedLine = trimedLine.replaceAll("\t", "");
			// skip comment and empty lines
			if (!trimedLine.startsWith("#") && trimedLine.length() != 0) {
				// get domain name
				if (trimedLine.startsWith("[") && trimedLine.endsWith("]")) {
					try {

						domainList.addToTail(curDom.name, curDom);

					} catch (StructException ex) {

					}

					curDom = new domain();
					// "[net]" gives the section name "NET"; lookups uppercase the name they are
					// given to match.
					curDom.name = trimedLine.substring(trimedLine.indexOf('[') + 1, trimedLine.indexOf(']')).toUpperCase();
					curDom.keyList = new SLList<String>();

				} else {
					// get configures
					try {

						// Only the first '=' splits the line, so "url=a=b" stores "a=b". The value
						// keeps its case. A line without '=' fails the whole load.
						if (trimedLine.indexOf('=') < 0)
							throw new IOException("No '=' in line [" + trimedLine + "].");
						// The key is lowercased, so "Host=x" is stored as "host"; getters
						// lowercase the key they are given.
						String key = trimedLine.substring(0, trimedLine.indexOf('=')).toLowerCase();
						String val = trimedLine.substring(trimedLine.indexOf('=') + 1, trimedLine.length());
						curDom.keyList.addToTail(key, val);

					} catch (StructException ex) {

					}
				}
			}

		}
	}

	public domain getNode(String name) {

		// The name is used exactly as passed, with no uppercasing, so callers must pass the
		// uppercase form.
		return this.domainList.get(name);

	}

	public String getValue(String name, String key) throws ConfigurationException {

		domain dom = this.domainList.get(name.toUpperCase());
		String ret = null;
		// A missing section returns null; only a present section with a missing key throws.
		if (dom != null && dom.name.equals(name.toUpperCase())) {
			// name found
			ret = dom.keyList.get(key.toLowerCase());
			if (ret == null)
				throw new ConfigurationException("No configur exist by KEY[" + key + "]");
		}

		return ret;

	}

	public String getValue(String name, String key, String defVal) {

		domain dom = this.domainList.get(name.toUpperCase());
		String ret = null;
		if (dom != null) {
			// Returns defVal when either the section or the key is missing.
			ret = dom.keyList.get(key.toLowerCase());
		}

		if (ret == null) {
			ret = defVal;
		}
		return ret;

	}

	public int getValueInt(String name, String key) throws ConfigurationException {

		domain dom = this.domainList.get(name.toUpperCase());
		String ret = null;
		if (dom != null) {
			// name found
			ret = dom.keyList.get(key.toLowerCase());
		}

		// Throws both for a missing section or key and for a value such as "12a" that is not an
		// integer.
		if (ret == null)
			throw new ConfigurationException("No configur exist by KEY[" + key + "]");

		int val;
		try {
			val = Integer.parseInt(ret);
		} catch (Exception e) {
			throw new ConfigurationException("ParseInt Failed: [" + ret + "] does not contain a parsable integer.");
		}

		return val;

	}

	public int getValueInt(String name, String key, int defVal) {

		domain dom = this.domainList.get(name.toUpperCase());
		String ret = null;
		if (dom != null) {
			// name found
			ret = dom.keyList.get(key.toLowerCase());
		}

		if (ret == null) {
			// A missing value is formatted from defVal and parsed back, giving defVal; an
			// unparsable stored value also falls back to defVal.
			ret = String.format("%d", defVal);
		}

		int val;
		try {
			val = Integer.parseInt(ret);
		} catch (Exception e) {
			val = defVal;
		}

		return val;

	}

	public boolean existValue(String name, String key, String val) {
		domain dom = this.domainList.get(name.toUpperCase());

		String ret = null;
		if (dom != null) {
			// name found
			ret = dom.keyList.get(key.toLowerCase());
		}

		if (ret == null)
			return false;
		else {
			// This is a substring test against the lowercased val. Stored "sm3,md5" with val "MD5"
			// gives true, but stored "MD5" never matches because the stored value keeps its case.
			return ret.contains(val.toLowerCase());
		}
	}
}
