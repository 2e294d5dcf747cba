/*
 * Starts the scene player once from its page through StubHost and keeps a snapshot each time its
 * loading bar steps. The same running player then backs three tests. The first checks the loading
 * screen, the FPS text and camera scrubbing by mouse drag. The other two call the private
 * loadScene through reflection, on the page's scene and on a file of another version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calronor.testhost.StubHost;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scene player's job on its own page and scene, from the loading screen on, and the scene file
 * rules it rests on.
 */
public class SscPlaybackTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The player as its page starts it, keeping what it shows each time the loading bar steps. */
	private static class loadingPlayer extends SscPlayback {
		/**
		 * One snapshot for each nextLoadFrame call, in order; the first test needs at least two of
		 * them.
		 */
		final List<BufferedImage> loading = new ArrayList<BufferedImage>();

		public void nextLoadFrame() {
			// The super call comes first, so each snapshot shows the bar after it has stepped.
			super.nextLoadFrame();
			loading.add(StubHost.snapshot(this));
		}
	}

	private static loadingPlayer player;
	private static StubHost host;

	@BeforeClass
	public static void start() throws Exception {
		player = new loadingPlayer();
		host = StubHost.page(player, new File("SscPlayback.jnlp"));
	}

	@AfterClass
	public static void close() {
		host.close();
	}

	private static float cameraFrame() throws Exception {
		return (Float) StubHost.field(player, "cameraFrm");
	}

	/**
	 * loadScene is private, so it is reached through reflection and called on the running player.
	 */
	private static Scene loadScene(String name) throws Exception {
		Method load = SscPlayback.class.getDeclaredMethod("loadScene", String.class);
		load.setAccessible(true);
		return (Scene) load.invoke(player, name);
	}

	@Test
	public void playsTheSceneAndDragScrubsTheCamera() throws Exception {
		// while loading: the logo (plain grey) and the bar, whose picture moves at each step
		BufferedImage first = player.loading.get(0), next = player.loading.get(1);
		// Positions are given relative to the 640x480 centre (320, 240); this point inside the
		// logo must be plain 0x606060.
		assertEquals(0x606060, first.getRGB(320 - 107 + 50, 240 - 77 + 20) & 0xFFFFFF);
		// The same bar pixel differs between the first two loading frames.
		assertTrue(first.getRGB(320 - 108 + 10, 240 - 31 + 4) != next.getRGB(320 - 108 + 10, 240 - 31 + 4));

		BufferedImage shot = host.waitForDrawing(0, 1000);
		// Fewer than all pixels differ from pure red, so at least one red pixel is drawn.
		assertTrue("FPS in red", StubHost.countOther(shot, 0xFF0000) < shot.getWidth() * shot.getHeight());
		float playing = cameraFrame();
		Thread.sleep(300);
		assertTrue("the camera clock runs", cameraFrame() != playing);

		host.mouse(MouseEvent.MOUSE_PRESSED, 100, 100, false);
		Thread.sleep(200);
		float held = cameraFrame();
		Thread.sleep(200);
		assertEquals("held while pressed", held, cameraFrame(), 0f);
		host.mouse(MouseEvent.MOUSE_DRAGGED, 130, 100, false);
		float moved = cameraFrame();
		// A 30-pixel drag moves the frame by 30 modulo the 120-frame range; adding 120 and taking
		// % again keeps the result non-negative, since Java's % keeps the sign.
		assertEquals("one frame a pixel", 0, ((moved - held - 30) % 120 + 120) % 120, 1e-3f);
		host.mouse(MouseEvent.MOUSE_DRAGGED, 190, 100, false);
		host.mouse(MouseEvent.MOUSE_DRAGGED, 220, 100, false);
		// From x 100 to 220 is 120 pixels, one whole range, so the frame wraps back to where it
		// was held.
		assertEquals("a whole range wraps round", held, cameraFrame(), 1e-3f);
		host.mouse(MouseEvent.MOUSE_DRAGGED, 100, 100, false);
		assertEquals("backwards too", held, cameraFrame(), 1e-3f);
		assertTrue(cameraFrame() >= 0 && cameraFrame() <= 120);
		host.mouse(MouseEvent.MOUSE_RELEASED, 100, 100, false);
		Thread.sleep(300);
		assertTrue("runs again after release", cameraFrame() != held);
	}

	@Test
	public void loadSceneLinksParentsAndLightTargetsCountingFromOne() throws Exception {
		Scene scene = loadScene("scene.scn");
		assertEquals(2, scene.objects.length);
		assertNull(StubHost.field(scene.objects[0], "parent"));
		// The second object's parent is the first object itself, not a copy.
		assertSame(scene.objects[0], StubHost.field(scene.objects[1], "parent"));
		assertSame(scene.sLights[0].light, StubHost.field(scene.objects[0], "targetLight"));
		assertEquals(0f, scene.startFrame, 0f);
		assertEquals(120f, scene.endFrame, 0f);
		assertEquals(4, scene.cameraMotion.keys);
	}

	@Test
	public void loadSceneLeavesTheSceneEmptyForAnotherVersion() throws Exception {
		File f = tmp.newFile("old.scn");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 0, 19, 0, 1, 6 });
		out.close();
		// System.out is swapped to capture the loader's message and is restored in finally, even
		// if loadScene throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		System.setOut(new PrintStream(said, true));
		Scene scene;
		try {
			scene = loadScene(f.toURI().toString());
		} finally {
			System.setOut(stdout);
		}
		assertNull(scene.objects);
		assertNull(scene.sLights);
		assertNull(scene.cameraMotion);
		assertTrue(said.toString().contains("Version mismatch"));
	}
}
