import static org.junit.Assert.assertTrue;

import com.calronor.engine.sumeacamera;
import com.calronor.engine.sumeaengine;
import com.calronor.engine.sumeaobject;
import com.calronor.engine.sumearender;
import com.calronor.engine.sumearenderZ24B;
import com.calronor.engine.sumearenderZ8;
import com.calronor.testhost.StubHost;

import java.applet.Applet;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

/**
 * The 8-bit palette renderer, fed the player's palette through its loadPalette, covers the same
 * pixels as the 24-bit one for the textured, flat shaded box.
 */
public class sumearenderZ8Test {
	private static int[] depths(sumearender render, float h, float p) throws Exception {
		sumeaengine engine = new sumeaengine(render, 64, 48, 1000, new Frame());
		sumeaobject box = new sumeaobject(engine.loadMesh(new FileInputStream("box.msh")));
		box.setBoth(0, 0, 0, h, p, 0.2f * p);
		sumeacamera camera = new sumeacamera(1.6f, 64 / 48f, 10, 10000, "camera");
		camera.setBoth(0, 0, -250, 0, 0, 0);
		engine.preRender(3);
		engine.renderObjects(camera, new sumeaobject[] { box }, 4);
		render.rasterize();
		return (int[]) StubHost.field(render, "zbuffer");
	}

	private static boolean[] covered(int[] depths) {
		boolean[] c = new boolean[depths.length];
		for (int i = 0; i < depths.length; i++)
			c[i] = depths[i] != Integer.MAX_VALUE;
		return c;
	}

	@Test
	public void coversWhatTheTrueColourRendererCovers() throws Exception {
		// the player's palette, preview.act: a 6x6x6 colour cube
		StubHost host = new StubHost(new Applet(), new File("."), 64, 48);
		SscPlayback player = new SscPlayback();
		player.setStub(host);
		int[] palette = player.loadPalette();
		host.close();

		// face on (rows where two corners share a scanline) and turned
		for (float[] turn : new float[][] { { 0, 0 }, { 0.6f, 0.4f } }) {
			boolean[] truecolour = covered(depths(new sumearenderZ24B(), turn[0], turn[1]));
			boolean[] paletted = covered(depths(new sumearenderZ8(palette), turn[0], turn[1]));
			int n = 0;
			for (boolean c : truecolour)
				n += c ? 1 : 0;
			assertTrue("the box is in view", n > 300);
			for (int i = 0; i < paletted.length; i++)
				if (paletted[i] != truecolour[i])
					throw new AssertionError("pixel " + (i % 64) + "," + (i / 64) + " differs at turn " + turn[0]);
		}
	}
}
