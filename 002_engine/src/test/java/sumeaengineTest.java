/*
 * Builds a two-mesh level-of-detail set from property text through loadLOD and renders one object
 * from two camera distances. The recorder shows which mesh's polygon array reached the renderer.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.calronor.engine.sumeacamera;
import com.calronor.engine.sumeaengine;
import com.calronor.engine.sumealight;
import com.calronor.engine.sumeamesh;
import com.calronor.engine.sumeaobject;
import com.calronor.engine.sumearenderZ24B;

import java.awt.Frame;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Level of detail: loadLOD reads the meshes and their distance ranges, and rendering picks the
 * mesh whose range holds the object's distance.
 */
public class sumeaengineTest {
	/** Remembers which mesh's polygons it was last asked to draw. */
	private static class recorder extends sumearenderZ24B {
		int[] polys;

		public void renderPolygons(int n, float[] points, int[] polys, float[] uv0, float[] uv1,
				float[] uv2, int[] order, sumealight light, int flags) {
			// Only the array reference is kept, so the test can compare identity with assertSame.
			this.polys = polys;
			super.renderPolygons(n, points, polys, uv0, uv1, uv2, order, light, flags);
		}
	}

	private static sumeamesh[] lod(sumeaengine engine, String far) {
		// mesh1 covers distances 0 to 1000 and mesh2 covers 1000 to 100000.
		String file = "mesh.count=2\nmesh1.name=box.msh\nmesh1.min=0\nmesh1.max=1000\n"
				+ "mesh2.name=" + far + "\nmesh2.min=1000\nmesh2.max=100000\n";
		return engine.loadLOD(new ByteArrayInputStream(file.getBytes()));
	}

	@Test
	public void rendersTheMeshWhoseRangeHoldsTheDistance() {
		recorder render = new recorder();
		sumeaengine engine = new sumeaengine(render, 64, 48, 1000, new Frame());
		sumeamesh[] meshes = lod(engine, "moon.msh");
		sumeaobject obj = new sumeaobject(meshes, 0, "lod");
		obj.setBoth(0, 0, 0, 0, 0, 0);
		sumeacamera camera = new sumeacamera(1.6f, 64 / 48f, 10, 100000, "camera");

		// At z -900 the object is 900 away, inside mesh1's range; at -3000 it is inside mesh2's
		// range.
		camera.setBoth(0, 0, -900, 0, 0, 0);
		engine.renderObjects(camera, new sumeaobject[] { obj }, 4);
		assertSame("near", meshes[0].polys, render.polys);
		camera.setBoth(0, 0, -3000, 0, 0, 0);
		engine.renderObjects(camera, new sumeaobject[] { obj }, 4);
		assertSame("far", meshes[1].polys, render.polys);

		assertNull("a listed mesh that cannot be read", lod(engine, "missing.msh"));
	}
}
