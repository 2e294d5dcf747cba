/*
 * Stores flat x, y, z point triples and polygons of eight ints each, with a helper that gives a
 * face normal.
 */
package com.calronor.engine;

public class sumeamesh {
	public float minDist, maxDist;
	public int numPoints, numPolys, numNormals;
	public float[] points;
	public int[] polys;
	public float[] normals;
	protected boolean hasTransparent;
	public float[] texCrd;
	protected float[] polyMap;
	public sumeamesh(float min, float max, float[] p, int[] t) {
		points = p; polys = t;
		numPoints = p.length/3;
		// Any remainder under 8 ints is dropped; minDist and maxDist stay 0 until setDist is
		// called.
		numPolys = t.length>>3;							// each polygon takes 8 integers
		texCrd = new float[t.length];
		numNormals = 0;
		hasTransparent = false;
	}
	/**
	 * a, b and c are array offsets of x cells, not point numbers; the normal is (b-a) cross (c-a),
	 * so (0,0,0), (1,0,0), (0,1,0) gives (0,0,1).
	 */
	public vector getNormal(int a, int b, int c) {
		float xa = points[b]-points[a];
		float ya = points[b+1]-points[a+1];
		float za = points[b+2]-points[a+2];
		float xb = points[c]-points[a];
		float yb = points[c+1]-points[a+1];
		float zb = points[c+2]-points[a+2];

		vector r = new vector(ya*zb-yb*za,za*xb-zb*xa,xa*yb-xb*ya);
		r.normalize();
		return r;
	}
	protected void setPolyMap(float[] polys) {polyMap = polys;}
	public void setDist(float min, float max) {minDist = min; maxDist = max;}
}
