/*
 * Applet that reads its setup from page parameters, builds the renderer and engine, loads the
 * listed objects and their surface map, waits for the texture, then starts a low-priority loop.
 * Each pass places the camera at camz, turns every object unless a mouse button is held, renders a
 * frame into screenimage and repaints. Mouse drags turn the objects, or, with the meta flag set,
 * move the camera within the zoom limits.
 */
import com.calronor.engine.render555;
import com.calronor.engine.sumeaengine;
import com.calronor.engine.sumeaobject;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.Vector;

public class viewer extends Applet implements Runnable
{
   private Thread pth;
   private render555 rend;	// Render
   private sumeaengine eg;

   private Vector objects;	// 3d objects

   private Image screenimage;

   private static float ja=57.29578f;	// 180/pi

   private int numobjs;
   private float zi,zo,camz;
   private int omx,omy;
   private boolean mouse=false;

   public void
   init()
   {
      /* Init some related objects */

      rend=new render555();
      int r=Integer.parseInt(getParameter("red"));
      int g=Integer.parseInt(getParameter("grn"));
      int b=Integer.parseInt(getParameter("blu"));
      // Packs blu into the low six bits, grn from bit 6 and red from bit 12; r=1, g=2, b=3 gives
      // 3+128+4096=4227.
      int fill=b + (g << 6) + (r << 12);
      rend.setFillColor(fill);

      int wi=Integer.parseInt(getParameter("wid"));
      int hi=Integer.parseInt(getParameter("hei"));

      eg=new sumeaengine(rend,wi,hi,50000,this);
      eg.setCTMode(false);
      eg.setFov(Integer.parseInt(getParameter("fov")));

      numobjs=Integer.parseInt(getParameter("numobjects"));
      // Both zoom limits are negated, so zoomin 100 and zoomout 300 give zi=-100, zo=-300 and a
      // starting camz of -200.
      zi=-Float.valueOf(getParameter("zoomin")).floatValue();
      zo=-Float.valueOf(getParameter("zoomout")).floatValue();
      camz=(zi+zo)/2.0f;

      objects=new Vector();

      for (int i=0;i<numobjs;++i)
      {
         // Object i comes from parameter obj0, obj1 and so on, and its vector index matches i.
         String xs="obj"+i;
         sumeaobject sol=eg.loadObject(getParameter(xs));
         objects.addElement(sol);
      }

      eg.initSurfaces(objects,getParameter("mapinfo"));

      // Now, we setup the texture.

      Image img;
      img=getImage(getCodeBase(), getParameter("texture"));

      MediaTracker mt=new MediaTracker(this);
      mt.addImage(img,0);
      try { mt.waitForAll(); } catch (Exception e) { }

      rend.settexturecache(img);

      pth=new Thread(this);
      pth.start();
   }

   public void run()
   {
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      while (true)
      {
         try { Thread.sleep(1); } catch (InterruptedException e) { }
         eg.setCameraPos(0,0,camz,0,0,0);

         // Spinning pauses between mouseDown and mouseUp, so only the drag turns the objects.
         if (!mouse)
            for (int i=0;i<numobjs;++i)
            {
               sumeaobject sol = (sumeaobject)objects.elementAt(i);
               sol.h+=.04f;
               sol.p+=.02f;
            }

         screenimage = eg.renderFrame(objects);

         repaint();
      }
   }

   /**
    * A thread that stop() ended is made anew, so the objects spin on when the page is shown again.
    */
   public void start()
   {
      if (pth==null)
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

   public boolean mouseDown(Event e, int x,int y)
   {
      omx=x;
      omy=y;
      mouse=true;
      return true;
   }

   public boolean mouseDrag(Event e, int x, int y)
   {
      if (!e.metaDown())
         for (int i=0;i<numobjs;++i)
         {
            sumeaobject sol = (sumeaobject) objects.elementAt(i);
            // Fifty pixels of horizontal drag change h by one.
            sol.h-=(x-omx)/50f;
            sol.p-=(y-omy)/50f;
         }
      else
      {
         // Each pixel of vertical drag moves camz by 5, then it is clamped to lie between zo and
         // zi.
         camz+=(y-omy)*5;
         if (camz<zo) camz=zo;
         if (camz>zi) camz=zi;
      }

      omx=x;
      omy=y;
      return true;
   }

   public boolean mouseUp(Event e, int x, int y)
   {
      mouse=false;
      return true;
   }

   public void update(Graphics g)
   {
      g.drawImage(screenimage,0,0,this);
   }
}
