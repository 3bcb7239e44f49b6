/*
 * A labelled width and height, ordered by area and then by width. Two options are equal when their
 * width and height match, whatever the label.
 */
package com.torberel.core.system;

public class ScaleOption implements Comparable, Cloneable
{
  private String label = null;
  /**
   * These fields are public and mutable. Changing them on a stored option changes its order,
   * equality and hash.
   */
  public double width = 0.0;
  public double height = 0.0;

  public ScaleOption(String label, double width, double height)
  {
    this.label = label;
    this.width = width;
    this.height = height;
  }

  /**
   * Null arguments throw NullPointerException when unboxed.
   */
  public ScaleOption(String label, Double width, Double height)
  {
    this.label = label;
    this.width = width.doubleValue();
    this.height = height.doubleValue();
  }

  public int compareTo(Object obj)
  {
    int result = 1;
    if (obj instanceof ScaleOption)
    {
      ScaleOption scale = (ScaleOption) obj;
      double area1 = this.width * this.height;
      double area2 = scale.width * scale.height;
      // For example, 3x8 and 4x6 both have area 24, so width decides and 3x8 sorts first, while
      // 6x4 against 4x6 gives 1. A non-ScaleOption argument gives 1.
      result = (area1 < area2) ? -1 :
               (area1 > area2) ? 1 :
               (this.width < scale.width) ? -1 :
               (this.width > scale.width) ? 1 :
               0;
    }
    return result;
  }

  public String toString()
  {
    return label;
  }

  public Object clone()
  {
    return new ScaleOption(label, width, height);
  }

  public boolean equals(Object obj)
  {
    boolean isEqualTo = false;
    if (obj instanceof ScaleOption)
    {
      ScaleOption option = (ScaleOption) obj;
      isEqualTo = (this.width == option.width && this.height == option.height);
    }
    return isEqualTo;
  }

  public int hashCode()
  {
    // Adding 0.0 maps -0.0 to 0.0, which equals() treats as the same value.
    long bits = Double.doubleToLongBits(width + 0.0) * 31 + Double.doubleToLongBits(height + 0.0);
    return (int) (bits ^ (bits >>> 32));
  }
}
