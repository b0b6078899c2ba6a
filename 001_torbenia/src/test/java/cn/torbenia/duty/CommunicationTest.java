package cn.torbenia.duty;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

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
		assertTrue(a.served() - sa >= 2);
		assertTrue(b.served() - sb >= 2);
		assertTrue(c.served() - sc <= 2); // the SJJ1310 section takes only its own heartbeats

		hsmDriver.dialog d = comm.borrowDialog();
		byte[] rsp = comm.bufferSwap(d, "NC".getBytes());
		assertTrue(new String(rsp).startsWith("ND00STAND-IN HSM"));
		assertNotNull(comm.bufferSwap(d, "1M0008".getBytes()));
		comm.repayDialog(d);
	}

	@Test
	public void noUsableDeviceThrows() {
		try {
			new communication("SJJ9999", conf, logger.getInstance(conf));
			fail();
		} catch (TAException e) {
			assertEquals("No Device can use.", e.getMessage());
		}
	}

	@Test
	public void sjj1310ReadsSerialAndBeatsWithCr() throws Exception {
		communication comm = new communication("SJJ1310", conf, logger.getInstance(conf));
		String serial = String.format("SN%010d", c.getPort());
		assertEquals("ND00STAND-IN HSM V1.0 " + serial, new String(comm.buffSwap("NC".getBytes())));

		SJJ1310 d = new SJJ1310();
		d.setMsgHead("HEAD");
		d.setMsgTail(3);
		d.initalize("127.0.0.1", c.getPort(), 5, 1);
		assertEquals(serial, d.getSerial());
		assertEquals("CR0016", new String(d.packageHeartbeat()));
		assertTrue(d.parseHeartbeat(d.buffSwap(d.packageHeartbeat())));
		d.finalize();
	}

	@Test
	public void aReplyWithAnotherHeadIsAnError() throws Exception {
		SJJ1310 d = new SJJ1310();
		d.setMsgHead(5);
		d.setMsgTail("T");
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
