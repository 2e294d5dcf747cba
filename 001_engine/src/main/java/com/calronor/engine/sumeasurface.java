package com.calronor.engine;

public class sumeasurface
{
   /**
    * Texture bounds are given top, left, bottom, right, in that order.
    */
   public sumeasurface(String name,float top,float left,float bottom,float right,int surftype,int mapdir,int envindex,boolean tp)
   {
      this.name=name;
      this.top=top;			// Top
      this.left=left;			// Left
      this.bottom=bottom;			// Bottom
      this.right=right;			// Right
      this.surftype=surftype;		// Surface type
      this.mapdir=mapdir;
      // Shifting the index left by 11 gives a 2048-slot step, so index 3 maps to offset 6144.
      envoffset=envindex<<11;
      this.tp=tp;		// Transparent
   }

   protected String name;
   protected float top;		// Top
   protected float left;		// Left
   protected float bottom;	// Bottom
   protected float right;	// Right
   protected int   surftype;	// Surface Type (such as transparent)
   protected int   mapdir;	// Texture map flags
   protected int   envoffset;	// Envmap offsets
   protected boolean tp;	// This has a transparent surface
}
