import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calronor.engine.sumeaengine;
import com.calronor.testhost.StubHost;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * halo's job on its own page and files: after the loading picture it flies the camera along its
 * keys; a press pauses the path, a drag moves along it and a release resumes.
 */
public class haloTest
{
    // loading.gif is plain 0x303040
    private static final int LOADING = 0x303040;

    @Test
    public void fliesTheSceneAndDragMovesAlongThePath() throws Exception
    {
        halo h = new halo();
        StubHost host = StubHost.page(h, new File("halo.jnlp"));
        try
        {
            // nothing is drawn (black) until the loading picture arrives, then the scene replaces it
            host.waitForDrawing(0, 400 * 200 / 2);
            host.waitForDrawing(LOADING, 400 * 200 / 2);
            sumeaengine se = (sumeaengine) StubHost.field(h, "se");
            int[] first = host.pixels();
            Thread.sleep(300);
            assertFalse("the camera flies", Arrays.equals(first, host.pixels()));

            host.mouse(MouseEvent.MOUSE_PRESSED, 200, 100, false);
            Thread.sleep(200);
            int paused = (Integer) StubHost.field(se, "keyptr");
            Thread.sleep(200);
            assertEquals("paused while pressed", paused, StubHost.field(se, "keyptr"));
            host.mouse(MouseEvent.MOUSE_DRAGGED, 150, 100, false);
            assertEquals(50, se.pathoffset);
            host.mouse(MouseEvent.MOUSE_DRAGGED, 250, 100, false);
            assertEquals("kept non-negative", 930, se.pathoffset);
            host.mouse(MouseEvent.MOUSE_RELEASED, 250, 100, false);
            Thread.sleep(200);
            assertTrue("resumes", (Integer) StubHost.field(se, "keyptr") > paused);
        }
        finally
        {
            host.close();
        }
    }
}
