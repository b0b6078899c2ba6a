/*
 * Checks that Bytes.writeString stores every platform-encoded byte of a non-ASCII string, and that
 * removing from an empty SLList gives null.
 */
package cn.torbenia.structures;

import static org.junit.Assert.*;

import org.junit.Test;

public class StructuresTest {
	@Test
	public void textIsWrittenWholeAndAnEmptyListRemovesNothing() throws Exception {
		Bytes b = new Bytes();
		b.writeString("K\u00e9");
		assertArrayEquals("K\u00e9".getBytes(), b.getBytes());

		assertNull(new SLList<String>().remove("x"));
	}
}
