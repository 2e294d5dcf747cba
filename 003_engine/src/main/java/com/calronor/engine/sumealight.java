/*
 * Light node with a position, three int colours for front, middle and back, and a spot shape; the
 * constructor replaces each of these defaults.
 */
package com.calronor.engine;

public class sumealight extends sumeanode {
	protected int rgbBack = 0, rgbMid = 0, rgbFront = 8421504;
	protected float spotShape = 0.5f;
	protected int[][] preCalcI;
	protected byte[][] preCalcB;
	protected int preNoShd;
	public sumealight(float x, float y, float z, int rgbF, int rgbM, int rgbB, float shape, String s) {
    	super(s);
    	setPos(x,y,z);
    	rgbFront = rgbF; rgbMid = rgbM; rgbBack = rgbB;
    	spotShape = shape;
	}
}
