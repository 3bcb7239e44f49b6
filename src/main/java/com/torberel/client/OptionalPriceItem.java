package com.torberel.client;

import com.torberel.utils.OrderContext;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * A package: one product made of several print sizes, each with a count.
 */
public class OptionalPriceItem extends OrderContext {

	/**
	 * OrderContext -> Integer count of that size in one package.
	 */
	protected HashMap sizeMap = new HashMap();

	public OptionalPriceItem(Element e) {
		super(e);
	}

	public HashMap getSizeMap() {
		return sizeMap;
	}

	/**
	 * The number of prints in one package.
	 */
	public int getWeight() {
		int weight = 0;
		for (Iterator it = sizeMap.values().iterator(); it.hasNext();)
			weight += ((Integer) it.next()).intValue();
		return weight;
	}
}
