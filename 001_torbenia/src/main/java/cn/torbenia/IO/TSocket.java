package cn.torbenia.IO;

import cn.torbenia.exceptions.TAException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TSocket {
	private Socket sock;
	private InetAddress netAddr;
	private int port;
	private int timeout;
	private boolean status;
	/** Both in milliseconds; 0 waits without limit. */
	private int connTimeout;
	private int readTimeout;
	/** Null for a plain TCP socket. */
	private SSLSocketFactory sslFactory;
	private String cipherSuites;
	/** The suites a TLS socket has enabled; null for TCP. */
	public String[] tlsSuite;
	/** The provider of the last SSLContext made. */
	public static Provider pvd;
	
	public TSocket(String host,int port,int timeout) throws TAException{
		try {
			netAddr = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new TAException("Cannot find host [" + host + "].", e);
		}
		this.port = port;
		this.timeout = timeout;	
		this.readTimeout = timeout * 1000;
		connect();
	}
	
	public TSocket(InetAddress netAddr,int port,int timeout) throws TAException{
		this.netAddr = netAddr;
		this.port = port;
		this.timeout = timeout;		
		this.readTimeout = timeout * 1000;
		connect();
	}

	/**
	 * Protocol TCP gives a plain socket; any other name (TLSv1.2, ...) a TLS socket from an
	 * SSLContext of that protocol with the given managers. cipherSuites, when not null, is a
	 * comma-separated list of the suites the TLS socket enables.
	 */
	public TSocket(String protocol, String cipherSuites, String host, int port, int connTimeout, int readTimeout,
			KeyManager[] keyManagers, TrustManager[] trustManagers) throws TAException {
		try {
			netAddr = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new TAException("Cannot find host [" + host + "].", e);
		}
		this.port = port;
		this.connTimeout = connTimeout;
		this.readTimeout = readTimeout;
		this.timeout = readTimeout / 1000;
		this.cipherSuites = cipherSuites;
		if (protocol != null && !protocol.equalsIgnoreCase("TCP")) {
			try {
				SSLContext ctx = SSLContext.getInstance(protocol);
				ctx.init(keyManagers, trustManagers, null);
				pvd = ctx.getProvider();
				sslFactory = ctx.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new TAException("Create SSLContext of [" + protocol + "] failed.", e);
			}
		}
		connect();
	}
	
	public void connect() throws TAException{
		try {
			// The connect waits at most connTimeout; the constructors that take one timeout in
			// seconds leave it at 0, which waits without limit.
			sock = new Socket();
			sock.connect(new InetSocketAddress(netAddr, this.port), connTimeout);
			if (sslFactory != null) {
				sock.setSoTimeout(readTimeout);
				SSLSocket ssl = (SSLSocket) sslFactory.createSocket(sock, netAddr.getHostAddress(), port, true);
				if (cipherSuites != null)
					ssl.setEnabledCipherSuites(cipherSuites.split(","));
				tlsSuite = ssl.getEnabledCipherSuites();
				sock = ssl;
				ssl.startHandshake();
			}
		} catch (IOException | IllegalArgumentException e) {
			setInvalid();
			throw new TAException(
					"Connect to [" + netAddr.getHostName() + ":" + port + "] failed for a I/O problem." , e);
		} catch (SecurityException e){
			setInvalid();
			throw new TAException(
					"Connect to [" + netAddr.getHostName() + ":" + port + "] failed for a Security problem." , e);
		}
				
		try {
			// readTimeout is in milliseconds (a timeout of 30 seconds gives 30000). A value of 0
			// makes reads wait without limit.
			sock.setSoTimeout(this.readTimeout);
			// With linger on and a zero delay, close resets the connection and drops unsent data
			// instead of a normal shutdown.
			sock.setSoLinger(true, 0);
		} catch (SocketException e) {
			setInvalid();
			throw new TAException("Set parameters Failed." , e);
		}
		setValid();
	}
	
	public void close(){
		if(sock != null){
			try {
				
				// A TLS socket has no half-close; it is closed at once.
				if(!(sock instanceof SSLSocket) && !sock.isInputShutdown())
					sock.shutdownInput();
				
				if(!(sock instanceof SSLSocket) && !sock.isOutputShutdown())
					sock.shutdownOutput();
				
				if(!sock.isClosed())
					sock.close();
				
			} catch (Exception e) {
				// Errors while closing are ignored
			} finally {
				setInvalid();
			}
			// Clearing sock makes isOK false and makes a second close do nothing.
			sock = null;
		}
	}
	
	public InputStream getInputStream() throws IOException {
		return sock.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return sock.getOutputStream();
	}

	public void reSet() throws TAException{
		close();
		connect();
	}
	
	public boolean isOK(){
		if(sock != null && getStatus())
			return true;
		else
			return false;
	}
	
	/**
	 * The read buffer is shared per instance, so calls to bufferSwap on one socket must not
	 * overlap.
	 */
	private byte[] rspBa = new byte[2048];
	public byte[] bufferSwap(byte[] ba) throws TAException{	
		int retLength = 0;
		int rspLength = 0;
		
		byte[] retBa = null; 
		InputStream ips = null;
		
		try {
			ips = sock.getInputStream();  
		} catch (IOException e) {
			throw new TAException("Create InputStream failed.", e);
		}
		OutputStream ops = null;
		
		try {
			ops = sock.getOutputStream();
		} catch (IOException e) {
			throw new TAException("Create OutputStream failed.", e);
		}
		
		try {
			ops.write(ba);
		} catch (IOException e) {
			throw new TAException("Write data failed.", e);
		}
		
		try {
			ops.flush();
		} catch (IOException e) {
			throw new TAException("Flush socket failed.", e);
		}

		// Keep reading until the reply holds as many bytes as its 2-byte big-endian length head
		// gives, or the stream ends
		do {
			try {
				rspLength = ips.read(rspBa);
			} catch (IOException e) {
				throw new TAException("Read data failed.", e);
			}
			
			// A first read that returns -1 leaves retBa null, so null is returned.
			if(rspLength >= 0){
				if(retLength > 0){
					byte[] tmp = new byte[retLength];
					System.arraycopy(retBa, 0, tmp, 0, retLength);
					retBa = new byte[retLength + rspLength];
					System.arraycopy(tmp, 0, retBa, 0, retLength);	
				} else {
					retBa = new byte[rspLength];
				}
				
				System.arraycopy(rspBa, 0, retBa, retLength, rspLength);
				retLength += rspLength;		
			}
		} while(rspLength > 0 && (retLength < 2 || retLength < 2 + (((retBa[0] & 0xFF) << 8) + (retBa[1] & 0xFF))));
		
		return retBa;
	}
	
	public void setInvalid(){
		this.status = false;
	}
	
	public void setValid(){
		this.status = true;
	}
	
	public boolean getStatus(){
		return status;
	}
	
	@Override
	public String toString(){
		return netAddr.getHostAddress() + ":" + port + " timeout=" + timeout + " socket:" + sock + "[" + getStatus() + "]"; 
	}
}
