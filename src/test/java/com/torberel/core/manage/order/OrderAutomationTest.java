/*
 * Drives the running studio UI through storefront order automation, end to end. startStudio builds
 * a fresh data home, starts the storefront and lab servers and makes a project with two images, a
 * saved lab login and a storefront account whose album belongs to that project. The tests run in
 * name order (a, b, c, d, dd, e) and share static state: the main window, the console window and
 * the order ids placed by earlier tests, so each test relies on the ones before it. Orders are
 * posted over HTTP to the storefront, and the tests poll files on disk and rows in the console's
 * trees every 100 ms until the automation catches up.
 */
package com.torberel.core.manage.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.core.system.StorefrontOrder;
import com.torberel.testing.OnlineStudio;
import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DigestUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Storefront order automation, turned on and off in Preferences, against the storefront and lab
 * stand-ins on the loopback: the jobs run in order on one studio.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrderAutomationTest {

	/**
	 * The servers started by Ui keep their data here; the tests read the lab's uploaded orders and
	 * the storefront's order records from these folders.
	 */
	static File storefrontDir, labDir;
	static ImageMain main;
	static ImageProject project;
	/**
	 * Ids of the orders placed in tests a, b and c, reused by later tests to find rows and ledger
	 * entries.
	 */
	static String album, plain, noted, costly;
	/**
	 * Set in test a and replaced in test d, after the restart, by the newly opened console.
	 */
	static Window console;

	@BeforeClass
	public static void startStudio() throws Exception {
		Ui.newHome();
		// the storefront's API and the lab's services are two stand-ins, as the README starts them
		Ui.startServers(0);
		storefrontDir = Ui.storefrontDir;
		labDir = Ui.labDir;
		// the studio's account at the lab, whose login the program remembers from an earlier order
		Files.write(new File(labDir, "accounts.txt").toPath(), "L100 labpass\n".getBytes());
		AppSettings.setSavedLogin("L100");
		main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 60, 40, Color.red);
		Ui.jpeg(shoot, "b.jpg", 60, 40, Color.blue);
		project = Ui.newProject(main, "Smith Wedding", shoot);
		// the studio opens its saved project again
		Ui.onEdt(new Runnable() {
			public void run() {
				main.closeProject();
				main.openProject(project);
			}
		});
		// logged in to its storefront account earlier (the login saved its id with the registration),
		// with the project's web album
		String pid = WebAlbumConfig.registerAccount(false, "Ann", "Lee", "ann@studio.test", "Lee Studio", "217-555-1234", "1 Main St", "Springfield", "IL", "62701", "");
		String digest = DigestUtil.digest("secret1".getBytes());
		WebAlbumConfig.setAccountPassword("ann@studio.test", digest);
		WebAlbumPreferences.setUid("ann@studio.test");
		WebAlbumPreferences.setPw(digest);
		WebAlbumPreferences.setRememberLogin(true);
		WebAlbumPreferences.save();
		Registration.setPhotographerId(pid);
		Registration.saveRegistration();
		// The returned album id is sent with every order that placeOrder posts.
		album = WebAlbumConfig.createDemoEvent(pid, digest, project.getProjectName(), project.getProjectId(), "1");
	}

	/** A customer's order of two 4 x 6 prints of a.jpg on the project's web album; returns its id. */
	static String placeOrder(String more) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(WebAlbumConfig.serverUrl + "storefront/order").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// The body is newline-separated key=value lines encoded as ISO-8859-1; the size line packs
		// its own fields with '=', and the caller's extra lines (subtotal, note) come last.
		out.write(("album_id=" + album + "\nname=Smith prints\nimage.0=a.jpg\nsize.a.jpg.0=4 x 6=2=0=0\ncustomer.8=first=Kim\ncustomer.9=last=Smith\n" + more).getBytes("ISO-8859-1"));
		out.close();
		String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
		// The reply must start with "accept|-|"; the order id is whatever follows those nine
		// characters, so "accept|-|123" gives "123".
		assertTrue(reply, reply.startsWith("accept|-|"));
		return reply.substring(9);
	}

	@Test
	public void a_automationTurnedOnOpensTheConsoleAndPolls() throws Exception {
		// This order is placed before automation is turned on, so the first poll has to pick up an
		// order that already exists.
		plain = placeOrder("subtotal=0.58\n");
		setAutomation(true);
		console = Ui.waitForWindow("Storefront Order Automation: Smith Wedding");
		// Turning automation on opens both the console and a configuration dialog, which has to be
		// dismissed with OK.
		Ui.click(Ui.waitForWindow("Storefront Order Automation Configuration"), "OK");
		// the console opens at its 600 x 500
		assertTrue(console.getWidth() >= 600 && console.getHeight() >= 500);
		// with the settings beside the orders, in the window
		java.awt.Component save = Ui.find(console, AbstractButton.class, "Save Preferences");
		assertTrue(save.isShowing() && save.getLocationOnScreen().x + save.getWidth() <= console.getLocationOnScreen().x + console.getWidth());
		// the first pass downloads the order list
		File list = new File(new File(AppSettings.getDataDir(), "1"), "market-order-list.xml");
		// Polls for up to 300 × 100 ms, about 30 s, for the order list downloaded into data folder
		// "1".
		for (int i = 0; i < 300 && !list.exists(); i++)
			Thread.sleep(100);
		assertTrue(new String(Files.readAllBytes(list.toPath()), "UTF-8").contains("order-iden=\"" + plain + "\""));
		assertTrue(waitForRow(plain));
		assertTrue(OrderManagement.isRunning());
	}

	@Test
	public void b_newOrderIsEvaluatedProcessedUploadedAndKept() throws Exception {
		// The noted order carries a customer note and the costly one a subtotal above the 100
		// cutoff set below, unlike the plain order.
		noted = placeOrder("subtotal=0.58\nnote=Please no red eye\n");
		costly = placeOrder("subtotal=250.00\n");
		// the studio's information, the warning on customer notes and a price cutoff, saved
		Ui.click(console, "Edit Studio Information");
		Window info = Ui.waitForWindow("Studio Contact & Account Information");
		type(info, "Studio Name", "Lee Studio");
		type(info, "Lab Account Password", "labpass");
		Ui.click(info, "OK");
		Ui.click(console, "Warn me when customer notes exist");
		type(console, "Maximum Price Cutoff", "100");
		Ui.click(console, "Save Preferences");
		// Saving opens a "Save Preferences" window, which is closed before the update is pressed.
		OnlineStudio.press(Ui.waitForWindow("Save Preferences"), "Close");
		// "update-tool" is an action command, not a label; press finds the button by that command.
		press(console, "update-tool");

		File uploaded = new File(labDir, "orders");
		// Waits up to 600 × 100 ms, about 60 s, for the first upload to land in the lab's orders
		// folder.
		for (int i = 0; i < 600 && uploaded.list().length == 0; i++)
			Thread.sleep(100);
		// Exactly one upload is expected here, the plain order's; the noted and costly orders do
		// not reach the lab.
		assertEquals(1, uploaded.list().length);
		Properties order = new Properties();
		// The storefront server keeps each order as orders/<id>.properties, and processed=true
		// there shows the automation marked the plain order.
		order.load(new java.io.FileInputStream(new File(storefrontDir, "orders/" + plain + ".properties")));
		assertEquals("true", order.getProperty("processed"));
		File ledger = new File(new File(AppSettings.getDataDir(), "1"), "order-ledger.xml");
		for (int i = 0; i < 300 && !(ledger.exists() && new String(Files.readAllBytes(ledger.toPath()), "UTF-8").contains(plain)); i++)
			Thread.sleep(100);
		assertTrue(new String(Files.readAllBytes(ledger.toPath()), "UTF-8").contains(plain));
		// the order tree still shows after the work on the config pane and the update
		JTree tree = (JTree) Ui.find(console, JTree.class, null);
		// Waits up to 5 s for the tree to be showing and laid out with a non-zero height.
		for (int i = 0; i < 50 && !(tree.isShowing() && tree.getHeight() > 0); i++)
			Thread.sleep(100);
		assertTrue(tree.isShowing() && tree.getHeight() > 0);
	}

	@Test
	public void c_moreInfoExplainsWarningsAndTheHelpAndActivityPanesOpen() throws Exception {
		assertTrue(waitForRow(noted));
		final JTree tree = (JTree) Ui.find(console, JTree.class, null);
		// a click on the order's row puts its live row, with the More Info button, in place
		Ui.onEdt(new Runnable() {
			public void run() {
				for (int row = 0; row < tree.getRowCount(); row++)
					if (noted.equals(tree.getPathForRow(row).getLastPathComponent().toString()))
						tree.startEditingAtPath(tree.getPathForRow(row));
			}
		});
		Component more = null;
		// Polls up to 10 s over the tree's child components, skipping the CellRendererPane, for
		// the editor holding the "view-market-order" button.
		for (int i = 0; i < 100 && more == null; i++) {
			Component[] row = tree.getComponents();
			for (int c = 0; c < row.length && more == null; c++)
				if (row[c] instanceof Container && !(row[c] instanceof CellRendererPane))
					more = byCommand((Container) row[c], "view-market-order");
			Thread.sleep(100);
		}
		assertNotNull(more);
		// The parent is passed because byCommand searches only a container's descendants and would
		// never match the container itself.
		press(more.getParent(), "view-market-order");
		// The detail window's title is "No. " followed by the order id.
		Window detail = Ui.waitForWindow("No. " + noted);
		assertNotNull(OnlineStudio.waitFor(detail, JTextComponent.class, "Please no red eye"));
		assertNotNull(Ui.find(detail, JTextComponent.class, "The Customer Added Notes to this Order"));
		OnlineStudio.press(detail, "Close");

		// "view-help" and "ledger-task" switch the console's pane; the activity pane has its own
		// tree, in which the processed plain order must appear.
		press(console, "view-help");
		assertNotNull(OnlineStudio.waitFor(console, JLabel.class, "Order Status/Icon Help"));
		press(console, "ledger-task");
		Container activity = (Container) OnlineStudio.waitFor(console, OrderActivityPanel.class, null);
		assertTrue(waitForRow((JTree) Ui.find(activity, JTree.class, null), plain));
	}

	@Test
	public void d_afterARestartOpeningTheProjectBringsBackTheStatusAndTheLedger() throws Exception {
		// the studio quits with the automation on, a customer orders, and the program starts again
		Ui.onEdt(new Runnable() {
			public void run() {
				main.closeOrderManager();
				main.closeProject();
				main.dispose();
			}
		});
		// This order is placed while the program is down, so it can only be picked up after the
		// restart.
		String later = placeOrder("subtotal=0.58\n");
		ImageMain.main(new String[0]);
		// The static main is repointed to the new instance, so setAutomation in test e acts on the
		// running window.
		main = ImageMain.instance;
		Window welcome = Ui.waitForWindow("Welcome");
		// Selects the first row of the welcome window's project table before pressing Open.
		final JTable projects = (JTable) Ui.find(welcome, JTable.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				projects.setRowSelectionInterval(0, 0);
			}
		});
		Ui.click(welcome, "Open");
		// Opening the project with automation on shows a status window first; its button opens a
		// new console, which replaces the old static one.
		Window status = Ui.waitForWindow("Storefront Order Automation");
		assertNotNull(OnlineStudio.waitFor(status, JLabel.class, "lab storefront orders"));
		OnlineStudio.press(status, "Open Storefront Order Manager");
		console = Ui.waitForWindow("Storefront Order Automation: Smith Wedding");
		assertTrue(waitForRow(noted));
		press(console, "ledger-task");
		Container activity = (Container) OnlineStudio.waitFor(console, OrderActivityPanel.class, null);
		JTree ledger = (JTree) Ui.find(activity, JTree.class, null);
		assertTrue(waitForRow(ledger, plain));
		// the new order goes to the open project's lab; the paused orders are still not sent
		assertTrue(waitForRow(ledger, later));
		// Waits up to 30 s for a second upload, the order placed during the restart, beside the
		// first.
		File uploaded = new File(labDir, "orders");
		for (int i = 0; i < 300 && uploaded.list().length < 2; i++)
			Thread.sleep(100);
		assertEquals(2, uploaded.list().length);
	}

	@Test
	public void dd_clearingTheOrderActivityArchivesTheFulfilledOrders() throws Exception {
		// the two uploaded orders are fulfilled; the studio clears them from the activity pane
		press(console, "wipe-ledger");
		// Clearing the activity asks for confirmation first, so nothing is archived until OK is
		// clicked.
		Ui.click(Ui.waitForWindow("Clear Order Activity?"), "OK");
		File archive = new File(new File(AppSettings.getDataDir(), "1"), "order-ledger-archive.xml");
		File ledger = new File(new File(AppSettings.getDataDir(), "1"), "order-ledger.xml");
		// Waits up to 30 s until the archive exists and holds the plain order and the ledger no
		// longer does; the archive is checked for existence before it is read.
		for (int i = 0; i < 300 && !(archive.exists() && new String(Files.readAllBytes(archive.toPath()), "UTF-8").contains(plain)
				&& !new String(Files.readAllBytes(ledger.toPath()), "UTF-8").contains(plain)); i++)
			Thread.sleep(100);
		assertTrue(archive.exists() && new String(Files.readAllBytes(archive.toPath()), "UTF-8").contains(plain));
		assertFalse(new String(Files.readAllBytes(ledger.toPath()), "UTF-8").contains(plain));
	}

	@Test
	public void e_automationTurnedOffStopsTheService() throws Exception {
		// Clicking the checkbox again turns automation off; with false, the uploading box is left
		// untouched.
		setAutomation(false);
		// Waits up to 10 s for both the service to stop and the console to close.
		for (int i = 0; i < 100 && (OrderManagement.isRunning() || console.isShowing()); i++)
			Thread.sleep(100);
		assertFalse(OrderManagement.isRunning());
		assertFalse(console.isShowing());
	}

	/** Waits up to 30 s for the order's row in the console's order tree. */
	static boolean waitForRow(String order) throws Exception {
		// Looks the tree up in whichever console is current, so it still works after test d
		// replaces the console.
		return waitForRow((JTree) Ui.find(console, JTree.class, null), order);
	}

	static boolean waitForRow(final JTree tree, String order) throws Exception {
		// One-element arrays let the anonymous Runnable read the id and write the result.
		final String[] key = { order };
		final boolean[] found = { false };
		for (int i = 0; i < 300 && !found[0]; i++) {
			// Each pass runs on the EDT: it expands every row, re-reading getRowCount so rows
			// revealed by an expansion are expanded too, then matches StorefrontOrder nodes by
			// order number. There are at most 300 passes, 100 ms apart, about 30 s.
			Ui.onEdt(new Runnable() {
				public void run() {
					for (int row = 0; row < tree.getRowCount(); row++)
						tree.expandRow(row);
					for (int row = 0; row < tree.getRowCount(); row++)
						found[0] |= tree.getPathForRow(row).getLastPathComponent() instanceof StorefrontOrder
								&& key[0].equals(((StorefrontOrder) tree.getPathForRow(row).getLastPathComponent()).getOrderNumber());
				}
			});
			Thread.sleep(100);
		}
		return found[0];
	}

	/** Presses the tool button of the action command. */
	static void press(Container c, final String command) throws Exception {
		AbstractButton found = null;
		// Polls up to 30 s; the assignment in the condition keeps the last lookup, so a button
		// that never appears fails the assertNotNull.
		for (int i = 0; i < 300 && (found = (AbstractButton) byCommand(c, command)) == null; i++)
			Thread.sleep(100);
		final AbstractButton button = found;
		assertNotNull(command, button);
		// invokeLater leaves the test thread free while the click runs; some clicks, such as
		// "wipe-ledger", open a dialog that the test then has to wait for and answer.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Depth-first search of the container's descendants that returns the first AbstractButton with
	 * that action command, or null if there is none.
	 */
	static Component byCommand(Container c, String command) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof AbstractButton && command.equals(((AbstractButton) children[i]).getActionCommand()))
				return children[i];
			if (children[i] instanceof Container) {
				Component found = byCommand((Container) children[i], command);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Types the text into the field on the row of the label. */
	static void type(Container c, String label, final String text) throws Exception {
		// The field is matched by layout: it is a JTextField in the label's parent whose y lies
		// within 10 px of the label's y, and if several match, the last one wins.
		Component l = OnlineStudio.waitFor(c, JLabel.class, label);
		assertNotNull(label, l);
		final Container row = l.getParent();
		final int y = l.getY();
		Ui.onEdt(new Runnable() {
			public void run() {
				JTextField field = null;
				for (int i = 0; i < row.getComponentCount(); i++)
					if (row.getComponent(i) instanceof JTextField && Math.abs(row.getComponent(i).getY() - y) < 10)
						field = (JTextField) row.getComponent(i);
				field.setText(text);
			}
		});
	}

	/** Ticks or clears "Turn Storefront Order Automation On" in Preferences and saves. */
	static void setAutomation(boolean on) throws Exception {
		// Uses invokeLater so the test thread can go on to wait for and drive the Preferences
		// window that the action opens.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				main.actionPerformed(new ActionEvent(main, ActionEvent.ACTION_PERFORMED, "preferences"));
			}
		});
		final Window prefs = Ui.waitForWindow("Preferences");
		// Selecting the "Storefront Order Automation" node shows the page that holds the
		// checkboxes clicked below.
		Ui.onEdt(new Runnable() {
			public void run() {
				JTree tree = (JTree) Ui.find(prefs, JTree.class, null);
				for (int row = 0; row < tree.getRowCount(); row++)
					if (tree.getPathForRow(row).getLastPathComponent().toString().equals("Storefront Order Automation"))
						tree.setSelectionRow(row);
			}
		});
		// Each click toggles its checkbox, so turning automation on also ticks automatic
		// uploading, while turning it off clicks only the automation box.
		Ui.click(prefs, "Turn Storefront Order Automation On");
		if (on)
			Ui.click(prefs, "Turn Automatic Uploading On");
		Ui.click(prefs, "Save & Close");
	}
}
