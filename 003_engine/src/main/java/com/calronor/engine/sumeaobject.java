/*
 * Extends a scene node with renderable data: meshes picked by index, a bounding radius and
 * eight-corner box computed from one mesh's points, a transparency flag gathered from the meshes,
 * and box/ent switches. Constructors store the meshes, compute bounds from the requested index and
 * start with ent on, box off and displayMesh -1.
 */
package com.calronor.engine;

public class sumeaobject extends sumeanode {
  protected sumealight targetLight;
  protected matrix3x4 ocm;
  protected sumeamesh meshes[];
  protected float bRadius;
  protected float bBox[];
  protected boolean box, ent;
  public static int FLG_OB_BOX = 1;
  public static int FLG_OB_ENT = 2;
  public static int FLG_OB_ENW = 4;
  protected int flags;
  protected int displayMesh;
  protected float nz;
  protected boolean hasTransparent;
 
  protected int id = 0;
  
  public sumeaobject() {
    super();
  }
  
  public sumeaobject(sumeamesh m) {
    super("unnamed");
    this.meshes = new sumeamesh[1]; this.meshes[0] = m;
    updateBounds(0);
    targetLight = null;
    this.box=false;
    this.ent=true;
    displayMesh = -1;
    hasTransparent = m.hasTransparent;
  }

  public sumeaobject(sumeamesh m, String name) {
    super(name);
    this.meshes = new sumeamesh[1]; this.meshes[0] = m;
    updateBounds(0);
    targetLight = null;
    this.box=false;
    this.ent=true;
    displayMesh = -1;
    hasTransparent = m.hasTransparent;
  }
  
  public sumeaobject(sumeamesh[] m, int lod, String name) {
    super(name);
    this.meshes = m;
    updateBounds(lod);
    targetLight = null;
    this.box=false;
    this.ent=true;
    displayMesh = -1;
    // hasTransparent starts false, so the loop leaves it true when any mesh has transparent parts.
    for(int i =0; i<m.length; i++)
      hasTransparent |= m[i].hasTransparent;
  }
  

  /**
   * Reads numPoints xyz triples from meshes[lod]. Example: points (1,2,0) and (-3,0,0) give x from
   * -3 to 1, y 0 to 2, z 0 to 0 and radius 3, the larger of about 2.236 and 3. The radius is
   * measured from the local origin, not the box centre, and is printed to standard output.
   */
  public void updateBounds(int lod) {
      if(meshes.length>lod) {
        sumeamesh m = meshes[lod];
        float[] p=m.points;
        int l = m.numPoints*3;
        int j=0;
        float x,y,z,q;
        float x0, y0, z0, x1, y1, z1;
        // Starting at the extremes lets the first point set every bound; with zero points the box
        // keeps these extremes and the radius stays 0.
        x0=y0=z0= Float.MAX_VALUE;
        x1=y1=z1= -Float.MAX_VALUE;
        float rad = 0;
        while(j<l) {
          x=p[j++]; y=p[j++]; z=p[j++];
          if(x<x0) x0=x;
          if(y<y0) y0=y;
          if(z<z0) z0=z;
          if(x>x1) x1=x;
          if(y>y1) y1=y;
          if(z>z1) z1=z;          
          q=(float)Math.sqrt(x*x+y*y+z*z);
          if(q>rad) rad=q;
        }
        setBox(x0,y0,z0, x1, y1, z1);
        this.bRadius = rad;
      } else {
        this.bRadius = 0;
        this.bBox = new float[24];
      }
      System.out.println("Rad : "+bRadius);
  }
  
  public void setTargetLight(sumealight l) {
    targetLight=l;
  }
  
  /**
   * Indices at or past the end are ignored and the previous value is kept.
   */
  public void setDisplayMesh(int mesh) {
    if(meshes.length>mesh)
      displayMesh=mesh;
  }
  
  /**
   * Matching bits only switch box or ent on; neither is switched off here.
   */
  public void setFlags(int flags) {
    if((flags & sumeaobject.FLG_OB_BOX)==sumeaobject.FLG_OB_BOX)
      this.box=true;
    if((flags & sumeaobject.FLG_OB_ENT)==sumeaobject.FLG_OB_ENT)
      this.ent=true;    
  }
  
  public void setID(int id) {
    this.id = id;
  }
  
  public sumeamesh[] getMeshes() {
    return meshes;
  }
  
  public void setRadius(float radius) {
    this.bRadius = radius;
  }
  
  /**
   * Stores eight corners as xyz triples: the first four at z0 in the order (x0,y0), (x1,y0),
   * (x1,y1), (x0,y1), the last four the same at z1, so corner i and i+4 share x and y.
   */
  public void setBox(float x0, float y0, float z0, float x1, float y1, float z1) {
    this.bBox = new float[24];
    this.bBox[0] = x0; this.bBox[1] = y0; this.bBox[2] = z0;
    this.bBox[3] = x1; this.bBox[4] = y0; this.bBox[5] = z0;
    this.bBox[6] = x1; this.bBox[7] = y1; this.bBox[8] = z0;
    this.bBox[9] = x0; this.bBox[10] = y1; this.bBox[11] = z0;
    this.bBox[12] = x0; this.bBox[13] = y0; this.bBox[14] = z1;
    this.bBox[15] = x1; this.bBox[16] = y0; this.bBox[17] = z1;
    this.bBox[18] = x1; this.bBox[19] = y1; this.bBox[20] = z1;
    this.bBox[21] = x0; this.bBox[22] = y1; this.bBox[23] = z1;
  }
}
