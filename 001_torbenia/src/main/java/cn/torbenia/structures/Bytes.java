package cn.torbenia.structures;

/**
 * Growable byte buffer. Every write allocates a new array, so arrays returned earlier stay
 * unchanged.
 */
public class Bytes {
	private byte[] bytes = new byte[0];
	/** Where the next Read starts. */
	private int offset = 0;
	
	/**
	 * Wraps the given array without copying it. Null is treated as empty.
	 */
	public Bytes(byte[] bytes) {
		if(bytes != null)
			this.bytes = bytes;
		else
			this.bytes = new byte[0];
	}

	public Bytes() {
		super();
		this.bytes = new byte[0];
	}
	
	public byte[] getBytes() {
		return bytes;
	}
	
	public byte[] writeBytes(byte[] data) {
		byte[] result = new byte[bytes.length+data.length];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		System.arraycopy(data, 0, result, bytes.length, data.length);
		bytes = result;
		return result;
	}
	
	public byte[] writeString(String str) {
		byte[] data = str.getBytes();
		byte[] result = new byte[bytes.length+data.length];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		System.arraycopy(data, 0, result, bytes.length, data.length);
		bytes = result;
		return result;
	}
	
	/**
	 * Big-endian: 0x1234 is appended as 0x12 0x34.
	 */
	public byte[] write16bit(short val) {
		byte[] result = new byte[bytes.length+2];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		result[bytes.length+1] = (byte)((val>>0)&0xFF);
		result[bytes.length+0] = (byte)((val>>8)&0xFF);
		bytes = result;
		return result;
	}
	
	/**
	 * Big-endian, high byte first: 0x01020304 is appended as 01 02 03 04.
	 */
	public byte[] write32bit(int val) {
		byte[] result = new byte[bytes.length+4];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		result[bytes.length+3] = (byte)((val>>0)&0xFF);
		result[bytes.length+2] = (byte)((val>>8)&0xFF);
		result[bytes.length+1] = (byte)((val>>16)&0xFF);
		result[bytes.length+0] = (byte)((val>>24)&0xFF);
		bytes = result;
		return result;
	}

	public byte[] writeString(String format, Object... args) {
		return writeString(String.format(format, args));
	}

	/** Appends each array in turn; a null one adds nothing. */
	public byte[] appendBuffer(byte[]... data) {
		for (byte[] d : data)
			if (d != null)
				writeBytes(d);
		return bytes;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int remainLength() {
		return bytes.length - offset;
	}

	/**
	 * The next len bytes, or null when fewer remain (or len is negative).
	 */
	public byte[] ReadByteArray(int len) {
		if (len < 0 || len > remainLength())
			return null;
		byte[] result = new byte[len];
		System.arraycopy(bytes, offset, result, 0, len);
		offset += len;
		return result;
	}

	/**
	 * The rest, empty when nothing is left.
	 */
	public byte[] ReadByteArray() {
		return ReadByteArray(Math.max(remainLength(), 0));
	}

	public String ReadString(int len) {
		byte[] result = ReadByteArray(len);
		return result == null ? null : new String(result);
	}

	/**
	 * The rest as text, or null when nothing is left.
	 */
	public String ReadString() {
		return remainLength() > 0 ? ReadString(remainLength()) : null;
	}

	/**
	 * The next len characters as a number in the given radix: "00FF" with 16 gives 255. Past the
	 * end, or for text that is no number, the result is -1.
	 */
	public int ReadInteger(int len, int radix) {
		String text = ReadString(len);
		try {
			return text == null ? -1 : Integer.parseInt(text, radix);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public int ReadInteger(int len) {
		return ReadInteger(len, 10);
	}
}
