/*
 * A three-component float vector with in-place arithmetic (add, sub, component-wise or scalar mul,
 * normalize) and value-returning queries (dot, cross, distance, length). getInt and canSmoothWith
 * serve engine code in this package.
 */
package com.calronor.engine;

public class vector {

    public float x;
    public float y;
    public float z;

    public vector(vector v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public vector(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void add(vector v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void sub(vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public void mul(vector v) {
        x *= v.x;
        y *= v.y;
        z *= v.z;
    }

    public float dot(vector v) {
        return v.x * x + v.y * y + v.z * z;
    }

    public vector cross(vector v) {
        float cx = y * v.z - v.y * z;
        float cy = z * v.x - v.z * x;
        float cz = x * v.y - v.x * y;
        return new vector(cx, cy, cz);
    }

    public void mul(float f) {
        x *= f;
        y *= f;
        z *= f;
    }

    public float distFrom(vector v) {
        float dx = v.x - x;
        float dy = v.y - y;
        float dz = v.z - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public void normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len > 0) {
            x /= len;
            y /= len;
            z /= len;
        } else {
            // A zero-length vector becomes (0,0,1) instead of being divided by zero.
            x = y = 0;
            z = 1;
        }
    }

    protected int getInt() {
        // Packs each component, scaled by 255 and offset by 256, into a 10-bit field at bits 20,
        // 10 and 0. Components in [-1,1] give field values 1–511, with the cast truncating toward
        // zero. For example, (0,0,1) packs to 256<<20 | 256<<10 | 511.
        return ((int) (x * 255) + 256) << 20 | ((int) (y * 255) + 256) << 10 | ((int) (z * 255) + 256);
    }

    protected boolean canSmoothWith(vector v, float maxAngle) {
        float dot = v.x * x + v.y * y + v.z * z;
        // The dot product equals the cosine of the angle only for unit vectors. Clamping keeps
        // acos from returning NaN when rounding pushes it past ±1.
        if (dot < -1) {
            dot = -1;
        } else {
            if (dot > 1) {
                dot = 1;
            }
        }
        return (float) Math.acos(dot) < maxAngle;
    }
}
