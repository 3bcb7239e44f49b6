package com.torberel.client;

import com.torberel.testing.Ui;
import com.torberel.utils.CropMask;
import com.torberel.utils.DigestUtil;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import labserver.LabServer;

/**
 * What the lab order tests share: the lab server replacement on the loopback, the program started
 * on a new data folder, and a project on a lab with ordered images.
 */
class LabTestSupport {

	static LabServer labServer;
	static File labServerDir;
	static ImageMain main;
	static final String EMAIL = "ann@studio.example", PASSWORD = "secret";

	/**
	 * A new data folder, the stand-in servers as the README starts them (the lab server
	 * replacement with its lab "2" as the lab setting, the online-services replacement as the
	 * online one), and the main window as the program shows it.
	 */
	static void startProgram(long dropAfter) throws Exception {
		Ui.newHome();
		Ui.startServers(dropAfter);
		labServer = Ui.labServer;
		labServerDir = Ui.labDir;
		// the studio's account (on the online-services replacement) that the registration before an order asks for
		new File(Ui.storefrontDir, "accounts").mkdirs();
		Files.write(new File(Ui.storefrontDir, "accounts/1001.properties").toPath(),
				("email=" + EMAIL + "\npassword=" + DigestUtil.digest(PASSWORD.getBytes()) + "\n").getBytes("ISO-8859-1"));
		main = Ui.showMain();
	}

	/**
	 * File > New / Open Project, a new project of the name; in the lab chooser "Find More Labs"
	 * adds the named lab from the server when it is not installed yet; images are added later.
	 */
	static void newProject(String name, String labName) throws Exception {
		Ui.clickMenu(main, "New / Open Project");
		Window w = Ui.waitForWindow("Welcome To");
		Ui.click(w, "Create A New Project");
		w = Ui.waitForWindow("New Project");
		JTextField field = (JTextField) Ui.find(w, JTextField.class, null);
		Ui.onEdt(() -> field.setText(name));
		Ui.click(w, "Choose Lab");
		w = Ui.waitForWindow("Choose A Lab");
		if (LabRegistry.getInstance().getLabList().stream().noneMatch(l -> labName.equals(((com.torberel.utils.Lab) l).getName()))) {
			Ui.click(w, "Find More Labs");
			Window find = Ui.waitForWindow("Find More Labs");
			JComboBox offered = (JComboBox) Ui.find(find, JComboBox.class, null);
			Ui.onEdt(() -> offered.setSelectedItem(labName));
			Ui.click(find, "OK");
		}
		JComboBox labs = (JComboBox) Ui.find(w, JComboBox.class, null);
		while (!labName.equals(String.valueOf(labs.getSelectedItem()))) {
			Thread.sleep(100);
			Ui.onEdt(() -> {
				for (int i = 0; i < labs.getItemCount(); i++)
					if (labName.equals(String.valueOf(labs.getItemAt(i))))
						labs.setSelectedIndex(i);
			});
		}
		Ui.click(w, "Add Images");
		Ui.click(Ui.waitForWindow("Add Images"), "Later");
		while (main.getCurrentProject() == null || !name.equals(main.getCurrentProject().getProjectName()))
			Thread.sleep(100);
	}

	/**
	 * Two images of the project, each ordered in the size, the first twice.
	 */
	static ImageItem[] orderImages(String sizeId) throws Exception {
		return orderImages(sizeId, 60);
	}

	/**
	 * The same with images of noise the width wide (their files grow with it).
	 */
	static ImageItem[] orderImages(String sizeId, int width) throws Exception {
		ImageProject project = main.getCurrentProject();
		File folder = Files.createTempDirectory("shoot").toFile();
		ImportInstance shoot = new ImportInstance(folder);
		project.addImportInstance(shoot);
		Color[] colors = { Color.red, Color.blue };
		ImageItem[] images = new ImageItem[colors.length];
		for (int i = 0; i < colors.length; i++) {
			String name = "img" + i + ".jpg";
			project.importImageNamed(jpeg(folder, name, colors[i], width), name, shoot.getTimeStamp());
		}
		ImportQueue queue = project.getImportQueue();
		for (int i = 0; i < 200 && !queue.isFinished(); i++)
			Thread.sleep(50);
		for (int i = 0; i < colors.length; i++) {
			images[i] = project.getImageByKey("img" + i + ".jpg");
			CropMask crop = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), 0, 0);
			images[i].getCropMasks().add(crop);
			images[i].saveChanges();
			project.getCurrentOrder().addQuantity(images[i], crop, project.getLab().findSizeById(sizeId), 2 - i);
		}
		return images;
	}

	static File jpeg(File dir, String name, Color color, int width) throws Exception {
		BufferedImage image = new BufferedImage(width, width * 2 / 3, BufferedImage.TYPE_INT_RGB);
		java.util.Random noise = new java.util.Random(width);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, color.getRGB() ^ (noise.nextInt() & 0x3f3f3f));
		File file = new File(dir, name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/**
	 * Answers the registration asked for before an order: Continue, then the existing account's
	 * login.
	 */
	static void registerWithAccount() throws Exception {
		Ui.click(Ui.waitForWindow("Register first."), "Continue");
		Window account = Ui.waitForWindow("Account Setup");
		JTabbedPane tabs = (JTabbedPane) Ui.find(account, JTabbedPane.class, null);
		Ui.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Existing User")));
		type(account, "Username: ", EMAIL);
		type(account, "Password: ", PASSWORD);
		Ui.click(account, "Login");
	}

	/** Types the text into the field that follows the label. */
	static void type(Container c, String label, String text) throws Exception {
		Component l = Ui.find(c, JLabel.class, label);
		Container parent = l.getParent();
		for (int i = 0; i < parent.getComponentCount() - 1; i++)
			if (parent.getComponent(i) == l) {
				JTextComponent field = (JTextComponent) parent.getComponent(i + 1);
				Ui.onEdt(() -> field.setText(text));
				return;
			}
		throw new AssertionError("no field " + label);
	}

	/** The texts of a window's labels and buttons, one a line. */
	static String texts(Container c) {
		StringBuilder b = new StringBuilder();
		for (Component x : c.getComponents()) {
			if (x instanceof JLabel)
				b.append(((JLabel) x).getText()).append('\n');
			else if (x instanceof javax.swing.AbstractButton)
				b.append('[').append(((javax.swing.AbstractButton) x).getText()).append("]\n");
			if (x instanceof Container)
				b.append(texts((Container) x));
		}
		return b.toString();
	}
}
