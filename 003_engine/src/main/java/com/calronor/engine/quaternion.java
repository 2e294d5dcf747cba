/*
 * Holds a rotation as x, y, z and w, turns a rotation matrix into one, and blends two by spherical
 * interpolation.
 */
package com.calronor.engine;

public class quaternion {
	public float x,y,z,w;
	public quaternion(float[] xyzw) {x = xyzw[0]; y = xyzw[1]; z = xyzw[2]; w = xyzw[3];}
	public quaternion(float fx, float fy, float fz, float fw) {x = fx; y = fy; z = fz; w = fw;}
	public quaternion(matrix3x3 mat) {		// turn matrix into quaternion
		float t = mat.m00 + mat.m11 + mat.m22;
		// A positive trace gives w first, and the other three are divided by 4w; the identity
		// gives t=3, w=1 and x=y=z=0.
		if(t > 0) {
			t = (float)Math.sqrt(t+1);
			w = t*0.5f;
			t = 0.5f/t;
			x = (mat.m21-mat.m12)*t;
			y = (mat.m02-mat.m20)*t;
			z = (mat.m10-mat.m01)*t;
		}
		else {
			// Otherwise the largest diagonal cell decides which of x, y and z is computed first,
			// and j and k follow it cyclically.
			int i = 0;
			if(mat.m11 > mat.m00) i = 1;
			if(mat.m22 > mat.get(i,i)) i = 2;
			int j = (i+1)%3, k = (j+1)%3;

			t = (float)Math.sqrt(mat.get(i,i)-mat.get(j,j)-mat.get(k,k)+1);
			set(i,t*0.5f);
			t = 0.5f/t;
			set(j,(mat.get(j,i)+mat.get(i,j))*t);
			set(k,(mat.get(k,i)+mat.get(i,k))*t);
			w = (mat.get(k,j)-mat.get(j,k))*t;
		}
	}
	private float dot(quaternion q) {
		return x*q.x + y*q.y + z*q.z + w*q.w;
	}
	/**
	 * Only indices 0 to 2 are handled, so w is never set here and other values are ignored.
	 */
	public void set(int k, float v) {
		switch(k) {
			case 0: x = v; break;
			case 1: y = v; break;
			case 2: z = v; break;
		}
	}
	public quaternion slerp(float t, quaternion q0) {
		quaternion q1 = q0;
		// Negating q0 when the dot product is negative keeps the blend on the shorter arc.
		if(dot(q0) < 0f) q1 = new quaternion(-q0.x, -q0.y, -q0.z, -q0.w);
		// Calculate coefficients
		float wa,wb,cosom = dot(q1);
		if(cosom < -1f) cosom = -1f; else if(cosom > 1f) cosom = 1f;
		float omega = (float)Math.acos(cosom);
		float sinom = (float)Math.sin(omega);
		if (sinom <= Float.MIN_VALUE) {
			return new quaternion(x,y,z,w);
		}
		float s = 1f / sinom;
		wa = (float)Math.sin((1f - t) * omega) * s;	// t is % [0-1.0] between two angles
		wb = (float)Math.sin(t * omega) * s;
		float nx = wa*x + wb*q1.x;
		float ny = wa*y + wb*q1.y;
		float nz = wa*z + wb*q1.z;
		float nw = wa*w + wb*q1.w;
		return new quaternion(nx,ny,nz,nw);
	}
}
