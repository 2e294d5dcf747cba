import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calronor.engine.sumeaobject;
import com.calronor.testhost.StubHost;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The viewer's job, on its own page and data: the objects are drawn and spin; a held button stops
 * the spin and a drag turns every object; a meta drag zooms between zoomin and zoomout.
 */
public class viewerTest {
   // red 4, grn 6, blu 12 on the page, each 5-bit channel shifted to the top of its byte
   private static final int FILL = (4 << 3 << 16) | (6 << 3 << 8) | (12 << 3);

   @Test
   public void drawsSpinningObjectsThatDragTurnsAndZooms() throws Exception
   {
      viewer v = new viewer();
      StubHost host = StubHost.page(v, new File("viewer.jnlp"));
      try
      {
         host.waitForDrawing(FILL, 1000);
         Vector objects = (Vector) StubHost.field(v, "objects");
         sumeaobject cube = (sumeaobject) objects.elementAt(0);
         sumeaobject pyramid = (sumeaobject) objects.elementAt(1);
         float spin = cube.h;
         Thread.sleep(200);
         assertTrue("spins while no button is held", cube.h > spin);

         host.mouse(MouseEvent.MOUSE_PRESSED, 100, 100, false);
         Thread.sleep(200);
         float ch = cube.h, cp = cube.p, ph = pyramid.h;
         int[] before = host.pixels();
         host.mouse(MouseEvent.MOUSE_DRAGGED, 150, 125, false);
         Thread.sleep(200);
         assertEquals(ch - 1f, cube.h, 1e-4f);
         assertEquals(cp - 0.5f, cube.p, 1e-4f);
         assertEquals(ph - 1f, pyramid.h, 1e-4f);
         assertFalse("the turn is drawn", Arrays.equals(before, host.pixels()));

         host.mouse(MouseEvent.MOUSE_RELEASED, 150, 125, false);
         host.mouse(MouseEvent.MOUSE_PRESSED, 100, 100, true);
         host.mouse(MouseEvent.MOUSE_DRAGGED, 100, 90, true);
         assertEquals(-450f, (Float) StubHost.field(v, "camz"), 0f);
         host.mouse(MouseEvent.MOUSE_DRAGGED, 100, 1000, true);
         assertEquals("clamped at zoomin", -200f, (Float) StubHost.field(v, "camz"), 0f);
         host.mouse(MouseEvent.MOUSE_DRAGGED, 100, -1000, true);
         assertEquals("clamped at zoomout", -600f, (Float) StubHost.field(v, "camz"), 0f);
         host.mouse(MouseEvent.MOUSE_RELEASED, 100, -1000, true);

         spin = cube.h;
         Thread.sleep(200);
         assertTrue("spins again after release", cube.h > spin);
      }
      finally
      {
         host.close();
      }
   }
}
