/*
 * Drives Communication directly against HsmStub servers created per test. It covers balancing,
 * standby failover, sessions, timeout parsing, heartbeat threads, pool sizes, EBCDIC bodies, and
 * frames with a message head and tail. The private field hsms is read by reflection to reach one
 * HsmDriver per host section, in order, so tests can inspect its timeouts and q. TlsTest imports
 * host, hsms and NC from here.
 */
package cn.torbenia.duty;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import cn.torbenia.exceptions.TAException;
import hsmstub.HsmStub;

public class CommunicationTest {
	static final byte[] NC = "NC".getBytes();

	static String host(int port, String extra) {
		// Builds the body of one host section; the trailing semicolon lets several sections be
		// concatenated.
		return "hsmModel=DemoDeviceType;host=127.0.0.1;port=" + port + ";" + extra + ";";
	}

	static Communication comm(String cfg) throws Exception {
		// Communication takes the model name, a Configuration parsed from inline text, and the
		// shared Logger.
		return new Communication("DemoDeviceType", new Configuration("{" + cfg + "}"), Logger.getInstance());
	}

	/**
	 * Reads the private hsms field; each test relies on its order matching HOST1, HOST2 and so on.
	 */
	static HsmDriver[] hsms(Communication c) throws Exception {
		Field f = Communication.class.getDeclaredField("hsms");
		f.setAccessible(true);
		return (HsmDriver[]) f.get(c);
	}

	static HsmStub stub() throws Exception {
		return new HsmStub(0, 0, 0, false);
	}

	/**
	 * Times a call that must fail with a TAException and returns the elapsed milliseconds; a call
	 * that succeeds fails the test.
	 */
	static long millis(Call call) throws Exception {
		long start = System.currentTimeMillis();
		try {
			call.run();
			fail();
		} catch (TAException e) {
		}
		return System.currentTimeMillis() - start;
	}

	interface Call {
		void run() throws Exception;
	}

	@Test
	public void balancedWorkSpreadsOverBothDevices() throws Exception {
		HsmStub a = stub(), b = stub();
		Communication c = comm("[HOST1];" + host(a.getPort(), "ifHeart=no") + "[HOST2];" + host(b.getPort(), "ifHeart=no"));
		int sa = a.served(), sb = b.served();
		// Seven requests with at least two reaching each server rule out all of them going to one
		// device.
		for (int i = 0; i < 7; i++)
			assertTrue(new String(c.buffSwap(NC)).startsWith("ND00"));
		assertTrue(a.served() - sa >= 2);
		assertTrue(b.served() - sb >= 2);
		// an odd count leaves the second device next, which a shorter list no longer has
		c.updateConfigure("DemoDeviceType", new Configuration("{[HOST1];" + host(a.getPort(), "ifHeart=no") + "}"), Logger.getInstance());
		// The next request must still be answered after the list shrinks to one device.
		assertTrue(new String(c.buffSwap(NC)).startsWith("ND00"));
	}

	@Test
	public void standbyFailsOverWhenTheFirstDeviceStops() throws Exception {
		HsmStub a = stub(), b = stub();
		// With workType=1, five requests leave the second server's count unchanged, so it only
		// stands by while the first works.
		Communication c = comm("[GLOBAL];workType=1;[HOST1];" + host(a.getPort(), "linkNum=3") + "[HOST2];"
				+ host(b.getPort(), "ifHeart=no"));
		int sb = b.served();
		for (int i = 0; i < 5; i++)
			c.buffSwap(NC);
		assertEquals(sb, b.served());

		a.close();
		byte[] reply = c.buffSwap(NC); // fails on the first device, is retried on the second
		assertTrue(new String(reply).endsWith(String.format("SN%010d", b.getPort())));
		HsmDriver first = hsms(c)[0];
		// The first driver may be marked unhealthy after the failed call returns, so the test
		// polls for up to five seconds (50 × 100 ms).
		for (int i = 0; i < 50 && first.isHealthy(); i++)
			Thread.sleep(100);
		assertFalse(first.isHealthy());
		assertTrue(new String(c.buffSwap(NC)).endsWith(String.format("SN%010d", b.getPort())));

		// Both calls give one entry per device, in order, with null for the stopped device.
		ArrayList<Communication.Ret> all = c.bufferSwapAll(NC);
		assertNull(all.get(0));
		assertEquals("host:127.0.0.1 port:" + b.getPort(), all.get(1).getName());
		assertTrue(new String(all.get(1).getHsmReturn()).startsWith("ND00"));
		ArrayList<byte[]> replies = c.bufferSwap2All("CR0004".getBytes());
		assertNull(replies.get(0));
		// "CR0004" gives 8 bytes here and "CR0008" gives 12 below, which is four characters plus
		// the requested count each time.
		assertEquals(8, replies.get(1).length);
	}

	@Test
	public void aSessionKeepsOneSocketUntilClosed() throws Exception {
		HsmStub a = stub();
		Communication c = comm("[HOST1];" + host(a.getPort(), "ifHeart=no;linkNum=2"));
		HsmDriver d = hsms(c)[0];
		// Opening a session lowers q's size by one until closeSession restores it.
		int idle = d.q.size();
		Session s = c.openSession();
		assertEquals(idle - 1, d.q.size());
		s.bufferWrite("CR0008".getBytes());
		byte[] r = s.bufferRead();
		// The 12 bytes are "CS00" followed by the 8 bytes requested.
		assertEquals("CS00", new String(r, 0, 4));
		assertEquals(12, r.length);
		assertTrue(new String(s.bufferSwap(NC)).startsWith("ND00"));
		c.closeSession(s);
		assertEquals(idle, d.q.size());
	}

	@Test
	public void timeoutsAreReadInTheirUnitsAndApplied() throws Exception {
		HsmStub a = stub();
		// timeout=500ms sets both timeouts to 500. timeout=2s gives 2000, and readTimeout=3
		// overrides the read timeout to 3000, so a bare number counts as seconds.
		// connTimeout=700MS shows the unit is case-insensitive and leaves the read timeout at
		// 6000.
		Communication c = comm("[HOST1];" + host(a.getPort(), "ifHeart=no;timeout=500ms") + "[HOST2];"
				+ host(a.getPort(), "ifHeart=no;timeout=2s;readTimeout=3") + "[HOST3];"
				+ host(a.getPort(), "ifHeart=no;connTimeout=700MS"));
		HsmDriver[] d = hsms(c);
		assertEquals(Arrays.asList(500, 500), Arrays.asList(d[0].connTimeout, d[0].readTimeout));
		assertEquals(Arrays.asList(2000, 3000), Arrays.asList(d[1].connTimeout, d[1].readTimeout));
		assertEquals(Arrays.asList(700, 6000), Arrays.asList(d[2].connTimeout, d[2].readTimeout));

		// This socket listens but never replies. With linkNum=0 and a 500 ms timeout, construction
		// must fail after roughly the timeout, between 450 ms and 3 s.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			long took = millis(() -> comm("[HOST1];" + host(silent.getLocalPort(), "linkNum=0;timeout=500ms")));
			assertTrue("took " + took, took >= 450 && took < 3000);
		}
	}

	static int monitors() {
		int n = 0;
		// Counts live threads whose names start with "monitorThread-", which is how a running
		// heartbeat shows up.
		for (Thread t : Thread.getAllStackTraces().keySet())
			n += t.getName().startsWith("monitorThread-") && t.isAlive() ? 1 : 0;
		return n;
	}

	@Test
	public void heartbeatIsSwitchedByIfHeart() throws Exception {
		HsmStub a = stub();
		int before = monitors();
		comm("[HOST1];" + host(a.getPort(), "ifHeart=no"));
		assertEquals(before, monitors());
		// YES starts exactly one more monitor thread, so case is ignored; a value such as maybe is
		// rejected with a message naming ifHeart.
		comm("[HOST1];" + host(a.getPort(), "ifHeart=YES"));
		assertEquals(before + 1, monitors());
		try {
			comm("[HOST1];" + host(a.getPort(), "ifHeart=maybe"));
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage().contains("ifHeart"));
		}
	}

	@Test
	public void poolSizesFollowLinkNum() throws Exception {
		HsmStub a = stub();
		Communication c = comm("[HOST1];" + host(a.getPort(), "ifHeart=no;linkNum=3") + "[HOST2];"
				+ host(a.getPort(), "ifHeart=no;linkNum=0") + "[HOST3];"
				+ host(a.getPort(), "ifHeart=no;linkNum=-2;timeout=1s"));
		HsmDriver[] d = hsms(c);
		// linkNum=3 gives a q of size 3, and linkNum=0 leaves q null while buffSwap still works.
		// linkNum=-2 gives a q of size 2.
		assertEquals(3, d[0].q.size());
		assertNull(d[1].q);
		assertTrue(new String(d[1].buffSwap(NC)).startsWith("ND00"));
		assertEquals(2, d[2].q.size());

		// With both entries held by sessions, a plain buffSwap fails after about the 1 s timeout;
		// once one session closes, it succeeds.
		Session s1 = d[2].openSession(), s2 = d[2].openSession();
		long took = millis(() -> d[2].buffSwap(NC));
		assertTrue("took " + took, took >= 900 && took < 4000);
		d[2].closeSession(s1);
		assertTrue(new String(d[2].buffSwap(NC)).startsWith("ND00"));
		d[2].closeSession(s2);

		Communication bare = comm("[HOST1];" + host(a.getPort(), "ifHeart=no;linkNum=0"));
		a.close();
		// With no pool and a stopped server, openSession returns null instead of throwing, and
		// useCnt is back to 0.
		assertNull(bare.openSession());
		assertEquals(0, hsms(bare)[0].useCnt.value());
	}

	@Test
	public void ebcdicBodiesGiveTheSameResults() throws Exception {
		HsmStub plain = stub(), ebcdic = new HsmStub(0, 0, 0, true);
		Communication p = comm("[HOST1];" + host(plain.getPort(), "ifHeart=no"));
		Communication e = comm("[HOST1];" + host(ebcdic.getPort(), "ifHeart=no;encodeType=1"));
		assertEquals(String.format("ND00STAND-IN HSM V1.0 SN%010d", ebcdic.getPort()), new String(e.buffSwap(NC)));
		byte[] data = new byte[16];
		for (int i = 0; i < 16; i++)
			data[i] = (byte) (i * 17);
		// The S3 request carries 16 binary bytes (0, 17, 34 … 255) as ISO-8859-1 characters, so
		// each value keeps its byte. The EBCDIC host must return a reply identical, byte for byte,
		// to the plain one.
		byte[] s3 = ("S30000AX000102030405060708090A0B0C0D0E0F0000000010" + new String(data, "ISO-8859-1")).getBytes("ISO-8859-1");
		byte[] expected = p.buffSwap(s3);
		assertEquals("S4000010", new String(expected, 0, 8));
		assertArrayEquals(expected, e.buffSwap(s3));
	}

	@Test
	public void messageHeadAndTailGoWithEveryFrame() throws Exception {
		// The second and third HsmStub arguments match the head and tail set for the host it
		// serves: "ABCD" (4) with msgTailLength=3, and msgHeadLength=6 with "TL" (2).
		HsmStub literal = new HsmStub(0, 4, 3, false), byLength = new HsmStub(0, 6, 2, false);
		Communication c = comm("[HOST1];" + host(literal.getPort(), "ifHeart=no;msgHead=ABCD;msgTailLength=3") + "[HOST2];"
				+ host(byLength.getPort(), "ifHeart=no;msgHeadLength=6;msgTail=TL"));
		for (int i = 0; i < 4; i++)
			assertTrue(new String(c.buffSwap(NC)).startsWith("ND00"));
		HsmDriver d = hsms(c)[1];
		// msgHeadLength=6 yields a 6-byte head. Packing then parsing a body gives the body back,
		// while flipping a bit of byte 2, which lies inside the head, makes parseRspMsg reject the
		// frame.
		assertEquals(6, d.msgHead.length);
		byte[] frame = d.packageSendMsg("ND00xyz".getBytes());
		assertEquals("ND00xyz", new String(d.parseRspMsg(frame)));
		frame[2] ^= 1;
		try {
			d.parseRspMsg(frame);
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage().startsWith("Response msgHead"));
		}
	}
}
