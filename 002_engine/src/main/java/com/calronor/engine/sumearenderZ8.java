/*
 * Draws depth-buffered triangles into an 8-bit paletted frame buffer and hands the result to AWT
 * as an Image. The constructor splits a 256-entry palette into channels and builds two 64K lookup
 * tables: one additive, and one where a shade darkens or brightens a color. init allocates the
 * color and depth buffers and wraps the color buffer in a MemoryImageSource. Textures and
 * environment maps are turned into palette indices or shade bytes once, when added. Each frame the
 * caller clears the buffers and calls renderPolygons, which sets shared edge fields and picks a
 * scanline filler per triangle from its flag bits; rasterize then publishes the pixels.
 */
package com.calronor.engine;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * Two bytes packed as high<<8 | low address the 256x256 tables throughout. Shades and light values
 * are always stored already shifted into the high byte, so adding or or-ing a palette index in
 * 0..255 gives a table index directly.
 */
public class sumearenderZ8 implements sumearender {

	/**
	 * Screen width set by init; it is also the row stride of both color and zbuffer, so pixel (x,
	 * y) sits at y*xsize + x.
	 */
	private int xsize;
	private int ysize;
	/**
	 * Image producer built over the color array in init; rasterize pushes the current contents of
	 * color to the image through it.
	 */
	private MemoryImageSource memi;
	private Image screenImage;
	/**
	 * One palette index per pixel, row-major. The MemoryImageSource reads this same array, so
	 * fillers write straight into what rasterize shows.
	 */
	private byte[] color;
	/**
	 * Depth per pixel as depth*1024 in an int, in the same scale for affine and perspective
	 * fillers; smaller means nearer, and Integer.MAX_VALUE marks a cleared pixel.
	 */
	private int[] zbuffer;
	/**
	 * Texture atlases of 256x256 palette indices held as ints in 0..255, addressed by the texture
	 * number in flag bits 12..21.
	 */
	private int[][] textures;
	/**
	 * Environment maps of 256x256 entries, each a shade already shifted into the high byte,
	 * addressed by flag bits 22..29.
	 */
	private int[][] envmaps;
	/**
	 * Texture and envmap selected by renderPolygons just before it calls a filler; the fillers
	 * read these fields instead of taking the arrays as parameters.
	 */
	private int[] texture;
	private int[] envmap;
	/**
	 * Count of images added so far per size; for the packed sizes the count decides which atlas
	 * the next image goes into and where inside it.
	 */
	private int numTex32 = 0, numTex64 = 0, numTex128 = 0, numTex256 = 0, numEnv = 0;
	/**
	 * Running edge state shared between renderPolygons and the fillers: x of the left and right
	 * edge on the current row, plus the values at the left edge. Fillers advance them once per
	 * row. In perspective mode s, t, u and v hold value/depth and zleft holds 1/depth.
	 */
	private float xleft, xrght, sleft, tleft, uleft, vleft, zleft;
	/**
	 * Change per row of each left-edge value along whichever edge is currently on the left;
	 * renderPolygons resets them when the left edge changes at the middle corner.
	 */
	private float sleftadd, tleftadd, uleftadd, vleftadd, zleftadd;
	/**
	 * Change per pixel across a row of s, t, u, v (divided by depth) and of 1/depth; only the
	 * perspective fillers read these, while affine fillers get integer steps as arguments.
	 */
	private float polysadd, polytadd, polyuadd, polyvadd, polyzadd;

	private Component vc;
	/**
	 * Indexed by p_para[polynum + 3]; the surface's spc >> 6 picks one of the four light tables,
	 * so spc must be in 0..255.
	 */
	private sumeasurface surfaces[];
	/**
	 * Channels of the palette given to the constructor; used by every nearest-color search and by
	 * the color model in init.
	 */
	private int[] paletteR = new int[256];
	private int[] paletteG = new int[256];
	private int[] paletteB = new int[256];

	/**
	 * Entry [i<<8 | j] is the palette index nearest to colors i and j added channel by channel and
	 * clamped at 255; the table is symmetric, so the order of i and j does not matter.
	 */
	private byte[] blend_a;
	/**
	 * Entry [shade<<8 | color] is the palette index nearest to color with overlay() applied to
	 * each channel.
	 */
	private byte[] blend_o;
	/**
	 * blend_o results moved into the high byte, so a shaded source can be or-ed with a destination
	 * index to index blend_a in one step.
	 */
	private int[] blend_oi;

	/**
	 * Applies shade a (0..255) to channel b (0..255). Below 128 it scales b down, from 0 at a = 0
	 * to b at a = 127; from 128 it moves b up, from b at 128 to 255 at 255. For example a = 64, b
	 * = 200 gives 12800/127 = 100, and a = 192, b = 100 gives 64*155/127 = 78, plus 100, so 178.
	 */
	private int overlay(int a, int b) {
		if (a < 128)
			return a * b / 127;
		else {
			a -= 128;
			return a * (255 - b) / 127 + b;
		}
	}

	/**
	 * newpal needs at least 256 entries in 0xRRGGBB form; bits above 24 are masked off. Building
	 * the two blend tables takes 2 x 65536 nearest-color searches over 256 entries each, so this
	 * is by far the slowest call here.
	 */
	public sumearenderZ8(int[] newpal) {
		// Scratch RGB table reused for both blend tables; it only holds colors until c2texb maps
		// them to palette indices.
		int[] blend = new int[256 * 256];

		// recalculate R-G-B values from palette
		for (int i = 0; i < 256; i++) {
			// Palette entries are split into channels once so the searches and tables below can
			// compare components directly.
			paletteR[i] = (newpal[i] & 0xff0000) >> 16;
			paletteG[i] = (newpal[i] & 0x00ff00) >> 8;
			paletteB[i] = (newpal[i] & 0x0000ff);
		}

		// additive blend table
		int blendC = 0;
		// i is the high byte and j the low byte of the table index, so entry blendC equals i*256 +
		// j.
		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 256; j++) {
				int addR = paletteR[i] + paletteR[j];
				int addG = paletteG[i] + paletteG[j];
				int addB = paletteB[i] + paletteB[j];

				// Channels saturate at 255 instead of carrying into the next channel; for example
				// 200 + 100 red becomes 255.
				if (addR > 255)
					addR = 255;
				if (addG > 255)
					addG = 255;
				if (addB > 255)
					addB = 255;
				blend[blendC++] = (addR << 16) + (addG << 8) + addB;
			}
		}
		// Each summed color becomes its nearest palette index; this is the table transparent
		// fillers index with source and destination bytes.
		blend_a = c2texb(blend);

		// overlay blend table: high byte is the shade, low byte the color
		blendC = 0;
		// Here i is the shade and j the palette color, so entry [i<<8 | j] is color j passed
		// through overlay with shade i.
		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 256; j++) {
				int addR = overlay(i, paletteR[j]);
				int addG = overlay(i, paletteG[j]);
				int addB = overlay(i, paletteB[j]);
				blend[blendC++] = (addR << 16) + (addG << 8) + addB;
			}
		}
		// Flat, gouraud and environment-mapped fillers index this table with a shade in the high
		// byte and a palette index in the low byte.
		blend_o = c2texb(blend);

		// overlay results shifted into the high byte, for indexing blend_a
		int tempcol;
		blend_oi = new int[256 * 256];
		for (int i = 0; i < (256 * 256); i++) {
			// The mask is needed because bytes are signed: index 200 is stored as -56 and must
			// read back as 200 before the shift.
			tempcol = blend_o[i] & 0xff;
			blend_oi[i] = tempcol << 8; // *256
		}
	}


	/**
	 * x and y become the screen size. This must follow the constructor, because the color model is
	 * built from the palette arrays. Calling it again replaces both buffers and empties the
	 * textures and envmaps arrays, so earlier textures are lost.
	 */
	public void init(int x, int y, int numLights, Component vc) {
		xsize = x;
		ysize = y;

		// Both buffers hold xsize*ysize entries; nothing else in this class resizes them.
		color = new byte[xsize * ysize];
		zbuffer = new int[xsize * ysize];

		// create paletted video buffer
		byte r[] = new byte[256];
		byte g[] = new byte[256];
		byte b[] = new byte[256];
		for (int i = 0; i < 256; i++) {
			// The cast keeps the low 8 bits; IndexColorModel reads the component bytes as
			// unsigned, so 255 survives as full intensity.
			r[i] = (byte) paletteR[i];
			g[i] = (byte) paletteG[i];
			b[i] = (byte) paletteB[i];
		}
		IndexColorModel icm = new IndexColorModel(8, 256, r, g, b);

		// The source reads the color array itself, with a scanline stride of x, so no pixel copy
		// is needed per frame.
		memi = new MemoryImageSource(x, y, icm, color, 0, x);
		// Animated with full buffer updates, so each newPixels call in rasterize resends the whole
		// frame to the image's consumers.
		memi.setAnimated(true);
		memi.setFullBufferUpdates(true);

		// The component must be able to create images at this point; the returned Image stays the
		// same object for the renderer's lifetime.
		screenImage = vc.createImage(memi);

		textures = new int[1024][]; // 0-255: 256x256 textures, 256-511: packed
									// 128x128, 512-767: packed 64x64,
									// 768-1023: packed 32x32
		envmaps = new int[256][];
		this.vc = vc;
	}

	/**
	 * Fills color with palette index value (low 8 bits only) and resets every depth to empty.
	 */
	public void clearBuffers(int value) {
		final int length = xsize * ysize;
		clearCBuffer(length, value);
		clearZBuffer(length);
	}

	public void clearBuffers(int[] c) {
	}

	/**
	 * Copies a prepared background of palette indices, at least xsize*ysize long, then clears
	 * depth.
	 */
	public void clearBuffers(byte[] c) {
		final int length = xsize * ysize;
		System.arraycopy(c, 0, color, 0, length);
		clearZBuffer(length);
	}

	/**
	 * Writes eight entries per pass with no check between them, so xsize*ysize must be a multiple
	 * of eight.
	 */
	private void clearCBuffer(final int length, final int value) {
		int i = 0;
		// Only the low 8 bits of value are used.
		byte value8 = (byte) value;

		while (i < length) {
			color[i++] = value8;
			color[i++] = value8;
			color[i++] = value8;
			color[i++] = value8;
			color[i++] = value8;
			color[i++] = value8;
			color[i++] = value8;
			color[i++] = value8;
		}
	}

	/**
	 * Integer.MAX_VALUE lets any real depth pass the strict less-than test in the fillers. Like
	 * clearCBuffer, it needs length to be a multiple of eight.
	 */
	private void clearZBuffer(final int length) {
		int i = 0;
		while (i < length) {
			zbuffer[i++] = Integer.MAX_VALUE;
			zbuffer[i++] = Integer.MAX_VALUE;
			zbuffer[i++] = Integer.MAX_VALUE;
			zbuffer[i++] = Integer.MAX_VALUE;
			zbuffer[i++] = Integer.MAX_VALUE;
			zbuffer[i++] = Integer.MAX_VALUE;
			zbuffer[i++] = Integer.MAX_VALUE;
			zbuffer[i++] = Integer.MAX_VALUE;
		}
	}

	/**
	 * Passing true sends a frame-complete notice after the full-screen update; the same Image
	 * object comes back every frame.
	 */
	public Image rasterize() {
		memi.newPixels(0, 0, xsize, ysize, true);
		return screenImage;
	}


	/**
	 * Passing -1 makes replaceTexture append the image instead of overwriting a slot.
	 */
	public int addTexture(Image tex) {
		return replaceTexture(tex, -1);
	}


	/**
	 * Resamples the image to a square of 32, 64, 128 or 256 and converts it to palette indices. A
	 * 256 texture gets its own array; smaller ones are packed into shared 256x256 atlases.
	 */
	public int replaceTexture(Image tex, int slot) {

		System.out.println("Adding texture");

		final int sx = tex.getWidth(null);
		final int sy = tex.getHeight(null);

		// find out what size this image should belong to
		int isize = 32;
		// The larger side picks the size: 100x40 gives 100, which is above 64, so 128; a 32x32
		// image stays 32, and a 300x300 image is shrunk to 256.
		int size = sx > sy ? sx : sy;
		if (size > 32)
			isize = 64;
		if (size > 64)
			isize = 128;
		if (size > 128)
			isize = 256;

		// The image must already be loaded so that its width and height are known.
		int[] data = grabImage(tex);

		// scale image if neccesary
		if (sx != isize || sy != isize) {
			// Resampling runs whenever either side differs from the chosen size, so a non-square
			// image is stretched to a square.
			data = scaleImage(data, sx, sy, isize);
			System.out.println("Texture scaled!");
		}

		// create a palettized texture
		if (isize == 256) {
			// Slot -1 means append at the next free index in 0..255.
			if (slot == -1) {

				// The returned index is the one flag bits 12..21 must carry to use this texture.
				textures[numTex256++] = c2tex(data);
				return (numTex256 - 1); // returns location of texture

			} else {

				// The slot is used directly as the index into textures.
				textures[slot] = c2tex(data);
				return slot; // else return the slot we just used
			}

		} else if (isize == 128) {
			if (slot == -1) {

				// four 128x128 images share one 256x256 texture
				int tindex = (numTex128 >> 2) + 256;
				// With n = numTex128, every fourth image starts a new zero-filled atlas at index
				// (n >> 2) + 256; for example n = 5 lands in atlas 257.
				if ((numTex128 & 3) == 0) {
					textures[tindex] = new int[256 * 256];
				}
				// The atlas is a 2x2 grid: x = n & 1, y = (n & 3) >> 1, so n = 0..3 fill top-left,
				// top-right, bottom-left, bottom-right.
				copyTex(c2tex(data), textures[tindex], isize, numTex128 & 1,
						(numTex128 & 3) >> 1);
				numTex128++;
				// The counter has already been incremented, so the first 128x128 image returns 256
				// and the second 257.
				return numTex128 + 255; // returns imagenumber+number of 256x256
										// texture slots
			} else {

				// The slot is split into atlas and grid position the same way as the counter. This
				// branch never allocates, so the atlas must already exist from an earlier add into
				// it.
				copyTex(c2tex(data), textures[(slot >> 2) + 256], isize,
						slot & 1, (slot & 3) >> 1);
				return slot; // the slot we just copied to
			}

		} else if (isize == 64) {
			if (slot == -1) {

				// sixteen 64x64 images share one 256x256 texture
				int tindex = (numTex64 >> 4) + 512;
				// Sixteen images per atlas in a 4x4 grid; for example n = 22 lands in atlas (22 >>
				// 4) + 512 = 513 at x = 22 & 3 = 2, y = (22 & 15) >> 2 = 1.
				if ((numTex64 & 15) == 0) {
					textures[tindex] = new int[256 * 256];
				}
				copyTex(c2tex(data), textures[tindex], isize, numTex64 & 3,
						(numTex64 & 15) >> 2);
				numTex64++;
				// Returns n + 512 after the increment, so the first 64x64 image yields 512.
				return numTex64 + 511;
			} else {

				// Slot decomposition matches the 4x4 layout above; the atlas is assumed to exist
				// already.
				copyTex(c2tex(data), textures[(slot >> 4) + 512], isize,
						slot & 3, (slot & 15) >> 2);
				return slot;
			}

		} else {
			if (slot == -1) {

				// sixty-four 32x32 images share one 256x256 texture;
				// the texture slot is found by dividing IMGNUM by 64
				int tindex = (numTex32 >> 6) + 768;

				// if it's the first image in the 256x256 texture, reserve a
				// new array
				if ((numTex32 & 63) == 0) {
					textures[tindex] = new int[256 * 256];
				}
				// then copy image to new texture slot.
				// inside any texture, each image is located with 32*(IMGNUM%8)+
				// 256*32*((IMGNUM/8)%8) in the 256*256 array
				copyTex(c2tex(data), textures[tindex], isize, numTex32 & 7,
						(numTex32 & 63) >> 3);
				// The counter moves on only after the copy, so the grid position above still uses
				// this image's own number.
				numTex32++;
				// The first 32x32 image yields 768.
				return numTex32 + 767;

			} else {

				// Slot decomposition follows the 8x8 layout; as with the other packed sizes, no
				// atlas is allocated here.
				copyTex(c2tex(data), textures[(slot >> 6) + 768], isize,
						slot & 7, (slot & 63) >> 3);
				return slot;
			}
		}
	}


	/**
	 * Bilinear resampling to a nuSize x nuSize square. Neighbours wrap with % x and % y, so the
	 * last column blends with the first and the last row with the top, which keeps tiling textures
	 * seamless. The output has no alpha bits.
	 */
	private int[] scaleImage(int[] data, int x, int y, int nuSize) {
		int[] nuData = new int[nuSize * nuSize];
		int addpos = 0;
		for (int a = 0; a < nuSize; a++) { // y coordinate in target image
			for (int b = 0; b < nuSize; b++) { // x coordinate in target image

				// find position of pixel in old image
				float fpos = (float) (x * b) / nuSize;
				float fpos2 = (float) (y * a) / nuSize;

				// get pixels near interesting position
				int pos = (int) fpos + (int) fpos2 * x;
				// The modulo is what wraps the right neighbour; pos3 and pos4 wrap the lower row
				// the same way.
				int pos2 = ((int) fpos + 1) % x + (int) fpos2 * x;
				int pos3 = (int) fpos + ((int) fpos2 + 1) % y * x;
				int pos4 = ((int) fpos + 1) % x + ((int) fpos2 + 1) % y * x;

				// keep only the fractional parts for interpolation
				fpos -= (int) fpos;
				fpos2 -= (int) fpos2;
				// Channels are unpacked from ARGB; the alpha byte is ignored.
				int col1 = data[pos];
				int gr1 = (col1 & 0xff00) >> 8;
				int rd1 = (col1 & 0xff0000) >> 16;
				int bl1 = (col1 & 0xff);
				int col2 = data[pos2];
				int gr2 = (col2 & 0xff00) >> 8;
				int rd2 = (col2 & 0xff0000) >> 16;
				int bl2 = (col2 & 0xff);
				// The upper pair is blended horizontally by the x fraction, the lower pair below,
				// then the two results vertically.
				int rd = ipl(rd1, rd2, fpos);
				int gr = ipl(gr1, gr2, fpos);
				int bl = ipl(bl1, bl2, fpos);

				int col3 = data[pos3];
				int gr3 = (col3 & 0xff00) >> 8;
				int rd3 = (col3 & 0xff0000) >> 16;
				int bl3 = (col3 & 0xff);
				int col4 = data[pos4];
				int gr4 = (col4 & 0xff00) >> 8;
				int rd4 = (col4 & 0xff0000) >> 16;
				int bl4 = (col4 & 0xff);
				int rd5 = ipl(rd3, rd4, fpos);
				int gr5 = ipl(gr3, gr4, fpos);
				int bl5 = ipl(bl3, bl4, fpos);

				// Each ipl truncates, so values can drift down by up to one unit per stage.
				rd = ipl(rd, rd5, fpos2);
				gr = ipl(gr, gr5, fpos2);
				bl = ipl(bl, bl5, fpos2);

				// store & next
				nuData[addpos++] = (rd << 16) + (gr << 8) + bl;

			}
		}

		return nuData;
	}

	/**
	 * Linear blend truncated toward zero: ipl(10, 20, 0.25) is 12.5, so 12, and ipl(20, 10, 0.25)
	 * is 17.5, so 17.
	 */
	private int ipl(int v1, int v2, float fpos) {
		return (int) (fpos * (v2 - v1) + (float) v1);
	}

	/**
	 * Copies a size x size row-major image into a 256-wide atlas at grid cell (xoff, yoff). The
	 * start offset is yoff*size*256 + xoff*size: size 64, xoff 2, yoff 1 gives 16384 + 128 =
	 * 16512.
	 */
	private void copyTex(int[] from, int[] to, int size, int xoff, int yoff) {
		int fp = 0;
		int tp = (yoff * size * 256) + (xoff * size);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				to[tp++] = from[fp++];
			}
			tp += (256 - size); // get to next line
		}
	}


	/**
	 * Always resamples to 256x256; at exactly 256 every fraction is zero, so pixels pass through
	 * unchanged. Only the blue channel survives, as a shade. The returned index is what flag bits
	 * 22..29 must hold.
	 */
	public int addEnvMap(Image tex) {

		int sx = tex.getWidth(null);
		int sy = tex.getHeight(null);
		int[] data = grabImage(tex);

		data = scaleImage(data, sx, sy, 256);
		// envmaps has 256 slots, matching the eight bits the flags give the envmap number.
		envmaps[numEnv++] = c2shd(data);

		return (numEnv - 1); // return shade number
	}


	/**
	 * Returns the image's pixels as row-major ARGB ints. The locals xsize and ysize shadow the
	 * screen-size fields, so the screen buffers are untouched.
	 */
	public int[] grabImage(Image img) {
		// read the image's RGB pixels

		int xsize = img.getWidth(null);
		int ysize = img.getHeight(null);

		int pix[] = new int[xsize * ysize];

		// With no color model given, the grabber delivers default-RGB ARGB values with a scanline
		// stride equal to the image width.
		PixelGrabber pg = new PixelGrabber(img, 0, 0, xsize, ysize, pix, 0,
				xsize);

		// An interruption or abort is only logged; the array is still returned, and pixels that
		// were never delivered stay zero, which converts to the palette entry nearest black.
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			System.err.println("interrupted waiting for pixels!");
		}

		if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
			System.err.println("image fetch aborted or errored");
		}

		return pix;
	}

	/**
	 * Maps each RGB value to the nearest palette index by squared distance over the three
	 * channels. Only a strictly smaller distance replaces the best, so ties keep the lower index.
	 * The result holds ints in 0..255, as the texture fillers expect.
	 */
	private int[] c2tex(int[] twc) {
		int i, r, g, b, value, bl;
		int[] dat = new int[twc.length];

		for (i = 0, bl = twc.length; i < bl; i++) {
			value = twc[i];
			r = (value & 0xff0000) >> 16;
			g = (value & 0xff00) >> 8;
			b = (value & 0xff);

			// The start value is far above the largest possible distance, 3*255^2 = 195075, so the
			// first entry checked always wins. The partial sums can stop early because adding
			// channels never makes a distance smaller.
			int rr, gg, bb, best = 1234567890, bestconv = 0;
			for (int j = 0; j < 256; j++) {
				rr = paletteR[j] - r;
				rr *= rr;
				if (rr >= best)
					continue; // no need to calculate other components
				gg = paletteG[j] - g;
				gg *= gg;
				rr += gg;
				if (rr >= best)
					continue; // no need to calculate rest
				bb = paletteB[j] - b;
				bb *= bb;
				rr += bb;
				if (rr < best) {
					bestconv = j;
					best = rr;
				}
			}
			dat[i] = bestconv;
		}

		return dat;
	}

	/**
	 * Same search as c2tex but into bytes, used for the two 64K blend tables at construction time.
	 */
	private byte[] c2texb(int[] twc) {
		int i, r, g, b, value, bl;
		byte[] dat = new byte[twc.length];

		for (i = 0, bl = twc.length; i < bl; i++) {
			value = twc[i];
			r = (value & 0xff0000) >> 16;
			g = (value & 0xff00) >> 8;
			b = (value & 0xff);

			int rr, gg, bb, best = 1234567890, bestconv = 0;
			for (int j = 0; j < 256; j++) {
				rr = paletteR[j] - r;
				rr *= rr;
				if (rr >= best)
					continue; // no need to calculate other components
				gg = paletteG[j] - g;
				gg *= gg;
				rr += gg;
				if (rr >= best)
					continue; // no need to calculate rest
				bb = paletteB[j] - b;
				bb *= bb;
				rr += bb;
				if (rr < best) {
					bestconv = j;
					best = rr;
				}
			}
			// The byte is stored signed; every reader masks it with 0xff or uses it as a palette
			// byte directly.
			dat[i] = (byte) (bestconv & 0xff);
		}

		return dat;
	}
	
	/**
	 * Nearest palette index for a single 0xRRGGBB value, with the same early-exit search and tie
	 * rule as c2tex.
	 */
	public int find(int value){
		
		int r = (value & 0xff0000) >> 16;
		int g = (value & 0x00ff00) >> 8;
		int b = (value & 0x0000ff);

		int rr, gg, bb, best = 1234567890, bestconv = 0;
		for (int j = 0; j < 256; j++) {
			rr = paletteR[j] - r;
			rr *= rr;
			if (rr >= best)
				continue; // no need to calculate other components
			gg = paletteG[j] - g;
			gg *= gg;
			rr += gg;
			if (rr >= best)
				continue; // no need to calculate rest
			bb = paletteB[j] - b;
			bb *= bb;
			rr += bb;
			if (rr < best) {
				bestconv = j;
				best = rr;
			}
		}
		return bestconv; 
	}

	/**
	 * Keeps only the blue channel and moves it into the high byte, the form fillers add to a
	 * palette index for blend_o. For example 0x3366cc becomes 0xcc00, which is 52224.
	 */
	private int[] c2shd(int[] twc) {
		int i, b, value, bl;
		int[] dat = new int[twc.length];

		for (i = 0, bl = twc.length; i < bl; i++) {
			// the blue channel is the shade, moved into the high byte
			value = twc[i];
			b = (value & 0xff);
			dat[i] = b << 8;
		}

		return dat;
	}

	/**
	 * Gives the palette index an untextured polygon needs, using the same search as textures.
	 */
	public int int2tex(int rgbvalue) {
		return find(rgbvalue);
	}

	/**
	 * Same encoding as c2shd for one value: red and green are ignored, and blue becomes the high
	 * byte.
	 */
	public int int2shd(int rgbvalue) {
		int b = (rgbvalue & 0xff);
		return b << 8;
	}


	/**
	 * Builds the light's tables from its own front, mid, back and spot settings.
	 */
	public void initLight(sumealight light) {
		setLightColor(light, light.rgbFront, light.rgbMid, light.rgbBack,
				light.spotShape);
	}


	/**
	 * Fills light.preCalcI with four 256-entry tables of shades already shifted for blend_o. The
	 * fillers index them with the top byte of an interpolated shade coordinate; renderPolygons
	 * picks the table by surface spc >> 6. Only the low byte of front, mid and back is used.
	 */
	public void setLightColor(sumealight light, final int front,
			final int mid, final int back, float pow) {
		// pow is clamped to 0..1, so the exponent runs from 1 to 129. A higher exponent keeps
		// sin^e near zero until b is close to 1, which narrows the bright spot.
		if (pow < 0)
			pow = 0f;
		if (pow > 1)
			pow = 1;
		float exponent = pow * 128 + 1;

		// Fresh arrays replace any tables from an earlier call, so renders already holding the old
		// table keep using it.
		light.preCalcI = new int[4][256];

		int frcol = front & 0xff;
		int midcol = mid & 0xff;
		int backcol = back & 0xff;

		// first make the back part of the sphere: all of it in color "back"
		for (int g = 0; g < 128; g++) {
			// Indices 0..127 all give the back shade, so every shade coordinate below 32768
			// renders in the back color.
			light.preCalcI[0][g] = backcol << 8;
			light.preCalcI[1][g] = backcol << 8;
			light.preCalcI[2][g] = backcol << 8;
			light.preCalcI[3][g] = backcol << 8;
		}

		// then step from the back color towards mid and front
		int g2 = 128;
		// g runs 0..127 while g2 fills entries 128..255.
		for (int g = 0; g < 128; g++) {
			// b goes from 0 at index 128 to 1 at index 255.
			float b = g / 127.0f; // distance from light source 0=back, 1=front
			// The base shade moves linearly from back to mid across the upper half.
			int base = (int) ((midcol - backcol) * b + backcol);
			// 1.5707964 is pi/2, so sin runs from 0 to 1 as b goes from 0 to 1 before the power is
			// applied.
			float a = (float) Math.pow((float) Math.sin(b * 1.5707964f), exponent);
			if (a < 0)
				a = 0;
			if (a > 1)
				a = 1;

			// first table stays between "back" and "mid"
			light.preCalcI[0][g2] = base << 8;

			// the others blend towards the spot color by increasing amounts
			int spot = (int) ((frcol - midcol) * a + midcol);
			// Table k blends the base toward the spot by b*k/3. Example: back 0, mid 100, front
			// 200, pow 0, at index 255: b = 1, base 100, a = 1, spot 200, so tables 0..3 hold 100,
			// 133, 166 and 200, each shifted left by 8.
			light.preCalcI[1][g2] = (int) ((spot - base) * (b * 0.3333333f) + base) << 8;
			light.preCalcI[2][g2] = (int) ((spot - base) * (b * 0.666666f) + base) << 8;
			light.preCalcI[3][g2++] = (int) ((spot - base) * b + base) << 8;
		}

		// Mid shade in high-byte form, for surfaces that take a fixed shade instead of a table
		// lookup.
		light.preNoShd = midcol << 8;

	}

	/**
	 * True only when the screen-space box lies wholly left, right, above or below the screen; any
	 * overlap returns false. A box starting exactly at xsize or ysize counts as hidden, one ending
	 * exactly at 0 does not.
	 */
	public boolean isHidden(float minx, float miny, float maxx,
			float maxy, float minz) {
		// bounding box is completely off screen
		if (minx >= xsize)
			return true;
		if (miny >= ysize)
			return true;
		if (maxx < 0)
			return true;
		if (maxy < 0)
			return true;
		return false;
	}

	/**
	 * The array is kept by reference; renderPolygons indexes it for flat, gouraud and their
	 * transparent variants.
	 */
	public void setSurfaces(sumeasurface[] surfaces) {
		this.surfaces = surfaces;
	}



	// flags: 0x1 textured, 0x2 affine (else perspective correct),
	// 0xf0 shading mode (0 none, 16 flat, 32 gouraud, other environment map),
	// 0x100 transparent, 0x3ff000 texture number, 0x3fc00000 envmap number
	public void renderPolygons(final int p_max, final float[] p_vert,
			final int[] p_para, final float[] p_sext, final float[] p_zext,
			final float[] p_tmap, final int[] p_info,
			final sumealight light,
			final int camera) {

		// Each p_info entry is an offset n into p_para. p_para[n..n+2] are vertex offsets into
		// p_vert (y, x, depth), n+3 a surface index, n+4..n+6 per-corner offsets into p_tmap
		// (shade, then s, t), n+7 the flags. Corner k's u is p_sext[n+k], v is p_sext[n+k+4], and
		// p_sext[n] is an untextured polygon's color.
		final float _xsize = xsize;
		final float _ysize = ysize;

		for (int q = 0; q < p_max; q++) {

			final int polynum = p_info[q];
			final int v1 = p_para[polynum];
			final int v2 = p_para[polynum + 1];
			final int v3 = p_para[polynum + 2];
			final int flags = p_para[polynum + 7];

			// vertices are stored as screen y, screen x, depth
			float y1 = p_vert[v1];
			// The cull test that follows skips the triangle when (x3-x1)(y2-y1) exceeds
			// (x2-x1)(y3-y1), which picks one winding. It runs only when flags is positive, so a
			// record whose flags are 0 is drawn from both sides.
			float x1 = p_vert[v1 + 1];

			// back-face culling
			if (flags > 0
					&& (p_vert[v3 + 1] - x1) * (p_vert[v2] - y1) > (p_vert[v2 + 1] - x1) * (p_vert[v3] - y1))
				continue;

			float y2 = p_vert[v2];
			float y3 = p_vert[v3];

			// sort corners by screen y; these index p_para
			int mindex, middex, maxdex;
			// The sort leaves offsets into p_para for the smallest, middle and largest y. Example:
			// y1 = 5, y2 = 2, y3 = 9 reaches the y3 > y2 branch with y3 not below y1, so corner 2
			// is top, corner 1 middle, corner 3 bottom. Ties may sort either way.
			if (y1 < y2) {
				if (y3 < y2) {
					if (y3 < y1) {
						mindex = polynum + 2;
						middex = polynum;
						maxdex = polynum + 1;
					} else {
						mindex = polynum;
						middex = polynum + 2;
						maxdex = polynum + 1;
					}
				} else {
					mindex = polynum;
					middex = polynum + 1;
					maxdex = polynum + 2;
				}
			} else if (y3 > y2) {
				if (y3 < y1) {
					mindex = polynum + 1;
					middex = polynum + 2;
					maxdex = polynum;
				} else {
					mindex = polynum + 1;
					middex = polynum;
					maxdex = polynum + 2;
				}
			} else {
				mindex = polynum + 2;
				middex = polynum + 1;
				maxdex = polynum;
			}

			// Triangles wholly above or wholly below the screen are skipped before any x or depth
			// is read.
			int botVert = p_para[maxdex];
			float botY = p_vert[botVert];
			if (botY < 0)
				continue;
			int topVert = p_para[mindex];
			float topY = p_vert[topVert];
			if (topY >= _ysize)
				continue;
			// The offsets now point at x; the post-increments below leave them at depth for the
			// later depth reads.
			topVert++;
			botVert++;
			float topX = p_vert[topVert++];
			float botX = p_vert[botVert++];
			int midVert = p_para[middex];
			float midY = p_vert[midVert++];
			float midX = p_vert[midVert++];

			// The three x values give the horizontal extent, so triangles wholly left or right of
			// the screen are skipped.
			float minX, maxX;
			if (midX < topX) {
				if (botX < midX) {
					minX = botX;
					maxX = topX;
				} else {
					minX = midX;
					if (botX > topX)
						maxX = botX;
					else
						maxX = topX;
				}
			} else if (botX < topX) {
				minX = botX;
				maxX = midX;
			} else {
				minX = topX;
				if (botX > midX)
					maxX = botX;
				else
					maxX = midX;
			}
			if (minX >= _xsize || maxX <= 0)
				continue;

			// Rows are drawn from the first integer row below topY up to the row of botY: topY =
			// 3.4 and botY = 10.7 give startY 4 and endY 11, so rows 4 to 10.
			int startY = (int) topY;
			if (++startY < 0)
				startY = 0;
			int endY = (int) botY;
			endY++;
			if (endY > ysize)
				endY = ysize;
			// A triangle thinner than one row, or cut away by clamping, has no rows left and is
			// skipped.
			if (endY <= startY)
				continue;

			float topZ = p_vert[topVert];
			float midZ = p_vert[midVert];
			float botZ = p_vert[botVert];
			// Flags decode: bits 4..7 pick the shading, bit 8 makes the triangle
			// additive-transparent, bit 0 textured, bit 1 affine.
			int shadeMode = flags & 0xf0;
			boolean transparent = (flags & 0x100) == 256;
			boolean textured = (flags & 1) == 1;
			boolean affine = (flags & 2) == 2;
			// First row of the lower half, from the middle corner down, clamped to the screen so
			// that startY..midLine and midLine..endY split the drawn rows.
			int midLine = (int) midY;
			if (++midLine < 0)
				midLine = 0;
			if (midLine > ysize)
				midLine = ysize;
			float dxLong = botX - topX;
			float dyTop = midY - topY;
			float dyLong = botY - topY;
			// x change per row along the long edge, which runs from the top corner to the bottom
			// one.
			float slopeLong = dxLong / dyLong;
			// How far down the long edge the middle corner lies, as a fraction of the long edge's
			// height.
			float midFrac = dyTop / dyLong;
			// horizontal distance from the middle corner to the long edge
			float midWidth = midFrac * dxLong + topX - midX;

			// Affine mode scales depth by 1024 and steps it linearly in screen space, like every
			// other value here. Per-pixel gradients are cut to ints once per triangle and passed
			// to the fillers.
			if (affine) {
				float zTop = topZ * 1024.0F;
				float zMid = midZ * 1024.0F;
				float zBot = botZ * 1024.0F;
				float dzTop = zMid - zTop;
				float dzLong = zBot - zTop;
				// Per-pixel gradient: the value on the long edge at the middle row, minus the
				// middle corner's value, over the width between them. Top (0,0) value 0, middle
				// (0,10) value 50, bottom (20,20) value 200: midFrac 0.5, midWidth 10, so (100 -
				// 50)/10 = 5 per pixel.
				int zStep = (int) ((midFrac * dzLong - dzTop) / midWidth);
				if (textured) {
					// u sits at the corner's offset and v four entries later. After these steps
					// the three offsets point at p_para's second block, which is why later
					// branches use p_para[mindex] directly as the p_tmap offset.
					float uTop = p_sext[mindex];
					mindex += 4;
					float vTop = p_sext[mindex];
					float uMid = p_sext[middex];
					middex += 4;
					float vMid = p_sext[middex];
					float uBot = p_sext[maxdex];
					maxdex += 4;
					float vBot = p_sext[maxdex];
					float duTop = uMid - uTop;
					float dvTop = vMid - vTop;
					float duLong = uBot - uTop;
					float dvLong = vBot - vTop;
					int uStep = (int) ((midFrac * duLong - duTop) / midWidth);
					int vStep = (int) ((midFrac * dvLong - dvTop) / midWidth);
					// The texture number comes from flag bits 12..21 and indexes textures
					// directly.
					texture = textures[(flags & 0x3ff000) >> 12];
					// Plain texture with no shading.
					if (shadeMode == 0) {
						boolean longRight;
						float dxBot, dyBot, slopeBot;
						// There are rows between the top corner and the middle corner, so an upper
						// half is drawn first.
						if (midLine > startY) {
							// Prestep from the exact top to the first drawn row: topY 3.4 and
							// startY 4 give 0.6 rows.
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							// Both edges leave the top corner, and the one with the larger dx/dy
							// lies further right on every row below. So when the long edge is
							// steeper to the right, the short top edge is on the left and the left
							// values follow top to middle.
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								uleftadd = duTop / dyTop;
								vleftadd = dvTop / dyTop;
								zleftadd = dzTop / dyTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_att(slopeTop, slopeLong, uStep, vStep, zStep, startY, midLine);
								else
									drawsegment_at(slopeTop, slopeLong, uStep, vStep, zStep, startY, midLine);
								// longRight tells the lower half whether the left or the right
								// edge changes at the middle corner.
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_att(slopeLong, slopeTop, uStep, vStep, zStep, startY, midLine);
								else
									drawsegment_at(slopeLong, slopeTop, uStep, vStep, zStep, startY, midLine);
								longRight = false;
							}
							// When the triangle ends at midLine there is no lower half, so the
							// loop moves on to the next polygon.
							if (endY == midLine)
								continue;
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
						} else {
							// With no upper half, the side is chosen from the two lower edges:
							// both end at the bottom corner, so the long edge is on the right when
							// its slope is the smaller.
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								uleft = (midLine - topY) * uleftadd + uTop;
								vleft = (midLine - topY) * vleftadd + vTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						// Prestep from the exact middle corner to midLine, for values restarted at
						// the middle corner.
						float yOffMid = midLine - midY;
						// The left edge becomes the middle-to-bottom edge, so every left value is
						// restarted from the middle corner.
						if (longRight) {
							float duBot = uBot - uMid;
							float dvBot = vBot - vMid;
							float dzBot = zBot - zMid;
							uleftadd = duBot / dyBot;
							vleftadd = dvBot / dyBot;
							zleftadd = dzBot / dyBot;
							uleft = yOffMid * uleftadd + uMid;
							vleft = yOffMid * vleftadd + vMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_att(slopeBot, slopeLong, uStep, vStep, zStep, midLine, endY);
							else
								drawsegment_at(slopeBot, slopeLong, uStep, vStep, zStep, midLine, endY);
						} else {
							// The long edge stays on the left, and its running values continue
							// from where the upper half (or, with none, the setup above) left
							// them; only the right x restarts from the middle corner.
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_att(slopeLong, slopeBot, uStep, vStep, zStep, midLine, endY);
							else
								drawsegment_at(slopeLong, slopeBot, uStep, vStep, zStep, midLine, endY);
						}
					} else if (shadeMode == 16) {
						// Flat shading takes one shade for the whole triangle from the top
						// corner's shade coordinate. (int) p_tmap >> 8 must land in 0..255, so
						// that coordinate lies in 0..65535.
						sumeasurface surface = surfaces[p_para[polynum + 3]];
						int shade = light.preCalcI[surface.spc >> 6][(int) p_tmap[p_para[mindex]] >> 8];
						boolean longRight;
						float dxBot, dyBot, slopeBot;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								uleftadd = duTop / dyTop;
								vleftadd = dvTop / dyTop;
								zleftadd = dzTop / dyTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_atft(slopeTop, slopeLong, uStep, vStep, zStep, startY, midLine, shade);
								else
									drawsegment_atf(slopeTop, slopeLong, uStep, vStep, zStep, startY, midLine, shade);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_atft(slopeLong, slopeTop, uStep, vStep, zStep, startY, midLine, shade);
								else
									drawsegment_atf(slopeLong, slopeTop, uStep, vStep, zStep, startY, midLine, shade);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
						} else {
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								uleft = (midLine - topY) * uleftadd + uTop;
								vleft = (midLine - topY) * vleftadd + vTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						float yOffMid = midLine - midY;
						if (longRight) {
							float duBot = uBot - uMid;
							float dvBot = vBot - vMid;
							float dzBot = zBot - zMid;
							uleftadd = duBot / dyBot;
							vleftadd = dvBot / dyBot;
							zleftadd = dzBot / dyBot;
							uleft = yOffMid * uleftadd + uMid;
							vleft = yOffMid * vleftadd + vMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_atft(slopeBot, slopeLong, uStep, vStep, zStep, midLine, endY, shade);
							else
								drawsegment_atf(slopeBot, slopeLong, uStep, vStep, zStep, midLine, endY, shade);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_atft(slopeLong, slopeBot, uStep, vStep, zStep, midLine, endY, shade);
							else
								drawsegment_atf(slopeLong, slopeBot, uStep, vStep, zStep, midLine, endY, shade);
						}
					} else if (shadeMode == 32) {
						// Gouraud shading interpolates each corner's shade coordinate s like u and
						// v; the filler looks each pixel's top byte up in the surface's light
						// table.
						sumeasurface surface = surfaces[p_para[polynum + 3]];
						int[] lightTable = light.preCalcI[surface.spc >> 6];
						float sTop = p_tmap[p_para[mindex]];
						float sMid = p_tmap[p_para[middex]];
						float sBot = p_tmap[p_para[maxdex]];
						float dsTop = sMid - sTop;
						float dsLong = sBot - sTop;
						// Per-pixel s step, by the same long-edge formula as u and v.
						int sStep = (int) ((midFrac * dsLong - dsTop) / midWidth);
						boolean longRight;
						float dxBot, dyBot, slopeBot;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								sleftadd = dsTop / dyTop;
								uleftadd = duTop / dyTop;
								vleftadd = dvTop / dyTop;
								zleftadd = dzTop / dyTop;
								sleft = yOff * sleftadd + sTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_atgt(slopeTop, slopeLong, sStep, uStep, vStep, zStep, startY, midLine, lightTable);
								else
									drawsegment_atg(slopeTop, slopeLong, sStep, uStep, vStep, zStep, startY, midLine, lightTable);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								sleftadd = dsLong / dyLong;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = yOff * sleftadd + sTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_atgt(slopeLong, slopeTop, sStep, uStep, vStep, zStep, startY, midLine, lightTable);
								else
									drawsegment_atg(slopeLong, slopeTop, sStep, uStep, vStep, zStep, startY, midLine, lightTable);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
						} else {
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								sleftadd = dsLong / dyLong;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = (midLine - topY) * sleftadd + sTop;
								uleft = (midLine - topY) * uleftadd + uTop;
								vleft = (midLine - topY) * vleftadd + vTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						float yOffMid = midLine - midY;
						if (longRight) {
							float dsBot = sBot - sMid;
							float duBot = uBot - uMid;
							float dvBot = vBot - vMid;
							float dzBot = zBot - zMid;
							sleftadd = dsBot / dyBot;
							uleftadd = duBot / dyBot;
							vleftadd = dvBot / dyBot;
							zleftadd = dzBot / dyBot;
							sleft = yOffMid * sleftadd + sMid;
							uleft = yOffMid * uleftadd + uMid;
							vleft = yOffMid * vleftadd + vMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_atgt(slopeBot, slopeLong, sStep, uStep, vStep, zStep, midLine, endY, lightTable);
							else
								drawsegment_atg(slopeBot, slopeLong, sStep, uStep, vStep, zStep, midLine, endY, lightTable);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_atgt(slopeLong, slopeBot, sStep, uStep, vStep, zStep, midLine, endY, lightTable);
							else
								drawsegment_atg(slopeLong, slopeBot, sStep, uStep, vStep, zStep, midLine, endY, lightTable);
						}
					} else {
						// For environment mapping, the corner's p_tmap offset plus 1 holds s and
						// plus 2 holds t.
						int topEnv = p_para[mindex];
						int midEnv = p_para[middex];
						int botEnv = p_para[maxdex];
						topEnv++;
						midEnv++;
						botEnv++;
						float sTop = p_tmap[topEnv++];
						float sMid = p_tmap[midEnv++];
						float sBot = p_tmap[botEnv++];
						float tTop = p_tmap[topEnv];
						float tMid = p_tmap[midEnv];
						float tBot = p_tmap[botEnv];
						float dsTop = sMid - sTop;
						float dsLong = sBot - sTop;
						float dtTop = tMid - tTop;
						float dtLong = tBot - tTop;
						int sStep = (int) ((midFrac * dsLong - dsTop) / midWidth);
						int tStep = (int) ((midFrac * dtLong - dtTop) / midWidth);
						// The envmap number is flag bits 22..29, matching the 256 envmap slots.
						envmap = envmaps[(flags & 0x3fc00000) >> 22];
						boolean longRight;
						float dxBot, dyBot, slopeBot;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								sleftadd = dsTop / dyTop;
								tleftadd = dtTop / dyTop;
								uleftadd = duTop / dyTop;
								vleftadd = dvTop / dyTop;
								zleftadd = dzTop / dyTop;
								sleft = yOff * sleftadd + sTop;
								tleft = yOff * tleftadd + tTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_atet(slopeTop, slopeLong, sStep, tStep, uStep, vStep, zStep, startY, midLine);
								else
									drawsegment_ate(slopeTop, slopeLong, sStep, tStep, uStep, vStep, zStep, startY, midLine);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								sleftadd = dsLong / dyLong;
								tleftadd = dtLong / dyLong;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = yOff * sleftadd + sTop;
								tleft = yOff * tleftadd + tTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_atet(slopeLong, slopeTop, sStep, tStep, uStep, vStep, zStep, startY, midLine);
								else
									drawsegment_ate(slopeLong, slopeTop, sStep, tStep, uStep, vStep, zStep, startY, midLine);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
						} else {
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							// Same lower-edge slope comparison as in the plain textured case
							// decides which side the long edge is on.
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								sleftadd = dsLong / dyLong;
								tleftadd = dtLong / dyLong;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = (midLine - topY) * sleftadd + sTop;
								tleft = (midLine - topY) * tleftadd + tTop;
								uleft = (midLine - topY) * uleftadd + uTop;
								vleft = (midLine - topY) * vleftadd + vTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						float yOffMid = midLine - midY;
						if (longRight) {
							float dsBot = sBot - sMid;
							float dtBot = tBot - tMid;
							float duBot = uBot - uMid;
							float dvBot = vBot - vMid;
							float dzBot = zBot - zMid;
							sleftadd = dsBot / dyBot;
							tleftadd = dtBot / dyBot;
							uleftadd = duBot / dyBot;
							vleftadd = dvBot / dyBot;
							zleftadd = dzBot / dyBot;
							sleft = yOffMid * sleftadd + sMid;
							tleft = yOffMid * tleftadd + tMid;
							uleft = yOffMid * uleftadd + uMid;
							vleft = yOffMid * vleftadd + vMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_atet(slopeBot, slopeLong, sStep, tStep, uStep, vStep, zStep, midLine, endY);
							else
								drawsegment_ate(slopeBot, slopeLong, sStep, tStep, uStep, vStep, zStep, midLine, endY);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_atet(slopeLong, slopeBot, sStep, tStep, uStep, vStep, zStep, midLine, endY);
							else
								drawsegment_ate(slopeLong, slopeBot, sStep, tStep, uStep, vStep, zStep, midLine, endY);
						}
					}
				} else {
					// Untextured polygons take one palette index, read as a float from
					// p_sext[polynum] and truncated.
					int col = (int) p_sext[polynum];
					if (shadeMode == 0) {
						boolean longRight;
						float dxBot, dyBot, slopeBot;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								// Only depth varies across an untextured, unshaded triangle, so
								// only the depth edge values are set up.
								zleftadd = dzTop / dyTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_act(slopeTop, slopeLong, zStep, startY, midLine, col);
								else
									drawsegment_ac(slopeTop, slopeLong, zStep, startY, midLine, col);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								zleftadd = dzLong / dyLong;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_act(slopeLong, slopeTop, zStep, startY, midLine, col);
								else
									drawsegment_ac(slopeLong, slopeTop, zStep, startY, midLine, col);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
						} else {
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								zleftadd = dzLong / dyLong;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						float yOffMid = midLine - midY;
						if (longRight) {
							zleftadd = (zBot - zMid) / dyBot;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_act(slopeBot, slopeLong, zStep, midLine, endY, col);
							else
								drawsegment_ac(slopeBot, slopeLong, zStep, midLine, endY, col);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_act(slopeLong, slopeBot, zStep, midLine, endY, col);
							else
								drawsegment_ac(slopeLong, slopeBot, zStep, midLine, endY, col);
						}
					} else if (shadeMode == 16) {
						sumeasurface surface = surfaces[p_para[polynum + 3]];
						int[] lightTable = light.preCalcI[surface.spc >> 6];
						// The offset moves into p_para's second block so p_para[mindex] gives the
						// top corner's p_tmap offset; textured branches already moved it when
						// reading v.
						mindex += 4;
						int shade = lightTable[(int) p_tmap[p_para[mindex]] >> 8];
						boolean longRight;
						float dxBot, dyBot, slopeBot;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								zleftadd = dzTop / dyTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_acft(slopeTop, slopeLong, zStep, startY, midLine, col, shade);
								else
									drawsegment_acf(slopeTop, slopeLong, zStep, startY, midLine, col, shade);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								zleftadd = dzLong / dyLong;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_acft(slopeLong, slopeTop, zStep, startY, midLine, col, shade);
								else
									drawsegment_acf(slopeLong, slopeTop, zStep, startY, midLine, col, shade);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
						} else {
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								zleftadd = dzLong / dyLong;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						float yOffMid = midLine - midY;
						if (longRight) {
							zleftadd = (zBot - zMid) / dyBot;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_acft(slopeBot, slopeLong, zStep, midLine, endY, col, shade);
							else
								drawsegment_acf(slopeBot, slopeLong, zStep, midLine, endY, col, shade);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_acft(slopeLong, slopeBot, zStep, midLine, endY, col, shade);
							else
								drawsegment_acf(slopeLong, slopeBot, zStep, midLine, endY, col, shade);
						}
					} else if (shadeMode == 32) {
						sumeasurface surface = surfaces[p_para[polynum + 3]];
						int[] lightTable = light.preCalcI[surface.spc >> 6];
						// All three corners move to the second block, because gouraud shading
						// needs each corner's shade coordinate.
						mindex += 4;
						middex += 4;
						maxdex += 4;
						float sTop = p_tmap[p_para[mindex]];
						float sMid = p_tmap[p_para[middex]];
						float sBot = p_tmap[p_para[maxdex]];
						float dsTop = sMid - sTop;
						float dsLong = sBot - sTop;
						// Per-pixel shade step across rows, by the long-edge formula.
						int sStep = (int) ((midFrac * dsLong - dsTop) / midWidth);
						boolean longRight;
						float dyBot, slopeBot, yOffMid;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								sleftadd = dsTop / dyTop;
								zleftadd = dzTop / dyTop;
								sleft = yOff * sleftadd + sTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_acgt(slopeTop, slopeLong, sStep, zStep, startY, midLine, col, lightTable);
								else
									drawsegment_acg(slopeTop, slopeLong, sStep, zStep, startY, midLine, col, lightTable);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								sleftadd = dsLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = yOff * sleftadd + sTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_acgt(slopeLong, slopeTop, sStep, zStep, startY, midLine, col, lightTable);
								else
									drawsegment_acg(slopeLong, slopeTop, sStep, zStep, startY, midLine, col, lightTable);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							float dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							yOffMid = midLine - midY;
						} else {
							float dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							yOffMid = midLine - midY;
							if (slopeLong < slopeBot) {
								// Places the right x on the long edge at midLine: topX 10,
								// slopeLong 0.5, topY 2.5 and midLine 7 give 4.5*0.5 + 10 = 12.25.
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								// The long edge is on the left and no upper-half filler has run,
								// so its running s and depth are set here before the lower half is
								// drawn.
								sleftadd = dsLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = (midLine - topY) * sleftadd + sTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						if (longRight) {
							float dsBot = sBot - sMid;
							float dzBot = zBot - zMid;
							sleftadd = dsBot / dyBot;
							zleftadd = dzBot / dyBot;
							sleft = yOffMid * sleftadd + sMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_acgt(slopeBot, slopeLong, sStep, zStep, midLine, endY, col, lightTable);
							else
								drawsegment_acg(slopeBot, slopeLong, sStep, zStep, midLine, endY, col, lightTable);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_acgt(slopeLong, slopeBot, sStep, zStep, midLine, endY, col, lightTable);
							else
								drawsegment_acg(slopeLong, slopeBot, sStep, zStep, midLine, endY, col, lightTable);
						}
					} else {
						// Environment-mapped, untextured: all three corners move to the second
						// block to reach their s and t.
						mindex += 4;
						middex += 4;
						maxdex += 4;
						int topEnv = p_para[mindex];
						int midEnv = p_para[middex];
						int botEnv = p_para[maxdex];
						topEnv++;
						midEnv++;
						botEnv++;
						float sTop = p_tmap[topEnv++];
						float sMid = p_tmap[midEnv++];
						float sBot = p_tmap[botEnv++];
						float tTop = p_tmap[topEnv];
						float tMid = p_tmap[midEnv];
						float tBot = p_tmap[botEnv];
						float dsTop = sMid - sTop;
						float dsLong = sBot - sTop;
						float dtTop = tMid - tTop;
						float dtLong = tBot - tTop;
						int sStep = (int) ((midFrac * dsLong - dsTop) / midWidth);
						int tStep = (int) ((midFrac * dtLong - dtTop) / midWidth);
						envmap = envmaps[(flags & 0x3fc00000) >> 22];
						boolean longRight;
						float dxBot, dyBot, slopeBot;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								sleftadd = dsTop / dyTop;
								tleftadd = dtTop / dyTop;
								zleftadd = dzTop / dyTop;
								sleft = yOff * sleftadd + sTop;
								tleft = yOff * tleftadd + tTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_acet(slopeTop, slopeLong, sStep, tStep, zStep, startY, midLine, col);
								else
									drawsegment_ace(slopeTop, slopeLong, sStep, tStep, zStep, startY, midLine, col);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								sleftadd = dsLong / dyLong;
								tleftadd = dtLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = yOff * sleftadd + sTop;
								tleft = yOff * tleftadd + tTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_acet(slopeLong, slopeTop, sStep, tStep, zStep, startY, midLine, col);
								else
									drawsegment_ace(slopeLong, slopeTop, sStep, tStep, zStep, startY, midLine, col);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
						} else {
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								sleftadd = dsLong / dyLong;
								tleftadd = dtLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = (midLine - topY) * sleftadd + sTop;
								tleft = (midLine - topY) * tleftadd + tTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						float yOffMid = midLine - midY;
						if (longRight) {
							float dsBot = sBot - sMid;
							float dtBot = tBot - tMid;
							float dzBot = zBot - zMid;
							sleftadd = dsBot / dyBot;
							tleftadd = dtBot / dyBot;
							zleftadd = dzBot / dyBot;
							sleft = yOffMid * sleftadd + sMid;
							tleft = yOffMid * tleftadd + tMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_acet(slopeBot, slopeLong, sStep, tStep, zStep, midLine, endY, col);
							else
								drawsegment_ace(slopeBot, slopeLong, sStep, tStep, zStep, midLine, endY, col);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_acet(slopeLong, slopeBot, sStep, tStep, zStep, midLine, endY, col);
							else
								drawsegment_ace(slopeLong, slopeBot, sStep, tStep, zStep, midLine, endY, col);
						}
					}
				}
			} else {
				// perspective correct: interpolate 1/z and value/z
				float zTop = 1.0F / topZ;
				float zMid = 1.0F / midZ;
				float zBot = 1.0F / botZ;
				float dzTop = zMid - zTop;
				float dzLong = zBot - zTop;
				// Per-pixel change of 1/depth across a row, by the long-edge formula; stored in a
				// field because the perspective fillers take no step arguments.
				polyzadd = (midFrac * dzLong - dzTop) / midWidth;
				if (textured) {
					// Every value is multiplied by 1/depth here and divided back inside the
					// filler.
					float uTop = p_sext[mindex] * zTop;
					mindex += 4;
					float vTop = p_sext[mindex] * zTop;
					float uMid = p_sext[middex] * zMid;
					middex += 4;
					float vMid = p_sext[middex] * zMid;
					float uBot = p_sext[maxdex] * zBot;
					maxdex += 4;
					float vBot = p_sext[maxdex] * zBot;
					float duTop = uMid - uTop;
					float dvTop = vMid - vTop;
					float duLong = uBot - uTop;
					float dvLong = vBot - vTop;
					polyuadd = (midFrac * duLong - duTop) / midWidth;
					polyvadd = (midFrac * dvLong - dvTop) / midWidth;
					// Same texture number decoding as the affine path.
					texture = textures[(flags & 0x3ff000) >> 12];
					// Plain perspective texture with no shading.
					if (shadeMode == 0) {
						boolean longRight;
						float dyBot, slopeBot, yOffMid;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							// Same side test as the affine path; the left values here are u/z, v/z
							// and 1/depth.
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								uleftadd = duTop / dyTop;
								vleftadd = dvTop / dyTop;
								zleftadd = dzTop / dyTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_ptt(slopeTop, slopeLong, startY, midLine);
								else
									drawsegment_pt(slopeTop, slopeLong, startY, midLine);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_ptt(slopeLong, slopeTop, startY, midLine);
								else
									drawsegment_pt(slopeLong, slopeTop, startY, midLine);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							float dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							yOffMid = midLine - midY;
						} else {
							float dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							yOffMid = midLine - midY;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								// The long edge is on the left and no upper half has run, so its
								// running values are set here before the lower half is drawn.
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								uleft = (midLine - topY) * uleftadd + uTop;
								vleft = (midLine - topY) * vleftadd + vTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						if (longRight) {
							float duBot = uBot - uMid;
							float dvBot = vBot - vMid;
							float dzBot = zBot - zMid;
							uleftadd = duBot / dyBot;
							vleftadd = dvBot / dyBot;
							zleftadd = dzBot / dyBot;
							uleft = yOffMid * uleftadd + uMid;
							vleft = yOffMid * vleftadd + vMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_ptt(slopeBot, slopeLong, midLine, endY);
							else
								drawsegment_pt(slopeBot, slopeLong, midLine, endY);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_ptt(slopeLong, slopeBot, midLine, endY);
							else
								drawsegment_pt(slopeLong, slopeBot, midLine, endY);
						}
					} else if (shadeMode == 16) {
						// The flat shade is read through p_tmap without dividing by depth, since
						// it is one constant for the triangle.
						sumeasurface surface = surfaces[p_para[polynum + 3]];
						int shade = light.preCalcI[surface.spc >> 6][(int) p_tmap[p_para[mindex]] >> 8];
						boolean longRight;
						float dxBot, dyBot, slopeBot;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								uleftadd = duTop / dyTop;
								vleftadd = dvTop / dyTop;
								zleftadd = dzTop / dyTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_ptft(slopeTop, slopeLong, startY, midLine, shade);
								else
									drawsegment_ptf(slopeTop, slopeLong, startY, midLine, shade);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_ptft(slopeLong, slopeTop, startY, midLine, shade);
								else
									drawsegment_ptf(slopeLong, slopeTop, startY, midLine, shade);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
						} else {
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								uleft = (midLine - topY) * uleftadd + uTop;
								vleft = (midLine - topY) * vleftadd + vTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						float yOffMid = midLine - midY;
						if (longRight) {
							float duBot = uBot - uMid;
							float dvBot = vBot - vMid;
							float dzBot = zBot - zMid;
							uleftadd = duBot / dyBot;
							vleftadd = dvBot / dyBot;
							zleftadd = dzBot / dyBot;
							uleft = yOffMid * uleftadd + uMid;
							vleft = yOffMid * vleftadd + vMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_ptft(slopeBot, slopeLong, midLine, endY, shade);
							else
								drawsegment_ptf(slopeBot, slopeLong, midLine, endY, shade);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_ptft(slopeLong, slopeBot, midLine, endY, shade);
							else
								drawsegment_ptf(slopeLong, slopeBot, midLine, endY, shade);
						}
					} else if (shadeMode == 32) {
						sumeasurface surface = surfaces[p_para[polynum + 3]];
						int[] lightTable = light.preCalcI[surface.spc >> 6];
						// The shade coordinate is divided by depth like u and v, so it bends with
						// perspective across the triangle.
						float sTop = p_tmap[p_para[mindex]] * zTop;
						float sMid = p_tmap[p_para[middex]] * zMid;
						float sBot = p_tmap[p_para[maxdex]] * zBot;
						float dsTop = sMid - sTop;
						float dsLong = sBot - sTop;
						polysadd = (midFrac * dsLong - dsTop) / midWidth;
						boolean longRight;
						float dxBot, dyBot, slopeBot;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								sleftadd = dsTop / dyTop;
								uleftadd = duTop / dyTop;
								vleftadd = dvTop / dyTop;
								zleftadd = dzTop / dyTop;
								sleft = yOff * sleftadd + sTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_ptgt(slopeTop, slopeLong, startY, midLine, lightTable);
								else
									drawsegment_ptg(slopeTop, slopeLong, startY, midLine, lightTable);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								sleftadd = dsLong / dyLong;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = yOff * sleftadd + sTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_ptgt(slopeLong, slopeTop, startY, midLine, lightTable);
								else
									drawsegment_ptg(slopeLong, slopeTop, startY, midLine, lightTable);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
						} else {
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								sleftadd = dsLong / dyLong;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = (midLine - topY) * sleftadd + sTop;
								uleft = (midLine - topY) * uleftadd + uTop;
								vleft = (midLine - topY) * vleftadd + vTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						float yOffMid = midLine - midY;
						if (longRight) {
							float dsBot = sBot - sMid;
							float duBot = uBot - uMid;
							float dvBot = vBot - vMid;
							float dzBot = zBot - zMid;
							sleftadd = dsBot / dyBot;
							uleftadd = duBot / dyBot;
							vleftadd = dvBot / dyBot;
							zleftadd = dzBot / dyBot;
							sleft = yOffMid * sleftadd + sMid;
							uleft = yOffMid * uleftadd + uMid;
							vleft = yOffMid * vleftadd + vMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_ptgt(slopeBot, slopeLong, midLine, endY, lightTable);
							else
								drawsegment_ptg(slopeBot, slopeLong, midLine, endY, lightTable);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_ptgt(slopeLong, slopeBot, midLine, endY, lightTable);
							else
								drawsegment_ptg(slopeLong, slopeBot, midLine, endY, lightTable);
						}
					} else {
						// s and t of each corner are divided by depth before their gradients are
						// taken.
						int topEnv = p_para[mindex];
						int midEnv = p_para[middex];
						int botEnv = p_para[maxdex];
						topEnv++;
						midEnv++;
						botEnv++;
						float sTop = p_tmap[topEnv++] * zTop;
						float sMid = p_tmap[midEnv++] * zMid;
						float sBot = p_tmap[botEnv++] * zBot;
						float tTop = p_tmap[topEnv] * zTop;
						float tMid = p_tmap[midEnv] * zMid;
						float tBot = p_tmap[botEnv] * zBot;
						float dsTop = sMid - sTop;
						float dsLong = sBot - sTop;
						float dtTop = tMid - tTop;
						float dtLong = tBot - tTop;
						polysadd = (midFrac * dsLong - dsTop) / midWidth;
						polytadd = (midFrac * dtLong - dtTop) / midWidth;
						// Envmap chosen from flag bits 22..29 before any filler runs.
						envmap = envmaps[(flags & 0x3fc00000) >> 22];
						boolean longRight;
						float dxBot, dyBot, slopeBot;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								sleftadd = dsTop / dyTop;
								tleftadd = dtTop / dyTop;
								uleftadd = duTop / dyTop;
								vleftadd = dvTop / dyTop;
								zleftadd = dzTop / dyTop;
								sleft = yOff * sleftadd + sTop;
								tleft = yOff * tleftadd + tTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_ptet(slopeTop, slopeLong, startY, midLine);
								else
									drawsegment_pte(slopeTop, slopeLong, startY, midLine);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								sleftadd = dsLong / dyLong;
								tleftadd = dtLong / dyLong;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = yOff * sleftadd + sTop;
								tleft = yOff * tleftadd + tTop;
								uleft = yOff * uleftadd + uTop;
								vleft = yOff * vleftadd + vTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_ptet(slopeLong, slopeTop, startY, midLine);
								else
									drawsegment_pte(slopeLong, slopeTop, startY, midLine);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
						} else {
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								sleftadd = dsLong / dyLong;
								tleftadd = dtLong / dyLong;
								uleftadd = duLong / dyLong;
								vleftadd = dvLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = (midLine - topY) * sleftadd + sTop;
								tleft = (midLine - topY) * tleftadd + tTop;
								uleft = (midLine - topY) * uleftadd + uTop;
								vleft = (midLine - topY) * vleftadd + vTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						float yOffMid = midLine - midY;
						if (longRight) {
							float dsBot = sBot - sMid;
							float dtBot = tBot - tMid;
							float duBot = uBot - uMid;
							float dvBot = vBot - vMid;
							float dzBot = zBot - zMid;
							sleftadd = dsBot / dyBot;
							tleftadd = dtBot / dyBot;
							uleftadd = duBot / dyBot;
							vleftadd = dvBot / dyBot;
							zleftadd = dzBot / dyBot;
							sleft = yOffMid * sleftadd + sMid;
							tleft = yOffMid * tleftadd + tMid;
							uleft = yOffMid * uleftadd + uMid;
							vleft = yOffMid * vleftadd + vMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_ptet(slopeBot, slopeLong, midLine, endY);
							else
								drawsegment_pte(slopeBot, slopeLong, midLine, endY);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_ptet(slopeLong, slopeBot, midLine, endY);
							else
								drawsegment_pte(slopeLong, slopeBot, midLine, endY);
						}
					}
				} else {
					// Palette index for the whole untextured triangle.
					int col = (int) p_sext[polynum];
					if (shadeMode == 0) {
						boolean longRight;
						float dyBot, slopeBot, yOffMid;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								zleftadd = dzTop / dyTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_pct(slopeTop, slopeLong, startY, midLine, col);
								else
									drawsegment_pc(slopeTop, slopeLong, startY, midLine, col);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								zleftadd = dzLong / dyLong;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_pct(slopeLong, slopeTop, startY, midLine, col);
								else
									drawsegment_pc(slopeLong, slopeTop, startY, midLine, col);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							float dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							yOffMid = midLine - midY;
						} else {
							float dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							yOffMid = midLine - midY;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								// No upper half ran, so the left depth along the long edge is
								// started here.
								zleftadd = dzLong / dyLong;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						if (longRight) {
							zleftadd = (zBot - zMid) / dyBot;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_pct(slopeBot, slopeLong, midLine, endY, col);
							else
								drawsegment_pc(slopeBot, slopeLong, midLine, endY, col);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_pct(slopeLong, slopeBot, midLine, endY, col);
							else
								drawsegment_pc(slopeLong, slopeBot, midLine, endY, col);
						}
					} else if (shadeMode == 16) {
						// Only the top corner's shade is needed, so only mindex moves into the
						// second block.
						mindex += 4;
						sumeasurface surface = surfaces[p_para[polynum + 3]];
						int shade = light.preCalcI[surface.spc >> 6][(int) p_tmap[p_para[mindex]] >> 8];
						boolean longRight;
						float dyBot, slopeBot, yOffMid;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								zleftadd = dzTop / dyTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_pcft(slopeTop, slopeLong, startY, midLine, col, shade);
								else
									drawsegment_pcf(slopeTop, slopeLong, startY, midLine, col, shade);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								zleftadd = dzLong / dyLong;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_pcft(slopeLong, slopeTop, startY, midLine, col, shade);
								else
									drawsegment_pcf(slopeLong, slopeTop, startY, midLine, col, shade);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							float dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							yOffMid = midLine - midY;
						} else {
							float dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							yOffMid = midLine - midY;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								zleftadd = dzLong / dyLong;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						if (longRight) {
							zleftadd = (zBot - zMid) / dyBot;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_pcft(slopeBot, slopeLong, midLine, endY, col, shade);
							else
								drawsegment_pcf(slopeBot, slopeLong, midLine, endY, col, shade);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_pcft(slopeLong, slopeBot, midLine, endY, col, shade);
							else
								drawsegment_pcf(slopeLong, slopeBot, midLine, endY, col, shade);
						}
					} else if (shadeMode == 32) {
						// All three corners move to the second block to reach each corner's shade
						// coordinate.
						mindex += 4;
						middex += 4;
						maxdex += 4;
						sumeasurface surface = surfaces[p_para[polynum + 3]];
						int[] lightTable = light.preCalcI[surface.spc >> 6];
						float sTop = p_tmap[p_para[mindex]] * zTop;
						float sMid = p_tmap[p_para[middex]] * zMid;
						float sBot = p_tmap[p_para[maxdex]] * zBot;
						float dsTop = sMid - sTop;
						float dsLong = sBot - sTop;
						polysadd = (midFrac * dsLong - dsTop) / midWidth;
						boolean longRight;
						float dyBot, slopeBot, yOffMid;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								sleftadd = dsTop / dyTop;
								zleftadd = dzTop / dyTop;
								sleft = yOff * sleftadd + sTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_pcgt(slopeTop, slopeLong, startY, midLine, col, lightTable);
								else
									drawsegment_pcg(slopeTop, slopeLong, startY, midLine, col, lightTable);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								sleftadd = dsLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = yOff * sleftadd + sTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_pcgt(slopeLong, slopeTop, startY, midLine, col, lightTable);
								else
									drawsegment_pcg(slopeLong, slopeTop, startY, midLine, col, lightTable);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							float dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							yOffMid = midLine - midY;
						} else {
							float dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							yOffMid = midLine - midY;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								sleftadd = dsLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = (midLine - topY) * sleftadd + sTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						if (longRight) {
							float dsBot = sBot - sMid;
							float dzBot = zBot - zMid;
							sleftadd = dsBot / dyBot;
							zleftadd = dzBot / dyBot;
							sleft = yOffMid * sleftadd + sMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_pcgt(slopeBot, slopeLong, midLine, endY, col, lightTable);
							else
								drawsegment_pcg(slopeBot, slopeLong, midLine, endY, col, lightTable);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_pcgt(slopeLong, slopeBot, midLine, endY, col, lightTable);
							else
								drawsegment_pcg(slopeLong, slopeBot, midLine, endY, col, lightTable);
						}
					} else {
						// Moves all three offsets into p_para's second block, where each corner's
						// p_tmap offset is.
						mindex += 4;
						middex += 4;
						maxdex += 4;
						int topEnv = p_para[mindex];
						int midEnv = p_para[middex];
						int botEnv = p_para[maxdex];
						topEnv++;
						midEnv++;
						botEnv++;
						float sTop = p_tmap[topEnv++] * zTop;
						float sMid = p_tmap[midEnv++] * zMid;
						float sBot = p_tmap[botEnv++] * zBot;
						float tTop = p_tmap[topEnv] * zTop;
						float tMid = p_tmap[midEnv] * zMid;
						float tBot = p_tmap[botEnv] * zBot;
						float dsTop = sMid - sTop;
						float dsLong = sBot - sTop;
						float dtTop = tMid - tTop;
						float dtLong = tBot - tTop;
						polysadd = (midFrac * dsLong - dsTop) / midWidth;
						polytadd = (midFrac * dtLong - dtTop) / midWidth;
						// Envmap selection matches the other environment branches.
						envmap = envmaps[(flags & 0x3fc00000) >> 22];
						boolean longRight;
						float dxBot, dyBot, slopeBot;
						if (midLine > startY) {
							float yOff = startY - topY;
							float slopeTop = (midX - topX) / dyTop;
							if (slopeLong > slopeTop) {
								xleft = topX + yOff * slopeTop;
								xrght = topX + yOff * slopeLong;
								sleftadd = dsTop / dyTop;
								tleftadd = dtTop / dyTop;
								zleftadd = dzTop / dyTop;
								sleft = yOff * sleftadd + sTop;
								tleft = yOff * tleftadd + tTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_pcet(slopeTop, slopeLong, startY, midLine, col);
								else
									drawsegment_pce(slopeTop, slopeLong, startY, midLine, col);
								longRight = true;
							} else {
								xleft = topX + yOff * slopeLong;
								xrght = topX + yOff * slopeTop;
								sleftadd = dsLong / dyLong;
								tleftadd = dtLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = yOff * sleftadd + sTop;
								tleft = yOff * tleftadd + tTop;
								zleft = yOff * zleftadd + zTop;
								if (transparent)
									drawsegment_pcet(slopeLong, slopeTop, startY, midLine, col);
								else
									drawsegment_pce(slopeLong, slopeTop, startY, midLine, col);
								longRight = false;
							}
							if (endY == midLine)
								continue;
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
						} else {
							dxBot = botX - midX;
							dyBot = botY - midY;
							slopeBot = dxBot / dyBot;
							if (slopeLong < slopeBot) {
								xrght = (midLine - topY) * slopeLong + topX;
								longRight = true;
							} else {
								sleftadd = dsLong / dyLong;
								tleftadd = dtLong / dyLong;
								zleftadd = dzLong / dyLong;
								sleft = (midLine - topY) * sleftadd + sTop;
								tleft = (midLine - topY) * tleftadd + tTop;
								zleft = (midLine - topY) * zleftadd + zTop;
								xleft = (midLine - topY) * slopeLong + topX;
								longRight = false;
							}
						}
						float yOffMid = midLine - midY;
						if (longRight) {
							float dsBot = sBot - sMid;
							float dtBot = tBot - tMid;
							float dzBot = zBot - zMid;
							sleftadd = dsBot / dyBot;
							tleftadd = dtBot / dyBot;
							zleftadd = dzBot / dyBot;
							sleft = yOffMid * sleftadd + sMid;
							tleft = yOffMid * tleftadd + tMid;
							zleft = yOffMid * zleftadd + zMid;
							xleft = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_pcet(slopeBot, slopeLong, midLine, endY, col);
							else
								drawsegment_pce(slopeBot, slopeLong, midLine, endY, col);
						} else {
							xrght = yOffMid * slopeBot + midX;
							if (transparent)
								drawsegment_pcet(slopeLong, slopeBot, midLine, endY, col);
							else
								drawsegment_pce(slopeLong, slopeBot, midLine, endY, col);
						}
					}
				}
			}
		}
	}

	// affine scanline fillers: values step linearly across the span

	private void drawsegment_ac(float leftStep, float rightStep, int zadd,
			int y0, int y1, int col) {
		// Fills rows y0 to y1-1 with one palette index, testing and writing depth. leftStep and
		// rightStep are the edges' x change per row; zadd is the integer depth change per pixel.
		// Reads and advances the shared xleft, xrght and zleft.
		float zstep = zadd;
		// Row offsets are kept premultiplied by xsize, so the loop ends once line reaches
		// y1*xsize.
		int line = y0 * xsize;
		int end = y1 * xsize;
		byte charge = (byte) col;
		while (line < end) {
			// Pixels run from the truncated left x plus 1 to the truncated right x: xleft 2.3 and
			// xrght 7.8 give pixels 3 to 7. An empty or reversed span draws nothing.
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			// Prestep from the exact left edge to the first pixel, here 3 - 2.3 = 0.7 pixels of
			// depth change.
			int zzz = (int) (zstep * (x0 - xleft) + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				// A strict less-than keeps the earlier pixel when two surfaces meet at exactly the
				// same depth.
				if (zzz < zbuffer[pos]) {
					zbuffer[pos] = zzz;
					color[pos] = charge;
				}
				zzz += zadd;
			}
			// Moves to the next row and advances both edges and the left depth by one row.
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			zleft += zleftadd;
		}
	}

	private void drawsegment_act(float leftStep, float rightStep, int zadd,
			int y0, int y1, int col) {
		// Additive version of the flat-color fill: it tests depth but never writes it, so anything
		// drawn later that lies behind still replaces the blended pixel.
		float zstep = zadd;
		int line = y0 * xsize;
		int end = y1 * xsize;
		// The source color goes into the high byte and the destination index into the low byte of
		// the blend_a index.
		int charge = col << 8;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			int zzz = (int) (zstep * (x0 - xleft) + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					color[pos] = blend_a[color[pos] & 0xff | charge];
				}
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			zleft += zleftadd;
		}
	}

	private void drawsegment_acf(float leftStep, float rightStep, int zadd,
			int y0, int y1, int col, int shade) {
		// Flat-shaded single color: the shaded color is the same for every pixel, so it is looked
		// up once before the loop.
		float zstep = zadd;
		int line = y0 * xsize;
		int end = y1 * xsize;
		byte charge = blend_o[shade | col];
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			int zzz = (int) (zstep * (x0 - xleft) + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					zbuffer[pos] = zzz;
					color[pos] = charge;
				}
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			zleft += zleftadd;
		}
	}

	private void drawsegment_acft(float leftStep, float rightStep, int zadd,
			int y0, int y1, int col, int shade) {
		// Transparent flat-shaded fill; the shaded color is fetched pre-shifted from blend_oi so
		// each pixel needs only one blend_a lookup.
		float zstep = zadd;
		int line = y0 * xsize;
		int end = y1 * xsize;
		int charge = blend_oi[shade | col];
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			int zzz = (int) (zstep * (x0 - xleft) + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					color[pos] = blend_a[color[pos] & 0xff | charge];
				}
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			zleft += zleftadd;
		}
	}

	private void drawsegment_acg(float leftStep, float rightStep, int sadd,
			int zadd, int y0, int y1, int col, int[] light) {
		// Gouraud fill of one color. s arrives as an 8.8 value, and sfix keeps it shifted left 16,
		// so the top byte is the light-table index: s = 0x9A40 gives sfix >>> 24 = 0x9A, which is
		// 154.
		float sstep = sadd;
		float zstep = zadd;
		int saddx = sadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int sfix = (int) (sstep * dx + sleft) << 16;
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					zbuffer[pos] = zzz;
					// Light entries are already shifted shades, so adding the palette index gives
					// the blend_o index; col must stay in 0..255.
					color[pos] = blend_o[col + light[sfix >>> 24]];
				}
				sfix += saddx;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_acgt(float leftStep, float rightStep, int sadd,
			int zadd, int y0, int y1, int col, int[] light) {
		// Transparent gouraud fill: shade first through blend_oi, then add to the destination
		// through blend_a, without writing depth.
		float sstep = sadd;
		float zstep = zadd;
		int saddx = sadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int sfix = (int) (sstep * dx + sleft) << 16;
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					color[pos] = blend_a[color[pos] & 0xff | blend_oi[col + light[sfix >>> 24]]];
				}
				sfix += saddx;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_ace(float leftStep, float rightStep, int sadd,
			int tadd, int zadd, int y0, int y1, int col) {
		// Environment-mapped single color. t is kept unshifted, so tfix & 0xff00 is (t >> 8)*256,
		// the envmap row; s's top byte is the column. Both wrap at 256.
		float sstep = sadd;
		float tstep = tadd;
		float zstep = zadd;
		int saddx = sadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int sfix = (int) (sstep * dx + sleft) << 16;
			int tfix = (int) (tstep * dx + tleft);
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					zbuffer[pos] = zzz;
					// The envmap entry is a shifted shade, so it combines with the palette index
					// to give a blend_o index.
					color[pos] = blend_o[col + envmap[(tfix & 0xff00) + (sfix >>> 24)]];
				}
				sfix += saddx;
				tfix += tadd;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			tleft += tleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_acet(float leftStep, float rightStep, int sadd,
			int tadd, int zadd, int y0, int y1, int col) {
		// Transparent environment-mapped color fill; depth is tested but never written.
		float sstep = sadd;
		float tstep = tadd;
		float zstep = zadd;
		int saddx = sadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int sfix = (int) (sstep * dx + sleft) << 16;
			int tfix = (int) (tstep * dx + tleft);
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					color[pos] = blend_a[color[pos] & 0xff
							| blend_oi[col + envmap[(tfix & 0xff00) + (sfix >>> 24)]]];
				}
				sfix += saddx;
				tfix += tadd;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			tleft += tleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_at(float leftStep, float rightStep, int uadd,
			int vadd, int zadd, int y0, int y1) {
		// Affine texture fill. u and v are 8.8 texel coordinates: u = 0x1280 gives ufix >>> 24 =
		// 18, and v = 0x0540 gives v & 0xff00 = 1280, row 5, so texel 1298. Both wrap within the
		// 256x256 atlas.
		float ustep = uadd;
		float vstep = vadd;
		float zstep = zadd;
		// The per-pixel u step is shifted the same 16 bits as ufix, so whole-texel overflow past
		// 255 drops off the top of the int.
		int uaddx = uadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int ufix = (int) (ustep * dx + uleft) << 16;
			int vfix = (int) (vstep * dx + vleft);
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					zbuffer[pos] = zzz;
					// Texture entries are ints in 0..255, so the cast loses nothing.
					color[pos] = (byte) texture[(vfix & 0xff00) + (ufix >>> 24)];
				}
				ufix += uaddx;
				vfix += vadd;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_att(float leftStep, float rightStep, int uadd,
			int vadd, int zadd, int y0, int y1) {
		// Transparent texture fill; depth is only tested.
		float ustep = uadd;
		float vstep = vadd;
		float zstep = zadd;
		int uaddx = uadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int ufix = (int) (ustep * dx + uleft) << 16;
			int vfix = (int) (vstep * dx + vleft);
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					// Texel in the high byte and destination in the low byte; blend_a is
					// symmetric, so the order does not change the result.
					color[pos] = blend_a[color[pos] & 0xff | texture[(vfix & 0xff00) + (ufix >>> 24)] << 8];
				}
				ufix += uaddx;
				vfix += vadd;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_atf(float leftStep, float rightStep, int uadd,
			int vadd, int zadd, int y0, int y1, int shade) {
		// Flat-shaded texture: the constant shade is added to each texel index to look up blend_o.
		float ustep = uadd;
		float vstep = vadd;
		float zstep = zadd;
		int uaddx = uadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int ufix = (int) (ustep * dx + uleft) << 16;
			int vfix = (int) (vstep * dx + vleft);
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					zbuffer[pos] = zzz;
					// texel + shade forms the [shade<<8 | color] index because the shade is
					// already shifted.
					color[pos] = blend_o[texture[(vfix & 0xff00) + (ufix >>> 24)] + shade];
				}
				ufix += uaddx;
				vfix += vadd;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_atft(float leftStep, float rightStep, int uadd,
			int vadd, int zadd, int y0, int y1, int shade) {
		// Transparent flat-shaded texture: shaded texel through blend_oi, then additive blend with
		// the destination.
		float ustep = uadd;
		float vstep = vadd;
		float zstep = zadd;
		int uaddx = uadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int ufix = (int) (ustep * dx + uleft) << 16;
			int vfix = (int) (vstep * dx + vleft);
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					color[pos] = blend_a[color[pos] & 0xff
							| blend_oi[texture[(vfix & 0xff00) + (ufix >>> 24)] + shade]];
				}
				ufix += uaddx;
				vfix += vadd;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_atg(float leftStep, float rightStep, int sadd,
			int uadd, int vadd, int zadd, int y0, int y1, int[] light) {
		// Gouraud-shaded texture: s picks a light-table entry per pixel, u and v pick the texel,
		// both in the same 16-bit fixed form.
		float sstep = sadd;
		float ustep = uadd;
		float vstep = vadd;
		float zstep = zadd;
		int uaddx = uadd << 16;
		int saddx = sadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int sfix = (int) (sstep * dx + sleft) << 16;
			int ufix = (int) (ustep * dx + uleft) << 16;
			int vfix = (int) (vstep * dx + vleft);
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					zbuffer[pos] = zzz;
					// The light entry supplies the shade byte, and the texel supplies the color
					// byte.
					color[pos] = blend_o[texture[(vfix & 0xff00) + (ufix >>> 24)] + light[sfix >>> 24]];
				}
				sfix += saddx;
				ufix += uaddx;
				vfix += vadd;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_atgt(float leftStep, float rightStep, int sadd,
			int uadd, int vadd, int zadd, int y0, int y1, int[] light) {
		// Transparent gouraud-shaded texture; depth is tested, never written.
		float sstep = sadd;
		float ustep = uadd;
		float vstep = vadd;
		float zstep = zadd;
		int uaddx = uadd << 16;
		int saddx = sadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int sfix = (int) (sstep * dx + sleft) << 16;
			int ufix = (int) (ustep * dx + uleft) << 16;
			int vfix = (int) (vstep * dx + vleft);
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					color[pos] = blend_a[color[pos] & 0xff
							| blend_oi[texture[(vfix & 0xff00) + (ufix >>> 24)] + light[sfix >>> 24]]];
				}
				sfix += saddx;
				ufix += uaddx;
				vfix += vadd;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_ate(float leftStep, float rightStep, int sadd,
			int tadd, int uadd, int vadd, int zadd, int y0, int y1) {
		// Texture shaded by an environment map: the envmap shade at (s, t) replaces the light
		// table.
		float sstep = sadd;
		float tstep = tadd;
		float ustep = uadd;
		float vstep = vadd;
		float zstep = zadd;
		int uaddx = uadd << 16;
		int saddx = sadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int sfix = (int) (sstep * dx + sleft) << 16;
			int ufix = (int) (ustep * dx + uleft) << 16;
			int tfix = (int) (tstep * dx + tleft);
			int vfix = (int) (vstep * dx + vleft);
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					zbuffer[pos] = zzz;
					// Texel index plus envmap shade gives the blend_o index.
					color[pos] = blend_o[texture[(vfix & 0xff00) + (ufix >>> 24)]
							+ envmap[(tfix & 0xff00) + (sfix >>> 24)]];
				}
				sfix += saddx;
				tfix += tadd;
				ufix += uaddx;
				vfix += vadd;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			tleft += tleftadd;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_atet(float leftStep, float rightStep, int sadd,
			int tadd, int uadd, int vadd, int zadd, int y0, int y1) {
		// Transparent environment-shaded texture, blended additively with the destination.
		float sstep = sadd;
		float tstep = tadd;
		float ustep = uadd;
		float vstep = vadd;
		float zstep = zadd;
		int uaddx = uadd << 16;
		int saddx = sadd << 16;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			int sfix = (int) (sstep * dx + sleft) << 16;
			int ufix = (int) (ustep * dx + uleft) << 16;
			int tfix = (int) (tstep * dx + tleft);
			int vfix = (int) (vstep * dx + vleft);
			int zzz = (int) (zstep * dx + zleft);
			int stop = x1 + line;
			for (int pos = x0 + line; pos < stop; pos++) {
				if (zzz < zbuffer[pos]) {
					color[pos] = blend_a[color[pos] & 0xff
							| blend_oi[texture[(vfix & 0xff00) + (ufix >>> 24)]
									+ envmap[(tfix & 0xff00) + (sfix >>> 24)]]];
				}
				sfix += saddx;
				tfix += tadd;
				ufix += uaddx;
				vfix += vadd;
				zzz += zadd;
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			tleft += tleftadd;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	// perspective correct scanline fillers: exact values every 16 pixels,
	// linear interpolation in between

	private void drawsegment_pc(float leftStep, float rightStep, int y0,
			int y1, int col) {
		// Perspective flat-color fill: 1/depth is stepped per pixel, but exact depth is taken only
		// at each 16-pixel boundary and at the row's end, with integer steps between.
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		byte charge = (byte) col;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			// 1024/zinv is depth*1024, the same scale affine fillers store, so both kinds share
			// one depth buffer.
			int zzz = (int) (1024.0F / zinv);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int zadd;
				// A row of 40 pixels is split into spans of 16, 16 and a last span of 8.
				if (remaining > 16) {
					spanEnd = 16 + pos;
					zinv += zstep16;
					// The shift divides the 16-pixel change by 16, rounding toward negative
					// infinity.
					zadd = (int) (1024.0F / zinv - zzz) >> 4;
				} else {
					zinv += polyzadd * remaining;
					// The last span divides by its real pixel count; integer division rounds
					// toward zero here.
					zadd = (int) (1024.0F / zinv - zzz) / remaining;
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						zbuffer[pos] = zzz;
						color[pos] = charge;
					}
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			zleft += zleftadd;
		}
	}

	private void drawsegment_pct(float leftStep, float rightStep, int y0,
			int y1, int col) {
		// Perspective additive flat-color fill; depth is only tested.
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		int charge = col << 8;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			int zzz = (int) (1024.0F / zinv);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					zinv += zstep16;
					zadd = (int) (1024.0F / zinv - zzz) >> 4;
				} else {
					zinv += polyzadd * remaining;
					zadd = (int) (1024.0F / zinv - zzz) / remaining;
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						color[pos] = blend_a[color[pos] & 0xff | charge];
					}
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			zleft += zleftadd;
		}
	}

	private void drawsegment_pcf(float leftStep, float rightStep, int y0,
			int y1, int col, int shade) {
		// Perspective flat-shaded color, with the shaded color looked up once.
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		byte charge = blend_o[shade | col];
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			int zzz = (int) (1024.0F / zinv);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					zinv += zstep16;
					zadd = (int) (1024.0F / zinv - zzz) >> 4;
				} else {
					zinv += polyzadd * remaining;
					zadd = (int) (1024.0F / zinv - zzz) / remaining;
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						zbuffer[pos] = zzz;
						color[pos] = charge;
					}
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			zleft += zleftadd;
		}
	}

	private void drawsegment_pcft(float leftStep, float rightStep, int y0,
			int y1, int col, int shade) {
		// Perspective transparent flat-shaded color.
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		int charge = blend_oi[shade | col];
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			int zzz = (int) (1024.0F / zinv);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					zinv += zstep16;
					zadd = (int) (1024.0F / zinv - zzz) >> 4;
				} else {
					zinv += polyzadd * remaining;
					zadd = (int) (1024.0F / zinv - zzz) / remaining;
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						color[pos] = blend_a[color[pos] & 0xff | charge];
					}
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			zleft += zleftadd;
		}
	}

	private void drawsegment_pcg(float leftStep, float rightStep, int y0,
			int y1, int col, int[] light) {
		// Perspective gouraud color: s/depth is stepped with 1/depth, and s is recovered at each
		// span boundary by multiplying by depth.
		float sstep16 = polysadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float sz = polysadd * dx + sleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float s = sz * zrec;
			int sfix = (int) s << 16;
			int zzz = (int) (zrec * 1024.0F);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int sadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					float sPrev = s;
					sz += sstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					s = sz * zrecNext;
					// The 16-pixel change of s is truncated to whole units, then shifted by 12,
					// i.e. 16 left and 4 right. From 1000.0 to 1160.5 gives 160 << 12 = 655360 per
					// pixel, which is 10 << 16.
					sadd = (int) (s - sPrev) << 12;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					sz += polysadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					// In the last span the per-pixel change is truncated before the shift, so a
					// change under one unit of s per pixel gives a step of 0 there.
					sadd = (int) ((sz * zrecNext - s) * inv) << 16;
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						zbuffer[pos] = zzz;
						color[pos] = blend_o[col + light[sfix >>> 24]];
					}
					sfix += sadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_pcgt(float leftStep, float rightStep, int y0,
			int y1, int col, int[] light) {
		// Perspective transparent gouraud color; depth is only tested.
		float sstep16 = polysadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float sz = polysadd * dx + sleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float s = sz * zrec;
			int sfix = (int) s << 16;
			int zzz = (int) (zrec * 1024.0F);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int sadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					float sPrev = s;
					sz += sstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					s = sz * zrecNext;
					sadd = (int) (s - sPrev) << 12;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					sz += polysadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					sadd = (int) ((sz * zrecNext - s) * inv) << 16;
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						color[pos] = blend_a[color[pos] & 0xff | blend_oi[col + light[sfix >>> 24]]];
					}
					sfix += sadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_pce(float leftStep, float rightStep, int y0,
			int y1, int col) {
		// Perspective environment-mapped color, recovering s and t from their depth-divided forms
		// at each span boundary.
		float sstep16 = polysadd * 16.0F;
		float tstep16 = polytadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float sz = polysadd * dx + sleft;
			float tz = polytadd * dx + tleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float s = sz * zrec;
			int tfix = (int) (tz * zrec);
			int sfix = (int) s << 16;
			int zzz = (int) (zrec * 1024.0F);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int sadd;
				int tadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					float sPrev = s;
					sz += sstep16;
					tz += tstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					s = sz * zrecNext;
					sadd = (int) (s - sPrev) << 12;
					// The t step is measured from the running tfix, which folds earlier rounding
					// back in each span; the s step instead compares exact values at both ends.
					tadd = (int) (tz * zrecNext - tfix) >> 4;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					sz += polysadd * remaining;
					tz += polytadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					sadd = (int) ((sz * zrecNext - s) * inv) << 16;
					tadd = (int) ((tz * zrecNext - tfix) * inv);
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						zbuffer[pos] = zzz;
						// col | envmap equals col + envmap here, since col fits the low byte and
						// envmap entries are multiples of 256.
						color[pos] = blend_o[col | envmap[(tfix & 0xff00) + (sfix >>> 24)]];
					}
					sfix += sadd;
					tfix += tadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			tleft += tleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_pcet(float leftStep, float rightStep, int y0,
			int y1, int col) {
		// Perspective transparent environment-mapped color.
		float sstep16 = polysadd * 16.0F;
		float tstep16 = polytadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float sz = polysadd * dx + sleft;
			float tz = polytadd * dx + tleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float s = sz * zrec;
			int tfix = (int) (tz * zrec);
			int sfix = (int) s << 16;
			int zzz = (int) (zrec * 1024.0F);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int sadd;
				int tadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					float sPrev = s;
					sz += sstep16;
					tz += tstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					s = sz * zrecNext;
					sadd = (int) (s - sPrev) << 12;
					tadd = (int) (tz * zrecNext - tfix) >> 4;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					sz += polysadd * remaining;
					tz += polytadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					sadd = (int) ((sz * zrecNext - s) * inv) << 16;
					tadd = (int) ((tz * zrecNext - tfix) * inv);
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						color[pos] = blend_a[color[pos] & 0xff
								| blend_oi[col | envmap[(tfix & 0xff00) + (sfix >>> 24)]]];
					}
					sfix += sadd;
					tfix += tadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			tleft += tleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_pt(float leftStep, float rightStep, int y0, int y1) {
		// Perspective texture fill: u/depth, v/depth and 1/depth step per pixel, and exact u, v
		// and depth are taken every 16 pixels.
		float ustep16 = polyuadd * 16.0F;
		float vstep16 = polyvadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float uz = polyuadd * dx + uleft;
			float vz = polyvadd * dx + vleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float u = uz * zrec;
			int vfix = (int) (vz * zrec);
			int ufix = (int) u << 16;
			int zzz = (int) (zrec * 1024.0F);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int uadd;
				int vadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					float uPrev = u;
					uz += ustep16;
					vz += vstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					u = uz * zrecNext;
					uadd = (int) (u - uPrev) << 12;
					// v, like t elsewhere, is kept unshifted, so its step is measured against the
					// running vfix.
					vadd = (int) (vz * zrecNext - vfix) >> 4;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					uz += polyuadd * remaining;
					vz += polyvadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					uadd = (int) ((uz * zrecNext - u) * inv) << 16;
					vadd = (int) ((vz * zrecNext - vfix) * inv);
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						zbuffer[pos] = zzz;
						// Same texel addressing as the affine fill: the high byte of v picks the
						// row, the high byte of u the column.
						color[pos] = (byte) texture[(vfix & 0xff00) + (ufix >>> 24)];
					}
					ufix += uadd;
					vfix += vadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_ptt(float leftStep, float rightStep, int y0, int y1) {
		// Perspective transparent texture. Here the destination is in the high byte and the texel
		// in the low, the reverse of drawsegment_att; blend_a's symmetry gives the same color.
		float ustep16 = polyuadd * 16.0F;
		float vstep16 = polyvadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float uz = polyuadd * dx + uleft;
			float vz = polyvadd * dx + vleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float u = uz * zrec;
			int vfix = (int) (vz * zrec);
			int ufix = (int) u << 16;
			int zzz = (int) (zrec * 1024.0F);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int uadd;
				int vadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					float uPrev = u;
					uz += ustep16;
					vz += vstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					u = uz * zrecNext;
					uadd = (int) (u - uPrev) << 12;
					vadd = (int) (vz * zrecNext - vfix) >> 4;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					uz += polyuadd * remaining;
					vz += polyvadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					uadd = (int) ((uz * zrecNext - u) * inv) << 16;
					vadd = (int) ((vz * zrecNext - vfix) * inv);
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						color[pos] = blend_a[(color[pos] & 0xff) << 8 | texture[(vfix & 0xff00) + (ufix >>> 24)]];
					}
					ufix += uadd;
					vfix += vadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_ptf(float leftStep, float rightStep, int y0,
			int y1, int shade) {
		// Perspective texture with one flat shade added to every texel index.
		float ustep16 = polyuadd * 16.0F;
		float vstep16 = polyvadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float uz = polyuadd * dx + uleft;
			float vz = polyvadd * dx + vleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float u = uz * zrec;
			int vfix = (int) (vz * zrec);
			int ufix = (int) u << 16;
			int zzz = (int) (zrec * 1024.0F);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int uadd;
				int vadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					float uPrev = u;
					uz += ustep16;
					vz += vstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					u = uz * zrecNext;
					uadd = (int) (u - uPrev) << 12;
					vadd = (int) (vz * zrecNext - vfix) >> 4;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					uz += polyuadd * remaining;
					vz += polyvadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					uadd = (int) ((uz * zrecNext - u) * inv) << 16;
					vadd = (int) ((vz * zrecNext - vfix) * inv);
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						zbuffer[pos] = zzz;
						color[pos] = blend_o[texture[(vfix & 0xff00) + (ufix >>> 24)] + shade];
					}
					ufix += uadd;
					vfix += vadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_ptft(float leftStep, float rightStep, int y0,
			int y1, int shade) {
		// Perspective transparent flat-shaded texture.
		float ustep16 = polyuadd * 16.0F;
		float vstep16 = polyvadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float uz = polyuadd * dx + uleft;
			float vz = polyvadd * dx + vleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float u = uz * zrec;
			int vfix = (int) (vz * zrec);
			int ufix = (int) u << 16;
			int zzz = (int) (zrec * 1024.0F);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int uadd;
				int vadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					float uPrev = u;
					uz += ustep16;
					vz += vstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					u = uz * zrecNext;
					uadd = (int) (u - uPrev) << 12;
					vadd = (int) (vz * zrecNext - vfix) >> 4;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					uz += polyuadd * remaining;
					vz += polyvadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					uadd = (int) ((uz * zrecNext - u) * inv) << 16;
					vadd = (int) ((vz * zrecNext - vfix) * inv);
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						color[pos] = blend_a[color[pos] & 0xff
								| blend_oi[texture[(vfix & 0xff00) + (ufix >>> 24)] + shade]];
					}
					ufix += uadd;
					vfix += vadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_ptg(float leftStep, float rightStep, int y0,
			int y1, int[] light) {
		// Perspective gouraud-shaded texture: four depth-divided values are stepped together and
		// recovered per 16-pixel span.
		float ustep16 = polyuadd * 16.0F;
		float vstep16 = polyvadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		float sstep16 = polysadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float uz = polyuadd * dx + uleft;
			float vz = polyvadd * dx + vleft;
			float sz = polysadd * dx + sleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float s = sz * zrec;
			float u = uz * zrec;
			int vfix = (int) (vz * zrec);
			int sfix = (int) s << 16;
			int ufix = (int) u << 16;
			int zzz = (int) (zrec * 1024.0F);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int sadd;
				int uadd;
				int vadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					float sPrev = s;
					float uPrev = u;
					uz += ustep16;
					vz += vstep16;
					sz += sstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					s = sz * zrecNext;
					u = uz * zrecNext;
					sadd = (int) (s - sPrev) << 12;
					uadd = (int) (u - uPrev) << 12;
					vadd = (int) (vz * zrecNext - vfix) >> 4;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					uz += polyuadd * remaining;
					vz += polyvadd * remaining;
					sz += polysadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					sadd = (int) ((sz * zrecNext - s) * inv) << 16;
					uadd = (int) ((uz * zrecNext - u) * inv) << 16;
					vadd = (int) ((vz * zrecNext - vfix) * inv);
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						zbuffer[pos] = zzz;
						color[pos] = blend_o[texture[(vfix & 0xff00) + (ufix >>> 24)] + light[sfix >>> 24]];
					}
					sfix += sadd;
					ufix += uadd;
					vfix += vadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_ptgt(float leftStep, float rightStep, int y0,
			int y1, int[] light) {
		// Perspective transparent gouraud-shaded texture; depth is only tested.
		float ustep16 = polyuadd * 16.0F;
		float vstep16 = polyvadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		float sstep16 = polysadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float uz = polyuadd * dx + uleft;
			float vz = polyvadd * dx + vleft;
			float sz = polysadd * dx + sleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float s = sz * zrec;
			float u = uz * zrec;
			int vfix = (int) (vz * zrec);
			int sfix = (int) s << 16;
			int ufix = (int) u << 16;
			int zzz = (int) (zrec * 1024.0F);
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int sadd;
				int uadd;
				int vadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = 16 + pos;
					float sPrev = s;
					float uPrev = u;
					uz += ustep16;
					vz += vstep16;
					sz += sstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					s = sz * zrecNext;
					u = uz * zrecNext;
					sadd = (int) (s - sPrev) << 12;
					uadd = (int) (u - uPrev) << 12;
					vadd = (int) (vz * zrecNext - vfix) >> 4;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					uz += polyuadd * remaining;
					vz += polyvadd * remaining;
					sz += polysadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					sadd = (int) ((sz * zrecNext - s) * inv) << 16;
					uadd = (int) ((uz * zrecNext - u) * inv) << 16;
					vadd = (int) ((vz * zrecNext - vfix) * inv);
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						color[pos] = blend_a[color[pos] & 0xff
								| blend_oi[texture[(vfix & 0xff00) + (ufix >>> 24)] + light[sfix >>> 24]]];
					}
					sfix += sadd;
					ufix += uadd;
					vfix += vadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_pte(float leftStep, float rightStep, int y0, int y1) {
		// Perspective texture shaded by an environment map, with s, t, u and v all recovered from
		// depth-divided forms.
		float sstep16 = polysadd * 16.0F;
		float tstep16 = polytadd * 16.0F;
		float ustep16 = polyuadd * 16.0F;
		float vstep16 = polyvadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float sz = polysadd * dx + sleft;
			float tz = polytadd * dx + tleft;
			float uz = polyuadd * dx + uleft;
			float vz = polyvadd * dx + vleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float s = sz * zrec;
			float u = uz * zrec;
			int vfix = (int) (vz * zrec);
			int tfix = (int) (tz * zrec);
			int zzz = (int) (zrec * 1024.0F);
			int sfix = (int) s << 16;
			int ufix = (int) u << 16;
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int sadd;
				int uadd;
				int vadd;
				int tadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = pos + 16;
					float sPrev = s;
					float uPrev = u;
					sz += sstep16;
					tz += tstep16;
					uz += ustep16;
					vz += vstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					s = sz * zrecNext;
					u = uz * zrecNext;
					sadd = (int) (s - sPrev) << 12;
					uadd = (int) (u - uPrev) << 12;
					vadd = (int) (vz * zrecNext - vfix) >> 4;
					tadd = (int) (tz * zrecNext - tfix) >> 4;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					sz += polysadd * remaining;
					tz += polytadd * remaining;
					uz += polyuadd * remaining;
					vz += polyvadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					sadd = (int) ((sz * zrecNext - s) * inv) << 16;
					uadd = (int) ((uz * zrecNext - u) * inv) << 16;
					tadd = (int) ((tz * zrecNext - tfix) * inv);
					vadd = (int) ((vz * zrecNext - vfix) * inv);
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						zbuffer[pos] = zzz;
						// The envmap index or-s the row with the column byte, which matches adding
						// them since the two parts do not overlap.
						color[pos] = blend_o[texture[(vfix & 0xff00) + (ufix >>> 24)]
								+ envmap[(tfix & 0xff00) | (sfix >>> 24)]];
					}
					sfix += sadd;
					tfix += tadd;
					ufix += uadd;
					vfix += vadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			tleft += tleftadd;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}

	private void drawsegment_ptet(float leftStep, float rightStep, int y0, int y1) {
		// Perspective transparent environment-shaded texture; depth is only tested.
		float sstep16 = polysadd * 16.0F;
		float tstep16 = polytadd * 16.0F;
		float ustep16 = polyuadd * 16.0F;
		float vstep16 = polyvadd * 16.0F;
		float zstep16 = polyzadd * 16.0F;
		int line = y0 * xsize;
		int end = y1 * xsize;
		while (line < end) {
			int x0 = (int) xleft;
			if (++x0 < 0)
				x0 = 0;
			int x1 = (int) xrght;
			x1++;
			if (x1 > xsize)
				x1 = xsize;
			float dx = x0 - xleft;
			float sz = polysadd * dx + sleft;
			float tz = polytadd * dx + tleft;
			float uz = polyuadd * dx + uleft;
			float vz = polyvadd * dx + vleft;
			float zinv = polyzadd * dx + zleft;
			int pos = x0 + line;
			int stop = x1 + line;
			float zrec = 1.0F / zinv;
			float s = sz * zrec;
			float u = uz * zrec;
			int tfix = (int) (tz * zrec);
			int vfix = (int) (vz * zrec);
			int zzz = (int) (zrec * 1024.0F);
			int sfix = (int) s << 16;
			int ufix = (int) u << 16;
			while (pos < stop) {
				int remaining = stop - pos;
				int spanEnd;
				int sadd;
				int uadd;
				int vadd;
				int tadd;
				int zadd;
				if (remaining > 16) {
					spanEnd = pos + 16;
					float sPrev = s;
					float uPrev = u;
					sz += sstep16;
					tz += tstep16;
					uz += ustep16;
					vz += vstep16;
					zinv += zstep16;
					float zrecNext = 1.0F / zinv;
					s = sz * zrecNext;
					u = uz * zrecNext;
					sadd = (int) (s - sPrev) << 12;
					uadd = (int) (u - uPrev) << 12;
					vadd = (int) (vz * zrecNext - vfix) >> 4;
					tadd = (int) (tz * zrecNext - tfix) >> 4;
					zadd = (int) (zrecNext * 1024.0F - zzz) >> 4;
				} else {
					sz += polysadd * remaining;
					tz += polytadd * remaining;
					uz += polyuadd * remaining;
					vz += polyvadd * remaining;
					zinv += polyzadd * remaining;
					float zrecNext = 1.0F / zinv;
					float inv = 1.0F / remaining;
					sadd = (int) ((sz * zrecNext - s) * inv) << 16;
					uadd = (int) ((uz * zrecNext - u) * inv) << 16;
					tadd = (int) ((tz * zrecNext - tfix) * inv);
					vadd = (int) ((vz * zrecNext - vfix) * inv);
					zadd = (int) ((zrecNext * 1024.0F - zzz) * inv);
					spanEnd = stop;
				}
				for (; pos < spanEnd; pos++) {
					if (zzz < zbuffer[pos]) {
						color[pos] = blend_a[color[pos] & 0xff
								| blend_oi[texture[(vfix & 0xff00) + (ufix >>> 24)]
										+ envmap[(tfix & 0xff00) | (sfix >>> 24)]]];
					}
					sfix += sadd;
					tfix += tadd;
					ufix += uadd;
					vfix += vadd;
					zzz += zadd;
				}
			}
			line += xsize;
			xleft += leftStep;
			xrght += rightStep;
			sleft += sleftadd;
			tleft += tleftadd;
			uleft += uleftadd;
			vleft += vleftadd;
			zleft += zleftadd;
		}
	}


	// bit 1: clear z-buffer, bit 2: clear color buffer
	public void preRender(int flag) {
		// Clearing color fills with palette index 0. Each bit acts on its own, so a flag of 3
		// clears both buffers and 1 keeps the previous frame's colors.
		final int length = xsize * ysize;
		if ((flag & 1) == 1) clearZBuffer(length);
		if ((flag & 2) == 2) clearCBuffer(length, 0);
	}


	public void postRender(int flag) {
	}

}
