/*
 * Base for a driver that exchanges framed binary messages with one host over a pool of TSocket
 * connections; subclasses supply the length prefix, serial query and heartbeat formats. initalize
 * must run after the head and tail setters. It fills the pool, fetches the serial, sends one
 * heartbeat and starts a daemon thread that repeats the heartbeat about once a second until
 * finalize sets stopped. Outgoing frames are length prefix, head, command and tail. Replies must
 * carry a two-byte big-endian length and the same head and tail, and are stripped to their body.
 * buffSwap borrows and returns a socket for each call, while borrowDialog, bufferSwap and
 * repayDialog let a caller hold one socket across several exchanges.
 */
package cn.torbenia.duty;

import cn.torbenia.IO.TSocket;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

public abstract class hsmDriver implements Runnable {
	/**
	 * Filled by setSerial during initalize from the device's own reply.
	 */
	public String serial;
	private String model;
	private InetAddress host;
	private int port;
	private int timeout;
	
	private int linkNum;
	/**
	 * Running count of heartbeat faults. Failed heartbeats raise it, and resetting a dead socket
	 * lowers it.
	 */
	private Integer faultNum = 0;
	
	protected int hsmNO;
	public byte[] msgHead;
	public byte[] msgTail;
	/**
	 * Number of head bytes written when framing and checked on replies. The setters keep it in
	 * step with msgHead.
	 */
	public short msgHeadLength;
	public short msgTailLength;
	
	private byte[] heartbeatPackage;
	public logger log;
	private boolean stopped = false;
	private static final char[] charTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	public hsmDriver(String model, logger log){
		this.model = model;
		if (log != null) this.log = log;
		else {
			this.log = logger.getInstance();
		}
	}
	
	public void initalize(String host, int port, int timeout, int linkNum) throws TAException {
		try {
			this.host = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new TAException("Cannot find host [" + host + "].", e);
		}
		this.port = port;
		this.timeout = timeout;
		this.linkNum = linkNum;
		// A linkNum of 0 or less leaves q null, and every exchange then opens and closes its own
		// socket.
		if (this.linkNum > 0) q = new Vector<TSocket>(this.linkNum);
		while (q != null && q.size() < this.linkNum){
			TSocket s = new TSocket(this.host, this.port, this.timeout);
			q.addElement(s);
		}
		
		// The heartbeat frame is built once here and reused by every monitor cycle.
		this.heartbeatPackage = packageHeartbeat();
		// This is the first real request, so host, port and framing must already be valid. A
		// failure propagates before the monitor starts.
		this.setSerial();
		
		// stopped ends the monitor loop. It must be false before the thread starts,
		// and finalize sets it.
		stopped = false;
		
		heartBeat();
		
		this.startStatusCheck();
	}
	
	public void setMsgHead(String msgHead) throws TAException {
		if (msgHead == null) {
			this.msgHead = new byte[0];
		}else {
			this.msgHead = msgHead.getBytes();
		}
		if (msgHead != null && msgHead.length() > 64) {
			throw new TAException("MsgHead [" + msgHead + "] is much too long, MaxLength is 64.");
		}
		// The length counts characters of the string; a null head gives an empty array and length
		// 0.
		msgHeadLength = (short) (msgHead == null ? 0 : msgHead.length());
	}
	public void setMsgTail(String msgTail) throws TAException {
		if (msgTail == null) {
			this.msgTail = new byte[0];
		}else {
			this.msgTail = msgTail.getBytes();
		}
		if (msgTail != null && msgTail.length() > 64) {
			throw new TAException("msgTail [" + msgTail + "] is much too long, MaxLength is 64.");
		}
		msgTailLength = (short) (msgTail == null ? 0 : msgTail.length());
	}
	public void setMsgHead(int msgHeadLength) throws TAException {
		msgHead = new byte[msgHeadLength];
		Random r = new Random();
		if (msgHeadLength > 64) {
			throw new TAException("MsgHeadLength [" + msgHeadLength + "] is much too large, MaxLength is 64.");
		}
		// Each of the msgHeadLength bytes is one character drawn from charTable. Replies must echo
		// the same head, since parseRspMsg compares it.
		for (int i = 0; i < msgHeadLength; i++){
			msgHead[i] = (byte) charTable[Math.abs(r.nextInt()) % charTable.length];
		}
		this.msgHeadLength = (short)msgHeadLength;
	}
	public void setMsgTail(int msgTailLength) throws TAException {
		msgTail = new byte[msgTailLength];
		Random r = new Random();
		if (msgTailLength > 64) {
			throw new TAException("msgTailLength [" + msgTailLength + "] is much too large, MaxLength is 64.");
		}
		for (int i = 0; i < msgTailLength; i++){
			msgTail[i] = (byte) charTable[Math.abs(r.nextInt()) % charTable.length];
		}
		this.msgTailLength = (short)msgTailLength;
	}
	
	@Override
	public void finalize() {
		// Ends the monitor loop at its next check and closes the idle pooled sockets; sockets out
		// on loan are left alone.
		stopped = true;
		while (q != null && !q.isEmpty()) {
			TSocket s = q.remove(0);
			s.close();
		}
		try {
			super.finalize();
		} catch (Throwable e) {}
	}
	
	public abstract byte[] calcLengthHead(int dataLength);
	
	public interface ErrorCodes {
		public String toString();
		
		public int getCode();
		
		public String getDescribe();
		
	}
	public interface Commands {
		public byte[] getCmdCode();
		
		public byte[] getRCmdCode();
		
		public String getCmdName();
		
		public Bytes packageBuffer(byte[]... data);
		
		public int checkResponse(byte[] response) throws TAException;
		
	}
	
	public void setSerial() throws TAException {
		byte[] cmd = packageGetSerial();
		// Goes through buffSwap, so parseGetSerial receives the reply with length prefix, head and
		// tail already removed.
		byte[] rsp = buffSwap(cmd);

		serial = parseGetSerial(rsp);
	}
	
	public abstract byte[] packageGetSerial();
	
	public abstract String parseGetSerial(byte[] response);
	
	public String getSerial(){
		return serial;
	}
	
	public String getModel() {
		return model;
	}
	
	private boolean heartBeat(){
		dialog d = this.borrowDialog();
		// No socket could be had: the device counts as down.
		if (d == null) return false;
		// A socket marked dead is reset and given another try. The fault count drops by one even
		// if reSet fails, because its error is ignored.
		if (d.socket.getStatus() == false){
			try {
				d.socket.reSet();
			} catch (TAException e) {};
			synchronized (faultNum) {
				faultNum--;
			}
			d.socket.setValid();
		}
		if (d.socket.getStatus() == true) {
			byte[] response = null;
			try {
				response = d.socket.bufferSwap(getSendMsg(heartbeatPackage));
			} catch (TAException e) {
				d.socket.setInvalid();
			}
			try {
				response = response == null ? null : parseRspMsg(response);
			} catch (TAException e) {
				response = null;
			}
			// parseHeartbeat receives null when sending or unframing failed, so implementations
			// must treat null as failure.
			if (parseHeartbeat(response) == false) {
				synchronized (faultNum) {
					faultNum++;
				}
				d.socket.setInvalid();
			}else {
				d.socket.setValid();
			}
		}
		boolean status = d.socket.getStatus();
		// The socket goes back to the pool even when marked invalid; a later heartbeat that
		// borrows it resets it.
		this.repayDialog(d);
		return status;
	}
	
	
	public abstract byte[] packageHeartbeat();
	public abstract boolean parseHeartbeat(byte[] response);
	
	/*************************************************/
	/****************Socket Operation****************/
	/**
	 * @param command
	 * @return
	 * 	The msg to send to hsm
	 */
	protected byte[] getSendMsg(byte[] command){
		if (command == null) return null;
		byte[] lengthHead;
		
		// calculate lengthHead
		lengthHead = calcLengthHead(command.length);
		
		// prepare for outMsg
		byte[] msg = new byte[lengthHead.length + msgHeadLength + command.length + msgTailLength];
		
		int  offset = 0;
		// set lengthHead
		System.arraycopy(lengthHead, 0, msg, offset, lengthHead.length);
		offset += lengthHead.length;
		// set msgHead
		System.arraycopy(msgHead, 0, msg, offset, msgHeadLength);
		offset += msgHeadLength;
		// set msg
		System.arraycopy(command, 0, msg, offset, command.length);
		offset += command.length;
		// set msgTail
		System.arraycopy(msgTail, 0, msg, offset, msgTailLength);
		offset += msgTailLength;
		
		return msg;
	}
	
	/**
	 * @param response
	 * @return
	 * 	The msg received from hsm
	 * @throws TAException 
	 */
	protected byte[] parseRspMsg(byte[] response) throws TAException {
		int offset = 0;
		// get lengthHead
		int len = (((response[0] & 0xFF) << 8) + (response[1] & 0xFF));
		offset += 2;
		if (len != response.length - 2) throw new TAException("Response Length Error.");
		
		// With a 4-byte head and a 2-byte tail, 18 leaves a 12-byte body starting at offset 6.
		// Bodies under 4 bytes are rejected.
		len = len - msgHeadLength - msgTailLength;
		if (len < 4) throw new TAException("Response Length Error.");
		
		// get msgHead
		byte[] tmpMsg = new byte[msgHeadLength];
		System.arraycopy(response, offset, tmpMsg, 0, msgHeadLength);
		offset += msgHeadLength;
		if (! Arrays.equals(msgHead, tmpMsg)) {
			log.error("Response msgHead [%s] Error.", new String(tmpMsg));
			throw new TAException("Response msgHead [" + new String(tmpMsg) + "] Error.");
		}
		
		// get msgTail
		tmpMsg = new byte[msgTailLength];
		// The tail is read from the end of the reply rather than just after the body.
		System.arraycopy(response, response.length - msgTailLength, tmpMsg, 0, msgTailLength);
		if (! Arrays.equals(msgTail, tmpMsg)) {
			log.error("Response msgTail [%s] Error.", new String(tmpMsg));
			throw new TAException("Response msgTail [" + new String(tmpMsg) + "] Error.");
		}
		
		// get Msg
		tmpMsg = new byte[len];
		System.arraycopy(response, offset, tmpMsg, 0, len);
		
		return tmpMsg;
	}
	
	/**
	 * Uses a pooled socket and returns it in finally, even on failure, while the pool holds fewer
	 * than linkNum; otherwise it is closed. Without a pool, a one-off socket is opened and then
	 * closed. Returns the body with the framing removed.
	 */
	protected byte[] buffSwap(byte[] command) throws TAException {
		// prepair for outMsg
		byte[] msg = getSendMsg(command);
		
		// bufferSwap with hsm
		TSocket s;
		if (q == null || q.isEmpty()) {
			s = new TSocket(this.host, this.port, this.timeout);
		}else {
			try {
				s = q.remove(0);
			} catch (ArrayIndexOutOfBoundsException e) { // the monitor took the last one
				s = new TSocket(this.host, this.port, this.timeout);
			}
		}
		try {
			msg = s.bufferSwap(msg);
		} catch (TAException e) {
			log.error(e, "BufferSwap Failed by [%s]", s.toString());
			throw new TAException(s.toString(), e);
		}finally{
			// A socket is pooled again only while the pool holds fewer than linkNum. This runs
			// before the reply is unframed, so a framing error still leaves the socket pooled.
			if (q != null && q.size() < linkNum){
				q.addElement(s);
			}else {
				s.close();
			}
		}
		
		return parseRspMsg(msg);
	};
	
	/**
	 * Idle connections. Vector makes each add and remove atomic, but an isEmpty check followed by
	 * remove is not, hence the caught index errors.
	 */
	private Vector<TSocket> q;
	/**
	 * Takes a socket out for exclusive use until repayDialog. With an empty pool a new socket is
	 * opened, and null is returned if that fails or another thread took the last pooled one.
	 */
	protected dialog borrowDialog() {
		TSocket s;
		if (q == null || q.isEmpty()) {
			try {
				s = new TSocket(this.host, this.port, this.timeout);
			} catch (TAException e) {
				s = null;
			}
		}else {
			try {
				s = q.remove(0);
			} catch (ArrayIndexOutOfBoundsException e) { // another thread took the last one
				s = null;
			}
		}
		
		if (s == null) return null;
		return new dialog(s);
	}
	
	/**
	 * Applies the same framing and checks as getSendMsg and parseRspMsg, on the caller's borrowed
	 * socket. The socket is not returned here, so the caller must still call repayDialog,
	 * including after a failure.
	 */
	protected byte[] bufferSwap(dialog s, byte[] command) throws TAException {
		if (command == null) return null;
		byte[] msg;
		byte[] lengthHead;
		
		// calculate lengthHead
		lengthHead = calcLengthHead(command.length);
		
		// prepare for outMsg
		msg = new byte[lengthHead.length + msgHeadLength + command.length + msgTailLength];
		
		int  offset = 0;
		// set lengthHead
		System.arraycopy(lengthHead, 0, msg, offset, lengthHead.length);
		offset += lengthHead.length;
		// set msgHead
		System.arraycopy(msgHead, 0, msg, offset, msgHeadLength);
		offset += msgHeadLength;
		// set msg
		System.arraycopy(command, 0, msg, offset, command.length);
		offset += command.length;
		// set msgTail
		System.arraycopy(msgTail, 0, msg, offset, msgTailLength);
		offset += msgTailLength;
		
		// bufferSwap with hsm
		try {
			msg = s.socket.bufferSwap(msg);
		} catch (TAException e) {
			log.error(e, "BufferSwap Failed by [%s]", s.toString());
			throw new TAException(s.toString(), e);
		}
		
		offset = 0;
		// get lengthHead
		int len = (((msg[0] & 0xFF) << 8) + (msg[1] & 0xFF));
		offset += 2;
		if (len != msg.length - 2) throw new TAException("Response Length Error.");
		
		len = len - msgHeadLength - msgTailLength;
		if (len < 4) throw new TAException("Response Length Error.");
		
		// get msgHead
		byte[] tmpMsg = new byte[msgHeadLength];
		System.arraycopy(msg, offset, tmpMsg, 0, msgHeadLength);
		offset += msgHeadLength;
		if (! Arrays.equals(msgHead, tmpMsg)) {
			log.error("Response msgHead [%s] Error.", new String(tmpMsg));
			throw new TAException("Response msgHead [" + new String(tmpMsg) + "] Error.");
		}
		
		// get msgTail
		tmpMsg = new byte[msgTailLength];
		System.arraycopy(msg, msg.length - msgTailLength, tmpMsg, 0, msgTailLength);
		if (! Arrays.equals(msgTail, tmpMsg)) {
			log.error("Response msgTail [%s] Error.", new String(tmpMsg));
			throw new TAException("Response msgTail [" + new String(tmpMsg) + "] Error.");
		}
		
		// get Msg
		tmpMsg = new byte[len];
		System.arraycopy(msg, offset, tmpMsg, 0, len);
		
		return tmpMsg;
	};
	
	protected void repayDialog(dialog d) {
		// Unlike buffSwap, handing back a dialog does not check the pool size against linkNum.
		if (q == null) {
			d.socket.close();
			d.finalize();
		}else {
			q.addElement(d.socket);
			// Clearing the socket makes the dialog unusable, so a later bufferSwap with it fails
			// on the null socket.
			d.finalize();
		}
	};
	
	public class dialog {
		protected TSocket socket;
		/**
		 * Array index into communication's device list, set by communication.borrowDialog; it is
		 * not the configuration section number.
		 */
		protected int hsmNO;
		
		public dialog(TSocket socket) {
			this.socket = socket;
		}
		@Override
		public void finalize() {
			this.socket = null;
			try {
				super.finalize();
			} catch (Throwable e) {}
		}
	}
	
	private Thread monitorThread = null;
	private void startStatusCheck() {
		// The name includes serial, so this must run after setSerial. As a daemon, the thread does
		// not keep the JVM alive.
		monitorThread = new Thread(this, "monitorThread-" + hsmNO + "-" + serial);
		monitorThread.setDaemon(true);
		monitorThread.start();
	}
	public void run() {
		while (! stopped) {
			// Each false result adds one here, on top of any fault that heartBeat itself counted.
			if (heartBeat() == false) {
				synchronized (faultNum) {
					faultNum++;
				}
			}
			try {
				synchronized (monitorThread) {
					// Waits up to one second between heartbeats; an interrupt only starts the next
					// cycle early.
					monitorThread.wait(1000);
				}
			} catch (InterruptedException e) {
			}
		}
		log.info("%s Existing...", monitorThread.getName());
	};
	
}
