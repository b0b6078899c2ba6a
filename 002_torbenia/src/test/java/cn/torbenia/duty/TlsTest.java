/*
 * Runs Communication over TLSv1.2 against HsmStub servers that use the key store in
 * src/test/resources/hsm.jks. Without a password, the device is checked only through the JVM's
 * default trust store. With the key store password passed to the constructor, the client also
 * presents its key. A server built with true as its last argument refuses a client that passes no
 * password.
 */
package cn.torbenia.duty;

import static cn.torbenia.duty.CommunicationTest.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import cn.torbenia.exceptions.TAException;
import hsmstub.HsmStub;

public class TlsTest {
	static final String KEYSTORE = new File("src/test/resources/hsm.jks").getAbsolutePath();

	static Configuration conf(HsmStub stub, String extra) throws Exception {
		// Each configuration names the key store under [TLS] and opens two connections to the
		// single host.
		return new Configuration("{[TLS];keystorefile=" + KEYSTORE + ";[HOST1];"
				+ host(stub.getPort(), "ifHeart=no;linkNum=2;socketProtocol=TLSv1.2;" + extra) + "}");
	}

	@Test
	public void withoutAPasswordTheDefaultTrustStoreChecksTheDevice() throws Exception {
		HsmStub stub = new HsmStub(0, 0, 0, false, KEYSTORE, "changeit", false);
		try {
			new Communication("DemoDeviceType", conf(stub, "timeout=1s"), Logger.getInstance());
			fail(); // its certificate is in no trust store of the JVM
		} catch (TAException e) {
			assertTrue(e.getMessage().contains("No Device can use"));
		}
		// Pointing javax.net.ssl.trustStore at the same store lets the default trust checks accept
		// the server; clearing the property in finally restores the default for later tests.
		System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
		try {
			Communication c = new Communication("DemoDeviceType", conf(stub, ""), Logger.getInstance());
			assertTrue(new String(c.buffSwap(NC)).startsWith("ND00"));
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
		}
	}

	@Test
	public void withTheKeystoreTheClientPresentsItsKey() throws Exception {
		HsmStub stub = new HsmStub(0, 0, 0, false, KEYSTORE, "changeit", true);
		String suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
		// The fourth argument is the key store password. cipherSuites limits the handshake to one
		// suite, and the first q entry records exactly that suite.
		Communication c = new Communication("DemoDeviceType", conf(stub, "cipherSuites=" + suite), Logger.getInstance(), "changeit");
		assertTrue(new String(c.buffSwap(NC)).startsWith("ND00"));
		assertArrayEquals(new String[] { suite }, hsms(c)[0].q.get(0).tlsSuite);
		try {
			// A wrong password must make construction fail.
			new Communication("DemoDeviceType", conf(stub, ""), Logger.getInstance(), "wrong");
			fail();
		} catch (TAException e) {
		}
	}

	@Test
	public void withoutAClientKeyAStrictDeviceRefuses() throws Exception {
		HsmStub stub = new HsmStub(0, 0, 0, false, KEYSTORE, "changeit", true);
		try {
			new Communication("DemoDeviceType", conf(stub, "timeout=1s"), Logger.getInstance());
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage().contains("No Device can use"));
		}
	}
}
