package com.calronor.engine;

/**
 * Row-major 3x3 matrix with public cells mRC, R being the row and C the column.
 */
public class matrix3x3 {	// used for changing direction of vectors
	public float m00, m01, m02;
	public float m10, m11, m12;
	public float m20, m21, m22;
	
	public matrix3x3() {};
	public matrix3x3(float f) {
		m00 = f; m01 = 0; m02 = 0;
		m10 = 0; m11 = f; m12 = 0;
		m20 = 0; m21 = 0; m22 = f;
	}
	public matrix3x3(quaternion q) {
		float x=q.x,y=q.y,z=q.z,w=q.w;
    	// Dividing by the squared norm lets a non-unit quaternion still give a pure rotation; a
    	// zero quaternion gives infinity and the cells turn NaN.
    	float norm = 2/(x*x+y*y+z*z+w*w);
		// scaled components are multiplied with the unscaled ones
		float xs=x*norm,ys=y*norm,zs=z*norm;
		float xw=xs*w,yw=ys*w,zw=zs*w;
		float xx=xs*x,xy=ys*x,xz=zs*x,yy=ys*y,yz=zs*y,zz=zs*z;

		m00 = 1-(yy+zz);
		m01 = xy-zw;
		m02 = xz+yw;

		m10 = xy+zw;
		m11 = 1-(xx+zz);
		m12 = yz-xw;

		m20 = xz-yw;
		m21 = yz+xw;
		m22 = 1-(xx+yy);
	}
	public matrix3x3(float roll, float pitch, float yaw) {
    	// rotation matrix built from roll, pitch and yaw angles
    	float sx=(float)Math.sin(roll),sy=(float)Math.sin(pitch),sz=(float)Math.sin(yaw);
    	float cx=(float)Math.cos(roll),cy=(float)Math.cos(pitch),cz=(float)Math.cos(yaw);
    	
		// Same layout as the 3x4 angle constructor, so both give the same rotation for the same
		// angles.
		m00 = cz*cx+sz*sy*sx;	// row[x]
		m01 = cz*sy*sx-sz*cx;
		m02 = cy*sx;

		m10 = sz*cy;			// row[y]
		m11 = cz*cy;
		m12 = -sy;

		m20 = sz*sy*cx-cz*sx;	// row[z]
		m21 = cz*sy*cx+sz*sx;
		m22 = cy*cx;
	}
	public matrix3x3(float[] s, float[] d) {
    	// orientation looking from point s towards point d
    	float x = d[0]-s[0];
    	float y = d[1]-s[1];
    	float z = d[2]-s[2];
		float[] up;
    	// With a vertical direction the default up vector would be parallel and the cross product
    	// zero, so a sideways up is used; its sign follows y so the basis keeps its handedness.
    	if(x==0 && z==0) up = new float[]{-y,0,0};	// looking directly up or down
    	else up = new float[]{0,1,0};
		float[] zv = normalize(x, y, z);
		m20 = zv[0];
		m21 = zv[1];
		m22 = zv[2];
    	// cross product of up vector and direction gives the sideways (x) vector
    	float[] xv = normalize(up[1]*zv[2]-up[2]*zv[1],up[2]*zv[0]-up[0]*zv[2],up[0]*zv[1]-up[1]*zv[0]);
		// The x row is negated to keep the rows a consistent handed basis with z as the view
		// direction.
		m00 = -xv[0];
		m01 = -xv[1];
		m02 = -xv[2];
		// cross product of sideways vector and direction gives the "up" vector
		m10 = xv[1]*zv[2]-xv[2]*zv[1];
		m11 = xv[2]*zv[0]-xv[0]*zv[2];
		m12 = xv[0]*zv[1]-xv[1]*zv[0];
    }
	// return value of specific matrix cell
	public float get(int x, int y) {
		// Row goes in the high nibble and column in the low one, so (2,1) becomes 0x21; any other
		// index returns 0 instead of throwing.
		switch((x<<4)+y) {
			case 0x00: return m00; case 0x01: return m01; case 0x02: return m02;
			case 0x10: return m10; case 0x11: return m11; case 0x12: return m12;
			case 0x20: return m20; case 0x21: return m21; case 0x22: return m22;
		}
		return 0;
	}
	/**
	 * Returns a*b as a new matrix; neither argument is changed.
	 */
	public static matrix3x3 mul3x3(matrix3x3 a, matrix3x3 b) {
        matrix3x3 mat = new matrix3x3();
        mat.m00 = a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20;
        mat.m01 = a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21;
        mat.m02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22;

        mat.m10 = a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20;
        mat.m11 = a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21;
        mat.m12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22;
        
		mat.m20 = a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20;
		mat.m21 = a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21;
		mat.m22 = a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22;
        return mat;
	}
	private static float norm(float x, float y, float z, float w) {
		return (float)Math.sqrt(x*x+y*y+z*z+w*w);
	}
	public static float[] normalize(float x, float y, float z) {
		float l = (float)Math.sqrt(x*x+y*y+z*z);
		float[] v = new float[3];
		// A zero vector gives (1,0,0) rather than NaN, so callers always get unit length.
		if(l>0.0f) {v[0]=x/l; v[1]=y/l; v[2]=z/l;} else v[0]=1;	// zero length falls back to unit x
		return v;
	}
}
