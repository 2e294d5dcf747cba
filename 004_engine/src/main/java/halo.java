import com.calronor.engine.sumeaengine;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;

/**
 * Applet that loads a scene on its own thread, then keeps redrawing it; a drag moves the camera
 * along its path.
 */
public class halo extends Applet implements Runnable
{
    private static float pi=3.14159265f;
    private sumeaengine se;
    private Thread pth;
    private MemoryImageSource screenbuffer;
    private Image screenimage;
    private boolean loaded=false;
    private Image loadingpic=null;
    private int omx=0;

    public void init()
    {
        // Loading runs off the AWT thread, so the applet can show the loading picture while the
        // scene downloads.
        pth=new Thread(this);
        pth.start();
    }
    /**
     * Blocks until the loading picture has arrived, so the first repaint has something to draw.
     */
    private void loadimage()
    {
        loadingpic=getImage(getCodeBase(),"loading.gif");
        MediaTracker tracker=new MediaTracker(this); // Used to track progress
        tracker.addImage(loadingpic,0); // Add the image to tracker
        try
        {
            tracker.waitForAll();        // Wait until everything is loaded.
        } catch (Exception e) {
            System.out.println("Error fetching images! "+e);
        }
    }
    /**
     * Any failure returns early and leaves screenimage unset.
     */
    private void loadscene()
    {
        se=new sumeaengine();

        Image sceneimage=getImage(getCodeBase(),"halomaps.jpg");

        MediaTracker tracker=new MediaTracker(this); // Used to track progress
        tracker.addImage(sceneimage,0); // Add the image to tracker
        try
        {
            tracker.waitForAll();        // Wait until everything is loaded.
        } catch (Exception e) {
            System.out.println("Error fetching images! "+e);
            return;
        }
        // The engine hands back the pixel buffer it draws into, and a null result stops the setup.
        screenbuffer=se.initgraphics(sceneimage);
        if(screenbuffer==null)
            return;

        try
        {
            if(!se.initscene(getCodeBase(),"halo.zip","halomap.txt"))
                return;
        } catch (Exception e) {
            System.out.println("Cannot initialize scenefile! "+e);
            return;
        }
        se.remapscene();
        // The image is built from the engine's buffer, so each redraw only needs a repaint to show
        // up.
        screenimage=createImage(screenbuffer);
    }
    public boolean mouseDown(Event evt, int x, int y)
    {
        // Remembers the press position so the first drag step measures from it.
        omx=x;
        if(se!=null) se.advance=false;
        return true;
    }
    public boolean mouseDrag(Event evt, int x, int y)
    {
        if(se==null)
            return true;
        // Move along the path by the horizontal drag distance, kept non-negative
        int pos=se.pathoffset+(omx-x);
        // Adding 980 until the value is non-negative keeps it non-negative; there is no upper wrap
        // here.
        while(pos<0)
            pos+=980;
        se.pathoffset=pos;
        omx=x;
        return true;
    }
    public boolean mouseUp(Event evt, int x, int y)
    {
        if(se!=null) se.advance=true;
        return true;
    }
    public void run()
    {
            // Minimum priority keeps the endless redraw loop from starving the event thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        if(!loaded) // If in the process of loading,
        {
            loadimage();    // Load the loading picture.
            // Shows the loading picture before loadscene blocks on the download.
            repaint();
            loadscene();
            loaded=true;  // Will drop to the next line (using this same thread).
        }
        if(loaded)
        {
         while(true)   // Loops around, over and over...
         {
          try
          {
           // A one-millisecond pause gives other threads a chance to run between frames.
           Thread.sleep(1);
          } catch (InterruptedException e) {}
       
          se.redraw();
          repaint();
         }
        }
    }
    /**
     * A thread that stop() ended is made anew, so the applet runs on when its page is shown again.
     */
    public void start()
    {
        if(pth==null)
        {
            pth=new Thread(this);
            pth.start();
        }
    }
    public void stop()
    {
        pth.stop();
        pth=null;
    }
    /**
     * Overridden so the background is not cleared before drawing, which would make the frame
     * flicker.
     */
    public void update(Graphics g) // Update - just paint...
    {
        if(!loaded)           // If not loaded, yet...
        {
            if(loadingpic!=null)
                g.drawImage(loadingpic,0,0,this);
        } else {
            g.drawImage(screenimage,0,0,this);
        }
    }
}
