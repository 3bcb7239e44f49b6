/*
 * Fixed set of layout choices, each rendered as a single layout argument carrying its numeric
 * value.
 */
package com.torberel.imagealigner;

import com.torberel.core.utils.TypedEnum;

public class LayoutType extends TypedEnum implements ArgumentProvider {
  public static final String LAYOUT_FLAG = "-layout ";
  public final static LayoutType AUTO;
  public final static LayoutType PLANER;
  public final static LayoutType CYLINDRICAL;
  public final static LayoutType REPOSITION;

  static {
    // The constants are assigned in a static block because the constructor declares the checked
    // ClassNotFoundException, which a field initializer cannot throw; a failure is rethrown as
    // ExceptionInInitializerError, and the class then fails to load.
    try {
      AUTO = new LayoutType(0, "Auto");
      PLANER = new LayoutType(1, "Planer");
      CYLINDRICAL = new LayoutType(2, "Cylindrical");
      REPOSITION = new LayoutType(3, "Reposition");
    } catch (ClassNotFoundException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
  
  /**
   * Passes LayoutType.class to TypedEnum, just as ProcessState and ToolType pass their own
   * classes.
   */
  private LayoutType(int value, String shortDescription) throws ClassNotFoundException {
    super(value, shortDescription, LayoutType.class);
  }
  
  /**
   * For CYLINDRICAL the argument carries the value 2.
   */
  public CommandLine toArguments() {
    CommandLine cl = new CommandLine();
    CommandArgument layout = new CommandArgument.Builder(LayoutType.LAYOUT_FLAG)
                                                .withValue(this.value).build();
    cl.addEntry(layout);
    return cl;
    
  }
}
