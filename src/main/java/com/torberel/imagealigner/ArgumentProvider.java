/*
 * Contract for any setting that can render itself as command-line arguments.
 */
package com.torberel.imagealigner;

public interface ArgumentProvider {
  CommandLine toArguments();
}
