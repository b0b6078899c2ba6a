/*
 * Carries request and response bytes between the caller and one device over a TSocket. Outgoing
 * messages are framed by the device's packageSendMsg, then written and flushed at once. Responses
 * are read as a fixed-size length header followed by exactly the length it announces, and header
 * plus body go to parseRspMsg. I/O failures are logged and rethrown as TAException with
 * FRMERR_SOCKET, and TAExceptions from the device are logged and wrapped with the host.
 */
package cn.torbenia.duty;

import cn.torbenia.IO.TSocket;
import cn.torbenia.exceptions.TAException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Session {

	protected TSocket socket;
	protected int hsmNO;
	protected OutputStream ops = null;
	protected InputStream ips = null;
	protected HsmDriver device = null;

	public Session(HsmDriver device, TSocket socket) throws IOException {
		this.device = device;
		this.socket = socket;
		ips = this.socket.getInputStream();
		ops = this.socket.getOutputStream();
	}

	private void buffWrite(final byte[] content) throws IOException {
		ops.write(content);
		ops.flush();
	}

	private byte[] buffRead() throws IOException, TAException {
		int lenRecved = 0;
		int n;
		//read length
		byte[] msgHead = new byte[device.lengthHeadSize];
		// read may return fewer bytes than asked, so the header is gathered until lengthHeadSize
		// bytes are in; end of stream aborts with EOFException.
		do {
			n = ips.read(msgHead, lenRecved, device.lengthHeadSize - lenRecved);
			if (n < 0) {
				throw new EOFException("Connection closed while reading response length");
			}
			lenRecved = lenRecved + n;
		} while (lenRecved < device.lengthHeadSize);
		int len = device.parseRspLength(msgHead);
		// Rejects negative lengths and any length whose sum with the header would overflow int.
		if (len < 0 || len > Integer.MAX_VALUE - device.lengthHeadSize) {
			throw new IOException("Invalid response length " + len);
		}
		// The buffer starts at most 8192 bytes past the header and grows as data arrives, so a
		// large announced length is not allocated up front; example: header 4 and len 20000 reads
		// in chunks of up to 8192 and returns 20004 bytes.
		ByteArrayOutputStream content = new ByteArrayOutputStream(Math.min(len, 8192) + device.lengthHeadSize);
		content.write(msgHead, 0, device.lengthHeadSize);
		byte[] chunk = new byte[Math.min(len, 8192)];
		int remaining = len;
		while (remaining > 0) {
			n = ips.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException("Connection closed while reading response");
			}
			content.write(chunk, 0, n);
			remaining -= n;
		}
		return content.toByteArray();
	}

	public void bufferWrite(final byte[] message) throws TAException {
		// A null or empty message sends nothing; bufferSwap returns null for the same input.
		if (message == null || message.length == 0) {
			return;
		}
		device.log.info("Using Hsm<%d> QueueLength=<%d>", hsmNO, device.q.size());
		byte[] request = device.packageSendMsg(message);
		try {
			buffWrite(request);
		} catch (IOException e) {
			device.log.error(e, "Failed by " + device.host);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET, "Failed by " + device.host);
		}
	}

	public byte[] bufferRead() throws TAException {
		device.log.info("Using Hsm<%d> QueueLength=<%d>", hsmNO, device.q.size());
		try {
			byte[] rsp = buffRead();
			return device.parseRspMsg(rsp);
		} catch (IOException e) {
			device.log.error(e, "Failed by " + device.host);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET, "Failed by " + device.host);
		} catch (TAException e) {
			device.log.error(e, "Failed by " + device.host);
			throw new TAException(e, "Failed by " + device.host);
		}
	}

	public byte[] bufferSwap(final byte[] message) throws TAException {
		byte[] rsp = null;
		if (message == null || message.length == 0) {
			return null;
		}
		device.log.info("Using Hsm<%d> QueueLength=<%d>", hsmNO, device.q.size());
		byte[] request = device.packageSendMsg(message);
		try {
			buffWrite(request);
			rsp = buffRead();
			return device.parseRspMsg(rsp);
		} catch (IOException e) {
			device.log.error(e, "Failed by " + device.host);
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET, "Failed by " + device.host);
		} catch (TAException e) {
			device.log.error(e, "Failed by " + device.host);
			throw new TAException(e, "Failed by " + device.host);
		}
	}

	@Override
	public void finalize() {
		socket = null;
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}
}
