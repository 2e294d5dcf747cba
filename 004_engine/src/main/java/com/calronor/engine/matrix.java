/*
 * Public fields only: nine entries mx0 to mx8 plus mx, my and mz, all set to zero on construction.
 */
package com.calronor.engine;

/**
* Matrix
*/
public class matrix
{
 public float mx0,mx1,mx2,mx3,mx4,mx5,mx6,mx7,mx8;
 public float mx,my,mz;
 public matrix()
 {
  mx0=0;   mx1=0;   mx2=0;
  mx3=0;   mx4=0;   mx5=0;
  mx6=0;   mx7=0;   mx8=0;
  mx= 0;   my= 0;   mz= 0;
 }
}
