/*
 * Builds a scrollable panel of the lab's order services for one client, with a bold heading for
 * each category and each service's toggle button on its own row. The constructor stores the lab,
 * owner and client and calls initialize, which fetches the services, groups them by category name,
 * lays out the rows and refreshes every service. Services that share a nonzero group number go
 * into one ButtonGroup, so only one of them can be on at a time. Callers read the user's choices
 * through getSelectedServices or push every service into an order with applyOrder, and registered
 * listeners receive the full service list when notifyListeners runs.
 */
package com.torberel.utils.order;

import com.torberel.client.LabOrder;
import com.torberel.ui.TableLayoutPanel;
import com.torberel.utils.Lab;
import com.torberel.utils.OrderContext;
import com.torberel.utils.DialogUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import layout.TableLayout;

/**
 * Panel listing the lab's order services grouped by category, with a toggle
 * button for each service.
 */
public class OrderServicesPanel extends JPanel implements OrderService.ServiceDisplay {
    /**
     * Raw list that only addListener fills here, so the cast in notifyListeners expects every
     * element to be an OrderEvents.OrderServicesSelected.
     */
    protected ArrayList listeners = new ArrayList();

    public void addListener(OrderEvents.OrderServicesSelected listener) {
        listeners.add(listener);
    }

    public void removeListener(OrderEvents.OrderServicesSelected listener) {
        listeners.remove(listener);
    }

    /**
     * Hands each listener the whole services list, not the result of getSelectedServices, so a
     * listener sees unselected and hidden services too.
     */
    protected void notifyListeners() {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            OrderEvents.OrderServicesSelected orderServicesSelected = (OrderEvents.OrderServicesSelected) iterator.next();
            orderServicesSelected.onServicesChanged(services);
        }
    }

    /**
     * Keys are category names; serviceNames holds the same keys in first-seen order, because
     * HashMap iteration order is not stable.
     */
    private HashMap servicesByName = new HashMap();  // This is a map of ArrayLists
    private ArrayList serviceNames = new ArrayList();
    private ArrayList pendingServices = new ArrayList();
    private ArrayList reservedServices = new ArrayList();
    /**
     * Filled from lab.getServices in initialize; every later method iterates this list.
     */
    protected ArrayList services = new ArrayList();
    protected Lab lab = null;
    protected LabOrder client = null;
    private JScrollPane scrollPane = null;
    private HashMap pendingGroups = new HashMap();
    private JDialog dialog = null;
    private Window owner = null;

    public OrderServicesPanel(Lab lab, Window owner, LabOrder client) {
        this.lab = lab;
        this.client = client;
        this.owner = owner;
        initialize();
    }

    /**
     * The order matters: grouping needs services, buildLayout reads the grouped names, and
     * refreshServices runs after the buttons are placed.
     */
    protected void initialize() {
        services = lab.getServices(this, client);
        groupServicesByName();
        buildLayout();
        refreshServices();
        repaint();
        if (dialog != null)
            dialog.setVisible(true);
    }

    private void buildLayout() {
        double borderSize = 0;
        // In TableLayout -1.0 means fill, so the middle cell (1,3) takes all the space while the
        // border rows and columns are zero wide.
        double[][] grid = {{borderSize, -1.0, borderSize}, {borderSize, borderSize, borderSize, -1.0, borderSize}};
        setLayout(new TableLayout(grid));
        String html = "<html>PLEASE NOTE: All the services you select below will be " +
                "applied to the specific print selected unless otherwise specified.";
        JScrollPane servicesPane = new JScrollPane(buildServicePanel());
        // Gives the viewport the panel's colour, so the area below the last row matches the rest
        // of the panel.
        servicesPane.getViewport().setBackground(getBackground());
        add(servicesPane, "1,3");
        if (dialog != null) {
            if (owner instanceof Dialog)
                dialog = new JDialog((Dialog) owner, "Order Services", true);
            else dialog = new JDialog((Frame) owner, "Order Services", true);
            dialog.getContentPane().add(this);
            dialog.setSize(450, 500);
            dialog.setLocation(DialogUtils.getCenteredLocation(dialog, owner));
        }
    }

    /**
     * Each category adds a 22px heading row spanning columns 1 to 2, a 5px gap, one 22px row per
     * service with its button in column 2, and a 10px closing gap. Rows are inserted at
     * rowCounter, which starts at 2 after the two initial rows. For example, a first category with
     * two services fills rows 2 (heading), 3 (gap), 4 and 5 (buttons) and 6 (gap), so the next
     * category starts at 7.
     */
    private JPanel buildServicePanel() {
        // Maps a group number, as a string, to its ButtonGroup; it is local to this build, so
        // grouping only ties together buttons on this panel.
        HashMap spareGroups = new HashMap();
        double rowHeight = 22;
        double labelRowHeight = 28;
        double borderSize = 10;
        double rowNameSize = 15;
        double rowSize = -1.0;
        // -2.0 is TableLayout's preferred size, so column 2 is as wide as the widest button and
        // column 3 fills the remaining width.
        double[][] grid = {{borderSize, rowNameSize, -2.0, rowSize, rowNameSize}, {0.0, borderSize}};
        TableLayout layout = new TableLayout(grid);
        JPanel servicePanel = new TableLayoutPanel(layout);
        int rowCounter = 2;
        for (Iterator iterator = serviceNames.iterator(); iterator.hasNext();) {
            String serviceName = (String) iterator.next();
            ArrayList serviceTree = (ArrayList) servicesByName.get(serviceName);
            JLabel label = null;
            if (serviceTree.size() > 0) {
                // The heading text comes from the first service's category, since every service in
                // this list was grouped under that category name.
                String name = ((OrderService) serviceTree.get(0)).getCategory().getName();
                label = new JLabel(new StringBuffer("<html><font size=4><b>").append(name).toString());
                layout.insertRow(rowCounter, rowHeight);
                servicePanel.add(label, new StringBuffer("1,").append(String.valueOf(rowCounter)).append(",2,").append(String.valueOf(rowCounter)).toString());
                rowCounter++;
                layout.insertRow(rowCounter, 5);
                rowCounter++;
            }
            boolean foundContent = false;
            for (Iterator serviceIterator = serviceTree.iterator(); serviceIterator.hasNext();) {
                OrderService s = (OrderService) serviceIterator.next();
                foundContent = true;
                layout.insertRow(rowCounter, rowHeight);
                servicePanel.add(s.getButton(), new StringBuffer("2,").append(String.valueOf(rowCounter)).toString());
                servicePanel.add(s.getButton(), new StringBuffer("2,").append(String.valueOf(rowCounter)).toString());
                // Group 0 means the button belongs to no group.
                if (s.getGroup() != 0)
                    groupButton(s.getButton(), s.getGroup(), spareGroups);
                // Defaults are switched on after grouping, so if two defaults share a group the
                // ButtonGroup leaves only the later one selected, even though applySelection has
                // run for both.
                if (s.isDefault()) {
                    s.getButton().setSelected(true);
                    s.applySelection();
                }
                rowCounter++;
            }
            if (foundContent) {
                layout.insertRow(rowCounter, borderSize);
                rowCounter++;
            } else {
                rowCounter--;
                servicePanel.remove(label);
                layout.setRow(rowCounter, 0);
                rowCounter--;
            }
        }
        return servicePanel;
    }

    private void groupButton(JToggleButton button, int groupNum, Map groups) {
        addToButtonGroup(button, String.valueOf(groupNum), groups);
    }

    /**
     * Creates the group the first time a name is seen and reuses it afterwards, so buttons with
     * equal group numbers become mutually exclusive.
     */
    private void addToButtonGroup(JToggleButton button, String groupName, Map groups) {
        ButtonGroup bg = ((ButtonGroup) groups.get(groupName));
        if (bg != null) {
            bg.add(button);
        } else {
            bg = new ButtonGroup();
            bg.add(button);
            groups.put(groupName, bg);
        }
    }

    /**
     * Required services are always returned, even in hidden categories; any other service counts
     * only when its category is visible and it reports itself selected. The result keeps the order
     * of services.
     */
    public ArrayList getSelectedServices() {
        ArrayList selectedServices = new ArrayList();
        for (Iterator iterator = services.iterator(); iterator.hasNext();) {
            OrderService s = (OrderService) iterator.next();
            if (s.isRequired()) {
                selectedServices.add(s);
            } else {
                if (!s.getCategory().isHidden() && s.isSelected()) {
                    selectedServices.add(s);
                }
            }
        }
        return selectedServices;
    }

    /**
     * Services with a null category name or a hidden category are left off the panel. For example,
     * visible categories met in the order A, B, A give serviceNames [A, B], and A's list holds the
     * first and third services.
     */
    private void groupServicesByName() {
        for (Iterator iterator = services.iterator(); iterator.hasNext();) {
            OrderService s = (OrderService) iterator.next();
            String name = s.getCategory().getName();
            if (name != null && !s.getCategory().isHidden()) {
                ArrayList list = (ArrayList) servicesByName.get(name);
                if (list == null) {
                    list = new ArrayList();
                    servicesByName.put(name, list);
                    serviceNames.add(name);
                }
                list.add(s);
            }
        }
    }

    /**
     * Lets each service update its own state; initialize calls this once, after the layout is
     * built.
     */
    public void refreshServices() {
        for (Iterator iterator = services.iterator(); iterator.hasNext();) {
            OrderService orderService = (OrderService) iterator.next();
            orderService.refresh();
        }
    }

    /**
     * Calls apply on every service, with no filtering by selection or hidden category in this
     * loop.
     */
    public void applyOrder(OrderContext order) {
        for (Iterator iterator = services.iterator(); iterator.hasNext();) {
            OrderService orderService = (OrderService) iterator.next();
            orderService.apply(order);
        }
    }

    /**
     * Always returns null; this panel has no single selected service.
     */
    public OrderService getSelectedService() {
        return null;
    }

    public OrderProduct createHeader(String groupName, OrderService service) {
        return null;
    }

    public void onServiceSelected(OrderService service) {
    }
}
