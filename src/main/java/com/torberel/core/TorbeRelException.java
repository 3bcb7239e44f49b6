/*
 * Checked exception carrying only a message, passed to Exception's constructor.
 */
package com.torberel.core;

public class TorbeRelException extends Exception {

  public TorbeRelException(String msg) {
    super(msg);
  }

}
