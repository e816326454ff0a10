package com.dortavel.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The loan formulas over the tables that the app's own DortaVelApp loads at start. */
@RunWith(RobolectricTestRunner.class)
public class CalcUtilsTest {

	static final double P = 1000000;
	// The default rate set (index 3), commercial loans over 5 years: 4.90% a year.
	static final double R = 0.049 / 12;

	@Test
	public void levelPaymentIsTheSameEveryMonth() {
		List<Double> pays = CalcUtils.calcDEBX(P, 3, 19, 0);
		double p = Math.pow(1 + R, 240);
		double level = P * R * p / (p - 1); // about 6544.44 yuan
		assertEquals(240, pays.size());
		for (Double d : pays) {
			assertEquals(level, d, 1e-6);
		}
	}

	@Test
	public void equalPrincipalPaymentsFall() {
		List<Double> pays = CalcUtils.calcDEBJ(P, 3, 19, 0);
		assertEquals(240, pays.size());
		assertEquals(P / 240 + P * R, pays.get(0), 1e-6);
		for (int i = 1; i < pays.size(); i++) {
			assertTrue(pays.get(i) < pays.get(i - 1));
		}
	}
}
