package com.calronor.engine;

public class sumeasurface
{
    public String name;
    public int surftype;
    public int maptype;
    /**
     * voffset starts at zero, the same as the other float fields.
     */
    public float left,right,top,bottom,voffset=0;
    public int depthbias;
}
