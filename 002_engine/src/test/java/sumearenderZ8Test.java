import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calronor.engine.sumeacamera;
import com.calronor.engine.sumeaengine;
import com.calronor.engine.sumealight;
import com.calronor.engine.sumeaobject;
import com.calronor.engine.sumearender;
import com.calronor.engine.sumearenderZ24B;
import com.calronor.engine.sumearenderZ8;
import com.calronor.testhost.StubHost;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.image.BufferedImage;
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

	/**
	 * Draws three triangles straight through renderPolygons with the given flags, after the box's
	 * surfaces, a texture and an env map are in place: one with an upper half, then two whose top
	 * and middle corners share the first drawn row (the second reaching far above the screen),
	 * each with its long edge on the left. Returns the depths.
	 */
	private static int[] triangles(sumearender render, int flags) throws Exception {
		sumeaengine engine = new sumeaengine(render, 64, 48, 1000, new Frame());
		engine.loadMesh(new FileInputStream("box.msh"));
		BufferedImage map = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		render.addTexture(map);
		render.addEnvMap(map);
		// y, x, depth of each corner
		float[] corners = { 1, 2, 100, 10, 14, 120, 20, 3, 140,
				4.2f, 22, 300, 4.5f, 40, 350, 30, 24, 500,
				-20, 46, 300, -1.5f, 62, 320, 40, 48, 600 };
		int[] polys = new int[24];
		float[] uv = new float[24];
		float[] shadeST = new float[27];
		for (int p = 0; p < 3; p++)
			for (int k = 0; k < 3; k++) {
				polys[p * 8 + k] = (p * 3 + k) * 3;
				polys[p * 8 + 4 + k] = (p * 3 + k) * 3;
				uv[p * 8 + k] = 40 * k + 10 * p;
				uv[p * 8 + 4 + k] = 30 * p + 20 * k;
				shadeST[(p * 3 + k) * 3] = 20000 + 15000 * k;
				shadeST[(p * 3 + k) * 3 + 1] = 10000 * k + 3000 * p;
				shadeST[(p * 3 + k) * 3 + 2] = 20000 - 5000 * k;
			}
		for (int p = 0; p < 3; p++)
			polys[p * 8 + 7] = flags;
		sumealight light = (sumealight) StubHost.field(engine, "cameraLight");
		render.preRender(3);
		render.renderPolygons(3, corners, polys, uv, null, shadeST, new int[] { 0, 8, 16 }, light, 0);
		render.rasterize();
		return (int[]) StubHost.field(render, "zbuffer");
	}

	@Test
	public void trianglesWithNoUpperHalfStartAtTheirOwnValues() throws Exception {
		// every kind: affine or perspective, textured or not, each shading
		for (int kind = 0; kind < 16; kind++) {
			int flags = (kind & 3) | (kind >> 2) << 4;
			int[] truecolour = triangles(new sumearenderZ24B(), flags);
			int[] paletted = triangles(new sumearenderZ8(new int[256]), flags);
			for (int i = 0; i < paletted.length; i++)
				if (Math.abs((long) paletted[i] - truecolour[i]) > truecolour[i] / 100)
					throw new AssertionError("flags " + flags + ": depth at " + (i % 64) + "," + (i / 64) + " is "
							+ paletted[i] + ", not " + truecolour[i]);
		}
	}
}
