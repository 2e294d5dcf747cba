/*
 * Renders a keyframed 3D scene in software into a 400x200 pixel image. initgraphics loads a
 * 2048x256 texture atlas and builds the colour and flare tables. initscene reads meshes, surfaces,
 * camera keys and the object hierarchy, and remapscene merges every object into shared polygon,
 * texture and projection arrays; all three must run before redraw. Each redraw then moves the
 * camera along its spline, projects all points, depth-sorts the front-facing triangles and
 * rasterises them by surface type into a packed colour buffer. It then adds sprites from object 2
 * and a flare centred on object 1, and converts the result into ARGB pixels.
 */
package com.calronor.engine;

import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipInputStream;

public class sumeaengine {
  private static boolean  debug   = false;

  /**
   * Buffer sizes are taken from these when an instance is created, while the derived sizes below
   * are fixed when the class is initialised.
   */
  public static int    xsize       = 400;
  public static int    ysize       = 200;
  private static int   xsizem1     = xsize - 1;
  private static int   ysizem1     = ysize - 1;
  private static int   xsizep1     = xsize + 1;
  /**
   * Screen centre added after projection: 200 and 100 for the default 400x200 screen.
   */
  private static int   xsized2     = xsize >> 1;
  private static int   ysized2     = ysize >> 1;
  /**
   * Degrees per radian; dividing keyframe angles by it gives the radians that Math.sin and
   * Math.cos expect.
   */
  private static float ja          = 57.29578f;
  /**
   * Multiplies both the mesh coordinates read from the scene file and the interpolated camera
   * position, so both stay in the same units.
   */
  private static float scale       = 2500f;
  /**
   * Projection factor: at a depth of 150, one unit of sideways offset moves a point one pixel on
   * screen.
   */
  private static float fov         = 150;
  /**
   * Negated so that a larger view-space y lands higher on the screen, where row numbers are
   * smaller.
   */
  private static float fovn        = -fov;

  private MemoryImageSource memi;
  private Thread            pth;
  /**
   * ARGB pixels handed to the MemoryImageSource; written only by remap.
   */
  private int[]             dest            = new int[xsize * ysize];
  /**
   * Working colour buffer. Each int packs three 5-bit colour values into 6-bit fields at bits 0, 6
   * and 12, and the spare bit in each field holds the carry when two colours are summed before
   * addtab clamps them.
   */
  private int[]             source          = new int[xsize * ysize];
  /**
   * The 2048x256 atlas, row-major with a stride of 2048; after initgraphics it holds packed
   * colours in the same format as source. Samplers address it with fixed-point coordinates
   * carrying 11 fractional bits.
   */
  private int[]             texture         = new int[512 * 1024];
  /**
   * Depth per pixel. Only env-mapped (surftype 2) spans write it, and only drawparticles reads it.
   */
  private int[]             zbuffer         = new int[xsize * ysize];
  /**
   * Indexed by the sum of two packed colours; clamps each 6-bit field to 31, giving saturating
   * additive blending. Example: fields of 20 and 20 sum to 40 and come back as 31.
   */
  private int[]             addtab          = new int[256 * 1024];
  /**
   * Maps a packed colour to opaque ARGB, moving each 5-bit field back to the top of its byte.
   */
  private int[]             convtab         = new int[256 * 1024];

  /**
   * Objects 1 and 2 have fixed roles at draw time: object 1 supplies the flare position and
   * facing, object 2 the particle points.
   */
  public sumeaobject[]      objects;
  /**
   * Eight ints per triangle after remapscene: three point offsets (point index times 3, valid in
   * both coords and projized), the surface index, three envcrd offsets for the vertex normals, and
   * one slot set to 0.
   */
  private int[]             polys;
  /**
   * Pairs of (polygon offset into polys, depth key), split into two halves that the radix sort
   * alternates between; it needs numpolys * 8 ints.
   */
  private int[]             sorted;

  /**
   * Eight floats per triangle, with u and v for each of the three vertices in the first six, in
   * 11-bit fixed-point texel units.
   */
  private float[]           texcrd;
  /**
   * Two floats per normal, the environment-map s and t, rebuilt every frame by rotatecoords.
   */
  private float[]           envcrd;
  /**
   * Three floats per point: screen y, screen x, then view depth clamped to at least 1.
   */
  private float[]           projized;
  /**
   * Seven floats per camera key. Slot 0 is skipped during interpolation and, for the fourth-last
   * key, supplies the loop length in frames; slots 1 to 6 are x, y, z and three angles in degrees.
   */
  private float[]           keyframes;

  /**
   * Indexed by the surface number stored in polys slot 3.
   */
  private sumeasurface[]    surfaces;

  /**
   * Flag bits read from the scene file: 2 means surfaces follow, 4 keyframes, 8 the object
   * hierarchy.
   */
  private int               status          = 0;
  private int               numkeys         = 0;
  private int               numpolys        = 0;
  private int               numpoints       = 0;
  private int               numvisible      = 0;
  private int               numobjects      = 0;
  private int               numnormals      = 0;
  private int               numsurfaces     = 0;

  /**
   * Advanced by 2 on each sunbeam call, so the flare's lightmap pattern scrolls.
   */
  private int               beamoffset      = 0;
  /**
   * Depth-axis component of object 1's first normal after rotation; the more negative it is, the
   * dimmer sunbeam draws the flare.
   */
  private float             flarefacing     = 0;

  /**
   * When false, parsekeys keeps recomputing the same frame instead of stepping forward.
   */
  public  boolean           advance         = true;
  /**
   * Added to the frame counter before wrapping, shifting where on the camera loop playback is.
   */
  public  int               pathoffset      = 0;

  /**
   * Scratch reference to the array currently being transformed: so.coords, then so.normals.
   */
  private float[]           src;
  /**
   * Values on the current left edge at the current scanline: s and t env coords, u and v texture
   * coords (u/z and v/z for perspective spans) and 1/z. drawpolygons sets them before each segment
   * call, and the segment steps them by the matching add fields once per row.
   */
  float                     sleft, tleft, uleft, vleft, zleft;
  float                     sleftadd, tleftadd, uleftadd, vleftadd, zleftadd;
  /**
   * Per-pixel horizontal steps, truncated to int, for affine, env-mapped and transparent spans;
   * constant over one triangle.
   */
  private int               isadd, itadd, iuadd, ivadd;
  /**
   * Per-pixel float steps of u/z, v/z and 1/z across a perspective triangle.
   */
  private float             polyuadd;
  private float             polyvadd;
  private float             polyzadd;


  /**
   * Camera pose set by parsekeys: position in scene units, angles in radians.
   */
  private float             camx            = 0f;
  private float             camy            = 0f;
  private float             camz            = 0f;
  private float             camh            = 0f;
  private float             camp            = 0f;
  private float             camb            = 0f;
  /**
   * Frame counter, advanced once per parsekeys call while advance is true.
   */
  private int               keyptr          = 0;
  private float             frameptr        = 0f;

  /**
   * Surface names in file order, so position s holds the name whose map-file keys fill
   * surfaces[s].
   */
  private Vector            surfacemapping;
  /**
   * One sine period in 1024 steps, scaled to plus or minus 250.
   */
  private float[]           sinT;

  /**
   * 64x64 greyscale copied from texture columns 1536 to 1599 of rows 0 to 63, taking the raw low
   * byte before colour conversion.
   */
  private int[]             lightmap        = new int[4096];
  /**
   * For each pixel of a 256x256 square centred at (128, 128), an index into lightmap chosen from
   * the direction to the centre.
   */
  private int[]             lightoff        = new int[65536];
  /**
   * Same square; radial brightness stored as a texture row offset (row times 2048).
   */
  private int[]             brioff          = new int[65536];

  /**
   * Builds a row-major 3x3 rotation, mx0 to mx8, from heading, pitch and bank in radians;
   * rotatecoords uses it for the camera, multiplying each row with a point to get one view axis.
   */
  private matrix calcHPBmatrix(float h, float p, float b)
  {
    matrix mx = new matrix();
    float sinh = (float) Math.sin(h);
    float sinp = (float) Math.sin(p);
    float sinb = (float) Math.sin(b);
    float cosh = (float) Math.cos(h);
    float cosp = (float) Math.cos(p);
    float cosb = (float) Math.cos(b);

    mx.mx0 = cosh * cosb + sinh * sinp * sinb;
    mx.mx1 = cosp * sinb;
    mx.mx2 = sinp * sinb * cosh - cosb * sinh;
    mx.mx3 = sinp * cosb * sinh - sinb * cosh;
    mx.mx4 = cosp * cosb;
    mx.mx5 = sinh * sinb + sinp * cosb * cosh;
    mx.mx6 = cosp * sinh;
    mx.mx7 = -sinp;
    mx.mx8 = cosh * cosp;

    return mx;
  }
  
  /**
   * Takes the same three angles in a different composition order; used for each object's own
   * rotation before it is combined with its parent's.
   */
  private matrix calcPHBmatrix(float h, float p, float b) {
    matrix mx = new matrix();
    float sinh = (float) Math.sin(h);
    float sinp = (float) Math.sin(p);
    float sinb = (float) Math.sin(b);
    float cosh = (float) Math.cos(h);
    float cosp = (float) Math.cos(p);
    float cosb = (float) Math.cos(b);

    mx.mx0 = cosb * cosh + sinb * sinp * sinh;
    mx.mx1 = cosb * sinp * sinh - sinb * cosh;
    mx.mx2 = cosp * sinh;
    mx.mx3 = sinb * cosp;
    mx.mx4 = cosb * cosp;
    mx.mx5 = -sinp;
    mx.mx6 = sinb * sinp * cosh - cosb * sinh;
    mx.mx7 = cosb * sinp * cosh + sinb * sinh;
    mx.mx8 = cosp * cosh;

    return mx;
  }

  /**
   * Gives each triangle three normal references in polys slots 4 to 6. Smooth (surftype 2)
   * triangles share area-weighted vertex normals, while surftype 4 triangles get one face normal
   * for all three corners. Face normals are stored first in so.normals and vertex normals after
   * them, and every reference is an offset into envcrd, at two floats per normal, not into
   * so.normals. Needs surfaces loaded.
   */
  private void calcnormals(sumeaobject so)
  {
    float[] normals = new float[so.numpolys * 3];
    float[] pnormals = new float[so.numpoints * 4];

    int now = 0;
    int off = 0;
    for (int p = 0; p < so.numpolys * 8; p += 8) {
      int b = so.polys[p + 0];
      int c = so.polys[p + 1];
      int d = so.polys[p + 2];
      float[] n = getnormal(b, c, d, so);

      int surfref = so.polys[p + 3];
      if (this.surfaces[surfref].surftype == 2) {
        // Converts a point offset (index times 3) to pnormals' stride of four floats; point 5 at
        // offset 15 becomes 20.
        b = b * 4 / 3;
        c = c * 4 / 3;
        d = d * 4 / 3;

        // Unnormalised cross products are summed, so larger neighbouring triangles weigh more in
        // the vertex normal.
        pnormals[b + 0] += n[0];
        pnormals[b + 1] += n[1];
        pnormals[b + 2] += n[2];
        // Marks the point as used by a smooth triangle, so only such points get a stored normal.
        pnormals[b + 3] = 1.0f;
        pnormals[c + 0] += n[0];
        pnormals[c + 1] += n[1];
        pnormals[c + 2] += n[2];
        pnormals[c + 3] = 1.0f;
        pnormals[d + 0] += n[0];
        pnormals[d + 1] += n[1];
        pnormals[d + 2] += n[2];
        pnormals[d + 3] = 1.0f;

      }

      // Each surftype 4 triangle takes its own slot in normals; off advances by 3 only here, so
      // normals holds those faces in polygon order.
      if (this.surfaces[surfref].surftype == 4) {
        normals[off + 0] += n[0];
        normals[off + 1] += n[1];
        normals[off + 2] += n[2];

        // Float offset of this face normal, at three per normal, turned into its envcrd offset, at
        // two per normal: the third face, at off 6, gives 4.
        int normalref = off * 2 / 3;
        so.polys[p + 4] = normalref;
        so.polys[p + 5] = normalref;
        so.polys[p + 6] = normalref;

        off += 3;
      }
    }

    // Number of face normals; the vertex normals counted next are appended after them.
    now = off / 3;
    int noff = 0;
    so.numnormals = now;

    // count smooth vertex normals
    for (int p = 0; p < so.numpoints * 4; p += 4) {
      if (pnormals[p + 3] != 0f) {
        so.numnormals++;
      }
    }

    // Three floats per normal, in the x, z, y order that getnormal produces.
    so.normals = new float[so.numnormals * 3];
    noff = 0;
    off = 0;
    for (int p = 0; p < now * 3; p += 3) {
      float[] n = this.normalize(normals[p + 0], normals[p + 1], normals[p + 2]);
      so.normals[noff++] = n[0];
      so.normals[noff++] = n[1];
      so.normals[noff++] = n[2];
    }

    // normalize vertex normals
    int[] normoff = new int[so.numpoints * 3];
    off = 0;
    for (int p = 0; p < so.numpoints * 4; p += 4) {
      if (pnormals[p + 3] != 0f) {
        // Indexed by the point's coords offset, like polys slots 0 to 2, and holding the envcrd
        // offset of that point's normal; points with no smooth triangle keep 0.
        normoff[off] = noff * 2 / 3;

        float[] n = this.normalize(pnormals[p + 0], pnormals[p + 1], pnormals[p + 2]);
        so.normals[noff++] = n[0];
        so.normals[noff++] = n[1];
        so.normals[noff++] = n[2];
      }
      // Steps in point offsets of 3 so normoff lines up with the offsets stored in polys.
      off += 3;
    }

    // update polygons
    for (int p = 0; p < so.numpolys * 8; p += 8) {
      int surfref = so.polys[p + 3];
      // Only smooth triangles are rewritten here; surftype 4 references were set in the first pass
      // and other types keep 0.
      if (this.surfaces[surfref].surftype == 2) {
        int b = so.polys[p + 0];
        int c = so.polys[p + 1];
        int d = so.polys[p + 2];
        so.polys[p + 4] = normoff[b];
        so.polys[p + 5] = normoff[c];
        so.polys[p + 6] = normoff[d];
      }
    }

  }

  /**
   * Resets only the depth buffer; source is not cleared here.
   */
  private void clear()
  {
    for(int p=0; p<this.xsize*this.ysize; p++) {
      // A large value, so a particle passes its test wherever no env-mapped span has written a
      // smaller depth.
      this.zbuffer[p] = 1234567;
    }
  }


  /**
   * Draws every point of object 2 as an additive square sprite whose size shrinks with depth. Each
   * sprite is depth tested once, at its top-left pixel; this must run after drawpolygons because
   * only env-mapped spans fill the zbuffer.
   */
  private void drawparticles()
  {
    sumeaobject so = objects[2];

    int n = so.numpoints;
    int vc = so.projoffset;
    int maxx = this.xsize - 16;
    int maxy = this.ysize - 16;
    // Texture offset of the first sprite: row 64, column 1536 (64 * 2048 + 1536).
    int sprites = 132608;

    for(int p=0; p<n; p++) {

      // get point
      int y = (int) this.projized[vc++];
      int x = (int) this.projized[vc++];
      int z = (int) this.projized[vc++];

      // Strict bounds leave room for the widest, 16-pixel sprite to the right and below; points on
      // row or column 0 are also skipped.
      if (x > 0 && x < maxx && y > 0 && y < maxy) {
        int offset = y * this.xsize + x;
        int zvalue = this.zbuffer[offset];
        if (zvalue > z) {

          // Size from depth in 256-unit steps, capped at 5. Example: depth 600 gives q = 2, a
          // 14x14 sprite taken 32 columns to the right of the first.
          int q = z>>8;
          if (q > 5) {
            q = 5;
          }
          int bs = 16 - q;
          int tp = sprites + (q<<4);
          // Skip the rest of the 2048-texel texture row and the rest of the 400-pixel screen row
          // after each sprite row.
          int ox = 2048-bs;
          int oy = this.xsize-bs;
          for(int yy=0; yy<bs; yy++) {
            for(int xx=0; xx<bs; xx++) {
              // Saturating add of the sprite texel onto what is already on screen.
              this.source[offset] = this.addtab[this.source[offset++] + this.texture[tp++]];
            }
            offset += oy;
            tp += ox;
          } 

        }
      }
    }

  }

  /**
   * Draws visible triangles in sorted order, farthest first, so nearer ones paint over them. Each
   * triangle's vertices are ordered by screen y and split at the middle vertex into an upper and a
   * lower half. Each half goes to the span routine for its surface type, after the left-edge start
   * values and per-row steps are set in the shared edge fields. A triangle whose surface type is
   * none of 1, 2, 3 or 5 draws nothing.
   */
  private void drawpolygons()
  {
    // sorted holds two ints per visible triangle, so m steps by 2 and reads only the polygon
    // offset.
    for (int m = 0; m < this.numvisible << 1; m += 2) {
      int nm = this.sorted[m];

      int v1 = this.polys[nm + 0];
      int v2 = this.polys[nm + 1];
      int v3 = this.polys[nm + 2];
      int surfref = this.polys[nm + 3];
      // The first value per point in projized is screen y, so these compare heights despite their
      // names.
      float b1x = this.projized[v1];
      float b2x = this.projized[v2];
      float b3x = this.projized[v3];

      // The six branches below pick top, mid and bot as slot numbers 0 to 2 and take the matching
      // u, v pairs from texcrd. Example: y values 50, 10, 30 give top = 1, mid = 2, bot = 0.
      int top, mid, bot;
      float ttu, ttv, tdu, tdv, tbu, tbv;

      // sort vertices from top to bottom
      if (b1x < b2x) {
        if (b3x < b2x) {
          if (b3x < b1x) {
            top = 2;
            mid = 0;
            bot = 1;

            ttu = this.texcrd[nm + 4];
            ttv = this.texcrd[nm + 5];
            tdu = this.texcrd[nm + 0];
            tdv = this.texcrd[nm + 1];
            tbu = this.texcrd[nm + 2];
            tbv = this.texcrd[nm + 3];

          } else {
            top = 0;
            mid = 2;
            bot = 1;

            ttu = this.texcrd[nm + 0];
            ttv = this.texcrd[nm + 1];
            tdu = this.texcrd[nm + 4];
            tdv = this.texcrd[nm + 5];
            tbu = this.texcrd[nm + 2];
            tbv = this.texcrd[nm + 3];

          }
        } else {
          top = 0;
          mid = 1;
          bot = 2;

          ttu = this.texcrd[nm + 0];
          ttv = this.texcrd[nm + 1];
          tdu = this.texcrd[nm + 2];
          tdv = this.texcrd[nm + 3];
          tbu = this.texcrd[nm + 4];
          tbv = this.texcrd[nm + 5];

        }
      } else {
        if (b3x > b2x) {
          if (b3x < b1x) {
            top = 1;
            mid = 2;
            bot = 0;

            ttu = this.texcrd[nm + 2];
            ttv = this.texcrd[nm + 3];
            tdu = this.texcrd[nm + 4];
            tdv = this.texcrd[nm + 5];
            tbu = this.texcrd[nm + 0];
            tbv = this.texcrd[nm + 1];

          } else {
            top = 1;
            mid = 0;
            bot = 2;

            ttu = this.texcrd[nm + 2];
            ttv = this.texcrd[nm + 3];
            tdu = this.texcrd[nm + 0];
            tdv = this.texcrd[nm + 1];
            tbu = this.texcrd[nm + 4];
            tbv = this.texcrd[nm + 5];
          }
        } else {
          top = 2;
          mid = 1;
          bot = 0;

          ttu = this.texcrd[nm + 4];
          ttv = this.texcrd[nm + 5];
          tdu = this.texcrd[nm + 2];
          tdv = this.texcrd[nm + 3];
          tbu = this.texcrd[nm + 0];
          tbv = this.texcrd[nm + 1];
        }
      }

      // Point offsets of the ordered vertices; each is stepped past y below, so afterwards it
      // points at screen x.
      int fyt = this.polys[nm + top];
      int fym = this.polys[nm + mid];
      int fyb = this.polys[nm + bot];
      float ay = this.projized[fyt++];
      float by = this.projized[fym++];
      float cy = this.projized[fyb++];

      // First scanline below each vertex's y after truncation: y 3.4 gives row 4, and an exact 3.0
      // also gives row 4.
      int ytop = (int) (ay + 1f);
      int ymid = (int) (by + 1f);
      int ybot = (int) (cy + 1f);

      // Rows are clamped to the screen here, so span routines only clip columns; empty or reversed
      // ranges are skipped by the ymid - ytop and ybot - ymid tests.
      if (ytop < 0) {
        ytop = 0;
      }
      if (ymid < 0) {
        ymid = 0;
      }
      if (ymid > this.ysize) { 
        ymid = this.ysize;
      }
      if (ybot > this.ysize) {
        ybot = this.ysize;
      }

      // affine textured polies

      if (this.surfaces[surfref].surftype == 1) {
        // Affine textured: u and v interpolate linearly in screen space, with no per-pixel divide;
        // zero-height triangles are skipped.
        float dy = cy - ay;

        // long span
        if (dy > 0f) {
          float tx1 = this.projized[fyt];
          float tx2 = this.projized[fym];
          float tx3 = this.projized[fyb];

          float dxlong = tx3 - tx1;
          float slopelong = dxlong / dy;
          float dyupper = by - ay;
          float ratio = dyupper / dy;
          // Signed horizontal distance from the middle vertex to the long edge, at the middle
          // vertex's height.
          float width = ratio * dxlong + tx1 - tx2;
          float du1 = tdu - ttu;
          float dv1 = tdv - ttv;
          float du2 = tbu - ttu;
          float dv2 = tbv - ttv;
          // The u difference across that distance gives a per-pixel step that is constant for the
          // triangle. Example: top (x 0, y 0, u 0), mid (x 20, y 10, u 40960), bot (x 0, y 20, u
          // 0) give ratio 0.5, width -20 and iuadd = (0 - 40960) / -20 = 2048, one texel per
          // pixel.
          this.iuadd = (int) ((ratio * du2 - du1) / width);
          this.ivadd = (int) ((ratio * dv2 - dv1) / width);

          // Upper half, from the top vertex's row down to the middle vertex's row.
          if (ymid - ytop > 0) {
            float dxupper = tx2 - tx1;
            float slopeupper = dxupper / dyupper;
            // Prestep from the top vertex's exact y to the first pixel row, so edges start at the
            // correct subpixel position.
            float suby = ytop - ay;
            float xupper = suby * dxupper / dyupper + tx1;
            float xlong = suby * dxlong / dy + tx1;

            // In the upper half the edge with the smaller slope lies on the left; the left edge
            // supplies the starting u and v, so its texture steps are the ones loaded.
            if (slopelong > slopeupper) {
              this.uleftadd = du1 / dyupper;
              this.vleftadd = dv1 / dyupper;
              this.uleft = suby * this.uleftadd + ttu;
              this.vleft = suby * this.vleftadd + ttv;
              this.drawsegment_s(ytop, ymid, xupper, xlong, slopeupper, slopelong);
            } else {
              this.uleftadd = du2 / dy;
              this.vleftadd = dv2 / dy;
              this.uleft = suby * this.uleftadd + ttu;
              this.vleft = suby * this.vleftadd + ttv;
              this.drawsegment_s(ytop, ymid, xlong, xupper, slopelong, slopeupper);
            }
          }

          // Lower half, from the middle vertex to the bottom; here the edge with the larger slope
          // lies on the left.
          if (ybot - ymid > 0) {
            float dxlower = tx3 - tx2;
            float dylower = cy - by;
            float slopelower = dxlower / dylower;
            // The short edge presteps from the middle vertex's exact y, while the long edge still
            // measures from the top vertex.
            float subylower = ymid - by;
            float subylong = ymid - ay;
            float xlower = subylower * dxlower / dylower + tx2;
            float xlong = subylong * dxlong / dy + tx1;

            if (slopelong < slopelower) {
              float du3 = tbu - tdu;
              float dv3 = tbv - tdv;
              this.uleftadd = du3 / dylower;
              this.vleftadd = dv3 / dylower;
              this.uleft = subylower * this.uleftadd + tdu;
              this.vleft = subylower * this.vleftadd + tdv;
              this.drawsegment_s(ymid, ybot, xlower, xlong, slopelower, slopelong);
            } else {
              this.uleftadd = du2 / dy;
              this.vleftadd = dv2 / dy;
              this.uleft = subylong * this.uleftadd + ttu;
              this.vleft = subylong * this.vleftadd + ttv;
              this.drawsegment_s(ymid, ybot, xlong, xlower, slopelong, slopelower);
            }
          }
        }
      }

      // perspective correct polies

      if (this.surfaces[surfref].surftype == 3) {
        // Perspective-correct: u/z, v/z and 1/z interpolate linearly on screen and are divided
        // back in drawsegment_p.
        float dy = cy - ay;

        // long span
        if (dy > 0f) {
          // Steps past x to the depth value of each vertex.
          float tx1 = this.projized[fyt++];
          float tz1 = this.projized[fyt];
          float tx2 = this.projized[fym++];
          float tz2 = this.projized[fym];
          float tx3 = this.projized[fyb++];
          float tz3 = this.projized[fyb];

          float dxlong = tx3 - tx1;
          float slopelong = dxlong / dy;
          float dyupper = by - ay;
          float ratio = dyupper / dy;
          float width = ratio * dxlong + tx1 - tx2;

          // Depth is clamped to at least 1 in rotatecoords, so these divisions stay finite.
          ttu /= tz1;
          ttv /= tz1;
          tdu /= tz2;
          tdv /= tz2;
          tbu /= tz3;
          tbv /= tz3;
          float iz1 = 1.0f / tz1;
          float iz2 = 1.0f / tz2;
          float iz3 = 1.0f / tz3;

          float du1 = tdu - ttu;
          float dv1 = tdv - ttv;
          float dz1 = iz2 - iz1;
          float du2 = tbu - ttu;
          float dv2 = tbv - ttv;
          float dz2 = iz3 - iz1;
          // Same distance-based per-pixel steps as in the affine case, kept in float because u/z
          // values are small.
          this.polyuadd = (ratio * du2 - du1) / width;
          this.polyvadd = (ratio * dv2 - dv1) / width;
          this.polyzadd = (ratio * dz2 - dz1) / width;

          if (ymid - ytop > 0) {
            float dxupper = tx2 - tx1;
            float slopeupper = dxupper / dyupper;
            float suby = ytop - ay;
            float xupper = suby * dxupper / dyupper + tx1;
            float xlong = suby * dxlong / dy + tx1;

            if (slopelong > slopeupper) {
              this.uleftadd = du1 / dyupper;
              this.vleftadd = dv1 / dyupper;
              this.zleftadd = dz1 / dyupper;
              this.uleft = suby * this.uleftadd + ttu;
              this.vleft = suby * this.vleftadd + ttv;
              this.zleft = suby * this.zleftadd + iz1;
              this.drawsegment_p(ytop, ymid, xupper, xlong, slopeupper, slopelong);
            } else {
              this.uleftadd = du2 / dy;
              this.vleftadd = dv2 / dy;
              this.zleftadd = dz2 / dy;
              this.uleft = suby * this.uleftadd + ttu;
              this.vleft = suby * this.vleftadd + ttv;
              this.zleft = suby * this.zleftadd + iz1;
              this.drawsegment_p(ytop, ymid, xlong, xupper, slopelong, slopeupper);
            }
          }

          if (ybot - ymid > 0) {
            float dxlower = tx3 - tx2;
            float dylower = cy - by;
            float slopelower = dxlower / dylower;
            float subylower = ymid - by;
            float subylong = ymid - ay;
            float xlower = subylower * dxlower / dylower + tx2;
            float xlong = subylong * dxlong / dy + tx1;

            if (slopelong < slopelower) {
              float du3 = tbu - tdu;
              float dv3 = tbv - tdv;
              float dz3 = iz3 - iz2;
              this.uleftadd = du3 / dylower;
              this.vleftadd = dv3 / dylower;
              this.zleftadd = dz3 / dylower;
              this.uleft = subylower * this.uleftadd + tdu;
              this.vleft = subylower * this.vleftadd + tdv;
              this.zleft = subylower * this.zleftadd + iz2;
              this.drawsegment_p(ymid, ybot, xlower, xlong, slopelower, slopelong);
            } else {
              this.uleftadd = du2 / dy;
              this.vleftadd = dv2 / dy;
              this.zleftadd = dz2 / dy;
              this.uleft = subylong * this.uleftadd + ttu;
              this.vleft = subylong * this.vleftadd + ttv;
              this.zleft = subylong * this.zleftadd + iz1;
              this.drawsegment_p(ymid, ybot, xlong, xlower, slopelong, slopelower);
            }
          }
        }
      }


      // texture plus environment mapped polys

      if (this.surfaces[surfref].surftype == 2) {
        // Texture plus environment map: two samples per pixel are added with saturation, and the
        // span writes the top vertex's depth to the zbuffer for every pixel.
        float dy = cy - ay;

        // long span
        if (dy > 0f) {
          float tx1 = this.projized[fyt];
          float tx2 = this.projized[fym];
          float tx3 = this.projized[fyb];
          float tz1 = this.projized[fyt+1];

          // Per-vertex envcrd offsets from polys slots 4 to 6, in the same top, mid, bot order.
          int et = this.polys[nm + 4 + top];
          int em = this.polys[nm + 4 + mid];
          int eb = this.polys[nm + 4 + bot];
          float s1 = this.envcrd[et++];
          float t1 = this.envcrd[et];
          float s2 = this.envcrd[em++];
          float t2 = this.envcrd[em];
          float s3 = this.envcrd[eb++];
          float t3 = this.envcrd[eb];

          float dxlong = tx3 - tx1;
          float slopelong = dxlong / dy;
          float dyupper = by - ay;
          float ratio = dyupper / dy;
          float width = ratio * dxlong + tx1 - tx2;
          float ds1 = s2 - s1;
          float dt1 = t2 - t1;
          float du1 = tdu - ttu;
          float dv1 = tdv - ttv;
          float ds2 = s3 - s1;
          float dt2 = t3 - t1;
          float du2 = tbu - ttu;
          float dv2 = tbv - ttv;
          // Per-pixel steps for s, t, u and v, found the same way as the affine steps.
          this.isadd = (int) ((ratio * ds2 - ds1) / width);
          this.itadd = (int) ((ratio * dt2 - dt1) / width);
          this.iuadd = (int) ((ratio * du2 - du1) / width);
          this.ivadd = (int) ((ratio * dv2 - dv1) / width);

          if (ymid - ytop > 0) {
            float dxupper = tx2 - tx1;
            float slopeupper = dxupper / dyupper;
            float suby = ytop - ay;
            float xupper = suby * dxupper / dyupper + tx1;
            float xlong = suby * dxlong / dy + tx1;

            if (slopelong > slopeupper) {
              this.sleftadd = ds1 / dyupper;
              this.tleftadd = dt1 / dyupper;
              this.uleftadd = du1 / dyupper;
              this.vleftadd = dv1 / dyupper;
              this.sleft = suby * this.sleftadd + s1;
              this.tleft = suby * this.tleftadd + t1;
              this.uleft = suby * this.uleftadd + ttu;
              this.vleft = suby * this.vleftadd + ttv;
              drawsegment_d(ytop, ymid, xupper, xlong, slopeupper, slopelong, tz1);
            } else {
              this.sleftadd = ds2 / dy;
              this.tleftadd = dt2 / dy;
              this.uleftadd = du2 / dy;
              this.vleftadd = dv2 / dy;
              this.sleft = suby * this.sleftadd + s1;
              this.tleft = suby * this.tleftadd + t1;
              this.uleft = suby * this.uleftadd + ttu;
              this.vleft = suby * this.vleftadd + ttv;
              drawsegment_d(ytop, ymid, xlong, xupper, slopelong, slopeupper, tz1);
            }
          }


          if (ybot - ymid > 0) {
            float dxlower = tx3 - tx2;
            float dylower = cy - by;
            float slopelower = dxlower / dylower;
            float subylower = ymid - by;
            float subylong = ymid - ay;
            float xlower = subylower * dxlower / dylower + tx2;
            float xlong = subylong * dxlong / dy + tx1;

            if (slopelong < slopelower) {
              float ds3 = s3 - s2;
              float dt3 = t3 - t2;
              float du3 = tbu - tdu;
              float dv3 = tbv - tdv;
              this.sleftadd = ds3 / dylower;
              this.tleftadd = dt3 / dylower;
              this.uleftadd = du3 / dylower;
              this.vleftadd = dv3 / dylower;
              this.sleft = subylower * this.sleftadd + s2;
              this.tleft = subylower * this.tleftadd + t2;
              this.uleft = subylower * this.uleftadd + tdu;
              this.vleft = subylower * this.vleftadd + tdv;
              this.drawsegment_d(ymid, ybot, xlower, xlong, slopelower, slopelong, tz1);
            } else {
              this.sleftadd = ds2 / dy;
              this.tleftadd = dt2 / dy;
              this.uleftadd = du2 / dy;
              this.vleftadd = dv2 / dy;
              this.sleft = subylong * this.sleftadd + s1;
              this.tleft = subylong * this.tleftadd + t1;
              this.uleft = subylong * this.uleftadd + ttu;
              this.vleft = subylong * this.vleftadd + ttv;
              this.drawsegment_d(ymid, ybot, xlong, xlower, slopelong, slopelower, tz1);
            }

          }

        }
      }

      // transparant

      if (this.surfaces[surfref].surftype == 5) {
        // Transparent: texels are added onto what is already in the colour buffer, and these
        // surfaces skip the facing test in getvisible.
        float dy = cy - ay;

        // long span
        if (dy > 0f) {
          float offset = this.surfaces[surfref].voffset;
          float tx1 = this.projized[fyt];
          float tx2 = this.projized[fym];
          float tx3 = this.projized[fyb];

          float dxlong = tx3 - tx1;
          float slopelong = dxlong / dy;
          float dyupper = by - ay;
          float ratio = dyupper / dy;
          float width = ratio * dxlong + tx1 - tx2;
          // Transparent surfaces shift v by the surface's voffset, offsetting which texture rows
          // are sampled before additive blending.
          float tv1 = ttv + offset;
          float tv2 = tdv + offset;
          float tv3 = tbv + offset;
          float du1 = tdu - ttu;
          float dv1 = tv2 - tv1;
          float du2 = tbu - ttu;
          float dv2 = tv3 - tv1;
          this.iuadd = (int) ((ratio * du2 - du1) / width);
          this.ivadd = (int) ((ratio * dv2 - dv1) / width);

          if (ymid - ytop > 0) {
            float dxupper = tx2 - tx1;
            float slopeupper = dxupper / dyupper;
            float suby = ytop - ay;
            float xupper = suby * dxupper / dyupper + tx1;
            float xlong = suby * dxlong / dy + tx1;

            if (slopelong > slopeupper) {
              this.uleftadd = du1 / dyupper;
              this.vleftadd = dv1 / dyupper;
              this.uleft = suby * this.uleftadd + ttu;
              this.vleft = suby * this.vleftadd + tv1;
              this.drawsegment_tr(ytop, ymid, xupper, xlong, slopeupper, slopelong);
            } else {
              this.uleftadd = du2 / dy;
              this.vleftadd = dv2 / dy;
              this.uleft = suby * this.uleftadd + ttu;
              this.vleft = suby * this.vleftadd + tv1;
              this.drawsegment_tr(ytop, ymid, xlong, xupper, slopelong, slopeupper);
            }
          }


          if (ybot - ymid > 0) {
            float dxlower = tx3 - tx2;
            float dylower = cy - by;
            float slopelower = dxlower / dylower;
            float subylower = ymid - by;
            float subylong = ymid - ay;
            float xlower = subylower * dxlower / dylower + tx2;
            float xlong = subylong * dxlong / dy + tx1;

            if (slopelong < slopelower) {
              float du3 = tbu - tdu;
              float dv3 = tv3 - tv2;
              this.uleftadd = du3 / dylower;
              this.vleftadd = dv3 / dylower;
              this.uleft = subylower * this.uleftadd + tdu;
              this.vleft = subylower * this.vleftadd + tv2;
              this.drawsegment_tr(ymid, ybot, xlower, xlong, slopelower, slopelong);
            } else {
              this.uleftadd = du2 / dy;
              this.vleftadd = dv2 / dy;
              this.uleft = subylong * this.uleftadd + ttu;
              this.vleft = subylong * this.vleftadd + tv1;
              this.drawsegment_tr(ymid, ybot, xlong, xlower, slopelong, slopelower);
            }
          }
        }
      }
    }
  }

  /**
   * Fills rows top to mid - 1 of an env-mapped half-triangle. The left edge starts at startx and
   * moves by startdelta per row, the right edge starts at stopx and moves by stopdelta, and the
   * shared s, t, u, v edge values are stepped once per row. ddelta is the depth written for every
   * pixel.
   */
  private void drawsegment_d(int top, int mid, float startx, float stopx, float startdelta, float stopdelta, float ddelta)
  {
    // Truncated to int: the constant depth that particles are tested against.
    int depth = (int) ddelta;

    // p is the offset of the row's first pixel; rows advance by the 400-pixel stride.
    for (int p = top * this.xsize; p < mid * this.xsize; p += this.xsize) {
      // First and one-past-last pixels are the columns just right of each edge's truncated x;
      // columns are clipped to the screen here.
      int l = (int) startx + 1;
      int q = (int) stopx + 1;
      if (l < 0) {
        l = 0;
      }
      if (q > this.xsize) { 
        q = this.xsize;
      }
      // Prestep from the edge's exact x to the first pixel, so shading starts at the right
      // fraction.
      float deltalong = l - startx;

      // draw segment
      int s = (int)(this.sleft + this.isadd * deltalong);
      int t = (int)(this.tleft + this.itadd * deltalong);
      int u = (int)(this.uleft + this.iuadd * deltalong);
      int v = (int)(this.vleft + this.ivadd * deltalong);

      int start = l + p;
      int end = q + p;

      for (int d = start; d < end; d++) {
        // Sums the env-map texel at (s, t) and the base texel at (u, v) and clamps them through
        // addtab. The masks keep every index inside the 2048x256 atlas, wrapping s and u every
        // 2048 texels and t and v every 256 rows.
        this.source[d] = this.addtab[this.texture[(t & 0x7f800) + ((s & 0x3ff800)>>11)] + this.texture[(v & 0x7f800) + ((u & 0x3ff800)>>11)]];
        this.zbuffer[d] = depth;
        s += this.isadd;
        t += this.itadd;
        u += this.iuadd;
        v += this.ivadd;
      } 

      startx += startdelta;
      stopx += stopdelta;

      this.sleft += this.sleftadd;
      this.tleft += this.tleftadd;
      this.uleft += this.uleftadd;
      this.vleft += this.vleftadd;
    }
  }

  /**
   * Fills rows of a perspective-correct half-triangle, writing source directly with no blending
   * and no depth write; u and v step linearly inside each block.
   */
  private void drawsegment_p(int top, int mid, float startx, float stopx, float startdelta, float stopdelta)
  {
    // texture coordinates are divided exactly every 16 pixels and interpolated in between
    float uadd16 = this.polyuadd * 16.0f;
    float vadd16 = this.polyvadd * 16.0f;
    float zadd16 = this.polyzadd * 16.0f;

    for (int p = top * this.xsize; p < mid * this.xsize; p += this.xsize) {
      int l = (int) startx + 1;
      int q = (int) stopx + 1;
      if (l < 0) {
        l = 0;
      }
      if (q > this.xsize) { 
        q = this.xsize;
      }
      // Values at the first pixel, one column right of the edge's truncated x.
      float deltaupper = l - startx;
      float uz = this.polyuadd * deltaupper + this.uleft;
      float vz = this.polyvadd * deltaupper + this.vleft;
      float iz = this.polyzadd * deltaupper + this.zleft;

      // Exact u and v for the first pixel; later blocks keep stepping from here.
      int u = (int) (uz / iz);
      int v = (int) (vz / iz);
      int end = q + p;

      for (int d = l + p; d < end; d+=16) {
        uz += uadd16;
        vz += vadd16;
        iz += zadd16;

        // Shift binds more loosely than minus, so this is the change to the next block's exact
        // value, divided by 16. Example: u going from 0 to 32768 across a block gives 2048 per
        // pixel, one texel per pixel.
        int du = (int)(uz / iz) - u >> 4;
        int dv = (int)(vz / iz) - v >> 4;
        // The last block may be shorter than 16; this limits it to the pixels left in the row.
        int f = end - d;
        if (f > 16) {
          f = 16;
        }

        for (int n=d; n<d+f; n++) {
          this.source[n] = this.texture[(v & 0x7f800) + ((u & 0x3ff800)>>11)];
          u += du;
          v += dv;
        } 

      }
      startx += startdelta;
      stopx += stopdelta;

      this.uleft += this.uleftadd;
      this.vleft += this.vleftadd;
      this.zleft += this.zleftadd;
    }
  }

  /**
   * Fills rows of an affine half-triangle; a2 and b2 are the left and right edge x at the first
   * row. Each row starts u and v from the left-edge values plus the prestep, then steps by the int
   * per-pixel gradients.
   */
  private void drawsegment_s(int top, int mid, float a2, float b2, float startdelta, float stopdelta)
  {
    for (int p = top * this.xsize; p < mid * this.xsize; p += this.xsize) {
      int l = (int) a2 + 1;
      int q = (int) b2 + 1;
      if (l < 0) {
        l = 0;
      }
      if (q > this.xsize) { 
        q = this.xsize; 
      }
      float deltalong = l - a2;

      int ux = (int)(this.uleft + this.iuadd * deltalong);
      int vx = (int)(this.vleft + this.ivadd * deltalong);

      int start = l + p;
      int end = q + p;

      for (int d = start; d < end; d++) {
        // v & 0x7f800 keeps bits 11 to 18, a row number times 2048, and the u term keeps bits 11
        // to 21 shifted down to a column from 0 to 2047.
        this.source[d] = this.texture[(vx & 0x7f800) + ((ux & 0x3ff800)>>11)];
        ux += this.iuadd;
        vx += this.ivadd;
      } 

      a2 += startdelta;
      b2 += stopdelta;

      this.uleft += this.uleftadd;
      this.vleft += this.vleftadd;
    }
  }

  /**
   * Fills rows of a transparent half-triangle, adding each texel onto the pixel already in source
   * with saturation and leaving the zbuffer untouched.
   */
  private void drawsegment_tr(int top, int mid, float startx, float stopx, float startdelta, float stopdelta)
  {
    for (int p = top * this.xsize; p < mid * this.xsize; p += this.xsize) {
      int l = (int) startx + 1;
      int q = (int) stopx + 1;

      if (l < 0) {
        l = 0;
      }
      if (q > this.xsize) { 
        q = this.xsize; 
      }
      float deltalong = l - startx;

      int ux = (int)(this.uleft + this.iuadd * deltalong);
      int coord = (int)(this.vleft + this.ivadd * deltalong);

      int start = l + p;
      int end = q + p;

      for (int d = start; d < end; d++) {
        this.source[d] = this.addtab[this.source[d] + this.texture[(coord & 0x7f800) + ((ux & 0x3ff800)>>11)]];
        ux += this.iuadd;
        coord += this.ivadd;
      }

      startx += startdelta;
      stopx += stopdelta;

      this.uleft += this.uleftadd;
      this.vleft += this.vleftadd;
    }
  }

  /**
   * Gives every vertex texture coordinates by planar mapping. For each object and surface, the
   * bounding box of that surface's vertices is stretched across the surface's left-right and
   * top-bottom texture rectangle, along the two axes that maptype picks. Needs surfaces loaded and
   * must run before remapscene copies texcrd.
   */
  private void fitsizemaps()
  {

    // Six bounds per surface, refilled for each object, so only the current object's bounds are
    // used.
    float sizes[] = new float[this.numsurfaces * 6];

    for (int o=0; o<this.numobjects; o++) {
      sumeaobject so = objects[o];

      for (int s=0; s<this.numsurfaces; s++) {
        float[] coords = this.getsize(so, s);
        for (int c=0; c<6; c++) {
          sizes[s * 6 + c] = coords[c];
        }

      }

      // Each triangle reads the box of its own surface, taken from slot 3.
      for (int n = 0; n < so.numpolys * 8; n += 8) {

        int sr = so.polys[n + 3];
        float minx = sizes[sr * 6];
        float maxx = sizes[sr * 6 + 1];
        float miny = sizes[sr * 6 + 2];
        float maxy = sizes[sr * 6 + 3];
        float minz = sizes[sr * 6 + 4];
        float maxz = sizes[sr * 6 + 5];

        // Extents of the box along x, y and z.
        float sl = maxx - minx;
        float tp = maxy - miny;
        float lf = maxz - minz;

        float surft = this.surfaces[sr].top;
        float surfb = this.surfaces[sr].bottom;
        float surfl = this.surfaces[sr].left;
        float surfr = this.surfaces[sr].right;

        // texcrd shares the eight-per-triangle stride of polys, with a u, v pair for each of the
        // three vertices.
        int v = n;
        for (int t = 0; t < 3; t++) {
          int q = so.polys[n + t];

          // Vertex position relative to the box's low corner.
          float xx = so.coords[q + 0] - minx;
          float yy = so.coords[q + 1] - miny;
          float zz = so.coords[q + 2] - minz;

          // maptype 1 maps x to u and z to v, 2 maps z to u and y to v, 3 maps x to u and y to v.
          // Example with left 0 and right 256: a vertex at the box's centre on the u axis gets
          // (0.5 * 256) * 2048 = 262144, texel column 128.
          if (this.surfaces[sr].maptype == 1) {
            so.texcrd[v + 0] = ((surfr - surfl) * xx / sl + surfl) * 2048.0f;
            so.texcrd[v + 1] = ((surfb - surft) * zz / lf + surft) * 2048.0f;
          }

          if (this.surfaces[sr].maptype == 2) {
            so.texcrd[v + 0] = ((surfr - surfl) * zz / lf + surfl) * 2048.0f;
            so.texcrd[v + 1] = ((surfb - surft) * yy / tp + surft) * 2048.0f;
          }

          if (this.surfaces[sr].maptype == 3) {
            so.texcrd[v + 0] = ((surfr - surfl) * xx / sl + surfl) * 2048.0f;
            so.texcrd[v + 1] = ((surfb - surft) * yy / tp + surft) * 2048.0f;
          }

          v += 2;
        }
      }
    }
  }




  /**
   * Cross product of (b - a) and (c - a), not normalised, for points given as coords offsets.
   * Components come out in x, z, y order, and rotatecoords reads stored normals in that order.
   */
  private float[] getnormal(int a, int b, int c, sumeaobject o)
  {
    float x1 = o.coords[b] - o.coords[a];
    float y1 = o.coords[b + 1] - o.coords[a + 1];
    float z1 = o.coords[b + 2] - o.coords[a + 2];

    float x2 = o.coords[c] - o.coords[a];
    float y2 = o.coords[c + 1] - o.coords[a + 1];
    float z2 = o.coords[c + 2] - o.coords[a + 2];

    float[] nv = new float[3];

    nv[0] = y1 * z2 - y2 * z1;
    nv[1] = x1 * y2 - x2 * y1;
    nv[2] = z1 * x2 - z2 * x1;

    return nv;
  }

  /**
   * Bounding box of all vertices of the object's triangles on the given surface, as min x, max x,
   * min y, max y, min z, max z.
   */
  private float[] getsize(sumeaobject so, int surfref)
  {
    float[] map = new float[6];
    // Starting values for the running min and max; if no triangle uses the surface, each min stays
    // 1000000 and each max -1000000.
    float left = 1000000f;
    float right = -1000000f;
    float top = 1000000f;
    float bottom = -1000000f;
    float forward = 1000000f;
    float backward = -1000000f;

    for(int m=0; m<so.numpolys*8; m+=8) {
      if (so.polys[m + 3] == surfref) {
        for(int v=m; v<m+3; v++) {
          int p = so.polys[v];
          float x = so.coords[p + 0];
          float y = so.coords[p + 1];
          float z = so.coords[p + 2];

          if (x<left) {
            left = x;
          }
          if (y<top) {
            top = y;
          }
          if (z<forward) {
            forward = z;
          }

          if (x>right) {
            right = x;
          }
          if (y>bottom) {
            bottom = y;
          }
          if (z>backward) {
            backward = z; 
          }
        }
      }
    }


    map[0] = left;
    map[1] = right;
    map[2] = top;
    map[3] = bottom;
    map[4] = forward;
    map[5] = backward;

    if (debug) {
      System.out.println("");
      System.out.println(left);
      System.out.println(right);
      System.out.println(top);
      System.out.println(bottom);
      System.out.println(forward);
      System.out.println(backward);
    }

    return map;
  }

  /**
   * Collects triangles whose biased average depth lies strictly between 2 and 8000 and that face
   * the camera, then sorts them back to front into the start of sorted. Surface types above 4 skip
   * the facing test.
   */
  private void getvisible()
  {
    // get polygon average z coordinates
    int count = 0;
    for (int n = 0; n < this.numpolys * 8; n += 8) {
      int a = this.polys[n];
      int b = this.polys[n + 1];
      int c = this.polys[n + 2];

      int sx = this.polys[n + 3];
      // The surface's depth bias offsets the depth used for sorting and culling only. It lets a
      // surface be pushed in front of or behind its neighbours.
      float avg = (this.projized[a + 2] + this.projized[b + 2] + this.projized[c + 2]) / 3f + this.surfaces[sx].depthbias;

      // cull polygon
      if (avg > 2f && avg < 8000f) {

        // Screen y and x of the first vertex; the sign of the 2D cross product of the two edges
        // from it gives the on-screen winding.
        float a1y = this.projized[a];
        float a1x = this.projized[a + 1];

        // draw polygon
        if (this.surfaces[sx].surftype > 4
            || (this.projized[b + 1] - a1x) * (this.projized[c] - a1y) < (this.projized[c + 1] - a1x) * (this.projized[b] - a1y)) {
          this.sorted[count] = n;
          // Depth key: a larger depth gives a smaller key, so an ascending sort puts far triangles
          // first. Depths between 2 and 8000 give keys from 191 to 8188.
          this.sorted[count+1] = (int)(8191.0f - avg);
          count += 2;
        }
      }
    }

    // radix sort on depth, one bit per pass, between two halves of the sorted array
    this.numvisible = count >> 1;
    if (this.numvisible != 0) {
      // The first pass reads every entry from the start of the array, all counted as the zeros
      // bucket.
      int zeros = this.numvisible;
      int ones = 0;
      // Each half holds two buckets of numpolys pairs: zeros at the half's start, ones 2 *
      // numpolys ints further on.
      int half = this.numpolys << 2;
      int srcbase = 0;
      int dstbase = half;
      int bit = 1;
      // Stable passes over bits 0 to 13, lowest bit first. The pass count is even, so the last
      // pass writes into the first half, and since every key is below 8192, bit 13 is zero for all
      // of them and the final order lies contiguously from index 0, where drawpolygons reads it.
      for (int g = 0; g < 14; g++) {
        int d = dstbase;
        int e = d + this.numpolys + this.numpolys;
        if (zeros!=0) {
          for (int m=srcbase, j=0; j<zeros; j++) {
            if ((this.sorted[m+1] & bit) == 0) {
              this.sorted[d] = this.sorted[m];
              this.sorted[d+1] = this.sorted[m+1];
              d+=2;
            } else {
              this.sorted[e] = this.sorted[m];
              this.sorted[e+1] = this.sorted[m+1];
              e+=2;
            }
            m+=2;
          }
        }

        if (ones!=0) {
          // The zeros bucket is read before the ones bucket, keeping the previous pass's order,
          // which makes each pass stable.
          for (int m = srcbase + this.numpolys + this.numpolys, j=0; j<ones; j++) {
            if((this.sorted[m+1] & bit) == 0) {
              this.sorted[d] = this.sorted[m];
              this.sorted[d+1] = this.sorted[m+1];
              d+=2;
            } else {
              this.sorted[e] = this.sorted[m];
              this.sorted[e+1] = this.sorted[m+1];
              e+=2;
            }
            m+=2;
          }
        }

        // Entries that went to the zeros bucket this pass; the rest went to ones.
        zeros = d - dstbase >> 1;
        ones = this.numvisible - zeros;
        // Swap source and destination halves for the next pass.
        srcbase ^= half;
        dstbase ^= half;
        bit += bit;
      }
    }
  }

  /**
   * Grabs the 2048x256 atlas into texture, derives the flare and colour tables from it, converts
   * it to the packed format and returns the image source that redraw refreshes. Returns null if
   * grabbing is interrupted or aborted; must run before redraw.
   */
  public MemoryImageSource initgraphics(Image sp)
  {
    PixelGrabber pg = new PixelGrabber(sp, 0, 0, 2048, 256, this.texture, 0, 2048);
    try {
      pg.grabPixels();
    } catch(InterruptedException e) {
      System.err.println("interrupted waiting for pixels!");
      return null;
    }
    if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
      System.err.println("image fetch aborted or errored");
      return null;
    }

    // init other palette
    int to=0;
    // Column 1536 of row 0; 64 texels are taken per row, then the rest of the 2048-wide row is
    // skipped.
    int from=1536;
    for (int y=0; y<64; y++) {
      for (int lx=0; lx<64; lx++) {
        this.lightmap[to++] = (this.texture[from++]) & 255;
      } 
      from+=2048-64;
    }

    // init mappings
    to=0;
    for (int y=0; y<256; y++) {
      for (int lx=0; lx<256; lx++) {
        int lox = lx-128;
        int loy = y-128;
        // Distance from the square's centre plus 1, so the direction division never divides by
        // zero.
        double w = Math.sqrt(lox*lox + loy*loy) + 1.0;
        double dirx = lox / w * 256.0;
        double diry = loy / w * 256.0;
        // Brightness falls by 2 per pixel of distance, clamped to 0-255: the centre gets 254,
        // distance 63 gives 128, and 127 or more gives 0.
        int b = 128 -(int)w;

        b += b;
        if (b<0) {
          b=0;
        }
        if (b>255) {
          b=255;
        }

        // Direction scaled to 256 and wrapped to 0-63 on each axis picks a texel of the 64x64
        // lightmap.
        this.lightoff[to] = 64 * (((int) diry) & 63) + (((int) dirx) & 63);
        this.brioff[to++] = b * 2048;
      } 
    }

    // Runs after the lightmap copy, which needs the raw bytes. Keeps the top 5 bits of each byte:
    // blue to bits 0-4, green to 6-10, red to 12-16.
    for(int n=0; n<512*1024; n++) {
      int rgb = ((this.texture[n] & 0xff) >> 3) + (((this.texture[n] & 0xff00) >> 11)<<6) + (((this.texture[n] & 0xff0000) >> 19)<<12);
      this.texture[n] = rgb;
    }
    // Covers every 18-bit value, which includes every sum of two packed colours.
    for(int c=0; c<256*1024; c++) {
      int r = c & 63;
      if (r>31) {
        r = 31;
      }
      // c & 63<<6 means c & (63 << 6), since shift binds tighter than &, so each field is clamped
      // on its own.
      int g = c & 63<<6;
      if (g>31<<6) {
        g=31<<6;
      }
      int b = c & 63<<12;
      if (b>31<<12) {
        b=31<<12;
      }
      this.addtab[c] = b | g | r;
      // Moves each field to the top five bits of its byte: bits 0-4 to 3-7, 6-10 to 11-15, 12-16
      // to 19-23.
      this.convtab[c] = 0xff000000 | r<<3 | g<<5 | b<<7;
    }

    this.sinT = new float[1024];
    for (int s=0; s<1024; s++) {
      this.sinT[s] = (float) (Math.sin(s * Math.PI * 2.0 / 1024.0) * 250.0);
    }

    // 24-bit RGB model over dest; animated full-buffer updates let redraw push each frame with
    // newPixels.
    DirectColorModel cm = new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff);
    memi = new MemoryImageSource(xsize, ysize, cm, dest, 0, xsize);
    memi.setAnimated(true);
    memi.setFullBufferUpdates(true);
    return memi;
  }

  /**
   * Reads the scene file relative to url, from its first zip entry if the name ends in zip. Fills
   * objects with points multiplied by scale and with triangles, then, as the status bits allow,
   * surfaces from the map file, texture coordinates, normals, keyframes and parents. Returns false
   * on any exception, with fields left partly filled; remapscene must run afterwards.
   */
  public boolean initscene(URL url, String filename, String mapfilename)
  {
    try (InputStream fn = new URL(url, filename).openStream()) {

      DataInputStream in = null;
      if (filename.toLowerCase().endsWith("zip")) {
        ZipInputStream zip = new ZipInputStream(fn);
        // Only the first entry is read; moving to it positions the stream at that entry's data.
        zip.getNextEntry();
        in = new DataInputStream(zip);
      } else {
        in = new DataInputStream(fn);
      }
      // Values are big-endian, as DataInputStream reads them.
      status = in.readInt();
      numobjects = in.readShort();
      objects = new sumeaobject[numobjects];

      for (int o=0; o<numobjects; o++) {
        objects[o] = new sumeaobject();
        sumeaobject so = objects[o];
        // Base env-map s coordinate: 2359296 is column 1152 in 11-bit fixed point.
        so.envoffset = 262144 * 9;
        so.numpoints = in.readShort();
        // Room for twice the points at three floats each; the read fills the first half.
        so.coords = new float[so.numpoints * 3 * 2];
        so.coords[0] = 123f;
        for (int m = 0; m < so.numpoints * 3; m += 3) {
          so.coords[m + 0] = in.readFloat() * scale;
          so.coords[m + 1] = in.readFloat() * scale;
          so.coords[m + 2] = in.readFloat() * scale;
        }
        so.numpolys = in.readShort();
        so.polys = new int[so.numpolys * 8];
        so.texcrd = new float[so.numpolys * 8];
        int ppp = 0;
        for (int n = 0; n < so.numpolys; n++) {
          // Point indices become coords offsets (index times 3), and the second and third are
          // stored swapped, reversing the file's winding.
          so.polys[ppp + 0] = in.readShort() * 3;
          so.polys[ppp + 2] = in.readShort() * 3;
          so.polys[ppp + 1] = in.readShort() * 3;
          so.polys[ppp + 3] = in.readShort();
          so.polys[ppp + 4] = 0;
          so.polys[ppp + 5] = 0;
          so.polys[ppp + 6] = 0;
          so.polys[ppp + 7] = 0;
          ppp += 8;
        }
      }

      // fitsizemaps reads the mapping rectangles and calcnormals reads surftype, so both run only
      // in this branch and only after readmapfile.
      if ((status & 2) == 2) {
        numsurfaces = in.readShort();
        surfacemapping = new Vector();
        for (int s=0; s<numsurfaces; s++) {
          String surfacename = in.readUTF();
          surfacemapping.addElement(surfacename);
        }

        this.readmapfile(url, mapfilename);
        fitsizemaps();

        for (int o=0; o<this.numobjects; o++) {
          sumeaobject so = objects[o];
          calcnormals(so);
        }

      }



      if ((status & 4) == 4) {
        numkeys = in.readShort();
        // Seven camera floats per key; each object also gets six per key, read right after the
        // camera values of the same key.
        keyframes = new float[numkeys * 7];
        for (int o=0; o<this.numobjects; o++) {
          objects[o].keyframes = new float[numkeys * 6];
        }
        int h = 0;
        int r = 0;
        for (int i = 0; i < this.numkeys; i++) {
          keyframes[h++] = in.readFloat();
          keyframes[h++] = in.readFloat();
          keyframes[h++] = in.readFloat();
          keyframes[h++] = in.readFloat();
          keyframes[h++] = in.readFloat();
          keyframes[h++] = in.readFloat();
          keyframes[h++] = in.readFloat();

          for (int o=0; o<this.numobjects; o++) {
            sumeaobject so = objects[o];
            so.keyframes[r+0] = in.readFloat();
            so.keyframes[r+1] = in.readFloat();
            so.keyframes[r+2] = in.readFloat();

            so.keyframes[r+3] = in.readFloat();
            so.keyframes[r+4] = in.readFloat();
            so.keyframes[r+5] = in.readFloat();
          }
          r+=6;
        }
      }

      // read heirachy
      if ((status & 8) == 8) {
        for (int o=0; o<numobjects; o++) {
          sumeaobject so = objects[o];
          // Index into rotatecoords' matrix list, where 0 is the camera and k is object k - 1; it
          // must name an earlier object.
          so.parent = in.readShort();
        }
      }

    } catch (Exception e) {
      // The stream is still closed by try-with-resources.
      System.out.println("Failed to read objects : " + e);
      return false;
    }
    return true;
  }

  /**
   * Row-major product m1 * m2; applied to a point, m2 acts first.
   */
  private matrix mulmatrices(matrix m1, matrix m2)
  {
    matrix rmx = new matrix();
    rmx.mx0 = m1.mx0 * m2.mx0 + m1.mx1 * m2.mx3 + m1.mx2 * m2.mx6;
    rmx.mx1 = m1.mx0 * m2.mx1 + m1.mx1 * m2.mx4 + m1.mx2 * m2.mx7;
    rmx.mx2 = m1.mx0 * m2.mx2 + m1.mx1 * m2.mx5 + m1.mx2 * m2.mx8;
    rmx.mx3 = m1.mx3 * m2.mx0 + m1.mx4 * m2.mx3 + m1.mx5 * m2.mx6;
    rmx.mx4 = m1.mx3 * m2.mx1 + m1.mx4 * m2.mx4 + m1.mx5 * m2.mx7;
    rmx.mx5 = m1.mx3 * m2.mx2 + m1.mx4 * m2.mx5 + m1.mx5 * m2.mx8;
    rmx.mx6 = m1.mx6 * m2.mx0 + m1.mx7 * m2.mx3 + m1.mx8 * m2.mx6;
    rmx.mx7 = m1.mx6 * m2.mx1 + m1.mx7 * m2.mx4 + m1.mx8 * m2.mx7;
    rmx.mx8 = m1.mx6 * m2.mx2 + m1.mx7 * m2.mx5 + m1.mx8 * m2.mx8;

    return rmx;
  }

  /**
   * Scales to unit length; a zero vector gives NaN components.
   */
  private float[] normalize(float x, float y, float z)
  {
    float l = (float) Math.sqrt(x * x + y * y + z * z);
    float[] v = new float[3];
    v[0] = x / l;
    v[1] = y / l;
    v[2] = z / l;
    return v;
  }

  /**
   * Sets the camera pose for the current frame by Catmull-Rom interpolation of the camera keys,
   * then advances the frame counter. Does nothing unless there are more than three keys, and on
   * each call it also spins object 2 by 0.01 radians.
   */
  private void parsekeys()
  {
    if (this.numkeys > 3) {
      this.objects[2].h += 0.01;

      float[] cam = new float[6];
      // The fourth-last key's first float is the loop length in frames; it must be positive, or
      // the modulo below throws.
      int mz = this.numkeys - 3 - 1;
      int looplength = (int) this.keyframes[mz * 7];
      // Wraps the playback position into the loop.
      int frame = (this.pathoffset + this.keyptr) % looplength;

      // Each keyframe segment spans 35 frames, and t selects four consecutive keys for Catmull-Rom
      // interpolation. Example: frame 80 gives keys 2-5 at tt = 10/35.
      int t = frame / 35;
      int key1 = t + 1;
      int key2 = t + 2;
      int key3 = t + 3;
      float tt = (frame % 35) / 35.0f;

      if (this.advance) {
        this.keyptr += 1;
      }

      // tt squared and cubed, despite their names.
      float ttt = tt * tt;
      float tttt = ttt * tt;
      int ta = t * 6;
      int tb = key1 * 6;
      int tc = key2 * 6;
      int td = key3 * 6;

      for (int n = 1; n < 7; n++) {
        // ta * 7 / 6 equals t * 7, the start of key t's seven floats; n runs over slots 1 to 6,
        // skipping slot 0.
        float xp1 = this.keyframes[ta * 7 / 6 + n];
        float xp2 = this.keyframes[tb * 7 / 6 + n];
        float xp3 = this.keyframes[tc * 7 / 6 + n];
        float xp4 = this.keyframes[td * 7 / 6 + n];

        // Cubic Hermite form whose tangents are half the sum of the neighbouring differences; at
        // tt 0 it returns xp2 and at tt 1 xp3.
        cam[n - 1] = (2.0f * tttt - 3.0f * ttt + 1.0f) * xp2
                   + (-2.0f * tttt + 3.0f * ttt) * xp3
                   + ((xp3 - xp2) / 2.0f + (xp2 - xp1) / 2.0f) * (tttt - 2.0f * ttt + tt)
                   + ((xp4 - xp3) / 2.0f + (xp3 - xp2) / 2.0f) * (tttt - ttt);
      }
      // Positions use the same scale as mesh coordinates, and the angles below are converted from
      // degrees.
      this.camx = cam[0] * this.scale;
      this.camy = cam[1] * this.scale;
      this.camz = cam[2] * this.scale;

      this.camh = cam[3] / this.ja;
      this.camp = cam[4] / this.ja;
      this.camb = cam[5] / this.ja;

    }
  }

  /**
   * Loads a properties file and fills one surface record per name in surfacemapping from keys
   * name.t, .l, .b, .r, .maptype, .surftype and .fake. A missing or unparsable value throws and
   * the error is printed; that surface stays partly filled and later ones stay null.
   */
  private void readmapfile(URL url, String mapfilename)
  {
    surfaces = new sumeasurface[this.numsurfaces];
    try {
      URL ulocation = new URL(url, mapfilename);
      InputStream in = ulocation.openStream();
      Properties props = new Properties();
      // The stream is closed even if loading fails.
      try { props.load(in); } finally { in.close(); }

      for (int s=0; s<numsurfaces; s++) {
        String surfacename = (String) surfacemapping.elementAt(s);
        surfaces[s] = new sumeasurface();

        if (debug) {
          System.out.println("Reading " + surfacename);
        }
        surfaces[s].name = surfacename;
        surfaces[s].top = Float.valueOf(props.getProperty(surfacename + ".t")).floatValue();
        surfaces[s].left = Float.valueOf(props.getProperty(surfacename + ".l")).floatValue();
        surfaces[s].bottom = Float.valueOf(props.getProperty(surfacename + ".b")).floatValue();
        surfaces[s].right = Float.valueOf(props.getProperty(surfacename + ".r")).floatValue();
        surfaces[s].maptype = Integer.parseInt(props.getProperty(surfacename + ".maptype"));
        // Selects the raster routine in drawpolygons: 1 affine, 2 texture plus env map, 3
        // perspective, 5 transparent; values 2 and 4 also drive calcnormals.
        surfaces[s].surftype = Integer.parseInt(props.getProperty(surfacename + ".surftype"));
        // The depth bias (key fake) is parsed as an integer, though it is added to a float depth.
        surfaces[s].depthbias = Integer.parseInt(props.getProperty(surfacename + ".fake"));
      }

    } catch(Exception e) {
      System.out.println("Error reading map file : " + e);
    }
  }

  /**
   * Renders one frame, and the order matters. The camera pose must exist before projection, the
   * zbuffer must be cleared and filled by polygons before particles test it, rotatecoords sets
   * flarefacing for sunbeam, and remap must follow every drawing stage.
   */
  public void redraw()
  {
    this.parsekeys();
    this.clear();
    this.rotatecoords();
    this.getvisible();
    this.drawpolygons();
    this.drawparticles();
    this.sunbeam();
    this.remap();
    // Sends the whole dest buffer to the image's consumers.
    this.memi.newPixels(0, 0, xsize, ysize, true);
  }

  /**
   * Converts the packed colour buffer to ARGB for the image.
   */
  private void remap()
  {
    for (int m = 0; m < xsize * ysize; m++) {
      this.dest[m] = this.convtab[this.source[m] & 0xfffff];
    }
  }

  /**
   * Concatenates all objects into the global arrays the renderer uses. Point offsets in polys are
   * shifted by the preceding objects' point total times 3, and normal offsets by their normal
   * total times 2, so they index projized and envcrd directly. Must run after initscene and before
   * redraw.
   */
  public void remapscene()
  {
    this.numnormals = 0;
    this.numpoints = 0;
    this.numpolys = 0;
    int p = 0;
    int n = 0;

    // get total poly count
    for (int o=0; o<numobjects; o++) {
      sumeaobject so = objects[o];
      this.numpolys += so.numpolys;
      this.numpoints += so.numpoints;
      this.numnormals += so.numnormals;
    }

    // Sized for all triangles, all normals and all points across every object.
    this.polys = new int[this.numpolys * 8];
    this.sorted = new int[this.numpolys * 8];
    this.texcrd = new float[this.numpolys * 8];
    this.envcrd = new float[this.numnormals * 2];
    this.projized = new float[this.numpoints * 3];

    // construct
    int xn = 0;
    int up = 0;
    for (int o=0; o<numobjects; o++) {
      sumeaobject so = objects[o];
      int m = 0;

      // build polys
      for (int poly = 0; poly < so.numpolys; poly++) {
        // Point offsets plus p, the number of preceding floats in projized.
        this.polys[xn++] = so.polys[m++] + p;
        this.polys[xn++] = so.polys[m++] + p;
        this.polys[xn++] = so.polys[m++] + p;
        this.polys[xn++] = so.polys[m++];
        // envcrd offsets plus up, the number of preceding env floats; slots 3 and 7 are copied
        // unchanged.
        this.polys[xn++] = so.polys[m++] + up;
        this.polys[xn++] = so.polys[m++] + up;
        this.polys[xn++] = so.polys[m++] + up;
        this.polys[xn++] = so.polys[m++];
      }

      // update offsets
      p += so.numpoints * 3;
      up += so.numnormals * 2;

      // build texcrd
      m = 0;
      // Copies eight texture floats per triangle, in the same order as polys.
      for (int c = 0; c < so.numpolys * 8; c++) {
        this.texcrd[n++] = so.texcrd[m++];
      }
    }
  }

  /**
   * Builds each object's world matrix from its parent's, transforms its points into camera space,
   * projects them into projized and records projoffset. It also turns rotated normals into
   * environment-map coordinates and, for object 1, computes flarefacing.
   */
  private void rotatecoords()
  {
    // rotate coordinates
    int dst_pos = 0, dst_nrm = 0;

    // Slot 0 is the camera rotation with zero translation; slot o + 1 holds object o's combined
    // rotation and position.
    matrix[] rmx = new matrix[this.numobjects + 1];
    rmx[0] = calcHPBmatrix(camh, camp, camb);
    rmx[0].mx = 0f;
    rmx[0].my = 0f;
    rmx[0].mz = 0f;

    float cm0 = rmx[0].mx0;
    float cm1 = rmx[0].mx1;
    float cm2 = rmx[0].mx2;
    float cm3 = rmx[0].mx3;
    float cm4 = rmx[0].mx4;
    float cm5 = rmx[0].mx5;
    float cm6 = rmx[0].mx6;
    float cm7 = rmx[0].mx7;
    float cm8 = rmx[0].mx8;

    // Camera position in view axes, subtracted from each object's translation below.
    float camrotx = camx * cm0 + camy * cm1  + camz * cm2;
    float camroty = camx * cm3 + camy * cm4  + camz * cm5;
    float camrotz = camx * cm6 + camy * cm7  + camz * cm8;

    // matrix calculations
    for (int o=0; o<numobjects; o++) {
      sumeaobject so = objects[o];
      // Parent 0 uses the camera matrix itself; any other parent's matrix was built on an earlier
      // pass of this loop.
      int par = so.parent;

      float pa0 = rmx[par].mx0;
      float pa1 = rmx[par].mx1;
      float pa2 = rmx[par].mx2;
      float pa3 = rmx[par].mx3;
      float pa4 = rmx[par].mx4;
      float pa5 = rmx[par].mx5;
      float pa6 = rmx[par].mx6;
      float pa7 = rmx[par].mx7;
      float pa8 = rmx[par].mx8;

      // create rot mx
      float x = so.x;
      float y = so.y;
      float z = so.z;

      // Object position carried into the parent's frame and added to the parent's translation.
      float c = x * pa0 + y * pa1 + z * pa2 + rmx[par].mx;
      float c1 = x * pa3 + y * pa4 + z * pa5 + rmx[par].my;
      float c2 = x * pa6 + y * pa7 + z * pa8 + rmx[par].mz;

      rmx[o+1] = calcPHBmatrix(so.h, so.p, so.b);
      // Parent rotation times own rotation, so the object's own rotation is applied first.
      rmx[o+1] = mulmatrices(rmx[so.parent], rmx[o+1]);
      rmx[o+1].mx = c;
      rmx[o+1].my = c1;
      rmx[o+1].mz = c2;

      // rotate all points
      float rx0 = rmx[o+1].mx0;
      float rx1 = rmx[o+1].mx1;
      float rx2 = rmx[o+1].mx2;
      float rx3 = rmx[o+1].mx3;
      float rx4 = rmx[o+1].mx4;
      float rx5 = rmx[o+1].mx5;
      float rx6 = rmx[o+1].mx6;
      float rx7 = rmx[o+1].mx7;
      float rx8 = rmx[o+1].mx8;

      // Start of this object's points in projized, used by drawparticles and sunbeam.
      so.projoffset = dst_pos;
      c -= camrotx;
      c1 = c1 - camroty;
      c2 = c2 - camrotz;
      this.src = so.coords;
      for (int p = 0; p < so.numpoints * 3; p += 3) {
        float x2 = this.src[p+0];
        float y2 = this.src[p+1];
        float z2 = this.src[p+2];

        // View depth from the third matrix row.
        float xa1 = x2 * rx6 + y2 * rx7 + z2 * rx8 + c2;
        // Clamping to 1 keeps the perspective divides below finite and positive, including for
        // points behind the camera.
        if (xa1 < 1f) {
          xa1 = 1f;
        }

        // Screen y and x: offset times fov over depth, measured from the centre. Example: view x
        // 100, y 50 at depth 300 gives screen x 250 and y 75.
        this.projized[dst_pos++] = (x2 * rx3 + y2 * rx4 + z2 * rx5 + c1) * fovn/xa1 + ysized2;
        this.projized[dst_pos++] = (x2 * rx0 + y2 * rx1 + z2 * rx2 + c) * fov/xa1 + xsized2;
        this.projized[dst_pos++] = xa1;
      }

      // compute enviromental coords; objects without normals are skipped
      try {
        // s coordinates are centred on so.envoffset and t coordinates on row 128.
        float eoffset = so.envoffset;
        src = so.normals;

        if (o==1) {
          float b = this.src[0];
          float b1 = this.src[1];
          // Depth-axis component of object 1's first normal after rotation; object 1 gets no env
          // coordinates.
          this.flarefacing = b * rx6 + this.src[2] * rx7 + b1 * rx8;
        } else {
          for (int n = 0; n < so.numnormals * 3; n += 3) {
            float b3 = this.src[n];
            float b1 = this.src[n + 1];
            float b2 = this.src[n + 2];

            // Normals are stored as x, z, y, so src[n + 2] is y; the rotated component times
            // 260096 (127 * 2048) spans plus or minus 127 texels. Example: a normal along the
            // first view axis gets s at column 1152 + 127 = 1279.
            this.envcrd[dst_nrm++] = (b3 * rx0 + b2 * rx1 + b1 * rx2) * 260096.0f + eoffset;
            this.envcrd[dst_nrm++] = (b3 * rx3 + b2 * rx4 + b1 * rx5) * 260096.0f + 262144.0f;
          }
        }

      } catch(Exception e) {
      }

    }
  }

  /**
   * Adds a 256x256 light flare centred on object 1's first projected point. Each pixel's
   * brightness combines a radial falloff with a scrolling lightmap value, reduced by attenuation,
   * and selects a texel. That texel is added to the flare image texel and the sum is added onto
   * the screen, all with saturation.
   */
  public void sunbeam()
  {
    // Offset of screen x of object 1's first point; screen y sits just before it.
    int pos = this.objects[1].projoffset + 1;
    int by = (int)this.projized[pos-1];
    int bx = (int)this.projized[pos];
    // A flarefacing of -0.5 gives 200; the value is clamped to 0-255 and then scaled to whole
    // texture rows.
    int attenuation = (int)(flarefacing * -400);
    if (attenuation<0) {
      attenuation=0;
    }
    if (attenuation>255) {
      attenuation=255;
    }
    attenuation *= 2048;

    // The square's edges before clipping.
    int left = bx - 128;
    int top = by - 128;
    int right = left + 256;
    int bottom = top + 256;

    int cutx = 0;
    int cuty = 0;

    if (left < 0) {
      cutx = -left;
      left = 0;
    }
    if (top < 0) {
      cuty = -top;
      top = 0;
    }
    // The 256x256 flare square is clipped to the 400x200 screen. cutx and cuty record how much was
    // cut off the left and top, so table and texture reads start at the matching offset.
    if (right > xsize) {
      right = xsize;
    }
    if (bottom > ysize) {
      bottom = ysize;
    }

    int ww = right - left;
    // Starting offsets after clipping: into the 256x256 tables, into the screen, and into the
    // flare image at column 1280 of the atlas.
    int tableoff = cuty * 256 + cutx;
    int screenoff = top * xsize + left;
    int flareoff = 1280 + cutx + cuty * 2048;
    this.beamoffset += 2;

    for (int y = top; y < bottom; y++) {
      for (int x = left; x < right; x++) {
        // Brightness is radial falloff plus a lightmap sample that scrolls with beamoffset,
        // wrapped by & 4095 within the 64x64 lightmap. The result, minus the flare attenuation,
        // indexes column 0 of texture row bright/2048.
        int bright = this.brioff[tableoff] + this.lightmap[this.lightoff[tableoff++] + this.beamoffset & 4095] - attenuation;
        // Keeps strong attenuation from indexing before the start of texture.
        if (bright < 0) {
          bright = 0;
        }
        // Two saturating adds: flare texel plus brightness texel, then that sum plus the screen
        // pixel.
        this.source[screenoff] = this.addtab[this.source[screenoff++] + this.addtab[this.texture[flareoff] + this.texture[bright]]];
        flareoff++;
      } 
      // Skip to the next row in each of the three layouts, whose row widths are 2048, 256 and 400.
      flareoff += 2048 - ww;
      tableoff += 256 - ww;
      screenoff += xsize - ww;
    }
  }

}
