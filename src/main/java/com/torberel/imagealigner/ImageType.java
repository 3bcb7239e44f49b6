/*
 * Fixed set of image types. Each renders as an -image_type argument with its numeric value and
 * also acts as a filter that strips its own list of keys from a finished command line.
 */
package com.torberel.imagealigner;

import com.torberel.core.utils.TypedEnum;

public class ImageType extends TypedEnum implements ArgumentProvider, ArgumentFilter {

  /**
   * Keys that apply removes; only PHOTOGRAPHIC lists one, -blend, while RETINAL and THERMAL pass
   * an empty list.
   */
  String[] extraArgs;
  public static final String IMAGE_TYPE_FLAG = "-image_type";
  private ImageType(int value, String shortDescription, String[] extraArgs) {
    super(value, shortDescription);
    this.extraArgs = extraArgs;
  }
  
  public final static ImageType RETINAL = new ImageType(0, "Retinal",new String[]{});
  public final static ImageType PHOTOGRAPHIC = new ImageType(1, "Photographic",new String[]{"-blend"});
  public final static ImageType THERMAL = new ImageType(2, "Thermal",new String[]{});

  public static ImageType[] values() {
    return (ImageType[])TypedEnum.valuesInOrder(ImageType.class);
  }
  
  public CommandLine toArguments() {
    CommandLine cl = new CommandLine();
    CommandArgument arg = new CommandArgument.Builder(IMAGE_TYPE_FLAG).withValue(this.value).build();
    cl.addEntry(arg);
    return cl;
  }

  public CommandLine apply(CommandLine cl) {
    return cl.removeKeys(extraArgs);    
  }
}
