/*
 * Drives the later scene player on its page, which one @BeforeClass starts for all tests. A plain
 * drag sets yaw and pitch offsets while the camera clock stands still. A meta press reverses the
 * clock and a release sets it forward again. loadKey is fed hand-built records, and loadPalette is
 * given a missing file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calronor.testhost.StubHost;

import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The later scene player's job on its own page and scene: a press holds the camera and a drag
 * turns the view, a meta press plays the camera backwards and a release forwards again. Then the
 * key and palette reading it rests on.
 */
public class SscPlaybackTest {
	private static SscPlayback player;
	private static StubHost host;

	@BeforeClass
	public static void start() throws Exception {
		player = new SscPlayback();
		host = StubHost.page(player, new File("SscPlayback.jnlp"));
	}

	@AfterClass
	public static void close() {
		host.close();
	}

	/**
	 * Goes through Number so that any numeric field type can be read as a float.
	 */
	private static float get(String name) throws Exception {
		return ((Number) StubHost.field(player, name)).floatValue();
	}

	@Test
	public void playsAndTheMouseTurnsTheViewAndReversesTheCamera() throws Exception {
		host.waitForDrawing(0, 1000);

		host.mouse(MouseEvent.MOUSE_PRESSED, 100, 100, false);
		Thread.sleep(200);
		float still = get("cameraFrame");
		int[] before = host.pixels();
		host.mouse(MouseEvent.MOUSE_DRAGGED, 150, 80, false);
		// The drag from 100,100 to 150,80 gives dx 50 and dy -20, so yaw is 50/100 = 0.5 and pitch
		// is -20/100 = -0.2.
		assertEquals("yaw, 100 pixels a radian", 0.5f, get("yawOffset"), 1e-5f);
		assertEquals("pitch", -0.2f, get("pitchOffset"), 1e-5f);
		Thread.sleep(200);
		assertEquals("the camera clock stands still", still, get("cameraFrame"), 0f);
		assertFalse("the turned view is drawn", Arrays.equals(before, host.pixels()));
		host.mouse(MouseEvent.MOUSE_RELEASED, 150, 80, false);

		host.mouse(MouseEvent.MOUSE_PRESSED, 150, 80, true);
		float back = get("cameraFrame");
		Thread.sleep(300);
		float reversed = get("cameraFrame");
		// Over 300 ms the frame either drops, or wraps past the start and comes out more than 60
		// above where it began.
		assertTrue("backwards, wrapping at the start", reversed < back || reversed > back + 60);
		host.mouse(MouseEvent.MOUSE_RELEASED, 150, 80, true);
		Thread.sleep(300);
		float forward = get("cameraFrame");
		assertTrue("forwards again", forward > reversed || forward < reversed - 60);
		assertTrue(forward >= 0 && forward <= 120);
	}

	/**
	 * The record is the int step 30, the given floats, then a boolean; loadKey is asked for 2
	 * values and reads tension, continuity and bias only when tcb is true.
	 */
	private static KeyFrame key(boolean tcb, float... values) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(30);
		for (int i = 0; i < values.length; i++)
			out.writeFloat(values[i]);
		out.writeBoolean(true);
		return player.loadKey(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 2, tcb);
	}

	@Test
	public void loadKeyReadsTcbOnlyWhenTheMotionHasIt() throws Exception {
		KeyFrame plain = key(false, 1, 2);
		assertEquals(30, plain.step);
		assertArrayEquals(new float[] { 1, 2 }, plain.cv, 0f);
		assertTrue(plain.linear);
		assertEquals(0f, plain.tens, 0f);

		// The three floats after the two values become tens, cont and bias, in that order.
		KeyFrame tcb = key(true, 1, 2, 0.5f, -0.25f, 0.75f);
		assertEquals(0.5f, tcb.tens, 0f);
		assertEquals(-0.25f, tcb.cont, 0f);
		assertEquals(0.75f, tcb.bias, 0f);
		assertTrue(tcb.linear);
		// With tcb set but only two floats written, the stream runs out while loadKey reads the
		// tcb floats, and it must give null.
		assertNull("a short record", key(true, 1, 2));
	}

	@Test
	public void loadPaletteGivesNullForAMissingFile() {
		assertNull(player.loadPalette("missing.act"));
	}
}
