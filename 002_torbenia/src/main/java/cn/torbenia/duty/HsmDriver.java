/*
 * Abstract HSM driver that talks to the device over TCP or TLS sockets: initalize checks the host,
 * fills a Vector pool of TSocket connections, reads the device serial and builds the heartbeat
 * packet, then may start a daemon monitor thread that calls heartBeat about once a second.
 * buffSwap is the request path: packageSendMsg frames the data, getSocket takes or creates a
 * socket, buffWrite sends it, buffRead reads a length-prefixed reply, parseRspMsg strips it and
 * putSocket returns the socket. Subclasses supply the framing, length parsing, serial and
 * heartbeat packets. The pool q, the in-use counter useCnt and the status flag are shared by
 * callers, sessions and the monitor thread.
 */
package cn.torbenia.duty;

import cn.torbenia.IO.TSocket;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * 
 * HSM连接抽象类<br/>
 * 
 */
public abstract class HsmDriver implements Runnable {

	/**
	 * Filled by setSerial; stays null until a serial query succeeds, which makes getSerial query
	 * again.
	 */
	public String								serial;		// HSM唯一序列号

	public String								model;			// HSM类型

	// 设备连接参数
	protected String							host;

	protected int								port;

	protected int								connTimeout;

	protected int								readTimeout;

	/**
	 * Pool size. initalize turns a negative value into its absolute value and locks the pool to
	 * that size; zero leaves q null, so there is no pool.
	 */
	protected int								linkNum;
	
	protected String							protocol;
	
	protected String							cipherSuites;

	protected String							clientKeyStore;

	protected ArrayList<String>					clientTrustFile;

	/**
	 * Number of sockets out of the pool right now, counted by buffSwap, openSession and heartBeat;
	 * in locked mode it limits how many new sockets heartBeat may create.
	 */
	protected useCount							useCnt;

	protected int								hsmNO;
	
	// 网络信息头尾
	public byte[]								msgHead;

	public byte[]								msgTail;

	public short								msgHeadLength;

	public short								msgTailLength;

	/**
	 * Byte count of the length prefix that buffRead reads before it asks parseRspLength for the
	 * body length.
	 */
	protected short								lengthHeadSize	= 2;
	
	/**
	 * True when linkNum was given as negative: getSocket then only waits for pooled sockets and
	 * never opens extra ones.
	 */
	private boolean								ifLockNum	= false;
	
	/**
	 * Kept non-negative by setEncodeType.
	 */
	public short								encodeType		= 0;

	/**
	 * Built by packageHeartbeat; when null or empty, heartBeat marks sockets valid without any
	 * network exchange.
	 */
	private byte[]								heartbeatPackage;
	
	// 打印日志类
	public Logger								log;

	/**
	 * Set by finalize; ends the monitor loop in run and makes heartBeat give up when the pool is
	 * empty.
	 */
	private boolean								stopped			= false;
	
	// 密钥库密码
	protected String							keyStorePWD;
	
	// 生成随机报文头尾时用到的字符表
	private static final char[]	charTable		= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	/**
	 * Only the ten-argument initalize sets these; the other overload passes whatever they already
	 * hold (null by default) to each TSocket.
	 */
	private KeyManager[]						KeyManagers		= null;

	private TrustManager[]						TrustManagers	= null;

	/**
	 * Idle sockets. Every method takes from it with remove and catches
	 * ArrayIndexOutOfBoundsException, because another thread may empty it between a size check and
	 * the removal.
	 */
	protected Vector<TSocket>					q				= null;

	/**
	 * Result of the last heartBeat that had a socket to test; isHealthy reports it.
	 */
	private boolean								status			= true;

	private boolean								ifHeart			= true;

	private Thread								monitorThread	= null;

	/**
	 * 初始化操作.
	 * 
	 * @param modelName HSM类型
	 * @param logger 日志对象, 为null时使用默认实例
	 * @param headLengthSize 长度头字节数
	 */
	public HsmDriver(String modelName, Logger logger, short headLengthSize) {
		// 赋值成员
		this.model = modelName;
		// A null logger falls back to the shared Logger instance, so log is never null after
		// construction.
		if (logger != null) {
			this.log = logger;
		} else {
			this.log = Logger.getInstance();
		}
		this.lengthHeadSize = headLengthSize;
	}
	
	/**
	 * @param host 服务器地址
	 * @param port 服务器端口
	 * @param protocol 通信协议
	 * @param cipherSuites	密码套件
	 * @param connTimeout 连接超时时间
	 * @param linkNum
	 * @param heartbeat 是否心跳
	 * @throws TAException
	 */
	public void initalize(String host, int port, String protocol, String cipherSuites, int connTimeout, int linkNum, 
			String heartbeat) throws TAException {
		// 检查服务器地址是否存在
		try {
			// Resolving the name up front turns an unknown host into a TAException before any
			// socket is tried.
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new TAException(e, cn.torbenia.duty.ErrorCodes.FRMERR_SOCKET_SERVERPORT, "Cannot find host [" + host + "].");
		}

		// 服务器参数
		this.host = host;
		this.port = port;
		this.protocol = protocol;
		this.cipherSuites = cipherSuites;

		// 超时时间设置
		this.connTimeout = connTimeout;
		// This overload has no separate read timeout, so reads use the connect timeout.
		this.readTimeout = connTimeout;
		this.linkNum = linkNum;
		this.useCnt = new useCount();
		// Only "yes", in any case, turns the monitor thread on; a null heartbeat argument throws
		// NullPointerException.
		this.ifHeart = heartbeat.equalsIgnoreCase("yes");

		// socket池设置
		if (this.linkNum > 0) {
			this.ifLockNum = false;
			q = new Vector<TSocket>(this.linkNum);
		} else if (this.linkNum < 0) {
			// Example: linkNum -3 gives a locked pool of 3 sockets; linkNum 3 gives 3 sockets at
			// start but lets getSocket open more.
			this.linkNum = (-1) * this.linkNum;
			this.ifLockNum = true;
			q = new Vector<TSocket>(this.linkNum);
		}

		TSocket s = null;
		try {
			// Fills the pool up to linkNum; the first failing TSocket ends the loop with a
			// TAException and keeps the sockets already made.
			while (q != null && q.size() < this.linkNum) { // 循环创建socket
				s = new TSocket(this.protocol, this.cipherSuites, this.host, this.port,
						this.connTimeout, this.readTimeout, this.KeyManagers, this.TrustManagers);
				q.addElement(s);
			}

			// Needs the pool filled first, because the serial query goes through buffSwap.
			setSerial(); // 获取设备序列号
			heartbeatPackage = packageHeartbeat(); // 心跳包
			this.stopped = false;
		} catch (TAException e) {
			throw new TAException(e, cn.torbenia.duty.ErrorCodes.FRMERR_SOCKET, "CreateSocket Failed");
		} finally {
			// The finally block runs on failure too, so logging, the first heartbeat and the
			// monitor thread start even when socket creation threw.
			if (TSocket.pvd != null) {
				log.info("Using provider <%s>", TSocket.pvd.getInfo());
			}
			if (s != null && s.tlsSuite != null) {
				log.info("SSLSocketFactory suites count=<%d>", s.tlsSuite.length);
				for (String str : s.tlsSuite) {
					log.info(str);
				}
			}
			heartbeatPackage = packageHeartbeat(); // 心跳包
			if (q != null) {
				// One heartbeat right away sets status before the first caller asks isHealthy.
				heartBeat();
				if (ifHeart) {
					startStatusCheck(); // 开启心跳线程
				}
			}
		}
	}

	/**
	 * @param host 服务器地址
	 * @param port 服务器端口
	 * @param protocol通信协议
	 * @param cipherSuites密码套件
	 * @param connTimeout连接超时时间
	 * @param readTimeout读取超时
	 * @param linkNum
	 * @param KeyManagers KM
	 * @param TrustManagers TM
	 * @param heartbeat是否开启心跳
	 * @throws TAException
	 */
	public void initalize(String host, int port, String protocol, String cipherSuites,
			int connTimeout, int readTimeout, int linkNum, KeyManager[] KeyManagers,
			TrustManager[] TrustManagers, String heartbeat) throws TAException {

		// 服务器参数
		this.host = host;
		this.port = port;
		this.protocol = protocol;
		this.cipherSuites = cipherSuites;

		// 超时时间设置
		this.connTimeout = connTimeout;
		this.readTimeout = readTimeout;
		this.linkNum = linkNum;
		this.KeyManagers = KeyManagers;
		this.TrustManagers = TrustManagers;

		try {
			// Unlike the other overload, an unknown host is only logged here and setup goes on.
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			log.error(cn.torbenia.duty.ErrorCodes.FRMERR_SOCKET_SERVERPORT, "Cannot find host [" + host + "].", e);
		}
		
		this.ifHeart = heartbeat.equalsIgnoreCase("yes");
		
		// 初始化使用计数
		this.useCnt = new useCount();

		// socket 池设置
		if (this.linkNum > 0) {
			this.ifLockNum = false;
			q = new Vector<TSocket>(this.linkNum);
		} else if (this.linkNum < 0) {
			this.linkNum = (-1) * this.linkNum;
			this.ifLockNum = true;
			q = new Vector<TSocket>(this.linkNum);
		}

		TSocket s = null;
		try {
			while (q != null && q.size() < this.linkNum) { // 循环创建socket
				s = new TSocket(this.protocol, this.cipherSuites, this.host, this.port,
						this.connTimeout, this.readTimeout, this.KeyManagers, this.TrustManagers);
				q.addElement(s);
			}

			setSerial(); // 获取设备序列号
			heartbeatPackage = packageHeartbeat(); // 心跳包
			this.stopped = false;
		} catch (TAException e) {

			throw new TAException(e, cn.torbenia.duty.ErrorCodes.FRMERR_SOCKET, "CreateSocket Failed");
		} finally {
			if (TSocket.pvd != null) {
				log.info("Using provider <%s>", TSocket.pvd.getInfo());
			}
			if (s != null && s.tlsSuite != null) {
				log.info("SSLSocketFactory suites count=<%d>", s.tlsSuite.length);
				for (String str : s.tlsSuite) {
					log.info(str);
				}
			}
			heartbeatPackage = packageHeartbeat(); // 心跳包
			if (q != null) {
				heartBeat();
				if (ifHeart) {
					startStatusCheck(); // 开启心跳
				}
			}
		}
	}

	public void setMsgHead(String head) throws TAException {
		if (head == null) {
			this.msgHead = new byte[0];
		} else {
			// getBytes uses the platform default charset; msgHeadLength is taken from the
			// character count.
			this.msgHead = head.getBytes();
		}
		// The bytes are stored before this check, so an over-long head has already replaced
		// msgHead when the exception is thrown.
		if (head != null && head.length() > 64) {
			throw new TAException(cn.torbenia.duty.ErrorCodes.FRMERR_CONFIG_PARAMETER,
					"MsgHead [" + head + "] is much too long, MaxLength is 64.");
		}
		this.msgHeadLength = (short) (head == null ? 0 : head.length());
	}

	public void setMsgTail(String tail) throws TAException {
		if (tail == null) {
			this.msgTail = new byte[0];
		} else {
			this.msgTail = tail.getBytes();
		}
		if (tail != null && tail.length() > 64) {
			throw new TAException(cn.torbenia.duty.ErrorCodes.FRMERR_CONFIG_PARAMETER,
					"msgTail [" + tail + "] is much too long, MaxLength is 64.");
		}
		this.msgTailLength = (short) (tail == null ? 0 : tail.length());
	}

	public void setMsgHead(int length) throws TAException {
		// A negative length fails here with NegativeArraySizeException before the range check.
		this.msgHead = new byte[length];
		Random random = new Random();
		if (length > 64) {
			throw new TAException(cn.torbenia.duty.ErrorCodes.FRMERR_CONFIG_PARAMETER,
					"MsgHeadLength [" + length + "] is much too large, MaxLength is 64.");
		}
		for (int i = 0; i < length; i++) {
			// Picks one of the 64 table characters per byte, so the head is printable; each call
			// gives a new random head.
			this.msgHead[i] = (byte) charTable[Math.abs(random.nextInt()) % charTable.length];
		}
		this.msgHeadLength = (short) length;
	}

	public void setMsgTail(int length) throws TAException {
		// Same scheme as setMsgHead(int): random printable characters, at most 64.
		this.msgTail = new byte[length];
		Random random = new Random();
		if (length > 64) {
			throw new TAException(cn.torbenia.duty.ErrorCodes.FRMERR_CONFIG_PARAMETER,
					"msgTailLength [" + length + "] is much too large, MaxLength is 64.");
		}
		for (int i = 0; i < length; i++) {
			this.msgTail[i] = (byte) charTable[Math.abs(random.nextInt()) % charTable.length];
		}
		this.msgTailLength = (short) length;
	}

	public void setEncodeType(int eType) {
		// Negatives become 0; larger values are cut to a short, so 70000 becomes 4464.
		if (eType < 0) {
			this.encodeType = 0;
		} else {
			this.encodeType = (short) eType;
		}
	}

	@Override
	public void finalize() {
		// Setting stopped first lets the monitor thread leave its loop while the pool is drained.
		stopped = true;
		TSocket s = null;
		// Closes and removes every pooled socket; a failing close is skipped so the rest still get
		// closed.
		while (q != null && q.size() != 0) {
			try {
				s = q.remove(0);
				s.close();
			} catch (Exception e) {
				continue;
			}
		}

		serial = null;
		model = null;
		host = null;
		port = 0;
		connTimeout = 0;
		readTimeout = 0;
		linkNum = 0;
		hsmNO = 0;
		msgHead = null;
		msgTail = null;
		msgHeadLength = 0;
		msgTailLength = 0;
		heartbeatPackage = null;
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	/**
	 * Returns the length prefix for a body of dataLength bytes; getSendMsg puts it first.
	 */
	protected abstract byte[] calcLengthHead(int dataLength);

	/**
	 * 获取并设置设备序列号.
	 * 
	 * @throws TAException
	 */
	protected void setSerial() throws TAException {

		byte[] msg = packageGetSerial();
		// Goes through the normal pooled request path, so initalize must have set up the
		// connection fields first.
		byte[] rspMsg = buffSwap(msg);

		// An empty or missing reply stores a non-null serial, so getSerial will not query again.
		if (rspMsg == null || rspMsg.length == 0) {
			serial = new String();
		} else {
			serial = parseGetSerial(rspMsg);
		}
		if (serial == null) {
			log.debug("Message %s", msg);
			log.debug("Response %s", rspMsg);
		}
	}

	/**
	 * 获取设备序列号报文
	 * 
	 * @return
	 */
	protected abstract byte[] packageGetSerial();

	/**
	 * 获取设备序列号响应包解析
	 * 
	 * @param rspMsg
	 * @return
	 */
	protected abstract String parseGetSerial(byte[] rspMsg);

	/**
	 * 获取序列号.
	 * 
	 * @return
	 */
	public String getSerial() {
		// Retries the query only while serial is null; a failure is swallowed and null is
		// returned.
		if (serial == null) {
			try {
				setSerial();
			} catch (TAException e) {
			}
		}
		return serial;
	}

	/**
	 * 获取型号
	 * 
	 * @return
	 */
	public String getModel() {
		return this.model;
	}

	/**
	 * socket连接心跳
	 * 
	 * @return 当前连接状态
	 */
	private boolean heartBeat() {
		TSocket s = null;

		// Tests the head of the pool; a socket that passes goes back to the end, so repeated calls
		// cycle through the pooled sockets.
		if (q != null && q.size() > 0) {
			try {
				s = q.remove(0);
			} catch (ArrayIndexOutOfBoundsException e) {
				if (this.stopped == true) {
					return false;
				}
				// With the pool emptied by other threads and sockets in use, the link is reported
				// healthy without a test.
				if (useCnt.value() > 0) {
					return true;
				}
				// 创建新连接
				try {
					s = new TSocket(this.protocol, this.cipherSuites, this.host, this.port,
							this.connTimeout, this.readTimeout, this.KeyManagers,
							this.TrustManagers);
				} catch (TAException e1) {
					s = null;
				}
			}
		}

		// 创建新连接
		if (s == null && (ifLockNum == false || useCnt.value() < this.linkNum)) {
			try {
				s = new TSocket(this.protocol, this.cipherSuites, this.host, this.port,
						this.connTimeout, this.readTimeout, this.KeyManagers, this.TrustManagers);
			} catch (TAException e) {
				s = null;
			}
		}

		// No socket could be had: healthy if others are in use, otherwise status goes false and
		// the failure is logged.
		if (s == null && useCnt.value() > 0) {
			return true;
		} else if (s == null) {
			status = false;
			log.error("Getting connection for heartbeat Failed useCnt=<%d>.", useCnt.value());
			return status;
		}

		// The tested socket counts as in use until it is returned, so buffSwap and openSession see
		// it as busy.
		useCnt.selfAdd();

		if (heartbeatPackage == null || heartbeatPackage.length == 0) {
			s.setValid();
		} else {
			// A socket already marked invalid is not exchanged with; its status stays false and it
			// is dropped below.
			if (s.getStatus()) {
				byte[] rspMsg = null;
				try {
					rspMsg = s.bufferSwap(packageSendMsg(heartbeatPackage));
				} catch (TAException e) {
					log.warn(e, "socket <%s> swap failed", s.toString());
					log.error(e, "socket <%s> swap failed", s.toString());
					s.setInvalid();
				}

				try {
					if (rspMsg != null) {
						rspMsg = parseRspMsg(rspMsg);
					}
				} catch (TAException | NullPointerException | ArrayIndexOutOfBoundsException e) {
					rspMsg = null;
				}

				if (!parseHeartbeat(rspMsg)) {
					s.setInvalid();

					log.warn("socket <%s> is abnormal", s.toString());
					s.close();

				} else {
					s.setValid();
					// The first good heartbeat after a failed one tops the pool back up to
					// linkNum.
					if (status == false) { // 网络恢复, 补足连接池
						try {
							while (q != null && q.size() < linkNum) {
								TSocket tmpS = new TSocket(protocol, cipherSuites, host, port,
										connTimeout, readTimeout, KeyManagers, TrustManagers);
								q.addElement(tmpS);
							}
						} catch (TAException e) {
							log.warn("CreateSocket Failed: %s", e.getMessage());
							log.error(e, "CreateSocket Failed: %s");
						}
					}
				}
			}
		}
		// Healthy sockets go back to the pool; unhealthy ones are not returned and leave the pool
		// for good.
		status = s.getStatus();

		if (status) {
			repayTSocket(s);
		}
		useCnt.selfSub();
		return status;
	}

	protected abstract byte[] packageHeartbeat();

	protected abstract boolean parseHeartbeat(byte[] rspMsg);

	/**
	 * 根据业务数据和lengthHeadSize, 获取发送报文.
	 * 
	 * @param data 业务数据
	 * @return 报文
	 */
	protected byte[] getSendMsg(byte[] data) {
		if (data == null) {
			return null;
		}

		byte[] msgLengthHead = calcLengthHead(data.length);

		// Layout is length prefix, head, data, tail. Example: 2-byte prefix, 4-byte head, 10 data
		// bytes, no tail gives 16 bytes with data at offset 6.
		byte[] msgData = new byte[msgLengthHead.length + this.msgHeadLength + data.length
				+ this.msgTailLength];

		int offset = 0;
		System.arraycopy(msgLengthHead, 0, msgData, offset, msgLengthHead.length);
		offset = offset + msgLengthHead.length;
		System.arraycopy(this.msgHead, 0, msgData, offset, this.msgHeadLength);
		offset = offset + this.msgHeadLength;
		System.arraycopy(data, 0, msgData, offset, data.length);
		offset = offset + data.length;
		System.arraycopy(this.msgTail, 0, msgData, offset, this.msgTailLength);
		offset = offset + this.msgTailLength;

		return msgData;
	}

	/**
	 * 获取发送的网络信息
	 * 
	 * @param msg
	 * @return
	 */
	protected abstract byte[] packageSendMsg(byte[] msg);

	/**
	 * 剥离响应网络信息
	 * 
	 * @param msg
	 * @return
	 * @throws TAException
	 */
	protected abstract byte[] parseRspMsg(byte[] msg) throws TAException;

	/**
	 * Gets the body length, not counting the prefix, from the lengthHeadSize prefix bytes.
	 */
	protected abstract int parseRspLength(byte[] msgHead) throws TAException;

	private void buffWrite(TSocket s, byte[] data) throws IOException {
		OutputStream output = s.getOutputStream();
		if (output == null) {
			throw new IOException("Faild to get OutputStream.");
		}
		output.write(data);
		output.flush();
	}

	private byte[] buffRead(TSocket s) throws IOException, TAException {

		InputStream input = s.getInputStream();

		int readIndex = 0;
		int readCount;

		// 读取前lengthHeadSize个字节的报文
		byte[] lengthHead = new byte[lengthHeadSize];
		// Loops because one read may return fewer bytes than asked; a closed stream ends it with
		// an IOException.
		do {
			readCount = input.read(lengthHead, readIndex, lengthHeadSize - readIndex);
			if (readCount < 0) {
				throw new IOException("Connection closed while reading length head.");
			}
			readIndex = readIndex + readCount;
		} while (readIndex < lengthHeadSize);

		int msgLength = parseRspLength(lengthHead);
		// The upper bound keeps msgLength + lengthHeadSize from overflowing int.
		if (msgLength < 0 || msgLength > Integer.MAX_VALUE - lengthHeadSize) {
			throw new IOException("Invalid response length [" + msgLength + "].");
		}

		// 读取后续内容, 长度头已复制到开头
		byte[] rspMsg = new byte[msgLength + lengthHeadSize];
		System.arraycopy(lengthHead, 0, rspMsg, 0, lengthHeadSize);
		while (readIndex < rspMsg.length) {
			readCount = input.read(rspMsg, readIndex, rspMsg.length - readIndex);
			if (readCount < 0) {
				throw new IOException("Connection closed while reading response.");
			}
			readIndex = readIndex + readCount;
		}

		return rspMsg;
	}

	/**
	 * 发送操作.
	 * 
	 * @param data 业务数据
	 * @return 响应数据
	 */
	public byte[] buffSwap(byte[] data) throws TAException {
		// Null or empty data sends nothing and returns null.
		if (data == null || data.length == 0) {
			return null;
		}
		byte[] msg = packageSendMsg(data);
		// Taken before the try, so a getSocket failure leaves useCnt and the pool unchanged.
		TSocket s = getSocket(); // 获取socket

		try {
			useCnt.selfAdd();
			// 写操作
			buffWrite(s, msg);

			// 读操作
			return parseRspMsg(buffRead(s));
		} catch (IOException e) {
			String errMsg = String.format("Failed by [%s]", s.toString());
			// A failed exchange closes the socket so that putSocket, which checks isOK, keeps it
			// out of the pool.
			s.close();
			log.error(e, errMsg);
			throw new TAException(e, cn.torbenia.duty.ErrorCodes.FRMERR_SOCKET, errMsg);
		} catch (TAException e) {
			String errMsg = String.format("BufferSwap Failed by [%s]", s.toString());
			s.close();
			log.error(e, errMsg);
			throw new TAException(e, errMsg);
		} finally {
			// Runs on success and failure alike, so every socket taken here is either returned or
			// dropped.
			putSocket(s);
			useCnt.selfSub();
		}
	}

	/**
	 * 打开会话, 从连接池取出或新建socket
	 * 
	 * @return 会话, 失败时为null
	 */
	public Session openSession() throws TAException {
		log.info("Using HSM<%d %s:%d> SockSize<%d> SockIdle<%d> UsingCount<%d>", this.hsmNO, this.host, this.port,
				this.linkNum, (q == null ? 0 : q.size()), this.useCnt.value());
		// closeSession undoes this increment, or the failure below when no session is made.
		useCnt.selfAdd();
		TSocket s;
		// Takes the head of the pool, or opens a new socket when the pool is empty or absent; a
		// failed open gives null.
		if (q != null) {
			try {
				s = q.remove(0);
			} catch (ArrayIndexOutOfBoundsException e) {
				try {

					s = new TSocket(this.protocol, this.cipherSuites, this.host, this.port, this.connTimeout,
							this.readTimeout, this.KeyManagers, this.TrustManagers);
				} catch (TAException e1) {

					s = null;
				}
			}
		} else {
			try {
				s = new TSocket(this.protocol, this.cipherSuites, this.host, this.port, this.connTimeout, this.readTimeout,
						this.KeyManagers, this.TrustManagers);
			} catch (TAException e) {

				s = null;
			}

		}
		log.info("%s s=<%s>", Thread.currentThread().getName(), s == null ? "null" : s.toString());
		if (s == null) {
			useCnt.selfSub();
			return null;
		}
		try {
			// The Session keeps this socket until closeSession; if the Session can't be built, the
			// socket is closed and not pooled.
			return new Session(this, s);
		} catch (IOException e) {
			s.close();
			useCnt.selfSub();
			return null;
		}
	}

	/**
	 * Socket是否健康.
	 * 
	 * @return 最近一次心跳的连接状态
	 */
	public boolean isHealthy() {
		return status;
	}

	public void closeSession(Session session) {
		if (q != null && q.size() < this.linkNum) {
			// Returns the socket to the pool without checking its state; the pool only grows up to
			// linkNum.
			q.addElement(session.socket);
			session.finalize();
		} else {
			session.socket.close();
			session.finalize();
		}
		useCnt.selfSub();
	}

	private void repayTSocket(TSocket s) {
		// Unlike putSocket, no isOK check: heartBeat only calls this for sockets whose status is
		// true.
		if (q != null && q.size() < linkNum) {
			q.addElement(s);
		} else {
			s.close();
		}
	}

	/**
	 * 启动心跳检测线程.
	 */
	private void startStatusCheck() {
		// Daemon thread, so it doesn't keep the JVM alive; the name carries hsmNO.
		monitorThread = new Thread(this, "monitorThread-" + this.hsmNO);
		monitorThread.setDaemon(true);
		monitorThread.start();
	}

	public void run() {
		// 启动时等待一秒
		try {
			// A timed wait on the thread object serves as the one-second pause.
			synchronized (monitorThread) {
				monitorThread.wait(1000);
			}
		} catch (InterruptedException e) {
		}
		while (!stopped) {
			// 检查连接状态
			heartBeat();

			// While sockets are pooled and the last test failed, the next one is tested at once
			// without the pause, so bad sockets leave the pool quickly.
			if (q != null && q.size() > 0 && status == false) {
				continue;
			}

			// 等待一秒
			try {
				synchronized (monitorThread) {
					monitorThread.wait(1000);
				}
			} catch (InterruptedException e) {
			}
		}
		log.info("%s Existing...", monitorThread.getName());
	}

	private void putSocket(TSocket s) {
		// A socket that is OK goes back while there is room; a surplus OK socket is closed; one
		// that is not OK is just dropped.
		if (s.isOK() && q != null && q.size() < linkNum) {
			q.add(s);
		} else {
			if (s.isOK()) {
				s.close();
			}
		}
	}

	private TSocket getSocket() throws TAException {
		log.info("Using HSM<%d %s:%d> SockSize<%d> SockIdle<%d> UsingCount<%d>", this.hsmNO, this.host, this.port,
				this.linkNum, (q == null ? 0 : q.size()), this.useCnt.value());

		TSocket s = null;
		// Locked mode polls the pool once a second until a socket appears or readTimeout
		// milliseconds have passed since the start.
		if (ifLockNum) {
			Date startDate = new Date();
			while (s == null) {

				if ((new Date().getTime()) - startDate.getTime() > readTimeout) {
					throw new TAException("Time out when waiting for free socket in HSM<%d %s:%d>",
							this.hsmNO, this.host, this.port);
				}
				try {
					s = q.remove(0);
				} catch (ArrayIndexOutOfBoundsException e) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					s = null;
				}
			}
		} else {
			if (q != null) {
				// With at most one idle socket a new one is opened, which leaves the head socket
				// for heartBeat.
				if (q.size() <= 1) {
					s = new TSocket(this.protocol, this.cipherSuites, this.host, this.port, this.connTimeout,
							this.readTimeout, this.KeyManagers, this.TrustManagers);

				} else {
					try {

						// Takes the second entry, leaving the head of the pool for heartBeat to
						// test.
						s = q.remove(1);
					} catch (ArrayIndexOutOfBoundsException e) {
						// 创建新连接
						s = new TSocket(this.protocol, this.cipherSuites, this.host, this.port, this.connTimeout,
								this.readTimeout, this.KeyManagers, this.TrustManagers);
					}
				}
			} else {
				s = new TSocket(this.protocol, this.cipherSuites, this.host, this.port, this.connTimeout,
						this.readTimeout, this.KeyManagers, this.TrustManagers);
			}
		}
		return s;
	}

	/**
	 * 错误代码公约接口
	 * 
	 */
	public interface ErrorCodes extends hsmDriver.ErrorCodes {

		/**
		 * 获取错误代码
		 * 
		 * @return 错误代码
		 */
		int getCode();

		/**
		 * 获取错误描述
		 * 
		 * @return
		 */
		String getDescribe();

		String toString();
	}

	/**
	 * 线程安全的使用计数
	 * 
	 */
	protected class useCount {
		/**
		 * Every access goes through the instance lock in the methods below.
		 */
		int cnt;

		public useCount() {
			cnt = 0;
		}

		public void selfAdd() {
			synchronized (this) {
				cnt++;
			}
		}

		public void selfSub() {
			synchronized (this) {
				cnt--;
			}
		}

		public int value() {
			synchronized (this) {
				return cnt;
			}
		}
	}

	/**
	 * 协议命令族接口.
	 * 
	 */
	public interface Commands {

		byte[] getCmdCode();

		byte[] getRCmdCode();

		/**
		 * Returns an int result for a reply and may throw TAException.
		 */
		int checkResponse(byte[] rspData) throws TAException;

		/**
		 * 获取命令名称.
		 * 
		 * @return 命令名称
		 */
		String getCmdName();

		/**
		 * 组合报文体.
		 * 
		 * @param data 数据
		 * @return 报文体
		 */
		Bytes packageBuffer(byte[]... data);

		/**
		 * 组合报文体.
		 * 
		 * @param format 格式化字符串
		 * @param data 数据
		 * @return 报文体
		 */
		Bytes packageBuffer(String format, Object... data);
	}

}
