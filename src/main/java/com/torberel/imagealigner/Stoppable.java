/*
 * Contract for anything that can be asked to stop.
 */
package com.torberel.imagealigner;

public interface Stoppable {

  public void stop();

}
