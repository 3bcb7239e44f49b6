/*
 * Keeps the storefront's market orders in a two-level Swing tree. The model itself is the root,
 * each group node holds the orders that share one notes value, and two insertion-ordered maps
 * index the groups by that value and the orders by order number. Orders arrive through addOrder,
 * or through the inner XML reader that syncOrders runs over an order list it downloads into the
 * lab's data directory. Both paths create a group the first time its notes value is seen, attach
 * the order, then let evaluateOrder set its pause flags. attachEntry and detachEntry keep a
 * group's child set, the order map and the tree listeners in step, and listeners are notified on
 * the Swing event thread.
 */
package com.torberel.core.manage.order;

import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.core.TorbeRelException;
import com.torberel.core.metadata.Metadata;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.studio.StudioApplication;
import com.torberel.core.system.NumberedNode;
import com.torberel.core.system.StorefrontOrder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.xml.sax.Attributes;

/**
 * Acts as an Order List Manager for All Orders.
 * 
 */
public class OrderTreeModel implements TreeModel, PropertyChangeListener {
	/**
	 * Every attached order, keyed by order number in insertion order. Within this class only
	 * attachEntry and detachEntry change it. attachEntry and checkAllOrders lock on this map.
	 */
	private Map ordersByKey;
	/**
	 * Group nodes keyed by notes value. Insertion order here is the order of the root's children,
	 * so a group's position in values().toArray() is the tree index used by getChild and
	 * getIndexOfChild.
	 */
	private Map groupsByKey;
	private Vector listDataListeners;
	private Vector treeListeners;
	private StudioApplication studioContext;
	/**
	 * Static, so every instance and getStorefront see the OrderManagement passed to the most
	 * recent constructor.
	 */
	private static OrderManagement storefront;
	/**
	 * Created lazily by syncOrders and reused for as long as getLoaded() reports true.
	 */
	private OrderListHandler monitor;
	/**
	 * Parses the downloaded list; its reader attaches each order back into this model.
	 */
	private MarketOrderListData orderListData;

	/**
	 * The initialize method.
	 */
	private final void initialize(StudioApplication studioApp, OrderManagement storefront) {
		studioContext = studioApp;
		this.storefront = storefront;
		// Insertion order is kept so that the child indices in tree events stay stable between
		// calls.
		groupsByKey = new LinkedHashMap();
		ordersByKey = new LinkedHashMap();
		listDataListeners = new Vector();
		treeListeners = new Vector();
		orderListData = new MarketOrderListData();
	}

	/**
	 * Adds an order to the order list.
	 * 
	 * @param so
	 * @throws TorbeRelException
	 */
	public void addOrder(MarketOrder so) throws TorbeRelException {
		// When automation is inactive, the whole run is stopped with an exception rather than the
		// order being skipped.
		if (!OrderManagement.isActive()) {
			throw new TorbeRelException("Forcefully Exiting Storefront Order Automation...");
		}
		// Validation + Integrity
		if (so != null && so.isInitialized()) {
			if (groupsByKey.containsKey(so.getNotes())) {
				NumberedNode node = (NumberedNode)groupsByKey.get(so.getNotes());

				// An order already in this group's child set causes nothing at all, not even a
				// storefront update.
				if (!node.getChildren().contains(so)) {
					// But Order Not in Group List
					MarketOrder orderResult = findOrder(so.getOrderNumber());
					if (orderResult == null) {
						placeOrder(node, so);
					} else {
						so = orderResult;
					}

					// Only imported orders update the storefront: enter, then incrementOther, then
					// refreshWindow.
					if (so.isImported()) {
						storefront.enter();
						storefront.incrementOther();
						storefront.refreshWindow();
					}
				}
			} else {
				// The first order with a new notes value creates its group, named after the
				// order's lab name and address. The group is inserted into the tree before the
				// order so that pathFor can resolve the order's parent.
				NumberedNode node = new NumberedNode();
				node.setId(so.getNotes());
				node.setName(so.getLabName2());
				node.setDescription(so.getLabAddress());
				addGroup(node);

				// Group Not Found or Order with Lab Not Found
				MarketOrder orderResult = findOrder(so.getOrderNumber());
				if (orderResult == null) {
					placeOrder(node, so);
				} else {
					so = orderResult;
				}

				if (so.isImported()) {
					storefront.enter();
					storefront.incrementOther();
					storefront.refreshWindow();
				}
			}

		}
	}

	/**
	 * @param studioApp
	 * @param storefront
	 */
	public OrderTreeModel(StudioApplication studioApp, OrderManagement storefront) {
		initialize(studioApp, storefront);
	}

	/**
	 * Removes a Particular Order
	 * 
	 * @param remove
	 */
	void removeOrder(MarketOrder remove) {

		// Keys are collected first and orders detached afterwards, so ordersByKey is never changed
		// while its values are being walked.
		ArrayList tempKeyList = new ArrayList();

		// A null argument means a sweep that picks every order marked cleared or uploaded.
		// Otherwise only the given order's number is used.
		if (remove == null) {
			Object[] orders = ordersByKey.values().toArray();

			for (int x = 0; x < orders.length; x++) {
				MarketOrder order = (MarketOrder)orders[x];

				if (order.isCleared() || order.isUploaded()) {
					tempKeyList.add(order.getOrderNumber());
				}
			}
		} else {
			tempKeyList.add(remove.getOrderNumber());
		}

		// Notes values of the groups touched, without duplicates, so groups left empty can be
		// pruned once all orders are detached.
		ArrayList tempGroupList = new ArrayList();

		Iterator iterator = tempKeyList.iterator();
		while (iterator != null && iterator.hasNext()) {
			String key = (String)iterator.next();

			// Numbers that are no longer attached are skipped, for example a given order that has
			// already been removed.
			if (!ordersByKey.containsKey(key)) {
				continue;
			}

			MarketOrder order = (MarketOrder)ordersByKey.get(key);
			NumberedNode groupNode = (NumberedNode)groupsByKey.get(order.getNotes());

			if (!tempGroupList.contains(order.getNotes())) {
				tempGroupList.add(order.getNotes());
			}

			// Detaching first lets pathFor and the map removal read the order's notes and number
			// before destroy runs.
			detachEntry(groupNode, order);
			order.destroy();
			order = null;
		}

		iterator = tempGroupList.iterator();
		while (iterator != null && iterator.hasNext()) {
			String key = (String)iterator.next();

			if (!groupsByKey.containsKey(key)) {
				continue;
			}

			NumberedNode groupNode = (NumberedNode)groupsByKey.get(key);

			// Only a group whose child set exists and is empty is removed. A group that still
			// holds orders stays in the tree.
			if (groupNode == null || groupNode.getChildren() == null || groupNode.getChildren().size() != 0) {
				continue;
			}

			removeGroup(groupNode);
		}
	}

	/**
	 * Destroys every order in the list.
	 */
	public void refreshAll() {
		// Each order's destroy is called, but the orders stay in both maps and in the tree.
		Iterator it = ordersByKey.values().iterator();
		while (it != null && it.hasNext()) {
			MarketOrder order = (MarketOrder)it.next();
			order.destroy();
		}
	}

	/**
	 * @param asDownloader
	 * @throws TorbeRelException
	 */
	public void syncOrders(boolean asDownloader, boolean Force) throws TorbeRelException {

		// The list handler is built, registered on the current lab and loaded once. A later call
		// reloads it only if getLoaded() returns false.
		if (monitor == null || !monitor.getLoaded()) {
			monitor = new OrderListHandler(this);
			studioContext.getCurrentLab().setListener(monitor);
			monitor.load(storefront.getSystemConfig(), studioContext.getCurrentLab().getDataDir());

			// Checked again after loading, so a stop requested during the load aborts before any
			// order is touched.
			if (!OrderManagement.isActive()) {
				throw new TorbeRelException("Forcefully Exiting Storefront Order Automation...");
			}
		}

		// --- Forced Data Clear so Force Refresh --- //
		if (Force) {
			// removeOrder(null) drops only cleared or uploaded orders, not every order.
			removeOrder(null);
		}

		// Restarts eligible orders before any new list is fetched.
		processPendingOrders();

		if (!OrderManagement.isActive()) {
			throw new TorbeRelException("Forcefully Exiting Storefront Order Automation...");
		}

		// Only a downloading caller fetches the list. The old file is replaced, the server
		// response is copied into it line by line, and the copy is parsed.
		if (asDownloader) {
			try {
				File file = null;
				FileWriter writer = null;
				file = new File(studioContext.getCurrentLab().getDataDir(), "market-order-list.xml");
				file.getParentFile().mkdirs();
				// If an existing file cannot be deleted, or createNewFile fails, nothing is
				// downloaded or parsed and the method returns normally.
				if (!file.exists() || (file.exists() && file.delete())) {
					// Recreate
					if (file.createNewFile()) {
						writer = new FileWriter(file, false);
						InputStream is = null;
						try {
						// The photographer id and web album password come from client settings,
						// and the current lab id is sent in the third slot.
						URL url = buildQueryUrl(Registration.getPhotographerId(), WebAlbumPreferences.getPw(), studioContext.getCurrentLab().getLabId());
						is = url.openStream();
						InputStreamReader readStream = new InputStreamReader(is);
						BufferedReader reader = new BufferedReader(readStream);
						BufferedWriter bufwriter = new BufferedWriter(writer);
						String line = null;
						// Lines are read and written with the platform default charset, and each
						// line ends with the platform line separator.
						for (line = reader.readLine(); line != null; line = reader.readLine()) {
							// Copy to File
							bufwriter.write(line);
							bufwriter.newLine();
						}
						reader.close();
						bufwriter.flush();
						bufwriter.close();
						} finally {
							if (is != null) {
								is.close();
							}
							writer.close();
						}

						// Scan
						if (file.exists()) {
							// Parsing runs through the inner reader, which attaches each item to
							// this model while the file is read.
							MetadataReader metadataReader = orderListData.createReader();
							FileReader fileReader = new FileReader(file);
							try {
							if (metadataReader != null && fileReader != null) {
								metadataReader.readFrom(fileReader);
							}
							} finally {
								fileReader.close();
							}
						}
					}
				}

				if (!OrderManagement.isActive()) {
					throw new TorbeRelException("Forcefully Exiting Storefront Order Automation...");
				}
			}
			catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
			catch (SecurityException ex) {
				ex.printStackTrace();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * @param photographerId
	 * @param password
	 * @param sessionKey
	 * @return
	 * @throws TorbeRelException
	 */
	private URL buildQueryUrl(String photographerId, String password, String sessionKey) throws TorbeRelException {

		if (!OrderManagement.isActive()) {
			throw new TorbeRelException("Forcefully Exiting Storefront Order Automation...");
		}
		// The query is appended directly after baseUrl, so baseUrl has to end where query
		// parameters may begin.
		String baseUrl = WebAlbumConfig.baseUrl;
		URL url = null;
		try {
			StringBuffer urlBuf = new StringBuffer();
			urlBuf.append(baseUrl);
			urlBuf.append("function=").append("market_order_query");
			urlBuf.append("&");
			// Each value is URL-encoded on its own and joined with the literal "|*|". For example,
			// id "a b", password "p&q" and lab "L1" give parameters=a+b|*|p%26q|*|L1.
			urlBuf.append("parameters=").append(
					URLEncoder.encode(photographerId, "UTF-8")).append(
					"|*|").
					append(URLEncoder.encode(password, "UTF-8"))
			.append("|*|").append(
					URLEncoder.encode(sessionKey, "UTF-8"));
			url = new URL(urlBuf.toString());
		}
		catch (UnsupportedEncodingException uee) {
			uee.printStackTrace(System.err);
		}
		catch (MalformedURLException mue) {
			mue.printStackTrace(System.err);
		}
		return url;
	}

	/**
	 * @return
	 */
	public Map getOrdersByKey() {
		return ordersByKey;
	}

	/**
	 * @return
	 */
	public static OrderManagement getStorefront() {
		return storefront;
	}

	/**
	 * Goes through the State of all Orders.
	 */
	public void checkAllOrders() {
		// Holds the same lock attachEntry takes for its put, so an insertion cannot run while this
		// loop walks the keys.
		synchronized (ordersByKey) {
			Iterator iterator = ordersByKey.keySet().iterator();
			while (iterator != null && iterator.hasNext()) {
				String key = (String)iterator.next();
				MarketOrder order = (MarketOrder)ordersByKey.get(key);
				evaluateOrder(order);
			}
		}
	}

	/**
	 * Examine search for eligibility criteria
	 * 
	 * @param order
	 */
	public void evaluateOrder(MarketOrder order) {
		// Each of the five criteria is written on every call, true or false, so a flag set earlier
		// is cleared once its condition no longer holds. The criterion text is the flag key.
		boolean conditionMet = false;
		String criteria = "";
		String option = "";

		// Photographer Not Set-up
		conditionMet = false;
		criteria = "You Have Not Set Up All Contact/Account Information";

		// The flag is raised while the lab configuration is not complete.
		conditionMet = !(storefront.getLabConfig().isComplete());

		order.setFlag(criteria, conditionMet);

		// Minimum Cost
		conditionMet = false;
		criteria = "Minimum Price Requirement Not Met";

		// A missing or empty preference disables the check and clears the flag. With a minimum of
		// "10.00", a subtotal of 9.50 is flagged and exactly 10.00 is not, because the comparison
		// is strict.
		option = OrderManagementPrefs.getGlobalPref("min-cost-requirement");

		if (option != null && !"".equals(option)) {
			double cost = Double.valueOf(option).doubleValue();
			if (order.getSubtotal() < cost) {
				conditionMet = true;
			}

			order.setFlag(criteria, conditionMet);
		} else {
			conditionMet = false;
			order.setFlag(criteria, conditionMet);
		}

		// Maximum Cost
		conditionMet = false;
		criteria = "Maximum Price Cutoff Exceeded";

		// The comparison is strict here too, so a subtotal equal to the cutoff is not flagged.
		option = OrderManagementPrefs.getGlobalPref("max-cost-cutoff");

		if (option != null && !"".equals(option)) {
			double cost = Double.valueOf(option).doubleValue();
			if (order.getSubtotal() > cost) {
				conditionMet = true;
			}

			order.setFlag(criteria, conditionMet);
		} else {
			conditionMet = false;
			order.setFlag(criteria, conditionMet);
		}

		// Has Customer Label/Comment
		conditionMet = false;
		criteria = "The Customer Added Notes to this Order";

		// Boolean.valueOf is true only for "true" in any case. A null or any other text leaves
		// this check off.
		boolean checkOption = Boolean.valueOf(OrderManagementPrefs.getGlobalPref("pause-customer-orders-with-notes")).booleanValue();

		if (checkOption && !(order.getLabel() == null || "".equals(order.getLabel()))) {
			conditionMet = true;

			order.setFlag(criteria, conditionMet);
		} else {
			conditionMet = false;
			order.setFlag(criteria, conditionMet);
		}

		// Has Crops
		conditionMet = false;
		criteria = "There are Customer Defined Crops in Order";

		checkOption = Boolean.valueOf(
				OrderManagementPrefs.getGlobalPref("pause-customer-cropped-orders")).booleanValue();

		// The crop flag depends on the order's issues map already holding a non-empty list under
		// the same text as this criterion.
		if (checkOption && order.getIssues().containsKey(criteria)) {
			ArrayList errors = (ArrayList)order.getIssues().get(criteria);
			if (errors != null && errors.size() > 0) {
				conditionMet = true;
				order.setFlag(criteria, conditionMet);
			} else {
				conditionMet = false;
				order.setFlag(criteria, conditionMet);
			}
		} else {
			conditionMet = false;
			order.setFlag(criteria, conditionMet);
		}
	}

	/**
	 * @throws TorbeRelException
	 */
	private void processPendingOrders() throws TorbeRelException {
		if (ordersByKey.size() > 0) {
			Iterator iterator = ordersByKey.keySet().iterator();
			while (iterator != null && iterator.hasNext()) {
				String key = (String)iterator.next();
				// Blank keys and keys that have disappeared from the map are skipped.
				if (key != null && !"".equals(key) && ordersByKey.containsKey(key)) {
					MarketOrder entity = (MarketOrder)ordersByKey.get(key);

					// Only orders in state 1 that are initialized, not uploaded and not cleared
					// are restarted.
					if (entity.getState() == 1 && entity.isInitialized() && !entity.isUploaded() && !entity.isCleared()) {
						entity.startOrder();
					}
				}
			}
		}
	}

	/**
	 * @param key
	 * @return
	 */
	public MarketOrder findOrder(String key) {
		// Looks up by order number and returns null when the number is not attached.
		return (MarketOrder)ordersByKey.get(key);
	}

	/**
	 * Adds an entry and evaluates it.
	 * 
	 * @param group
	 * @param order
	 */
	public void placeOrder(NumberedNode group, MarketOrder order) {
		// When inactive, this returns without attaching or evaluating the order and throws nothing
		// to the caller.
		if (!OrderManagement.isActive()) {
			return;
		}

		attachEntry(group, order);
		evaluateOrder(order);
	}

	private void addGroup(NumberedNode group) {
		// The put comes before the event so getIndexOfChild can find the group. A new key lands
		// last in the LinkedHashMap, so its index is the last root position.
		groupsByKey.put(group.getId(), group);
		fireNodesInserted(rootPathFor(group), getIndexOfChild(getRoot(), group), group);
	}

	private void removeGroup(NumberedNode group) {
		// The index is read before removal, because the group is no longer a root child afterwards
		// and the lookup would give -1.
		int index = getIndexOfChild(getRoot(), group);
		groupsByKey.remove(group.getId());
		fireNodesRemoved(rootPathFor(group), index, group);
	}

	private void attachEntry(NumberedNode node, StorefrontOrder so) {
		// The child set, the map and the insertion event are updated in that order. The listener
		// is registered last, after which property changes on the order reach propertyChange.
		node.getChildren().add(so);
		synchronized (ordersByKey) {
			ordersByKey.put(so.getOrderNumber(), so);
		}
		fireNodesInserted(pathFor(so), getIndexOfChild(node, so), so);
		so.addChangeListener(this);
	}

	private void detachEntry(NumberedNode node, StorefrontOrder so) {
		// The index is taken before the child is removed, for the same reason as in removeGroup.
		int index = getIndexOfChild(node, so);
		if (node != null && node.getChildren() != null && node.getChildren().contains(so)) {
			node.getChildren().remove(so);
		}
		ordersByKey.remove((Object)so.getOrderNumber());
		fireNodesRemoved(pathFor(so), index, so);
		so.removeChangeListener(this);
	}

	/**
	 * @param index
	 * @return
	 */
	public Object getEntryAt(int index) {
		// Treats the tree as a flat list of each group followed by its orders. With group G1
		// holding two orders and G2 holding one: index 0 gives G1, 1 and 2 give G1's orders, and 3
		// exceeds 2 so index becomes 3-3=0 and gives G2. An index past the end, or a negative one,
		// returns null.
		Object entry = null;
		if (groupsByKey != null) {
			for (int i = 0; i < groupsByKey.size() && index >= 0; i++) {
				NumberedNode group = (NumberedNode)groupsByKey.values().toArray()[i];
				Set children = group.getChildren();
				// Uses <= because slot 0 of each block is the group itself.
				if (index <= children.size()) {
					if (index == 0)
						entry = groupsByKey.values().toArray()[i];
					else
						entry = children.toArray()[index - 1];
					break;
				} else
					index -= children.size() + 1;
			}
		}
		return entry;
	}

	public int getNodeCount() {
		// Counts groups plus all their orders, matching the positions getEntryAt accepts. For
		// example, groups holding 2 and 1 orders give 5.
		int count = groupsByKey.size();
		for (int i = 0; i < groupsByKey.size(); i++) {
			NumberedNode node = (NumberedNode)groupsByKey.values().toArray()[i];
			count += node.getChildren().size();
		}
		return count;
	}

	public void removeListDataListener(ListDataListener l) {
		listDataListeners.remove(l);
	}

	//[Unused]
	public void valueForPathChanged(TreePath path, Object newValue) {}

	public Object getChild(Object parent, int index) {
		Object child = null;
		// The model is its own root, its children are groups in map order, and a group's children
		// are orders in its set's iteration order. Any other parent gets null.
		if (parent instanceof OrderTreeModel) {
			child = groupsByKey.values().toArray()[index];
		} else if (parent instanceof NumberedNode) {
			NumberedNode node = (NumberedNode)parent;
			child = node.getChildren().toArray()[index];
		}
		return child;
	}

	public int getChildCount(Object parent) {
		int count = 0;
		if (parent instanceof OrderTreeModel) {
			count = groupsByKey.size();
		} else if (parent instanceof NumberedNode) {
			count = ((NumberedNode)parent).getChildren().size();
		}
		return count;
	}

	public int getIndexOfChild(Object parent, Object child) {
		int index = -1;
		// Matches by identity. Returns -1 when parent and child are the same object, when the
		// child is absent, or when the parent is of another type.
		if (parent != child) {
			Object[] array = null;
			if (parent instanceof OrderTreeModel) {
				array = groupsByKey.values().toArray();
			} else if (parent instanceof NumberedNode) {
				NumberedNode node = (NumberedNode)parent;
				array = node.getChildren().toArray();
			}
			if (array != null) {
				for (int i = 0; i < array.length; i++) {
					if (array[i] == child) {
						index = i;
						break;
					}
				}
			}
		}
		return index;
	}

	public Object getRoot() {
		return this;
	}

	private TreePath pathFor(StorefrontOrder so) {
		NumberedNode node = null;
		// The path is root then group, with the group found from the order's notes. It is null if
		// no group has that key.
		node = (NumberedNode)groupsByKey.get(so.getNotes());
		return new TreePath(new Object[] {getRoot(), node});
	}

	private TreePath rootPathFor(NumberedNode node) {
		// The node argument is not used, because groups always sit directly under the root.
		return new TreePath(getRoot());
	}

	public boolean isLeaf(Object node) {
		boolean isLeaf = true;
		// Orders and any other objects are leaves, and a group with no orders also reports itself
		// as a leaf.
		if (node instanceof OrderTreeModel) {
			isLeaf = false;
		} else if (node instanceof NumberedNode) {
			isLeaf = ((NumberedNode)node).getChildren().size() == 0;
		}
		return isLeaf;
	}

	public void addTreeModelListener(TreeModelListener l) {
		treeListeners.add(l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		treeListeners.remove(l);
	}

	/*
	 * Monitoring localized property change events on storefront orders and passing them to the
	 * top node to affect entire tree.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		// The order is expected to be the event source. Its change is re-fired as a tree event at
		// its index within its group.
		StorefrontOrder order = (StorefrontOrder)e.getSource();
		Object node = groupsByKey.get(order.getNotes());
		fireNodesChanged(pathFor(order), getIndexOfChild(node, order), order);
	}

	public void fireNodesChanged(final TreePath path, final int index, final Object node) {
		final TreeModelEvent evt = new TreeModelEvent(this, path, new int[] {index}, new Object[] {
				node
		});
		// Listeners always run on the event dispatch thread. From other threads invokeAndWait
		// blocks until they finish, and interruption or listener exceptions are printed rather
		// than rethrown.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						notifyNodesChanged(evt);
					}
				});
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			catch (InvocationTargetException e1) {
				e1.printStackTrace();
			}
		} else {
			notifyNodesChanged(evt);
		}
	}

	public void fireNodesInserted(final TreePath path, final int index, final Object node) {
		final TreeModelEvent evt = new TreeModelEvent(this, path, new int[] {index}, new Object[] {
				node
		});
		// Same thread handling as fireNodesChanged, for insertions.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						notifyNodesInserted(evt);
					}
				});
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			catch (InvocationTargetException e1) {
				e1.printStackTrace();
			}
		} else {
			notifyNodesInserted(evt);
		}
	}

	public void fireNodesRemoved(final TreePath path, final int index, final Object node) {
		final TreeModelEvent evt = new TreeModelEvent(this, path, new int[] {index}, new Object[] {
				node
		});

		// Same thread handling as fireNodesChanged, for removals.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						notifyNodesRemoved(evt);
					}
				});
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			catch (InvocationTargetException e1) {
				e1.printStackTrace();
			}
		} else {
			notifyNodesRemoved(evt);
		}
	}

	private void notifyNodesChanged(TreeModelEvent evt) {
		// Listeners are called in the order they were added.
		for (Iterator i = treeListeners.iterator(); i.hasNext();) {
			TreeModelListener listener = (TreeModelListener)i.next();
			listener.treeNodesChanged(evt);
		}
	}

	private void notifyNodesInserted(TreeModelEvent evt) {
		for (Iterator i = treeListeners.iterator(); i.hasNext();) {
			TreeModelListener listener = (TreeModelListener)i.next();
			listener.treeNodesInserted(evt);
		}
	}

	private void notifyNodesRemoved(TreeModelEvent evt) {
		for (Iterator i = treeListeners.iterator(); i.hasNext();) {
			TreeModelListener listener = (TreeModelListener)i.next();
			listener.treeNodesRemoved(evt);
		}
	}

	public int getOrderCount() {
		return ordersByKey.size();
	}

	class MarketOrderListData extends Metadata {
		/**
		 * Tag names the reader acts on. Other elements are left to the order being read.
		 */
		private static final String ROOT_TAG = "market-order-list";
		private static final String ITEM_TAG = "market-order-item";

		MarketOrderListData() {}

		MarketOrderListReader createReader() {
			return new MarketOrderListReader();
		}

		MarketOrderListReader createReader(MetadataReader master) {
			return new MarketOrderListReader(master);
		}

		class MarketOrderListReader extends MetadataReader {

			/**
			 * The order for the item being read. It is reset on each item start and consumed when
			 * that item is attached.
			 */
			private MarketOrder currentOrder;

			MarketOrderListReader() {
				super();
				currentOrder = null;
			}

			MarketOrderListReader(MetadataReader master) {
				super(master);
				currentOrder = null;
			}

			private void readOrderItem(String qName, Attributes atts) throws TorbeRelException {
				String key = null;
				currentOrder = null;

				// A known order number reuses and restarts the existing order. An unknown one gets
				// a new MarketOrder, which reads the element's attributes itself through this
				// reader.
				key = atts.getValue("order-iden");

				if (key != null && !"".equals(key) && ordersByKey.containsKey(key)) {
					currentOrder = (MarketOrder)ordersByKey.get(key);
					currentOrder.startOrder();
				} else {
					try {
						currentOrder = new MarketOrder(storefront, studioContext);
						currentOrder.beginElement(qName, atts, this);
					}
					catch (Exception e) {
						finishDocument();
						return;
					}
				}
			}

			private void attachCurrentOrder() throws TorbeRelException {
				// Placement mirrors addOrder, with two differences. The kept instance is
				// re-evaluated, and enter and refreshWindow run for every newly grouped item
				// whether it was imported or not, without incrementOther.
				if (currentOrder != null && currentOrder.isInitialized()) {
					if (groupsByKey.containsKey(currentOrder.getNotes())) {
						NumberedNode node = (NumberedNode)groupsByKey.get(currentOrder.getNotes());
						if (!node.getChildren().contains(currentOrder)) {
							// But Order Not in Group List
							MarketOrder orderResult = findOrder(currentOrder.getOrderNumber());
							if (orderResult == null) {
								placeOrder(node, currentOrder);
							} else {
								currentOrder = orderResult;
							}

							evaluateOrder(currentOrder);
							storefront.enter();
							storefront.refreshWindow();
						}
					} else {
						NumberedNode node = new NumberedNode();
						node.setId(currentOrder.getNotes());
						node.setName(currentOrder.getLabName2());
						node.setDescription(currentOrder.getLabAddress());
						addGroup(node);

						// Group Not Found
						MarketOrder orderResult = findOrder(currentOrder.getOrderNumber());
						if (orderResult == null) {
							placeOrder(node, currentOrder);
						} else {
							currentOrder = orderResult;
						}

						evaluateOrder(currentOrder);
						storefront.enter();
						storefront.refreshWindow();
					}
				}
			}

			/**
			 * The item is attached here, once this callback reports the item tag, after
			 * onElementStart has built or found the order.
			 */
			public void onElementText(String qName, String text) {
				// Every callback stops the document as soon as automation becomes inactive.
				if (!OrderManagement.isActive()) {
					finishDocument();
					return;
				}

				if (qName.equals(ITEM_TAG)) { // Attach the finished item
					try {
						attachCurrentOrder();
					}
					catch (TorbeRelException ex) {
						finishDocument();
						return;
					}
				} else if (qName.equals(ROOT_TAG)) { // End Root
				}
			}

			public void onElementStart(String qName, Attributes atts) {
				if (!OrderManagement.isActive()) {
					finishDocument();
					return;
				}

				// The root tag needs no action.
				if (qName.equals(ROOT_TAG)) {
				} else if (qName.equals(ITEM_TAG)) {
					try {
						readOrderItem(qName, atts);
					}
					catch (TorbeRelException ex) {
						finishDocument();
						return;
					}
				}
			}
		}
	}
}
