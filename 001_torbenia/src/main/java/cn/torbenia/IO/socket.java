package cn.torbenia.IO;

import cn.torbenia.exceptions.TAException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class socket {
	private Socket sock;
	private InetAddress netAddr;
	private int port;
	private int timeout;
	private boolean status;
	
	public socket(String host,int port,int timeout) throws TAException{
		try {
			netAddr = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new TAException("Cannot find host [" + host + "].", e);
		}
		this.port = port;
		this.timeout = timeout;	
		connect();
	}
	
	public socket(InetAddress netAddr,int port,int timeout) throws TAException{
		this.netAddr = netAddr;
		this.port = port;
		this.timeout = timeout;		
		connect();
	}
	
	public void connect() throws TAException{
		try {
			// The connect call itself has no timeout. The configured timeout applies only to
			// reads.
			sock = new Socket(netAddr,this.port);
		} catch (IOException e) {
			setInvalid();
			throw new TAException(
					"Connect to [" + netAddr.getHostName() + ":" + port + "] failed for a I/O problem." , e);
		} catch (SecurityException e){
			setInvalid();
			throw new TAException(
					"Connect to [" + netAddr.getHostName() + ":" + port + "] failed for a Security problem." , e);
		}
				
		try {
			// The timeout is in seconds: 30 gives 30000 ms. A value of 0 makes reads wait without
			// limit.
			sock.setSoTimeout(this.timeout * 1000);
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
				
				if(!sock.isInputShutdown())
					sock.shutdownInput();
				
				if(!sock.isOutputShutdown())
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

		// Keep reading while each read fills the whole buffer
		do {
			try {
				// A response whose length is an exact multiple of 2048 triggers one more read,
				// which waits for further data, end of stream or the read timeout.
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
		} while(rspLength == rspBa.length);
		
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
