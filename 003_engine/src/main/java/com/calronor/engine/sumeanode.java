/*
 * Holds a scene-graph node: a local matrix built from position x, y, z and angles h, p, b, plus
 * links to a parent, a target, the first child and next/prev siblings. Each setter stores its
 * values, replaces the local matrix, then calls validCheck. validCheck marks nodes invalid through
 * the child and next links, and for a node with no parent copies the local matrix into RTmatrix,
 * which getRTmatrix and getPos read.
 */
package com.calronor.engine;

public class sumeanode {
  protected boolean invalid;

  protected matrix3x4 RTmatrix;
  protected matrix3x4 matrix;
  protected float h, p, b;
  protected float x, y, z;
  public String name;
  
  protected sumeanode parent;
  protected sumeanode target;
  
  protected sumeanode next;
  protected sumeanode prev;
  protected sumeanode firstChild;

  /**
   * Leaves matrix and RTmatrix null, since validCheck is not called here; getPos needs RTmatrix
   * set first.
   */
  public sumeanode() {
    invalid=false;
    h=0; p=0; b=0;
    x=0; y=0; z=0;

    name="no name";
    
    parent = null;
    target = null;
    
    next = null;
    prev = null;
    firstChild = null;
  }
  
  public sumeanode(String name) {
    this.name = name;
    invalid = false;
    h=0; p=0; b=0;
    x=0; y=0; z=0;

    parent = null;
    target = null;
   
    next = null;
    prev = null;
    firstChild = null;    
    
    // An identity-style start means a fresh root gets a usable RTmatrix from the validCheck call
    // below.
    this.matrix = new matrix3x4(1.0f);
    
    validCheck();
  }
  
  public void setUserMatrix(matrix3x4 m) {
    this.matrix= m;
    validCheck();
  }
  

  /**
   * A null argument unlinks this node, moving the parent's list head to next when this node was
   * first; any other node gets this node pushed onto the head of its child list.
   */
  public void setParent(sumeanode p) {
    if(p==null) {
      if(parent.firstChild == this)
        parent.firstChild = next;
      if(prev != null)
        prev.next = next;
      if(next != null)
        next.prev = prev;
      parent=null;
      next=null;
      prev=null;
    } else {
      parent=p;
      next = p.firstChild;
      if(p.firstChild!=null)
        p.firstChild.prev = this;
      p.firstChild = this;
      prev=null;
    }
    
    validCheck();
  }
 
  public void setTarget(sumeanode t) {
    target = t;
    validCheck();    
  }
  
  /**
   * Reuses the stored h, p, b so the rebuilt matrix keeps the current rotation; setRot likewise
   * keeps the position.
   */
  public void setPos(float x, float y, float z) {
    this.x=x; this.y=y; this.z=z;
    this.matrix = new matrix3x4(x, y, z, h, p, b);
    validCheck();
  }
  
  public void setRot(float h, float p, float b) {
    this.h=h; this.p=p; this.b=b; 
    this.matrix = new matrix3x4(x, y, z, h, p, b);
    validCheck();
  }

  public void setBoth(float x, float y, float z, float h, float p, float b) {
    this.x=x; this.y=y; this.z=z;
    this.h=h; this.p=p; this.b=b; 
    this.matrix = new matrix3x4(x, y, z, h, p, b);
    validCheck();
  }
  
  public matrix3x4 getRTmatrix() {
    return RTmatrix;
  }
  
  public float[] getPos() {
    return RTmatrix.getPos();
  }
  
  /*
   * change RT matrix in this node and the childs cause one changed
   */
  
  protected void validCheck() {
    // The recursion also follows this node's own next link, so siblings listed after it are marked
    // too.
    invalidateChilds(this);
    // Only a root gets RTmatrix refreshed and its flag cleared; a node with a parent stays marked
    // invalid here.
    if(parent==null) {
      RTmatrix = matrix;
      invalid=false;
    }
  }
  

  protected void invalidateChilds(sumeanode n) {
    if(n.firstChild!=null)
      invalidateChilds(n.firstChild);
    
    if(n.next!=null)
      invalidateChilds(n.next);

    n.invalid = true;
  }  
  
 
}
