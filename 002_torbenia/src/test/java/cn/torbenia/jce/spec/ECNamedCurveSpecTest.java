/*
 * Checks that ECNamedCurveSpec, built from Bouncy Castle's named-curve parameters, works with the
 * JDK. A prime curve must initialise a SunEC key pair generator and keep its name. A binary curve
 * must report its field's reduction terms from highest to lowest.
 */
package cn.torbenia.jce.spec;

import static org.junit.Assert.*;

import java.security.KeyPairGenerator;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.junit.Test;

public class ECNamedCurveSpecTest {
	static ECNamedCurveSpec spec(String name) {
		ECNamedCurveParameterSpec p = ECNamedCurveTable.getParameterSpec(name);
		return new ECNamedCurveSpec(name, p.getCurve(), p.getG(), p.getN(), p.getH(), p.getSeed());
	}

	@Test
	public void primeCurveMakesJdkKeyPairs() throws Exception {
		ECNamedCurveSpec spec = spec("secp256r1");
		assertTrue(spec.getCurve().getField() instanceof ECFieldFp);
		// The provider is named explicitly, so the test needs SunEC installed; without it,
		// getInstance throws NoSuchProviderException.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "SunEC");
		kpg.initialize(spec);
		assertNotNull(kpg.generateKeyPair().getPublic());
		assertEquals("secp256r1", spec.getName());
	}

	@Test
	public void binaryCurveKeepsReductionTermsDescending() {
		// sect163k1: x^163 + x^7 + x^6 + x^3 + 1
		ECFieldF2m field = (ECFieldF2m) spec("sect163k1").getCurve().getField();
		assertEquals(163, field.getM());
		assertArrayEquals(new int[] { 7, 6, 3 }, field.getMidTermsOfReductionPolynomial());
	}
}
