/*
 * Holds the settings for one surface: texture and environment map indices, colour, transparency,
 * specular level, smoothing angle and an optional rotation. The setters clamp or mask each input
 * into a fixed integer range. setTransparency also sets or clears bit 0x100 of surfType, so that
 * bit always follows the last transparency value set.
 */
package com.calronor.engine;

public class sumeasurface {

    protected String name;
    protected float uSize;
    protected float vSize;
    protected float uCenter;
    protected float vCenter;
    protected int texMap, envMap;
    protected int rgb, trn, spc;
    protected matrix3x3 rot;
    protected float smoothAngle;
    /**
     * texCacheOfs is computed by setTexture from the mode bits, and nothing else here assigns it.
     */
    protected int surfType, mapType, texCacheOfs;

    public sumeasurface(String name, int surfType, int mapType, float uSize, float vSize, float uCenter, float vCenter) {
        this.name = name;
        this.uSize = uSize;
        this.vSize = vSize;
        this.uCenter = uCenter;
        this.vCenter = vCenter;
        this.mapType = mapType;
        this.surfType = surfType;
        rgb = 0x808080;
        // This value is stored directly in the unit that setSmoothAngle converts into, so the
        // default skips that conversion.
        smoothAngle = 1.4f;
        setSpecular(0);
        // This call runs after surfType is assigned, so any 0x100 bit passed in by the caller is
        // cleared.
        setTransparency(0);
        rot = null;
    }

    public String getName() {
        return name;
    }

    public void setTexture(int mode) {
        texMap = mode & 1023;

        // Bits 8–9 pick a bank, and the low byte is shifted right by 0, 2, 4 or 6, giving ranges
        // 0–255, 256–319, 512–527 and 768–771. For example, mode 0x1A4 is bank 0x100, and 0xA4
        // (164) >> 2 = 41, so the offset is 297.
        if ((mode & 768) == 0x000) {
            texCacheOfs = mode & 255;
        }
        if ((mode & 768) == 0x100) {
            texCacheOfs = 256 + ((mode & 255) >> 2);
        }
        if ((mode & 768) == 0x200) {
            texCacheOfs = 512 + ((mode & 255) >> 4);
        }
        if ((mode & 768) == 0x300) {
            texCacheOfs = 768 + ((mode & 255) >> 6);
        }
    }

    public void setEnv(int mode) {
        envMap = mode & 255;
    }

    public void setSurfType(int mode) {
        surfType = mode & 0x80000fff;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setRGB(int rgb) {
        this.rgb = rgb & 0xffffff;
    }

    public void setTransparency(float trn) {
        if (trn <= 0) {
            trn = 0;
            surfType &= ~0x100;
        } else {
            if (trn > 1) {
                trn = 1;
            }
            surfType |= 0x100;
        }

        // Full transparency stores 256 and 0.5 stores 128, whereas setSpecular scales by 255.
        this.trn = (int) (trn * 256);
    }

    public void setSpecular(float spec) {
        if (spec < 0) {
            spec = 0;
        }

        if (spec > 1) {
            spec = 1;
        }

        this.spc = (int) (spec * 255);
    }

    public void setSmoothAngle(float smoothAngle) {
        if (smoothAngle < 0) {
            smoothAngle = 0;
        }

        if (smoothAngle > 180) {
            smoothAngle = 180;
        }

        this.smoothAngle = (float) (smoothAngle / sumeaengine.A2R);
    }

    public float getSmoothAngle() {
        return (float) (smoothAngle * sumeaengine.A2R);
    }

    public void setRot(float rx, float ry, float rz) {
        // An all-zero rotation leaves rot null instead of building a matrix.
        if (rx == 0 && ry == 0 && rz == 0) {
            rot = null;
        } else {
            rot = new matrix3x3(rx, ry, rz);
        }
    }
}
