/*
 * Describes one material: mapping size and centre, map and surface type bits, texture and
 * environment slots, colour, transparency, specular level, smoothing angle and an optional
 * rotation. Setters clamp or mask their input into the packed integer forms the renderer constants
 * define.
 */
package com.calronor.engine;

public class sumeasurface {
  protected String name;
  protected float uSize, vSize, uCenter, vCenter;
  protected float smoothAngle;
  protected int surfType, mapType;
  protected int texMap, envMap, texCacheOfs;
  protected int rgb, trn, spc;
  
  protected matrix3x3 rot;

  public sumeasurface(String name, int surfType, int mapType, float u, float v, float uCenter, float vCenter) {
    this.name = name;
    this.uSize = u;
    this.vSize = v;
    this.uCenter = uCenter;
    this.vCenter = vCenter;
    this.mapType = mapType;
    this.surfType = surfType;
    this.rgb=0x808080;
    this.smoothAngle=1.4f;
    // Runs after surfType is stored, so the setTransparency(0) call below clears any TRANSPARENT
    // bit passed to the constructor.
    setSpecular(0.0f);
    setTransparency(0.0f);
    rot = null;
   }

  public String getName() {
    return name;
  }
  
  /**
   * Bits 8 and 9 pick a band at 0, 256, 512 or 768, and the low eight bits are shifted right by 0,
   * 2, 4 or 6 within it. Example 0x1A7: band 256, 0xA7 is 167, 167>>2 is 41, so texCacheOfs is
   * 297.
   */
  public void setTexture(int texMap) {
    this.texMap=texMap&0x3FF;
    if((texMap&0x300)==0) {
      this.texCacheOfs=texMap&255;
    }
    if((texMap&0x300)==256) {
      this.texCacheOfs=256+((texMap&255)>>2);
    }     
    if((texMap&0x300)==512) {
      this.texCacheOfs=512+((texMap&255)>>4);
    }
    if((texMap&0x300)==768) {
      this.texCacheOfs=768+((texMap&255)>>6);
    }
  }
  
  public void setEnv(int envMap) {
    this.envMap=envMap&255;
  }
  
  public void setSurfType(int surfType) {
    this.surfType=surfType&0x80000FFF;
  }
  
  public void setMapType(int mapType) {
    this.mapType=mapType;
  }  
  
  public void setRGB(int rgb) {
    this.rgb=rgb&16777215;
  }
  public void setTransparency(float trn) {
    if(trn<=0) {
      trn=0;
      surfType &= ~0x100;
    } else {
      if(trn>1) trn=1;
      surfType |= 256;
    }
    // Scaled by 256, so full transparency stores 256 while setSpecular tops out at 255.
    this.trn=(int)(trn*256);
  }
  
  public void setSpecular(float spc) {
    if(spc<0) spc=0;
    if(spc>1) spc=1;
    this.spc=(int)(spc*255);
  }  
  
  public void setSmoothAngle(float angle) {
    if(angle<0) angle=0;
    if(angle>180) angle=180;
    // The constructor's 1.4f is in this stored unit; getSmoothAngle multiplies by A2R again to
    // return the clamped 0 to 180 input.
    this.smoothAngle=(float)(angle/sumeaengine.A2R);
  }
  
  public float getSmoothAngle() {
    return (float)(smoothAngle*sumeaengine.A2R);
  }
  
  public void setRot(float h, float p, float b) {
    // All-zero angles leave rot null so no rotation matrix is built.
    if((h!=0)||(p!=0)||(b!=0)) rot = new matrix3x3(h,p,b);
    else rot=null;
  }
  
  
}
