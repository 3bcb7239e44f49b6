/*
 * A TypedEnum whose one constant, AUTO with value 0, renders itself as an argument pair, e.g. AUTO
 * gives "-dynamic_range 0".
 */
package com.torberel.imagealigner;

import com.torberel.core.utils.TypedEnum;

public class DynamicRangeMode extends TypedEnum implements ArgumentProvider {
  public static final String DYNAMIC_RANGE_FLAG = "-dynamic_range";
  private DynamicRangeMode(int value, String description) {
    super(value, description);
  }
  public static final DynamicRangeMode AUTO = new DynamicRangeMode(0, "Auto");

  public CommandLine toArguments() {
    CommandLine cl = new CommandLine();
    cl.addEntry(new CommandArgument.Builder(DYNAMIC_RANGE_FLAG).withValue(this.value).build());
    return cl;
  }
}
