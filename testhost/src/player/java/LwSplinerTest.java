import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * LwSpliner's interpolation, run against each scene player's own (002 and 003): keys are hit
 * exactly, linear keys interpolate straight and spline keys follow their tension.
 */
public class LwSplinerTest {
	private static KeyFrame key(int step, float value, float tension, boolean linear) {
		KeyFrame k = new KeyFrame(new float[] { value }, step);
		k.tens = tension;
		k.linear = linear;
		return k;
	}

	private static float at(float frame, KeyFrame... keys) {
		return new LwSpliner().calcStep(new Motion(keys, keys.length, keys[keys.length - 1].step), frame, 1)[0];
	}

	@Test
	public void hitsEveryKey() {
		KeyFrame[] keys = { key(0, 0, 0, false), key(10, 10, 0, false), key(20, 0, 0, false) };
		assertEquals(0, at(0, keys), 1e-5f);
		assertEquals(10, at(10, keys), 1e-5f);
		assertEquals(0, at(20, keys), 1e-5f);
		assertEquals("a single key holds", 7, at(50, key(0, 7, 0, false)), 0f);
	}

	@Test
	public void linearKeysInterpolateStraight() {
		assertEquals(5, at(5, key(0, 0, 0, false), key(10, 10, 0, true), key(20, 0, 0, true)), 1e-5f);
		assertEquals(4, at(16, key(0, 0, 0, false), key(10, 10, 0, true), key(20, 0, 0, true)), 1e-5f);
	}

	@Test
	public void splineKeysFollowTheirTension() {
		// Between keys 0 and 10 of 0, 10, 0: the outgoing tangent is the half span 10 and the
		// incoming one (10 - 10) / 2 = 0, so the middle is 5 + 10 / 8 = 6.25.
		assertEquals(6.25f, at(5, key(0, 0, 0, false), key(10, 10, 0, false), key(20, 0, 0, false)), 1e-4f);
		// Full tension flattens both tangents: the plain Hermite middle, 5.
		assertEquals(5f, at(5, key(0, 0, 1, false), key(10, 10, 1, false), key(20, 0, 1, false)), 1e-4f);
		// Past the middle key the tangent there comes from both neighbours, (0 - 0) / 2 = 0, and the
		// last key's from its own span: the same curve mirrored.
		assertEquals(6.25f, at(15, key(0, 0, 0, false), key(10, 10, 0, false), key(20, 0, 0, false)), 1e-4f);
		// A first key at a later frame has no key before it either: the same curve, shifted.
		assertEquals(6.25f, at(15, key(10, 0, 0, false), key(20, 10, 0, false), key(30, 0, 0, false)), 1e-4f);
	}
}
