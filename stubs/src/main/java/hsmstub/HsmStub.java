package hsmstub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the HSM device, which can't be had here. It listens on 127.0.0.1, reads frames
 * (a 2-byte big-endian length, the message head, the body, the message tail) and answers each
 * body through {@link Device}, echoing the head and tail. It is no device: keys are kept in
 * memory in the clear.
 *
 * Options: --port N (0 picks a free one), --head N, --tail N, --ebcdic, --keystore FILE,
 * --storepass PW, --client-auth.
 */
public class HsmStub implements Runnable {
	private static final Charset EBCDIC = Charset.forName("IBM037");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private final ServerSocket server;
	private final Thread acceptor;
	private final int headLength;
	private final int tailLength;
	private final boolean ebcdic;
	private final Device device;
	private final AtomicInteger served = new AtomicInteger();

	public HsmStub(int port, int headLength, int tailLength, boolean ebcdic) throws Exception {
		this(port, headLength, tailLength, ebcdic, null, null, false);
	}

	/**
	 * With a keystore the stand-in speaks TLS with the key it holds; clientAuth makes it require a
	 * client certificate.
	 */
	public HsmStub(int port, int headLength, int tailLength, boolean ebcdic, String keystore,
			String storepass, boolean clientAuth) throws Exception {
		this.headLength = headLength;
		this.tailLength = tailLength;
		this.ebcdic = ebcdic;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		if (keystore == null) {
			server = new ServerSocket(port, 50, local);
		} else {
			KeyStore ks = KeyStore.getInstance(keystore.endsWith(".jks") ? "JKS" : "PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, storepass.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, storepass.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			// the keystore serves as the trust store for client certificates too
			javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory
					.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, local);
			ss.setNeedClientAuth(clientAuth);
			server = ss;
		}
		device = new Device(String.format("SN%010d", server.getLocalPort()));
		acceptor = new Thread(this, "hsm-stub-" + server.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Frames answered so far, over all connections. */
	public int served() {
		return served.get();
	}

	/** Returns once the port takes no more connections: the listener is let go only when accept ends. */
	public void close() {
		try {
			server.close();
			acceptor.join(2000);
		} catch (IOException | InterruptedException e) {
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "hsm-stub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (!server.isClosed()) {
				int len = in.readUnsignedShort();
				byte[] frame = new byte[len];
				in.readFully(frame);
				int bodyLength = len - headLength - tailLength;
				if (bodyLength < 0)
					return;
				Charset cs = ebcdic ? EBCDIC : LATIN1;
				String body = new String(frame, headLength, bodyLength, cs);
				byte[] answer = device.answer(body).getBytes(cs);
				int total = headLength + answer.length + tailLength;
				byte[] reply = new byte[2 + total];
				reply[0] = (byte) (total >> 8);
				reply[1] = (byte) total;
				System.arraycopy(frame, 0, reply, 2, headLength);
				System.arraycopy(answer, 0, reply, 2 + headLength, answer.length);
				System.arraycopy(frame, len - tailLength, reply, 2 + headLength + answer.length, tailLength);
				if (server.isClosed())
					return;
				served.incrementAndGet();
				out.write(reply);
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			// the connection broke
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 8018, head = 0, tail = 0;
		boolean ebcdic = false, clientAuth = false;
		String keystore = null, storepass = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[++i]); break;
			case "--head": head = Integer.parseInt(args[++i]); break;
			case "--tail": tail = Integer.parseInt(args[++i]); break;
			case "--ebcdic": ebcdic = true; break;
			case "--keystore": keystore = args[++i]; break;
			case "--storepass": storepass = args[++i]; break;
			case "--client-auth": clientAuth = true; break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		HsmStub stub = new HsmStub(port, head, tail, ebcdic, keystore, storepass, clientAuth);
		System.out.println("HSM stand-in listening on 127.0.0.1:" + stub.getPort());
		while (true)
			Thread.sleep(60000);
	}
}
