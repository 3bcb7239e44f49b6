package com.torberel.utils.order;

/**
 * Which print sizes an order panel lists: every size, or only those of one family. The filter
 * that lets everything through is one shared object, compared by identity.
 */
public class OrderFilter {

	private static final OrderFilter NO_FILTER = new OrderFilter(null);

	private String value;

	private OrderFilter(String value) {
		this.value = value;
	}

	public static OrderFilter noFilter() {
		return NO_FILTER;
	}

	/**
	 * The size family this filter keeps.
	 */
	public String getValue() {
		return value;
	}
}
