/*
 * Fixed set of crop modes, each rendered as a single -crop argument carrying the mode's numeric
 * value.
 */
package com.torberel.imagealigner;

import com.torberel.core.utils.TypedEnum;

public class CropMode extends TypedEnum implements ArgumentProvider {
  /**
   * Public so that ToolType can list it among the keys the montage tool strips.
   */
  public static final String CROP_FLAG = "-crop";
  private CropMode(int value, String description) {
    super(value, description);
  }
  public static CropMode AUTO = new CropMode(0, "Auto");
  public static CropMode NO_CROPPING = new CropMode(1,"No Cropping");
  public static CropMode INTERSECTION = new CropMode(2, "Intersection");
  public static CropMode USES_TARGET = new CropMode(3,"Uses Target");

  public static CropMode[] values() {
    return (CropMode[])TypedEnum.valuesInOrder(CropMode.class);
  }

  /**
   * Returns a new one-entry line; for INTERSECTION that entry is -crop with value 2.
   */
  public CommandLine toArguments() {
    CommandLine cl = new CommandLine();
    CommandArgument arg = new CommandArgument.Builder(CROP_FLAG).withValue(this.value).build();
    cl.addEntry(arg);
    return cl;
  }
}
