package cn.torbenia.structures;

import static org.junit.Assert.*;

import org.junit.Test;

public class StructuresTest {
	@Test
	public void textIsWrittenWholeAndAnEmptyListRemovesNothing() throws Exception {
		Bytes b = new Bytes();
		b.writeString("K\u00e9");
		assertArrayEquals("K\u00e9".getBytes(), b.getBytes());

		SLList<String> list = new SLList<String>();
		assertNull(list.remove("x"));
		assertNull(list.removeHead());
		list.addToTail("x", "1");
		assertEquals("1", list.remove("x"));
		assertTrue(list.isEmpty());
	}
}
