/*
 * Parses an INI-style configuration into named sections of key/value pairs and answers lookups.
 * Section names are upper-cased and key names lower-cased both when stored and when queried, so
 * neither is case-sensitive. The first getInstance call picks the source, either inline text in
 * braces or a file path, loads it once and caches it for the whole process. Missing or non-integer
 * values either raise ConfigurationException or fall back to a caller default, depending on the
 * getter.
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

public class configuration {
	/**
	 * Process-wide instance. It stays null after a failed load, so the next getInstance tries
	 * again.
	 */
	private static configuration conf;
	private final static String envName = "TACFG_INTERFACE_J";
	protected static String stringConfigure;
	protected static BufferedReader bReader;

	protected SLList<domain> domainList;

	private configuration(String str) throws ConfigurationException {
		// get the configure info.
		if (str == null || str.length() == 0){
			// A null or empty argument falls back to the TACFG_INTERFACE_J environment variable,
			// then to the decoded path of the class-path root.
			stringConfigure = System.getenv(envName);
			if (stringConfigure == null){
				try {
					stringConfigure = URLDecoder.decode(logger.class.getResource("/").getPath(), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					stringConfigure = null;
				}
			}
		}else stringConfigure = str;
		
		bReader = getReader(stringConfigure);
		if (bReader == null) {
			throw new ConfigurationException("Failed to Create Reader.");
		}
		
		// loading configs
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


	/**
	 * Only the first successful call's argument matters, and later arguments are ignored. Returns
	 * null when loading fails.
	 */
	public static configuration getInstance(String configure) {
		if (conf == null){
			try {
				conf = new configuration(configure);
			} catch (ConfigurationException e) {
				conf = null;
			}
		}
		return conf;
	}

	private static BufferedReader getReader(String stringConfigure){
		BufferedReader reader = null;
		// Inline form: '{[HOST1];port=8018}' loses its braces and spaces, and each ';' becomes a
		// line break, giving '[HOST1]' and 'port=8018'. Other text is treated as a file path, and
		// null is returned when no such file exists.
		if (stringConfigure.startsWith("{", 0) && stringConfigure.endsWith("}")){
			// String Configure
			String tmp = stringConfigure.substring(1, stringConfigure.length())
					.replaceAll(";", "\n")
					.replaceAll(" ", "")
					.replaceAll("}", "");
			reader = new BufferedReader(new StringReader(tmp));
		}else if (new File(stringConfigure).exists()){
			try {
				// File Configure
				reader = new BufferedReader(new FileReader(stringConfigure));
			} catch (FileNotFoundException e) {
			}
		}
		return reader;
	}
	
	private void LoadInfo() throws IOException {
		String line = "";
		domainList = new SLList<domain>();
		
		// Keys that come before the first section header go into a domain whose name is null.
		domain currentDomain = new domain();
		currentDomain.keyList = new SLList<String>();

		while(true) {
			try {
				line = bReader.readLine();
			} catch (IOException e) {
				line = null;
			}
			if (line == null) {
				try {
					// Sections are stored only when the next header appears, so the last one is
					// stored here at end of input.
					domainList.addToTail(currentDomain.name, currentDomain);
				} catch (StructException e) {}
				break;
			}
			
			line = line.trim();
			// Every space and tab is removed, so 'key = a b' is stored as key 'key' with value
			// 'ab'.
			line = line.replaceAll(" ", "");
			line = line.replaceAll("\t", "");
			
			if (line.startsWith("#") || line.length() == 0) continue;
			
			if (line.startsWith("[") && line.endsWith("]")){
				// domain
				try {
					domainList.addToTail(currentDomain.name, currentDomain);
				} catch (StructException e1) {}
				
				currentDomain = new domain();
				// The text between the first '[' and the first ']' becomes the upper-cased section
				// name.
				currentDomain.name = line.substring(
						line.indexOf('[') + 1, 
						line.indexOf(']')
				).toUpperCase();
				currentDomain.keyList = new SLList<String>();
				continue;
			}
			
			
			// Errors reported by SLList on adding a key are ignored; a line without '=' fails the load.
			if (line.indexOf('=') < 0) throw new IOException("No '=' in line [" + line + "].");
			try {
				// The key is lower-cased, and the value keeps its case and everything after the
				// first '='. So 'a=b=c' stores 'b=c' under 'a'.
				currentDomain.keyList.addToTail(
						line.substring(0, line.indexOf('=')).toLowerCase(), 
						line.substring(line.indexOf('=') + 1, line.length())
				);
			} catch (StructException e) {}
		}
	}
	
	public domain getNode(String domainName){
		return domainList.get(domainName);
	}
	
	public int countNode(String domainName, String keyName) throws ConfigurationException {
		
		
		return 0;
	}
	
	/**
	 * Throws when either the section or the key is absent; communication relies on this to end its
	 * host scan.
	 */
	public String getValue(String domainName, String keyName) throws ConfigurationException {
		domain tmp = domainList.get(domainName.toUpperCase());
		String result = null;
		if (tmp != null)
			result = tmp.keyList.get(keyName.toLowerCase());
		
		if (result != null) return result;
		else throw new ConfigurationException("No configur exist by KEY[" + keyName + "]");
	}
	
	public String getValue(String domainName, String keyName, String defValue) {
		domain tmp = domainList.get(domainName.toUpperCase());
		String result = null;
		if (tmp != null)
			result = tmp.keyList.get(keyName.toLowerCase());

		if (result != null) return result;
		else return defValue;
	}
	
	public int getValueInt(String domainName, String keyName) throws ConfigurationException {
		domain tmp = domainList.get(domainName.toUpperCase());
		String result = null;
		if (tmp != null)
			result = tmp.keyList.get(keyName.toLowerCase());
		
		int ret = -1;
		if (result != null) {
			try {
				ret = Integer.parseInt(result);
			}catch (Exception e){
				throw new ConfigurationException("ParseInt Failed: [" + result + "] does not contain a parsable integer.");
			}
		}else {
			throw new ConfigurationException("No configur exist by KEY[" + keyName + "]");
		}
		return ret;
	}
	
	/**
	 * Missing keys and non-numeric values both give defValue. For example, port 'abc' with a
	 * default of 8018 gives 8018.
	 */
	public int getValueInt(String domainName, String keyName, int defValue) {
		domain tmp = domainList.get(domainName.toUpperCase());
		String result = null;
		if (tmp != null)
			result = tmp.keyList.get(keyName.toLowerCase());
		
		int ret = -1;
		if (result != null) {
			try {
				ret = Integer.parseInt(result);
			}catch (Exception e) {
				ret = defValue;
			}
		}else {
			result = String.format("%d", defValue);
			ret = Integer.parseInt(result);
		}
		return ret;
	}
	
	public boolean existValue(String domainName, String keyName, String value) {
		domain tmp = domainList.get(domainName.toUpperCase());
		String result = null;
		if (tmp != null)
			result = tmp.keyList.get(keyName.toLowerCase());
		
		if (result == null) return false;
		// This is a substring test, so 'des' matches a stored 'des,aes'. The probe is lower-cased
		// but the stored text is not, so upper-case letters in the stored value never match.
		return result.contains(value.toLowerCase());
	}
}
