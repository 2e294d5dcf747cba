package com.calronor.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A quaternion of any length gives the pure rotation it stands for. */
public class matrix3x3Test {
	@Test
	public void aQuaternionOfAnyLengthGivesAPureRotation() {
		// a quarter turn about z, at length 2*sqrt(2)
		matrix3x3 m = new matrix3x3(new quaternion(0, 0, 2, 2));
		float[] cells = { m.m00, m.m01, m.m02, m.m10, m.m11, m.m12, m.m20, m.m21, m.m22 };
		float[] turn = { 0, -1, 0, 1, 0, 0, 0, 0, 1 };
		for (int i = 0; i < 9; i++)
			assertEquals("cell " + i, turn[i], cells[i], 1e-6f);
	}
}
