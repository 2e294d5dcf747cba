/*
 * Mutable three-float vector: add, sub, both mul forms and normalize change this instance, while
 * cross returns a new vector and dot, length and distFrom return values.
 */
package com.calronor.engine;

public class vector{
  public float x, y, z;

  public vector(vector v){
    this.x=v.x;  this.y=v.y;  this.z=v.z;
  }

  public vector(float x, float y, float z){ //standard creator
    this.x=x;  this.y=y;  this.z=z;
  }



  public void add(vector v){  //addVector
    this.x+=v.x;  this.y+=v.y;  this.z+=v.z;
  }

  public void sub(vector v){  //subVector
    this.x-=v.x;  this.y-=v.y;  this.z-=v.z;
  }

  /**
   * Multiplies component by component, not a dot or cross product.
   */
  public void mul(vector v){  //mulVector
    this.x*=v.x;  this.y*=v.y;  this.z*=v.z;
  }

  public float dot(vector v){  //dotVector
    return x*v.x + y*v.y + z*v.z;
  }

  public vector cross(vector b){  //crossVector
    float x2,y2,z2;
    x2 = (this.y*b.z)-(b.y*this.z);
    y2 = (this.z*b.x)-(b.z*this.x);
    z2 = (this.x*b.y)-(b.x*this.y);
    return new vector(x2, y2, z2);
  }

  public void mul(float s){  //mulScalar
    this.x*=s; this.y*=s; this.z*=s;
  }

  public float distFrom( vector v2 ){  //distVector
    float x1=this.x, y1=this.y, z1=this.z, x2=v2.x, y2=v2.y, z2=v2.z;
    return (float)Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1) + (z2-z1)*(z2-z1));
  }

  public float length(){
    return (float)Math.sqrt(this.x*this.x + this.y*this.y + this.z*this.z);
  }

  public void normalize(){
    float length = (float)Math.sqrt(this.x*this.x + this.y*this.y + this.z*this.z);
    // The negated test also catches a NaN length; both that and zero become the unit z axis.
    if(!(length > 0)){
      this.x=0;  this.y=0;  this.z=1;
    } else{
      this.x/=length;  this.y/=length;  this.z/=length;
    }
  }

  protected boolean canSmoothWith(vector v, float smoothAngle){
    float dp = (v.x*this.x + v.y*this.y + v.z*this.z);
    // Clamping keeps rounding past ±1 from making acos return NaN; the angle only means something
    // for unit vectors.
    if(dp < -1) dp = -1;
    else if(dp > 1) dp = 1;
    float ang = (float)Math.acos(dp);
    // Strictly below: an angle equal to smoothAngle does not smooth.
    if(ang < smoothAngle)
      return true;
  return false;
  }

  protected int getInt() {
    // Each component, expected in -1 to 1, maps to 256 plus up to ±255, so 1 to 511, in its own
    // 10-bit field. Example: (0,0,1) packs 256<<20, 256<<10 and 511.
    return (256+(int)(x*255))<<20 | (256+(int)(y*255))<<10 | (256+(int)(z*255));
  }

}
