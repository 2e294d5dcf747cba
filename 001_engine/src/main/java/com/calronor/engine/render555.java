/*
 * Software-rasterizes textured triangles into a packed pixel buffer whose three 6-bit fields each
 * hold a 5-bit colour, then converts that buffer to 24-bit RGB behind an AWT Image. init allocates
 * the buffers and lookup tables, and settexturecache loads a 2048x256 texture; each frame then
 * runs clear, getvisible, drawpolygons and rasterize in that order. getvisible culls and
 * depth-sorts polygons into sorted and numvisible, and drawpolygons draws that list largest depth
 * first, so later triangles overwrite or add onto earlier ones. Each triangle is split at its
 * middle vertex into two halves, and drawpolygons sets the shared edge and gradient fields before
 * handing each half to one of five span routines that advance those fields row by row.
 */
package com.calronor.engine;

import java.applet.Applet;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Vector;

/**
 * TX_AFFINE, SH_SMTH and TX_PERSPECTIVE are used unqualified in drawpolygons but are not declared
 * in this class, so they are inherited through sumearender.
 */
public class render555 implements sumearender
{
   /**
    * Screen size in pixels; source and dest are row-major with a row stride of xsize.
    */
   private int xsize, ysize;
   /**
    * Pixel count of both frame buffers and the bound of the clear and rasterize loops.
    */
   private int screensize;

   /**
    * Number of low key bits the radix sort orders on; the object index is stored in the key bits
    * above them.
    */
   private static int sortbits = 16;
   /**
    * Because subtraction binds tighter than the shift, this is (1<<15) - 1 = 32767, so accepted
    * depths lie in (0, 32767] and an inverted depth never sets bit 15.
    */
   private static int sortmax = (1<<sortbits-1) - 1;
   /**
    * After getvisible this points at whichever sort buffer ended up holding the result, as
    * (polygon offset, key) pairs.
    */
   private int sorted[];
   /**
    * The four buffers rotate roles on every radix pass; each holds numpolys*2 ints, two per
    * visible polygon.
    */
   private int sortbuffer1[], sortbuffer2[], sortbuffer3[], sortbuffer4[];
   /**
    * Count of (offset, key) pairs in sorted; it is 0 until getvisible has found something.
    */
   private int numvisible = 0;

   /**
    * Written into source unchanged, so it must already be in the packed 6-bit-field format and
    * below 262144 for the table lookups.
    */
   private int fillcolor = 0;
   private MemoryImageSource memi;
   private Image screenimage;
   /**
    * 2048x256 texels in the packed format, row-major; the span routines index it with 11 column
    * bits and 8 row bits.
    */
   private int texture[];
   /**
    * source is the working frame in packed format, dest its 24-bit copy shared with memi, addtab
    * clamps each field of a packed value to 31, and convtab maps a packed value to RGB.
    */
   private int source[], dest[], addtab[], convtab[];

   // edge interpolation state shared with the span drawers
   float sleft, tleft, uleft, vleft, zleft;
   /**
    * Per-row steps of the left-edge values: s and t are environment coordinates used only by
    * drawsegment_d, u and v texture coordinates, and in the perspective path u, v and z hold u/z,
    * v/z and 1/z.
    */
   float sleftadd, tleftadd, uleftadd, vleftadd, zleftadd;
   /**
    * Per-pixel steps along a span in the 11-fraction-bit texture units; the perspective routines
    * overwrite iuadd and ivadd for every 16-pixel block.
    */
   private volatile int isadd, itadd, iuadd, ivadd;
   /**
    * Per-pixel steps of u/z, v/z and 1/z along a span, constant over one perspective triangle.
    */
   private float polyuadd, polyvadd, polyzadd;

   /**
    * Must run before any other method; numpolys caps the total number of polygons getvisible may
    * accept in one frame, since every accepted polygon takes two slots in sortbuffer1.
    */
   public void init(int width, int height, int numpolys, Applet parent)
   {
      xsize = width;
      ysize = height;
      screensize = xsize*ysize;

      dest = new int[screensize];
      source = new int[screensize];
      DirectColorModel dcm = new DirectColorModel(24, 0xFF<<16, 0xFF<<8, 0xFF);
      memi = new MemoryImageSource(xsize, ysize, dcm, dest, 0, xsize);
      // Animated mode lets each newPixels call in rasterize push the current contents of dest to
      // the Image, and full-buffer updates match rasterize rewriting every pixel.
      memi.setAnimated(true);
      memi.setFullBufferUpdates(true);
      screenimage = parent.createImage(memi);

      // pixels are stored as three 6-bit channels holding 5-bit values, so two
      // pixels can be added without overflowing into the next channel
      addtab = new int[262144];
      convtab = new int[262144];
      // Covers every 18-bit packed value and clamps each 6-bit field to 31; for example i = 0x2A
      // (blue 42) gives addtab 0x1F and a blue byte of 0xF8.
      for (int i = 0; i < 262144; i++)
      {
         int b = (i&0x0000003F);
         if (b > 0x0000001F) b = 0x0000001F;
         int g = (i&0x00000FC0);
         if (g > 0x000007C0) g = 0x000007C0;
         int r = (i&0x0003F000);
         if (r > 0x0001F000) r = 0x0001F000;
         addtab[i] = r | g | b;
         // Blue at bits 0-4 moves to 3-7, green at bits 6-10 to 11-15 and red at bits 12-16 to
         // 19-23, so field value 31 becomes byte 0xF8; packed white 0x1F7DF maps to 0xFFF8F8F8.
         convtab[i] = (b<<3) | (g<<5) | (r<<7) | 0xFF000000;
      }
      sortbuffer1 = new int[numpolys*2];
      sortbuffer2 = new int[numpolys*2];
      sortbuffer3 = new int[numpolys*2];
      sortbuffer4 = new int[numpolys*2];
   }

   /**
    * The value is stored as-is and copied into source by clear, so it has to be a packed colour,
    * not an RGB int.
    */
   public void setFillColor(int c)
   {
      fillcolor = c;
   }

   /**
    * Resets the working frame to the fill colour; without it pixels left from the previous frame
    * show through, and additive spans add onto them.
    */
   public void clear()
   {
      int fill = fillcolor;
      for (int i = 0; i < screensize; i++)
         source[i] = fill;
   }

   /**
    * Converts every packed pixel through convtab into dest and signals the MemoryImageSource; the
    * same Image object is returned every frame with its contents replaced.
    */
   public Image rasterize()
   {
      for (int i = 0; i < screensize; i++)
         dest[i] = convtab[source[i]];
      memi.newPixels(0, 0, xsize, ysize, true);
      return screenimage;
   }

   /**
    * The texture size is fixed at 2048x256 whatever the image's own size, matching the column and
    * row masks the span routines apply.
    */
   public void settexturecache(Image texturecache)
   {
      // These locals hide the screen-size fields inside this method; they are the texture
      // dimensions.
      int xsize = 2048, ysize = 256;
      int pixels[] = new int[xsize*ysize];
      PixelGrabber pg = new PixelGrabber(texturecache, 0, 0, xsize, ysize, pixels, 0, xsize);
      // If the grab is interrupted or aborted only a message is printed, and the conversion still
      // runs over whatever the array holds.
      try { pg.grabPixels(); }
      catch (InterruptedException e)
      { System.err.println("interrupted waiting for pixels!"); }
      if ((pg.getStatus() & ImageObserver.ABORT) != 0)
         System.err.println("image fetch aborted or errored");

      // Keeps the top 5 bits of each colour byte and drops alpha; for example 0xFF808080 gives
      // blue 0x80>>3 = 16, green 16<<6 = 0x400 and red 16<<12 = 0x10000, packed 0x10410.
      for (int i = 0; i < xsize*ysize; i++)
         pixels[i] = ((pixels[i]&0x000000FF)>>3) +
                     ((pixels[i]&0x0000FF00)>>11<<6) +
                     ((pixels[i]&0x00FF0000)>>19<<12);

      // The converted array becomes the texture directly, replacing any earlier one.
      texture = pixels;
   }

   /**
    * Produces the draw list for drawpolygons: every polygon of every visible object is
    * depth-tested and, unless its surface is two-sided, backface-culled, and survivors are stored
    * as (offset, key) pairs and radix-sorted by key.
    */
   public void getvisible(Vector objects, Vector surfaces)
   {
      sumeaobject object;
      // Copied into an array so polys[p + 3] can index surfaces directly.
      sumeasurface surface[] = new sumeasurface[surfaces.size()];
      int objects_size = objects.size(), numpolys, objbits, a, b, c, p, surf;
      int numsurfs = surface.length;
      float minx, miny, depth;

      for (int i = 0; i < numsurfs; i++)
         surface[i] = (sumeasurface)surfaces.elementAt(i);

      int numpolysfound = 0;
      for (int o = 0; o < objects_size; o++)
      {
         object = (sumeaobject)objects.elementAt(o);
         if (object.visible)
         {
            int polys[] = object.polys;
            float projizedcoord[] = object.projized;

            // The object index sits above the 16 sorted bits, so it rides along in the key without
            // affecting order and drawpolygons recovers it with a right shift.
            objbits = o << sortbits;

            // Each polygon takes 8 ints: entries 0-2 are vertex offsets into projized, entry 3 a
            // surface index, and entries 4-6 offsets into envcrd, read in drawpolygons.
            numpolys = object.numpolys*8;
            for (p = 0; p < numpolys; p += 8)
            {
               a = polys[p];
               b = polys[p + 1];
               c = polys[p + 2];
               surf = polys[p + 3];

               // The third projected coordinate of each vertex is its depth; the polygon's depth
               // is the mean of its three vertices.
               depth = (projizedcoord[a + 2] +
                        projizedcoord[b + 2] +
                        projizedcoord[c + 2])/3;
               // Polygons with mean depth outside (0, sortmax] are dropped, which also keeps
               // sortmax - depth within 0..32766.
               if ((0 < depth) && (depth <= sortmax))
               {
                  // backfacecull the poly if it is not two-sided
                  minx = projizedcoord[a++];
                  // a was post-incremented on the line above, so this reads the vertex's second
                  // coordinate; a is not used again for this polygon.
                  miny = projizedcoord[a];
                  // The two sides are the 2D cross product of (c - a) and (b - a) in the first two
                  // projected coordinates; only one winding passes the strict test, so the other
                  // winding and zero-area triangles are dropped unless tp marks the surface
                  // two-sided.
                  if (surface[surf].tp || (
                      (projizedcoord[c + 1] - miny) * (projizedcoord[b] - minx) <
                      (projizedcoord[b + 1] - miny) * (projizedcoord[c] - minx)))
                  {
                     // No bounds check here: more accepted polygons in one frame than the numpolys
                     // given to init overflows sortbuffer1.
                     sortbuffer1[numpolysfound++] = p;
                     // Inverting depth makes an ascending sort put the largest depth first: depth
                     // 100 gives 32667 and depth 30000 gives 2767, so the depth-30000 polygon is
                     // drawn earlier; the cast truncates the fraction.
                     sortbuffer1[numpolysfound++] = (int)(sortmax - depth) + objbits;
                  }
               }
            }
         }
      }

      // Two ints per polygon, so the pair count is half the slots filled.
      numvisible = numpolysfound >> 1;
      if (numvisible != 0)
      {
         // sort array containing polygons by depth (using a LSD radix sort)
         int n1 = numpolysfound;  // number of elements in sortbuffer1 to be sorted (not size!)
         int n2 = 0;              // number of elements in sortbuffer2 to be sorted
         int newbuffer1[] = sortbuffer1;
         int newbuffer2[] = sortbuffer2;
         int newbuffer3[] = sortbuffer3;
         int newbuffer4[] = sortbuffer4;

         // One stable pass per key bit from least significant up, with mask doubling each time;
         // the current order is buffer1's pairs followed by buffer2's, and each pass sends keys
         // with the bit clear to buffer3 and set to buffer4, preserving relative order.
         for (int shift = 0, mask = 1; shift < sortbits; shift++, mask += mask)
         {
            int n3 = 0, n4 = 0;

            // i steps over the key slots at odd indices and moves each key together with its
            // polygon offset at i - 1.
            for (int i = 1; i < n1; i += 2)
               if ((newbuffer1[i] & mask) == 0x0)
               {
                  newbuffer3[n3++] = newbuffer1[i - 1];
                  newbuffer3[n3++] = newbuffer1[i];
               }
               else
               {
                  newbuffer4[n4++] = newbuffer1[i - 1];
                  newbuffer4[n4++] = newbuffer1[i];
               }
            // buffer2 holds the keys whose previous bit was set, which come after buffer1's in the
            // current order, so they are partitioned second to keep the sort stable.
            for (int i = 1; i < n2; i += 2)
               if ((newbuffer2[i] & mask) == 0x0)
               {
                  newbuffer3[n3++] = newbuffer2[i - 1];
                  newbuffer3[n3++] = newbuffer2[i];
               }
               else
               {
                  newbuffer4[n4++] = newbuffer2[i - 1];
                  newbuffer4[n4++] = newbuffer2[i];
               }
            n1 = n3;
            n2 = n4;
            // Swapping references makes the new partitions the next pass's input without copying;
            // the emptied buffers become the next outputs.
            int swap[] = newbuffer1;
            newbuffer1 = newbuffer3;
            newbuffer3 = swap;
            swap = newbuffer2;
            newbuffer2 = newbuffer4;
            newbuffer4 = swap;
         }

         // Keys never set bit 15, so the final pass puts every pair in newbuffer1 and newbuffer2
         // is empty; sorted may end up being any of the four buffers.
         sorted = newbuffer1;
      }
   }

   /**
    * Draws the pairs in sorted order; objects must be the same vector given to getvisible because
    * the stored object index is used directly as a position in it.
    */
   public void drawpolygons(Vector objects, Vector surfaces)
   {
      sumeaobject o, object[] = new sumeaobject[objects.size()];
      sumeasurface surface[] = new sumeasurface[surfaces.size()];
      int a, b, c, p, objnum, surftype;
      int ia, ja, ka, la, lb, lc, xa, xb, xc, ya, yb, yc;
      int numsurfs = surface.length, visible;
      boolean tp;
      float pa, pb, pc, uoa, vva, uob, vvb, uoc, vvc, rowa, rowb, rowc;

      for (int i = 0; i < objects.size(); i++)
         object[i] = (sumeaobject)objects.elementAt(i);
      for (int i = 0; i < numsurfs; i++)
         surface[i] = (sumeasurface)surfaces.elementAt(i);

      // Number of ints to walk in sorted, two per polygon.
      visible = numvisible << 1;
      for (int p2 = 0; p2 < visible; p2 += 2)
      {
         p = sorted[p2];
         // Shifting the key right by sortbits drops the inverted depth and leaves the object
         // index.
         objnum = sorted[p2 + 1] >> sortbits;
         o = object[objnum];

         final int polys[] = o.polys;
         // texcrd is indexed with the same polygon offset p as polys, holding u, v for vertices a,
         // b and c at p to p + 5; envcrd is indexed by the offsets stored in polys[p + 4] to
         // polys[p + 6].
         final float texcrd[] = o.texcrd;
         final float envcrd[] = o.envcrd;
         final float projized[] = o.projized;

         a = polys[p];
         b = polys[p + 1];
         c = polys[p + 2];
         surftype = surface[polys[p + 3]].surftype;
         tp = surface[polys[p + 3]].tp;

         // Despite the names these hold each vertex's first projected coordinate, which the rest
         // of the method treats as the row.
         final float zza = projized[a];
         final float zzb = projized[b];
         final float zzc = projized[c];

         // order the vertices by their first projected coordinate (the scanline)
         if (zza < zzb)
            if (zzc < zzb)
               if (zzc < zza)
               {
                  // Example: zza = 5, zzb = 9, zzc = 2 reaches here and orders c, a, b, so the top
                  // vertex takes its u, v from p + 4 and the bottom vertex from p + 2.
                  ia = 2;ja = 0;ka = 1;
                  uoa = texcrd[p + 4];vva = texcrd[p + 5];
                  uob = texcrd[p];vvb = texcrd[p + 1];
                  uoc = texcrd[p + 2];vvc = texcrd[p + 3];
               }
               else
               {
                  ia = 0;ja = 2;ka = 1;
                  uoa = texcrd[p];vva = texcrd[p + 1];
                  uob = texcrd[p + 4];vvb = texcrd[p + 5];
                  uoc = texcrd[p + 2];vvc = texcrd[p + 3];
               }
            else
            {
               ia = 0;ja = 1;ka = 2;
               uoa = texcrd[p];vva = texcrd[p + 1];
               uob = texcrd[p + 2];vvb = texcrd[p + 3];
               uoc = texcrd[p + 4];vvc = texcrd[p + 5];
            } 
         else if (zzc > zzb)
            if (zzc < zza)
            {
               ia = 1;ja = 2;ka = 0;
               uoa = texcrd[p + 2];vva = texcrd[p + 3];
               uob = texcrd[p + 4];vvb = texcrd[p + 5];
               uoc = texcrd[p];vvc = texcrd[p + 1];
            }
            else
            {
               ia = 1;ja = 0;ka = 2;
               uoa = texcrd[p + 2];vva = texcrd[p + 3];
               uob = texcrd[p];vvb = texcrd[p + 1];
               uoc = texcrd[p + 4];vvc = texcrd[p + 5];
            }
         else
         {
            // Reached when zzc <= zzb <= zza, giving the order c, b, a.
            ia = 2;ja = 1;ka = 0;
            uoa = texcrd[p + 4];vva = texcrd[p + 5];
            uob = texcrd[p + 2];vvb = texcrd[p + 3];
            uoc = texcrd[p];vvc = texcrd[p + 1];
         }

         // ia, ja and ka are the polygon-slot indices of the top, middle and bottom vertex; they
         // are reused below to pick matching environment offsets.
         la = polys[p + ia];
         lb = polys[p + ja];
         lc = polys[p + ka];
         // One past a vertex offset is its column coordinate and two past is its depth.
         xa = la + 1;xb = lb + 1;xc = lc + 1;

         rowa = projized[la];
         rowb = projized[lb];
         rowc = projized[lc];
         // (int)(row + 1) is the first whole row below the vertex for positive rows: 2.3 and 2.0
         // both give 3; the upper half draws rows ya to yb - 1 and the lower half yb to yc - 1.
         ya = (int)(rowa + 1.0f);
         yb = (int)(rowb + 1.0f);
         yc = (int)(rowc + 1.0f);
         // Clamps the scanline range to the screen; yb is clamped both ways because it ends the
         // upper half and starts the lower one.
         if (ya < 0) ya = 0;
         if (yb < 0) yb = 0;
         if (yb > ysize) yb = ysize;
         if (yc > ysize) yc = ysize;

         // Each surface type is tested for equality, so a polygon whose surftype equals none of
         // the four tested values is not drawn.
         if (surftype == TX_AFFINE)
         {
            float height = rowc - rowa;
            // A triangle whose top and bottom rows coincide has no height, and skipping it avoids
            // dividing by zero in the slopes.
            if (height > 0)
            {
               pa = projized[xa];
               pb = projized[xb];
               pc = projized[xc];

               // find deltas
               float acdx = pc - pa;
               float acslope = acdx / height;
               float abheight = rowb - rowa;
               float abfrac = abheight / height;
               // Signed horizontal distance at vertex b's row from b to the long edge a-c; for a
               // at (row 0, col 0), b at (5, 10), c at (10, 0) this is 0.5 * 0 + 0 - 10 = -10.
               float width = abfrac * acdx + pa - pb;
               float abu = uob - uoa;
               float abv = vvb - vva;
               float acu = uoc - uoa;
               float acv = vvc - vva;
               // Affine mapping makes the per-pixel step the same on every row, so it is found
               // once from the span through vertex b; continuing the example with u = 0, 20480, 0
               // gives (0 - 20480) / -10 = 2048, one texel per pixel.
               iuadd = (int)((abfrac * acu - abu) / width);
               ivadd = (int)((abfrac * acv - abv) / width);
               // Upper half, between the top and middle rows; skipped when no whole row falls
               // between them.
               if (yb - ya > 0)
               {
                  float abdx = pb - pa;
                  float abslope = abdx / abheight;
                  // dy is the distance from the exact top row to the first drawn row, used to
                  // prestep both edge positions and the left-edge texture coordinates onto that
                  // row.
                  float dy = ya - rowa;
                  float abx = dy * abdx / abheight + pa;
                  float acx = dy * acdx / height + pa;
                  // Rows increase downward from the top vertex, so the edge with the smaller slope
                  // is the left one; only the left edge carries texture coordinates into the span
                  // routine.
                  if (acslope > abslope)
                  {
                     uleftadd = abu / abheight;
                     vleftadd = abv / abheight;
                     uleft = dy * uleftadd + uoa;
                     vleft = dy * vleftadd + vva;
                     // Two-sided surfaces are drawn additively onto the existing pixels instead of
                     // replacing them.
                     if (!tp)
                        drawsegment_s(ya, yb, abx, acx, abslope, acslope);
                     else
                        drawsegment_tp(ya, yb, abx, acx, abslope, acslope);
                  }
                  else
                  {
                     uleftadd = acu / height;
                     vleftadd = acv / height;
                     uleft = dy * uleftadd + uoa;
                     vleft = dy * vleftadd + vva;
                     if (!tp)
                        drawsegment_s(ya, yb, acx, abx, acslope, abslope);
                     else
                        drawsegment_tp(ya, yb, acx, abx, acslope, abslope);
                  }
               }
               // Lower half, between the middle and bottom rows; the edge state is rebuilt from
               // vertex values instead of continuing from where the upper half left it.
               if (yc - yb > 0)
               {
                  float bcdx = pc - pb;
                  float bcheight = rowc - rowb;
                  float bcslope = bcdx / bcheight;
                  float dyb = yb - rowb;
                  float dya = yb - rowa;
                  float bcx = dyb * bcdx / bcheight + pb;
                  float acx = dya * acdx / height + pa;
                  // Edges converge on the bottom vertex, so here the left edge is the one with the
                  // larger slope.
                  if (acslope < bcslope)
                  {
                     float bcu = uoc - uob;
                     float bcv = vvc - vvb;
                     uleftadd = bcu / bcheight;
                     vleftadd = bcv / bcheight;
                     uleft = dyb * uleftadd + uob;
                     vleft = dyb * vleftadd + vvb;
                     if (!tp)
                        drawsegment_s(yb, yc, bcx, acx, bcslope, acslope);
                     else
                        drawsegment_tp(yb, yc, bcx, acx, bcslope, acslope);
                  }
                  else
                  {
                     uleftadd = acu / height;
                     vleftadd = acv / height;
                     // With the long edge on the left, texture coordinates are stepped from vertex
                     // a by dya rows to reach row yb.
                     uleft = dya * uleftadd + uoa;
                     vleft = dya * vleftadd + vva;
                     if (!tp)
                        drawsegment_s(yb, yc, acx, bcx, acslope, bcslope);
                     else
                        drawsegment_tp(yb, yc, acx, bcx, acslope, bcslope);
                  }
               }
            }
         }

         // Same setup as the affine branch, but with environment coordinates replacing the texture
         // coordinates loaded above.
         if (surftype == SH_SMTH)
         {
            float height = rowc - rowa;
            if (height > 0)
            {
               pa = projized[xa];
               pb = projized[xb];
               pc = projized[xc];

               // use the environment coordinates instead of the texture coordinates
               float envoffset = surface[polys[p + 3]].envoffset;
               // Using the same ia, ja, ka keeps environment coordinates attached to the
               // row-sorted vertices.
               int ea = polys[p + 4 + ia];
               int eb = polys[p + 4 + ja];
               int ec = polys[p + 4 + ka];
               uoa = envcrd[ea] + envoffset;
               vva = envcrd[ea + 1];
               uob = envcrd[eb] + envoffset;
               vvb = envcrd[eb + 1];
               uoc = envcrd[ec] + envoffset;
               vvc = envcrd[ec + 1];

               // find deltas
               float acdx = pc - pa;
               float acslope = acdx / height;
               float abheight = rowb - rowa;
               float abfrac = abheight / height;
               float width = abfrac * acdx + pa - pb;
               float abu = uob - uoa;
               float abv = vvb - vva;
               float acu = uoc - uoa;
               float acv = vvc - vva;
               iuadd = (int)((abfrac * acu - abu) / width);
               ivadd = (int)((abfrac * acv - abv) / width);
               if (yb - ya > 0)
               {
                  float abdx = pb - pa;
                  float abslope = abdx / abheight;
                  float dy = ya - rowa;
                  float abx = dy * abdx / abheight + pa;
                  float acx = dy * acdx / height + pa;
                  if (acslope > abslope)
                  {
                     uleftadd = abu / abheight;
                     vleftadd = abv / abheight;
                     uleft = dy * uleftadd + uoa;
                     vleft = dy * vleftadd + vva;
                     if (!tp)
                        drawsegment_s(ya, yb, abx, acx, abslope, acslope);
                     else
                        drawsegment_tp(ya, yb, abx, acx, abslope, acslope);
                  }
                  else
                  {
                     uleftadd = acu / height;
                     vleftadd = acv / height;
                     uleft = dy * uleftadd + uoa;
                     vleft = dy * vleftadd + vva;
                     if (!tp)
                        drawsegment_s(ya, yb, acx, abx, acslope, abslope);
                     else
                        drawsegment_tp(ya, yb, acx, abx, acslope, abslope);
                  }
               }
               if (yc - yb > 0)
               {
                  float bcdx = pc - pb;
                  float bcheight = rowc - rowb;
                  float bcslope = bcdx / bcheight;
                  float dyb = yb - rowb;
                  float dya = yb - rowa;
                  float bcx = dyb * bcdx / bcheight + pb;
                  float acx = dya * acdx / height + pa;
                  if (acslope < bcslope)
                  {
                     float bcu = uoc - uob;
                     float bcv = vvc - vvb;
                     uleftadd = bcu / bcheight;
                     vleftadd = bcv / bcheight;
                     uleft = dyb * uleftadd + uob;
                     vleft = dyb * vleftadd + vvb;
                     if (!tp)
                        drawsegment_s(yb, yc, bcx, acx, bcslope, acslope);
                     else
                        drawsegment_tp(yb, yc, bcx, acx, bcslope, acslope);
                  }
                  else
                  {
                     uleftadd = acu / height;
                     vleftadd = acv / height;
                     uleft = dya * uleftadd + uoa;
                     vleft = dya * vleftadd + vva;
                     if (!tp)
                        drawsegment_s(yb, yc, acx, bcx, acslope, bcslope);
                     else
                        drawsegment_tp(yb, yc, acx, bcx, acslope, bcslope);
                  }
               }
            }
         }

         // Same triangle walk as the affine branch, but u/z, v/z and 1/z vary linearly in screen
         // space, so those are interpolated and divided back per 16-pixel block.
         if (surftype == TX_PERSPECTIVE)
         {
            float height = rowc - rowa;
            if (height > 0)
            {
               pa = projized[xa];
               // Depth is the third coordinate of each vertex, read two past the vertex offset.
               float za = projized[xa + 1];
               pb = projized[xb];
               float zb = projized[xb + 1];
               pc = projized[xc];
               float zc = projized[xc + 1];

               // find deltas
               float acdx = pc - pa;
               float acslope = acdx / height;
               float abheight = rowb - rowa;
               float abfrac = abheight / height;
               float width = abfrac * acdx + pa - pb;

               // interpolate u/z, v/z and 1/z for perspective correction
               uoa /= za;
               vva /= za;
               uob /= zb;
               vvb /= zb;
               uoc /= zc;
               vvc /= zc;
               float iza = 1.0f / za;
               float izb = 1.0f / zb;
               float izc = 1.0f / zc;
               float abu = uob - uoa;
               float abv = vvb - vva;
               float abz = izb - iza;
               float acu = uoc - uoa;
               float acv = vvc - vva;
               float acz = izc - iza;
               // Kept as floats, since steps of u/z and 1/z would be lost if truncated to int the
               // way the affine steps are.
               polyuadd = (abfrac * acu - abu) / width;
               polyvadd = (abfrac * acv - abv) / width;
               polyzadd = (abfrac * acz - abz) / width;
               if (yb - ya > 0)
               {
                  float abdx = pb - pa;
                  float abslope = abdx / abheight;
                  float dy = ya - rowa;
                  float abx = dy * abdx / abheight + pa;
                  float acx = dy * acdx / height + pa;
                  if (acslope > abslope)
                  {
                     uleftadd = abu / abheight;
                     vleftadd = abv / abheight;
                     // zleft and zleftadd carry 1/z, which drawsegment_p divides into u/z and v/z
                     // to get u and v.
                     zleftadd = abz / abheight;
                     uleft = dy * uleftadd + uoa;
                     vleft = dy * vleftadd + vva;
                     zleft = dy * zleftadd + iza;
                     if (!tp)
                        drawsegment_p(ya, yb, abx, acx, abslope, acslope);
                     else
                        drawsegment_tpp(ya, yb, abx, acx, abslope, acslope);
                  }
                  else
                  {
                     uleftadd = acu / height;
                     vleftadd = acv / height;
                     zleftadd = acz / height;
                     uleft = dy * uleftadd + uoa;
                     vleft = dy * vleftadd + vva;
                     zleft = dy * zleftadd + iza;
                     if (!tp)
                        drawsegment_p(ya, yb, acx, abx, acslope, abslope);
                     else
                        drawsegment_tpp(ya, yb, acx, abx, acslope, abslope);
                  }
               }
               if (yc - yb > 0)
               {
                  float bcdx = pc - pb;
                  float bcheight = rowc - rowb;
                  float bcslope = bcdx / bcheight;
                  float dyb = yb - rowb;
                  float dya = yb - rowa;
                  float bcx = dyb * bcdx / bcheight + pb;
                  float acx = dya * acdx / height + pa;
                  if (acslope < bcslope)
                  {
                     float bcu = uoc - uob;
                     float bcv = vvc - vvb;
                     float bcz = izc - izb;
                     uleftadd = bcu / bcheight;
                     vleftadd = bcv / bcheight;
                     zleftadd = bcz / bcheight;
                     uleft = dyb * uleftadd + uob;
                     vleft = dyb * vleftadd + vvb;
                     zleft = dyb * zleftadd + izb;
                     if (!tp)
                        drawsegment_p(yb, yc, bcx, acx, bcslope, acslope);
                     else
                        drawsegment_tpp(yb, yc, bcx, acx, bcslope, acslope);
                  }
                  else
                  {
                     uleftadd = acu / height;
                     vleftadd = acv / height;
                     zleftadd = acz / height;
                     uleft = dya * uleftadd + uoa;
                     vleft = dya * vleftadd + vva;
                     zleft = dya * zleftadd + iza;
                     if (!tp)
                        drawsegment_p(yb, yc, acx, bcx, acslope, bcslope);
                     else
                        drawsegment_tpp(yb, yc, acx, bcx, acslope, bcslope);
                  }
               }
            }
         }

         // Texture and environment layers together: both coordinate sets are interpolated at once
         // and drawsegment_d adds the two texels.
         if (surftype == (SH_SMTH|TX_AFFINE))
         {
            float height = rowc - rowa;
            if (height > 0)
            {
               pa = projized[xa];
               pb = projized[xb];
               pc = projized[xc];

               // environment coordinates in addition to the texture coordinates
               float envoffset = surface[polys[p + 3]].envoffset;
               int ea = polys[p + 4 + ia];
               int eb = polys[p + 4 + ja];
               int ec = polys[p + 4 + ka];
               float sa = envcrd[ea] + envoffset;
               float ta = envcrd[ea + 1];
               float sb = envcrd[eb] + envoffset;
               float tb = envcrd[eb + 1];
               float sc = envcrd[ec] + envoffset;
               float tc = envcrd[ec + 1];

               // find deltas
               float acdx = pc - pa;
               float acslope = acdx / height;
               float abheight = rowb - rowa;
               float abfrac = abheight / height;
               float width = abfrac * acdx + pa - pb;
               float abs = sb - sa;
               float abt = tb - ta;
               float abu = uob - uoa;
               float abv = vvb - vva;
               float acs = sc - sa;
               float act = tc - ta;
               float acu = uoc - uoa;
               float acv = vvc - vva;
               // All four per-pixel steps are constant across the triangle, found from the span
               // through vertex b as in the affine case.
               isadd = (int)((abfrac * acs - abs) / width);
               itadd = (int)((abfrac * act - abt) / width);
               iuadd = (int)((abfrac * acu - abu) / width);
               ivadd = (int)((abfrac * acv - abv) / width);
               if (yb - ya > 0)
               {
                  float abdx = pb - pa;
                  float abslope = abdx / abheight;
                  float dy = ya - rowa;
                  float abx = dy * abdx / abheight + pa;
                  float acx = dy * acdx / height + pa;
                  if (acslope > abslope)
                  {
                     sleftadd = abs / abheight;
                     tleftadd = abt / abheight;
                     uleftadd = abu / abheight;
                     vleftadd = abv / abheight;
                     sleft = dy * sleftadd + sa;
                     tleft = dy * tleftadd + ta;
                     uleft = dy * uleftadd + uoa;
                     vleft = dy * vleftadd + vva;
                     // drawsegment_d is used whatever tp says, so for this surface type the
                     // two-sided flag only affects culling in getvisible.
                     drawsegment_d(ya, yb, abx, acx, abslope, acslope);
                  }
                  else
                  {
                     sleftadd = acs / height;
                     tleftadd = act / height;
                     uleftadd = acu / height;
                     vleftadd = acv / height;
                     sleft = dy * sleftadd + sa;
                     tleft = dy * tleftadd + ta;
                     uleft = dy * uleftadd + uoa;
                     vleft = dy * vleftadd + vva;
                     drawsegment_d(ya, yb, acx, abx, acslope, abslope);
                  }
               }
               if (yc - yb > 0)
               {
                  float bcdx = pc - pb;
                  float bcheight = rowc - rowb;
                  float bcslope = bcdx / bcheight;
                  float dyb = yb - rowb;
                  float dya = yb - rowa;
                  float bcx = dyb * bcdx / bcheight + pb;
                  float acx = dya * acdx / height + pa;
                  if (acslope < bcslope)
                  {
                     float bcs = sc - sb;
                     float bct = tc - tb;
                     float bcu = uoc - uob;
                     float bcv = vvc - vvb;
                     sleftadd = bcs / bcheight;
                     tleftadd = bct / bcheight;
                     uleftadd = bcu / bcheight;
                     vleftadd = bcv / bcheight;
                     sleft = dyb * sleftadd + sb;
                     tleft = dyb * tleftadd + tb;
                     uleft = dyb * uleftadd + uob;
                     vleft = dyb * vleftadd + vvb;
                     drawsegment_d(yb, yc, bcx, acx, bcslope, acslope);
                  }
                  else
                  {
                     sleftadd = acs / height;
                     tleftadd = act / height;
                     uleftadd = acu / height;
                     vleftadd = acv / height;
                     sleft = dya * sleftadd + sa;
                     tleft = dya * tleftadd + ta;
                     uleft = dya * uleftadd + uoa;
                     vleft = dya * vleftadd + vva;
                     drawsegment_d(yb, yc, acx, bcx, acslope, bcslope);
                  }
               }
            }
         }
      }
   }

   // affine textured spans
   private void drawsegment_s(int ystart, int yend, float xleft, float xright, float xleftadd, float xrightadd)
   {
      // One iteration per row from ystart to yend - 1; offset is the index of the row's first
      // pixel in source.
      for (int offset = ystart*xsize; offset < yend*xsize; offset += xsize)
      {
         // Pixels whose column is past the edge are covered: xleft = 3.4 gives x1 = 4 and a
         // prestep of 0.6; the span ends before x2, and nothing is drawn when x1 >= x2.
         int x1 = (int)xleft + 1;
         int x2 = (int)xright + 1;
         if (x1 < 0) x1 = 0;
         if (x2 > xsize) x2 = xsize;
         float subpixel = x1 - xleft;
         // Presteps the left-edge texture coordinates to the first pixel's column.
         int u = (int)(uleft + iuadd*subpixel);
         int v = (int)(vleft + ivadd*subpixel);
         int start = x1 + offset;
         int end = x2 + offset;
         for (int pos = start; pos < end; pos++)
         {
            // u and v carry 11 fraction bits: bits 11-21 of u pick one of 2048 columns and bits
            // 11-18 of v, left in place, equal row * 2048; u = v = 0x1800 reads texel 3 * 2048 +
            // 3, and both wrap.
            source[pos] = texture[(v & 0x7f800) + ((u & 0x3ff800) >> 11)];
            u += iuadd;
            v += ivadd;
         }
         // Moves both edges and the left-edge texture coordinates down one row for the next span.
         xleft += xleftadd;
         xright += xrightadd;
         uleft += uleftadd;
         vleft += vleftadd;
      }
   }

   // affine spans summing a texture texel and an environment texel
   private void drawsegment_d(int ystart, int yend, float xleft, float xright, float xleftadd, float xrightadd)
   {
      for (int offset = ystart*xsize; offset < yend*xsize; offset += xsize)
      {
         int x1 = (int)xleft + 1;
         int x2 = (int)xright + 1;
         if (x1 < 0) x1 = 0;
         if (x2 > xsize) x2 = xsize;
         float subpixel = x1 - xleft;
         // The environment coordinates are prestepped the same way as u and v.
         int s = (int)(sleft + isadd*subpixel);
         int t = (int)(tleft + itadd*subpixel);
         int u = (int)(uleft + iuadd*subpixel);
         int v = (int)(vleft + ivadd*subpixel);
         int start = x1 + offset;
         int end = x2 + offset;
         for (int pos = start; pos < end; pos++)
         {
            // Each packed field of a texel is at most 31, so the sum is at most 62 and fits its
            // 6-bit field without carrying; convtab clamps it to 31 when rasterizing.
            source[pos] = texture[(t & 0x7f800) + ((s & 0x3ff800) >> 11)]
                        + texture[(v & 0x7f800) + ((u & 0x3ff800) >> 11)];
            s += isadd;
            t += itadd;
            u += iuadd;
            v += ivadd;
         }
         xleft += xleftadd;
         xright += xrightadd;
         sleft += sleftadd;
         tleft += tleftadd;
         uleft += uleftadd;
         vleft += vleftadd;
      }
   }

   // perspective corrected spans, exact every 16 pixels and linear in between
   private void drawsegment_p(int ystart, int yend, float xleft, float xright, float xleftadd, float xrightadd)
   {
      // Steps covering one 16-pixel block, used to find the exact coordinates at each block's end.
      float uadd16 = polyuadd*16.0f;
      float vadd16 = polyvadd*16.0f;
      float zadd16 = polyzadd*16.0f;
      for (int offset = ystart*xsize; offset < yend*xsize; offset += xsize)
      {
         int x1 = (int)xleft + 1;
         int x2 = (int)xright + 1;
         if (x1 < 0) x1 = 0;
         if (x2 > xsize) x2 = xsize;
         float subpixel = x1 - xleft;
         float udivz = polyuadd*subpixel + uleft;
         float vdivz = polyvadd*subpixel + vleft;
         float invz = polyzadd*subpixel + zleft;
         // Exact texture coordinates at the first pixel, from u/z and v/z divided by 1/z.
         int u = (int)(udivz/invz);
         int v = (int)(vdivz/invz);
         int end = x2 + offset;
         // Each block divides only once, at its end, and steps linearly inside it.
         for (int pos = x1 + offset; pos < end; pos += 16)
         {
            udivz += uadd16;
            vdivz += vadd16;
            invz += zadd16;
            // The shift divides by 16 rounding down, so after 16 steps u lands within 15 units of
            // the exact value and the error does not build up across blocks; going from u = 0 to
            // 32768 gives a step of 2048.
            iuadd = ((int)(udivz/invz) - u) >> 4;
            ivadd = ((int)(vdivz/invz) - v) >> 4;
            // The last block of a row may be shorter than 16 pixels; its step still spans a full
            // 16 pixels, so it remains the right slope.
            int run = end - pos;
            if (run > 16) run = 16;
            for (int i = pos; i < pos + run; i++)
            {
               source[i] = texture[(v & 0x7f800) + ((u & 0x3ff800) >> 11)];
               u += iuadd;
               v += ivadd;
            }
         }
         // Advances the edges and the left-edge u/z, v/z and 1/z to the next row.
         xleft += xleftadd;
         xright += xrightadd;
         uleft += uleftadd;
         vleft += vleftadd;
         zleft += zleftadd;
      }
   }

   // affine spans added onto the existing pixels (saturated through addtab)
   private void drawsegment_tp(int ystart, int yend, float xleft, float xright, float xleftadd, float xrightadd)
   {
      for (int offset = ystart*xsize; offset < yend*xsize; offset += xsize)
      {
         int x1 = (int)xleft + 1;
         int x2 = (int)xright + 1;
         if (x1 < 0) x1 = 0;
         if (x2 > xsize) x2 = xsize;
         float subpixel = x1 - xleft;
         int u = (int)(uleft + iuadd*subpixel);
         int v = (int)(vleft + ivadd*subpixel);
         int start = x1 + offset;
         int end = x2 + offset;
         for (int pos = start; pos < end; pos++)
         {
            // The existing pixel is clamped to 31 per field before the texel is added, so a field
            // such as 50 left by an earlier sum becomes 31 and the new sum stays below 64; source
            // values must be below 262144 for the lookup.
            source[pos] = addtab[source[pos]] + texture[(v & 0x7f800) + ((u & 0x3ff800) >> 11)];
            u += iuadd;
            v += ivadd;
         }
         xleft += xleftadd;
         xright += xrightadd;
         uleft += uleftadd;
         vleft += vleftadd;
      }
   }

   // perspective corrected spans added onto the existing pixels
   private void drawsegment_tpp(int ystart, int yend, float xleft, float xright, float xleftadd, float xrightadd)
   {
      float uadd16 = polyuadd*16.0f;
      float vadd16 = polyvadd*16.0f;
      float zadd16 = polyzadd*16.0f;
      for (int offset = ystart*xsize; offset < yend*xsize; offset += xsize)
      {
         int x1 = (int)xleft + 1;
         int x2 = (int)xright + 1;
         if (x1 < 0) x1 = 0;
         if (x2 > xsize) x2 = xsize;
         float subpixel = x1 - xleft;
         float udivz = polyuadd*subpixel + uleft;
         float vdivz = polyvadd*subpixel + vleft;
         float invz = polyzadd*subpixel + zleft;
         int u = (int)(udivz/invz);
         int v = (int)(vdivz/invz);
         int end = x2 + offset;
         for (int pos = x1 + offset; pos < end; pos += 16)
         {
            udivz += uadd16;
            vdivz += vadd16;
            invz += zadd16;
            // Same block stepping as drawsegment_p, recomputed exactly at every 16th pixel.
            iuadd = ((int)(udivz/invz) - u) >> 4;
            ivadd = ((int)(vdivz/invz) - v) >> 4;
            int run = end - pos;
            if (run > 16) run = 16;
            for (int i = pos; i < pos + run; i++)
            {
               // Additive like drawsegment_tp: the existing pixel is clamped to 31 per field, then
               // the texel is added.
               source[i] = addtab[source[i]] + texture[(v & 0x7f800) + ((u & 0x3ff800) >> 11)];
               u += iuadd;
               v += ivadd;
            }
         }
         xleft += xleftadd;
         xright += xrightadd;
         uleft += uleftadd;
         vleft += vleftadd;
         zleft += zleftadd;
      }
   }

   /**
    * Accepts the particle list but draws nothing.
    */
   public void drawparticles(Vector particles)
   {
   }
}
