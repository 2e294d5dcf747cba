/*
 * Renders the same turned box twice into a 64x48 buffer, once through rasterize and once through
 * rasterize_aa. It then checks each channel of the smaller picture against the truncated mean of
 * the matching 2x2 block.
 */
package com.calronor.engine;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.FileInputStream;

import org.junit.Test;

/**
 * rasterize_aa gives the frame that rasterize gives at half size, each pixel the mean of a 2x2
 * block.
 */
public class sumearenderZ24BTest
{
    private static int[] frame(boolean aa) throws Exception
    {
        sumearenderZ24B render = new sumearenderZ24B();
        sumeaengine engine = new sumeaengine(render, 64, 48, 1000, new Frame());
        sumeaobject box = new sumeaobject(engine.loadMesh(new FileInputStream("box.msh")));
        box.setBoth(0, 0, 0, 0.6f, 0.4f, 0.2f);
        sumeacamera camera = new sumeacamera(1.6f, 64 / 48f, 10, 10000, "camera");
        camera.setBoth(0, 0, -250, 0, 0, 0);
        render.clearBuffers(0x204060);
        engine.renderObjects(camera, new sumeaobject[] { box }, 4);
        Image image = aa ? render.rasterize_aa() : render.rasterize();
        int[] pixels = new int[64 * 48];
        // Both images are read into a 64-wide array, so the 32x24 anti-aliased picture sits in its
        // top-left corner, at index y*64 + x.
        new PixelGrabber(image, 0, 0, 64, 48, pixels, 0, 64).grabPixels();
        return pixels;
    }

    @Test
    public void averagesEachBlockIntoAHalfSizePicture() throws Exception
    {
        int[] full = frame(false);
        int[] half = frame(true);
        for (int y = 0; y < 24; y++)
            for (int x = 0; x < 32; x++)
                for (int shift = 0; shift < 24; shift += 8)
                {
                    int sum = 0;
                    for (int i = 0; i < 4; i++)
                        sum += full[(2 * y + i / 2) * 64 + 2 * x + i % 2] >> shift & 0xff;
                    // Integer division truncates: channel values 10, 11, 11, 11 sum to 43 and must
                    // give 10.
                    assertEquals("pixel " + x + "," + y, sum / 4, half[y * 64 + x] >> shift & 0xff);
                }
    }
}
