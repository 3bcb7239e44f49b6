package com.torberel.utils.order;

/**
 * Limits the sizes offered to one product family; noFilter() offers them all.
 */
public class OrderFilter {

	private static final OrderFilter NONE = new OrderFilter(null);

	private String value;

	private OrderFilter(String value) {
		this.value = value;
	}

	public static OrderFilter noFilter() {
		return NONE;
	}

	/**
	 * The family the sizes must belong to.
	 */
	public String getValue() {
		return value;
	}
}
