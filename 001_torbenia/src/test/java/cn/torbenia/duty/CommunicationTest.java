/*
 * Tests communication and the SJJ1310 driver against three stub devices named in one inline
 * configuration: two SJY42A_IC sections with different head and tail settings and one SJJ1310
 * section. Cases cover taking devices of a model in turn, a borrowed dialog, failure when no
 * device matches or answers, monitor threads outliving a dead device, a reply that arrives in two
 * reads, and the head and tail checks on replies. Each stub's served count measures how many
 * exchanges reached it.
 */
package cn.torbenia.duty;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.IO.TSocket;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import hsmstub.HsmStub;

public class CommunicationTest {
	static HsmStub a, b, c;
	static configuration conf;

	@BeforeClass
	public static void start() throws Exception {
		a = new HsmStub(0, 0, 0, false);
		b = new HsmStub(0, 6, 2, false);
		c = new HsmStub(0, 4, 3, false);
		conf = configuration.getInstance("{[HOST1];hsmModel=SJY42A_IC;host=127.0.0.1;port=" + a.getPort() + ";linkNum=2;"
				+ "[HOST2];hsmModel=SJJ1310;host=127.0.0.1;port=" + c.getPort() + ";linkNum=1;msgHead=HEAD;msgTailLength=3;"
				+ "[HOST3];hsmModel=SJY42A_IC;host=127.0.0.1;port=" + b.getPort() + ";linkNum=2;msgHeadLength=6;msgTail=TL}");
	}

	@Test
	public void devicesOfTheModelAreTakenInTurn() throws Exception {
		communication comm = new communication("SJY42A_IC", conf, logger.getInstance(conf));
		int sa = a.served(), sb = b.served(), sc = c.served();
		for (int i = 0; i < 4; i++)
			assertEquals("1N00", new String(comm.buffSwap("1M0004".getBytes()), 0, 4));
		// Four calls over two SJY42A_IC devices taken in turn give each at least two; heartbeats
		// only add to the counts, so the checks use >=.
		assertTrue(a.served() - sa >= 2);
		assertTrue(b.served() - sb >= 2);
		assertTrue(c.served() - sc <= 2); // the SJJ1310 section takes only its own heartbeats

		// The borrowed dialog carries two exchanges and is handed back with repayDialog.
		hsmDriver.dialog d = comm.borrowDialog();
		byte[] rsp = comm.bufferSwap(d, "NC".getBytes());
		assertTrue(new String(rsp).startsWith("ND00STAND-IN HSM"));
		assertNotNull(comm.bufferSwap(d, "1M0008".getBytes()));
		comm.repayDialog(d);
	}

	@Test
	public void noUsableDeviceThrowsAndTheTimeoutIsApplied() throws Exception {
		try {
			// A model no section names must fail at construction with this message.
			new communication("SJJ9999", conf, logger.getInstance(conf));
			fail();
		} catch (TAException e) {
			assertEquals("No Device can use.", e.getMessage());
		}
		// This server accepts connections but never answers, so timeout=1 must make construction
		// give up well under four seconds.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			// forget clears the stored configuration, so getInstance parses this text instead of
			// returning the earlier one.
			new ConfigurationTest().forget();
			configuration one = configuration.getInstance("{[HOST1];hsmModel=SJJ1310;host=127.0.0.1;port="
					+ silent.getLocalPort() + ";linkNum=1;timeout=1}");
			long start = System.currentTimeMillis();
			try {
				new communication("SJJ1310", one, logger.getInstance(one));
				fail();
			} catch (TAException e) {
			}
			long took = System.currentTimeMillis() - start;
			assertTrue("took " + took, took < 4000);
		}
	}

	/**
	 * Counts live threads whose names end with the serial; the drivers' monitor threads are
	 * expected to carry it.
	 */
	static int monitors(String serial) {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			n += t.getName().endsWith(serial) && t.isAlive() ? 1 : 0;
		return n;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theMonitorOutlivesADeviceThatGoesDown() throws Exception {
		HsmStub s = new HsmStub(0, 0, 0, false);
		SJJ1310 pooled = new SJJ1310(), bare = new SJJ1310();
		pooled.setMsgHead((String) null);
		pooled.setMsgTail(0);
		bare.setMsgHead(0);
		bare.setMsgTail((String) null);
		// The two drivers differ in the last argument of initalize and in whether head and tail
		// are set by text or by number; each should start one monitor, giving two.
		pooled.initalize("127.0.0.1", s.getPort(), 1, 1);
		bare.initalize("127.0.0.1", s.getPort(), 1, 0);
		String serial = String.format("SN%010d", s.getPort());
		assertEquals(2, monitors(serial));
		// The stub and the pooled driver's connection are closed; after 2.5 s both monitors must
		// still be alive.
		s.close();
		Field q = hsmDriver.class.getDeclaredField("q");
		q.setAccessible(true);
		((Vector<TSocket>) q.get(pooled)).get(0).close(); // its connection is gone as well
		Thread.sleep(2500);
		assertEquals(2, monitors(serial));
	}

	@Test
	public void aReplyInTwoPartsIsReadWhole() throws Exception {
		try (ServerSocket dev = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket s = dev.accept()) {
					// The device reads the request once, sends the length head 0,6 with the first
					// two body bytes, then the other four bytes 300 ms later.
					s.getInputStream().read(new byte[16]);
					OutputStream o = s.getOutputStream();
					o.write(new byte[] { 0, 6, 'N', 'D' });
					o.flush();
					Thread.sleep(300);
					o.write("00ok".getBytes());
					o.flush();
					Thread.sleep(300);
				} catch (Exception e) {
				}
			}).start();
			// bufferSwap must read again until 2 + 6 = 8 bytes have come; the first read gives 4,
			// so the whole frame, head included, is returned.
			assertEquals("\0\6ND00ok", new String(new TSocket("127.0.0.1", dev.getLocalPort(), 5).bufferSwap("NC".getBytes())));
		}
	}

	@Test
	public void sjj1310ReadsSerialAndBeatsWithCr() throws Exception {
		communication comm = new communication("SJJ1310", conf, logger.getInstance(conf));
		String serial = String.format("SN%010d", c.getPort());
		// Through communication the HEAD head and the tail are stripped, so the reply starts with
		// ND00.
		assertEquals("ND00STAND-IN HSM V1.0 " + serial, new String(comm.buffSwap("NC".getBytes())));

		SJJ1310 d = new SJJ1310();
		d.setMsgHead("HEAD");
		d.setMsgTail(3);
		d.initalize("127.0.0.1", c.getPort(), 5, 1);
		assertEquals(serial, d.getSerial());
		// The heartbeat frame is the fixed text CR0016, and the device's answer to it must pass
		// parseHeartbeat.
		assertEquals("CR0016", new String(d.packageHeartbeat()));
		assertTrue(d.parseHeartbeat(d.buffSwap(d.packageHeartbeat())));
		d.finalize();
	}

	@Test
	public void aReplyWithAnotherHeadIsAnError() throws Exception {
		SJJ1310 d = new SJJ1310();
		d.setMsgHead(5);
		d.setMsgTail("T");
		// getSendMsg frames the body and parseRspMsg must strip it back; then one bit of byte 3 is
		// flipped for a head mismatch, undone, and one bit of the last byte flipped for a tail
		// mismatch, so only one part differs at a time.
		byte[] frame = d.getSendMsg("ND00xyz".getBytes());
		assertEquals("ND00xyz", new String(d.parseRspMsg(frame)));
		frame[3] ^= 1;
		try {
			d.parseRspMsg(frame);
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage().startsWith("Response msgHead"));
		}
		frame[3] ^= 1;
		frame[frame.length - 1] ^= 1;
		try {
			d.parseRspMsg(frame);
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage().startsWith("Response msgTail"));
		}
	}
}
