/*
 * Wraps a single Integer as a key whose ordering, equality, hash and text all come from that
 * value, with clone producing a new key over the same Integer.
 */
package com.torberel.core.system;

public class IntegerKey
  implements Comparable, Cloneable
{
  private Integer value = null;

  public IntegerKey(int theValue) {
    value = new Integer(theValue);
  }

  public IntegerKey(Integer theValue) {
    value = theValue;
  }

  public int compareTo(Object theObject) {
    // Comparing against anything that is not an IntegerKey keeps 1, which ranks this key after it.
    int aResult = 1;
    if (theObject instanceof IntegerKey) {
      IntegerKey aKey = (IntegerKey)theObject;
      aResult = value.compareTo(aKey.value);
    }
    return aResult;
  }

  public String toString() {
    return value.toString();
  }

  public int getValue() {
    return value.intValue();
  }

  public Object clone() {
    return new IntegerKey(value);
  }

  public boolean equals(Object theValue) {
    boolean aResult = false;
    if (theValue instanceof IntegerKey) {
      IntegerKey aKey = (IntegerKey)theValue;
      aResult = value.equals(aKey.value);
    }
    return aResult;
  }

  public int hashCode() {
    return value.hashCode();
  }
}
