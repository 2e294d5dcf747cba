/*
 * Collects integer offsets that share this vertex, in insertion order.
 */
package com.calronor.engine;

public class svertex {
  protected java.util.Vector<Integer> shared;
  
  public svertex() {
    shared = new java.util.Vector();
  }

  protected void addOfs(int ofs) {
    shared.addElement(new Integer(ofs));
  }  
  
}
