import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calronor.engine.sumeaengine;
import com.calronor.testhost.StubHost;

import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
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
            assertEquals(50, se.iao);
            host.mouse(MouseEvent.MOUSE_DRAGGED, 250, 100, false);
            assertEquals("kept non-negative", 930, se.iao);
            host.mouse(MouseEvent.MOUSE_RELEASED, 250, 100, false);
            Thread.sleep(200);
            assertTrue("resumes", (Integer) StubHost.field(se, "keyptr") > paused);

            // the page is left, then shown again
            h.stop();
            h.start();
            first = host.pixels();
            Thread.sleep(300);
            assertFalse("flies on", Arrays.equals(first, host.pixels()));
        }
        finally
        {
            host.close();
        }
    }

    @Test
    public void takesTheMouseWhileTheLoadingPictureDownloads() throws Exception
    {
        final Throwable[] thrown = new Throwable[1];
        halo h = new halo()
        {
            public Image getImage(URL base, String name)
            {
                // a press, drag and release before the engine is made
                if (name.equals("loading.gif"))
                    try
                    {
                        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED })
                            dispatchEvent(new MouseEvent(this, id, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false, MouseEvent.BUTTON1));
                    }
                    catch (Throwable t)
                    {
                        thrown[0] = t;
                    }
                return super.getImage(base, name);
            }
        };
        StubHost host = StubHost.page(h, new File("halo.jnlp"));
        try
        {
            host.waitForDrawing(LOADING, 400 * 200 / 2);
            assertNull(thrown[0]);
        }
        finally
        {
            host.close();
        }
    }
}
