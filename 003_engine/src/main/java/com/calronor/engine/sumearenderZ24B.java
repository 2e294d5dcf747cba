/*
 * Draws triangles in software into three width*height int arrays (colour, per-channel shade and
 * depth) and turns them into an AWT Image. init must run first to size the buffers and build the
 * lookup tables. clearBuffers or preRender reset the buffers, renderPolygons fills them, and
 * rasterize or rasterize_aa combine colour with shade through the tables and publish colorBuf
 * through a MemoryImageSource. renderPolygons sorts and clips each triangle, leaves edge values
 * and gradients in shared fields, and hands each half to a drawSpan method picked from the
 * polygon's flags. Textures live in 256x256 slots or atlases, and env maps are 256x256 in shade
 * layout.
 */
package com.calronor.engine;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * All interpolation state lives in fields: edge start values and their gradients. renderPolygons
 * sets these fields just before each drawSpan call, and the span drawers advance them row by row,
 * so each span call depends on the values assigned right above it and leaves them changed.
 * Buffers, lookup tables and texture slots are built once in init and reused for every frame.
 */
public class sumearenderZ24B implements sumearender {

    //main drawing buffer
    private int width;
    /**
     * Frame size in pixels. Every buffer has width*height entries, and a pixel's index is y*width
     * + x.
     */
    private int height;
    /**
     * Produces the image from colorBuf. The rasterize methods call newPixels on it after writing
     * the final colours.
     */
    private MemoryImageSource memSource;
    /**
     * One image is created in init and returned by every rasterize call; its content follows
     * colorBuf.
     */
    private Image image;
    /**
     * Holds 0x00RRGGBB surface colours while polygons are drawn. rasterize and rasterize_aa
     * overwrite it in place with the shaded result, so after either call it no longer holds the
     * unshaded colours.
     */
    private int colorBuf[]; //colour buffer (RGB)
    /**
     * Shade per channel: red factor in bits 24-31, green in 16-23, blue in 8-15, low byte 0.
     * Through the tables built in init, a factor of 128 leaves the colour as it is, lower values
     * darken toward black and higher values brighten toward white.
     */
    private int alphaBuf[]; //shade/environment buffer
    /**
     * Depth as z times 1024 in an int. Smaller is nearer, and Integer.MAX_VALUE marks a pixel
     * nothing has been drawn to.
     */
    private int depthBuf[]; //z-buffer

    //textures and env.-maps
    private int textures[][]; //Textures
    /**
     * 256 slots, each a 256x256 map already in shade layout; polygon flag bits 22-29 pick one.
     */
    private int envMaps[][]; //Environment maps

    //currently used texture and env.-map in drawSpanX() methods
    private int curTexture[];
    /**
     * Set by renderPolygons from the flags before a span call. The drawers index both arrays with
     * (t & 0xff00) + (s >>> 24), so each must be a 65536-entry 256x256 array. A slot that is still
     * null when a polygon names it throws NullPointerException on the first pixel that passes the
     * depth test.
     */
    private int curEnvMap[];

    //LUTs
    private int redTable[];
    /**
     * Indexed by (shade << 8) | value: entry i*256 + t is channel value t under shade factor i,
     * already shifted into the channel's byte. Up to i = 128 the value is scaled by i/128; above
     * that it moves toward 255 by (i-128)/127. Example: t = 100, i = 192 gives (155*64)/127 + 100
     * = 178, stored here as 178 << 8.
     */
    private int greenTable[];
    /**
     * Same values as redTable and greenTable in the low byte, plus 255 in the top byte.
     */
    private int blueTable[];
    private int blueTableAlt[]; //blue lookup for the last sample in rasterize_aa(), without the top byte
    private int alphaTab[][];
    /**
     * Blend tables indexed by ((first >> 2) << 6) | (second >> 2), so both operands are cut to
     * their top 6 bits. Table p for p from 0 to 31 holds second + (first - second) * p / 31, so
     * table 0 returns the second operand and table 31 the first. Table 32 holds their sum clamped
     * at 255. The four arrays hold the same result in the alpha, red, green and blue bytes.
     */
    private int redTab[][];
    private int greenTab[][];
    private int blueTab[][];
    private int alphaMid[];
    /**
     * Aliases of table 16, used by every blended span drawer. The first operand is the pixel
     * already in the buffer and weighs 16/31; the new value weighs 15/31. Example: old 200 and new
     * 100 give 100 + (100*16)/31 = 151.
     */
    private int redMid[];
    private int greenMid[];
    private int blueMid[];

    //number of textures
    private int count32 = 0;             // blocks of 64 32x32-texels textures
    private int count64 = 0;             // blocks of 16 64x64-texels textures
    private int count128 = 0;            // blocks of 4 128x128-texels textures
    /**
     * Next free slot for 256x256 textures, which is also the id returned for them when appended.
     */
    private int count256 = 0;            // 256x256-texels textures, one per block
    /**
     * Index of the next free envMaps slot. addEnvMap returns the slot it fills, the number that
     * belongs in flag bits 22-29.
     */
    private int envCount = 0;

    //variables for the drawSpanX() methods
    private float sA, tA;               //light or env.-map coordinates
    /**
     * Texture and light values use 1/256 texel units: the span drawers read bits 8-15 of the
     * integer part as the column or table entry, so coordinates wrap every 256 texels. sA carries
     * light in gouraud spans and env-map s in env-map spans; sB and tB carry the texture.
     */
    private float sB, tB;               //texture coordinates
    /**
     * In affine spans this is z*1024 at the left edge of the current row. In perspective spans it
     * is 1/z there, and the drawers convert it with 1024/invZ.
     */
    private float depth;                //the depth
    private float dsA, dtA, dsB, dtB;   //per-scanline gradients of the above
    /**
     * Per-row change of the depth field along the left edge, in whichever form (z*1024 or 1/z) the
     * current span uses.
     */
    private float dDepth;
    /**
     * dsC and dtC hold the per-pixel change of light/z or of env-map s/z and t/z; dsD and dtD hold
     * that of texture s/z and t/z. Only the perspective drawers, drawSpan21 to drawSpan32, read
     * them.
     */
    private float dsC, dtC, dsD, dtD;   //per-pixel gradients (perspective spans)
    private float dDepthInv;            //per-pixel depth gradient (perspective spans)

    //other stuff
    private Component component;
    /**
     * Indexed by indx[start+3]. renderPolygons reads only spc, and spc >> 6 picks one of the four
     * l.preCalcI tables, so spc must stay within 0..255.
     */
    private sumeasurface[] surfaces;

    //sets up the buffers and lookup tables
    public void init(int width, int height, int numLights, Component parent) {

        // init must run before any other method, because every buffer, table and slot array is
        // created here. Calling it again creates new buffers and new, empty texture and env-map
        // arrays.
        this.width = width;
        this.height = height;
        // The three buffers share one index, y*width + x, which every fill, span and rasterize
        // loop relies on.
        colorBuf = new int[width * height];
        alphaBuf = new int[width * height];
        depthBuf = new int[width * height];
        // The masks cover only the low three bytes, so the top byte of a colorBuf entry, such as
        // the 255 that blueTable writes, never reaches the screen.
        DirectColorModel dcm = new DirectColorModel(24, 0x00ff0000, 0x0000ff00, 0x000000ff);
        // Built directly on colorBuf with a scanline width of width, so the image reads its pixels
        // from the same array the drawers write.
        memSource = new MemoryImageSource(width, height, dcm, colorBuf, 0, width);
        // newPixels refreshes the image only on an animated source, so these two settings let each
        // frame's colorBuf reach the screen in full instead of the first contents staying.
        memSource.setAnimated(true);
        memSource.setFullBufferUpdates(true);
        // parent must be able to create images. The Image made here is the one object handed back
        // by every rasterize call.
        image = parent.createImage(memSource);

        //create LUTs and associated stuff
        redTable = new int[65536];
        // 65536 entries each: one for every pair of an 8-bit shade and an 8-bit channel value.
        greenTable = new int[65536];
        blueTable = new int[65536];
        blueTableAlt = new int[65536];
        int step;
        // count fills the tables in the same order as the index i*256 + t that rasterize builds
        // from shade and colour bytes.
        int count = 0;
        for (int i=0; i<256; i++) {
            for (int t=0; t<256; t++) {
                // (t*255)/255 equals t for every t from 0 to 255, so step starts as the plain
                // channel value.
                step = (t*255)/255;
                // Factor 128 is the neutral point. resetAlpha fills 0x80808000, so undrawn pixels
                // keep their colour.
                if (i<=128) {
                    // Scales by i/128: t = 200, i = 64 gives 100; i = 0 gives 0.
                    step = (step*i) >> 7;
                } else {
                    // Moves toward white: t = 200, i = 255 gives (55*127)/127 + 200 = 255, while i
                    // = 129 adds 55/127, which truncates to 0.
                    step = ((255-step)*(i-128))/127 + step;
                }
                // Each table puts its result in its own byte, so rasterize can OR the three
                // lookups into one pixel without further masking.
                redTable[count] = step << 16;
                greenTable[count] = step << 8;
                blueTableAlt[count] = step;
                // 255 << 24 makes every blueTable entry a negative int. The byte is dropped by the
                // colour model and by the masks in rasterize_aa.
                blueTable[count++] = (255 << 24) + step;
            }
        }

        //create new alpha-to-pixel LUTs
        step = 0;
        // 33 tables of 4096 entries, since two 6-bit operands give 64*64 index pairs.
        alphaTab = new int[33][4096];
        redTab = new int[33][4096];
        greenTab = new int[33][4096];
        blueTab = new int[33][4096];
        // p is the weight toward the first operand i, in 31sts.
        for (int p=0; p<32; p++) {
            step = 0;
            // i and t step by 4, so each loop visits 64 values, and step counts entries in index
            // order (i/4)*64 + t/4.
            for (int i=0; i<256; i+=4) {
                for (int t=0; t<256; t+=4) {
                    // Division truncates toward zero, so when i is below t the result leans toward
                    // t: i = 0, t = 100, p = 16 gives -1600/31 = -51 and s = 49.
                    int s = ((i-t)*p)/31 + t;
                    // Shade bytes sit one byte above colour bytes, so the drawers use the table
                    // one step up when blending shade: greenMid for the blue factor, redMid for
                    // green and alphaMid for red.
                    alphaTab[p][step] = s << 24;
                    redTab[p][step] = s << 16;
                    greenTab[p][step] = s << 8;
                    blueTab[p][step++] = s;
                }
            }
        }
        //table 32 adds both values instead of blending them
        step = 0;
        for (int i=0; i<256; i+=4) {
            for (int t=0; t<256; t+=4) {
                int s = i+t;
                // Clamped to one byte: 200 + 100 gives 255.
                if (s>255) s = 255;
                alphaTab[32][step] = s << 24;
                redTab[32][step] = s << 16;
                greenTab[32][step] = s << 8;
                blueTab[32][step++] = s;
            }
        }
        // The blended span drawers in this class read table 16 through these four fields.
        alphaMid = alphaTab[16];
        redMid = redTab[16];
        greenMid = greenTab[16];
        blueMid = blueTab[16];

        // Slots 0-255 hold 256x256 textures, 256-511 atlases of four 128x128, 512-767 atlases of
        // sixteen 64x64, and 768-1023 atlases of sixty-four 32x32. Each filled slot is a
        // 65536-entry array.
        textures = new int[1024][];
        // Matches the eight flag bits, 22-29, that select an env map.
        envMaps = new int[256][];
        component = parent;

    }


    ////////////////////////////////////////////////////////////////////////////
    // PRE & POST-RENDER                                                      //
    ////////////////////////////////////////////////////////////////////////////

    public void clearBuffers(int backColor)
    {
        // backColor passes through int2tex, so its top byte is dropped. Shade becomes neutral and
        // depth empty, so the next frame starts from the background alone.
        int buflen = width*height;
        fillColor(buflen,backColor);
        resetAlpha(buflen);
        resetDepth(buflen);
    }

    /**
     * Copies bgImage into colorBuf as it is, without int2tex. rasterize masks each channel before
     * its lookup, so a top byte left in bgImage does not reach the result. An array longer than
     * width*height makes arraycopy throw IndexOutOfBoundsException; a shorter one leaves the rest
     * of colorBuf with whatever it held before.
     */
    public void clearBuffers(int bgImage[])
    {
        System.arraycopy(bgImage,0,colorBuf,0,bgImage.length);
        int buflen = width*height;
        resetAlpha(buflen);
        resetDepth(buflen);
    }

    /**
     * Writes eight entries per pass with no remainder loop, so width*height must be a multiple of
     * eight; otherwise the last pass runs off the array and throws ArrayIndexOutOfBoundsException.
     * resetAlpha, resetDepth and rasterize follow the same rule.
     */
    private void fillColor(int buflen, int color)
    {
        // Masks to 0x00RRGGBB, the same form convertTexels gives textures.
        color = int2tex(color);
        int i=0;
        while (i<buflen) {
            colorBuf[i++] = color;
            colorBuf[i++] = color;
            colorBuf[i++] = color;
            colorBuf[i++] = color;
            colorBuf[i++] = color;
            colorBuf[i++] = color;
            colorBuf[i++] = color;
            colorBuf[i++] = color;
        }
    }

    /**
     * 0x80808000 sets each of the three shade bytes to 128, the identity entry of the tables, so
     * an undrawn pixel keeps its colour when rasterized.
     */
    private void resetAlpha(int buflen)
    {
        for (int i=0; i<buflen;) {
            alphaBuf[i++] = 0x80808000;
            alphaBuf[i++] = 0x80808000;
            alphaBuf[i++] = 0x80808000;
            alphaBuf[i++] = 0x80808000;
            alphaBuf[i++] = 0x80808000;
            alphaBuf[i++] = 0x80808000;
            alphaBuf[i++] = 0x80808000;
            alphaBuf[i++] = 0x80808000;
        }
    }

    /**
     * Integer.MAX_VALUE makes any drawn depth below it pass z < depthBuf[p] on an empty pixel.
     */
    private void resetDepth(int buflen)
    {
        for (int i=0; i<buflen;) {
            depthBuf[i++] = Integer.MAX_VALUE;
            depthBuf[i++] = Integer.MAX_VALUE;
            depthBuf[i++] = Integer.MAX_VALUE;
            depthBuf[i++] = Integer.MAX_VALUE;
            depthBuf[i++] = Integer.MAX_VALUE;
            depthBuf[i++] = Integer.MAX_VALUE;
            depthBuf[i++] = Integer.MAX_VALUE;
            depthBuf[i++] = Integer.MAX_VALUE;
        }
    }

    /**
     * Creates and returns the image to draw to screen, applying shading
     * and averaging each 2x2 block of pixels into one: a half-size picture
     * in the top left of the image.
     */
    public Image rasterize_aa() {
        // count walks the even source row, count2 the odd row below it, and count3 the output
        // row. count3 is never greater than count, so writing back into colorBuf never
        // overwrites a source pixel before it is read.
        int count=0;
        int count2=width;
        int count3=0;
        int color0,color1,color2,color3;
        int alpha0,alpha1,alpha2,alpha3;
        // Output is i rows by j columns. With height 7, i = 3 and the seventh source row is never
        // read.
        int i = height>>1;
        int j = width>>1;
        for (int y=0; y<i; y++) {
            for (int x=0; x<j; x++) {
                color0 = colorBuf[count];
                alpha0 = alphaBuf[count++];
                // The red and blue colour bytes land in the low byte of each 16-bit half and the
                // red and blue shade bytes in the high byte, so shade >>> 16 indexes redTable and
                // the low half indexes blueTable. Adding is exact because the masked fields do not
                // overlap.
                int shade = (color0 & 0x00ff00ff)+(alpha0 & 0xff00ff00);
                // Green's colour byte and shade byte sit in different halves, so they are masked
                // apart and shifted down by 8 to form (shade << 8) | green.
                color0 = redTable[shade>>>16]|greenTable[((color0 & 0x0000ff00)|(alpha0 & 0x00ff0000))>>8]|blueTable[shade & 0xffff];
                color1 = colorBuf[count];
                alpha1 = alphaBuf[count++];
                shade = (color1 & 0x00ff00ff)+(alpha1 & 0xff00ff00);
                color1 = redTable[shade>>>16]|greenTable[((color1 & 0x0000ff00)|(alpha1 & 0x00ff0000))>>8]|blueTable[shade & 0xffff];
                // count2 reads the row below count, giving the lower two samples of each 2x2
                // block.
                color2 = colorBuf[count2];
                alpha2 = alphaBuf[count2++];
                shade = (color2 & 0x00ff00ff)+(alpha2 & 0xff00ff00);
                color2 = redTable[shade>>>16]|greenTable[((color2 & 0x0000ff00)|(alpha2 & 0x00ff0000))>>8]|blueTable[shade & 0xffff];
                color3 = colorBuf[count2];
                alpha3 = alphaBuf[count2++];
                shade = (color3 & 0x00ff00ff)+(alpha3 & 0xff00ff00);
                color3 = redTable[shade>>>16]|greenTable[((color3 & 0x0000ff00)|(alpha3 & 0x00ff0000))>>8]|blueTableAlt[shade & 0xffff];
                // Red and blue are summed apart from green so no channel carries into the next,
                // then each sum of four is divided by four.
                colorBuf[count3++] = ((((color0&0xff00ff)+(color1&0xff00ff)+(color2&0xff00ff)+(color3&0xff00ff))>>2)&0xff00ff)
                                   | ((((color0&0xff00)+(color1&0xff00)+(color2&0xff00)+(color3&0xff00))>>2)&0xff00);
            }
            // Output rows keep the image's scanline width.
            count3+=width-j;
            // Within a row, count moved two samples per output pixel, which is a whole row when
            // width is even, so adding width skips the odd row count2 has already read. count2
            // moves ahead the same way.
            count+=width;
            count2+=width;
        }
        // Only the j by i top-left area is announced. Pixels outside it keep the unshaded colours
        // drawn this frame.
        memSource.newPixels(0,0,j,i,true);
        return image;
    }

    /**
     * Creates and returns the image to draw to screen, applying shading.
     * Does not anti-alias!
     */
    public Image rasterize() {
        // Shades colorBuf in place with the same table lookup as rasterize_aa, eight pixels per
        // pass, so width*height must be a multiple of eight.
        int count=0;
        int color0,color1,color2,color3,color4,color5,color6,color7;
        int alpha0,alpha1,alpha2,alpha3,alpha4,alpha5,alpha6,alpha7;
        int i = width*height;
        while (count<i) {
            color0 = colorBuf[count];
            alpha0 = alphaBuf[count];
            // Example: colour 0x00C86432 with shade 0x40808000 gives shade = 0x40C88032. Red index
            // 0x40C8 halves 200 to 100, green index 0x8064 keeps 100 and blue index 0x8032 keeps
            // 50, so the pixel becomes 0x646432 with 255 in the top byte.
            int shade = (color0 & 0x00ff00ff)+(alpha0 & 0xff00ff00);
            colorBuf[count++] = redTable[shade>>>16]|greenTable[((color0 & 0x0000ff00)|(alpha0 & 0x00ff0000))>>8]|blueTable[shade & 0xffff];
            color1 = colorBuf[count];
            alpha1 = alphaBuf[count];
            shade = (color1 & 0x00ff00ff)+(alpha1 & 0xff00ff00);
            colorBuf[count++] = redTable[shade>>>16]|greenTable[((color1 & 0x0000ff00)|(alpha1 & 0x00ff0000))>>8]|blueTable[shade & 0xffff];
            color2 = colorBuf[count];
            alpha2 = alphaBuf[count];
            shade = (color2 & 0x00ff00ff)+(alpha2 & 0xff00ff00);
            colorBuf[count++] = redTable[shade>>>16]|greenTable[((color2 & 0x0000ff00)|(alpha2 & 0x00ff0000))>>8]|blueTable[shade & 0xffff];
            color3 = colorBuf[count];
            alpha3 = alphaBuf[count];
            shade = (color3 & 0x00ff00ff)+(alpha3 & 0xff00ff00);
            colorBuf[count++] = redTable[shade>>>16]|greenTable[((color3 & 0x0000ff00)|(alpha3 & 0x00ff0000))>>8]|blueTable[shade & 0xffff];
            color4 = colorBuf[count];
            alpha4 = alphaBuf[count];
            shade = (color4 & 0x00ff00ff)+(alpha4 & 0xff00ff00);
            colorBuf[count++] = redTable[shade>>>16]|greenTable[((color4 & 0x0000ff00)|(alpha4 & 0x00ff0000))>>8]|blueTable[shade & 0xffff];
            color5 = colorBuf[count];
            alpha5 = alphaBuf[count];
            shade = (color5 & 0x00ff00ff)+(alpha5 & 0xff00ff00);
            colorBuf[count++] = redTable[shade>>>16]|greenTable[((color5 & 0x0000ff00)|(alpha5 & 0x00ff0000))>>8]|blueTable[shade & 0xffff];
            color6 = colorBuf[count];
            alpha6 = alphaBuf[count];
            shade = (color6 & 0x00ff00ff)+(alpha6 & 0xff00ff00);
            colorBuf[count++] = redTable[shade>>>16]|greenTable[((color6 & 0x0000ff00)|(alpha6 & 0x00ff0000))>>8]|blueTable[shade & 0xffff];
            color7 = colorBuf[count];
            alpha7 = alphaBuf[count];
            shade = (color7 & 0x00ff00ff)+(alpha7 & 0xff00ff00);
            colorBuf[count++] = redTable[shade>>>16]|greenTable[((color7 & 0x0000ff00)|(alpha7 & 0x00ff0000))>>8]|blueTable[shade & 0xffff];
        }
        // colorBuf now holds final colours. A second rasterize before the buffers are cleared
        // would shade them again with the same alphaBuf, changing every pixel whose shade is not
        // neutral.
        memSource.newPixels(0,0,width,height,true);
        return image;
    }


    ////////////////////////////////////////////////////////////////////////////
    // TEXTURE HANDLING                                                       //
    ////////////////////////////////////////////////////////////////////////////

    public int addTexture(Image texture) {
        // slot -1 tells replaceTexture to append at the next free place for the texture's size
        // class.
        return replaceTexture(texture,-1);
    }


    /**
     * Picks a size class from the larger side, resamples to that square, converts to texel form
     * and stores the result. With slot -1 it goes to the next free place; otherwise it goes to the
     * place slot selects. Appended ids count from 0 for 256x256, from 256 for 128, from 512 for 64
     * and from 768 for 32.
     */
    public int replaceTexture(Image texture, int slot) {

        System.out.println("Adding texture");

        // getWidth and getHeight with a null observer return -1 for an image not yet loaded, so
        // the image should be fully loaded before this call.
        int imgW = texture.getWidth(null);
        int imgH = texture.getHeight(null);
        int size = 32;
        // The larger side decides: 100x40 goes to 128, 20x20 to 32, and 300x300 is scaled down to
        // 256.
        int temp = (imgW > imgH) ? imgW : imgH;
        if (temp>32) size = 64;
        if (temp>64) size = 128;
        if (temp>128) size = 256;
        int image[] = grabImage(texture);
        // Only an image already square at its class size skips resampling. 100x40 becomes a
        // 128x128 stretch of the whole image.
        if (imgW!=size || imgH!=size) image = resampleImage(image,imgW,imgH,size);

        System.out.println("Texture scaled!");

        if (size==256) {
            // A 256 texture fills a whole slot, so it needs no atlas cell.
            if (slot==-1) textures[count256++] = convertTexels(image);
            else textures[slot] = convertTexels(image);
            // Appending returns the slot just filled. Replacing returns slot itself, which was
            // used directly as the textures index.
            return (slot==-1) ? count256-1 : slot;
        }

        if (size==128) {
            if (slot==-1) {
                // count128 >> 2 picks the atlas above slot 256, bit 0 the column and bit 1 the
                // row. Example: count128 = 6 gives atlas 257, column 0, row 1, so the texture's
                // first texel lands at (0, 128).
                temp = (count128>>2)+256;
                // An atlas is allocated only when the count reaches a multiple of four; the next
                // three textures go into the same array.
                if ((count128 & 3)==0) textures[temp] = new int[65536];
                copyTexBlock(convertTexels(image),textures[temp],128,(count128 & 1),((count128 & 3)>>1));
                // Returns 256 plus the count before the increment, so the first 128 texture gets
                // 256.
                return ++count128+255;
            }
            // slot is split like count128: 256 + (slot >> 2) picks the atlas and the low two bits
            // the cell. The atlas must already exist, or copyTexBlock gets null and throws
            // NullPointerException.
            copyTexBlock(convertTexels(image),textures[(slot >> 2)+256],128,(slot & 1),((slot & 3)>>1));
            return slot;
        }

        if (size==64) {
            if (slot==-1) {
                // Sixteen textures per atlas from slot 512: bits 0-1 give the column, bits 2-3 the
                // row. Example: count64 = 17 gives atlas 513, column 1, row 0, and id 529.
                temp = (count64>>4)+512;
                if ((count64 & 15)==0) textures[temp] = new int[65536];
                copyTexBlock(convertTexels(image),textures[temp],64,(count64 & 3),((count64 & 15)>>2));
                return ++count64+511;
            }
            // slot splits as count64 does: 512 + (slot >> 4) picks the atlas and the low four bits
            // the cell.
            copyTexBlock(convertTexels(image),textures[(slot >> 4)+512],64,(slot & 3),((slot & 15)>>2));
            return slot;
        }

        // Anything left is size 32: sixty-four per atlas from slot 768, with bits 0-2 the column
        // and bits 3-5 the row. Example: count32 = 70 gives atlas 769, column 6, row 0.
        if (slot==-1) {
            temp = (count32>>6)+768;
            if ((count32 & 63)==0) textures[temp] = new int[65536];
            copyTexBlock(convertTexels(image),textures[temp],32,(count32 & 7),((count32 & 63)>>3));
            return ++count32+767;
        }
        // 768 + (slot >> 6) picks the atlas and the low six bits the cell, as for count32.
        copyTexBlock(convertTexels(image),textures[(slot >> 6)+768],32,(slot & 7),((slot & 63)>>3));
        return slot;

    }


    //bilinear resampling to a square image
    private int[] resampleImage(int oldImage[], int oldW, int oldH, int newSize)
    {
        // newSize - 1 is a divisor below, so newSize must be at least 2; callers here pass 32 to
        // 256.
        int image[] = new int[newSize*newSize];
        int count=0;
        for (int y=0; y<newSize; y++) {
            for (int x=0; x<newSize; x++) {

                // Maps output corners onto input corners: oldW = 48, newSize = 64 gives u = 47 at
                // x = 63, the last column, and u ≈ 0.746 at x = 1. The int product is formed
                // before the float division.
                float u = (float)((oldW-1)*x)/(newSize-1);
                float v = (float)((oldH-1)*y)/(newSize-1);

                int l = (int)u;
                int k = (int)v;
                // Wraps to column or row 0 past the edge. u reaches the last column only at x =
                // newSize-1, where s is 0, so the wrapped sample gets no weight.
                int l1 = (l+1) % oldW;
                int k1 = (k+1) % oldH;
                // s and t weigh the right column and the lower row, both in [0, 1).
                float s = u-l;
                float t = v-k;

                //blend horizontally on the upper row
                int b = oldImage[k*oldW+l];
                // Channels are split so each blends on its own; the top byte is dropped.
                int g0 = (b & 0x0000ff00)>>8;
                int r0 = (b & 0x00ff0000)>>16;
                int b0 = b & 0x000000ff;
                b = oldImage[k*oldW+l1];
                int g1 = (b & 0x0000ff00)>>8;
                int r1 = (b & 0x00ff0000)>>16;
                int b1 = b & 0x000000ff;
                // Horizontal blends come first, upper row here and lower row below, then a
                // vertical blend of the two results.
                int rTop = lerpInt(r0,r1,s);
                int gTop = lerpInt(g0,g1,s);
                int bTop = lerpInt(b0,b1,s);

                //blend horizontally on the lower row
                b = oldImage[k1*oldW+l];
                int g2 = (b & 0x0000ff00)>>8;
                int r2 = (b & 0x00ff0000)>>16;
                int b2 = b & 0x000000ff;
                b = oldImage[k1*oldW+l1];
                int g3 = (b & 0x0000ff00)>>8;
                int r3 = (b & 0x00ff0000)>>16;
                int b3 = b & 0x000000ff;
                int rBot = lerpInt(r2,r3,s);
                int gBot = lerpInt(g2,g3,s);
                int bBot = lerpInt(b2,b3,s);

                //blend vertically
                int rs = lerpInt(rTop,rBot,t);
                int gs = lerpInt(gTop,gBot,t);
                int bs = lerpInt(bTop,bBot,t);

                // Rebuilt as 0x00RRGGBB. lerpInt between two bytes with a weight below 1 stays in
                // 0..255, so no channel spills into the next.
                image[count++] = (rs << 16)+(gs << 8)+bs;

            }
        }
        return image;
    }

    /**
     * Blends a of the way from s1 to s2 and truncates toward zero: s1 = 10, s2 = 20, a = 0.75
     * gives 17.
     */
    private int lerpInt(int s1, int s2, float a)
    { return (int)(a*(s2-s1)+s1); }



    /**
     * Copies a size x size image into a 256-wide atlas with its top-left corner at cell (startX,
     * startY), counted in size units. The source is read row by row, and offset0 moves 256 entries
     * per row.
     */
    private void copyTexBlock(int oldImage[], int newImage[], int size, int startX, int startY)
    {
        // (startY*size) << 8 is the atlas row times 256: size 64, startY 2 gives 32768, which is
        // row 128.
        int offset0 = startY*size<<8;
        int offset1 = startX*size;
        int count = 0;
        for (int y=0; y<size; y++) {
            for (int x=0; x<size; x++) newImage[offset0+offset1+x] = oldImage[count++];
            offset0 += 256;
        }
    }

    /**
     * Always resampled to 256x256, which leaves a 256x256 source pixel for pixel as it is. The
     * result is then moved into shade layout so the drawers can store samples straight into
     * alphaBuf.
     */
    public int addEnvMap(Image map)
    {
        int image[] = grabImage(map);
        int imgW = map.getWidth(null);
        int imgH = map.getHeight(null);
        image = resampleImage(image,imgW,imgH,256);
        // The returned number is the envMaps index that flag bits 22-29 name.
        envMaps[envCount++] = convertShade(image);
        return envCount-1;
    }

    /**
     * Reads the image as default-RGB ints, row by row, with scanline width w. An interrupted or
     * aborted grab is only reported on stderr, and d is returned with whatever was filled and
     * zeros elsewhere.
     */
    public int[] grabImage(Image m) {
        int w = m.getWidth(null);
        int h = m.getHeight(null);
        int d[] = new int[w*h];
        PixelGrabber grabber = new PixelGrabber(m,0,0,w,h,d,0,w);
        try { grabber.grabPixels(); } catch (InterruptedException e) { System.err.println("interrupted waiting for pixels!"); }
        // ABORT set means the pixels did not all arrive; the method still returns d.
        if ((grabber.getStatus() & ImageObserver.ABORT) != 0) { System.err.println("image fetch aborted or errored"); }
        return d;
    }


    /**
     * Masks every pixel to 0x00RRGGBB, so textures are stored in the colour-buffer form that the
     * drawers copy directly.
     */
    private int[] convertTexels(int[] tex)
    {
        int texture[] = new int[tex.length];
        for (int i=0; i<tex.length; i++) texture[i] = int2tex(tex[i]);
        return texture;
    }

    /**
     * Moves every pixel into shade layout, so env-map samples need no conversion when written to
     * alphaBuf.
     */
    private int[] convertShade(int[] shd)
    {
        int shade[] = new int[shd.length];
        for (int i=0; i<shd.length; i++) shade[i] = int2shd(shd[i]);
        return shade;
    }

    /**
     * Keeps the 24 RGB bits: 0xFF336699 becomes 0x00336699.
     */
    public int int2tex(int p1)
    { return (p1 & 0x00ffffff); }

    /**
     * Moves RGB up one byte into shade layout: 0x00808080 becomes 0x80808000, the neutral shade
     * resetAlpha uses.
     */
    public int int2shd(int p1)
    { return (p1 & 0x00ffffff) << 8; }


    ////////////////////////////////////////////////////////////////////////////
    // LIGHT PREPROCESSING                                                    //
    ////////////////////////////////////////////////////////////////////////////

    public void initLight(sumealight l)
    { setLightColor(l, l.rgbFront, l.rgbMid, l.rgbBack, l.spotShape); }

    /**
     * Fills l.preCalcI with four 256-entry shade tables and sets l.preNoShd to the mid colour.
     * Entries 0-127 hold the back colour. Entries 128-255 run from back to mid and, in tables 1-3,
     * on toward a spot colour shaped by lightBias. Table 0 has no spot; tables 1, 2 and 3 go a
     * third, two thirds and all of the way, and renderPolygons picks one with spc >> 6.
     */
    public void setLightColor(sumealight l, int rgbFront, int rgbMid, int rgbBack, float lightBias)
    {

        // lightBias is clamped to [0, 1] and mapped to an exponent from 1 to 129. A value of 0
        // gives a broad rise across the upper half; 1 confines the spot close to entry 255.
        if (lightBias<0) lightBias = 0;
        if (lightBias>1) lightBias = 1;
        float sp = lightBias*128f+1;
        // A fresh array on each call, so rebuilding replaces the tables rather than editing them.
        // The drawers index them with bits 8-15 of the light value, 0 to 255.
        l.preCalcI = new int[4][256];
        int rf = (rgbFront & 0x00ff0000)>>16;
        int rm = (rgbMid & 0x00ff0000)>>16;
        int rb = (rgbBack & 0x00ff0000)>>16;
        int gf = (rgbFront & 0x0000ff00)>>8;
        int gm = (rgbMid & 0x0000ff00)>>8;
        int gb = (rgbBack & 0x0000ff00)>>8;
        int bf = rgbFront & 0x000000ff;
        int bm = rgbMid & 0x000000ff;
        int bb = rgbBack & 0x000000ff;
        // Back colour in shade layout: rgbBack 0x404040 gives 0x40404000, which halves each
        // channel when rasterized.
        int c = (rgbBack & 0x00ffffff) << 8;

        //first 128 are just solid
        for (int i=0; i<128; i++) {
            // Light values below 128 in their integer part get the back colour in all four tables,
            // with no mid or front contribution.
            l.preCalcI[0][i] = c;
            l.preCalcI[1][i] = c;
            l.preCalcI[2][i] = c;
            l.preCalcI[3][i] = c;
        }

        //last 128 graduate from back to mid, and towards front for the specular tables
        int i = 128;
        for (int num=0; num<128; num++) {
            // k runs from 0 at entry 128 to 1 at entry 255.
            float k = num/127f;
            // Base ramp from back to mid: back 0, mid 128, num 64 gives 128*64/127 = 64.5,
            // truncated to 64.
            int fr = (int)((rm-rb)*k+rb);
            int fg = (int)((gm-gb)*k+gb);
            int fb = (int)((bm-bb)*k+bb);
            // 1.5707964 is π/2 to float precision, so sin rises from 0 to 1 over the ramp. Raising
            // it to sp keeps it near 0 until k nears 1 when sp is large. Example: k = 0.5 gives
            // 0.707 for sp = 1 and about 0 for sp = 129.
            float spot = (float)Math.pow((float)Math.sin(k*1.5707964f),sp);
            if (spot<0) spot = 0;
            if (spot>1) spot = 1;
            // Table 0 gets only the back-to-mid ramp.
            l.preCalcI[0][i] = (fr << 24)+(fg << 16)+(fb << 8);
            // Spot colour: mid moved toward front by spot.
            int fr2 = (int)((rf-rm)*spot+rm);
            int fg2 = (int)((gf-gm)*spot+gm);
            int fb2 = (int)((bf-bm)*spot+bm);
            // Tables 1, 2 and 3 move the base toward the spot colour by k/3, 2k/3 and k, so the
            // effect also grows along the ramp. At entry 255, table 3 holds the spot colour
            // itself.
            float k1 = k*0.3333333f;
            l.preCalcI[1][i] = ((int)((fr2-fr)*k1+fr) << 24)+((int)((fg2-fg)*k1+fg) << 16)+((int)((fb2-fb)*k1+fb) << 8);
            float k2 = k*0.666666f;
            l.preCalcI[2][i] = ((int)((fr2-fr)*k2+fr) << 24)+((int)((fg2-fg)*k2+fg) << 16)+((int)((fb2-fb)*k2+fb) << 8);
            l.preCalcI[3][i++] = ((int)((fr2-fr)*k+fr) << 24)+((int)((fg2-fg)*k+fg) << 16)+((int)((fb2-fb)*k+fb) << 8);
        }

        //No Shade-list
        l.preNoShd = int2shd(rgbMid);

    }


    ////////////////////////////////////////////////////////////////////////////
    // POLYGON HANDLING                                                       //
    ////////////////////////////////////////////////////////////////////////////

    public boolean isHidden(float Xa, float Ya, float Xb, float Yb, float Xc)
    {
        // Rejects only a box lying wholly past one screen edge, reading (Xa, Ya) as its least
        // corner and (Xb, Yb) as its greatest. A box that touches the screen returns false.
        if (Xa>=width) 		return true;
        if (Ya>=height) 		return true;
        if (Xb<0) 		return true;
        if (Yb<0) 		return true;
        return false;
    }

    /**
     * Kept by reference. renderPolygons reads it for polygons with shading 16 or 32, so it must be
     * set before any of those is drawn.
     */
    public void setSurfaces(sumeasurface[] s)
    { surfaces = s; }


    // renderPolygons()
    // Sorts each triangle on screen y, sets up the edge and attribute
    // gradients and passes the top and bottom half to the matching
    // drawSpanX() method. Vertices are stored as (y, x, z).
    public void renderPolygons(int size, float[] verts, int[] indx, float[] texCoord, float[] texCoord2, float[] texCoord3, int[] data, sumealight l, int numLights) {

        // data[n] is where polygon n starts in indx. indx[start..start+2] are the corners' offsets
        // into verts, indx[start+3] the surface, indx[start+4..start+6] the corners' offsets into
        // texCoord3, and indx[start+7] the flags. texCoord holds s at start+k and t at start+4+k
        // for corner k, or the colour for solid polygons.
        for (int n=0; n<size; n++) {
            int start = data[n];
            int v0 = indx[start];
            int v1 = indx[start+1];
            int v2 = indx[start+2];
            // Flag bits: 1 textured; 2 affine, otherwise perspective; 0xf0 shading (0 none, 16
            // flat, 32 gouraud, any other value env map); 0x100 blended; 12-21 texture slot; 22-29
            // env-map slot.
            int flags = indx[start+7];
            float y0 = verts[v0];
            // x0 and y0 are read before sorting because the culling test just below compares edge
            // cross terms from corner 0. That test runs only when flags is positive, so zero or
            // negative flags draw both windings.
            float x0 = verts[v0+1];

            //skip back-facing polygons when flags are positive
            if (flags>0 && (verts[v2+1]-x0)*(verts[v1]-y0) > (verts[v1+1]-x0)*(verts[v2]-y0)) continue;

            //sort the corners on y
            float y1 = verts[v1];
            float y2 = verts[v2];
            int top, mid, bot;
            // top, mid and bot become positions start+k rather than vertex offsets, so the same
            // value can index texCoord and indx's per-corner fields. Example: y0 = 5, y1 = 9, y2 =
            // 2 give top = start+2, mid = start, bot = start+1.
            if (y0<y1) {
                if (y2<y1) {
                    if (y2<y0) {
                        top = start+2;
                        mid = start;
                        bot = start+1;
                    } else {
                        top = start;
                        mid = start+2;
                        bot = start+1;
                    }
                } else {
                    top = start;
                    mid = start+1;
                    bot = start+2;
                }
            } else if (y2>y1) {
                if (y2<y0) {
                    top = start+1;
                    mid = start+2;
                    bot = start;
                } else {
                    top = start+1;
                    mid = start;
                    bot = start+2;
                }
            } else {
                top = start+2;
                mid = start+1;
                bot = start;
            }

            int topV = indx[top];
            int botV = indx[bot];
            // The post-increments walk each corner's record from y to x to z.
            float topY = verts[topV++];
            float botY = verts[botV++];
            // Rejects a polygon lying wholly above or below the screen.
            if (topY>=height || botY<0) continue;

            float topX = verts[topV++];
            float botX = verts[botV++];
            int midV = indx[mid];
            float midY = verts[midV++];
            float midX;
            float minX, maxX;
            // x range of the three corners, used only for the horizontal reject.
            if ((midX = verts[midV++])<topX) {
                if (botX<midX) {
                    minX = botX;
                    maxX = topX;
                } else {
                    minX = midX;
                    if (botX>topX) maxX = botX; else maxX = topX;
                }
            } else if (botX<topX) {
                minX = botX;
                maxX = midX;
            } else {
                minX = topX;
                if (botX>midX) maxX = botX; else maxX = midX;
            }
            float totalHeight = botY-topY;
            // !(totalHeight > 0) also rejects NaN. A polygon whose top and bottom share one y is
            // dropped here, so every later division by totalHeight is by a positive value.
            if (minX>=width || maxX<0 || !(totalHeight>0)) continue;

            float topZ = verts[topV];
            float midZ = verts[midV];
            float botZ = verts[botV];
            int shading = flags & 0xf0;
            boolean blend = (flags & 0x100)==256;
            boolean textured = (flags & 1)==1;
            boolean affine = (flags & 2)==2;
            // Rows drawn are those below the exact top y, down to the bottom y's row. topY 2.5,
            // midY 6.2, botY 10.7 give yTop 3, yMid 7, yBot 11: upper rows 3-6 and lower rows
            // 7-10. Clamping to 0 and height clips at the screen edges.
            int yTop = (int)topY;
            if (++yTop<0) yTop = 0;
            int yMid = (int)midY;
            if (++yMid<0) yMid = 0;
            if (yMid>height) yMid = height;
            int yBot = (int)botY;
            yBot++;
            if (yBot>height) yBot = height;
            float longWidth = botX-topX;
            // x change per row along the long edge, top to bottom. This edge bounds one side of
            // every row in both halves.
            float dxLong = longWidth/totalHeight;
            float upperHeight = midY-topY;
            // Share of the long edge's height reached at the mid corner's y.
            float midFrac = upperHeight/totalHeight;
            //width of the span through the middle corner
            float spanWidth = midFrac*longWidth+topX-midX;

            // spanWidth is positive when the long edge lies right of the mid corner. Each
            // per-pixel gradient below is the value on the long edge at mid height minus the value
            // at mid, over spanWidth. Example: top (0,0), mid (2,4), bot (10,10) give midFrac 0.4,
            // long-edge x 4 and spanWidth 2; with z 0, 2, 10 the gradient is (0.4*10 - 2)/2 = 1
            // per pixel.
            if (affine) {
                // Affine depth is z*1024, so the int buffer keeps ten fraction bits.
                float zTop = topZ*1024f;
                float zMid = midZ*1024f;
                float zBot = botZ*1024f;
                float dzMid = zMid-zTop;
                float dzBot = zBot-zTop;
                // Depth change per pixel across a row, truncated to int, so any change smaller
                // than one unit per pixel is lost.
                int dzdx = (int)((midFrac*dzBot-dzMid)/spanWidth);
                if (textured) {
                    // s is read at the corner's position and t four positions on. The += 4 also
                    // leaves top on the corner's texCoord3 offset in indx, which the flat lookup
                    // below uses.
                    float sTop = texCoord[top];
                    top += 4;
                    float tTop = texCoord[top];
                    float sMid = texCoord[mid];
                    mid += 4;
                    float tMid = texCoord[mid];
                    float sBot = texCoord[bot];
                    bot += 4;
                    float tBot = texCoord[bot];
                    float dsMid = sMid-sTop;
                    float dtMid = tMid-tTop;
                    float dsBot = sBot-sTop;
                    float dtBot = tBot-tTop;
                    // Per-pixel steps become ints in 1/256-texel units, so across a row the
                    // texture slope is held to whole 1/256-texel steps.
                    int dsdx = (int)((midFrac*dsBot-dsMid)/spanWidth);
                    int dtdx = (int)((midFrac*dtBot-dtMid)/spanWidth);
                    // Bits 12-21 pick a slot, and sampling covers that whole 256x256 array, so s
                    // and t decide which part of an atlas is read.
                    curTexture = textures[(flags & 0x3ff000)>>12];
                    // Flat: one shade for the whole polygon, either l.preNoShd or the top corner's
                    // light value looked up in the surface's table.
                    if (shading==0 || shading==16) {
                        int shade;
                        if (shading==0) {
                            shade = l.preNoShd;
                        } else {
                            sumeasurface surface = surfaces[indx[start+3]];
                            // Bits 8-15 of the light value pick the entry: 40000 selects entry
                            // 156. The value must lie in 0..65535, or the index leaves the 256
                            // entries.
                            shade = l.preCalcI[surface.spc >> 6][(int)texCoord3[indx[top]] >> 8];
                        }
                        // Upper half, drawn only when a row lies between yTop and yMid, which also
                        // keeps upperHeight from being a zero divisor.
                        if (yMid-yTop>0) {
                            // yStep is the sub-pixel distance from the exact top to the first
                            // drawn row, or to row 0 when the top is above the screen. This makes
                            // edge values start exactly where that row crosses.
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            // When the long edge moves right faster, the short edge from top to
                            // mid is the left side and the left-edge values follow it; otherwise
                            // they follow the long edge. The drawer always gets the left edge
                            // first.
                            if (dxLong>dxShort) {
                                dsB = dsMid/upperHeight;
                                dtB = dtMid/upperHeight;
                                dDepth = dzMid/upperHeight;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan16(xShort,dxShort,xLong,dxLong,dsdx,dtdx,dzdx,yTop,yMid,shade);
                                else drawSpan15(xShort,dxShort,xLong,dxLong,dsdx,dtdx,dzdx,yTop,yMid,shade);
                            } else {
                                // Long edge on the left, so its values step by the whole-height
                                // differences.
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan16(xLong,dxLong,xShort,dxShort,dsdx,dtdx,dzdx,yTop,yMid,shade);
                                else drawSpan15(xLong,dxLong,xShort,dxShort,dsdx,dtdx,dzdx,yTop,yMid,shade);
                            }
                        }
                        // Lower half, drawn only when rows remain below yMid, which guards
                        // lowerHeight against being 0.
                        if (yBot-yMid>0) {
                            // The short edge starts at mid and the long edge at top, so each gets
                            // its own prestep to row yMid.
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            // Below mid, the short edge is the left side when its slope is greater
                            // than the long edge's.
                            if (dxLong<dxShort) {
                                // Left edge starting at mid, so values step by the mid-to-bottom
                                // differences.
                                float dsLower = sBot-sMid;
                                float dtLower = tBot-tMid;
                                float dzLower = zBot-zMid;
                                dsB = dsLower/lowerHeight;
                                dtB = dtLower/lowerHeight;
                                dDepth = dzLower/lowerHeight;
                                sB = yStepMid*dsB+sMid;
                                tB = yStepMid*dtB+tMid;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan16(xShort,dxShort,xLong,dxLong,dsdx,dtdx,dzdx,yMid,yBot,shade);
                                else drawSpan15(xShort,dxShort,xLong,dxLong,dsdx,dtdx,dzdx,yMid,yBot,shade);
                            } else {
                                // Long edge on the left: values restart from the top corner with
                                // yStepTop, landing on the same values the upper half would have
                                // reached at row yMid.
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sB = yStepTop*dsB+sTop;
                                tB = yStepTop*dtB+tTop;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan16(xLong,dxLong,xShort,dxShort,dsdx,dtdx,dzdx,yMid,yBot,shade);
                                else drawSpan15(xLong,dxLong,xShort,dxShort,dsdx,dtdx,dzdx,yMid,yBot,shade);
                            }
                        }
                    } else if (shading==32) {
                        //gouraud
                        sumeasurface surface = surfaces[indx[start+3]];
                        // Gouraud: each corner's light value is interpolated like a texture
                        // coordinate and turned into a shade per pixel through this table.
                        int[] lights = l.preCalcI[surface.spc >> 6];
                        // top, mid and bot were advanced by 4 for t, so indx[top] is now the
                        // corner's texCoord3 offset.
                        float lTop = texCoord3[indx[top]];
                        float lMid = texCoord3[indx[mid]];
                        float lBot = texCoord3[indx[bot]];
                        float dlMid = lMid-lTop;
                        float dlBot = lBot-lTop;
                        // Light change per pixel across a row, truncated to an int in the same 8.8
                        // units.
                        int dldx = (int)((midFrac*dlBot-dlMid)/spanWidth);
                        if (yMid-yTop>0) {
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            if (dxLong>dxShort) {
                                // sA carries the light value down the left edge, and sB and tB the
                                // texture.
                                dsA = dlMid/upperHeight;
                                dsB = dsMid/upperHeight;
                                dtB = dtMid/upperHeight;
                                dDepth = dzMid/upperHeight;
                                sA = yStep*dsA+lTop;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan18(xShort,dxShort,xLong,dxLong,dldx,dsdx,dtdx,dzdx,yTop,yMid,lights);
                                else drawSpan17(xShort,dxShort,xLong,dxLong,dldx,dsdx,dtdx,dzdx,yTop,yMid,lights);
                            } else {
                                dsA = dlBot/totalHeight;
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStep*dsA+lTop;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan18(xLong,dxLong,xShort,dxShort,dldx,dsdx,dtdx,dzdx,yTop,yMid,lights);
                                else drawSpan17(xLong,dxLong,xShort,dxShort,dldx,dsdx,dtdx,dzdx,yTop,yMid,lights);
                            }
                        }
                        if (yBot-yMid>0) {
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            if (dxLong<dxShort) {
                                float dlLower = lBot-lMid;
                                float dsLower = sBot-sMid;
                                float dtLower = tBot-tMid;
                                float dzLower = zBot-zMid;
                                dsA = dlLower/lowerHeight;
                                dsB = dsLower/lowerHeight;
                                dtB = dtLower/lowerHeight;
                                dDepth = dzLower/lowerHeight;
                                sA = yStepMid*dsA+lMid;
                                sB = yStepMid*dsB+sMid;
                                tB = yStepMid*dtB+tMid;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan18(xShort,dxShort,xLong,dxLong,dldx,dsdx,dtdx,dzdx,yMid,yBot,lights);
                                else drawSpan17(xShort,dxShort,xLong,dxLong,dldx,dsdx,dtdx,dzdx,yMid,yBot,lights);
                            } else {
                                dsA = dlBot/totalHeight;
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStepTop*dsA+lTop;
                                sB = yStepTop*dsB+sTop;
                                tB = yStepTop*dtB+tTop;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan18(xLong,dxLong,xShort,dxShort,dldx,dsdx,dtdx,dzdx,yMid,yBot,lights);
                                else drawSpan17(xLong,dxLong,xShort,dxShort,dldx,dsdx,dtdx,dzdx,yMid,yBot,lights);
                            }
                        }
                    } else {
                        //environment mapping
                        int topE = indx[top];
                        int midE = indx[mid];
                        int botE = indx[bot];
                        // A corner's texCoord3 record holds the light value, then env-map s and t,
                        // so the offset skips one entry.
                        topE++;
                        midE++;
                        botE++;
                        float esTop = texCoord3[topE++];
                        float esMid = texCoord3[midE++];
                        float esBot = texCoord3[botE++];
                        float etTop = texCoord3[topE];
                        float etMid = texCoord3[midE];
                        float etBot = texCoord3[botE];
                        float desMid = esMid-esTop;
                        float desBot = esBot-esTop;
                        float detMid = etMid-etTop;
                        float detBot = etBot-etTop;
                        // Env-map gradients use the same 8.8 units and int truncation as the
                        // texture ones.
                        int desdx = (int)((midFrac*desBot-desMid)/spanWidth);
                        int detdx = (int)((midFrac*detBot-detMid)/spanWidth);
                        // Bits 22-29 pick the env map, whose samples go straight into alphaBuf as
                        // the pixel's shade.
                        curEnvMap = envMaps[(flags & 0x3fc00000)>>22];
                        if (yMid-yTop>0) {
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            if (dxLong>dxShort) {
                                dsA = desMid/upperHeight;
                                dtA = detMid/upperHeight;
                                dsB = dsMid/upperHeight;
                                dtB = dtMid/upperHeight;
                                dDepth = dzMid/upperHeight;
                                sA = yStep*dsA+esTop;
                                tA = yStep*dtA+etTop;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan20(xShort,dxShort,xLong,dxLong,desdx,detdx,dsdx,dtdx,dzdx,yTop,yMid);
                                else drawSpan19(xShort,dxShort,xLong,dxLong,desdx,detdx,dsdx,dtdx,dzdx,yTop,yMid);
                            } else {
                                dsA = desBot/totalHeight;
                                dtA = detBot/totalHeight;
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStep*dsA+esTop;
                                tA = yStep*dtA+etTop;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan20(xLong,dxLong,xShort,dxShort,desdx,detdx,dsdx,dtdx,dzdx,yTop,yMid);
                                else drawSpan19(xLong,dxLong,xShort,dxShort,desdx,detdx,dsdx,dtdx,dzdx,yTop,yMid);
                            }
                        }
                        if (yBot-yMid>0) {
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            // Same left-side test as the other lower halves, now with two
                            // coordinate pairs carried down: env map in sA/tA and texture in
                            // sB/tB.
                            if (dxLong<dxShort) {
                                float desLower = esBot-esMid;
                                float detLower = etBot-etMid;
                                float dsLower = sBot-sMid;
                                float dtLower = tBot-tMid;
                                float dzLower = zBot-zMid;
                                dsA = desLower/lowerHeight;
                                dtA = detLower/lowerHeight;
                                dsB = dsLower/lowerHeight;
                                dtB = dtLower/lowerHeight;
                                dDepth = dzLower/lowerHeight;
                                sA = yStepMid*dsA+esMid;
                                tA = yStepMid*dtA+etMid;
                                sB = yStepMid*dsB+sMid;
                                tB = yStepMid*dtB+tMid;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan20(xShort,dxShort,xLong,dxLong,desdx,detdx,dsdx,dtdx,dzdx,yMid,yBot);
                                else drawSpan19(xShort,dxShort,xLong,dxLong,desdx,detdx,dsdx,dtdx,dzdx,yMid,yBot);
                            } else {
                                dsA = desBot/totalHeight;
                                dtA = detBot/totalHeight;
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStepTop*dsA+esTop;
                                tA = yStepTop*dtA+etTop;
                                sB = yStepTop*dsB+sTop;
                                tB = yStepTop*dtB+tTop;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan20(xLong,dxLong,xShort,dxShort,desdx,detdx,dsdx,dtdx,dzdx,yMid,yBot);
                                else drawSpan19(xLong,dxLong,xShort,dxShort,desdx,detdx,dsdx,dtdx,dzdx,yMid,yBot);
                            }
                        }
                    }
                } else {
                    //solid colour
                    int color = (int)texCoord[start]+((int)texCoord[start+1] << 16);
                    // Solid polygons keep their colour in texCoord as two floats, the low 16 bits
                    // at start and the high bits at start+1, since a float holds a 16-bit integer
                    // exactly. Example: 0x6432 and 0xC8 give 0x00C86432.
                    if (shading==0 || shading==16) {
                        int shade;
                        if (shading==0) {
                            shade = l.preNoShd;
                        } else {
                            sumeasurface surface = surfaces[indx[start+3]];
                            int[] lights = l.preCalcI[surface.spc >> 6];
                            // Solid polygons did not step top for a t coordinate, so it is moved
                            // here to reach the corner's texCoord3 offset.
                            top += 4;
                            shade = lights[(int)texCoord3[indx[top]] >> 8];
                        }
                        if (yMid-yTop>0) {
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            if (dxLong>dxShort) {
                                // Only depth follows the edge; colour and shade are constant
                                // across the polygon.
                                dDepth = dzMid/upperHeight;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan10(xShort,dxShort,xLong,dxLong,dzdx,yTop,yMid,color,shade);
                                else drawSpan9(xShort,dxShort,xLong,dxLong,dzdx,yTop,yMid,color,shade);
                            } else {
                                dDepth = dzBot/totalHeight;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan10(xLong,dxLong,xShort,dxShort,dzdx,yTop,yMid,color,shade);
                                else drawSpan9(xLong,dxLong,xShort,dxShort,dzdx,yTop,yMid,color,shade);
                            }
                        }
                        if (yBot-yMid>0) {
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            if (dxLong<dxShort) {
                                dDepth = (zBot-zMid)/lowerHeight;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan10(xShort,dxShort,xLong,dxLong,dzdx,yMid,yBot,color,shade);
                                else drawSpan9(xShort,dxShort,xLong,dxLong,dzdx,yMid,yBot,color,shade);
                            } else {
                                dDepth = dzBot/totalHeight;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan10(xLong,dxLong,xShort,dxShort,dzdx,yMid,yBot,color,shade);
                                else drawSpan9(xLong,dxLong,xShort,dxShort,dzdx,yMid,yBot,color,shade);
                            }
                        }
                    } else if (shading==32) {
                        //gouraud
                        sumeasurface surface = surfaces[indx[start+3]];
                        int[] lights = l.preCalcI[surface.spc >> 6];
                        // Stepped once, so indx[top], indx[mid] and indx[bot] give the corners'
                        // texCoord3 offsets.
                        top += 4;
                        mid += 4;
                        bot += 4;
                        float lTop = texCoord3[indx[top]];
                        float lMid = texCoord3[indx[mid]];
                        float lBot = texCoord3[indx[bot]];
                        float dlMid = lMid-lTop;
                        float dlBot = lBot-lTop;
                        int dldx = (int)((midFrac*dlBot-dlMid)/spanWidth);
                        if (yMid-yTop>0) {
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            if (dxLong>dxShort) {
                                dsA = dlMid/upperHeight;
                                dDepth = dzMid/upperHeight;
                                sA = yStep*dsA+lTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan12(xShort,dxShort,xLong,dxLong,dldx,dzdx,yTop,yMid,color,lights);
                                else drawSpan11(xShort,dxShort,xLong,dxLong,dldx,dzdx,yTop,yMid,color,lights);
                            } else {
                                dsA = dlBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStep*dsA+lTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan12(xLong,dxLong,xShort,dxShort,dldx,dzdx,yTop,yMid,color,lights);
                                else drawSpan11(xLong,dxLong,xShort,dxShort,dldx,dzdx,yTop,yMid,color,lights);
                            }
                        }
                        if (yBot-yMid>0) {
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            if (dxLong<dxShort) {
                                float dlLower = lBot-lMid;
                                float dzLower = zBot-zMid;
                                dsA = dlLower/lowerHeight;
                                dDepth = dzLower/lowerHeight;
                                sA = yStepMid*dsA+lMid;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan12(xShort,dxShort,xLong,dxLong,dldx,dzdx,yMid,yBot,color,lights);
                                else drawSpan11(xShort,dxShort,xLong,dxLong,dldx,dzdx,yMid,yBot,color,lights);
                            } else {
                                dsA = dlBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStepTop*dsA+lTop;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan12(xLong,dxLong,xShort,dxShort,dldx,dzdx,yMid,yBot,color,lights);
                                else drawSpan11(xLong,dxLong,xShort,dxShort,dldx,dzdx,yMid,yBot,color,lights);
                            }
                        }
                    } else {
                        //environment mapping
                        top += 4;
                        mid += 4;
                        bot += 4;
                        // Same offsets as the textured env path: offset + 1 is env s and offset +
                        // 2 env t.
                        int topE = indx[top];
                        int midE = indx[mid];
                        int botE = indx[bot];
                        topE++;
                        midE++;
                        botE++;
                        float esTop = texCoord3[topE++];
                        float esMid = texCoord3[midE++];
                        float esBot = texCoord3[botE++];
                        float etTop = texCoord3[topE];
                        float etMid = texCoord3[midE];
                        float etBot = texCoord3[botE];
                        float desMid = esMid-esTop;
                        float desBot = esBot-esTop;
                        float detMid = etMid-etTop;
                        float detBot = etBot-etTop;
                        int desdx = (int)((midFrac*desBot-desMid)/spanWidth);
                        int detdx = (int)((midFrac*detBot-detMid)/spanWidth);
                        curEnvMap = envMaps[(flags & 0x3fc00000)>>22];
                        if (yMid-yTop>0) {
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            if (dxLong>dxShort) {
                                dsA = desMid/upperHeight;
                                dtA = detMid/upperHeight;
                                dDepth = dzMid/upperHeight;
                                sA = yStep*dsA+esTop;
                                tA = yStep*dtA+etTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan14(xShort,dxShort,xLong,dxLong,desdx,detdx,dzdx,yTop,yMid,color);
                                else drawSpan13(xShort,dxShort,xLong,dxLong,desdx,detdx,dzdx,yTop,yMid,color);
                            } else {
                                dsA = desBot/totalHeight;
                                dtA = detBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStep*dsA+esTop;
                                tA = yStep*dtA+etTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan14(xLong,dxLong,xShort,dxShort,desdx,detdx,dzdx,yTop,yMid,color);
                                else drawSpan13(xLong,dxLong,xShort,dxShort,desdx,detdx,dzdx,yTop,yMid,color);
                            }
                        }
                        if (yBot-yMid>0) {
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            if (dxLong<dxShort) {
                                float desLower = esBot-esMid;
                                float detLower = etBot-etMid;
                                float dzLower = zBot-zMid;
                                dsA = desLower/lowerHeight;
                                dtA = detLower/lowerHeight;
                                dDepth = dzLower/lowerHeight;
                                sA = yStepMid*dsA+esMid;
                                tA = yStepMid*dtA+etMid;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan14(xShort,dxShort,xLong,dxLong,desdx,detdx,dzdx,yMid,yBot,color);
                                else drawSpan13(xShort,dxShort,xLong,dxLong,desdx,detdx,dzdx,yMid,yBot,color);
                            } else {
                                dsA = desBot/totalHeight;
                                dtA = detBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStepTop*dsA+esTop;
                                tA = yStepTop*dtA+etTop;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan14(xLong,dxLong,xShort,dxShort,desdx,detdx,dzdx,yMid,yBot,color);
                                else drawSpan13(xLong,dxLong,xShort,dxShort,desdx,detdx,dzdx,yMid,yBot,color);
                            }
                        }
                    }
                }
            } else {
                //perspective correct: interpolate 1/z and attribute/z
                float zTop = 1f/topZ;
                // 1/z varies linearly across the screen, so it and each value divided by z are
                // interpolated, and the drawers multiply back by z every 16 pixels. The depth they
                // write is 1024*z, the same scale as the affine path, so both modes share
                // depthBuf.
                float zMid = 1f/midZ;
                float zBot = 1f/botZ;
                float dzMid = zMid-zTop;
                float dzBot = zBot-zTop;
                // Kept as a float field: for z above 1, 1/z is below 1, so an int step like the
                // affine dzdx would truncate it to 0.
                dDepthInv = (midFrac*dzBot-dzMid)/spanWidth;
                if (textured) {
                    // s/z and t/z per corner; the drawers multiply by z to recover s and t.
                    float sTop = texCoord[top]*zTop;
                    top += 4;
                    float tTop = texCoord[top]*zTop;
                    float sMid = texCoord[mid]*zMid;
                    mid += 4;
                    float tMid = texCoord[mid]*zMid;
                    float sBot = texCoord[bot]*zBot;
                    bot += 4;
                    float tBot = texCoord[bot]*zBot;
                    float dsMid = sMid-sTop;
                    float dtMid = tMid-tTop;
                    float dsBot = sBot-sTop;
                    float dtBot = tBot-tTop;
                    // Per-pixel gradients of s/z and t/z go to dsD and dtD, which drawSpan27 to
                    // drawSpan32 read.
                    dsD = (midFrac*dsBot-dsMid)/spanWidth;
                    dtD = (midFrac*dtBot-dtMid)/spanWidth;
                    curTexture = textures[(flags & 0x3ff000)>>12];
                    if (shading==0 || shading==16) {
                        int shade;
                        if (shading==0) {
                            shade = l.preNoShd;
                        } else {
                            sumeasurface surface = surfaces[indx[start+3]];
                            shade = l.preCalcI[surface.spc >> 6][(int)texCoord3[indx[top]] >> 8];
                        }
                        if (yMid-yTop>0) {
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            if (dxLong>dxShort) {
                                dsB = dsMid/upperHeight;
                                dtB = dtMid/upperHeight;
                                dDepth = dzMid/upperHeight;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                // Here depth is 1/z at the first row's left edge, not z*1024.
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan28(xShort,dxShort,xLong,dxLong,yTop,yMid,shade);
                                else drawSpan27(xShort,dxShort,xLong,dxLong,yTop,yMid,shade);
                            } else {
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan28(xLong,dxLong,xShort,dxShort,yTop,yMid,shade);
                                else drawSpan27(xLong,dxLong,xShort,dxShort,yTop,yMid,shade);
                            }
                        }
                        if (yBot-yMid>0) {
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            if (dxLong<dxShort) {
                                float dsLower = sBot-sMid;
                                float dtLower = tBot-tMid;
                                float dzLower = zBot-zMid;
                                dsB = dsLower/lowerHeight;
                                dtB = dtLower/lowerHeight;
                                dDepth = dzLower/lowerHeight;
                                sB = yStepMid*dsB+sMid;
                                tB = yStepMid*dtB+tMid;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan28(xShort,dxShort,xLong,dxLong,yMid,yBot,shade);
                                else drawSpan27(xShort,dxShort,xLong,dxLong,yMid,yBot,shade);
                            } else {
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sB = yStepTop*dsB+sTop;
                                tB = yStepTop*dtB+tTop;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan28(xLong,dxLong,xShort,dxShort,yMid,yBot,shade);
                                else drawSpan27(xLong,dxLong,xShort,dxShort,yMid,yBot,shade);
                            }
                        }
                    } else if (shading==32) {
                        //gouraud
                        sumeasurface surface = surfaces[indx[start+3]];
                        int[] lights = l.preCalcI[surface.spc >> 6];
                        // Light/z per corner; its per-pixel gradient goes in dsC.
                        float lTop = texCoord3[indx[top]]*zTop;
                        float lMid = texCoord3[indx[mid]]*zMid;
                        float lBot = texCoord3[indx[bot]]*zBot;
                        float dlMid = lMid-lTop;
                        float dlBot = lBot-lTop;
                        dsC = (midFrac*dlBot-dlMid)/spanWidth;
                        if (yMid-yTop>0) {
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            if (dxLong>dxShort) {
                                dsA = dlMid/upperHeight;
                                dsB = dsMid/upperHeight;
                                dtB = dtMid/upperHeight;
                                dDepth = dzMid/upperHeight;
                                sA = yStep*dsA+lTop;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan30(xShort,dxShort,xLong,dxLong,yTop,yMid,lights);
                                else drawSpan29(xShort,dxShort,xLong,dxLong,yTop,yMid,lights);
                            } else {
                                dsA = dlBot/totalHeight;
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStep*dsA+lTop;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan30(xLong,dxLong,xShort,dxShort,yTop,yMid,lights);
                                else drawSpan29(xLong,dxLong,xShort,dxShort,yTop,yMid,lights);
                            }
                        }
                        if (yBot-yMid>0) {
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            if (dxLong<dxShort) {
                                float dlLower = lBot-lMid;
                                float dsLower = sBot-sMid;
                                float dtLower = tBot-tMid;
                                float dzLower = zBot-zMid;
                                dsA = dlLower/lowerHeight;
                                dsB = dsLower/lowerHeight;
                                dtB = dtLower/lowerHeight;
                                dDepth = dzLower/lowerHeight;
                                sA = yStepMid*dsA+lMid;
                                sB = yStepMid*dsB+sMid;
                                tB = yStepMid*dtB+tMid;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan30(xShort,dxShort,xLong,dxLong,yMid,yBot,lights);
                                else drawSpan29(xShort,dxShort,xLong,dxLong,yMid,yBot,lights);
                            } else {
                                dsA = dlBot/totalHeight;
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStepTop*dsA+lTop;
                                sB = yStepTop*dsB+sTop;
                                tB = yStepTop*dtB+tTop;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan30(xLong,dxLong,xShort,dxShort,yMid,yBot,lights);
                                else drawSpan29(xLong,dxLong,xShort,dxShort,yMid,yBot,lights);
                            }
                        }
                    } else {
                        //environment mapping
                        int topE = indx[top];
                        int midE = indx[mid];
                        int botE = indx[bot];
                        // Env-map s and t follow the light value in each corner's texCoord3 record
                        // and are divided by z like the texture.
                        topE++;
                        midE++;
                        botE++;
                        float esTop = texCoord3[topE++]*zTop;
                        float esMid = texCoord3[midE++]*zMid;
                        float esBot = texCoord3[botE++]*zBot;
                        float etTop = texCoord3[topE]*zTop;
                        float etMid = texCoord3[midE]*zMid;
                        float etBot = texCoord3[botE]*zBot;
                        float desMid = esMid-esTop;
                        float desBot = esBot-esTop;
                        float detMid = etMid-etTop;
                        float detBot = etBot-etTop;
                        // Env-map gradients share dsC and dtC with the gouraud light gradient. A
                        // polygon takes either the gouraud branch or the env-map branch, never
                        // both.
                        dsC = (midFrac*desBot-desMid)/spanWidth;
                        dtC = (midFrac*detBot-detMid)/spanWidth;
                        curEnvMap = envMaps[(flags & 0x3fc00000)>>22];
                        if (yMid-yTop>0) {
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            if (dxLong>dxShort) {
                                dsA = desMid/upperHeight;
                                dtA = detMid/upperHeight;
                                dsB = dsMid/upperHeight;
                                dtB = dtMid/upperHeight;
                                dDepth = dzMid/upperHeight;
                                sA = yStep*dsA+esTop;
                                tA = yStep*dtA+etTop;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan32(xShort,dxShort,xLong,dxLong,yTop,yMid);
                                else drawSpan31(xShort,dxShort,xLong,dxLong,yTop,yMid);
                            } else {
                                dsA = desBot/totalHeight;
                                dtA = detBot/totalHeight;
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStep*dsA+esTop;
                                tA = yStep*dtA+etTop;
                                sB = yStep*dsB+sTop;
                                tB = yStep*dtB+tTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan32(xLong,dxLong,xShort,dxShort,yTop,yMid);
                                else drawSpan31(xLong,dxLong,xShort,dxShort,yTop,yMid);
                            }
                        }
                        if (yBot-yMid>0) {
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            if (dxLong<dxShort) {
                                float desLower = esBot-esMid;
                                float detLower = etBot-etMid;
                                float dsLower = sBot-sMid;
                                float dtLower = tBot-tMid;
                                float dzLower = zBot-zMid;
                                dsA = desLower/lowerHeight;
                                dtA = detLower/lowerHeight;
                                dsB = dsLower/lowerHeight;
                                dtB = dtLower/lowerHeight;
                                dDepth = dzLower/lowerHeight;
                                sA = yStepMid*dsA+esMid;
                                tA = yStepMid*dtA+etMid;
                                sB = yStepMid*dsB+sMid;
                                tB = yStepMid*dtB+tMid;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan32(xShort,dxShort,xLong,dxLong,yMid,yBot);
                                else drawSpan31(xShort,dxShort,xLong,dxLong,yMid,yBot);
                            } else {
                                dsA = desBot/totalHeight;
                                dtA = detBot/totalHeight;
                                dsB = dsBot/totalHeight;
                                dtB = dtBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStepTop*dsA+esTop;
                                tA = yStepTop*dtA+etTop;
                                sB = yStepTop*dsB+sTop;
                                tB = yStepTop*dtB+tTop;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan32(xLong,dxLong,xShort,dxShort,yMid,yBot);
                                else drawSpan31(xLong,dxLong,xShort,dxShort,yMid,yBot);
                            }
                        }
                    }
                } else {
                    //solid colour
                    int color = (int)texCoord[start]+((int)texCoord[start+1] << 16);
                    if (shading==0 || shading==16) {
                        int shade;
                        if (shading==0) {
                            shade = l.preNoShd;
                        } else {
                            // Stepped only for the flat lookup; shading 0 does not read texCoord3.
                            top += 4;
                            sumeasurface surface = surfaces[indx[start+3]];
                            shade = l.preCalcI[surface.spc >> 6][(int)texCoord3[indx[top]] >> 8];
                        }
                        if (yMid-yTop>0) {
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            if (dxLong>dxShort) {
                                dDepth = dzMid/upperHeight;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan22(xShort,dxShort,xLong,dxLong,yTop,yMid,color,shade);
                                else drawSpan21(xShort,dxShort,xLong,dxLong,yTop,yMid,color,shade);
                            } else {
                                dDepth = dzBot/totalHeight;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan22(xLong,dxLong,xShort,dxShort,yTop,yMid,color,shade);
                                else drawSpan21(xLong,dxLong,xShort,dxShort,yTop,yMid,color,shade);
                            }
                        }
                        if (yBot-yMid>0) {
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            if (dxLong<dxShort) {
                                dDepth = (zBot-zMid)/lowerHeight;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan22(xShort,dxShort,xLong,dxLong,yMid,yBot,color,shade);
                                else drawSpan21(xShort,dxShort,xLong,dxLong,yMid,yBot,color,shade);
                            } else {
                                dDepth = dzBot/totalHeight;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan22(xLong,dxLong,xShort,dxShort,yMid,yBot,color,shade);
                                else drawSpan21(xLong,dxLong,xShort,dxShort,yMid,yBot,color,shade);
                            }
                        }
                    } else if (shading==32) {
                        //gouraud
                        top += 4;
                        // Stepped together so each corner's texCoord3 offset is reached.
                        mid += 4;
                        bot += 4;
                        sumeasurface surface = surfaces[indx[start+3]];
                        int[] lights = l.preCalcI[surface.spc >> 6];
                        float lTop = texCoord3[indx[top]]*zTop;
                        float lMid = texCoord3[indx[mid]]*zMid;
                        float lBot = texCoord3[indx[bot]]*zBot;
                        float dlMid = lMid-lTop;
                        float dlBot = lBot-lTop;
                        dsC = (midFrac*dlBot-dlMid)/spanWidth;
                        if (yMid-yTop>0) {
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            if (dxLong>dxShort) {
                                dsA = dlMid/upperHeight;
                                dDepth = dzMid/upperHeight;
                                sA = yStep*dsA+lTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan24(xShort,dxShort,xLong,dxLong,yTop,yMid,color,lights);
                                else drawSpan23(xShort,dxShort,xLong,dxLong,yTop,yMid,color,lights);
                            } else {
                                dsA = dlBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStep*dsA+lTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan24(xLong,dxLong,xShort,dxShort,yTop,yMid,color,lights);
                                else drawSpan23(xLong,dxLong,xShort,dxShort,yTop,yMid,color,lights);
                            }
                        }
                        if (yBot-yMid>0) {
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            if (dxLong<dxShort) {
                                float dlLower = lBot-lMid;
                                float dzLower = zBot-zMid;
                                dsA = dlLower/lowerHeight;
                                dDepth = dzLower/lowerHeight;
                                sA = yStepMid*dsA+lMid;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan24(xShort,dxShort,xLong,dxLong,yMid,yBot,color,lights);
                                else drawSpan23(xShort,dxShort,xLong,dxLong,yMid,yBot,color,lights);
                            } else {
                                dsA = dlBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStepTop*dsA+lTop;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan24(xLong,dxLong,xShort,dxShort,yMid,yBot,color,lights);
                                else drawSpan23(xLong,dxLong,xShort,dxShort,yMid,yBot,color,lights);
                            }
                        }
                    } else {
                        //environment mapping
                        top += 4;
                        mid += 4;
                        bot += 4;
                        int topE = indx[top];
                        int midE = indx[mid];
                        int botE = indx[bot];
                        topE++;
                        midE++;
                        botE++;
                        float esTop = texCoord3[topE++]*zTop;
                        float esMid = texCoord3[midE++]*zMid;
                        float esBot = texCoord3[botE++]*zBot;
                        float etTop = texCoord3[topE]*zTop;
                        float etMid = texCoord3[midE]*zMid;
                        float etBot = texCoord3[botE]*zBot;
                        float desMid = esMid-esTop;
                        float desBot = esBot-esTop;
                        float detMid = etMid-etTop;
                        float detBot = etBot-etTop;
                        // As in the textured env path, dsC and dtC carry env s/z and t/z per
                        // pixel.
                        dsC = (midFrac*desBot-desMid)/spanWidth;
                        dtC = (midFrac*detBot-detMid)/spanWidth;
                        curEnvMap = envMaps[(flags & 0x3fc00000)>>22];
                        if (yMid-yTop>0) {
                            float yStep = yTop-topY;
                            float dxShort = (midX-topX)/upperHeight;
                            float xShort = topX+yStep*dxShort;
                            float xLong = topX+yStep*dxLong;
                            if (dxLong>dxShort) {
                                dsA = desMid/upperHeight;
                                dtA = detMid/upperHeight;
                                dDepth = dzMid/upperHeight;
                                sA = yStep*dsA+esTop;
                                tA = yStep*dtA+etTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan26(xShort,dxShort,xLong,dxLong,yTop,yMid,color);
                                else drawSpan25(xShort,dxShort,xLong,dxLong,yTop,yMid,color);
                            } else {
                                dsA = desBot/totalHeight;
                                dtA = detBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStep*dsA+esTop;
                                tA = yStep*dtA+etTop;
                                depth = yStep*dDepth+zTop;
                                if (blend) drawSpan26(xLong,dxLong,xShort,dxShort,yTop,yMid,color);
                                else drawSpan25(xLong,dxLong,xShort,dxShort,yTop,yMid,color);
                            }
                        }
                        if (yBot-yMid>0) {
                            float yStepMid = yMid-midY;
                            float yStepTop = yMid-topY;
                            float lowerWidth = botX-midX;
                            float lowerHeight = botY-midY;
                            float dxShort = lowerWidth/lowerHeight;
                            float xShort = midX+yStepMid*dxShort;
                            float xLong = topX+yStepTop*dxLong;
                            if (dxLong<dxShort) {
                                float desLower = esBot-esMid;
                                float detLower = etBot-etMid;
                                float dzLower = zBot-zMid;
                                dsA = desLower/lowerHeight;
                                dtA = detLower/lowerHeight;
                                dDepth = dzLower/lowerHeight;
                                sA = yStepMid*dsA+esMid;
                                tA = yStepMid*dtA+etMid;
                                depth = yStepMid*dDepth+zMid;
                                if (blend) drawSpan26(xShort,dxShort,xLong,dxLong,yMid,yBot,color);
                                else drawSpan25(xShort,dxShort,xLong,dxLong,yMid,yBot,color);
                            } else {
                                dsA = desBot/totalHeight;
                                dtA = detBot/totalHeight;
                                dDepth = dzBot/totalHeight;
                                sA = yStepTop*dsA+esTop;
                                tA = yStepTop*dtA+etTop;
                                depth = yStepTop*dDepth+zTop;
                                if (blend) drawSpan26(xLong,dxLong,xShort,dxShort,yMid,yBot,color);
                                else drawSpan25(xLong,dxLong,xShort,dxShort,yMid,yBot,color);
                            }
                        }
                    }
                }
            }
        }

    }


    ////////////////////////////////////////////////////////////////////////////
    // SPAN DRAWERS                                                           //
    ////////////////////////////////////////////////////////////////////////////

    // solid colour, flat shade (affine)
    private void drawSpan9(float xLeft, float dxLeft, float xRight, float dxRight, int dzdx,
                           int yStart, int yEnd, int color, int shade) {
        // Affine drawers keep each int gradient plus a float copy: the float places the first
        // pixel's value from the exact left edge, and the int steps it across the row.
        float dzdxF = dzdx;
        // row and rowEnd are buffer offsets, so the loop covers rows yStart to yEnd-1. A yStart at
        // or past yEnd draws nothing.
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            // For non-negative edges this covers pixels with xLeft < x ≤ xRight: xLeft 3.0 and
            // xRight 7.0 draw 4 to 7, so neighbours sharing that edge in a row do not both draw
            // it. A row whose xRight lies left of the screen gives end ≤ start and is skipped.
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            // x - xLeft is the prestep from the exact edge to the first drawn pixel; it can exceed
            // 1 when the edge was clipped at 0.
            int z = (int) (dzdxF * (x - xLeft) + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                // Only a strictly nearer pixel wins, and it replaces colour, shade and depth
                // together; an equal depth keeps what is there.
                if (z < depthBuf[p]) {
                    depthBuf[p] = z;
                    colorBuf[p] = color;
                    alphaBuf[p] = shade;
                }
                // Depth steps on every pixel, drawn or not, so later pixels keep their place along
                // the row.
                z += dzdx;
            }
            row += width;
            // Edges and the left-edge depth advance once per row. Because depth is a field, it
            // ends at the value for row yEnd, and renderPolygons assigns it afresh before every
            // call.
            xLeft += dxLeft;
            xRight += dxRight;
            depth += dDepth;
        }
    }

    // solid colour, flat shade, blended (affine)
    private void drawSpan10(float xLeft, float dxLeft, float xRight, float dxRight, int dzdx,
                            int yStart, int yEnd, int color, int shade) {
        float dzdxF = dzdx;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        // The shade is in shade layout; >> 10 moves each factor's top 6 bits to the low 6 bits of
        // its byte, the second-operand form of the blend tables. Example: shade 0x80808000 gives
        // 0x20 in each part. The masks clear the sign bits the signed shift brings in.
        int shadeBits = shade >> 10;
        int shadeR = shadeBits & 0x3f0000;
        int shadeG = shadeBits & 0x3f00;
        int shadeB = shadeBits & 0x3f;
        // Same 6-bit split of the fill colour: red in bits 16-21, green 8-13, blue 0-5.
        int colorBits = color >> 2;
        int colorR = colorBits & 0x3f0000;
        int colorG = colorBits & 0x3f00;
        int colorB = colorBits & 0x3f;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            int z = (int) (dzdxF * (x - xLeft) + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                if (z < depthBuf[p]) {
                    // << 4 puts each old colour byte's top 6 bits at 6-11, 14-19 and 22-27, so an
                    // OR with the new 6-bit part and a shift gives a 12-bit index with the old
                    // value high. Example: old blue 200 and new blue 100 give index (50 << 6) |
                    // 25, and the result is 151.
                    int c = colorBuf[p] << 4;
                    colorBuf[p] = blueMid[c & 0xfc0 | colorB] + greenMid[(c & 0xfc000 | colorG) >> 8]
                            + redMid[(c & 0xfc00000 | colorR) >> 16];
                    // The shade blends the same way one byte higher. depthBuf is tested but not
                    // written, so a later surface behind a blended one still passes the depth test
                    // here.
                    int a = alphaBuf[p] >> 4;
                    alphaBuf[p] = greenMid[a & 0xfc0 | shadeB] + redMid[(a & 0xfc000 | shadeG) >> 8]
                            + alphaMid[(a & 0xfc00000 | shadeR) >> 16];
                }
                z += dzdx;
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            depth += dDepth;
        }
    }

    // solid colour, gouraud (affine)
    private void drawSpan11(float xLeft, float dxLeft, float xRight, float dxRight, int dldx, int dzdx,
                            int yStart, int yEnd, int color, int[] lights) {
        float dldxF = dldx;
        float dzdxF = dzdx;
        // Light is kept like a texture s: its 8.8 integer value is shifted up 16, so light >>> 24
        // is the table entry and wraps at 256. Example: sA = 0x7F40 gives entry 0x7F.
        int lightStep = dldx << 16;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            int light = (int) (dldxF * xOffset + sA) << 16;
            int z = (int) (dzdxF * xOffset + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                if (z < depthBuf[p]) {
                    depthBuf[p] = z;
                    colorBuf[p] = color;
                    // A table entry is already a shade in shade layout, so it goes straight into
                    // alphaBuf.
                    alphaBuf[p] = lights[light >>> 24];
                }
                light += lightStep;
                z += dzdx;
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            // sA follows the left edge by the per-row gradient set in renderPolygons.
            sA += dsA;
            depth += dDepth;
        }
    }

    // solid colour, gouraud, blended (affine)
    private void drawSpan12(float xLeft, float dxLeft, float xRight, float dxRight, int dldx, int dzdx,
                            int yStart, int yEnd, int color, int[] lights) {
        float dldxF = dldx;
        float dzdxF = dzdx;
        int lightStep = dldx << 16;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        int colorBits = color >> 2;
        int colorR = colorBits & 0x3f0000;
        int colorG = colorBits & 0x3f00;
        int colorB = colorBits & 0x3f;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            int light = (int) (dldxF * xOffset + sA) << 16;
            int z = (int) (dzdxF * xOffset + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                // Blended: colour and shade each move about halfway toward the new values, and
                // depthBuf keeps the older depth.
                if (z < depthBuf[p]) {
                    int c = colorBuf[p] << 4;
                    colorBuf[p] = blueMid[c & 0xfc0 | colorB] + greenMid[(c & 0xfc000 | colorG) >> 8]
                            + redMid[(c & 0xfc00000 | colorR) >> 16];
                    // >>> 10 cuts the lit shade into 6-bit parts. The shift is unsigned so that a
                    // red factor of 128 or more does not fill bits 22-31, which the >> 16 of the
                    // red index would carry into it.
                    int lit = lights[light >>> 24] >>> 10;
                    int a = alphaBuf[p] >> 4;
                    alphaBuf[p] = greenMid[a & 0xfc0 | lit & 0x3f] + redMid[(a & 0xfc000 | lit & 0x3f00) >> 8]
                            + alphaMid[(a & 0xfc00000 | lit) >> 16];
                }
                light += lightStep;
                z += dzdx;
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sA += dsA;
            depth += dDepth;
        }
    }

    // solid colour, env. map (affine)
    private void drawSpan13(float xLeft, float dxLeft, float xRight, float dxRight, int desdx, int detdx,
                            int dzdx, int yStart, int yEnd, int color) {
        float desdxF = desdx;
        float detdxF = detdx;
        float dzdxF = dzdx;
        // Env s uses the same top-byte form; t stays a plain 8.8 int whose & 0xff00 gives the row
        // times 256. Example: s 0x1280 and t 0x0540 read entry 0x0500 + 0x12 = 1298.
        int envSStep = desdx << 16;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            int envS = (int) (desdxF * xOffset + sA) << 16;
            int envT = (int) (detdxF * xOffset + tA);
            int z = (int) (dzdxF * xOffset + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                if (z < depthBuf[p]) {
                    depthBuf[p] = z;
                    colorBuf[p] = color;
                    // The env sample is already a shade, so it replaces the shade as flat and
                    // gouraud shades do; the fill colour is written as it is.
                    alphaBuf[p] = curEnvMap[(envT & 0xff00) + (envS >>> 24)];
                }
                envS += envSStep;
                // t steps by the int gradient. Only & 0xff00 is read, so rows wrap, and negative
                // values also land in rows 0-255.
                envT += detdx;
                z += dzdx;
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sA += dsA;
            tA += dtA;
            depth += dDepth;
        }
    }

    // solid colour, env. map, blended (affine)
    private void drawSpan14(float xLeft, float dxLeft, float xRight, float dxRight, int desdx, int detdx,
                            int dzdx, int yStart, int yEnd, int color) {
        float desdxF = desdx;
        float detdxF = detdx;
        float dzdxF = dzdx;
        int envSStep = desdx << 16;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        int colorBits = color >> 2;
        int colorR = colorBits & 0x3f0000;
        int colorG = colorBits & 0x3f00;
        int colorB = colorBits & 0x3f;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            int envS = (int) (desdxF * xOffset + sA) << 16;
            int envT = (int) (detdxF * xOffset + tA);
            int z = (int) (dzdxF * xOffset + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                if (z < depthBuf[p]) {
                    int c = colorBuf[p] << 4;
                    colorBuf[p] = blueMid[c & 0xfc0 | colorB] + greenMid[(c & 0xfc000 | colorG) >> 8]
                            + redMid[(c & 0xfc00000 | colorR) >> 16];
                    // The env sample is treated like a lit value: cut with >>> 10 and blended into
                    // the shade already there.
                    int lit = curEnvMap[(envT & 0xff00) + (envS >>> 24)] >>> 10;
                    int a = alphaBuf[p] >> 4;
                    alphaBuf[p] = greenMid[a & 0xfc0 | lit & 0x3f] + redMid[(a & 0xfc000 | lit & 0x3f00) >> 8]
                            + alphaMid[(a & 0xfc00000 | lit) >> 16];
                }
                envS += envSStep;
                envT += detdx;
                z += dzdx;
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            // Both env coordinates follow the left edge down.
            sA += dsA;
            tA += dtA;
            depth += dDepth;
        }
    }

    // texture, flat shade (affine)
    private void drawSpan15(float xLeft, float dxLeft, float xRight, float dxRight, int dsdx, int dtdx,
                            int dzdx, int yStart, int yEnd, int shade) {
        float dsdxF = dsdx;
        float dtdxF = dtdx;
        float dzdxF = dzdx;
        // Texture s in top-byte form: a dsdx of 256 moves one texel per pixel, and 128 moves half
        // a texel.
        int texSStep = dsdx << 16;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            int texS = (int) (dsdxF * xOffset + sB) << 16;
            int texT = (int) (dtdxF * xOffset + tB);
            int z = (int) (dzdxF * xOffset + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                if (z < depthBuf[p]) {
                    depthBuf[p] = z;
                    // Texels are stored as 0x00RRGGBB, the colour-buffer form, so they are copied
                    // without conversion, with the flat shade written beside them.
                    colorBuf[p] = curTexture[(texT & 0xff00) + (texS >>> 24)];
                    alphaBuf[p] = shade;
                }
                texS += texSStep;
                texT += dtdx;
                z += dzdx;
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            // sB and tB follow the left edge, one row per pass.
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    // texture, flat shade, blended (affine)
    private void drawSpan16(float xLeft, float dxLeft, float xRight, float dxRight, int dsdx, int dtdx,
                            int dzdx, int yStart, int yEnd, int shade) {
        float dsdxF = dsdx;
        float dtdxF = dtdx;
        float dzdxF = dzdx;
        int texSStep = dsdx << 16;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        int shadeBits = shade >> 10;
        int shadeR = shadeBits & 0x3f0000;
        int shadeG = shadeBits & 0x3f00;
        int shadeB = shadeBits & 0x3f;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            int texS = (int) (dsdxF * xOffset + sB) << 16;
            int texT = (int) (dtdxF * xOffset + tB);
            int z = (int) (dzdxF * xOffset + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                if (z < depthBuf[p]) {
                    int c = colorBuf[p] << 4;
                    // The texel's 6-bit parts come from >> 2. The texel has no top byte, so the
                    // signed shift brings nothing above bit 21. The fill-colour drawers do this
                    // split once, before the loop.
                    int texel = curTexture[(texT & 0xff00) + (texS >>> 24)] >> 2;
                    colorBuf[p] = blueMid[c & 0xfc0 | texel & 0x3f] + greenMid[(c & 0xfc000 | texel & 0x3f00) >> 8]
                            + redMid[(c & 0xfc00000 | texel) >> 16];
                    int a = alphaBuf[p] >> 4;
                    alphaBuf[p] = greenMid[a & 0xfc0 | shadeB] + redMid[(a & 0xfc000 | shadeG) >> 8]
                            + alphaMid[(a & 0xfc00000 | shadeR) >> 16];
                }
                texS += texSStep;
                texT += dtdx;
                z += dzdx;
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    // texture, gouraud (affine)
    private void drawSpan17(float xLeft, float dxLeft, float xRight, float dxRight, int dldx, int dsdx,
                            int dtdx, int dzdx, int yStart, int yEnd, int[] lights) {
        float dldxF = dldx;
        float dsdxF = dsdx;
        float dtdxF = dtdx;
        float dzdxF = dzdx;
        int texSStep = dsdx << 16;
        // Light, s and t each step across a row by their own int gradient.
        int lightStep = dldx << 16;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            int light = (int) (dldxF * xOffset + sA) << 16;
            int texS = (int) (dsdxF * xOffset + sB) << 16;
            int texT = (int) (dtdxF * xOffset + tB);
            int z = (int) (dzdxF * xOffset + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                if (z < depthBuf[p]) {
                    depthBuf[p] = z;
                    // The texture gives the colour and the interpolated light picks the shade;
                    // rasterize combines the two later.
                    colorBuf[p] = curTexture[(texT & 0xff00) + (texS >>> 24)];
                    alphaBuf[p] = lights[light >>> 24];
                }
                light += lightStep;
                texS += texSStep;
                texT += dtdx;
                z += dzdx;
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sA += dsA;
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    // texture, gouraud, blended (affine)
    private void drawSpan18(float xLeft, float dxLeft, float xRight, float dxRight, int dldx, int dsdx,
                            int dtdx, int dzdx, int yStart, int yEnd, int[] lights) {
        float dldxF = dldx;
        float dsdxF = dsdx;
        float dtdxF = dtdx;
        float dzdxF = dzdx;
        int texSStep = dsdx << 16;
        int lightStep = dldx << 16;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            int light = (int) (dldxF * xOffset + sA) << 16;
            int texS = (int) (dsdxF * xOffset + sB) << 16;
            int texT = (int) (dtdxF * xOffset + tB);
            int z = (int) (dzdxF * xOffset + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                // Texel and lit shade are both blended into what is there; depthBuf is not
                // written.
                if (z < depthBuf[p]) {
                    int c = colorBuf[p] << 4;
                    int texel = curTexture[(texT & 0xff00) + (texS >>> 24)] >> 2;
                    colorBuf[p] = blueMid[c & 0xfc0 | texel & 0x3f] + greenMid[(c & 0xfc000 | texel & 0x3f00) >> 8]
                            + redMid[(c & 0xfc00000 | texel) >> 16];
                    int lit = lights[light >>> 24] >>> 10;
                    int a = alphaBuf[p] >> 4;
                    alphaBuf[p] = greenMid[a & 0xfc0 | lit & 0x3f] + redMid[(a & 0xfc000 | lit & 0x3f00) >> 8]
                            + alphaMid[(a & 0xfc00000 | lit) >> 16];
                }
                light += lightStep;
                texS += texSStep;
                texT += dtdx;
                z += dzdx;
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sA += dsA;
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    // texture, env. map (affine)
    private void drawSpan19(float xLeft, float dxLeft, float xRight, float dxRight, int desdx, int detdx,
                            int dsdx, int dtdx, int dzdx, int yStart, int yEnd) {
        float desdxF = desdx;
        float detdxF = detdx;
        float dsdxF = dsdx;
        float dtdxF = dtdx;
        float dzdxF = dzdx;
        int texSStep = dsdx << 16;
        int envSStep = desdx << 16;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            // Env map and texture are sampled at the same pixel with separate coordinates: env in
            // sA/tA, texture in sB/tB.
            int envS = (int) (desdxF * xOffset + sA) << 16;
            int texS = (int) (dsdxF * xOffset + sB) << 16;
            int envT = (int) (detdxF * xOffset + tA);
            int texT = (int) (dtdxF * xOffset + tB);
            int z = (int) (dzdxF * xOffset + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                if (z < depthBuf[p]) {
                    depthBuf[p] = z;
                    colorBuf[p] = curTexture[(texT & 0xff00) + (texS >>> 24)];
                    // The env sample becomes the shade, so it brightens or darkens the texel when
                    // rasterized.
                    alphaBuf[p] = curEnvMap[(envT & 0xff00) + (envS >>> 24)];
                }
                envS += envSStep;
                envT += detdx;
                texS += texSStep;
                texT += dtdx;
                z += dzdx;
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            // All five edge values advance per row.
            sA += dsA;
            tA += dtA;
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    // texture, env. map, blended (affine)
    private void drawSpan20(float xLeft, float dxLeft, float xRight, float dxRight, int desdx, int detdx,
                            int dsdx, int dtdx, int dzdx, int yStart, int yEnd) {
        float desdxF = desdx;
        float detdxF = detdx;
        float dsdxF = dsdx;
        float dtdxF = dtdx;
        float dzdxF = dzdx;
        int texSStep = dsdx << 16;
        int envSStep = desdx << 16;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            int envS = (int) (desdxF * xOffset + sA) << 16;
            int texS = (int) (dsdxF * xOffset + sB) << 16;
            int envT = (int) (detdxF * xOffset + tA);
            int texT = (int) (dtdxF * xOffset + tB);
            int z = (int) (dzdxF * xOffset + depth);
            int end = xEnd + row;
            for (int p = x + row; p < end; p++) {
                if (z < depthBuf[p]) {
                    int c = colorBuf[p] << 4;
                    // The texel is blended into the colour and the env sample into the shade, each
                    // through table 16.
                    int texel = curTexture[(texT & 0xff00) + (texS >>> 24)] >> 2;
                    colorBuf[p] = blueMid[c & 0xfc0 | texel & 0x3f] + greenMid[(c & 0xfc000 | texel & 0x3f00) >> 8]
                            + redMid[(c & 0xfc00000 | texel) >> 16];
                    int lit = curEnvMap[(envT & 0xff00) + (envS >>> 24)] >>> 10;
                    int a = alphaBuf[p] >> 4;
                    alphaBuf[p] = greenMid[a & 0xfc0 | lit & 0x3f] + redMid[(a & 0xfc000 | lit & 0x3f00) >> 8]
                            + alphaMid[(a & 0xfc00000 | lit) >> 16];
                }
                envS += envSStep;
                envT += detdx;
                texS += texSStep;
                texT += dtdx;
                z += dzdx;
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sA += dsA;
            tA += dtA;
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    // solid colour, flat shade (perspective)
    private void drawSpan21(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd, int color, int shade) {
        // Perspective drawers step 1/z linearly and take exact values every 16 pixels; zStep16 is
        // the change of 1/z over one block.
        float zStep16 = dDepthInv * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            // Here depth holds 1/z at the left edge, so invZ is 1/z at the first drawn pixel.
            float invZ = dDepthInv * (x - xLeft) + depth;
            int p = x + row;
            int end = xEnd + row;
            // Back to depth-buffer scale: 1024 / invZ is z*1024, the same form the affine drawers
            // write. Example: invZ 0.25 gives 4096.
            int z = (int) (1024.0F / invZ);
            //correct the depth every 16 pixels, interpolate linearly in between
            while (p < end) {
                int remaining;
                int blockEnd;
                int zStep;
                // A full block divides the depth change by 16 with >> 4. A tail of 16 or fewer
                // pixels divides by its own length, so its last step ends on the edge's value.
                // remaining is at least 1 inside the loop, so the tail never divides by zero.
                // Example: z 4096 now and 4352 after 16 pixels gives zStep 16.
                if ((remaining = end - p) > 16) {
                    blockEnd = 16 + p;
                    invZ += zStep16;
                    // The step aims from the running z to the exact value 16 pixels on, so
                    // rounding in z does not build up from block to block.
                    zStep = (int) (1024.0F / invZ - z) >> 4;
                } else {
                    invZ += dDepthInv * remaining;
                    zStep = (int) (1024.0F / invZ - z) / remaining;
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        depthBuf[p] = z;
                        colorBuf[p] = color;
                        alphaBuf[p] = shade;
                    }
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            // depth steps by the per-row change of 1/z down the left edge.
            depth += dDepth;
        }
    }

    // solid colour, flat shade, blended (perspective)
    private void drawSpan22(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd, int color, int shade) {
        float zStep16 = dDepthInv * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        // Shade and fill colour are split into 6-bit parts once, before any row, as in drawSpan10.
        int shadeBits = shade >> 10;
        int shadeR = shadeBits & 0x3f0000;
        int shadeG = shadeBits & 0x3f00;
        int shadeB = shadeBits & 0x3f;
        int colorBits = color >> 2;
        int colorR = colorBits & 0x3f0000;
        int colorG = colorBits & 0x3f00;
        int colorB = colorBits & 0x3f;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float invZ = dDepthInv * (x - xLeft) + depth;
            int p = x + row;
            int end = xEnd + row;
            int z = (int) (1024.0F / invZ);
            while (p < end) {
                int remaining;
                int blockEnd;
                int zStep;
                if ((remaining = end - p) > 16) {
                    blockEnd = 16 + p;
                    invZ += zStep16;
                    zStep = (int) (1024.0F / invZ - z) >> 4;
                } else {
                    invZ += dDepthInv * remaining;
                    zStep = (int) (1024.0F / invZ - z) / remaining;
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        // Same blend as drawSpan10; only the depth tested here follows 1/z.
                        int c = colorBuf[p] << 4;
                        colorBuf[p] = blueMid[c & 0xfc0 | colorB] + greenMid[(c & 0xfc000 | colorG) >> 8]
                                + redMid[(c & 0xfc00000 | colorR) >> 16];
                        int a = alphaBuf[p] >> 4;
                        alphaBuf[p] = greenMid[a & 0xfc0 | shadeB] + redMid[(a & 0xfc000 | shadeG) >> 8]
                                + alphaMid[(a & 0xfc00000 | shadeR) >> 16];
                    }
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            depth += dDepth;
        }
    }

    // solid colour, gouraud (perspective)
    private void drawSpan23(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd, int color, int[] lights) {
        // dsC is the per-pixel change of light/z, so over a 16-pixel block light/z moves by
        // lightStep16.
        float lightStep16 = dsC * 16.0F;
        float zStep16 = dDepthInv * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            float lightW = dsC * xOffset + sA;
            float invZ = dDepthInv * xOffset + depth;
            int p = x + row;
            int end = xEnd + row;
            // w is z at the first pixel: light/z times z gives the light value, and w*1024 gives
            // the depth.
            float w = 1.0F / invZ;
            float lightVal;
            // lightVal keeps the exact light at the current block boundary as a float; light is
            // its top-byte int form.
            int light = (int) (lightVal = lightW * w) << 16;
            int z = (int) (w * 1024.0F);
            while (p < end) {
                int remaining;
                int blockEnd;
                int lightStep;
                int zStep;
                if ((remaining = end - p) > 16) {
                    blockEnd = 16 + p;
                    float prevLight = lightVal;
                    lightW += lightStep16;
                    invZ += zStep16;
                    float w2 = 1.0F / invZ;
                    // Exact light at the block end minus exact light at its start, with << 12
                    // standing for << 16 then / 16. Example: a rise of 0x100, one table entry,
                    // over 16 pixels gives 0x100000 per pixel, so the entry climbs by one across
                    // the block.
                    lightStep = (int) ((lightVal = lightW * w2) - prevLight) << 12;
                    zStep = (int) (w2 * 1024.0F - z) >> 4;
                } else {
                    lightW += dsC * remaining;
                    invZ += dDepthInv * remaining;
                    float w2 = 1.0F / invZ;
                    // The tail divides once by its length; << 16 follows because the division is
                    // already done.
                    float inv = 1.0F / remaining;
                    lightStep = (int) ((lightW * w2 - lightVal) * inv) << 16;
                    zStep = (int) ((w2 * 1024.0F - z) * inv);
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        depthBuf[p] = z;
                        colorBuf[p] = color;
                        alphaBuf[p] = lights[light >>> 24];
                    }
                    light += lightStep;
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            // sA (light/z) and depth (1/z) both step down the left edge.
            sA += dsA;
            depth += dDepth;
        }
    }

    // solid colour, gouraud, blended (perspective)
    private void drawSpan24(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd, int color, int[] lights) {
        float lightStep16 = dsC * 16.0F;
        float zStep16 = dDepthInv * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        int colorBits = color >> 2;
        int colorR = colorBits & 0x3f0000;
        int colorG = colorBits & 0x3f00;
        int colorB = colorBits & 0x3f;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            float lightW = dsC * xOffset + sA;
            float invZ = dDepthInv * xOffset + depth;
            int p = x + row;
            int end = xEnd + row;
            float w = 1.0F / invZ;
            float lightVal;
            int light = (int) (lightVal = lightW * w) << 16;
            int z = (int) (w * 1024.0F);
            while (p < end) {
                int remaining;
                int blockEnd;
                int lightStep;
                int zStep;
                if ((remaining = end - p) > 16) {
                    blockEnd = 16 + p;
                    float prevLight = lightVal;
                    lightW += lightStep16;
                    invZ += zStep16;
                    float w2 = 1.0F / invZ;
                    lightStep = (int) ((lightVal = lightW * w2) - prevLight) << 12;
                    zStep = (int) (w2 * 1024.0F - z) >> 4;
                } else {
                    lightW += dsC * remaining;
                    invZ += dDepthInv * remaining;
                    float w2 = 1.0F / invZ;
                    float inv = 1.0F / remaining;
                    lightStep = (int) ((lightW * w2 - lightVal) * inv) << 16;
                    zStep = (int) ((w2 * 1024.0F - z) * inv);
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        int c = colorBuf[p] << 4;
                        colorBuf[p] = blueMid[c & 0xfc0 | colorB] + greenMid[(c & 0xfc000 | colorG) >> 8]
                                + redMid[(c & 0xfc00000 | colorR) >> 16];
                        // Lit shade blended as in drawSpan12, with the light corrected for
                        // perspective.
                        int lit = lights[light >>> 24] >>> 10;
                        int a = alphaBuf[p] >> 4;
                        alphaBuf[p] = greenMid[a & 0xfc0 | lit & 0x3f] + redMid[(a & 0xfc000 | lit & 0x3f00) >> 8]
                                + alphaMid[(a & 0xfc00000 | lit) >> 16];
                    }
                    light += lightStep;
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sA += dsA;
            depth += dDepth;
        }
    }

    // solid colour, env. map (perspective)
    private void drawSpan25(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd, int color) {
        float envSStep16 = dsC * 16.0F;
        float envTStep16 = dtC * 16.0F;
        float zStep16 = dDepthInv * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            float envSW = dsC * xOffset + sA;
            float envTW = dtC * xOffset + tA;
            float invZ = dDepthInv * xOffset + depth;
            int p = x + row;
            int end = xEnd + row;
            float w = 1.0F / invZ;
            // Exact env s is kept as a float for the block steps. Env t is kept as an int, and its
            // step aims from that running int, as z does.
            float envSVal = envSW * w;
            int envT = (int) (envTW * w);
            int envS = (int) envSVal << 16;
            int z = (int) (w * 1024.0F);
            while (p < end) {
                int remaining;
                int blockEnd;
                int envSStep;
                int envTStep;
                int zStep;
                if ((remaining = end - p) > 16) {
                    blockEnd = 16 + p;
                    float prevEnvS = envSVal;
                    envSW += envSStep16;
                    envTW += envTStep16;
                    invZ += zStep16;
                    float w2 = 1.0F / invZ;
                    envSStep = (int) ((envSVal = envSW * w2) - prevEnvS) << 12;
                    // t uses >> 4 on the whole difference because it is kept unshifted; s uses <<
                    // 12 because it is kept in the top byte.
                    envTStep = (int) (envTW * w2 - envT) >> 4;
                    zStep = (int) (w2 * 1024.0F - z) >> 4;
                } else {
                    envSW += dsC * remaining;
                    envTW += dtC * remaining;
                    invZ += dDepthInv * remaining;
                    float w2 = 1.0F / invZ;
                    float inv = 1.0F / remaining;
                    envSStep = (int) ((envSW * w2 - envSVal) * inv) << 16;
                    envTStep = (int) ((envTW * w2 - envT) * inv);
                    zStep = (int) ((w2 * 1024.0F - z) * inv);
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        depthBuf[p] = z;
                        colorBuf[p] = color;
                        // The env sample replaces the shade; the fill colour is written as it is.
                        alphaBuf[p] = curEnvMap[(envT & 0xff00) + (envS >>> 24)];
                    }
                    envS += envSStep;
                    envT += envTStep;
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sA += dsA;
            tA += dtA;
            depth += dDepth;
        }
    }

    // solid colour, env. map, blended (perspective)
    private void drawSpan26(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd, int color) {
        float envSStep16 = dsC * 16.0F;
        float envTStep16 = dtC * 16.0F;
        float zStep16 = dDepthInv * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        // The fill colour is split once for the colour blend; the env sample is split per pixel.
        int colorBits = color >> 2;
        int colorR = colorBits & 0x3f0000;
        int colorG = colorBits & 0x3f00;
        int colorB = colorBits & 0x3f;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            float envSW = dsC * xOffset + sA;
            float envTW = dtC * xOffset + tA;
            float invZ = dDepthInv * xOffset + depth;
            int p = x + row;
            int end = xEnd + row;
            float w = 1.0F / invZ;
            float envSVal = envSW * w;
            int envT = (int) (envTW * w);
            int envS = (int) envSVal << 16;
            int z = (int) (w * 1024.0F);
            while (p < end) {
                int remaining;
                int blockEnd;
                int envSStep;
                int envTStep;
                int zStep;
                if ((remaining = end - p) > 16) {
                    blockEnd = 16 + p;
                    float prevEnvS = envSVal;
                    envSW += envSStep16;
                    envTW += envTStep16;
                    invZ += zStep16;
                    float w2 = 1.0F / invZ;
                    envSStep = (int) ((envSVal = envSW * w2) - prevEnvS) << 12;
                    envTStep = (int) (envTW * w2 - envT) >> 4;
                    zStep = (int) (w2 * 1024.0F - z) >> 4;
                } else {
                    envSW += dsC * remaining;
                    envTW += dtC * remaining;
                    invZ += dDepthInv * remaining;
                    float w2 = 1.0F / invZ;
                    float inv = 1.0F / remaining;
                    envSStep = (int) ((envSW * w2 - envSVal) * inv) << 16;
                    envTStep = (int) ((envTW * w2 - envT) * inv);
                    zStep = (int) ((w2 * 1024.0F - z) * inv);
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        int c = colorBuf[p] << 4;
                        colorBuf[p] = blueMid[c & 0xfc0 | colorB] + greenMid[(c & 0xfc000 | colorG) >> 8]
                                + redMid[(c & 0xfc00000 | colorR) >> 16];
                        // The env sample is cut with >>> 10 and blended into the shade already
                        // there.
                        int lit = curEnvMap[(envT & 0xff00) + (envS >>> 24)] >>> 10;
                        int a = alphaBuf[p] >> 4;
                        alphaBuf[p] = greenMid[a & 0xfc0 | lit & 0x3f] + redMid[(a & 0xfc000 | lit & 0x3f00) >> 8]
                                + alphaMid[(a & 0xfc00000 | lit) >> 16];
                    }
                    envS += envSStep;
                    envT += envTStep;
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sA += dsA;
            tA += dtA;
            depth += dDepth;
        }
    }

    // texture, flat shade (perspective)
    private void drawSpan27(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd, int shade) {
        // Texture s/z and t/z step by dsD and dtD. At each block boundary, w = 1/invZ turns them
        // back into s and t.
        float texSStep16 = dsD * 16.0F;
        float texTStep16 = dtD * 16.0F;
        float zStep16 = dDepthInv * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            float texSW = dsD * xOffset + sB;
            float texTW = dtD * xOffset + tB;
            float invZ = dDepthInv * xOffset + depth;
            int p = x + row;
            int end = xEnd + row;
            float w = 1.0F / invZ;
            // Exact s at the first pixel: (s/z) times z.
            float texSVal = texSW * w;
            int texT = (int) (texTW * w);
            int texS = (int) texSVal << 16;
            int z = (int) (w * 1024.0F);
            while (p < end) {
                int remaining;
                int blockEnd;
                int texSStep;
                int texTStep;
                int zStep;
                // The test is > 16, so exactly 16 pixels left go through the tail branch, and a
                // row of 16 pixels is one tail block.
                if ((remaining = end - p) > 16) {
                    blockEnd = 16 + p;
                    float prevTexS = texSVal;
                    texSW += texSStep16;
                    texTW += texTStep16;
                    invZ += zStep16;
                    float w2 = 1.0F / invZ;
                    texSStep = (int) ((texSVal = texSW * w2) - prevTexS) << 12;
                    texTStep = (int) (texTW * w2 - texT) >> 4;
                    zStep = (int) (w2 * 1024.0F - z) >> 4;
                } else {
                    texSW += dsD * remaining;
                    texTW += dtD * remaining;
                    invZ += dDepthInv * remaining;
                    float w2 = 1.0F / invZ;
                    float inv = 1.0F / remaining;
                    texSStep = (int) ((texSW * w2 - texSVal) * inv) << 16;
                    texTStep = (int) ((texTW * w2 - texT) * inv);
                    zStep = (int) ((w2 * 1024.0F - z) * inv);
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        depthBuf[p] = z;
                        // Texel and flat shade are written as in drawSpan15, with s and t
                        // corrected for perspective.
                        colorBuf[p] = curTexture[(texT & 0xff00) + (texS >>> 24)];
                        alphaBuf[p] = shade;
                    }
                    texS += texSStep;
                    texT += texTStep;
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    // texture, flat shade, blended (perspective)
    private void drawSpan28(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd, int shade) {
        float texSStep16 = dsD * 16.0F;
        float texTStep16 = dtD * 16.0F;
        float zStep16 = dDepthInv * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        // The flat shade is split into 6-bit parts once, for the shade blend.
        int shadeBits = shade >> 10;
        int shadeR = shadeBits & 0x3f0000;
        int shadeG = shadeBits & 0x3f00;
        int shadeB = shadeBits & 0x3f;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            float texSW = dsD * xOffset + sB;
            float texTW = dtD * xOffset + tB;
            float invZ = dDepthInv * xOffset + depth;
            int p = x + row;
            int end = xEnd + row;
            float w = 1.0F / invZ;
            float texSVal = texSW * w;
            int texT = (int) (texTW * w);
            int texS = (int) texSVal << 16;
            int z = (int) (w * 1024.0F);
            while (p < end) {
                int remaining;
                int blockEnd;
                int texSStep;
                int texTStep;
                int zStep;
                if ((remaining = end - p) > 16) {
                    blockEnd = 16 + p;
                    float prevTexS = texSVal;
                    texSW += texSStep16;
                    texTW += texTStep16;
                    invZ += zStep16;
                    float w2 = 1.0F / invZ;
                    texSStep = (int) ((texSVal = texSW * w2) - prevTexS) << 12;
                    texTStep = (int) (texTW * w2 - texT) >> 4;
                    zStep = (int) (w2 * 1024.0F - z) >> 4;
                } else {
                    texSW += dsD * remaining;
                    texTW += dtD * remaining;
                    invZ += dDepthInv * remaining;
                    float w2 = 1.0F / invZ;
                    float inv = 1.0F / remaining;
                    texSStep = (int) ((texSW * w2 - texSVal) * inv) << 16;
                    texTStep = (int) ((texTW * w2 - texT) * inv);
                    zStep = (int) ((w2 * 1024.0F - z) * inv);
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        int c = colorBuf[p] << 4;
                        // Texel blended into the colour as in drawSpan16, sampled at
                        // perspective-corrected s and t.
                        int texel = curTexture[(texT & 0xff00) + (texS >>> 24)] >> 2;
                        colorBuf[p] = blueMid[c & 0xfc0 | texel & 0x3f] + greenMid[(c & 0xfc000 | texel & 0x3f00) >> 8]
                                + redMid[(c & 0xfc00000 | texel) >> 16];
                        int a = alphaBuf[p] >> 4;
                        alphaBuf[p] = greenMid[a & 0xfc0 | shadeB] + redMid[(a & 0xfc000 | shadeG) >> 8]
                                + alphaMid[(a & 0xfc00000 | shadeR) >> 16];
                    }
                    texS += texSStep;
                    texT += texTStep;
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    // texture, gouraud (perspective)
    private void drawSpan29(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd, int[] lights) {
        float texSStep16 = dsD * 16.0F;
        float texTStep16 = dtD * 16.0F;
        float zStep16 = dDepthInv * 16.0F;
        // Light uses dsC and the texture dsD and dtD. All three are corrected at the same block
        // boundaries with one shared division.
        float lightStep16 = dsC * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            float texSW = dsD * xOffset + sB;
            float texTW = dtD * xOffset + tB;
            float lightW = dsC * xOffset + sA;
            float invZ = dDepthInv * xOffset + depth;
            int p = x + row;
            int end = xEnd + row;
            float w = 1.0F / invZ;
            // One reciprocal w serves light, s, t and depth at each boundary.
            float lightVal = lightW * w;
            float texSVal = texSW * w;
            int texT = (int) (texTW * w);
            int light = (int) lightVal << 16;
            int texS = (int) texSVal << 16;
            int z = (int) (w * 1024.0F);
            while (p < end) {
                int remaining;
                int blockEnd;
                int lightStep;
                int texSStep;
                int texTStep;
                int zStep;
                if ((remaining = end - p) > 16) {
                    blockEnd = 16 + p;
                    float prevLight = lightVal;
                    float prevTexS = texSVal;
                    texSW += texSStep16;
                    texTW += texTStep16;
                    lightW += lightStep16;
                    invZ += zStep16;
                    float w2 = 1.0F / invZ;
                    lightVal = lightW * w2;
                    texSVal = texSW * w2;
                    // Light and s both use << 12, since both are kept in the top byte.
                    lightStep = (int) (lightVal - prevLight) << 12;
                    texSStep = (int) (texSVal - prevTexS) << 12;
                    texTStep = (int) (texTW * w2 - texT) >> 4;
                    zStep = (int) (w2 * 1024.0F - z) >> 4;
                } else {
                    texSW += dsD * remaining;
                    texTW += dtD * remaining;
                    lightW += dsC * remaining;
                    invZ += dDepthInv * remaining;
                    float w2 = 1.0F / invZ;
                    float inv = 1.0F / remaining;
                    lightStep = (int) ((lightW * w2 - lightVal) * inv) << 16;
                    texSStep = (int) ((texSW * w2 - texSVal) * inv) << 16;
                    texTStep = (int) ((texTW * w2 - texT) * inv);
                    zStep = (int) ((w2 * 1024.0F - z) * inv);
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        depthBuf[p] = z;
                        colorBuf[p] = curTexture[(texT & 0xff00) + (texS >>> 24)];
                        alphaBuf[p] = lights[light >>> 24];
                    }
                    light += lightStep;
                    texS += texSStep;
                    texT += texTStep;
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sA += dsA;
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    // texture, gouraud, blended (perspective)
    private void drawSpan30(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd, int[] lights) {
        float texSStep16 = dsD * 16.0F;
        float texTStep16 = dtD * 16.0F;
        float zStep16 = dDepthInv * 16.0F;
        float lightStep16 = dsC * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            float texSW = dsD * xOffset + sB;
            float texTW = dtD * xOffset + tB;
            float lightW = dsC * xOffset + sA;
            float invZ = dDepthInv * xOffset + depth;
            int p = x + row;
            int end = xEnd + row;
            float w = 1.0F / invZ;
            float lightVal = lightW * w;
            float texSVal = texSW * w;
            int texT = (int) (texTW * w);
            int light = (int) lightVal << 16;
            int texS = (int) texSVal << 16;
            int z = (int) (w * 1024.0F);
            while (p < end) {
                int remaining;
                int blockEnd;
                int lightStep;
                int texSStep;
                int texTStep;
                int zStep;
                if ((remaining = end - p) > 16) {
                    blockEnd = 16 + p;
                    float prevLight = lightVal;
                    float prevTexS = texSVal;
                    texSW += texSStep16;
                    texTW += texTStep16;
                    lightW += lightStep16;
                    invZ += zStep16;
                    float w2 = 1.0F / invZ;
                    lightVal = lightW * w2;
                    texSVal = texSW * w2;
                    lightStep = (int) (lightVal - prevLight) << 12;
                    texSStep = (int) (texSVal - prevTexS) << 12;
                    texTStep = (int) (texTW * w2 - texT) >> 4;
                    zStep = (int) (w2 * 1024.0F - z) >> 4;
                } else {
                    texSW += dsD * remaining;
                    texTW += dtD * remaining;
                    lightW += dsC * remaining;
                    invZ += dDepthInv * remaining;
                    float w2 = 1.0F / invZ;
                    float inv = 1.0F / remaining;
                    lightStep = (int) ((lightW * w2 - lightVal) * inv) << 16;
                    texSStep = (int) ((texSW * w2 - texSVal) * inv) << 16;
                    texTStep = (int) ((texTW * w2 - texT) * inv);
                    zStep = (int) ((w2 * 1024.0F - z) * inv);
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        int c = colorBuf[p] << 4;
                        int texel = curTexture[(texT & 0xff00) + (texS >>> 24)] >> 2;
                        colorBuf[p] = blueMid[c & 0xfc0 | texel & 0x3f] + greenMid[(c & 0xfc000 | texel & 0x3f00) >> 8]
                                + redMid[(c & 0xfc00000 | texel) >> 16];
                        // Lit shade and texel are both blended; depth is only tested.
                        int lit = lights[light >>> 24] >>> 10;
                        int a = alphaBuf[p] >> 4;
                        alphaBuf[p] = greenMid[a & 0xfc0 | lit & 0x3f] + redMid[(a & 0xfc000 | lit & 0x3f00) >> 8]
                                + alphaMid[(a & 0xfc00000 | lit) >> 16];
                    }
                    light += lightStep;
                    texS += texSStep;
                    texT += texTStep;
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sA += dsA;
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    // texture, env. map (perspective)
    private void drawSpan31(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd) {
        // Env-map s and t and texture s and t are all corrected for perspective, sharing one 1/z
        // per 16-pixel block.
        float envSStep16 = dsC * 16.0F;
        float envTStep16 = dtC * 16.0F;
        float texSStep16 = dsD * 16.0F;
        float texTStep16 = dtD * 16.0F;
        float zStep16 = dDepthInv * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            float envSW = dsC * xOffset + sA;
            float envTW = dtC * xOffset + tA;
            float texSW = dsD * xOffset + sB;
            float texTW = dtD * xOffset + tB;
            float invZ = dDepthInv * xOffset + depth;
            int p = x + row;
            int end = xEnd + row;
            float w = 1.0F / invZ;
            float envSVal = envSW * w;
            float texSVal = texSW * w;
            int texT = (int) (texTW * w);
            int envT = (int) (envTW * w);
            int z = (int) (w * 1024.0F);
            int envS = (int) envSVal << 16;
            int texS = (int) texSVal << 16;
            while (p < end) {
                int remaining;
                int blockEnd;
                int envSStep;
                int texSStep;
                int texTStep;
                int envTStep;
                int zStep;
                if ((remaining = end - p) > 16) {
                    blockEnd = p + 16;
                    float prevEnvS = envSVal;
                    float prevTexS = texSVal;
                    envSW += envSStep16;
                    envTW += envTStep16;
                    texSW += texSStep16;
                    texTW += texTStep16;
                    invZ += zStep16;
                    float w2 = 1.0F / invZ;
                    envSVal = envSW * w2;
                    texSVal = texSW * w2;
                    envSStep = (int) (envSVal - prevEnvS) << 12;
                    texSStep = (int) (texSVal - prevTexS) << 12;
                    // The two t values aim from their running ints and the two s values from their
                    // exact floats, each toward the exact value at the block end.
                    texTStep = (int) (texTW * w2 - texT) >> 4;
                    envTStep = (int) (envTW * w2 - envT) >> 4;
                    zStep = (int) (w2 * 1024.0F - z) >> 4;
                } else {
                    envSW += dsC * remaining;
                    envTW += dtC * remaining;
                    texSW += dsD * remaining;
                    texTW += dtD * remaining;
                    invZ += dDepthInv * remaining;
                    float w2 = 1.0F / invZ;
                    float inv = 1.0F / remaining;
                    envSStep = (int) ((envSW * w2 - envSVal) * inv) << 16;
                    texSStep = (int) ((texSW * w2 - texSVal) * inv) << 16;
                    envTStep = (int) ((envTW * w2 - envT) * inv);
                    texTStep = (int) ((texTW * w2 - texT) * inv);
                    zStep = (int) ((w2 * 1024.0F - z) * inv);
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        depthBuf[p] = z;
                        colorBuf[p] = curTexture[(texT & 0xff00) + (texS >>> 24)];
                        // Env sample as shade and texel as colour; rasterize combines them later.
                        alphaBuf[p] = curEnvMap[(envT & 0xff00) + (envS >>> 24)];
                    }
                    envS += envSStep;
                    envT += envTStep;
                    texS += texSStep;
                    texT += texTStep;
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            // All four coordinates and 1/z move down the left edge each row.
            sA += dsA;
            tA += dtA;
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    // texture, env. map, blended (perspective)
    private void drawSpan32(float xLeft, float dxLeft, float xRight, float dxRight,
                            int yStart, int yEnd) {
        // Same stepping as drawSpan31, but colour and shade are blended through table 16 instead
        // of replaced.
        float envSStep16 = dsC * 16.0F;
        float envTStep16 = dtC * 16.0F;
        float texSStep16 = dsD * 16.0F;
        float texTStep16 = dtD * 16.0F;
        float zStep16 = dDepthInv * 16.0F;
        int row = yStart * width;
        int rowEnd = yEnd * width;
        while (row < rowEnd) {
            int x = (int) xLeft;
            if (++x < 0) x = 0;
            int xEnd = (int) xRight;
            xEnd++;
            if (xEnd > width) xEnd = width;
            float xOffset = x - xLeft;
            float envSW = dsC * xOffset + sA;
            float envTW = dtC * xOffset + tA;
            float texSW = dsD * xOffset + sB;
            float texTW = dtD * xOffset + tB;
            float invZ = dDepthInv * xOffset + depth;
            int p = x + row;
            int end = xEnd + row;
            float w = 1.0F / invZ;
            float envSVal = envSW * w;
            float texSVal = texSW * w;
            int envT = (int) (envTW * w);
            int texT = (int) (texTW * w);
            int z = (int) (w * 1024.0F);
            int envS = (int) envSVal << 16;
            int texS = (int) texSVal << 16;
            while (p < end) {
                int remaining;
                int blockEnd;
                int envSStep;
                int texSStep;
                int texTStep;
                int envTStep;
                int zStep;
                if ((remaining = end - p) > 16) {
                    blockEnd = p + 16;
                    float prevEnvS = envSVal;
                    float prevTexS = texSVal;
                    envSW += envSStep16;
                    envTW += envTStep16;
                    texSW += texSStep16;
                    texTW += texTStep16;
                    invZ += zStep16;
                    float w2 = 1.0F / invZ;
                    envSVal = envSW * w2;
                    texSVal = texSW * w2;
                    envSStep = (int) (envSVal - prevEnvS) << 12;
                    texSStep = (int) (texSVal - prevTexS) << 12;
                    texTStep = (int) (texTW * w2 - texT) >> 4;
                    envTStep = (int) (envTW * w2 - envT) >> 4;
                    zStep = (int) (w2 * 1024.0F - z) >> 4;
                } else {
                    envSW += dsC * remaining;
                    envTW += dtC * remaining;
                    texSW += dsD * remaining;
                    texTW += dtD * remaining;
                    invZ += dDepthInv * remaining;
                    float w2 = 1.0F / invZ;
                    float inv = 1.0F / remaining;
                    envSStep = (int) ((envSW * w2 - envSVal) * inv) << 16;
                    texSStep = (int) ((texSW * w2 - texSVal) * inv) << 16;
                    envTStep = (int) ((envTW * w2 - envT) * inv);
                    texTStep = (int) ((texTW * w2 - texT) * inv);
                    zStep = (int) ((w2 * 1024.0F - z) * inv);
                    blockEnd = end;
                }
                for (; p < blockEnd; p++) {
                    if (z < depthBuf[p]) {
                        int c = colorBuf[p] << 4;
                        // texel >> 2 gives the 6-bit parts for the colour blend.
                        int texel = curTexture[(texT & 0xff00) + (texS >>> 24)] >> 2;
                        colorBuf[p] = blueMid[c & 0xfc0 | texel & 0x3f] + greenMid[(c & 0xfc000 | texel & 0x3f00) >> 8]
                                + redMid[(c & 0xfc00000 | texel) >> 16];
                        // env sample >>> 10 gives the 6-bit parts for the shade blend.
                        int lit = curEnvMap[(envT & 0xff00) + (envS >>> 24)] >>> 10;
                        int a = alphaBuf[p] >> 4;
                        alphaBuf[p] = greenMid[a & 0xfc0 | lit & 0x3f] + redMid[(a & 0xfc000 | lit & 0x3f00) >> 8]
                                + alphaMid[(a & 0xfc00000 | lit) >> 16];
                    }
                    envS += envSStep;
                    envT += envTStep;
                    texS += texSStep;
                    texT += texTStep;
                    z += zStep;
                }
            }
            row += width;
            xLeft += dxLeft;
            xRight += dxRight;
            sA += dsA;
            tA += dtA;
            sB += dsB;
            tB += dtB;
            depth += dDepth;
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    //bit 1: clear the z-buffer, bit 2: clear colour and shade buffers
    public void preRender(int renderType) {
        // The renderType bits act independently: 3 clears everything, and 0 clears nothing, so the
        // frame draws over the last one.
        int buflen = width*height;
        // Clearing depth alone keeps the image and lets new polygons draw over it everywhere.
        if ((renderType & 1)==1) resetDepth(buflen);
        if ((renderType & 2)==2) {
            // Colour is filled with black, then shade is reset to neutral. Depth stays as it is
            // unless bit 1 was also set.
            fillColor(buflen,0);
            resetAlpha(buflen);
        }
    }

    public void postRender(int renderType) {
    }

    ////////////////////////////////////////////////////////////////////////////

}
