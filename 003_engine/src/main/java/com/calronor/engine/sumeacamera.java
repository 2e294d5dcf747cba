/*
 * Camera node that holds horizontal and vertical fields of view and clamped near and far clip
 * distances.
 */
package com.calronor.engine;

public class sumeacamera extends sumeanode {
    protected float hFov, vFov;
    protected float nearClip, farClip;
    public sumeacamera(float hZoom, float vZoom, float nearClip, float farClip, String s) {
    	super(s);
		setZoom(hZoom, vZoom);
    	setClips(nearClip, farClip);
    }
    /**
     * Overwrites the angles that setZoom set.
     */
    public void setFov(float h, float v) {
    	if(h < 1) h = 1; if(h > 179) h = 179;
    	if(v < 1) v = 1; if(v > 179) v = 179;
    	hFov = (float)(h / sumeaengine.A2R);
    	vFov = (float)(v / sumeaengine.A2R);
    }
    public void setZoom(float h, float v) {
    	if(h < 0.1f) h = 0.1f;
    	if(v < 0.01f) v = 0.01f;
    	// With h=1 and v=1, both angles are 2*atan(1); v multiplies only the tangent of the
    	// horizontal half-angle.
    	hFov = (float)(2*Math.atan(v/h));
    	vFov = (float)(2*Math.atan(1.0/h));
    	System.out.println("hFov : "+(hFov*sumeaengine.A2R)+"  vFov : "+(vFov*sumeaengine.A2R));
    }
    public void setClips(float n, float f) {
    	if(n < 1) n = 1;
    	if(f > 2097151f) f = 2097151f;
    	nearClip = n; farClip = f;
    }
}
