package cn.torbenia.kits;

/**
 * Conversions between bytes and their printed forms.
 */
public class Forms {
	/**
	 * Upper-case hex, two characters a byte: {0x1A, 0x02} gives "1A02".
	 */
	public static String byteToHexString(byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (byte b : buf)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	public static void printBuf(String title, byte[] buf) {
		cn.torbenia.baseapi.SJY42A_IC.hardLib.printBuf(title, buf);
	}

	/**
	 * Four bytes, high byte first: 0x01020304 gives 01 02 03 04.
	 */
	public static byte[] int2bytes(int val) {
		return new byte[] { (byte) (val >> 24), (byte) (val >> 16), (byte) (val >> 8), (byte) val };
	}
}
