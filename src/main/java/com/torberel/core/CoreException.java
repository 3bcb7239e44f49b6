package com.torberel.core;

/**
 * A checked exception that carries only a message, with no cause.
 */
public class CoreException extends Exception {

  public CoreException(String msg) {
    super(msg);
  }

}
