package com.torberel.utils.order;

import com.torberel.client.LabOrder;
import com.torberel.utils.OrderContext;

/**
 * A service offered for one order size: its check box and the number of prints of that size.
 */
public class OrderResult {

	private OrderContext size;
	private OptionView view;
	private LabOrder order;

	public OrderResult(OrderContext size, OptionView view, LabOrder order) {
		this.size = size;
		this.view = view;
		this.order = order;
	}

	public OrderContext getOrderItem() {
		return size;
	}

	public boolean isSelected() {
		return view.getToggleButton().isSelected();
	}

	public String getQuantity() {
		Object total = order.getSizeTotals(false).get(size);
		return total == null ? "0" : total.toString();
	}
}
