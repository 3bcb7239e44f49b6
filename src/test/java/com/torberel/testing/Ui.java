package com.torberel.testing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.torberel.client.AddImagesDialog;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LabRegistry;
import com.torberel.client.LightTable;
import com.torberel.utils.ImageItem;
import labserver.LabServer;
import storefrontserver.StorefrontServer;
import updateserver.UpdateServer;

/**
 * What the tests need to use the program as a person does: a data folder of their own, the
 * windows it opens, and the buttons and fields in them.
 */
public class Ui {

	/**
	 * Points the program at a new, empty data folder. Call it before anything reads AppSettings
	 * (each test class runs in a JVM of its own).
	 */
	public static File newHome() throws Exception {
		File home = Files.createTempDirectory("torberel").toFile();
		System.setProperty("torberel.home", home.getPath());
		return home;
	}

	/** The state folders of the stand-in servers that startServers started, and the lab stand-in. */
	public static File storefrontDir, labDir, updateDir;
	public static LabServer labServer;

	/**
	 * Starts the storefront, lab and update stand-ins on the loopback, each on its own port (the
	 * lab's first upload cut after dropAfter bytes, 0: never), and points the online, lab and
	 * update settings at them as -Dtorberel.* properties, as the README's start line does. Call it
	 * before anything reads AppSettings; a second call does nothing.
	 */
	public static void startServers(long dropAfter) throws Exception {
		if (updateDir != null)
			return;
		storefrontDir = Files.createTempDirectory("storefront").toFile();
		System.setProperty("torberel.serverUrl", "http://127.0.0.1:" + StorefrontServer.start(0, storefrontDir).getLocalPort() + "/");
		labDir = Files.createTempDirectory("labserver").toFile();
		labServer = new LabServer(0, labDir, dropAfter);
		labServer.start();
		System.setProperty("torberel.labServerUrl", "http://127.0.0.1:" + labServer.getPort() + "/");
		updateDir = Files.createTempDirectory("updateserver").toFile();
		System.setProperty("torberel.updateServerUrl", "http://127.0.0.1:" + new UpdateServer(0, updateDir).getPort() + "/");
	}

	/**
	 * Starts the program as its start command does, with the stand-in servers of startServers on
	 * the loopback (the folder of a new install beside it, unless the test set one), and gives its
	 * welcome dialog.
	 */
	public static Window startProgram() throws Exception {
		if (System.getProperty("torberel.install") == null)
			System.setProperty("torberel.install", Files.createTempDirectory("install").toString());
		startServers(0);
		ImageMain.main(new String[0]);
		return waitForWindow("Welcome");
	}

	/** The first component of the type in a showing window, waited for up to 30 s. */
	public static Component waitFor(Class type) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				Component found = windows[w].isShowing() ? find(windows[w], type, null) : null;
				if (found != null)
					return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getName());
	}

	/** Chooses the menu item whose text contains the text, on the event thread, without waiting. */
	public static void clickMenu(JFrame frame, String text) {
		JMenuBar bar = frame.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++) {
			for (int i = 0; i < bar.getMenu(m).getItemCount(); i++) {
				final JMenuItem item = bar.getMenu(m).getItem(i);
				if (item != null && contains(item.getText(), text)) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							item.doClick();
						}
					});
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Picks the file or folder in the file chooser that shows next, as with Open. */
	public static void chooseFile(final File file) throws Exception {
		final JFileChooser chooser = (JFileChooser) waitFor(JFileChooser.class);
		onEdt(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}

	/** Types the text into the field in place of what it holds. */
	public static void type(final JTextComponent field, final String text) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
	}

	/** A one-colour JPEG of 60x40 pixels. */
	public static File jpeg(File dir, String name, Color color) throws Exception {
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 60, 40);
		g.dispose();
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** Whether the pixel is about the colour (JPEG changes colours a little). */
	public static boolean near(Color expected, int rgb) {
		Color c = new Color(rgb);
		return Math.abs(c.getRed() - expected.getRed()) + Math.abs(c.getGreen() - expected.getGreen()) + Math.abs(c.getBlue() - expected.getBlue()) < 60;
	}

	/** Waits up to 30 s until no dialog or frame whose title contains the text is showing. */
	public static void waitForClose(String title) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			boolean shown = false;
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				String t = windows[w] instanceof Dialog ? ((Dialog) windows[w]).getTitle()
						: windows[w] instanceof Frame ? ((Frame) windows[w]).getTitle() : null;
				shown |= windows[w].isShowing() && t != null && t.indexOf(title) >= 0;
			}
			if (!shown)
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("still showing " + title);
	}

	/** The showing dialog or frame whose title contains the text, waited for up to 30 s. */
	public static Window waitForWindow(String title) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				String t = windows[w] instanceof Dialog ? ((Dialog) windows[w]).getTitle()
						: windows[w] instanceof Frame ? ((Frame) windows[w]).getTitle() : null;
				if (windows[w].isShowing() && t != null && t.indexOf(title) >= 0) {
					// A window shows before its shown event is posted, under the tree lock. A
					// JOptionPane clears its answer on that event, so a click must come after it.
					synchronized (windows[w].getTreeLock()) {
					}
					return windows[w];
				}
			}
			Thread.sleep(100);
		}
		String shown = "";
		Window[] windows = Window.getWindows();
		for (int w = 0; w < windows.length; w++)
			if (windows[w].isShowing() && windows[w] instanceof Dialog)
				shown += " [" + ((Dialog) windows[w]).getTitle() + "]";
		throw new AssertionError("no window " + title + "; showing:" + shown);
	}

	/** Presses the button whose text contains the text, on the event thread, without waiting. */
	public static void click(Container c, String text) {
		final AbstractButton button = (AbstractButton) find(c, AbstractButton.class, text);
		if (button == null)
			throw new AssertionError("no button " + text);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** The program started as startProgram does and its welcome dialog cancelled: the main window. */
	public static ImageMain showMain() throws Exception {
		click(startProgram(), "Cancel");
		waitForClose("Welcome");
		// the start puts in the menu bar on the event thread once the welcome is gone
		onEdt(new Runnable() {
			public void run() {
			}
		});
		return ImageMain.instance;
	}

	/** Shows the page of the open Preferences dialog whose entry in the tree reads the text. */
	public static Container page(Window prefs, final String name) throws Exception {
		final JTree tree = (JTree) find(prefs, JTree.class, null);
		final Container[] page = new Container[1];
		onEdt(new Runnable() {
			public void run() {
				for (int row = 0; row < tree.getRowCount(); row++) {
					if (name.equals(tree.getPathForRow(row).getLastPathComponent().toString())) {
						tree.setSelectionRow(row);
						page[0] = (Container) ((javax.swing.tree.DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
					}
				}
			}
		});
		org.junit.Assert.assertNotNull(name, page[0]);
		return page[0];
	}

	/** The PDFs the default print service, cups-pdf, has written to ~/PDF so far. */
	public static java.util.List pdfs() {
		String[] names = new File(System.getProperty("user.home"), "PDF").list();
		return java.util.Arrays.asList(names == null ? new String[0] : names);
	}

	/** Presses Print in Java's own print dialog once it shows. */
	public static void pressPrint() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++)
				if (windows[w].isShowing() && windows[w] instanceof Dialog && "Print".equals(((Dialog) windows[w]).getTitle())) {
					final AbstractButton print = (AbstractButton) find(windows[w], javax.swing.JButton.class, "Print");
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							print.doClick();
						}
					});
					return;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no print dialog");
	}

	/** Waits up to a minute for a PDF that is not among those before; null if none comes. */
	public static File newPdf(java.util.List before) throws InterruptedException {
		File[] files = null;
		for (int i = 0; i < 600; i++) {
			files = new File(System.getProperty("user.home"), "PDF").listFiles();
			for (int f = 0; files != null && f < files.length; f++)
				if (!before.contains(files[f].getName()) && files[f].getName().endsWith(".pdf") && files[f].length() > 0)
					return files[f];
			Thread.sleep(100);
		}
		return null;
	}

	/** Runs the work on the event thread and waits for it. */
	public static void onEdt(Runnable work) throws Exception {
		SwingUtilities.invokeAndWait(work);
	}

	/**
	 * The first component of the type whose text contains the text (any text with null); a button
	 * without text goes by its name.
	 */
	public static Component find(Container c, Class type, String text) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]) && (text == null || contains(textOf(children[i]), text)))
				return children[i];
			if (children[i] instanceof Container) {
				Component found = find((Container) children[i], type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static String textOf(Component c) {
		if (c instanceof JLabel)
			return ((JLabel) c).getText();
		if (c instanceof AbstractButton && !"".equals(((AbstractButton) c).getText()))
			return ((AbstractButton) c).getText();
		if (c instanceof JTextComponent)
			return ((JTextComponent) c).getText();
		return c.getName();
	}

	private static boolean contains(String t, String text) {
		return t != null && t.indexOf(text) >= 0;
	}

	/** A one-colour JPEG of the size in the folder. */
	public static File jpeg(File dir, String name, int width, int height, Color color) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/**
	 * A project made as the program makes one: on the demo lab, opened in the main window, the
	 * folder's images added through the Add Images dialog; returns once their thumbnails stand.
	 */
	public static ImageProject newProject(final ImageMain main, String name, File folder) throws Exception {
		return newProject(main, name, folder, "1");
	}

	/** The same on the lab of the given id. */
	public static ImageProject newProject(final ImageMain main, String name, File folder, String labId) throws Exception {
		final ImageProject project = ImageProject.createNewProject(name, LabRegistry.getInstance().getLab(labId));
		project.saveProjectAsync();
		onEdt(new Runnable() {
			public void run() {
				main.openProject(project);
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new AddImagesDialog(main, project);
			}
		});
		click(waitForWindow("Add Images"), "Choose Folder");
		choose(folder);
		int count = folder.listFiles().length;
		for (int i = 0; i < 600; i++) {
			if (project.getAllImagesList().size() == count && project.getImportQueue().isFinished() && !project.isSaving())
				break;
			Thread.sleep(50);
		}
		return project;
	}

	/** Picks the file in the file chooser the program shows, as Open/Select does. */
	public static void choose(final File file) throws Exception {
		JFileChooser chooser = null;
		for (int i = 0; i < 300 && chooser == null; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length && chooser == null; w++)
				if (windows[w].isShowing())
					chooser = (JFileChooser) find(windows[w], JFileChooser.class, null);
			Thread.sleep(100);
		}
		final JFileChooser shown = chooser;
		onEdt(new Runnable() {
			public void run() {
				shown.setSelectedFile(file);
				shown.approveSelection();
			}
		});
	}

	/** Clicks the images on the light table, the first alone and the others with control held. */
	public static void select(final LightTable table, final ImageItem[] images) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				for (int i = 0; i < images.length; i++) {
					int index = table.getItems().indexOf(images[i]);
					Rectangle cell = table.getCellRect(index / table.getColumnCount(), index % table.getColumnCount(), false);
					int modifiers = i == 0 ? 0 : InputEvent.CTRL_DOWN_MASK;
					for (int id = MouseEvent.MOUSE_PRESSED; id <= MouseEvent.MOUSE_RELEASED; id++)
						table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), modifiers, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
				}
			}
		});
	}
}
