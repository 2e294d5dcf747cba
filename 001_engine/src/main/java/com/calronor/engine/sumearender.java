package com.calronor.engine;

import java.applet.Applet;
import java.awt.Image;
import java.util.Vector;

public interface sumearender {
   // The texture system is supposed to use these flags
   static final int TX_NONE = 0;
   /**
    * Texture flags sit in bits 0..2, shaders at 16 and 32, fx at 256, so one of each can be OR-ed
    * into a single int.
    */
   static final int TX_AFFINE = 1;
   static final int TX_PERSPECTIVE = 2;
   static final int TX_TRANSPARENT = 4;

   // The shader system is supposed to use these flags
   static final int SH_NONE = 0;
   static final int SH_FLAT = 16;
   static final int SH_SMTH = 32;

   // The fx system (lensflare, explosions, etc) is supposed to use these
   static final int FX_FLARE = 256;

   // Inits textures and zbuffer and other stuff
   public void init(int wid,int hei,int dst,Applet app);

   // Clears the screen
   public void clear();

   // Gets polygons in fov
   public void getvisible(Vector objects,Vector surfaces);

   // Draws polygons
   public void drawpolygons(Vector objects,Vector surfaces);

   // Draws particle effects
   public void drawparticles(Vector objects);

   // Let the renderer use a texture
   public void settexturecache(Image img);

   // Rasterizes the buffer
   public Image rasterize();
}
