package cn.torbenia.kits.encoders;

import java.nio.charset.Charset;

/**
 * Byte-for-byte transcoding between ASCII (ISO-8859-1) and EBCDIC (code page 037). Both tables
 * cover all 256 byte values, so every byte maps and maps back.
 */
public class ASCIItoEBCDIC {
	private static final byte[] TO_EBCDIC = new byte[256];
	private static final byte[] TO_ASCII = new byte[256];

	static {
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++)
			all[i] = (byte) i;
		byte[] ebcdic = new String(all, Charset.forName("ISO-8859-1")).getBytes(Charset.forName("IBM037"));
		for (int i = 0; i < 256; i++) {
			TO_EBCDIC[i] = ebcdic[i];
			TO_ASCII[ebcdic[i] & 0xFF] = (byte) i;
		}
	}

	public static byte[] asciiToEbcdic(byte[] ascii) {
		return map(ascii, TO_EBCDIC);
	}

	public static byte[] ebcdicToAscii(byte[] ebcdic) {
		return map(ebcdic, TO_ASCII);
	}

	private static byte[] map(byte[] in, byte[] table) {
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++)
			out[i] = table[in[i] & 0xFF];
		return out;
	}
}
