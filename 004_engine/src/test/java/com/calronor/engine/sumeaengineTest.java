/*
 * Checks halo's engine against halo's folder. initscene must fail on a missing or broken scene
 * file, the map file's surface keys must come through, and the private parsekeys must put the
 * camera on each key record at 35-frame steps.
 */
package com.calronor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calronor.testhost.StubHost;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * halo's engine: reading the scene and its map file, and the camera path.
 */
public class sumeaengineTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private URL here;

    /**
     * The code base is the absolute working folder, so halo.zip and halomap.txt resolve there.
     */
    @Before
    public void codeBase() throws Exception
    {
        // halo's own folder, as on its page
        here = new File(".").getAbsoluteFile().toURI().toURL();
    }

    @Test
    public void initsceneRefusesAMissingOrBrokenFile() throws Exception
    {
        // A missing scene file gives false instead of an exception.
        assertFalse(new sumeaengine().initscene(here, "missing.zip", "halomap.txt"));
        File broken = tmp.newFile("broken.dat");
        FileOutputStream out = new FileOutputStream(broken);
        out.write(new byte[] { 0, 0, 0, 14, 0, 3, 0, 8 });
        out.close();
        assertFalse(new sumeaengine().initscene(here, broken.toURI().toString(), "halomap.txt"));
    }

    @Test
    public void readmapfileReadsEverySurfaceKey() throws Exception
    {
        sumeaengine se = new sumeaengine();
        assertTrue(se.initscene(here, "halo.zip", "halomap.txt"));
        sumeasurface[] surfaces = (sumeasurface[]) StubHost.field(se, "surfaces");
        assertEquals("rock", surfaces[1].name);
        assertEquals(1f, surfaces[1].top, 0f);
        assertEquals(513f, surfaces[1].left, 0f);
        assertEquals(254f, surfaces[1].bottom, 0f);
        assertEquals(766f, surfaces[1].right, 0f);
        assertEquals(3, surfaces[1].maptype);
        assertEquals(2, surfaces[1].surftype);
        assertEquals(0, surfaces[1].depthbias);
        assertEquals(4, surfaces[2].surftype);
    }

    @Test
    public void parsekeysIsAtAKeyOnEachThirtyFifthFrame() throws Exception
    {
        sumeaengine se = new sumeaengine();
        assertTrue(se.initscene(here, "halo.zip", "halomap.txt"));
        Method parsekeys = sumeaengine.class.getDeclaredMethod("parsekeys");
        parsekeys.setAccessible(true);
        float[] keys = (float[]) StubHost.field(se, "keyframes");
        // With advance off, parsekeys reads the position at pathoffset without moving it on.
        se.advance = false;
        for (int key = 1; key <= 3; key++)
        {
            // frame 35*(key-1) of the loop sits on key record 'key': x, y, z scaled, angles in radians
            se.pathoffset = 35 * (key - 1);
            // Record k starts at k*7: slots 1 to 3 hold x, y, z, scaled by 2500 here, and slots 4
            // and 5 hold heading and pitch in degrees, divided by 57.29578 to get radians.
            parsekeys.invoke(se);
            for (int c = 0; c < 3; c++)
                assertEquals(keys[key * 7 + 1 + c] * 2500f, get(se, "cam" + "xyz".charAt(c)), 1e-2f);
            assertEquals(keys[key * 7 + 4] / 57.29578f, get(se, "camh"), 1e-5f);
            assertEquals(keys[key * 7 + 5] / 57.29578f, get(se, "camp"), 1e-5f);
        }
        // a whole loop later it is back at the first key
        se.pathoffset = 175;
        // 175 is five steps of 35, so the expected x is record 1's, keys[1*7 + 1] * 2500.
        parsekeys.invoke(se);
        assertEquals(keys[8] * 2500f, get(se, "camx"), 1e-2f);
    }

    private static float get(sumeaengine se, String name) throws Exception
    {
        // The camera fields are Float, so the cast unboxes them.
        return (Float) StubHost.field(se, name);
    }
}
