/*
 * Extends the 3x3 rotation with a translation column to make an affine transform whose implied
 * bottom row is 0 0 0 1. The constructors build one from a quaternion, from angles plus a
 * position, or from three points. mul3x4 composes two transforms, inv3x4 undoes one, and getPos
 * reads the translation.
 */
package com.calronor.engine;

public class matrix3x4 extends matrix3x3 {
	public float m03, m13, m23;
	public matrix3x4() {};
	public matrix3x4(float f) {
		m00 = f; m01 = 0; m02 = 0; m03 = 0;
		m10 = 0; m11 = f; m12 = 0; m13 = 0;
		m20 = 0; m21 = 0; m22 = f; m23 = 0;
	}
	/**
	 * The translation is set to zero, so the result only rotates.
	 */
	public matrix3x4(quaternion q) {
		super(q);
		m03 = 0; m13 = 0; m23 = 0;
	}
	// create matrix using rotation angles and translation as starting point
	public matrix3x4(float x, float y, float z, float roll, float pitch, float yaw) {
    	// These are the same rotation cells as the roll, pitch and yaw constructor of matrix3x3,
    	// with x, y and z going into the translation column.
    	float sx=(float)Math.sin(roll),sy=(float)Math.sin(pitch),sz=(float)Math.sin(yaw);
    	float cx=(float)Math.cos(roll),cy=(float)Math.cos(pitch),cz=(float)Math.cos(yaw);
    	
		m00 = cz*cx+sz*sy*sx;
		m01 = -sz*cx+cz*sy*sx;
		m02 = cy*sx;
		m03 = x;

		m10 = sz*cy;
		m11 = cz*cy;
		m12 = -sy;
		m13 = y;

		m20 = sz*sy*cx-cz*sx;
		m21 = sz*sx+cz*sy*cx;
		m22 = cy*cx;
		m23 = z;
	}
	// create local space matrix using 3 points!
	public matrix3x4(float[] l, float[] p1, float[] p2) {
    	// The unit vector from l to p1 becomes the third column; if l equals p1, normalize falls
    	// back to (1,0,0).
    	float[] dir = normalize(p1[0]-l[0], p1[1]-l[1], p1[2]-l[2]);
        // cross product second point and first direction vector
        float[] nd0 = normalize(p2[1]*dir[2]-p2[2]*dir[1], p2[2]*dir[0]-p2[0]*dir[2], p2[0]*dir[1]-p2[1]*dir[0]);
        // Overwrites the caller's p2 array with nd0 cross dir, which has unit length because both
        // factors are unit length and perpendicular.
        p2[0] = nd0[1]*dir[2]-nd0[2]*dir[1]; p2[1] = nd0[2]*dir[0]-nd0[0]*dir[2];
        p2[2] = nd0[0]*dir[1]-nd0[1]*dir[0];
        m00 = -nd0[0]; m10 = -nd0[1]; m20 = -nd0[2];
        m01 = p2[0]; m11 = p2[1]; m21 = p2[2];
        m02 = dir[0]; m12 = dir[1]; m22 = dir[2];
        // set translation
	    m03 = l[0]; m13 = l[1]; m23 = l[2];
	}
	// returns value of specific matrix cell
	public float get(int x, int y) {
		// Row x goes into the high nibble, so get(1,3) reads case 0x13, which is m13; any pair not
		// listed returns 0.
		switch((x<<4)+y) {
			case 0x00: return m00; case 0x01: return m01; case 0x02: return m02; case 0x03: return m03;
			case 0x10: return m10; case 0x11: return m11; case 0x12: return m12; case 0x13: return m13;
			case 0x20: return m20; case 0x21: return m21; case 0x22: return m22; case 0x23: return m23;
		}
		return 0;
	}
	public static matrix3x4 mul3x4(matrix3x4 a, matrix3x4 b) {
		matrix3x4 mat = new matrix3x4();
		// row [x]
        mat.m00 = a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20;
        mat.m01 = a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21;
        mat.m02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22;
        // b is applied first and a second: if a moves by (1,0,0) and b by (0,2,0), with no
        // rotation, the result moves by (1,2,0).
        mat.m03 = a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23 + a.m03;
		// row [y]
        mat.m10 = a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20;
        mat.m11 = a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21;
        mat.m12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22;
        mat.m13 = a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23 + a.m13;
		// row [z]
		mat.m20 = a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20;
        mat.m21 = a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21;
        mat.m22 = a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22;
        mat.m23 = a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23 + a.m23;
        return mat;
	}
	public static matrix3x4 inv3x4(matrix3x4 m) {
        matrix3x4 inv = new matrix3x4();
        // Determinant of the rotation part; if it is zero, the float division fills the result
        // with infinity or NaN instead of throwing.
        float det = m.m00*(m.m11*m.m22-m.m12*m.m21) - m.m01*(m.m10*m.m22-m.m12*m.m20) + m.m02*(m.m10*m.m21-m.m11*m.m20);
		// row [x]
		inv.m00 = (m.m11*m.m22 - m.m12*m.m21) / det;
		inv.m01 = (m.m02*m.m21 - m.m01*m.m22) / det;
		inv.m02 = (m.m01*m.m12 - m.m02*m.m11) / det;
		// Each translation cell is minus the inverted rotation row times the old translation, so
		// inverting a pure move by (1,2,3) gives (-1,-2,-3).
		inv.m03 = ((m.m12*m.m21-m.m11*m.m22)*m.m03 + (m.m01*m.m22-m.m02*m.m21)*m.m13 + (m.m02*m.m11-m.m01*m.m12)*m.m23) / det;
		// row [y]
		inv.m10 = (m.m12*m.m20 - m.m10*m.m22) / det;
		inv.m11 = (m.m00*m.m22 - m.m02*m.m20) / det;
		inv.m12 = (m.m02*m.m10 - m.m00*m.m12) / det;
		inv.m13 = ((m.m10*m.m22-m.m12*m.m20)*m.m03 + (m.m02*m.m20-m.m00*m.m22)*m.m13 + (m.m00*m.m12-m.m02*m.m10)*m.m23) / det;
		// row [z]
		inv.m20 = (m.m10*m.m21 - m.m11*m.m20) / det;
		inv.m21 = (m.m01*m.m20 - m.m00*m.m21) / det;
		inv.m22 = (m.m00*m.m11 - m.m01*m.m10) / det;
		inv.m23 = ((m.m11*m.m20-m.m10*m.m21)*m.m03 + (m.m00*m.m21-m.m01*m.m20)*m.m13 + (m.m01*m.m10-m.m00*m.m11)*m.m23) / det;
		return inv;
	}
	// return position values stored in this matrix
	public float[] getPos() {
		float[] rgb = new float[3];
		rgb[0] = m03;
		rgb[1] = m13;
		rgb[2] = m23;
		return rgb;
	}
}
