/*
 * Models a node with an id, name, description, alias, tag and an insertion-ordered set of
 * children. Equality and hashing look only at the id, while the Comparator side orders two nodes
 * by their ids read as integers, using only its arguments and no field of this instance.
 */
package com.torberel.core.system;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

public class NumberedNode
	implements Comparator
{

  public NumberedNode() {
    initialize();
  }

  private final void initialize() {
    // LinkedHashSet keeps children in the order they were added and drops an element already
    // present by equals.
    children = new LinkedHashSet();
  }

  public String getId() {
    return id;
  }

  public void setId(String theId) {
    id = theId;
  }

  public String getName() {
    return name;
  }

  public void setName(String theName) {
    name = theName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String theDescription) {
    description = theDescription;
  }

  /**
   * Returns the live set, so callers that add or remove children change this node directly.
   */
  public Set getChildren() {
    return children;
  }

  public int hashCode() {
    return (id == null ? 0 : id.hashCode());
  }

  public boolean equals(Object theObject) {
    boolean aResult = false;
    if (theObject != null) {
      if (theObject instanceof NumberedNode) {
        // Two null ids count as equal; name, description, alias, tag and children play no part.
        if (((NumberedNode)theObject).id == null ? id == null : ((NumberedNode)theObject).id.equals(id))
          aResult = true;
      }
    }
    return aResult;
  }

	/**
	 * Ids compare as numbers, so "9" sorts before "10". Equal numbers give 0. Null, blank
	 * or non-node arguments give 0. A non-numeric id throws NumberFormatException.
	 */
	public int compare(Object theObj1, Object theObj2) {
		int aResult = 0;
		if ((theObj1 != null) && (theObj2 != null)) {
			if ((theObj1 instanceof NumberedNode) && (theObj2 instanceof NumberedNode)) {
				if ((((NumberedNode)theObj1).getId() != null) && (((NumberedNode)theObj2).getId() != null)) {
					if (("".equals(((NumberedNode)theObj1).getId())) || ("".equals(((NumberedNode)theObj2).getId()))) {
						// a blank number on either side compares as 0
					} else {
						// Integer.compare yields the sign without subtracting, so extreme values
						// cannot overflow. Ids "7" and "07" compare as 0, though equals calls them
						// different.
						aResult = Integer.compare(Integer.valueOf(((NumberedNode)theObj1).getId()).intValue(), Integer.valueOf(((NumberedNode)theObj2).getId()).intValue());
					}
				}
			}
		}
		return aResult;
	}

  public String id;
  public String name;
  public String description;

  public String alias = null;
  public String tag = null;

  Set children;
}
