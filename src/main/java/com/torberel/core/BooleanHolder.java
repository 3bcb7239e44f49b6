/*
 * Mutable wrapper around one boolean, so a flag can be changed through a shared reference.
 */
package com.torberel.core;

public class BooleanHolder {

  private boolean flag;
  
  public BooleanHolder(boolean input) {
    this.flag = input;
  }
  
  public void setFlag(boolean input) {
    this.flag = input;
  }
 
  public boolean isFlag() {
    return this.flag;
  }
}
