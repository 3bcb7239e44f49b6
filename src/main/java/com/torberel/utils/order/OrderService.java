package com.torberel.utils.order;

import com.torberel.client.LabOrder;
import com.torberel.utils.OrderContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

/**
 * A lab service (an order option) offered on an order: its check box for the whole order, and a
 * check box for each order size it is offered for (the results).
 */
public class OrderService {

	/**
	 * The view that lists the services and hears their selection.
	 */
	public interface ServiceDisplay {
		OrderService getSelectedService();

		OrderProduct createHeader(String groupName, OrderService service);

		void onServiceSelected(OrderService service);
	}

	/**
	 * The heading a service is listed under: its option's group. Options offered only on sizes
	 * are not listed.
	 */
	public class Category {
		public String getName() {
			return option.getGroup() == null ? "Order Services" : option.getGroup();
		}

		public boolean isHidden() {
			return !option.isOrderLevel();
		}
	}

	private OrderOption option;
	private ServiceDisplay display;
	private LabOrder order;
	private JToggleButton button;
	private HashMap views = new HashMap();
	private ArrayList results = new ArrayList();

	public OrderService(OrderOption option, ServiceDisplay display, LabOrder order) {
		this.option = option;
		this.display = display;
		this.order = order;
		button = new JCheckBox(option.getDescription());
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applySelection();
			}
		});
	}

	public OrderOption getOption() {
		return option;
	}

	public String getId() {
		return option.getOptionId();
	}

	public String getSymbol() {
		return option.getOptionId();
	}

	public String getEntry() {
		return option.getOptionId();
	}

	public String getDescription() {
		return option.getDescription();
	}

	public String getLabel() {
		return option.getDescription();
	}

	public Category getCategory() {
		return new Category();
	}

	public JToggleButton getButton() {
		return button;
	}

	public JToggleButton getToggleButton() {
		return button;
	}

	public int getGroup() {
		return option.getButtonGroup();
	}

	public boolean isDefault() {
		return option.isInitiallySelected();
	}

	/**
	 * A service in an unselectable button group cannot be left out.
	 */
	public boolean isRequired() {
		return option.getUnselectableButtonGroup() != 0;
	}

	public boolean isImageLevel() {
		return !option.isOrderLevel();
	}

	public boolean isSelected() {
		return button.isSelected();
	}

	/**
	 * Selected for the order, or for any size.
	 */
	public boolean hasSelection() {
		return isSelected() || getEntries().size() > 0;
	}

	public void applySelection() {
		if (display != null)
			display.onServiceSelected(this);
	}

	public void refresh() {
		if (isRequired())
			button.setSelected(true);
	}

	/**
	 * Carries the order-level choice to the size's check box.
	 */
	public void apply(OrderContext size) {
		OptionView view = getView(size);
		if (view != null)
			view.getToggleButton().setSelected(isSelected());
	}

	/**
	 * The check box for a size, or null when the option is not offered for it.
	 */
	public OptionView getView(OrderContext size) {
		if (!option.getSizes().isEmpty() && !option.getSizes().contains(size.getId()))
			return null;
		OptionView view = (OptionView) views.get(size);
		if (view == null) {
			view = new OptionView(new JCheckBox(size.getDescription()));
			views.put(size, view);
			results.add(new OrderResult(size, view, order));
		}
		return view;
	}

	public ArrayList getResults() {
		return results;
	}

	public int getResultCount() {
		return results.size();
	}

	/**
	 * The results selected.
	 */
	public ArrayList getEntries() {
		ArrayList selected = new ArrayList();
		for (Iterator it = results.iterator(); it.hasNext();) {
			OrderResult result = (OrderResult) it.next();
			if (result.isSelected())
				selected.add(result);
		}
		return selected;
	}

	public String toString() {
		return option.getDescription();
	}
}
