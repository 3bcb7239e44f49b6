/*
 * Pairs an integer type id with a display name. equals, hashCode and compareTo use only the id, so
 * two types with the same id but different names are equal. A null name becomes an empty string,
 * and ids 1 and 2 count as primary and secondary.
 */
package com.torberel.core.system;

public class ProductType implements Comparable
{
  private static final Integer TYPE_PRIMARY = new Integer(1);
  private static final Integer TYPE_SECONDARY = new Integer(2);
  
  private Integer typeId;
  private String name;
  
  public ProductType(Integer typeId, String name)
  {
    if (typeId == null)
      throw new IllegalArgumentException("Product Type Identifier cannot be null");
    if (name == null)
      name = new String("");
    init(typeId, name);
  }

  public ProductType(String typeId, String name)
  {
    // Throws NumberFormatException when typeId is null or is not a decimal integer.
    Integer typeIdInteger = new Integer(typeId);
    if (name == null)
      name = new String("");
    init(typeIdInteger, name);
  }

  public ProductType(int typeId, String name)
  {
    if (name == null)
      name = new String("");
    init(new Integer(typeId), name);
  }

  private void init(Integer typeId, String name)
  {
    this.typeId = typeId;
    this.name = name;
  }
  
  public final boolean isPrimary()
  {
    // Integer.equals compares values, so any id of 1 counts, not only this constant.
    return typeId.equals(TYPE_PRIMARY);
  }
  
  public final boolean isSecondary()
  {
    return typeId.equals(TYPE_SECONDARY);
  }
  
  public final Integer getTypeId()
  {
    return typeId;
  }
  
  public final String getName()
  {
    return name;
  }
  
  public String toString()
  {
    return name;
  }
  
  public Object clone()
  {
    return new ProductType(typeId, name);
  }
  
  public boolean equals(Object obj)
  {
    boolean equal = false;
    if (obj instanceof ProductType)
    {
      ProductType other = (ProductType) obj;
      return this.typeId.equals(other.typeId);
    }
    return equal;
  }
  
  public int hashCode()
  {
    return typeId.hashCode();
  }
  
  public int compareTo(Object obj)
  {
    // Throws ClassCastException for anything that is not a ProductType, and orders types by
    // ascending id.
    ProductType other = (ProductType) obj;
    return this.typeId.compareTo(other.typeId);
  }
}
