/*
 * Builds a modal dialog where the user picks finishing services for one lab order. The top of the
 * dialog is a grid with one row per service and one column per print size. Below it is a fixed
 * column of toggle options: studio logo, corrections, die cut, paper type and archive. The grid's
 * services go into the inherited services field and the toggle options go into optionList;
 * getSelectedOptions reads both. The Save & Close button and the window's close box both end in
 * saveAndClose. createDialog must create optionList before buildMainPanel runs, because
 * createToggleOptions adds to that list while the panel is being built.
 */
package com.torberel.client.millers;

import com.torberel.client.LabOrder;
import com.torberel.client.OptionalPriceItem;
import com.torberel.ui.RotatedTextIcon;
import com.torberel.ui.ToggleGroup;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.OrderContext;
import com.torberel.utils.order.OptionView;
import com.torberel.utils.order.OrderEvents;
import com.torberel.utils.order.OrderOption;
import com.torberel.utils.order.OrderService;
import layout.TableLayout;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class FinishingServicesDialog extends OrderEvents {
    /**
     * Root panel placed in the dialog: a scroll pane over the grid and toggles, with the button
     * row beneath it.
     */
    private JPanel mainPanel = null;
    /**
     * Services created for the fixed toggle options, in the order they are laid out. The grid's
     * services live in the inherited services field instead.
     */
    private ArrayList optionList = null;
    /**
     * The dialog is fully built here but not shown; showing it is left to the caller or the base
     * class.
     */
    public FinishingServicesDialog(Lab lab, Window parent, LabOrder order) {
        super(lab,  parent,  order);
        createDialog();
    }

    protected void reset(){};
    private void createDialog() {
        // Must exist before buildMainPanel, because createToggleOptions appends to this list
        // during the build.
        optionList = new ArrayList();
        buildMainPanel();
        // The owner must be a JDialog or a JFrame; any other Window type fails the cast in the
        // else branch.
        if (owner instanceof JDialog) {
            dialog = new JDialog( (JDialog) owner, "Acme Photo's Finishing Services",
                            true);
        }
        else {
            dialog = new JDialog( (JFrame) owner, "Acme Photo's Finishing Services", true);
        }
        // Closing the window does not hide it directly; windowClosing sends the close through
        // saveAndClose instead.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(this);
        dialog.getContentPane().add(mainPanel);
        dialog.setSize(900, 588);
        dialog.setResizable(true);
        Point p = DialogUtils.getCenteredLocation(dialog, owner);
        dialog.setLocation(p);
    }
    private void buildMainPanel(){
        // Two half-width flexible columns surround a 140-pixel centre column that holds the button
        // at cell 1,2. The rows are the filling scroll area, a 10-pixel gap, the 30-pixel button
        // row and a final 10-pixel gap.
        double[][] border = {{.50, 140, .50},
                             {TableLayout.FILL,10,30, 10}};
        mainPanel = new JPanel(new TableLayout(border));

        // Row 3 fills with the grid, row 5 (20 pixels) holds the hint label, and row 7 gives the
        // toggles a fixed 327 pixels. Constraints such as "1,3,3,3" span columns 1 to 3.
        double[][] b2 = {{10,.50,140,.50,10},
                             {10,0, 10,TableLayout.FILL,10,20, 10,327,10}};
        JPanel iP = new JPanel(new TableLayout(b2));
        iP.add(createOptionsGrid(),"1,3,3,3");

        iP.add(new JLabel("<html><font size=4><b>" + "Scroll Down For More Options"),"1,5,3,5");

        iP.add(createToggleOptions(),"1,7,3,7");
        mainPanel.add(new JScrollPane(iP),"0,0,2,0");

        JButton button = new JButton("Save & Close");
        button.addActionListener(this);
        mainPanel.add(button,"1,2");
    }
    protected JPanel createOptionsGrid(){
        // Works on a copy of the lab's service list. The loop below iterates a second copy, so
        // removing items from al does not disturb the iteration.
        ArrayList al = new ArrayList(lab.getServices(this,order));
        // options shown in the toggle panel are kept out of the grid
        for (OrderService os : new ArrayList<OrderService>(al)) {
            String symb = os.getSymbol();
            // MetallicPaper and TrueBlackAndWhite are matched ignoring case; every other symbol
            // must match exactly.
            if (symb.equals("Studiologo=0") ||
                    symb.equals("Studiologo=1") ||
                    symb.equals("Studiologo=2") ||
                    symb.equals("Nocorrections=1") ||
                    symb.equals("dieCutBillfolds=False") ||
                    symb.equals("SEPERATOR") ||
                    symb.equalsIgnoreCase("MetallicPaper=TRUE") ||
                    symb.equalsIgnoreCase("TrueBlackAndWhite=TRUE") ||
                    symb.equals("CDArchive=none") ||
                    symb.equals("CDArchive=All") ||
                    symb.equals("CDArchive=Retouched")
            ) {
                al.remove(os);
            }
        }
        // Inherited field; getSelectedOptions later scans these grid services for selections.
        services = al;
        ArrayList sl = new ArrayList(lab.getPrintSizes());
        // The reversed order sets the column order, and both the header loop and the cell loop
        // walk sl, so each header lines up with its cells.
        Collections.reverse(sl);
        // Collects plain print sizes that the order does not contain. For example, with sizes 4x6
        // and 5x7 and an order holding only 4x6, 5x7 is disabled at this point.
        ArrayList disabledSlots = new ArrayList();
        for (OrderContext oc : (ArrayList<OrderContext>) lab.getPrintSizes()) {
            if (!(oc instanceof OptionalPriceItem)) {
                if (!order.containsSize(oc)) {
                    disabledSlots.add(oc);
                }
            }
        }
        // Any optional price item that the order does contain re-enables every size keyed in its
        // size map. Sizes bundled by such an item therefore stay usable even if the order lacks
        // them.
        for (OrderContext oc : (ArrayList<OrderContext>) lab.getPrintSizes()) {
            if (oc instanceof OptionalPriceItem) {
                if (order.containsSize(oc)) {
                    for (Object o : ((OptionalPriceItem)oc).getSizeMap().keySet()) {
                        disabledSlots.remove(o);
                    }
                }
            }
        }
        // The grid starts with a 160-pixel label column and a 40-pixel header row. Each size adds
        // a 27-pixel column and each service adds a 22-pixel row.
        double HORIZONTAL_WIDTH = 160;
        double VERTICAL_WIDTH = 22;
        double HORIZONTAL_HEIGHT = 27;
        double[][] border = {{10, HORIZONTAL_WIDTH,10,HORIZONTAL_HEIGHT},
                             {10,40,10, VERTICAL_WIDTH}};
        TableLayout l = new TableLayout(border);
        JPanel p = new JPanel(l);
        // Columns 0 to 3 and rows 0 to 3 already exist, so size columns are inserted from index 4
        // onward and service rows from index 3.
        int x = 3, y = 3;
        for (OrderContext oc : (ArrayList<OrderContext>) sl) {
            if (!(oc instanceof OptionalPriceItem)) {
                x++;
                l.insertColumn(x, HORIZONTAL_HEIGHT);
                RotatedTextIcon headerIcon = new RotatedTextIcon(p, oc.getDescription(), 2);
                p.add(new JLabel(headerIcon), String.valueOf(x) + ",1");
            }
        }
        for (OrderService os : (ArrayList<OrderService>) al) {
            // Inserting at y and then incrementing y keeps the service rows in list order above
            // the trailing 22-pixel row.
            l.insertRow(y, VERTICAL_WIDTH);
            p.add(new JLabel(os.getLabel()), "1," + String.valueOf(y) + ",l,c");
            x = 3;
            for (OrderContext oc : (ArrayList<OrderContext>) sl) {
                if (!(oc instanceof OptionalPriceItem)) {
                    x++;
                    OptionView v = os.getView(oc);
                    JComponent comp2add = null;
                    // A size with no view for this service still gets an empty label, so the cell
                    // is occupied.
                    if (v == null) {
                        comp2add = new JLabel("");
                    }
                    else {
                        JToggleButton tog = v.getToggleButton();
                        // For a disabled size, a grey, disabled checkbox stands in for the
                        // service's own toggle, so that toggle is never placed in the grid.
                        if (disabledSlots.contains(oc)) {
                            tog = new JCheckBox("");
                            tog.setEnabled(false);
                            tog.setBackground(Color.lightGray);
                        }
                        else {
                            // The label text is cleared so only the box appears; the service name
                            // already shows in column 1.
                            tog.setText("");
                        }
                        comp2add = tog;
                    }
                    p.add(comp2add, String.valueOf(x) + "," + String.valueOf(
                            y) + ",c,c");
                }
            }
            y++;
        }

        // Forces a layout pass so the inserted rows and columns are sized before the panel is
        // returned.
        p.invalidate();
        p.validate();
        l.layoutContainer(p);
        return p;

    }
	// fixed options shown as toggles below the grid
	private JPanel createToggleOptions(){
        // Toggles sit in the 22-pixel rows at even indices 0 through 18, with spacer rows between
        // them.
        double[][] border = {{ TableLayout.FILL}, {22,5,22,5,22,15,22,15,22,15,22,5,22,15,22,5,22,5,22,5,22,10}};
        JPanel jp = new JPanel(new TableLayout(border));
		// The three studio-logo choices share a ButtonGroup, so selecting one deselects the
		// others.
		ButtonGroup logos = new ButtonGroup();
		// The logo, corrections and die-cut options are used without a null check, so the lab must
		// define them. MetallicPaper, TrueBlackAndWhite and CDArchive=none are optional.
		OrderOption oa3 = lab.findOptionById("Studiologo=0");
        // Each option gets its own service bound to this dialog and order, and its toggle starts
        // out in the option's current selected state.
        OrderService os = oa3.createService(this,order);
        optionList.add(os);
        JToggleButton jtb1 = os.getToggleButton();
        jtb1.setSelected(oa3.isSelected());
		logos.add(jtb1);
        jp.add(jtb1,"0,0");

		OrderOption oa2 = lab.findOptionById("Studiologo=1");
        OrderService os2 = oa2.createService(this,order);
        optionList.add(os2);
        JToggleButton jtb2 = os2.getToggleButton();
        jtb2.setSelected(oa2.isSelected());
		logos.add(jtb2);
        jp.add(jtb2,"0,2");

		OrderOption oa = lab.findOptionById("Studiologo=2");
        OrderService os3 = oa.createService(this,order);
        optionList.add(os3);
        JToggleButton jtb3 = os3.getToggleButton();
        jtb3.setSelected(oa.isSelected());
		logos.add(jtb3);
        jp.add(jtb3,"0,4");

		OrderOption oa4 = lab.findOptionById("Nocorrections=1");
        OrderService nc = oa4.createService(this,order);
        optionList.add(nc);
        JToggleButton jtb4 = nc.getToggleButton();
        jtb4.setSelected(oa4.isSelected());
        jp.add(jtb4,"0,6");

	// Die cut
		OrderOption oa9 = lab.findOptionById("dieCutBillfolds=False");
		OrderService dc = oa9.createService(this,order);
        optionList.add(dc);
        JToggleButton jtb9 = dc.getToggleButton();
        jtb9.setSelected(oa9.isSelected());
        jp.add(jtb9,"0,8");

		ToggleGroup rg = new ToggleGroup();
//		 Metallic paper
		OrderOption oa5 = lab.findOptionById("MetallicPaper=TRUE");
		if (oa5!=null) {
			OrderService os5 = oa5.createService(this, order);
		    optionList.add(os5);
		    JToggleButton jtb5 = os5.getToggleButton();
		    jtb5.setSelected(oa5.isSelected());
		    rg.add(jtb5);
		    jp.add(jtb5, "0,10");
		}
//			 True black and white, in the same group as metallic paper
		OrderOption oa6 = lab.findOptionById("TrueBlackAndWhite=TRUE");
		if (oa6!=null) {
			OrderService os6 = oa6.createService(this, order);
		    optionList.add(os6);
		    JToggleButton jtb6 = os6.getToggleButton();
		    jtb6.setSelected(oa6.isSelected());
		    rg.add(jtb6);
		    jp.add(jtb6, "0,12");
		}
        // The archive choices are mutually exclusive. CDArchive=All and CDArchive=Retouched are
        // looked up only when CDArchive=none exists, and they are then used without a check.
        ButtonGroup groupArchive = new ButtonGroup();
//        Archive option
        OrderOption oa7Zero = lab.findOptionById("CDArchive=none");
        if (oa7Zero !=null) {
        OrderService osArchiveNone = oa7Zero.createService(this,order);
        optionList.add(osArchiveNone);
        JToggleButton jtbArchZero = osArchiveNone.getToggleButton();
        jtbArchZero.setSelected(oa7Zero.isSelected());
        groupArchive.add(jtbArchZero);
        jp.add(jtbArchZero,"0,14");

        OrderOption oa7All = lab.findOptionById("CDArchive=All");
        OrderService osArchiveAll = oa7All.createService(this,order);
        optionList.add(osArchiveAll);
        JToggleButton jtbArchAll = osArchiveAll.getToggleButton();
        jtbArchAll.setSelected(oa7All.isSelected());
        groupArchive.add(jtbArchAll);
        jp.add(jtbArchAll,"0,16");

        OrderOption oa7Ret = lab.findOptionById("CDArchive=Retouched");
        OrderService osArchiveRet = oa7Ret.createService(this,order);
        optionList.add(osArchiveRet);
        JToggleButton jtbArchRet = osArchiveRet.getToggleButton();
        jtbArchRet.setSelected(oa7Ret.isSelected());
        groupArchive.add(jtbArchRet);
        jp.add(jtbArchRet,"0,18");
     }
		return jp;
	}
    public void actionPerformed(ActionEvent e) {
        saveAndClose();
    }
    public void windowClosing(WindowEvent wE) {
        saveAndClose();
    }
    /**
     * Grid services count when they have any selection. Toggle services count only when they are
     * selected and not the default, so an untouched default choice is left out.
     */
    public ArrayList getSelectedOptions(){
        ArrayList retVal = new ArrayList();
        for (OrderService os : (ArrayList<OrderService>) services) {
            if (os.hasSelection()) {
                retVal.add(os);
            }
        }
        for (OrderService os : (ArrayList<OrderService>)optionList) {
            if (os.isSelected() && !os.isDefault()) {
                retVal.add(os);
            }
        }
        return retVal;
    }
    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getOptionList(){
        return optionList;
    }
}
