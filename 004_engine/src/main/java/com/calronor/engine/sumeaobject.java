/*
 * Public fields only: the counts start at zero, the arrays stay null until assigned, and disp
 * starts true.
 */
package com.calronor.engine;

public class sumeaobject
{
    public int numpoints=0,numnormals=0,id,numpolys=0,parent=0;
    public float[] keyframes,coords,normals,texcrd;
    public int[] polys;
    public float x,y,z,h,p,b;
    public float envoffset;
    public boolean disp=true;
    public boolean dodisp=false;
   public int projoffset=0;
}
