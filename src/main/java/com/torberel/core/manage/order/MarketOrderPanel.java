/*
 * Shows market orders as a tree whose rows are Swing panels. Studio nodes (NumberedNode) get a
 * title and an optional drop-shipping warning. Order nodes get a check box, status icon, quantity,
 * price, view button and a list of error, warning and status lines. buildNodeComponent builds a
 * fresh panel on every call and serves both the renderer and the editor, so the row being edited
 * is a live copy whose controls fire onAction. isReady must run first because it builds the tree.
 * onAction maps a control's name, which is the order number, back to the order.
 */
package com.torberel.core.manage.order;

import com.torberel.core.system.NumberedNode;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.core.ui.common.ErrorDialog;
import com.torberel.core.ui.common.StudioInfoDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class MarketOrderPanel extends FormPanel {

	private static final long serialVersionUID4 = 0L;
	
    /**
     * Action commands for the view button and the check box; onAction tells the two apart by these
     * strings.
     */
    private static final String VIEW_COMMAND = "view-market-order";
    private static final String MARK_COMMAND = "mark-market-order";

	private static final Color BACKGROUND_COLOR = Color.white;
	private static final Color TITLE_COLOR = new Color(0, 0, 143);
	private static final Color TEXT_COLOR = Color.BLACK;
	private static final Color SUCCESS_COLOR = new Color(13, 116, 6);
	private static final Color ERROR_COLOR = new Color(185, 0, 0);
	private static final Color WARNING_COLOR = new Color(244, 122, 0);
	
	private static final Font BOLD_TITLE_FONT = new Font("SansSerif", Font.BOLD, 12);
	private static final Font PLAIN_FONT = new Font("SansSerif", Font.PLAIN, 12);
	private static final Font BOLD_FONT = new Font("SansSerif", Font.BOLD, 11);
	private static final Font BOLD_ITALIC_FONT = new Font("SansSerif", Font.BOLD | Font.ITALIC, 11);
	private static final Font ITALIC_FONT = new Font("SansSerif", Font.ITALIC, 11);
	
	private static final String CATALOG_TITLE = "Catalog Orders";
	
	/**
	 * Row widths come from panelWidth: studio rows are 500 - 10 = 490, order rows 500 - 40 = 460
	 * and other rows the full 500. nodeHeight only seeds the height, which is then replaced by the
	 * panel's preferred height.
	 */
	private int indent = 10;
	private int panelWidth = 500;
	private int nodeHeight = 11;
	
	/**
	 * manager and actionHandler are set in the constructor; treeModel is set only in isReady.
	 */
	OrderTreeModel treeModel;
    OrderManagement manager;
    OrderManageFrame actionHandler;
    
    /**
     * Null until isReady runs, so stopEditing, refreshLayout and onAction all need isReady to have
     * been called first.
     */
    private JTree tree;
    private JScrollPane scrollPane;
    
    //styling of the node renderers and editor
    NumberedNode currentStudio = null;
    /**
     * These fields are overwritten by every buildStudioPanel or buildOrderPanel call. They always
     * refer to the controls of the most recently built row panel and hold meaning only while that
     * row is being filled.
     */
    JLabel studioNameLabel = null;
    JLabel studioWarningLabel = null;
    MarketOrder currentOrder = null;
    JFormattedTextField quantityField = null;
    JFormattedTextField priceField = null;
    JCheckBox selectCheckBox = null;
    JLabel statusIcon = null;
    JLabel orderLabel = null;
	JButton viewButton = null;
	

    /**
     * The renderer calls this for every painted row and the editor for the row being edited. Each
     * call creates a new panel, so nothing carries over between rows except the shared fields.
     */
    public Component buildNodeComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    	FormPanel panel = null;
    	Dimension dim = new Dimension(panelWidth, nodeHeight);
  
		if (value instanceof NumberedNode) { //the node is a Studio
	    	panel = buildStudioPanel();
	    	currentStudio = (NumberedNode) value;
		
	    	//studio name
    		if (currentStudio.getDescription().trim().length() == 0) {
    			studioNameLabel.setText(currentStudio.getName());
    		} else {
    			studioNameLabel.setText(currentStudio.getDescription());       			
    		}

    		//studio/profile settings
    		if (Boolean.valueOf(OrderManagementPrefs.getGlobalPref("is-drop-shipping-enabled")).booleanValue()) {
	    		
    			if (!manager.getStudio().getCurrentLab().isDropShip()){
		    		studioWarningLabel.setText("-- Drop shipping unavailable. All products will ship to your studio.");
    			} 
	    		
	    	}
    		    		
    		//expanded/collapsed format
    		if (expanded) {
    	    	// Expanded studio rows get a one-pixel bottom line in the title color.
    	    	panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, TITLE_COLOR));
    		}
    		
    		dim.width -= indent;
    	}
		else if (value instanceof MarketOrder){ //the node is an Order
			panel = buildOrderPanel();
			currentOrder = (MarketOrder) value;
			
				if (currentOrder.getOrderNumber().equals("999338")){
					int l = 0 + 1;
				}
			
	    	//update various footers with order data
			int rowCount = 5;
			int i = 0;
			
			//order errors & warnings
	    	JLabel warningLabel = null;
	    	JLabel errorLabel = null;

			ArrayList warnings = new ArrayList();
			ArrayList errors = new ArrayList();
			
			errors = currentOrder.getErrorMessages(false); //error messages
			int errorCount = errors.size();
			
			warnings = currentOrder.getWarningMessages(false); //warning messages
			int warningCount = warnings.size();
		
			// The starting value of 5 is replaced here: one line per error, one per warning, and
			// one more when a status text exists. For example, 2 errors, 1 warning and the status
			// "Uploaded" give 4.
			rowCount = errorCount + warningCount;
			String statusText = currentOrder.getStatusText();
			
			if (statusText != null) {
				rowCount++;
			}
			
			//check box
			selectCheckBox.setName(currentOrder.getOrderNumber());
			// Only orders that need attention can be checked. The checked state is read back from
			// the manager on each build, so the box shows the manager's selection rather than its
			// own earlier state.
			selectCheckBox.setEnabled(currentOrder.needsAttention());
			selectCheckBox.setSelected(manager.isOrderSelected(currentOrder));
			
			//icon
			if (!currentOrder.isCleared() && !currentOrder.isUploaded()) {
				if (currentOrder.hasErrors()) {
					statusIcon.setIcon(manager.iconInvalid);
				} else if (currentOrder.hasWarnings()) {
					statusIcon.setIcon(manager.iconYielded);					
				} else {
					statusIcon.setIcon(manager.iconVerified);
				}
			} else { //order is cleared or uploaded
				statusIcon.setIcon(manager.iconVerified);
			}


			//order label
			orderLabel.setText(currentOrder.getDisplayName());
			
			//quantity
			quantityField.setValue(new Long(currentOrder.getQuantity()));
			priceField.setValue(currentOrder.getTotal());
			
			//open/view button						
			if (!manager.getLabConfig().isComplete()) {
				// An incomplete lab configuration shows the setup icon on every order and
				// overrides the error and warning icons. onAction then sends clicks through the
				// studio information dialog.
				viewButton.setIcon(manager.iconSetupProfile); //profile is incomplete
			} else if (!currentOrder.isCleared() && !currentOrder.isUploaded()) {
				if (currentOrder.hasErrors()) {
					viewButton.setIcon(manager.iconMoreInfoError);
				} else if (currentOrder.hasWarnings()) {
					viewButton.setIcon(manager.iconMoreInfoWarning);
				} else {
					viewButton.setIcon(manager.iconMoreInfo);
				}
			} else {
				viewButton.setIcon(manager.iconMoreInfo);
			}
			
			// onAction uses this name as the key to find the order again in the model's map.
			viewButton.setName(currentOrder.getOrderNumber());
			
			//panel for description info
			FormPanel descPanel = createPanel();
			descPanel.setBackground(BACKGROUND_COLOR);
			
			// One preferred size is set per counted line. A status text that is empty but not null
			// is counted here, yet it gets no label below.
			for (int j = 0; j < rowCount; j++){
				descPanel.setColumnSize(j, FormPanel.PREFERRED);
			}
			
			descPanel.setRowSize(0, FormPanel.PREFERRED);
			// Labels go to "0,i", with i counting up through errors, then warnings, then status;
			// in the example above they land at 0,0 through 0,3.
			i = 0;
  
			//error messages
			if (errorCount > 0) {
				for (Iterator iter = errors.iterator(); iter.hasNext(); ) {
					String msg = (String)iter.next();
					errorLabel = descPanel.addLabel("Error: " + msg, "0," + i);
					errorLabel.setFont(BOLD_ITALIC_FONT);
					errorLabel.setForeground(ERROR_COLOR);
					i++;
				}
			}

			//warning message
			if (warningCount > 0) {
				for (Iterator iter = warnings.iterator(); iter.hasNext(); ) {
					String msg = (String)iter.next();
					warningLabel = descPanel.addLabel("Warning: " + msg, "0," + i);
					warningLabel.setFont(BOLD_ITALIC_FONT);
					warningLabel.setForeground(WARNING_COLOR);
					i++;
				}				
			}

			//status message
			if (statusText != null && !"".equals(statusText)) {
				JLabel statusLabel = descPanel.addLabel(statusText, "0," + i);
				statusLabel.setFont(BOLD_FONT);
				statusLabel.setForeground(SUCCESS_COLOR);
				i++;
			}

			descPanel.invalidate();
			// The message panel spans from index 2, the status icon's slot, to index 10, the view
			// button's slot, at second index 1; the controls all sit at 0.
			panel.add(descPanel, "2,1,10,1");
			dim.width -= (indent*4);
    	} else {
    		panel = createPanel(); //leaf nodes -- do nothing
    	}

    	//reset editor component
		panel.setPreferredSize(new Dimension(dim.width, (int)panel.getPreferredSize().getHeight()));
		panel.invalidate();

    	//return the final panel
    	return panel;
    }
    
    public void stopEditing() {
    	// Ends any active edit, so the edited row goes back to its rendered form.
    	tree.stopEditing();
    }

    public MarketOrderPanel(OrderManagement mgr, OrderManageFrame listener, UiListener uiListener) {
        super(uiListener);
        
        // The tree is not built here; isReady does that.
        bindDependencies(mgr, listener);
    }
    
    private void bindDependencies(OrderManagement mgr, OrderManageFrame listener) {
    	manager = mgr;
    	actionHandler = listener;
    }
    
    //build renderer panels -----------------------------------------------------------------------------
    private FormPanel buildStudioPanel() {
		FormPanel panel = createPanel();
		panel.setBackground(BACKGROUND_COLOR);
		
		//panel field setup
		panel.setColumnSize(0, FormPanel.PREFERRED);
		panel.setRowSize(0, indent);
		panel.setRowSize(1, FormPanel.PREFERRED);
		panel.setRowSize(2, FormPanel.FILL);

		//display studio name
    	studioNameLabel = panel.addLabel("", "1,0,l,c");
    	studioNameLabel.setFont(BOLD_TITLE_FONT);
    	studioNameLabel.setForeground(TITLE_COLOR);
    	
    	//display drop shipping warning
    	studioWarningLabel = panel.addLabel("", "2,0,l,c");
    	studioWarningLabel.setFont(ITALIC_FONT);
    	studioWarningLabel.setForeground(Color.DARK_GRAY);
   	
    	//return panel
    	return panel;
    }
    private FormPanel buildOrderPanel() {
		FormPanel panel = createPanel();
		panel.setBackground(BACKGROUND_COLOR);
		
		// The sizes at indices 0 to 10 match the first numbers in the control constraints below.
		// Controls sit at even indices and rowHeight at odd ones, with 60 at 6 and 8, where
		// quantity and price go.
		panel.setColumnSize(0, FormPanel.PREFERRED);
		panel.setColumnSize(1, FormPanel.FILL);	
		
		panel.setRowSize(0, FormPanel.PREFERRED);
		
		panel.setRowSize(1, FormPanel.rowHeight);
		panel.setRowSize(2, FormPanel.PREFERRED);
		
		panel.setRowSize(3, FormPanel.rowHeight);
		panel.setRowSize(4, FormPanel.FILL);

		panel.setRowSize(5, FormPanel.rowHeight);
		panel.setRowSize(6, (double)60);

		panel.setRowSize(7, FormPanel.rowHeight);
		panel.setRowSize(8, (double)60);
		
		panel.setRowSize(9, FormPanel.rowHeight);
		panel.setRowSize(10, FormPanel.PREFERRED);
		

		//select box
		selectCheckBox = panel.addCheckBox("", MARK_COMMAND, "0,0", 0);
		selectCheckBox.setBackground(BACKGROUND_COLOR);
		
		//status icon
		statusIcon = panel.addIconLabel((Icon)null, (String)null, "2,0", 0);
		
		//order #
		orderLabel = panel.addLabel("", "4,0");
		orderLabel.setFont(PLAIN_FONT);
		orderLabel.setForeground(TEXT_COLOR);
		
		//quantity field
		quantityField = panel.addFormattedField((String)null, (String)null, "6,0,c,c", (String)null, 16400);
		quantityField.setBackground(BACKGROUND_COLOR);
		quantityField.setBorder(null);
		quantityField.setFont(PLAIN_FONT);
		quantityField.setForeground(TEXT_COLOR);

		//price field
		priceField = panel.addFormattedField("", (String)null, "8,0,c,c", (String)null, 8256);
		priceField.setBackground(BACKGROUND_COLOR);
		priceField.setBorder(null);
		priceField.setFont(PLAIN_FONT);
		priceField.setForeground(TEXT_COLOR);
		
		//show/edit order samples
		viewButton = panel.addIconButton((Icon)null, VIEW_COMMAND, "10,0", 0);
		viewButton.setVisible(true);
		
		return panel;
    }


    public final void refreshLayout() {		
		// Runs later on the event dispatch thread. The anonymous class captures this panel in an
		// instance initializer and reaches the tree through treeOf.
		SwingUtilities.invokeLater(new Runnable() {
			final MarketOrderPanel panel;
			
			public void run() {
				// Invalidating, then validating, recomputes the tree's layout before the repaint.
				treeOf(panel).invalidate();
				treeOf(panel).validate();
				treeOf(panel).repaint();
			}

			{
				panel = MarketOrderPanel.this;
			}
		});
    }

	public boolean isReady() {
		// The outer layout has one centered slot between margins; the middle of the second
		// dimension is fixed at 530, with 0.5 on each side.
		setColumnSize(0, MARGIN); //margin
		setColumnSize(1, FILL); //center		
		setColumnSize(2, MARGIN); //margin
		
		setRowSize(0, 0.5d); //margin
		setRowSize(1, (double)530); //center
		setRowSize(2, 0.5d); //margin
		
		treeModel = manager.getOrderProcessor();
		tree = new JTree(treeModel);
		// A row height of 0 makes JTree take each row's height from its renderer, so order rows
		// grow with their number of message lines.
		tree.setRowHeight(0); //auto-adjust
		tree.setComponentOrientation(ComponentOrientation.getOrientation(Locale.ENGLISH));

		MarketOrderTreeCellRenderer cellRenderer = new MarketOrderTreeCellRenderer();
		MarketOrderListCellEditor cellEditor = new MarketOrderListCellEditor();

		tree.setCellRenderer(cellRenderer);
		// Renderer and editor both call buildNodeComponent, so an edited row looks the same as a
		// drawn one.
		tree.setCellEditor(cellEditor);
		tree.setDragEnabled(false);

		tree.setScrollsOnExpand(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.setBackground(BACKGROUND_COLOR);
		// Editing must be on for clicks to reach the editor's live check box and button; renderer
		// components only paint.
		tree.setEditable(true);
		// The root is hidden but its handles still show, so studio nodes can be expanded.
		tree.setRootVisible(false);
		tree.setOpaque(true);
		tree.setShowsRootHandles(true);
		tree.invalidate();
		tree.doLayout();
	
		scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setViewportView(tree);
		scrollPane.getViewport().setBounds(5, 5, 520, scrollPane.getHeight() - 10);
		scrollPane.getViewport().add(tree);
		scrollPane.getViewport().doLayout(); 
		scrollPane.setVisible(true);
		
		add(scrollPane, "1,1");
		
		// Each call builds and adds a new tree and scroll pane, and always reports ready.
		return true;
	}

	public boolean isDone() {
		return true;
	}

	public boolean canGoBack() {
		// Going back refreshes the tree layout and is always allowed.
		refreshLayout();
		return true;
	}

	public boolean canGoForward() {
		return true;
	}

	public void onAction(ActionEvent e) {
		// Editing is stopped first, so the row is redrawn from current data after the action.
		tree.stopEditing();
		
		if (e.getSource() == null) return;
		
		// buildNodeComponent names the controls with their order number; unnamed sources are
		// ignored.
		String key = ((Component)e.getSource()).getName();
		
		if (key == null || "".equals(key)) return;
	
		// This is null when the key is not in the model's map.
		MarketOrder order = (MarketOrder) treeModel.getOrdersByKey().get(key);
	
		if (e.getActionCommand().equals(VIEW_COMMAND)) {

			// With incomplete lab data, the missing fields are shown first, then the studio
			// information dialog. The editor opens only if that dialog is accepted.
			if (!manager.getLabConfig().isComplete()) {
				ErrorDialog dlg = new ErrorDialog(MarketOrderPanel.this, manager.console, manager.getLabConfig().buildMissingFieldsMessage(), "Incomplete Studio Information");
				dlg.showModal();
				
				StudioInfoDialog dialog = new StudioInfoDialog(MarketOrderPanel.this, manager.console, manager.getLabConfig());
				dialog.showModal();

				if (dialog.isAccepted()) {
					actionHandler.showEditor(order);		
				}
			} else if (order != null) {
				actionHandler.showEditor(order);		
			} 
		} else {
			if (e.getActionCommand().equals(MARK_COMMAND) && order != null) {
				// Checking the box with incomplete lab data first unchecks it. It is checked
				// again, and the order selected, only if the studio dialog is accepted. Unchecking
				// always removes the order from the selection.
				if (((JCheckBox)(e.getSource())).isSelected()) {
					if (!manager.getLabConfig().isComplete()) {
						((JCheckBox)(e.getSource())).setSelected(false);

						ErrorDialog dlg = new ErrorDialog(MarketOrderPanel.this, manager.console, manager.getLabConfig().buildMissingFieldsMessage(), "Incomplete Studio Information");
						dlg.showModal();
						
						StudioInfoDialog dialog = new StudioInfoDialog(MarketOrderPanel.this, manager.console, manager.getLabConfig());
						dialog.showModal();

						if (dialog.isAccepted()) {
							((JCheckBox)(e.getSource())).setSelected(true);
							manager.addSelectedOrder(order);		
						}					
					} else {
						manager.addSelectedOrder(order);		
					}
				} else {
					manager.removeSelectedOrder(order);
				}
			}
		} 
	}

	public void componentResized(ComponentEvent e) {
	}
	
    //inner classes
    class MarketOrderListCellEditor extends AbstractCellEditor implements TreeCellEditor {
    	private static final long serialVersionUID = 1L;
		
    	private Component component = null;
        Object value;
        final MarketOrderPanel panel;
        
        public Component getTreeCellEditorComponent(JTree tree, Object value,
        											boolean isSelected, boolean expanded,
        											boolean leaf, int row) {
            // The node itself is kept as the editor value, so finishing an edit hands back the
            // same node.
            this.value = value;
            
        	component = panel.buildNodeComponent(tree, value, isSelected, expanded, leaf, row, true);
 
        	return component;
        }

        public Object getCellEditorValue() {
            return value;
        }
        
        MarketOrderListCellEditor() {
        	panel = MarketOrderPanel.this;
        	component = null;
        }
    }

    class MarketOrderTreeCellRenderer implements TreeCellRenderer {
    	private static final long serialVersionUID = 0L;

    	public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                  boolean selected, boolean expanded,
                                                  boolean leaf, int row,
                                                  boolean hasFocus) {
    		// Delegates to the shared builder and passes hasFocus through; the editor always
    		// passes true.
    		return panel.buildNodeComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      	}

      	final MarketOrderPanel panel;
      	
      	MarketOrderTreeCellRenderer() {
    		panel = MarketOrderPanel.this;
    	}
    }
    
    //Accessors/Mutators ---------------------------------------------
	public JTree getTree() {
		return tree;
	}
    
    //static accessors for use in inner classes
    static JTree treeOf(MarketOrderPanel panel) {
    	return panel.tree;
    }

}
