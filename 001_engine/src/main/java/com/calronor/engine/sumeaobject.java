/*
 * Plain holder for one 3D object: the constructor sizes its polygon and point arrays, and the
 * setters fill the position fields x,y,z and the fields h,p,b set by setAng, either one group at a
 * time or both together.
 */
package com.calronor.engine;

public class sumeaobject
{
    public sumeaobject () { }
   public sumeaobject
   (int numpoints, int numpolys, int parent)
   {
      this.numpolys=numpolys;
      // Ten ints are kept per polygon, so 4 polygons give 40 entries.
      polys=new int [numpolys*10];
      this.numpoints=numpoints;
      // Three floats per point; projized has the same size as coords, so a point's index works in
      // both.
      coords=new float [numpoints * 3];
      projized=new float [numpoints * 3];
      this.parent=parent;
   }

   public void
   setAng(float h,float p,float b)
   {
      this.h=h; this.p=p; this.b=b;
   }

   public void
   setPos(float x,float y,float z)
   {
      this.x=x; this.y=y; this.z=z;
   }

   public void
   setBoth(float x,float y,float z,float h,float p,float b)
   {
      this.x=x; this.y=y; this.z=z;
      this.h=h; this.p=p; this.b=b;
   }

   public int []   polys;
   public float [] coords;
   public float [] projized;
   public float [] normals;	// Original surface normals
   public float [] envcrd;	// Surface Enviromap rotation coefficients
   public float [] texcrd;	// s,t coordinates for mapping
   public float    radius=0;

   public boolean  visible=true;
   public int      numpoints=0;
   public int      numnormals=0;
   public int      numpolys=0;
   public int      parent=0;

   public float    x,y,z;
   public float    h,p,b;
}
