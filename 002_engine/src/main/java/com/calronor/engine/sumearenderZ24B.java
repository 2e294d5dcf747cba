/*
 * Software renderer that draws screen-space triangles into three per-pixel integer buffers and
 * turns them into an AWT Image. Each pixel keeps a 24-bit surface color, a shade word whose red,
 * green and blue sit one byte higher than in the color, and a depth where smaller means nearer.
 * renderPolygons sorts each triangle's vertices by y and splits it at the middle vertex. It hands
 * each half to one of twenty-four span routines chosen by the polygon's flags, and these read and
 * advance the shared left-edge fields sleft through zleft. A frame runs as clear (clearBuffers or
 * preRender), then renderPolygons, then rasterize, which multiplies color by shade through tables
 * built in init and publishes the result. init must run first, textures and environment maps must
 * be loaded beforehand, and each light needs setLightColor so its spectra exist.
 */
package com.calronor.engine;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * Sumearender of a canvas
 */

public class sumearenderZ24B implements sumearender {

    //renderer variables
    private int xsize;
    /**
     * Buffer width and height in pixels. Every buffer holds xsize * ysize entries in row-major
     * order, so pixel (x, y) is at y * xsize + x; the span routines keep row offsets already
     * multiplied by xsize.
     */
    private int ysize;
    /**
     * Image source built over the color array itself, so rasterize writes final pixels into color
     * and only needs newPixels to publish them. screenImage is the one Image object returned on
     * every frame.
     */
    private MemoryImageSource memi;
    private Image screenImage;
    /**
     * Per-pixel surface color as 0x00RRGGBB while drawing. rasterize overwrites it in place with
     * the lit result, so it must be cleared or refilled before the next frame, or translucent
     * spans will blend with last frame's lit pixels.
     */
    private int[] color;
    /**
     * Per-pixel light as 0xRRGGBB00, one byte above the color layout. Through the cRed, cGrn and
     * cBlu tables a shade byte of 128 leaves the matching color byte unchanged, lower bytes darken
     * it proportionally and higher bytes lift it toward 255.
     */
    private int[] shade;
    /**
     * Depth per pixel as z times 1024 in both affine and perspective spans. A span writes only
     * where its depth is strictly smaller than the stored one, and clearZBuffer resets every entry
     * to Integer.MAX_VALUE.
     */
    private int[] zbuffer;

    //textures and envmaps
    private int[][] textures;
    /**
     * textures has 1024 slots in four ranges: 0-255 hold single 256x256 textures, 256-511 hold
     * 256x256 atlases of four 128 tiles, 512-767 atlases of sixteen 64 tiles, and 768-1023 atlases
     * of sixty-four 32 tiles. envmaps holds up to 256 maps, each 256x256 and already in shade
     * layout.
     */
    private int[][] envmaps;
    /**
     * Number of textures appended per size. For 128, 64 and 32 the counter also picks the atlas
     * slot and the tile position inside it, so it must only grow; the code only ever increments
     * these counters.
     */
    private int numTex32 = 0;
    private int numTex64 = 0;
    private int numTex128 = 0;
    private int numTex256 = 0;
    private int numEnv = 0;

    //colors
    private int cRed[];
    private int cGrn[];
    private int cBlu[];

    //translucency
    private int[][] tpAlp;
    private int[][] tpRed;
    private int[][] tpGrn;
    private int[][] tpBlu;
    /**
     * Active blend tables, a row picked from the tp tables. Only init assigns them, to row 16, and
     * every translucent span reads them, so changing these four references changes the mix for all
     * translucency at once.
     */
    private int[] tAlp;
    private int[] tRed;
    private int[] tGrn;
    private int[] tBlu;

    //renderer
    private Component vc;
    /**
     * Surface records indexed by polys[poly + 3]. renderPolygons reads only their spc field, to
     * pick one of the light's four spectrum rows, so this array must be set before any shaded
     * polygon is drawn.
     */
    private sumeasurface[] surfaces;


    /**
     * Allocates the three frame buffers, wraps color in an animated MemoryImageSource, and
     * precomputes the lighting and blend tables. Every other method reads arrays created here, so
     * this must be called first, and calling it again discards all loaded textures and environment
     * maps because their arrays are recreated.
     */
    public void init(int xsize, int ysize, int d, Component vc) {

        this.xsize = xsize;
        this.ysize = ysize;

        // The three buffers share one index space. rasterize and the clear loops handle eight
        // entries per pass and test the bound only between passes, so xsize * ysize must be a
        // multiple of eight.
        color = new int[xsize * ysize];
        shade = new int[xsize * ysize];
        zbuffer = new int[xsize * ysize];
        // A 24-bit model with red, green and blue masks and no alpha mask, so the top byte of each
        // color entry is ignored when the image is produced. This is why cBlu entries may carry
        // set bits above the blue byte.
        DirectColorModel dcm = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
        memi = new MemoryImageSource(xsize, ysize, dcm, color, 0, xsize);
        // Animated with full-buffer updates so each newPixels call in rasterize resends the whole
        // array to the existing screenImage instead of building a new image every frame.
        memi.setAnimated(true);
        memi.setFullBufferUpdates(true);
        screenImage = vc.createImage(memi);
        int i = 0;

        //shading tables
        cRed = new int[256 * 256];
        cGrn = new int[256 * 256];
        cBlu = new int[256 * 256];
        i = 0;
        // Builds one entry per (shade y, color x) pair at index y * 256 + x. Up to 128 the shade
        // scales the color linearly, so 128 returns the color unchanged; above 128 the color is
        // blended toward 255. For color 200: shade 64 gives 100, shade 128 gives 200, shade 192
        // gives (55 * 64) / 127 + 200 = 227, and shade 255 gives 255.
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                // xs equals x for every x in 0..255, since multiplying by 255 and dividing by 255
                // cancels exactly in integer arithmetic here.
                int xs = (x * 255) / 255;
                int n = 0;
                if (y <= 128) {
                    n = (xs * y) / 128;
                } else {
                    n = ((255 - xs) * (y - 128)) / 127 + xs;
                }
                // Red and green results are stored already shifted to their byte in the final
                // pixel, so rasterize can OR the three lookups without any further shifting.
                cRed[i] = n << 16;
                cGrn[i] = n << 8;
                // Blue stays in the low byte. Subtracting 1 << 24 from a value below 256 sets the
                // whole top byte and leaves bits 8-23 zero, so the OR in rasterize keeps red and
                // green intact, and the 24-bit color model ignores the top byte.
                cBlu[i++] = n - 16777216;

            }
        }

        //transparency tables
        tpAlp = new int[33][64 * 64];
        tpRed = new int[33][64 * 64];
        tpGrn = new int[33][64 * 64];
        tpBlu = new int[33][64 * 64];
        // Builds 32 blend rows over 6-bit inputs at index (y / 4) * 64 + x / 4. In the translucent
        // spans y is the value already in the buffer and x the incoming one. Row r returns x + (y
        // - x) * r / 31, so row 0 gives the incoming value and row 31 the existing one. Each row
        // stores the same result four times, shifted to bits 24, 16, 8 and 0, so a lookup returns
        // a channel already in place.
        for (int r = 0; r < 32; r++) {
            i = 0;
            // The loops step by 4 because the spans keep only the top six bits of each channel;
            // entries are therefore computed from multiples of 4, and the lowest two bits of every
            // channel are lost in a blend.
            for (int y = 0; y < 256; y += 4) {
                for (int x = 0; x < 256; x += 4) {
                    // Worked value for row 16, existing 200 and incoming 100: (200 - 100) * 16 /
                    // 31 + 100 = 51 + 100 = 151. Integer division truncates toward zero, which
                    // matters when y is less than x and the product is negative.
                    final int c = ((y - x) * r) / 31 + x;
                    tpAlp[r][i] = c << 24;
                    tpRed[r][i] = c << 16;
                    tpGrn[r][i] = c << 8;
                    tpBlu[r][i++] = c;
                }
            }
        }

        //additive table
        i = 0;
        // Row 32 adds the two inputs instead of blending, clamped at 255: existing 200 plus
        // incoming 100 gives 255, and 40 plus 60 gives 100. It fills the same index layout and the
        // same four shifted copies as rows 0-31.
        for (int y = 0; y < 256; y += 4) {
            for (int x = 0; x < 256; x += 4) {
                int c = x + y;
                if (c > 255) {
                    c = 255;
                }
                tpAlp[32][i] = c << 24;
                tpRed[32][i] = c << 16;
                tpGrn[32][i] = c << 8;
                tpBlu[32][i++] = c;
            }
        }
        // Row 16 is the blend every translucent span uses: a little less than half of the existing
        // value plus the rest from the incoming one.
        tAlp = tpAlp[16];
        tRed = tpRed[16];
        tGrn = tpGrn[16];
        tBlu = tpBlu[16];

        // Empty slot arrays. Slots are filled by replaceTexture and addEnvMap, and the slot
        // numbers carried in a polygon's flags must refer to slots that have been filled, since
        // the span routines index the chosen array directly.
        textures = new int[1024][];
        envmaps = new int[256][];

        this.vc = vc;

    }

    /**
     * Starts a frame with every pixel set to one color. The color passes through int2tex so any
     * alpha byte is dropped, shade is reset to its constant and depth to Integer.MAX_VALUE, so the
     * frame begins fully blank.
     */
    public void clearBuffers(int color) {

        int xy = xsize * ysize;
        clearCBuffer(xy, color);
        clearSBuffer(xy);
        clearZBuffer(xy);

    }

    /**
     * Starts a frame from a background picture instead of a flat color. Values are copied as
     * given, without int2tex, and image.length must not exceed xsize * ysize. A shorter array
     * leaves the rest of color as it was, which after rasterize is the previous frame's lit
     * output.
     */
    public void clearBuffers(int[] image) {

        System.arraycopy(image, 0, color, 0, image.length);
        int xy = xsize * ysize;
        clearSBuffer(xy);
        clearZBuffer(xy);

    }

    /**
     * Stores the int2tex form of the color, so the top byte of every color entry starts at zero.
     * Eight entries are written per pass and the loop tests only before each pass, so xy must be a
     * multiple of eight.
     */
    private void clearCBuffer(int xy, int color) {

        int c = int2tex(color);
        int ii = 0;
        while (ii < xy) {
            this.color[ii++] = c;
            this.color[ii++] = c;
            this.color[ii++] = c;
            this.color[ii++] = c;
            this.color[ii++] = c;
            this.color[ii++] = c;
            this.color[ii++] = c;
            this.color[ii++] = c;
        }

    }

    /**
     * Resets every shade word to the same constant so pixels never covered by a polygon have a
     * defined light value when rasterize combines color with shade. The same eight-per-pass rule
     * as clearCBuffer applies.
     */
    private void clearSBuffer(int xy) {

        int ii = 0;
        while (ii < xy) {
            shade[ii++] = -2139062272;
            shade[ii++] = -2139062272;
            shade[ii++] = -2139062272;
            shade[ii++] = -2139062272;
            shade[ii++] = -2139062272;
            shade[ii++] = -2139062272;
            shade[ii++] = -2139062272;
            shade[ii++] = -2139062272;
        }

    }

    /**
     * Integer.MAX_VALUE is larger than any depth a span can store, so after clearing, the first
     * span that covers a pixel always passes the strict less-than test.
     */
    private void clearZBuffer(int xy) {

        int ii = 0;
        while (ii < xy) {
            zbuffer[ii++] = Integer.MAX_VALUE;
            zbuffer[ii++] = Integer.MAX_VALUE;
            zbuffer[ii++] = Integer.MAX_VALUE;
            zbuffer[ii++] = Integer.MAX_VALUE;
            zbuffer[ii++] = Integer.MAX_VALUE;
            zbuffer[ii++] = Integer.MAX_VALUE;
            zbuffer[ii++] = Integer.MAX_VALUE;
            zbuffer[ii++] = Integer.MAX_VALUE;
        }

    }

    /**
     * Converts each pixel from separate color and shade into final RGB by looking up each channel
     * in cRed, cGrn and cBlu, writes the result back into color, then pushes the array to
     * screenImage. Because color is overwritten, this belongs once per frame after all drawing,
     * followed by a clear before the next frame's drawing.
     */
    public Image rasterize() {

        int xy = xsize * ysize;
        int ii = 0;
        int r, g, b, s;
        while (ii < xy) {

            //byte by byte (r,g,b,s)
            s = (color[ii] & 0x00FF00FF) + (shade[ii] & 0xFF00FF00);
            // Color keeps red in bits 16-23 and blue in bits 0-7, while shade has red in 24-31 and
            // blue in 8-15, so adding the masked words cannot carry and packs shade above color. r
            // is then shade red * 256 + color red, the index cRed expects; for color 0x00C80000
            // and shade 0x80000000, r = 128 * 256 + 200 and the lookup returns red 200.
            r = (s >>> 16);
            // Green pairs shade bits 16-23 with color bits 8-15 the same way and shifts down by 8,
            // making shade green the high byte of the index and color green the low byte.
            g = ((shade[ii] & 0x00FF0000) + (color[ii] & 0x0000FF00)) >> 8;
            // The low 16 bits of s already hold shade blue above color blue, which is the cBlu
            // index without any shift.
            b = (s & 0x0000FFFF);
            // The three table entries occupy disjoint bytes, so OR assembles the final pixel; the
            // same four steps are repeated eight times per pass with ii advancing each time.
            color[ii++] = cRed[r] | cGrn[g] | cBlu[b];
            s = (color[ii] & 0x00FF00FF) + (shade[ii] & 0xFF00FF00);
            r = (s >>> 16);
            g = ((shade[ii] & 0x00FF0000) + (color[ii] & 0x0000FF00)) >> 8;
            b = (s & 0x0000FFFF);
            color[ii++] = cRed[r] | cGrn[g] | cBlu[b];
            s = (color[ii] & 0x00FF00FF) + (shade[ii] & 0xFF00FF00);
            r = (s >>> 16);
            g = ((shade[ii] & 0x00FF0000) + (color[ii] & 0x0000FF00)) >> 8;
            b = (s & 0x0000FFFF);
            color[ii++] = cRed[r] | cGrn[g] | cBlu[b];
            s = (color[ii] & 0x00FF00FF) + (shade[ii] & 0xFF00FF00);
            r = (s >>> 16);
            g = ((shade[ii] & 0x00FF0000) + (color[ii] & 0x0000FF00)) >> 8;
            b = (s & 0x0000FFFF);
            color[ii++] = cRed[r] | cGrn[g] | cBlu[b];
            s = (color[ii] & 0x00FF00FF) + (shade[ii] & 0xFF00FF00);
            r = (s >>> 16);
            g = ((shade[ii] & 0x00FF0000) + (color[ii] & 0x0000FF00)) >> 8;
            b = (s & 0x0000FFFF);
            color[ii++] = cRed[r] | cGrn[g] | cBlu[b];
            s = (color[ii] & 0x00FF00FF) + (shade[ii] & 0xFF00FF00);
            r = (s >>> 16);
            g = ((shade[ii] & 0x00FF0000) + (color[ii] & 0x0000FF00)) >> 8;
            b = (s & 0x0000FFFF);
            color[ii++] = cRed[r] | cGrn[g] | cBlu[b];
            s = (color[ii] & 0x00FF00FF) + (shade[ii] & 0xFF00FF00);
            r = (s >>> 16);
            g = ((shade[ii] & 0x00FF0000) + (color[ii] & 0x0000FF00)) >> 8;
            b = (s & 0x0000FFFF);
            color[ii++] = cRed[r] | cGrn[g] | cBlu[b];
            s = (color[ii] & 0x00FF00FF) + (shade[ii] & 0xFF00FF00);
            r = (s >>> 16);
            g = ((shade[ii] & 0x00FF0000) + (color[ii] & 0x0000FF00)) >> 8;
            b = (s & 0x0000FFFF);
            color[ii++] = cRed[r] | cGrn[g] | cBlu[b];

        }

        // Marks the whole frame as changed; with full-buffer updates enabled, consumers of
        // screenImage receive the current contents of the color array.
        memi.newPixels(0, 0, xsize, ysize, true);
        return screenImage;

    }

    /**
     * Appends a new texture and returns the id that replaceTexture gives the new slot or tile;
     * passing -1 is what selects the append path.
     */
    public int addTexture(Image image) {

        return replaceTexture(image, -1);

    }

    /**
     * Loads an image as a texture: picks the smallest size of 32, 64, 128 or 256 that holds the
     * larger side, rescales to that square if needed, converts to color layout, and stores it
     * alone (256) or as a tile inside a 256x256 atlas. With id -1 it appends and advances that
     * size's counter; otherwise it overwrites using id as given. Example: a 100x60 image gets size
     * 128 and is stretched to 128x128.
     */
    public int replaceTexture(Image image, int id) {

        System.out.println("Adding texture");
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        int tSize = 32;

        // Images larger than 256 on a side also end at size 256 and are scaled down; images
        // smaller than 32 are scaled up to 32.
        int max = (w > h) ? w : h;
        if (max > 32) {
            tSize = 64;
        }
        if (max > 64) {
            tSize = 128;
        }
        if (max > 128) {
            tSize = 256;
        }

        // grabImage returns the pixels in ARGB order at the image's own size; the alpha byte
        // survives scaling only until c2tex strips it.
        int[] image1d = grabImage(image);
        // Any non-square image is resampled even when one side already matches, which stretches it
        // to the square size.
        if (w != tSize || h != tSize) {
            image1d = scaleImage(image1d, w, h, tSize);
        }
        System.out.println("Texture scaled!");
        final int texSize = tSize * tSize;

        // A 256 texture fills a whole slot, so the append path uses numTex256 directly as both
        // slot and returned id, giving ids 0 upward.
        if (tSize == 256) {
            if (id == -1) {
                textures[numTex256++] = c2tex(image1d);
                return numTex256 - 1;
            }
            textures[id] = c2tex(image1d);
            return id;

        } else if (tSize == 128) {
            if (id == -1) {
                // Four 128 tiles share one atlas: numTex128 / 4 picks the atlas after slot 256,
                // and a new atlas array is allocated only when the count is a multiple of four, so
                // tiles already placed in the current atlas are kept.
                final int big128 = (numTex128 >> 2) + 256;
                if ((numTex128 & 3) == 0) {
                    // texSize << 2 is 128 * 128 * 4 = 65536 entries, exactly one 256x256 atlas.
                    textures[big128] = new int[texSize << 2];
                }
                // The tile column is bit 0 and the row is bit 1 of the count; the third 128
                // texture (count 2) goes to column 0, row 1 of atlas 256.
                copyTex(c2tex(image1d), textures[big128], tSize, (numTex128 & 1), ((numTex128 & 3) >> 1));
                numTex128++;
                // Returns the count before the increment plus 256, so the first 128 texture
                // appended returns 256 and the second 257.
                return numTex128 + 255;
            }
            // Replacement takes the atlas from id / 4 and the tile from the low two bits of id,
            // and writes into the atlas array at that slot, which must already have been allocated
            // by an earlier append.
            copyTex(c2tex(image1d), textures[(id >> 2) + 256], tSize, (id & 1), ((id & 3) >> 1));
            return id;

        } else if (tSize == 64) {
            if (id == -1) {
                // Sixteen 64 tiles per atlas starting at slot 512: count / 16 picks the atlas,
                // bits 0-1 the column and bits 2-3 the row, and texSize << 4 again makes 65536
                // entries. Example: the seventh 64 texture (count 6) lands in atlas 512 at column
                // 2, row 1, and the call returns 518.
                final int big64 = (numTex64 >> 4) + 512;
                if ((numTex64 & 15) == 0) {
                    textures[big64] = new int[texSize << 4];
                }
                copyTex(c2tex(image1d), textures[big64], tSize, (numTex64 & 3), ((numTex64 & 15) >> 2));
                numTex64++;
                return numTex64 + 511;
            }
            // Replacement of a 64 texture reads the atlas from id / 16 and the tile from the low
            // four bits of id, with the same column and row split as the append path.
            copyTex(c2tex(image1d), textures[(id >> 4) + 512], tSize, (id & 3), ((id & 15) >> 2));
            return id;

        } else //assume 32
        {
            if (id == -1) {
                // Sixty-four 32 tiles per atlas starting at slot 768, arranged 8 by 8: bits 0-2 of
                // the count give the column and bits 3-5 the row, and texSize << 6 yields 65536
                // entries.
                final int big32 = (numTex32 >> 6) + 768;
                if ((numTex32 & 63) == 0) {
                    textures[big32] = new int[texSize << 6];
                }
                copyTex(c2tex(image1d), textures[big32], tSize, (numTex32 & 7), ((numTex32 & 63) >> 3));
                numTex32++;
                return numTex32 + 767;
            }
            // Replacement of a 32 texture uses id / 64 for the atlas and the low six bits of id
            // for the tile position.
            copyTex(c2tex(image1d), textures[(id >> 6) + 768], tSize, (id & 7), ((id & 63) >> 3));
            return id;

        }

    }

    /**
     * Resamples a w1 x h1 RGB image to wh2 x wh2 with bilinear filtering. Source positions are
     * spread so the first and last output pixels land exactly on the first and last source pixels;
     * for w1 = 100 and wh2 = 128, output column 127 reads source column 99. Only red, green and
     * blue are kept in the output.
     */
    private int[] scaleImage(int[] img, int w1, int h1, int wh2) {

        int[] img2 = new int[wh2 * wh2];
        int i = 0;

        //bilinear filtering
        for (int y1 = 0; y1 < wh2; y1++) {
            for (int x1 = 0; x1 < wh2; x1++) {
                // The products are taken in integers before the float division, so positions are
                // exact for image sizes in the ranges used here; when w1 equals wh2 every position
                // is a whole number and the image is copied unchanged.
                float sx = (float) ((w1 - 1) * x1) / (wh2 - 1);
                float sy = (float) ((h1 - 1) * y1) / (wh2 - 1);
                int x2 = (int) sx;
                int y2 = (int) sy;
                // The neighbour index wraps with the modulo. At the last column or row the
                // fraction is zero, so the wrapped neighbour gets no weight and the index stays
                // inside the image.
                int x3 = (x2 + 1) % w1;
                int y3 = (y2 + 1) % h1;
                // Fractions in [0, 1) weight the right neighbour against the left and the bottom
                // against the top.
                float xs = sx - x2;
                float ys = sy - y2;
                int tl = img[y2 * w1 + x2];
                int tr = img[y2 * w1 + x3];
                int bl = img[y3 * w1 + x2];
                int br = img[y3 * w1 + x3];
                // Each channel is blended along the top row, then along the bottom row, then
                // between the two; lerp truncates toward zero, so each result stays within 0..255
                // and the shifts below cannot overlap.
                int r = lerp(lerp(((tl & 0xff0000) >> 16), ((tr & 0xff0000) >> 16), xs),
                        lerp(((bl & 0xff0000) >> 16), ((br & 0xff0000) >> 16), xs), ys);
                int g = lerp(lerp(((tl & 0xff00) >> 8), ((tr & 0xff00) >> 8), xs),
                        lerp(((bl & 0xff00) >> 8), ((br & 0xff00) >> 8), xs), ys);
                int b = lerp(lerp((tl & 0xff), (tr & 0xff), xs),
                        lerp((bl & 0xff), (br & 0xff), xs), ys);
                img2[i++] = (r << 16) + (g << 8) + b;
            }
        }
        return img2;

    }

    /**
     * Linear blend from s at t = 0 to e at t = 1, truncated toward zero: lerp(10, 20, 0.55) gives
     * (int) 15.5 = 15.
     */
    private int lerp(int s, int e, float t) {

        return (int) (t * (e - s) + s);

    }

    /**
     * Copies a wh x wh texture into a 256-wide atlas at tile column x and row y. The start offset
     * is y * wh rows of 256 entries plus x * wh columns; after each texture row the index skips
     * the remaining 256 - wh entries to the next atlas row. For wh = 64, x = 2, y = 1 the first
     * texel lands at 64 * 256 + 128 = 16512.
     */
    private void copyTex(int[] orig, int[] tex, int wh, int x, int y) {

        int xy = ((y * wh) << 8) + (x * wh);
        int i = 0;
        for (int j = 0; j < wh; j++) {
            for (int k = 0; k < wh; k++) {
                tex[xy++] = orig[i++];
            }
            xy += 256 - wh;
        }

    }

    /**
     * Adds an environment map. The image is always resampled to 256x256; at that size already,
     * scaleImage copies it unchanged. It is stored in shade layout because the environment spans
     * write its entries straight into the shade buffer, where they act as the light. The returned
     * index is what bits 22-29 of a polygon's flags must carry.
     */
    public int addEnvMap(Image envImage) {

        int w1 = envImage.getWidth(null);
        int h1 = envImage.getHeight(null);
        int[] image1d = grabImage(envImage);
        image1d = scaleImage(image1d, w1, h1, 256);
        envmaps[numEnv++] = c2shd(image1d);
        return numEnv - 1;

    }

    /**
     * Reads an image's pixels into a row-major int array through PixelGrabber, in its default ARGB
     * form. The image's width and height must already be known. On interruption or an aborted
     * fetch it only prints a message and still returns the array, whose unfilled entries stay
     * zero.
     */
    public int[] grabImage(Image image) {

        int w = image.getWidth(null);
        int h = image.getHeight(null);
        int[] image1d = new int[w * h];
        PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, image1d, 0, w);
        try {
            pg.grabPixels();

        } catch (InterruptedException e) {
            System.err.println("interrupted waiting for pixels!");
        }
        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            System.err.println("image fetch aborted or errored");
        }

        return image1d;

    }

    /**
     * Copies an ARGB array into texture layout, one int2tex per entry, in a new array of the same
     * length; the input is left unchanged.
     */
    private int[] c2tex(int[] image) {

        int[] newImage = new int[image.length];
        for (int i = 0; i < image.length; i++) {
            newImage[i] = int2tex(image[i]);
        }
        return newImage;

    }

    /**
     * Same as c2tex but into shade layout through int2shd; only environment maps take this path.
     */
    private int[] c2shd(int[] image) {

        int[] newImage = new int[image.length];
        for (int i = 0; i < image.length; i++) {
            newImage[i] = int2shd(image[i]);
        }
        return newImage;

    }

    /**
     * Drops the alpha byte, giving the 0x00RRGGBB layout stored in color and in textures:
     * 0xFF336699 becomes 0x00336699.
     */
    public int int2tex(int color) {

        return color & 0xFFFFFF;

    }

    /**
     * Moves RGB up one byte into the shade layout 0xRRGGBB00: 0xFF336699 becomes 0x33669900. An
     * input of 0x808080 gives a shade whose every channel byte is 128, which leaves colors
     * unchanged in rasterize.
     */
    public int int2shd(int color) {

        return (color & 0x00FFFFFF) << 8;

    }

    /**
     * Builds a light's spectra from its own front, middle and back colors and its spot shape,
     * which becomes the power argument.
     */
    public void initLight(sumealight light) {

        setLightColor(light, light.rgbFront, light.rgbMid, light.rgbBack, light.spotShape);

    }

    /**
     * Fills light.preCalcI with four 256-entry shade spectra and light.preNoShd with the middle
     * color. A vertex light value's high byte is the spectrum index: entries 0-127 all return the
     * back color, entries 128-255 rise from back to middle and add a highlight toward the front
     * color whose width depends on power. The four rows differ in how much highlight they add, and
     * each surface picks its row by spc >> 6.
     */
    public void setLightColor(sumealight light, int colorFront, int colorMid, int colorBack, float power) {

        if (power < 0) {
            power = 0;
        }
        if (power > 1) {
            power = 1;
        }
        // power is clamped to [0, 1], so the exponent runs from 1 to 129. A larger exponent keeps
        // the highlight near zero until q is close to 1, which narrows the bright spot.
        final float ipower = power * 128f + 1f;

        //shading spectrum
        light.preCalcI = new int[4][256];
        // The lower half of every row is the back color in shade layout, so all four rows agree
        // for light values below 128 * 256.
        for (int i = 0; i < 128; i++) {
            light.preCalcI[0][i] = ((colorBack & 0x00FFFFFF) << 8);
            light.preCalcI[1][i] = light.preCalcI[0][i];
            light.preCalcI[2][i] = light.preCalcI[0][i];
            light.preCalcI[3][i] = light.preCalcI[0][i];
        }
        // ii indexes the upper half, 128 to 255, while i counts the step within it.
        int ii = 128;
        for (int i = 0; i < 128; i++) {
            // q runs from 0 at index 128 to 1 at index 255.
            final float q = (float) i / 127f;
            // The base color moves linearly from back (q = 0) to middle (q = 1), channel by
            // channel, truncated toward zero.
            final int red = (int) ((float) (((colorMid & 0x00FF0000) >> 16) - ((colorBack & 0x00FF0000) >> 16)) * q + ((colorBack & 0x00FF0000) >> 16));
            final int grn = (int) ((float) (((colorMid & 0x0000FF00) >> 8) - ((colorBack & 0x0000FF00) >> 8)) * q + ((colorBack & 0x0000FF00) >> 8));
            final int blu = (int) ((float) ((colorMid & 0x000000FF) - (colorBack & 0x000000FF)) * q + (colorBack & 0x000000FF));

            // iq is sin(q * pi / 2) raised to ipower; with power 0 (exponent 1) and q = 0.5, iq is
            // about 0.707, and with power 1 (exponent 129) the same q gives a value very close to
            // 0.
            float iq = (float) Math.sin((float) q * (float) Math.PI / 2f);
            iq = (float) Math.pow(iq, ipower);
            // The clamps only guard float rounding, since the sine over [0, pi / 2] and its
            // positive powers already lie in [0, 1].
            if (iq < 0) {
                iq = 0;
            }
            if (iq > 1) {
                iq = 1;
            }
            // Row 0 is the base alone, packed as red << 24, green << 16, blue << 8 to match the
            // shade layout.
            light.preCalcI[0][ii] = (red << 24) + (grn << 16) + (blu << 8);
            // The highlight target moves from the middle color toward the front color by iq.
            final int mred = (int) ((float) (((colorFront & 0x00FF0000) >> 16) - ((colorMid & 0x00FF0000) >> 16)) * iq + ((colorMid & 0x00FF0000) >> 16));
            final int mgrn = (int) ((float) (((colorFront & 0x0000FF00) >> 8) - ((colorMid & 0x0000FF00) >> 8)) * iq + ((colorMid & 0x0000FF00) >> 8));
            final int mblu = (int) ((float) ((colorFront & 0x000000FF) - (colorMid & 0x000000FF)) * iq + (colorMid & 0x000000FF));
            // Rows 1, 2 and 3 move the base toward the highlight target by q / 3, 2q / 3 and q. At
            // index 255 (q = 1, iq = 1) row 3 equals the front color and row 0 the middle color,
            // so higher rows give brighter, more front-colored peaks.
            light.preCalcI[1][ii] = ((int) ((float) (mred - red) * (q * 0.3333333f) + red) << 24) + ((int) ((float) (mgrn - grn) * (q * 0.3333333f) + grn) << 16) + ((int) ((float) (mblu - blu) * (q * 0.3333333f) + blu) << 8);
            light.preCalcI[2][ii] = ((int) ((float) (mred - red) * (q * 0.666666f) + red) << 24) + ((int) ((float) (mgrn - grn) * (q * 0.666666f) + grn) << 16) + ((int) ((float) (mblu - blu) * (q * 0.666666f) + blu) << 8);
            light.preCalcI[3][ii++] = ((int) ((float) (mred - red) * q + red) << 24) + ((int) ((float) (mgrn - grn) * q + grn) << 16) + ((int) ((float) (mblu - blu) * q + blu) << 8);

        }
        // Polygons with shading bits 0 use this single shade: the middle color in shade layout,
        // with no dependence on vertex light.
        light.preNoShd = int2shd(colorMid);

    }

    /**
     * Reports a point as hidden when it lies at or past the right or bottom edge, or when p0 or p1
     * is negative; every other case returns false, including negative sx or sy and any value of
     * p2.
     */
    public boolean isHidden(float sx, float sy, float p0, float p1, float p2) {

        if (sx >= xsize) {
            return true;
        }
        if (sy >= ysize) {
            return true;
        }
        if (p0 < 0) {
            return true;
        }
        if (p1 < 0) {
            return true;
        }
        return false;

    }

    /**
     * Keeps a reference to the caller's array, so later changes to its elements are seen by
     * renderPolygons.
     */
    public void setSurfaces(sumeasurface[] surfaces) {

        this.surfaces = surfaces;

    }

    //rasterizer interpolation state
    private float sleft, tleft, uleft, vleft, zleft;
    /**
     * These steps and the left-edge values above them are shared between renderPolygons and the
     * span routines. renderPolygons sets each value at the first row and its per-row step, the
     * span adds the step after every scanline, and the values are left advanced past the segment,
     * so both must be reassigned before every call.
     */
    private float sleftadd, tleftadd, uleftadd, vleftadd, zleftadd;
    /**
     * Texture and environment map for the current polygon's spans, selected from the flags just
     * before the calls. Both are 256 entries wide: a lookup takes the row from bits 8-15 of the v
     * or t value and the column from bits 24-31 of the u or s accumulator, so coordinates wrap
     * every 256 texels.
     */
    private int[] texture, envmap;
    /**
     * Per-pixel changes across a scanline of each attribute divided by z and of 1/z itself. Only
     * the perspective spans read these; the affine spans receive their steps as arguments instead.
     */
    private float polysadd, polytadd, polyuadd, polyvadd, polyzadd;

    // Segment rasterizers: a/p = affine/perspective, c/t = flat color/texture,
    // f/g/e = flat shade/gouraud spectrum/environment map, trailing t = translucent.

    private void drawsegment_acf(float x1, float d1, float x2, float d2, int zstep, int y1, int y2, int color2, int shad2) {

        // Draws rows y1 to y2 - 1 of one flat-colored, flat-shaded half triangle. x1 and x2 are
        // the left and right edge positions at row y1, d1 and d2 their per-row slopes, and zleft
        // with zleftadd the depth along the left edge. zz is zstep as a float, used for the
        // sub-pixel correction.
        float zz = zstep;
        // Row offsets are kept pre-multiplied by xsize, so the loop ends when y reaches y2 * xsize
        // and each row adds xsize.
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            // The first pixel is one past the truncated left edge, clamped to 0; the end is one
            // past the truncated right edge, exclusive, clamped to xsize. For x1 = 3.4 and x2 =
            // 7.8 the span covers columns 4 to 7; when the edges cross, the end is not past the
            // start and the row is empty.
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            // Depth starts at the left edge and is moved by the distance from the edge to the
            // first pixel: for x1 = 3.4, zleft 5000 and zstep 100 the first pixel gets 5000 + 0.6
            // * 100 = 5060.
            int zi = (int) (zz * (x1b - x1) + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                // Strictly smaller wins, so of two surfaces at equal depth the one drawn first
                // stays.
                if (zi < zbuffer[i]) {
                    zbuffer[i] = zi;
                    color[i] = color2;
                    shade[i] = shad2;
                }
                zi += zstep;
            }

            // The edges and the shared left-edge depth advance together by one row; zleft keeps
            // its final value after the last row.
            y += xsize;
            x1 += d1;
            x2 += d2;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent counterpart of drawsegment_acf. It uses the same depth test but does not write
     * depth, so surfaces drawn later behind it can still cover those pixels. Color and shade are
     * each mixed with what is already in the buffer through the active blend tables.
     */
    private void drawsegment_acft(float x1, float d1, float x2, float d2, int zstep, int y1, int y2, int color2, int shad2) {

        float zz = zstep;
        int y = y1 * xsize;
        int y2b = y2 * xsize;

        //constant shade and color, reduced to 6 bits per channel
        final int c = shad2 >> 10;
        // shad2 >> 10 puts the top six bits of shade red, green and blue at bits 16-21, 8-13 and
        // 0-5, the incoming half of a blend index. color2 >> 2 does the same for the color
        // channels, so both can be combined with the existing pixel by OR.
        final int ca = c & 0x3f0000;
        final int cg = c & 0x3f00;
        final int cb = c & 0x3f;
        final int cc = color2 >> 2;
        final int ccr = cc & 0x3f0000;
        final int ccg = cc & 0x3f00;
        final int ccb = cc & 0x3f;

        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            int zi = (int) (zz * (x1b - x1) + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                if (zi < zbuffer[i]) {
                    // Shifting the existing color left by 4 puts the top six bits of its blue,
                    // green and red at bits 6-11, 14-19 and 22-27. After green is shifted by 8 and
                    // red by 16, each index is existing * 64 + incoming in 6-bit units, matching
                    // the table layout.
                    final int ci = color[i] << 4;
                    // tBlu returns the mix in the low byte, tGrn in the green byte and tRed in the
                    // red byte; the three do not overlap, so the sum forms 0x00RRGGBB.
                    color[i] = tBlu[ci & 0xfc0 | ccb] + tGrn[(ci & 0xfc000 | ccg) >> 8]
                            + tRed[(ci & 0xfc00000 | ccr) >> 16];
                    // The shade word is shifted right by 4 instead, since its channels sit one
                    // byte higher; the masks drop the sign bits the arithmetic shift brings in.
                    // Each shade channel is looked up one table up (blue through tGrn, green
                    // through tRed, red through tAlp), which puts it back in its shade position.
                    final int cs = shade[i] >> 4;
                    shade[i] = tGrn[cs & 0xfc0 | cb] + tRed[(cs & 0xfc000 | cg) >> 8]
                            + tAlp[(cs & 0xfc00000 | ca) >> 16];
                }
                zi += zstep;
            }

            y += xsize;
            x1 += d1;
            x2 += d2;
            zleft += zleftadd;
        }

    }

    /**
     * Flat color with Gouraud shading: the vertex light value is interpolated across the span and
     * looked up in the light spectrum sred. The light value is an 8.8 number whose high byte picks
     * one of the 256 spectrum entries.
     */
    private void drawsegment_acg(float x1, float d1, float x2, float d2, int sstep, int zstep, int y1, int y2, int color2, int[] sred) {

        float aa = sstep;
        float shdz = zstep;
        // The step and the running value are held shifted left by 16, so bits 24-31 carry the
        // spectrum index and the lower bits keep the fraction; >>> 24 reads it as 0..255. For a
        // left value of 0x1280 the index starts at 0x12 = 18. Light values of 65536 or more wrap
        // around.
        int wf = sstep << 16;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            // The start value gets the same sub-pixel correction as depth before being shifted
            // into place.
            int sht = (int) (aa * dx + sleft) << 16;
            int zi = (int) (shdz * dx + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                if (zi < zbuffer[i]) {
                    zbuffer[i] = zi;
                    color[i] = color2;
                    // The spectrum entry is already a full shade word, so it is stored without
                    // conversion.
                    shade[i] = sred[sht >>> 24];
                }
                sht += wf;
                zi += zstep;
            }

            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent Gouraud span with flat color: the color blends with color2 and each pixel's
     * spectrum entry blends with the existing shade; depth is tested but never written.
     */
    private void drawsegment_acgt(float x1, float d1, float x2, float d2, int sstep, int zstep, int y1, int y2, int color2, int[] sred) {

        float aa = sstep;
        float shdz = zstep;
        int wf = sstep << 16;
        int y = y1 * xsize;
        int y2b = y2 * xsize;

        final int c = color2 >> 2;
        final int ca = c & 0x3f0000;
        final int cg = c & 0x3f00;
        final int cb = c & 0x3f;

        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            int sht = (int) (aa * dx + sleft) << 16;
            int zi = (int) (shdz * dx + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                if (zi < zbuffer[i]) {
                    final int ci = color[i] << 4;
                    color[i] = tBlu[ci & 0xfc0 | cb] + tGrn[(ci & 0xfc000 | cg) >> 8]
                            + tRed[(ci & 0xfc00000 | ca) >> 16];
                    // >>> 10 puts the spectrum entry's top six bits of red, green and blue at
                    // 16-21, 8-13 and 0-5. The masks and the final >> 16 discard the other bits,
                    // so no extra masking is needed here.
                    final int cs = sred[sht >>> 24] >>> 10;
                    final int cc = shade[i] >> 4;
                    shade[i] = tGrn[cc & 0xfc0 | cs & 0x3f] + tRed[(cc & 0xfc000 | cs & 0x3f00) >> 8]
                            + tAlp[(cc & 0xfc00000 | cs) >> 16];
                }
                sht += wf;
                zi += zstep;
            }

            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Flat color with an environment map supplying the shade: s and t are interpolated, t gives
     * the map row from bits 8-15 and s, held shifted by 16, gives the column from its top byte.
     * Because only those bits are used, both coordinates wrap every 256 texels.
     */
    private void drawsegment_ace(float x1, float d1, float x2, float d2, int sstep, int tstep, int zstep, int y1, int y2, int color2) {

        float aa = sstep;
        float bb = tstep;
        float shdz = zstep;
        int wf = sstep << 16;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {

            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            int sht = (int) (aa * dx + sleft) << 16;
            // t is not shifted, so (it & 0xff00) is already the row times 256; for t = 0x0540 the
            // row offset is 5 * 256 = 1280.
            int it = (int) (bb * dx + tleft);
            int zi = (int) (shdz * dx + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                if (zi < zbuffer[i]) {
                    zbuffer[i] = zi;
                    color[i] = color2;
                    // The map entry is stored directly as the shade, so the map works as the light
                    // for this pixel.
                    shade[i] = envmap[(it & 0xff00) + (sht >>> 24)];
                }
                sht += wf;
                it += tstep;
                zi += zstep;
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            tleft += tleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent environment-mapped span with flat color: the color blends with color2, the map
     * entry blends with the existing shade, and depth is only tested.
     */
    private void drawsegment_acet(float x1, float d1, float x2, float d2, int sstep, int tstep, int zstep, int y1, int y2, int color2) {

        float aa = sstep;
        float bb = tstep;
        float shdz = zstep;
        int wf = sstep << 16;
        int y = y1 * xsize;
        int y2b = y2 * xsize;

        final int c = color2 >> 2;
        final int ca = c & 0x3f0000;
        final int cg = c & 0x3f00;
        final int cb = c & 0x3f;

        while (y < y2b) {

            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            int sht = (int) (aa * dx + sleft) << 16;
            int it = (int) (bb * dx + tleft);
            int zi = (int) (shdz * dx + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                if (zi < zbuffer[i]) {
                    final int ci = color[i] << 4;
                    color[i] = tBlu[ci & 0xfc0 | cb] + tGrn[(ci & 0xfc000 | cg) >> 8]
                            + tRed[(ci & 0xfc00000 | ca) >> 16];
                    // The map entry is reduced to its top six bits per channel exactly as a
                    // spectrum entry is in drawsegment_acgt.
                    final int cs = envmap[(it & 0xff00) + (sht >>> 24)] >>> 10;
                    final int cc = shade[i] >> 4;
                    shade[i] = tGrn[cc & 0xfc0 | cs & 0x3f] + tRed[(cc & 0xfc000 | cs & 0x3f00) >> 8]
                            + tAlp[(cc & 0xfc00000 | cs) >> 16];
                }
                sht += wf;
                it += tstep;
                zi += zstep;
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            tleft += tleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Affine textured span with a constant shade: u and v use the same fixed-point scheme as s and
     * t in the environment spans, so textures repeat every 256 texels. Only the texel and shad2
     * are written.
     */
    private void drawsegment_atf(float x1, float d1, float x2, float d2, int ustep, int vstep, int zstep, int y1, int y2, int shad2) {

        float aa = ustep;
        float bb = vstep;
        float shdz = zstep;
        int wf = ustep << 16;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            // u and v both start from the left-edge fields corrected by the sub-pixel distance;
            // only u is shifted, because v supplies the row offset through its bits 8-15.
            int sht = (int) (aa * dx + uleft) << 16;
            int it = (int) (bb * dx + vleft);
            int zi = (int) (shdz * dx + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                if (zi < zbuffer[i]) {
                    zbuffer[i] = zi;
                    // The texture is a whole 256x256 slot, so for an atlas the polygon's u and v
                    // must stay inside one tile's region to sample only that tile.
                    color[i] = texture[(it & 0xff00) + (sht >>> 24)];
                    shade[i] = shad2;
                }
                sht += wf;
                it += vstep;
                zi += zstep;
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent textured span with constant shade: each texel blends with the existing color and
     * shad2 with the existing shade; depth is tested but not written.
     */
    private void drawsegment_atft(float x1, float d1, float x2, float d2, int ustep, int vstep, int zstep, int y1, int y2, int shad2) {

        float aa = ustep;
        float bb = vstep;
        float shdz = zstep;
        int wf = ustep << 16;
        int y = y1 * xsize;
        int y2b = y2 * xsize;

        final int c = shad2 >> 10;
        final int ca = c & 0x3f0000;
        final int cg = c & 0x3f00;
        final int cb = c & 0x3f;

        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            int sht = (int) (aa * dx + uleft) << 16;
            int it = (int) (bb * dx + vleft);
            int zi = (int) (shdz * dx + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                if (zi < zbuffer[i]) {
                    final int ci = color[i] << 4;
                    // The texel is shifted right by 2 so each channel's top six bits sit at index
                    // position; the higher bits left above red's six are removed by the later >>
                    // 16.
                    final int ctt = texture[(it & 0xff00) + (sht >>> 24)] >> 2;
                    color[i] = tBlu[ci & 0xfc0 | ctt & 0x3f] + tGrn[(ci & 0xfc000 | ctt & 0x3f00) >> 8]
                            + tRed[(ci & 0xfc00000 | ctt) >> 16];
                    final int cs = shade[i] >> 4;
                    shade[i] = tGrn[cs & 0xfc0 | cb] + tRed[(cs & 0xfc000 | cg) >> 8]
                            + tAlp[(cs & 0xfc00000 | ca) >> 16];
                }
                sht += wf;
                it += vstep;
                zi += zstep;
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Affine texture with Gouraud shading: light, u and v fixed-point accumulators plus depth
     * advance per pixel, each starting from its left-edge field with the sub-pixel correction.
     */
    private void drawsegment_atg(float x1, float d1, float x2, float d2, int sstep, int ustep, int vstep, int zstep, int y1, int y2, int[] sred) {

        float cc = sstep;
        float aa = ustep;
        float bb = vstep;
        float shdz = zstep;
        int wf = ustep << 16;
        int sdf = sstep << 16;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            // The light accumulator uses the same << 16 layout as in drawsegment_acg, independent
            // of the u accumulator beside it.
            int shd = (int) (cc * dx + sleft) << 16;
            int sht = (int) (aa * dx + uleft) << 16;
            int it = (int) (bb * dx + vleft);
            int zi = (int) (shdz * dx + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                if (zi < zbuffer[i]) {
                    zbuffer[i] = zi;
                    color[i] = texture[(it & 0xff00) + (sht >>> 24)];
                    shade[i] = sred[shd >>> 24];
                }
                shd += sdf;
                sht += wf;
                it += vstep;
                zi += zstep;
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent form of drawsegment_atg: the texel and the spectrum entry each blend into the
     * buffer through the active tables, and depth is only tested.
     */
    private void drawsegment_atgt(float x1, float d1, float x2, float d2, int sstep, int ustep, int vstep, int zstep, int y1, int y2, int[] sred) {

        float cc = sstep;
        float aa = ustep;
        float bb = vstep;
        float shdz = zstep;
        int wf = ustep << 16;
        int sdf = sstep << 16;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            int shd = (int) (cc * dx + sleft) << 16;
            int sht = (int) (aa * dx + uleft) << 16;
            int it = (int) (bb * dx + vleft);
            int zi = (int) (shdz * dx + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                if (zi < zbuffer[i]) {
                    final int ci = color[i] << 4;
                    final int ctt = texture[(it & 0xff00) + (sht >>> 24)] >> 2;
                    color[i] = tBlu[ci & 0xfc0 | ctt & 0x3f] + tGrn[(ci & 0xfc000 | ctt & 0x3f00) >> 8]
                            + tRed[(ci & 0xfc00000 | ctt) >> 16];
                    final int cs = sred[shd >>> 24] >>> 10;
                    final int cs2 = shade[i] >> 4;
                    shade[i] = tGrn[cs2 & 0xfc0 | cs & 0x3f] + tRed[(cs2 & 0xfc000 | cs & 0x3f00) >> 8]
                            + tAlp[(cs2 & 0xfc00000 | cs) >> 16];
                }
                shd += sdf;
                sht += wf;
                it += vstep;
                zi += zstep;
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Affine texture plus environment map: the texture writes color and the map writes shade, so
     * the map acts as the light. s and t address the map, u and v the texture, each with its own
     * accumulator.
     */
    private void drawsegment_ate(float x1, float d1, float x2, float d2, int sstep, int tstep, int ustep, int vstep, int zstep, int y1, int y2) {

        float aa = sstep;
        float bb = tstep;
        float cc = ustep;
        float dd = vstep;
        float shdz = zstep;
        int uf = ustep << 16;
        int sf = sstep << 16;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            int jt = (int) (aa * dx + sleft) << 16;
            int ht = (int) (cc * dx + uleft) << 16;
            int gt = (int) (bb * dx + tleft);
            int it = (int) (dd * dx + vleft);
            int zi = (int) (shdz * dx + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                if (zi < zbuffer[i]) {
                    zbuffer[i] = zi;
                    color[i] = texture[(it & 0xff00) + (ht >>> 24)];
                    shade[i] = envmap[(gt & 0xff00) + (jt >>> 24)];
                }
                jt += sf;
                gt += tstep;
                ht += uf;
                it += vstep;
                zi += zstep;
            }

            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            tleft += tleftadd;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent form of drawsegment_ate: the texel blends into color and the map entry into
     * shade, with depth only tested.
     */
    private void drawsegment_atet(float x1, float d1, float x2, float d2, int sstep, int tstep, int ustep, int vstep, int zstep, int y1, int y2) {

        float aa = sstep;
        float bb = tstep;
        float cc = ustep;
        float dd = vstep;
        float shdz = zstep;
        int uf = ustep << 16;
        int sf = sstep << 16;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {

            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            int jt = (int) (aa * dx + sleft) << 16;
            int ht = (int) (cc * dx + uleft) << 16;
            int gt = (int) (bb * dx + tleft);
            int it = (int) (dd * dx + vleft);
            int zi = (int) (shdz * dx + zleft);
            int xy2 = x2b + y;
            for (int i = x1b + y; i < xy2; i++) {
                if (zi < zbuffer[i]) {
                    final int ci = color[i] << 4;
                    final int ctt = texture[(it & 0xff00) + (ht >>> 24)] >> 2;
                    color[i] = tBlu[ci & 0xfc0 | ctt & 0x3f] + tGrn[(ci & 0xfc000 | ctt & 0x3f00) >> 8]
                            + tRed[(ci & 0xfc00000 | ctt) >> 16];
                    final int cs = envmap[(gt & 0xff00) + (jt >>> 24)] >>> 10;
                    final int cs2 = shade[i] >> 4;
                    shade[i] = tGrn[cs2 & 0xfc0 | cs & 0x3f] + tRed[(cs2 & 0xfc000 | cs & 0x3f00) >> 8]
                            + tAlp[(cs2 & 0xfc00000 | cs) >> 16];
                }
                jt += sf;
                gt += tstep;
                ht += uf;
                it += vstep;
                zi += zstep;
            }

            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            tleft += tleftadd;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    // Perspective rasterizers divide by z every 16 pixels and interpolate linearly in between.

    private void drawsegment_pcf(float x1, float d1, float x2, float d2, int y1, int y2, int color2, int shad2) {

        // Perspective span with flat color and shade. zleft and polyzadd hold 1/z, which changes
        // linearly on screen; the true depth 1024 / (1/z), the same z * 1024 scale the affine
        // spans store, is computed exactly at the ends of each piece and stepped linearly in
        // between.
        float ff = polyzadd * 16f;
        int y = y1 * xsize;
        int yy = y2 * xsize;
        while (y < yy) {
            int xi1 = (int) x1;
            if (++xi1 < 0) {
                xi1 = 0;
            }
            int xi2 = (int) x2;
            xi2++;
            if (xi2 > xsize) {
                xi2 = xsize;
            }
            // 1/z at the first pixel, with the same sub-pixel correction as the affine spans.
            float zi = polyzadd * (xi1 - x1) + zleft;
            int x = xi1 + y;
            int xx = xi2 + y;
            int zinv = (int) (1024f / zi);
            while (x < xx) {
                int run = xx - x;
                int pt;
                int zinvstep;
                // Spans longer than 16 pixels are cut into 16-pixel pieces so the step can use a
                // shift by 4; the last piece, of 16 or fewer pixels, divides by its own length. A
                // 40-pixel span becomes pieces of 16, 16 and 8.
                if (run > 16) {
                    pt = 16 + x;
                    zi += ff;
                    // The step is the exact depth at the piece's end minus the depth reached by
                    // stepping, over 16, so truncation from earlier pieces is corrected instead of
                    // building up.
                    zinvstep = (int) (1024f / zi - zinv) >> 4;
                } else {
                    zi += polyzadd * run;
                    // run is at least 1 here because the loop runs only while x is below xx, so
                    // the division is always defined.
                    zinvstep = (int) (1024f / zi - zinv) / run;
                    pt = xx;
                }
                for (; x < pt; x++) {
                    if (zinv < zbuffer[x]) {
                        zbuffer[x] = zinv;
                        color[x] = color2;
                        shade[x] = shad2;
                    }
                    zinv += zinvstep;
                }
            }

            y += xsize;
            x1 += d1;
            x2 += d2;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent counterpart of drawsegment_pcf, mixing color2 and shad2 into the buffer exactly
     * as drawsegment_acft does; depth is tested but not stored.
     */
    private void drawsegment_pcft(float x1, float d1, float x2, float d2, int y1, int y2, int color2, int shad2) {

        float ff = polyzadd * 16f;
        int y = y1 * xsize;
        int yy = y2 * xsize;

        final int c = shad2 >> 10;
        final int ca = c & 0x3f0000;
        final int cg = c & 0x3f00;
        final int cb = c & 0x3f;
        final int cc = color2 >> 2;
        final int ccr = cc & 0x3f0000;
        final int ccg = cc & 0x3f00;
        final int ccb = cc & 0x3f;

        while (y < yy) {
            int xi1 = (int) x1;
            if (++xi1 < 0) {
                xi1 = 0;
            }
            int xi2 = (int) x2;
            xi2++;
            if (xi2 > xsize) {
                xi2 = xsize;
            }
            float zi = polyzadd * (xi1 - x1) + zleft;
            int x = xi1 + y;
            int xx = xi2 + y;
            int zinv = (int) (1024f / zi);
            while (x < xx) {
                int run = xx - x;
                int pt;
                int zinvstep;
                if (run > 16) {
                    pt = 16 + x;
                    zi += ff;
                    zinvstep = (int) (1024f / zi - zinv) >> 4;
                } else {
                    zi += polyzadd * run;
                    zinvstep = (int) (1024f / zi - zinv) / run;
                    pt = xx;
                }
                for (; x < pt; x++) {
                    if (zinv < zbuffer[x]) {
                        final int ci = color[x] << 4;
                        color[x] = tBlu[ci & 0xfc0 | ccb] + tGrn[(ci & 0xfc000 | ccg) >> 8]
                                + tRed[(ci & 0xfc00000 | ccr) >> 16];
                        final int cs = shade[x] >> 4;
                        shade[x] = tGrn[cs & 0xfc0 | cb] + tRed[(cs & 0xfc000 | cg) >> 8]
                                + tAlp[(cs & 0xfc00000 | ca) >> 16];
                    }
                    zinv += zinvstep;
                }
            }

            y += xsize;
            x1 += d1;
            x2 += d2;
            zleft += zleftadd;
        }

    }

    /**
     * Perspective Gouraud span with flat color. The light value was divided by z in
     * renderPolygons, so here it is multiplied back by the true z at each piece boundary and
     * stepped linearly within the piece. ff and gg are the changes of s/z and 1/z over a full
     * 16-pixel piece.
     */
    private void drawsegment_pcg(float x1, float d1, float x2, float d2, int y1, int y2, int color2, int[] sred) {

        float ff = polysadd * 16f;
        float gg = polyzadd * 16f;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            float shi = polysadd * dx + sleft;
            float zi = polyzadd * dx + zleft;
            int xy1 = x1b + y;
            int xy2 = x2b + y;
            // zinvf is the true z at the span start; multiplying s/z by it recovers s, and
            // multiplying by 1024 gives the stored depth.
            float zinvf = 1f / zi;
            float shz = shi * zinvf;
            // The light accumulator uses the same << 16 layout as the affine spans, with the
            // spectrum index in the top byte.
            int sh = (int) shz << 16;
            int zinv = (int) (zinvf * 1024f);
            while (xy1 < xy2) {
                int xtemp = xy2 - xy1;
                int pt;
                int shstep;
                int zinvstep;
                if (xtemp > 16) {
                    pt = 16 + xy1;
                    float shzOld = shz;
                    shi += ff;
                    zi += gg;
                    float znext = 1f / zi;
                    shz = shi * znext;
                    // Per-pixel step for a 16-pixel piece: the change in s across the piece is
                    // truncated to an integer, then shifted by 12, which equals << 16 followed by
                    // division by 16.
                    shstep = (int) (shz - shzOld) << 12;
                    zinvstep = (int) (znext * 1024f - zinv) >> 4;
                } else {
                    shi += polysadd * xtemp;
                    zi += polyzadd * xtemp;
                    float znext = 1f / zi;
                    float xtempf = 1f / xtemp;
                    // In the final piece the per-pixel change is computed as a float and truncated
                    // before the shift, so any change smaller than one unit of s per pixel becomes
                    // 0.
                    shstep = (int) ((shi * znext - shz) * xtempf) << 16;
                    zinvstep = (int) ((znext * 1024f - zinv) * xtempf);
                    pt = xy2;
                }
                for (; xy1 < pt; xy1++) {
                    if (zinv < zbuffer[xy1]) {
                        zbuffer[xy1] = zinv;
                        color[xy1] = color2;
                        shade[xy1] = sred[sh >>> 24];
                    }
                    sh += shstep;
                    zinv += zinvstep;
                }
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent form of drawsegment_pcg: the color blends with color2 and each pixel's spectrum
     * entry with the existing shade; depth is only tested.
     */
    private void drawsegment_pcgt(float x1, float d1, float x2, float d2, int y1, int y2, int color2, int[] sred) {

        float ff = polysadd * 16f;
        float gg = polyzadd * 16f;
        int y = y1 * xsize;
        int y2b = y2 * xsize;

        final int c = color2 >> 2;
        final int ca = c & 0x3f0000;
        final int cg = c & 0x3f00;
        final int cb = c & 0x3f;

        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            float shi = polysadd * dx + sleft;
            float zi = polyzadd * dx + zleft;
            int xy1 = x1b + y;
            int xy2 = x2b + y;
            float zinvf = 1f / zi;
            float shz = shi * zinvf;
            int sh = (int) shz << 16;
            int zinv = (int) (zinvf * 1024f);
            while (xy1 < xy2) {
                int xtemp = xy2 - xy1;
                int pt;
                int shstep;
                int zinvstep;
                if (xtemp > 16) {
                    pt = 16 + xy1;
                    float shzOld = shz;
                    shi += ff;
                    zi += gg;
                    float znext = 1f / zi;
                    shz = shi * znext;
                    shstep = (int) (shz - shzOld) << 12;
                    zinvstep = (int) (znext * 1024f - zinv) >> 4;
                } else {
                    shi += polysadd * xtemp;
                    zi += polyzadd * xtemp;
                    float znext = 1f / zi;
                    float xtempf = 1f / xtemp;
                    shstep = (int) ((shi * znext - shz) * xtempf) << 16;
                    zinvstep = (int) ((znext * 1024f - zinv) * xtempf);
                    pt = xy2;
                }
                for (; xy1 < pt; xy1++) {
                    if (zinv < zbuffer[xy1]) {
                        final int ci = color[xy1] << 4;
                        color[xy1] = tBlu[ci & 0xfc0 | cb] + tGrn[(ci & 0xfc000 | cg) >> 8]
                                + tRed[(ci & 0xfc00000 | ca) >> 16];
                        final int cs = sred[sh >>> 24] >>> 10;
                        final int cc = shade[xy1] >> 4;
                        shade[xy1] = tGrn[cc & 0xfc0 | cs & 0x3f] + tRed[(cc & 0xfc000 | cs & 0x3f00) >> 8]
                                + tAlp[(cc & 0xfc00000 | cs) >> 16];
                    }
                    sh += shstep;
                    zinv += zinvstep;
                }
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Perspective environment-mapped span with flat color: s/z, t/z and 1/z are interpolated and
     * divided back at each piece boundary. t is kept unshifted for the row offset and s shifted by
     * 16 for the column, as in the affine environment spans.
     */
    private void drawsegment_pce(float x1, float d1, float x2, float d2, int y1, int y2, int color2) {

        float ff = polysadd * 16f;
        float gg = polytadd * 16f;
        float hh = polyzadd * 16f;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            float shi = polysadd * dx + sleft;
            float thi = polytadd * dx + tleft;
            float zi = polyzadd * dx + zleft;
            int xy1 = x1b + y;
            int xy2 = x2b + y;
            float zinvf = 1f / zi;
            float shz = shi * zinvf;
            // toff is t at the span start; its bits 8-15 give the map row.
            int toff = (int) (thi * zinvf);
            int sh = (int) shz << 16;
            int zinv = (int) (zinvf * 1024f);
            while (xy1 < xy2) {
                int xtemp = xy2 - xy1;
                int pt;
                int shstep;
                int toffz;
                int zinvstep;
                if (xtemp > 16) {
                    pt = 16 + xy1;
                    float shzOld = shz;
                    shi += ff;
                    thi += gg;
                    zi += hh;
                    float znext = 1f / zi;
                    shz = shi * znext;
                    shstep = (int) (shz - shzOld) << 12;
                    // The t step over a piece is measured from the stepped toff, so the next piece
                    // corrects any truncation from the one before.
                    toffz = (int) (thi * znext - toff) >> 4;
                    zinvstep = (int) (znext * 1024f - zinv) >> 4;
                } else {
                    shi += polysadd * xtemp;
                    thi += polytadd * xtemp;
                    zi += polyzadd * xtemp;
                    float znext = 1f / zi;
                    float xtempf = 1f / xtemp;
                    shstep = (int) ((shi * znext - shz) * xtempf) << 16;
                    toffz = (int) ((thi * znext - toff) * xtempf);
                    zinvstep = (int) ((znext * 1024f - zinv) * xtempf);
                    pt = xy2;
                }
                for (; xy1 < pt; xy1++) {
                    if (zinv < zbuffer[xy1]) {
                        zbuffer[xy1] = zinv;
                        color[xy1] = color2;
                        shade[xy1] = envmap[(toff & 0xff00) + (sh >>> 24)];
                    }
                    sh += shstep;
                    toff += toffz;
                    zinv += zinvstep;
                }
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            tleft += tleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent form of drawsegment_pce: color blends with color2 and the map entry with the
     * existing shade, with depth only tested.
     */
    private void drawsegment_pcet(float x1, float d1, float x2, float d2, int y1, int y2, int color2) {

        float ff = polysadd * 16f;
        float gg = polytadd * 16f;
        float hh = polyzadd * 16f;
        int y = y1 * xsize;
        int y2b = y2 * xsize;

        final int c = color2 >> 2;
        final int ca = c & 0x3f0000;
        final int cg = c & 0x3f00;
        final int cb = c & 0x3f;

        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            float shi = polysadd * dx + sleft;
            float thi = polytadd * dx + tleft;
            float zi = polyzadd * dx + zleft;
            int xy1 = x1b + y;
            int xy2 = x2b + y;
            float zinvf = 1f / zi;
            float shz = shi * zinvf;
            int toff = (int) (thi * zinvf);
            int sh = (int) shz << 16;
            int zinv = (int) (zinvf * 1024f);
            while (xy1 < xy2) {
                int xtemp = xy2 - xy1;
                int pt;
                int shstep;
                int toffz;
                int zinvstep;
                if (xtemp > 16) {
                    pt = 16 + xy1;
                    float shzOld = shz;
                    shi += ff;
                    thi += gg;
                    zi += hh;
                    float znext = 1f / zi;
                    shz = shi * znext;
                    shstep = (int) (shz - shzOld) << 12;
                    toffz = (int) (thi * znext - toff) >> 4;
                    zinvstep = (int) (znext * 1024f - zinv) >> 4;
                } else {
                    shi += polysadd * xtemp;
                    thi += polytadd * xtemp;
                    zi += polyzadd * xtemp;
                    float znext = 1f / zi;
                    float xtempf = 1f / xtemp;
                    shstep = (int) ((shi * znext - shz) * xtempf) << 16;
                    toffz = (int) ((thi * znext - toff) * xtempf);
                    zinvstep = (int) ((znext * 1024f - zinv) * xtempf);
                    pt = xy2;
                }
                for (; xy1 < pt; xy1++) {
                    if (zinv < zbuffer[xy1]) {
                        final int ci = color[xy1] << 4;
                        color[xy1] = tBlu[ci & 0xfc0 | cb] + tGrn[(ci & 0xfc000 | cg) >> 8]
                                + tRed[(ci & 0xfc00000 | ca) >> 16];
                        final int cs = envmap[(toff & 0xff00) + (sh >>> 24)] >>> 10;
                        final int cc = shade[xy1] >> 4;
                        shade[xy1] = tGrn[cc & 0xfc0 | cs & 0x3f] + tRed[(cc & 0xfc000 | cs & 0x3f00) >> 8]
                                + tAlp[(cc & 0xfc00000 | cs) >> 16];
                    }
                    sh += shstep;
                    toff += toffz;
                    zinv += zinvstep;
                }
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            tleft += tleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Perspective textured span with constant shade: u/z and v/z are recovered at each piece
     * boundary as in drawsegment_pce, with u shifted for the column and v unshifted for the row.
     */
    private void drawsegment_ptf(float x1, float d1, float x2, float d2, int y1, int y2, int shad2) {

        float ff = polyuadd * 16f;
        float gg = polyvadd * 16f;
        float hh = polyzadd * 16f;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            float uui = polyuadd * dx + uleft;
            float thi = polyvadd * dx + vleft;
            float zi = polyzadd * dx + zleft;
            int xy1 = x1b + y;
            int xy2 = x2b + y;
            float zinvf = 1f / zi;
            float uz = uui * zinvf;
            // toff here is the texture's v, not an environment coordinate; its bits 8-15 give the
            // texture row.
            int toff = (int) (thi * zinvf);
            int uu = (int) uz << 16;
            int zinv = (int) (zinvf * 1024f);
            while (xy1 < xy2) {
                int xtemp = xy2 - xy1;
                int pt;
                int uustep;
                int toffz;
                int zinvstep;
                if (xtemp > 16) {
                    pt = 16 + xy1;
                    float uzOld = uz;
                    uui += ff;
                    thi += gg;
                    zi += hh;
                    float znext = 1f / zi;
                    uz = uui * znext;
                    uustep = (int) (uz - uzOld) << 12;
                    toffz = (int) (thi * znext - toff) >> 4;
                    zinvstep = (int) (znext * 1024f - zinv) >> 4;
                } else {
                    uui += polyuadd * xtemp;
                    thi += polyvadd * xtemp;
                    zi += polyzadd * xtemp;
                    float znext = 1f / zi;
                    float xtempf = 1f / xtemp;
                    uustep = (int) ((uui * znext - uz) * xtempf) << 16;
                    toffz = (int) ((thi * znext - toff) * xtempf);
                    zinvstep = (int) ((znext * 1024f - zinv) * xtempf);
                    pt = xy2;
                }
                for (; xy1 < pt; xy1++) {
                    if (zinv < zbuffer[xy1]) {
                        zbuffer[xy1] = zinv;
                        color[xy1] = texture[(toff & 0xff00) + (uu >>> 24)];
                        shade[xy1] = shad2;
                    }
                    uu += uustep;
                    toff += toffz;
                    zinv += zinvstep;
                }
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent form of drawsegment_ptf: each texel blends with the existing color and shad2
     * with the existing shade, and depth is only tested.
     */
    private void drawsegment_ptft(float x1, float d1, float x2, float d2, int y1, int y2, int shad2) {

        float ff = polyuadd * 16f;
        float gg = polyvadd * 16f;
        float hh = polyzadd * 16f;
        int y = y1 * xsize;
        int y2b = y2 * xsize;

        final int c = shad2 >> 10;
        final int ca = c & 0x3f0000;
        final int cg = c & 0x3f00;
        final int cb = c & 0x3f;

        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            float uui = polyuadd * dx + uleft;
            float thi = polyvadd * dx + vleft;
            float zi = polyzadd * dx + zleft;
            int xy1 = x1b + y;
            int xy2 = x2b + y;
            float zinvf = 1f / zi;
            float uz = uui * zinvf;
            int toff = (int) (thi * zinvf);
            int uu = (int) uz << 16;
            int zinv = (int) (zinvf * 1024f);
            while (xy1 < xy2) {
                int xtemp = xy2 - xy1;
                int pt;
                int uustep;
                int toffz;
                int zinvstep;
                if (xtemp > 16) {
                    pt = 16 + xy1;
                    float uzOld = uz;
                    uui += ff;
                    thi += gg;
                    zi += hh;
                    float znext = 1f / zi;
                    uz = uui * znext;
                    uustep = (int) (uz - uzOld) << 12;
                    toffz = (int) (thi * znext - toff) >> 4;
                    zinvstep = (int) (znext * 1024f - zinv) >> 4;
                } else {
                    uui += polyuadd * xtemp;
                    thi += polyvadd * xtemp;
                    zi += polyzadd * xtemp;
                    float znext = 1f / zi;
                    float xtempf = 1f / xtemp;
                    uustep = (int) ((uui * znext - uz) * xtempf) << 16;
                    toffz = (int) ((thi * znext - toff) * xtempf);
                    zinvstep = (int) ((znext * 1024f - zinv) * xtempf);
                    pt = xy2;
                }
                for (; xy1 < pt; xy1++) {
                    if (zinv < zbuffer[xy1]) {
                        final int ci = color[xy1] << 4;
                        final int ctt = texture[(toff & 0xff00) + (uu >>> 24)] >> 2;
                        color[xy1] = tBlu[ci & 0xfc0 | ctt & 0x3f] + tGrn[(ci & 0xfc000 | ctt & 0x3f00) >> 8]
                                + tRed[(ci & 0xfc00000 | ctt) >> 16];
                        final int cs = shade[xy1] >> 4;
                        shade[xy1] = tGrn[cs & 0xfc0 | cb] + tRed[(cs & 0xfc000 | cg) >> 8]
                                + tAlp[(cs & 0xfc00000 | ca) >> 16];
                    }
                    uu += uustep;
                    toff += toffz;
                    zinv += zinvstep;
                }
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Perspective texture with Gouraud light: s, u, v and 1/z are carried as values divided by z.
     * Here ii is the change of s/z over a 16-pixel piece, not an index.
     */
    private void drawsegment_ptg(float x1, float d1, float x2, float d2, int y1, int y2, int[] sred) {

        float ff = polyuadd * 16f;
        float gg = polyvadd * 16f;
        float hh = polyzadd * 16f;
        float ii = polysadd * 16f;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            float uui = polyuadd * dx + uleft;
            float thi = polyvadd * dx + vleft;
            float shif = polysadd * dx + sleft;
            float zi = polyzadd * dx + zleft;
            int xy1 = x1b + y;
            int xy2 = x2b + y;
            float zinvf = 1f / zi;
            float shz = shif * zinvf;
            float uz = uui * zinvf;
            int toff = (int) (thi * zinvf);
            int sh = (int) shz << 16;
            int uu = (int) uz << 16;
            int zinv = (int) (zinvf * 1024f);
            while (xy1 < xy2) {
                int xtemp = xy2 - xy1;
                int pt;
                int shstep;
                int uustep;
                int toffz;
                int zinvstep;
                if (xtemp > 16) {
                    pt = 16 + xy1;
                    float shzOld = shz;
                    float uzOld = uz;
                    uui += ff;
                    thi += gg;
                    shif += ii;
                    zi += hh;
                    float znext = 1f / zi;
                    shz = shif * znext;
                    uz = uui * znext;
                    shstep = (int) (shz - shzOld) << 12;
                    uustep = (int) (uz - uzOld) << 12;
                    toffz = (int) (thi * znext - toff) >> 4;
                    zinvstep = (int) (znext * 1024f - zinv) >> 4;
                } else {
                    uui += polyuadd * xtemp;
                    thi += polyvadd * xtemp;
                    shif += polysadd * xtemp;
                    zi += polyzadd * xtemp;
                    float znext = 1f / zi;
                    float xtempf = 1f / xtemp;
                    shstep = (int) ((shif * znext - shz) * xtempf) << 16;
                    uustep = (int) ((uui * znext - uz) * xtempf) << 16;
                    toffz = (int) ((thi * znext - toff) * xtempf);
                    zinvstep = (int) ((znext * 1024f - zinv) * xtempf);
                    pt = xy2;
                }
                for (; xy1 < pt; xy1++) {
                    if (zinv < zbuffer[xy1]) {
                        zbuffer[xy1] = zinv;
                        color[xy1] = texture[(toff & 0xff00) + (uu >>> 24)];
                        shade[xy1] = sred[sh >>> 24];
                    }
                    sh += shstep;
                    uu += uustep;
                    toff += toffz;
                    zinv += zinvstep;
                }
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent form of drawsegment_ptg: texel and spectrum entry blend into the buffer, and
     * depth is only tested.
     */
    private void drawsegment_ptgt(float x1, float d1, float x2, float d2, int y1, int y2, int[] sred) {

        float ff = polyuadd * 16f;
        float gg = polyvadd * 16f;
        float hh = polyzadd * 16f;
        float ii = polysadd * 16f;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            float uui = polyuadd * dx + uleft;
            float thi = polyvadd * dx + vleft;
            float shif = polysadd * dx + sleft;
            float zi = polyzadd * dx + zleft;
            int xy1 = x1b + y;
            int xy2 = x2b + y;
            float zinvf = 1f / zi;
            float shz = shif * zinvf;
            float uz = uui * zinvf;
            int toff = (int) (thi * zinvf);
            int sh = (int) shz << 16;
            int uu = (int) uz << 16;
            int zinv = (int) (zinvf * 1024f);
            while (xy1 < xy2) {
                int xtemp = xy2 - xy1;
                int pt;
                int shstep;
                int uustep;
                int toffz;
                int zinvstep;
                if (xtemp > 16) {
                    pt = 16 + xy1;
                    float shzOld = shz;
                    float uzOld = uz;
                    uui += ff;
                    thi += gg;
                    shif += ii;
                    zi += hh;
                    float znext = 1f / zi;
                    shz = shif * znext;
                    uz = uui * znext;
                    shstep = (int) (shz - shzOld) << 12;
                    uustep = (int) (uz - uzOld) << 12;
                    toffz = (int) (thi * znext - toff) >> 4;
                    zinvstep = (int) (znext * 1024f - zinv) >> 4;
                } else {
                    uui += polyuadd * xtemp;
                    thi += polyvadd * xtemp;
                    shif += polysadd * xtemp;
                    zi += polyzadd * xtemp;
                    float znext = 1f / zi;
                    float xtempf = 1f / xtemp;
                    shstep = (int) ((shif * znext - shz) * xtempf) << 16;
                    uustep = (int) ((uui * znext - uz) * xtempf) << 16;
                    toffz = (int) ((thi * znext - toff) * xtempf);
                    zinvstep = (int) ((znext * 1024f - zinv) * xtempf);
                    pt = xy2;
                }
                for (; xy1 < pt; xy1++) {
                    if (zinv < zbuffer[xy1]) {
                        final int ci = color[xy1] << 4;
                        final int ctt = texture[(toff & 0xff00) + (uu >>> 24)] >> 2;
                        color[xy1] = tBlu[ci & 0xfc0 | ctt & 0x3f] + tGrn[(ci & 0xfc000 | ctt & 0x3f00) >> 8]
                                + tRed[(ci & 0xfc00000 | ctt) >> 16];
                        final int cs = sred[sh >>> 24] >>> 10;
                        final int cc = shade[xy1] >> 4;
                        shade[xy1] = tGrn[cc & 0xfc0 | cs & 0x3f] + tRed[(cc & 0xfc000 | cs & 0x3f00) >> 8]
                                + tAlp[(cc & 0xfc00000 | cs) >> 16];
                    }
                    sh += shstep;
                    uu += uustep;
                    toff += toffz;
                    zinv += zinvstep;
                }
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Perspective texture plus environment map, the span with the most attributes: s and t address
     * the map, u and v the texture, and all are divided by z and corrected at each piece boundary.
     */
    private void drawsegment_pte(float x1, float d1, float x2, float d2, int y1, int y2) {

        float ff = polysadd * 16f;
        float gg = polytadd * 16f;
        float hh = polyuadd * 16f;
        float ii = polyvadd * 16f;
        float jj = polyzadd * 16f;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {
            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            float shif = polysadd * dx + sleft;
            float iii = polytadd * dx + tleft;
            float uui = polyuadd * dx + uleft;
            float thi = polyvadd * dx + vleft;
            float zi = polyzadd * dx + zleft;
            int xy1 = x1b + y;
            int xy2 = x2b + y;
            float zinvf = 1f / zi;
            float shz = shif * zinvf;
            float uz = uui * zinvf;
            int toff = (int) (thi * zinvf);
            // ii2 is the map's t value, kept unshifted like toff so its bits 8-15 give the map
            // row.
            int ii2 = (int) (iii * zinvf);
            int zinv = (int) (zinvf * 1024f);
            int sh = (int) shz << 16;
            int uu = (int) uz << 16;
            while (xy1 < xy2) {
                int xtemp = xy2 - xy1;
                int pt;
                int shstep;
                int uustep;
                int toffz;
                int iiz;
                int zinvstep;
                if (xtemp > 16) {
                    pt = xy1 + 16;
                    float shzOld = shz;
                    float uzOld = uz;
                    shif += ff;
                    iii += gg;
                    uui += hh;
                    thi += ii;
                    zi += jj;
                    float znext = 1f / zi;
                    shz = shif * znext;
                    uz = uui * znext;
                    shstep = (int) (shz - shzOld) << 12;
                    uustep = (int) (uz - uzOld) << 12;
                    toffz = (int) (thi * znext - toff) >> 4;
                    iiz = (int) (iii * znext - ii2) >> 4;
                    zinvstep = (int) (znext * 1024f - zinv) >> 4;
                } else {
                    shif += polysadd * xtemp;
                    iii += polytadd * xtemp;
                    uui += polyuadd * xtemp;
                    thi += polyvadd * xtemp;
                    zi += polyzadd * xtemp;
                    float znext = 1f / zi;
                    float xtempf = 1f / xtemp;
                    shstep = (int) ((shif * znext - shz) * xtempf) << 16;
                    uustep = (int) ((uui * znext - uz) * xtempf) << 16;
                    iiz = (int) ((iii * znext - ii2) * xtempf);
                    toffz = (int) ((thi * znext - toff) * xtempf);
                    zinvstep = (int) ((znext * 1024f - zinv) * xtempf);
                    pt = xy2;
                }
                for (; xy1 < pt; xy1++) {
                    if (zinv < zbuffer[xy1]) {
                        zbuffer[xy1] = zinv;
                        color[xy1] = texture[(toff & 0xff00) + (uu >>> 24)];
                        shade[xy1] = envmap[(ii2 & 0xff00) + (sh >>> 24)];
                    }
                    sh += shstep;
                    ii2 += iiz;
                    uu += uustep;
                    toff += toffz;
                    zinv += zinvstep;
                }
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            tleft += tleftadd;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * Translucent form of drawsegment_pte: the texel blends into color and the map entry into
     * shade, with depth only tested.
     */
    private void drawsegment_ptet(float x1, float d1, float x2, float d2, int y1, int y2) {

        float ff = polysadd * 16f;
        float gg = polytadd * 16f;
        float hh = polyuadd * 16f;
        float ii = polyvadd * 16f;
        float jj = polyzadd * 16f;
        int y = y1 * xsize;
        int y2b = y2 * xsize;
        while (y < y2b) {

            int x1b = (int) x1;
            if (++x1b < 0) {
                x1b = 0;
            }
            int x2b = (int) x2;
            x2b++;
            if (x2b > xsize) {
                x2b = xsize;
            }
            float dx = x1b - x1;
            float shif = polysadd * dx + sleft;
            float iii = polytadd * dx + tleft;
            float uui = polyuadd * dx + uleft;
            float thi = polyvadd * dx + vleft;
            float zi = polyzadd * dx + zleft;
            int xy1 = x1b + y;
            int xy2 = x2b + y;
            float zinvf = 1f / zi;
            float shz = shif * zinvf;
            float uz = uui * zinvf;
            int ii2 = (int) (iii * zinvf);
            int toff = (int) (thi * zinvf);
            int zinv = (int) (zinvf * 1024f);
            int sh = (int) shz << 16;
            int uu = (int) uz << 16;
            while (xy1 < xy2) {
                int xtemp = xy2 - xy1;
                int pt;
                int shstep;
                int uustep;
                int toffz;
                int iiz;
                int zinvstep;
                if (xtemp > 16) {
                    pt = xy1 + 16;
                    float shzOld = shz;
                    float uzOld = uz;
                    shif += ff;
                    iii += gg;
                    uui += hh;
                    thi += ii;
                    zi += jj;
                    float znext = 1f / zi;
                    shz = shif * znext;
                    uz = uui * znext;
                    shstep = (int) (shz - shzOld) << 12;
                    uustep = (int) (uz - uzOld) << 12;
                    toffz = (int) (thi * znext - toff) >> 4;
                    iiz = (int) (iii * znext - ii2) >> 4;
                    zinvstep = (int) (znext * 1024f - zinv) >> 4;
                } else {
                    shif += polysadd * xtemp;
                    iii += polytadd * xtemp;
                    uui += polyuadd * xtemp;
                    thi += polyvadd * xtemp;
                    zi += polyzadd * xtemp;
                    float znext = 1f / zi;
                    float xtempf = 1f / xtemp;
                    shstep = (int) ((shif * znext - shz) * xtempf) << 16;
                    uustep = (int) ((uui * znext - uz) * xtempf) << 16;
                    iiz = (int) ((iii * znext - ii2) * xtempf);
                    toffz = (int) ((thi * znext - toff) * xtempf);
                    zinvstep = (int) ((znext * 1024f - zinv) * xtempf);
                    pt = xy2;
                }
                for (; xy1 < pt; xy1++) {
                    if (zinv < zbuffer[xy1]) {
                        final int ci = color[xy1] << 4;
                        final int ctt = texture[(toff & 0xff00) + (uu >>> 24)] >> 2;
                        color[xy1] = tBlu[ci & 0xfc0 | ctt & 0x3f] + tGrn[(ci & 0xfc000 | ctt & 0x3f00) >> 8]
                                + tRed[(ci & 0xfc00000 | ctt) >> 16];
                        final int cs = envmap[(ii2 & 0xff00) + (sh >>> 24)] >>> 10;
                        final int cc = shade[xy1] >> 4;
                        shade[xy1] = tGrn[cc & 0xfc0 | cs & 0x3f] + tRed[(cc & 0xfc000 | cs & 0x3f00) >> 8]
                                + tAlp[(cc & 0xfc00000 | cs) >> 16];
                    }
                    sh += shstep;
                    ii2 += iiz;
                    uu += uustep;
                    toff += toffz;
                    zinv += zinvstep;
                }
            }
            y += xsize;
            x1 += d1;
            x2 += d2;
            sleft += sleftadd;
            tleft += tleftadd;
            uleft += uleftadd;
            vleft += vleftadd;
            zleft += zleftadd;
        }

    }

    /**
     * @param flags bit 1 clears the z-buffer, bit 2 clears the color and shade buffers
     */
    public void preRender(int flags) {
        // Clearing color writes 0 through int2tex, so a cleared frame starts black, with the shade
        // constant and maximum depth as in clearBuffers.
        int xy = xsize * ysize;
        if ((flags & 1) == 1) {
            clearZBuffer(xy);
        }
        if ((flags & 2) == 2) {
            clearCBuffer(xy, 0x000000);
            clearSBuffer(xy);
        }
    }

    /**
     * Does nothing.
     *
     * @param flags not used
     */
    public void postRender(int flags) {
    }


    /**
     * Draws nPolygons triangles in the order given by orderoflight, whose entries are record
     * offsets into polys. Each record uses eight ints: three worldcoo offsets of (y, x, z) screen
     * triples, a surface index, three uv2 offsets of per-vertex light data, and the flags. uv0 is
     * indexed by the same record offsets: u at record offsets 0-2, v at 4-6, and for untextured
     * polygons the packed color at offsets 0 and 1.
     */
    public void renderPolygons(
            int nPolygons, float[] worldcoo, int[] polys, float[] uv0,
            float[] uv1, float[] uv2, int[] orderoflight, sumealight mainLight, int terrainLight) {

        for (int c = 0; c < nPolygons; c++) {
            int poly = orderoflight[c];
            // p0, p1 and p2 are worldcoo offsets of each vertex's (y, x, z) triple, read only for
            // culling and sorting.
            int p0 = polys[poly];
            int p1 = polys[poly + 1];
            int p2 = polys[poly + 2];
            // Flags sit at record offset 7 and control culling, texturing, interpolation, shading,
            // translucency and the texture and map slots.
            int flags = polys[poly + 7];
            //screen coordinates are stored as (y, x, z)
            float ay = worldcoo[p0];
            float ax = worldcoo[p0 + 1];
            //backface culling unless flags are not positive
            if (flags > 0 && ((worldcoo[p2 + 1] - ax) * (worldcoo[p1] - ay) > (worldcoo[p1 + 1] - ax) * (worldcoo[p2] - ay))) {
                // Skips the triangle when (x2 - x0) * (y1 - y0) exceeds (x1 - x0) * (y2 - y0),
                // which holds for one screen winding; with flags of zero or below the test is not
                // made and both windings are drawn.
                continue;
            }
            float by = worldcoo[p1];
            float cy = worldcoo[p2];

            //sort the vertex slots by y
            int top;
            int mid;
            int bot;
            // top, mid and bot are record slots (poly, poly + 1 or poly + 2), not worldcoo
            // offsets, so the same slot also indexes uv0 and, after adding 4, the uv2 offsets.
            // Equal y values still give a full assignment: for ay = by = cy the result is top =
            // poly + 2, mid = poly + 1, bot = poly.
            if (ay < by) {
                if (cy < by) {
                    if (cy < ay) {
                        top = poly + 2;
                        mid = poly;
                        bot = poly + 1;
                    } else {
                        top = poly;
                        mid = poly + 2;
                        bot = poly + 1;
                    }
                } else {
                    top = poly;
                    mid = poly + 1;
                    bot = poly + 2;
                }
            } else if (cy > by) {
                if (cy < ay) {
                    top = poly + 1;
                    mid = poly + 2;
                    bot = poly;
                } else {
                    top = poly + 1;
                    mid = poly;
                    bot = poly + 2;
                }
            } else {
                top = poly + 2;
                mid = poly + 1;
                bot = poly;
            }

            // ti, mi and bi read through each triple in y, x, z order, matching the (y, x, z)
            // layout of worldcoo.
            int ti = polys[top];
            int bi = polys[bot];
            float topY = worldcoo[ti++];
            float botY = worldcoo[bi++];
            // Rejects triangles entirely below the bottom edge or entirely above the top before
            // reading the rest of the data.
            if (topY >= ysize || botY < 0.0F) {
                continue;
            }
            float topX = worldcoo[ti++];
            float botX = worldcoo[bi++];
            int mi = polys[mid];
            float midY = worldcoo[mi++];
            float midX = worldcoo[mi++];
            float minX;
            float maxX;
            // Finds the horizontal extent of the three vertices for the second early rejection;
            // only minX and maxX are needed.
            if (midX < topX) {
                if (botX < midX) {
                    minX = botX;
                    maxX = topX;
                } else {
                    minX = midX;
                    if (botX > topX) {
                        maxX = botX;
                    } else {
                        maxX = topX;
                    }
                }
            } else if (botX < topX) {
                minX = botX;
                maxX = midX;
            } else {
                minX = topX;
                if (botX > midX) {
                    maxX = botX;
                } else {
                    maxX = midX;
                }
            }
            if (minX >= xsize || maxX < 0.0F) {
                continue;
            }
            // A height of zero or a NaN coordinate fails this test and the triangle is skipped,
            // which also keeps every later division by height finite.
            float height = botY - topY;
            if (!(height > 0.0F)) {
                continue;
            }

            // After the two reads above, ti, mi and bi point at the z of each triple.
            float topZ = worldcoo[ti];
            float midZ = worldcoo[mi];
            float botZ = worldcoo[bi];
            // Flags layout: bit 0 textured, bit 1 affine, bits 4-7 shading (0 none, 16 flat, 32
            // Gouraud, any other value environment map), bit 8 translucent, bits 12-21 texture
            // slot and bits 22-29 environment map slot.
            int shading = flags & 0xf0;
            boolean translucent = (flags & 0x100) == 256;
            boolean textured = (flags & 1) == 1;
            boolean affine = (flags & 2) == 2;
            // Scanlines follow the same rule as spans: the first row is one past the truncated y.
            // The top half covers rows yStart to yMid - 1 and the bottom half rows yMid to yEnd -
            // 1; for topY = 2.5, midY = 6.2 and botY = 9.9 that is rows 3-6 and 7-9.
            int yStart = (int) topY;
            if (++yStart < 0) {
                yStart = 0;
            }
            int yMid = (int) midY;
            if (++yMid < 0) {
                yMid = 0;
            }
            if (yMid > ysize) {
                yMid = ysize;
            }
            int yEnd = (int) botY;
            yEnd++;
            if (yEnd > ysize) {
                yEnd = ysize;
            }
            // slopeLong is the x change per row along the long top-to-bottom edge, which spans the
            // whole height and lies on the same side in both halves.
            float dxLong = botX - topX;
            float slopeLong = dxLong / height;
            float dyTop = midY - topY;
            // ratio is how far down the long edge the middle vertex sits, from 0 at the top vertex
            // to 1 at the bottom.
            float ratio = dyTop / height;
            //horizontal span width at the middle vertex
            float width = ratio * dxLong + topX - midX;

            // Affine polygons interpolate z and their attributes linearly on screen; the other
            // branch interpolates them divided by z.
            if (affine) {
                // Depth is scaled by 1024 and truncated to an integer in the spans, so depth
                // differences below 1/1024 are not resolved.
                float z0 = topZ * 1024.0F;
                float z1 = midZ * 1024.0F;
                float z2 = botZ * 1024.0F;
                float dz01 = z1 - z0;
                float dz02 = z2 - z0;
                // width is signed, positive when the long edge passes right of the middle vertex.
                // An attribute's value on the long edge at midY minus its value at the middle
                // vertex, over width, gives its constant per-pixel step. For top (x 0, y 0), mid
                // (x 0, y 10), bottom (x 20, y 20): ratio 0.5, width 10, and values 0, 0, 100 give
                // a step of (0.5 * 100 - 0) / 10 = 5.
                int zstep = (int) ((ratio * dz02 - dz01) / width);
                if (textured) {
                    // u is read from the vertex's slot and v from the slot four further on; after
                    // the += 4 the slots also index the uv2 offsets used for light below.
                    float u0 = uv0[top];
                    top += 4;
                    float v0 = uv0[top];
                    float u1 = uv0[mid];
                    mid += 4;
                    float v1 = uv0[mid];
                    float u2 = uv0[bot];
                    bot += 4;
                    float v2 = uv0[bot];
                    float du01 = u1 - u0;
                    float dv01 = v1 - v0;
                    float du02 = u2 - u0;
                    float dv02 = v2 - v0;
                    // The u and v steps use the same width formula as depth, truncated to integers
                    // before being passed to the span routines.
                    int ustep = (int) ((ratio * du02 - du01) / width);
                    int vstep = (int) ((ratio * dv02 - dv01) / width);
                    // Bits 12-21 of the flags name one of the 1024 texture slots.
                    texture = textures[(flags & 0x3ff000) >> 12];
                    // Shading 0 uses the light's preNoShd; 16 uses one spectrum entry taken from
                    // the top vertex's light value, so the whole polygon gets one shade.
                    if (shading == 0 || shading == 16) {
                        int shad2;
                        if (shading == 0) {
                            shad2 = mainLight.preNoShd;
                        } else {
                            sumeasurface surface = surfaces[polys[poly + 3]];
                            // surface.spc >> 6 picks one of the four spectrum rows, and the top
                            // vertex's light value >> 8 picks the entry; a light value of 0x9A40
                            // selects entry 154.
                            shad2 = mainLight.preCalcI[surface.spc >> 6][(int) uv2[polys[top]] >> 8];
                        }
                        // The upper half is drawn only if it covers at least one scanline.
                        if (yMid - yStart > 0) {
                            // dy is the sub-pixel distance from the top vertex to the first row
                            // used, so both edges and the left-edge attributes start at that row.
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            // Both edges start at topX, so the one with the larger slope lies to
                            // the right below the top vertex. When the long edge is on the right,
                            // the left-edge attributes follow the top-to-middle edge; otherwise
                            // they follow the long edge with its full-height deltas.
                            if (slopeLong > slopeShort) {
                                // Per-row steps along the left edge; the span routine adds them
                                // after every row and leaves the fields advanced.
                                uleftadd = du01 / dyTop;
                                vleftadd = dv01 / dyTop;
                                zleftadd = dz01 / dyTop;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_atft(xShort, slopeShort, xLong, slopeLong, ustep, vstep, zstep, yStart, yMid, shad2);
                                } else {
                                    drawsegment_atf(xShort, slopeShort, xLong, slopeLong, ustep, vstep, zstep, yStart, yMid, shad2);
                                }
                            } else {
                                // The long edge is on the left here, so its values change by the
                                // top-to-bottom deltas over the full height.
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_atft(xLong, slopeLong, xShort, slopeShort, ustep, vstep, zstep, yStart, yMid, shad2);
                                } else {
                                    drawsegment_atf(xLong, slopeLong, xShort, slopeShort, ustep, vstep, zstep, yStart, yMid, shad2);
                                }
                            }
                        }
                        // The lower half starts again from the middle vertex or the long edge, so
                        // every left-edge field is recomputed rather than carried over from the
                        // upper half.
                        if (yEnd - yMid > 0) {
                            // dyMid is the offset from the middle vertex to row yMid, used on the
                            // middle-to-bottom edge; dy is the offset from the top vertex, used
                            // for positions on the long edge.
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            // Below the middle vertex both edges end at the bottom vertex, so the
                            // one with the smaller slope lies to the right. When the long edge's
                            // slope is smaller, the middle-to-bottom edge is the left one and
                            // supplies the left-edge values.
                            if (slopeLong < slopeLow) {
                                uleftadd = (u2 - u1) / dyLow;
                                vleftadd = (v2 - v1) / dyLow;
                                zleftadd = (z2 - z1) / dyLow;
                                uleft = dyMid * uleftadd + u1;
                                vleft = dyMid * vleftadd + v1;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_atft(xShort, slopeLow, xLong, slopeLong, ustep, vstep, zstep, yMid, yEnd, shad2);
                                } else {
                                    drawsegment_atf(xShort, slopeLow, xLong, slopeLong, ustep, vstep, zstep, yMid, yEnd, shad2);
                                }
                            } else {
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_atft(xLong, slopeLong, xShort, slopeLow, ustep, vstep, zstep, yMid, yEnd, shad2);
                                } else {
                                    drawsegment_atf(xLong, slopeLong, xShort, slopeLow, ustep, vstep, zstep, yMid, yEnd, shad2);
                                }
                            }
                        }
                    } else if (shading == 32) {
                        // Gouraud: each vertex's light value from uv2 is interpolated, and the
                        // spectrum row is chosen once per polygon from its surface.
                        sumeasurface surface = surfaces[polys[poly + 3]];
                        int[] spectrum = mainLight.preCalcI[surface.spc >> 6];
                        float s0 = uv2[polys[top]];
                        float s1 = uv2[polys[mid]];
                        float s2 = uv2[polys[bot]];
                        float ds01 = s1 - s0;
                        float ds02 = s2 - s0;
                        // Per-pixel light step, using the same width formula as depth, u and v.
                        int sstep = (int) ((ratio * ds02 - ds01) / width);
                        if (yMid - yStart > 0) {
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong > slopeShort) {
                                sleftadd = ds01 / dyTop;
                                uleftadd = du01 / dyTop;
                                vleftadd = dv01 / dyTop;
                                zleftadd = dz01 / dyTop;
                                sleft = dy * sleftadd + s0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_atgt(xShort, slopeShort, xLong, slopeLong, sstep, ustep, vstep, zstep, yStart, yMid, spectrum);
                                } else {
                                    drawsegment_atg(xShort, slopeShort, xLong, slopeLong, sstep, ustep, vstep, zstep, yStart, yMid, spectrum);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_atgt(xLong, slopeLong, xShort, slopeShort, sstep, ustep, vstep, zstep, yStart, yMid, spectrum);
                                } else {
                                    drawsegment_atg(xLong, slopeLong, xShort, slopeShort, sstep, ustep, vstep, zstep, yStart, yMid, spectrum);
                                }
                            }
                        }
                        if (yEnd - yMid > 0) {
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong < slopeLow) {
                                sleftadd = (s2 - s1) / dyLow;
                                uleftadd = (u2 - u1) / dyLow;
                                vleftadd = (v2 - v1) / dyLow;
                                zleftadd = (z2 - z1) / dyLow;
                                sleft = dyMid * sleftadd + s1;
                                uleft = dyMid * uleftadd + u1;
                                vleft = dyMid * vleftadd + v1;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_atgt(xShort, slopeLow, xLong, slopeLong, sstep, ustep, vstep, zstep, yMid, yEnd, spectrum);
                                } else {
                                    drawsegment_atg(xShort, slopeLow, xLong, slopeLong, sstep, ustep, vstep, zstep, yMid, yEnd, spectrum);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_atgt(xLong, slopeLong, xShort, slopeLow, sstep, ustep, vstep, zstep, yMid, yEnd, spectrum);
                                } else {
                                    drawsegment_atg(xLong, slopeLong, xShort, slopeLow, sstep, ustep, vstep, zstep, yMid, yEnd, spectrum);
                                }
                            }
                        }
                    } else {
                        // Environment mapping: uv2 holds, per vertex, the light value followed by
                        // s and t, so the offset is advanced once before reading s and once more
                        // for t.
                        int e0 = polys[top];
                        int e1 = polys[mid];
                        int e2 = polys[bot];
                        e0++;
                        e1++;
                        e2++;
                        float s0 = uv2[e0++];
                        float s1 = uv2[e1++];
                        float s2 = uv2[e2++];
                        float t0 = uv2[e0];
                        float t1 = uv2[e1];
                        float t2 = uv2[e2];
                        float ds01 = s1 - s0;
                        float ds02 = s2 - s0;
                        float dt01 = t1 - t0;
                        float dt02 = t2 - t0;
                        int sstep = (int) ((ratio * ds02 - ds01) / width);
                        int tstep = (int) ((ratio * dt02 - dt01) / width);
                        // Bits 22-29 of the flags name the environment map slot, 0 to 255.
                        envmap = envmaps[(flags & 0x3fc00000) >> 22];
                        if (yMid - yStart > 0) {
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong > slopeShort) {
                                sleftadd = ds01 / dyTop;
                                tleftadd = dt01 / dyTop;
                                uleftadd = du01 / dyTop;
                                vleftadd = dv01 / dyTop;
                                zleftadd = dz01 / dyTop;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_atet(xShort, slopeShort, xLong, slopeLong, sstep, tstep, ustep, vstep, zstep, yStart, yMid);
                                } else {
                                    drawsegment_ate(xShort, slopeShort, xLong, slopeLong, sstep, tstep, ustep, vstep, zstep, yStart, yMid);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                tleftadd = dt02 / height;
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_atet(xLong, slopeLong, xShort, slopeShort, sstep, tstep, ustep, vstep, zstep, yStart, yMid);
                                } else {
                                    drawsegment_ate(xLong, slopeLong, xShort, slopeShort, sstep, tstep, ustep, vstep, zstep, yStart, yMid);
                                }
                            }
                        }
                        if (yEnd - yMid > 0) {
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong < slopeLow) {
                                sleftadd = (s2 - s1) / dyLow;
                                tleftadd = (t2 - t1) / dyLow;
                                uleftadd = (u2 - u1) / dyLow;
                                vleftadd = (v2 - v1) / dyLow;
                                zleftadd = (z2 - z1) / dyLow;
                                sleft = dyMid * sleftadd + s1;
                                tleft = dyMid * tleftadd + t1;
                                uleft = dyMid * uleftadd + u1;
                                vleft = dyMid * vleftadd + v1;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_atet(xShort, slopeLow, xLong, slopeLong, sstep, tstep, ustep, vstep, zstep, yMid, yEnd);
                                } else {
                                    drawsegment_ate(xShort, slopeLow, xLong, slopeLong, sstep, tstep, ustep, vstep, zstep, yMid, yEnd);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                tleftadd = dt02 / height;
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_atet(xLong, slopeLong, xShort, slopeLow, sstep, tstep, ustep, vstep, zstep, yMid, yEnd);
                                } else {
                                    drawsegment_ate(xLong, slopeLong, xShort, slopeLow, sstep, tstep, ustep, vstep, zstep, yMid, yEnd);
                                }
                            }
                        }
                    }
                } else {
                    //flat polygon color
                    int color2 = (int) uv0[poly] + ((int) uv0[poly + 1] << 16);
                    // color2 above is packed from two floats: uv0 at the record's slot 0 gives the
                    // low 16 bits and slot 1 the bits above. Example: 13398 and 18 give 0x3456 +
                    // (0x12 << 16) = 0x123456. The shading modes that follow match the textured
                    // branch.
                    if (shading == 0 || shading == 16) {
                        int shad2;
                        if (shading == 0) {
                            shad2 = mainLight.preNoShd;
                        } else {
                            sumeasurface surface = surfaces[polys[poly + 3]];
                            int[] spectrum = mainLight.preCalcI[surface.spc >> 6];
                            // Untextured polygons advance top here, since no v read did it, so
                            // polys[top] reaches the top vertex's uv2 offset.
                            top += 4;
                            shad2 = spectrum[(int) uv2[polys[top]] >> 8];
                        }
                        if (yMid - yStart > 0) {
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong > slopeShort) {
                                zleftadd = dz01 / dyTop;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_acft(xShort, slopeShort, xLong, slopeLong, zstep, yStart, yMid, color2, shad2);
                                } else {
                                    drawsegment_acf(xShort, slopeShort, xLong, slopeLong, zstep, yStart, yMid, color2, shad2);
                                }
                            } else {
                                zleftadd = dz02 / height;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_acft(xLong, slopeLong, xShort, slopeShort, zstep, yStart, yMid, color2, shad2);
                                } else {
                                    drawsegment_acf(xLong, slopeLong, xShort, slopeShort, zstep, yStart, yMid, color2, shad2);
                                }
                            }
                        }
                        if (yEnd - yMid > 0) {
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong < slopeLow) {
                                zleftadd = (z2 - z1) / dyLow;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_acft(xShort, slopeLow, xLong, slopeLong, zstep, yMid, yEnd, color2, shad2);
                                } else {
                                    drawsegment_acf(xShort, slopeLow, xLong, slopeLong, zstep, yMid, yEnd, color2, shad2);
                                }
                            } else {
                                zleftadd = dz02 / height;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_acft(xLong, slopeLong, xShort, slopeLow, zstep, yMid, yEnd, color2, shad2);
                                } else {
                                    drawsegment_acf(xLong, slopeLong, xShort, slopeLow, zstep, yMid, yEnd, color2, shad2);
                                }
                            }
                        }
                    } else if (shading == 32) {
                        sumeasurface surface = surfaces[polys[poly + 3]];
                        int[] spectrum = mainLight.preCalcI[surface.spc >> 6];
                        // All three slots move to their uv2 offset slots before the light values
                        // are read.
                        top += 4;
                        mid += 4;
                        bot += 4;
                        float s0 = uv2[polys[top]];
                        float s1 = uv2[polys[mid]];
                        float s2 = uv2[polys[bot]];
                        float ds01 = s1 - s0;
                        float ds02 = s2 - s0;
                        int sstep = (int) ((ratio * ds02 - ds01) / width);
                        if (yMid - yStart > 0) {
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong > slopeShort) {
                                sleftadd = ds01 / dyTop;
                                zleftadd = dz01 / dyTop;
                                sleft = dy * sleftadd + s0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_acgt(xShort, slopeShort, xLong, slopeLong, sstep, zstep, yStart, yMid, color2, spectrum);
                                } else {
                                    drawsegment_acg(xShort, slopeShort, xLong, slopeLong, sstep, zstep, yStart, yMid, color2, spectrum);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_acgt(xLong, slopeLong, xShort, slopeShort, sstep, zstep, yStart, yMid, color2, spectrum);
                                } else {
                                    drawsegment_acg(xLong, slopeLong, xShort, slopeShort, sstep, zstep, yStart, yMid, color2, spectrum);
                                }
                            }
                        }
                        if (yEnd - yMid > 0) {
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong < slopeLow) {
                                sleftadd = (s2 - s1) / dyLow;
                                zleftadd = (z2 - z1) / dyLow;
                                sleft = dyMid * sleftadd + s1;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_acgt(xShort, slopeLow, xLong, slopeLong, sstep, zstep, yMid, yEnd, color2, spectrum);
                                } else {
                                    drawsegment_acg(xShort, slopeLow, xLong, slopeLong, sstep, zstep, yMid, yEnd, color2, spectrum);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_acgt(xLong, slopeLong, xShort, slopeLow, sstep, zstep, yMid, yEnd, color2, spectrum);
                                } else {
                                    drawsegment_acg(xLong, slopeLong, xShort, slopeLow, sstep, zstep, yMid, yEnd, color2, spectrum);
                                }
                            }
                        }
                    } else {
                        // As for Gouraud, the slots move four on to reach the uv2 offsets that
                        // hold the light value, s and t.
                        top += 4;
                        mid += 4;
                        bot += 4;
                        int e0 = polys[top];
                        int e1 = polys[mid];
                        int e2 = polys[bot];
                        e0++;
                        e1++;
                        e2++;
                        float s0 = uv2[e0++];
                        float s1 = uv2[e1++];
                        float s2 = uv2[e2++];
                        float t0 = uv2[e0];
                        float t1 = uv2[e1];
                        float t2 = uv2[e2];
                        float ds01 = s1 - s0;
                        float ds02 = s2 - s0;
                        float dt01 = t1 - t0;
                        float dt02 = t2 - t0;
                        int sstep = (int) ((ratio * ds02 - ds01) / width);
                        int tstep = (int) ((ratio * dt02 - dt01) / width);
                        envmap = envmaps[(flags & 0x3fc00000) >> 22];
                        if (yMid - yStart > 0) {
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong > slopeShort) {
                                sleftadd = ds01 / dyTop;
                                tleftadd = dt01 / dyTop;
                                zleftadd = dz01 / dyTop;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_acet(xShort, slopeShort, xLong, slopeLong, sstep, tstep, zstep, yStart, yMid, color2);
                                } else {
                                    drawsegment_ace(xShort, slopeShort, xLong, slopeLong, sstep, tstep, zstep, yStart, yMid, color2);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                tleftadd = dt02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_acet(xLong, slopeLong, xShort, slopeShort, sstep, tstep, zstep, yStart, yMid, color2);
                                } else {
                                    drawsegment_ace(xLong, slopeLong, xShort, slopeShort, sstep, tstep, zstep, yStart, yMid, color2);
                                }
                            }
                        }
                        if (yEnd - yMid > 0) {
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong < slopeLow) {
                                sleftadd = (s2 - s1) / dyLow;
                                tleftadd = (t2 - t1) / dyLow;
                                zleftadd = (z2 - z1) / dyLow;
                                sleft = dyMid * sleftadd + s1;
                                tleft = dyMid * tleftadd + t1;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_acet(xShort, slopeLow, xLong, slopeLong, sstep, tstep, zstep, yMid, yEnd, color2);
                                } else {
                                    drawsegment_ace(xShort, slopeLow, xLong, slopeLong, sstep, tstep, zstep, yMid, yEnd, color2);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                tleftadd = dt02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_acet(xLong, slopeLong, xShort, slopeLow, sstep, tstep, zstep, yMid, yEnd, color2);
                                } else {
                                    drawsegment_ace(xLong, slopeLong, xShort, slopeLow, sstep, tstep, zstep, yMid, yEnd, color2);
                                }
                            }
                        }
                    }
                }
            } else {
                //perspective correct: interpolate 1/z and attributes divided by z
                float z0 = 1.0F / topZ;
                // 1/z changes linearly across the screen, so it and every attribute multiplied by
                // it can be stepped linearly and divided back in the spans. Example: z of 2 and 4
                // at the ends of a span give 1/z of 0.5 and 0.25; the midpoint 0.375 maps back to
                // z of about 2.67, not 3.
                float z1 = 1.0F / midZ;
                float z2 = 1.0F / botZ;
                float dz01 = z1 - z0;
                float dz02 = z2 - z0;
                // Per-pixel steps go into fields because the perspective spans read them directly
                // instead of taking them as arguments.
                polyzadd = (ratio * dz02 - dz01) / width;
                if (textured) {
                    // Texture coordinates are multiplied by each vertex's 1/z so they too change
                    // linearly on screen.
                    float u0 = uv0[top] * z0;
                    top += 4;
                    float v0 = uv0[top] * z0;
                    float u1 = uv0[mid] * z1;
                    mid += 4;
                    float v1 = uv0[mid] * z1;
                    float u2 = uv0[bot] * z2;
                    bot += 4;
                    float v2 = uv0[bot] * z2;
                    float du01 = u1 - u0;
                    float dv01 = v1 - v0;
                    float du02 = u2 - u0;
                    float dv02 = v2 - v0;
                    // polyuadd and polyvadd stay floats, unlike the truncated affine steps,
                    // because the spans divide these values by the interpolated 1/z.
                    polyuadd = (ratio * du02 - du01) / width;
                    polyvadd = (ratio * dv02 - dv01) / width;
                    // Same slot rule as in the affine branch: bits 12-21 of the flags pick the
                    // texture array.
                    texture = textures[(flags & 0x3ff000) >> 12];
                    if (shading == 0 || shading == 16) {
                        int shad2;
                        if (shading == 0) {
                            shad2 = mainLight.preNoShd;
                        } else {
                            sumeasurface surface = surfaces[polys[poly + 3]];
                            shad2 = mainLight.preCalcI[surface.spc >> 6][(int) uv2[polys[top]] >> 8];
                        }
                        if (yMid - yStart > 0) {
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong > slopeShort) {
                                uleftadd = du01 / dyTop;
                                vleftadd = dv01 / dyTop;
                                zleftadd = dz01 / dyTop;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_ptft(xShort, slopeShort, xLong, slopeLong, yStart, yMid, shad2);
                                } else {
                                    drawsegment_ptf(xShort, slopeShort, xLong, slopeLong, yStart, yMid, shad2);
                                }
                            } else {
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_ptft(xLong, slopeLong, xShort, slopeShort, yStart, yMid, shad2);
                                } else {
                                    drawsegment_ptf(xLong, slopeLong, xShort, slopeShort, yStart, yMid, shad2);
                                }
                            }
                        }
                        if (yEnd - yMid > 0) {
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong < slopeLow) {
                                uleftadd = (u2 - u1) / dyLow;
                                vleftadd = (v2 - v1) / dyLow;
                                zleftadd = (z2 - z1) / dyLow;
                                uleft = dyMid * uleftadd + u1;
                                vleft = dyMid * vleftadd + v1;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_ptft(xShort, slopeLow, xLong, slopeLong, yMid, yEnd, shad2);
                                } else {
                                    drawsegment_ptf(xShort, slopeLow, xLong, slopeLong, yMid, yEnd, shad2);
                                }
                            } else {
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_ptft(xLong, slopeLong, xShort, slopeLow, yMid, yEnd, shad2);
                                } else {
                                    drawsegment_ptf(xLong, slopeLong, xShort, slopeLow, yMid, yEnd, shad2);
                                }
                            }
                        }
                    } else if (shading == 32) {
                        sumeasurface surface = surfaces[polys[poly + 3]];
                        int[] spectrum = mainLight.preCalcI[surface.spc >> 6];
                        // The light value is multiplied by 1/z too, so Gouraud light is also
                        // corrected for perspective.
                        float s0 = uv2[polys[top]] * z0;
                        float s1 = uv2[polys[mid]] * z1;
                        float s2 = uv2[polys[bot]] * z2;
                        float ds01 = s1 - s0;
                        float ds02 = s2 - s0;
                        polysadd = (ratio * ds02 - ds01) / width;
                        if (yMid - yStart > 0) {
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong > slopeShort) {
                                sleftadd = ds01 / dyTop;
                                uleftadd = du01 / dyTop;
                                vleftadd = dv01 / dyTop;
                                zleftadd = dz01 / dyTop;
                                sleft = dy * sleftadd + s0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_ptgt(xShort, slopeShort, xLong, slopeLong, yStart, yMid, spectrum);
                                } else {
                                    drawsegment_ptg(xShort, slopeShort, xLong, slopeLong, yStart, yMid, spectrum);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_ptgt(xLong, slopeLong, xShort, slopeShort, yStart, yMid, spectrum);
                                } else {
                                    drawsegment_ptg(xLong, slopeLong, xShort, slopeShort, yStart, yMid, spectrum);
                                }
                            }
                        }
                        if (yEnd - yMid > 0) {
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong < slopeLow) {
                                sleftadd = (s2 - s1) / dyLow;
                                uleftadd = (u2 - u1) / dyLow;
                                vleftadd = (v2 - v1) / dyLow;
                                zleftadd = (z2 - z1) / dyLow;
                                sleft = dyMid * sleftadd + s1;
                                uleft = dyMid * uleftadd + u1;
                                vleft = dyMid * vleftadd + v1;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_ptgt(xShort, slopeLow, xLong, slopeLong, yMid, yEnd, spectrum);
                                } else {
                                    drawsegment_ptg(xShort, slopeLow, xLong, slopeLong, yMid, yEnd, spectrum);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_ptgt(xLong, slopeLong, xShort, slopeLow, yMid, yEnd, spectrum);
                                } else {
                                    drawsegment_ptg(xLong, slopeLong, xShort, slopeLow, yMid, yEnd, spectrum);
                                }
                            }
                        }
                    } else {
                        int e0 = polys[top];
                        int e1 = polys[mid];
                        int e2 = polys[bot];
                        e0++;
                        e1++;
                        e2++;
                        // s and t for the environment map are multiplied by 1/z like every other
                        // perspective attribute.
                        float s0 = uv2[e0++] * z0;
                        float s1 = uv2[e1++] * z1;
                        float s2 = uv2[e2++] * z2;
                        float t0 = uv2[e0] * z0;
                        float t1 = uv2[e1] * z1;
                        float t2 = uv2[e2] * z2;
                        float ds01 = s1 - s0;
                        float ds02 = s2 - s0;
                        float dt01 = t1 - t0;
                        float dt02 = t2 - t0;
                        polysadd = (ratio * ds02 - ds01) / width;
                        polytadd = (ratio * dt02 - dt01) / width;
                        envmap = envmaps[(flags & 0x3fc00000) >> 22];
                        if (yMid - yStart > 0) {
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong > slopeShort) {
                                sleftadd = ds01 / dyTop;
                                tleftadd = dt01 / dyTop;
                                uleftadd = du01 / dyTop;
                                vleftadd = dv01 / dyTop;
                                zleftadd = dz01 / dyTop;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_ptet(xShort, slopeShort, xLong, slopeLong, yStart, yMid);
                                } else {
                                    drawsegment_pte(xShort, slopeShort, xLong, slopeLong, yStart, yMid);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                tleftadd = dt02 / height;
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_ptet(xLong, slopeLong, xShort, slopeShort, yStart, yMid);
                                } else {
                                    drawsegment_pte(xLong, slopeLong, xShort, slopeShort, yStart, yMid);
                                }
                            }
                        }
                        if (yEnd - yMid > 0) {
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong < slopeLow) {
                                sleftadd = (s2 - s1) / dyLow;
                                tleftadd = (t2 - t1) / dyLow;
                                uleftadd = (u2 - u1) / dyLow;
                                vleftadd = (v2 - v1) / dyLow;
                                zleftadd = (z2 - z1) / dyLow;
                                sleft = dyMid * sleftadd + s1;
                                tleft = dyMid * tleftadd + t1;
                                uleft = dyMid * uleftadd + u1;
                                vleft = dyMid * vleftadd + v1;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_ptet(xShort, slopeLow, xLong, slopeLong, yMid, yEnd);
                                } else {
                                    drawsegment_pte(xShort, slopeLow, xLong, slopeLong, yMid, yEnd);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                tleftadd = dt02 / height;
                                uleftadd = du02 / height;
                                vleftadd = dv02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                uleft = dy * uleftadd + u0;
                                vleft = dy * vleftadd + v0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_ptet(xLong, slopeLong, xShort, slopeLow, yMid, yEnd);
                                } else {
                                    drawsegment_pte(xLong, slopeLong, xShort, slopeLow, yMid, yEnd);
                                }
                            }
                        }
                    }
                } else {
                    //flat polygon color
                    int color2 = (int) uv0[poly] + ((int) uv0[poly + 1] << 16);
                    if (shading == 0 || shading == 16) {
                        int shad2;
                        if (shading == 0) {
                            shad2 = mainLight.preNoShd;
                        } else {
                            // Here top moves to the uv2 offset slot only for flat shading, where
                            // one light value from the top vertex is read.
                            top += 4;
                            sumeasurface surface = surfaces[polys[poly + 3]];
                            shad2 = mainLight.preCalcI[surface.spc >> 6][(int) uv2[polys[top]] >> 8];
                        }
                        if (yMid - yStart > 0) {
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong > slopeShort) {
                                zleftadd = dz01 / dyTop;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_pcft(xShort, slopeShort, xLong, slopeLong, yStart, yMid, color2, shad2);
                                } else {
                                    drawsegment_pcf(xShort, slopeShort, xLong, slopeLong, yStart, yMid, color2, shad2);
                                }
                            } else {
                                zleftadd = dz02 / height;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_pcft(xLong, slopeLong, xShort, slopeShort, yStart, yMid, color2, shad2);
                                } else {
                                    drawsegment_pcf(xLong, slopeLong, xShort, slopeShort, yStart, yMid, color2, shad2);
                                }
                            }
                        }
                        if (yEnd - yMid > 0) {
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong < slopeLow) {
                                zleftadd = (z2 - z1) / dyLow;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_pcft(xShort, slopeLow, xLong, slopeLong, yMid, yEnd, color2, shad2);
                                } else {
                                    drawsegment_pcf(xShort, slopeLow, xLong, slopeLong, yMid, yEnd, color2, shad2);
                                }
                            } else {
                                zleftadd = dz02 / height;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_pcft(xLong, slopeLong, xShort, slopeLow, yMid, yEnd, color2, shad2);
                                } else {
                                    drawsegment_pcf(xLong, slopeLong, xShort, slopeLow, yMid, yEnd, color2, shad2);
                                }
                            }
                        }
                    } else if (shading == 32) {
                        // Slots move to the uv2 offsets before reading the three light values,
                        // which are then multiplied by each vertex's 1/z.
                        top += 4;
                        mid += 4;
                        bot += 4;
                        sumeasurface surface = surfaces[polys[poly + 3]];
                        int[] spectrum = mainLight.preCalcI[surface.spc >> 6];
                        float s0 = uv2[polys[top]] * z0;
                        float s1 = uv2[polys[mid]] * z1;
                        float s2 = uv2[polys[bot]] * z2;
                        float ds01 = s1 - s0;
                        float ds02 = s2 - s0;
                        // polysadd gives the per-pixel change of light divided by z, which
                        // drawsegment_pcg and drawsegment_pcgt read directly.
                        polysadd = (ratio * ds02 - ds01) / width;
                        if (yMid - yStart > 0) {
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong > slopeShort) {
                                sleftadd = ds01 / dyTop;
                                zleftadd = dz01 / dyTop;
                                sleft = dy * sleftadd + s0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_pcgt(xShort, slopeShort, xLong, slopeLong, yStart, yMid, color2, spectrum);
                                } else {
                                    drawsegment_pcg(xShort, slopeShort, xLong, slopeLong, yStart, yMid, color2, spectrum);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_pcgt(xLong, slopeLong, xShort, slopeShort, yStart, yMid, color2, spectrum);
                                } else {
                                    drawsegment_pcg(xLong, slopeLong, xShort, slopeShort, yStart, yMid, color2, spectrum);
                                }
                            }
                        }
                        if (yEnd - yMid > 0) {
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong < slopeLow) {
                                sleftadd = (s2 - s1) / dyLow;
                                zleftadd = (z2 - z1) / dyLow;
                                sleft = dyMid * sleftadd + s1;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_pcgt(xShort, slopeLow, xLong, slopeLong, yMid, yEnd, color2, spectrum);
                                } else {
                                    drawsegment_pcg(xShort, slopeLow, xLong, slopeLong, yMid, yEnd, color2, spectrum);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_pcgt(xLong, slopeLong, xShort, slopeLow, yMid, yEnd, color2, spectrum);
                                } else {
                                    drawsegment_pcg(xLong, slopeLong, xShort, slopeLow, yMid, yEnd, color2, spectrum);
                                }
                            }
                        }
                    } else {
                        top += 4;
                        mid += 4;
                        bot += 4;
                        int e0 = polys[top];
                        int e1 = polys[mid];
                        int e2 = polys[bot];
                        e0++;
                        e1++;
                        e2++;
                        float s0 = uv2[e0++] * z0;
                        float s1 = uv2[e1++] * z1;
                        float s2 = uv2[e2++] * z2;
                        float t0 = uv2[e0] * z0;
                        float t1 = uv2[e1] * z1;
                        float t2 = uv2[e2] * z2;
                        float ds01 = s1 - s0;
                        float ds02 = s2 - s0;
                        float dt01 = t1 - t0;
                        float dt02 = t2 - t0;
                        // Both map coordinates get per-pixel steps in fields, read by
                        // drawsegment_pce and drawsegment_pcet.
                        polysadd = (ratio * ds02 - ds01) / width;
                        polytadd = (ratio * dt02 - dt01) / width;
                        envmap = envmaps[(flags & 0x3fc00000) >> 22];
                        if (yMid - yStart > 0) {
                            float dy = yStart - topY;
                            float slopeShort = (midX - topX) / dyTop;
                            float xShort = topX + dy * slopeShort;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong > slopeShort) {
                                sleftadd = ds01 / dyTop;
                                tleftadd = dt01 / dyTop;
                                zleftadd = dz01 / dyTop;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_pcet(xShort, slopeShort, xLong, slopeLong, yStart, yMid, color2);
                                } else {
                                    drawsegment_pce(xShort, slopeShort, xLong, slopeLong, yStart, yMid, color2);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                tleftadd = dt02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_pcet(xLong, slopeLong, xShort, slopeShort, yStart, yMid, color2);
                                } else {
                                    drawsegment_pce(xLong, slopeLong, xShort, slopeShort, yStart, yMid, color2);
                                }
                            }
                        }
                        if (yEnd - yMid > 0) {
                            float dyMid = yMid - midY;
                            float dy = yMid - topY;
                            float dxLow = botX - midX;
                            float dyLow = botY - midY;
                            float slopeLow = dxLow / dyLow;
                            float xShort = midX + dyMid * slopeLow;
                            float xLong = topX + dy * slopeLong;
                            if (slopeLong < slopeLow) {
                                sleftadd = (s2 - s1) / dyLow;
                                tleftadd = (t2 - t1) / dyLow;
                                zleftadd = (z2 - z1) / dyLow;
                                sleft = dyMid * sleftadd + s1;
                                tleft = dyMid * tleftadd + t1;
                                zleft = dyMid * zleftadd + z1;
                                if (translucent) {
                                    drawsegment_pcet(xShort, slopeLow, xLong, slopeLong, yMid, yEnd, color2);
                                } else {
                                    drawsegment_pce(xShort, slopeLow, xLong, slopeLong, yMid, yEnd, color2);
                                }
                            } else {
                                sleftadd = ds02 / height;
                                tleftadd = dt02 / height;
                                zleftadd = dz02 / height;
                                sleft = dy * sleftadd + s0;
                                tleft = dy * tleftadd + t0;
                                zleft = dy * zleftadd + z0;
                                if (translucent) {
                                    drawsegment_pcet(xLong, slopeLong, xShort, slopeLow, yMid, yEnd, color2);
                                } else {
                                    drawsegment_pce(xLong, slopeLong, xShort, slopeLow, yMid, yEnd, color2);
                                }
                            }
                        }
                    }
                }
            }
        }

    }
}
