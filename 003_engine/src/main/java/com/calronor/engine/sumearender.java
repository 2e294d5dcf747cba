/*
 * Declares the contract a renderer backend fulfils: init with render size, display width and an
 * AWT component, register surfaces, textures and environment maps, then per frame call preRender,
 * renderPolygons per batch, postRender and rasterize for the finished Image. The constants are bit
 * fields for packed surface info and for pre-pass, sort and post-pass flags.
 */
package com.calronor.engine;

import java.awt.Component;
import java.awt.Image;

public interface sumearender {
  
  int MD_NONE       		=  0x00;
  int MD_SIDE          	= 0x01;
  int MD_TOP             	= 0x02;
  int MD_FRONT           	= 0x03;
  int MD_MAPCRD  		= 0x04;  
  
  int NOTEXTURE     	= 0x00;
  int TEXTURE       	= 0x01;
  int AFFINE        	= 0x02;
  
  int SH_NONE     	= 0x00;
  int SH_FLAT         	= 0x10;  
  int SH_GOUR     	= 0x20;
  int SH_REFL     	= 0x40;
  
  int TRANSPARENT     	= 0x00000100;
  /**
   * The sign bit; sumeasurface.setSurfType keeps it together with the low 12 bits, where the
   * shading, texture and TRANSPARENT bits sit.
   */
  int DOUBLESIDED    	= 0x80000000;

  /**
   * TXOF spans bits 12 to 21, the ten bits sumeasurface keeps for texMap; ENOF spans bits 22 to
   * 29, the eight bits it keeps for envMap.
   */
  int TXOF 		= 0x003FF000;
  int ENOF 		= 0x3FC00000;

  int FLG_PRE_NONE	= 0x00;
  int FLG_PRE_CLEARZ	= 0x01;
  int FLG_PRE_CLEARC	= 0x02;
  int FLG_PRE_ALL	= 0x03; // 0x01 | 0x02
  
  int FLG_REND_SORT_OBJ = 0x04;
  
  int FLG_POST_FLARES 	= 0x10;
  int FLG_POST_PARTICLES= 0x20;
  int FLG_POST_DOF    	= 0x40;
  /**
   * 0xF0 covers 0x10 through 0x80, so it also sets a bit with no named flag.
   */
  int FLG_POST_ALL  	= 0xF0;
  
  void init(int rwidth, int rheight, int dwidth, Component c);  
  void setSurfaces(sumeasurface[] surfaces);
  
  void preRender(int flags);  
  void postRender(int flags);    
  void renderPolygons(int npolys, float[] points, int[] vidxs, float[] normals, float[] uvmap, float[] btmnrms, int[] surfidx, sumealight light, int sortvalue);

  boolean isHidden(float x, float y, float z, float r, float gizmosize);
  
  int addTexture(Image texture);
  
  int replaceTexture(Image texture, int oldref);
  
  int addEnvMap(Image texture);  
  
  int int2tex(int info);
  
  int int2shd(int info); 
  
  void clearBuffers(int color);
  void clearBuffers(int[] colors);
  
  Image rasterize(); // returns image
  
  void initLight(sumealight l);
  
  void setLightColor(sumealight l, int r, int g, int b, float scale);
  
}
