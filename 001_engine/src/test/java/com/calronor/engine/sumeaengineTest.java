/*
 * Checks the engine against the viewer's own data files. It covers loading object files, reading
 * surface-map keys with their defaults, spreading texture coordinates over each surface's
 * rectangle, and culling and projecting in renderFrame. Each test loads cube.obj, puts it in the
 * objects vector, and calls initSurfaces before any rendering. Private engine state such as
 * surfvec is read through StubHost.field.
 */
package com.calronor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calronor.testhost.StubHost;

import java.applet.Applet;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer engine's rules: object files, surface maps, texture mapping and the transform.
 */
public class sumeaengineTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private StubHost host;
   private render555 rend;
   private sumeaengine eg;
   /**
    * JUnit builds a new instance for each test method, so this vector starts empty in every test
    * and holds only the cube that test loads.
    */
   private Vector objects = new Vector();

   @Before
   public void engine() throws Exception
   {
      // The viewer's own folder is the code base, as on its page.
      Applet applet = new Applet();
      // The host is created before the engine, so the applet already has its stub and code base
      // when it is handed to the sumeaengine constructor.
      host = new StubHost(applet, new File("."), 320, 240);
      rend = new render555();
      eg = new sumeaengine(rend, 320, 240, 50000, applet);
      rend.settexturecache(new BufferedImage(2048, 256, BufferedImage.TYPE_INT_RGB));
   }

   @After
   public void close()
   {
      host.close();
   }

   /**
    * Scans the engine's private surface vector in order and returns the first surface with this
    * exact name, or null when none matches.
    */
   private sumeasurface surface(String name) throws Exception
   {
      Vector surfaces = (Vector) StubHost.field(eg, "surfvec");
      for (int i = 0; i < surfaces.size(); i++)
         if (((sumeasurface) surfaces.elementAt(i)).name.equals(name))
            return (sumeasurface) surfaces.elementAt(i);
      return null;
   }

   @Test
   public void loadObjectRefusesAnotherVersion() throws Exception
   {
      File f = tmp.newFile("old.obj");
      DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
      // This header is not the version the loader accepts, so loadObject must give null rather
      // than an object.
      out.writeInt(0x42420000);
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt(0);
      out.close();
      assertNull(eg.loadObject(f.toURI().toString()));
      // A file that cannot be opened also gives null instead of throwing.
      assertNull("a missing file", eg.loadObject("missing.obj"));
   }

   @Test
   public void initSurfacesFallsBackToDefaultsForMissingKeys() throws Exception
   {
      objects.addElement(eg.loadObject("cube.obj"));
      File map = tmp.newFile("partial.map");
      FileWriter w = new FileWriter(map);
      // Only cubefront has a full entry; cubeside has just a t key and cubetop has none.
      w.write("cubefront.t=10\ncubefront.l=20\ncubefront.b=30\ncubefront.r=40\ncubefront.dir=1\n"
            + "cubefront.type=5\ncubefront.envo=2\ncubeside.t=10\n");
      w.close();
      eg.initSurfaces(objects, map.toURI().toString());

      sumeasurface front = surface("cubefront");
      assertEquals(20f, front.left, 0f);
      assertEquals(1, front.mapdir);
      assertEquals("the transparent bit moves to tp", 1, front.surftype);
      assertTrue(front.tp);
      // envo=2 is expected to give (128 + 2) * 2048, while a surface without envo gets 128 * 2048,
      // as the loop below checks.
      assertEquals(130 * 2048, front.envoffset);
      for (String name : new String[] { "cubeside", "cubetop" })
      {
         sumeasurface s = surface(name);
         // cubeside is still expected to have top 1, even though its map line sets t=10.
         assertEquals(1f, s.top, 0f);
         assertEquals(1f, s.left, 0f);
         assertEquals(254f, s.bottom, 0f);
         assertEquals(254f, s.right, 0f);
         assertEquals(3, s.mapdir);
         assertEquals(1, s.surftype);
         assertEquals(128 * 2048, s.envoffset);
      }
   }

   @Test
   public void remapTexturesKeepsEachFaceInsideItsRectangle() throws Exception
   {
      // The cube maps front (+-z faces), side (+-x) and top (+-y).
      sumeaobject cube = eg.loadObject("cube.obj");
      objects.addElement(cube);
      eg.initSurfaces(objects, "surfaces.map");
      Vector surfaces = (Vector) StubHost.field(eg, "surfvec");
      for (String name : new String[] { "cubefront", "cubeside", "cubetop" })
      {
         sumeasurface s = surface(name);
         float umin = Float.MAX_VALUE, umax = -Float.MAX_VALUE, vmin = Float.MAX_VALUE, vmax = -Float.MAX_VALUE;
         // Each polygon takes 8 slots in polys and texcrd: slot 3 of polys indexes surfvec, and
         // the first six texcrd slots are the u,v pairs of its three corners.
         for (int i = 0; i < cube.numpolys * 8; i += 8)
         {
            if (surfaces.elementAt(cube.polys[i + 3]) != s)
               continue;
            float[] t = cube.texcrd;
            // Each face lies across its map plane, so its corners differ in both u and v.
            assertFalse(name, t[i] == t[i + 2] && t[i] == t[i + 4]);
            assertFalse(name, t[i + 1] == t[i + 3] && t[i + 1] == t[i + 5]);
            for (int c = 0; c < 6; c += 2)
            {
               umin = Math.min(umin, t[i + c]);
               umax = Math.max(umax, t[i + c]);
               vmin = Math.min(vmin, t[i + c + 1]);
               vmax = Math.max(vmax, t[i + c + 1]);
            }
         }
         // Over all faces of a surface, the extreme coordinates must touch the rectangle's edges
         // scaled by 2048, within one unit.
         assertEquals(name, s.left * 2048, umin, 1f);
         assertEquals(name, s.right * 2048, umax, 1f);
         assertEquals(name, s.top * 2048, vmin, 1f);
         assertEquals(name, s.bottom * 2048, vmax, 1f);
      }
   }

   @Test
   public void transformCullsObjectsOutsideTheViewAndMarksNearPoints() throws Exception
   {
      // The cube spans x -110..-30, y and z -40..40, around an origin at 0,0,0.
      sumeaobject cube = eg.loadObject("cube.obj");
      objects.addElement(cube);
      eg.initSurfaces(objects, "surfaces.map");

      // At z -400 the camera looks along +z toward the cube, which is 360 to 440 units away.
      eg.setCameraPos(0, 0, -400, 0, 0, 0);
      eg.renderFrame(objects);
      assertTrue("in front", cube.visible);

      eg.setCameraPos(0, 0, 400, 0, 0, 0);
      eg.renderFrame(objects);
      assertFalse("behind the camera", cube.visible);

      // Moved 2000 along x, the cube lies outside the view to the side and is culled.
      eg.setCameraPos(2000, 0, -400, 0, 0, 0);
      eg.renderFrame(objects);
      assertFalse("beside the view", cube.visible);

      // Half a unit in front of the near face: its points are not projected, the far ones are.
      eg.setCameraPos(-70, 0, -40.5f, 0, 0, 0);
      eg.renderFrame(objects);
      assertTrue(cube.visible);
      for (int i = 0; i < cube.numpoints * 3; i += 3)
      {
         // Points on the near face (z -40) lie only 0.5 ahead of the camera, so they keep the
         // -123456789 marker in place of a depth.
         if (cube.coords[i + 2] < 0)
            assertEquals(-123456789f, cube.projized[i + 2], 0f);
         else
         {
            // Far-face points at z 40 are at depth 40 - (-40.5) = 80.5.
            assertEquals(80.5f, cube.projized[i + 2], 1e-3f);
            // y flips: a point above the camera is drawn above the screen centre
            assertEquals(120 - cube.coords[i + 1] * 350 / 80.5f, cube.projized[i], 1e-2f);
            // For the corner x -30, y 40: slot 1 = 160 + 40*350/80.5 ≈ 333.9, and slot 0 = 120 -
            // 40*350/80.5 ≈ -53.9.
            assertEquals(160 + (cube.coords[i] + 70) * 350 / 80.5f, cube.projized[i + 1], 1e-2f);
         }
      }
   }
}
