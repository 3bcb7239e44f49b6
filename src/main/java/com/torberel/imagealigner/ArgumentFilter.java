/*
 * Contract for rewriting a finished command line, as ImageType and ToolType do by dropping keys.
 */
package com.torberel.imagealigner;

public interface ArgumentFilter {
  CommandLine apply(CommandLine cl);
}
