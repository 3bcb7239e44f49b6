package com.torberel.testing;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ImportInstance;
import com.torberel.client.ImportQueue;
import com.torberel.client.LabRegistry;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DigestUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JTabbedPane;

import storefrontserver.StorefrontServer;

/**
 * A studio at work with the online services: the storefront stand-in on the loopback, the
 * program started on a fresh data folder with a project of two images open, the Storefront tab
 * showing.
 */
public class OnlineStudio {

	/** The stand-in's state folder. */
	public final File serverDir;
	public final ImageMain main;
	public final ImageProject project;

	public OnlineStudio() throws Exception {
		Ui.newHome();
		serverDir = Files.createTempDirectory("storefront").toFile();
		ServerSocket server = StorefrontServer.start(0, serverDir);
		AppSettings.serverUrl = WebAlbumConfig.serverUrl = "http://127.0.0.1:" + server.getLocalPort() + "/";
		// as ImageMain.main starts the program, up to the shown main window
		LabRegistry.getInstance();
		Registration.startRegistrationCheck(0);
		Ui.onEdt(new Runnable() {
			public void run() {
				new ImageMain().setVisible(true);
			}
		});
		main = ImageMain.instance;
		project = ImageProject.createNewProject("Smith Wedding", LabRegistry.getInstance().getLab("1"));
		File folder = Files.createTempDirectory("shoot").toFile();
		ImportInstance shoot = new ImportInstance(folder);
		project.addImportInstance(shoot);
		project.importImageNamed(jpeg(folder, "a.jpg", Color.red), "a.jpg", shoot.getTimeStamp());
		project.importImageNamed(jpeg(folder, "b.jpg", Color.blue), "b.jpg", shoot.getTimeStamp());
		ImportQueue queue = project.getImportQueue();
		for (int i = 0; i < 200 && !queue.isFinished(); i++)
			Thread.sleep(50);
		Ui.onEdt(new Runnable() {
			public void run() {
				main.openProject(project);
				JTabbedPane tabs = main.getTabbedPane();
				tabs.setSelectedIndex(tabs.indexOfTab("Storefront"));
			}
		});
	}

	/** A JPEG of one colour, 60 x 40. */
	public static File jpeg(File dir, String name, Color color) throws Exception {
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 60, 40);
		g.dispose();
		File file = new File(dir, name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/**
	 * An account made on the stand-in earlier, whose login the program remembers from then (as
	 * the login step stores it). Returns its photographer id.
	 */
	public String signedIn(String email, String password) throws Exception {
		String id = WebAlbumConfig.registerAccount(false, "Ann", "Lee", email, "Lee Studio", "217-555-1234", "1 Main St", "Springfield", "IL", "62701", "");
		String digest = DigestUtil.digest(password.getBytes());
		WebAlbumConfig.setAccountPassword(email, digest);
		WebAlbumPreferences.setUid(email);
		WebAlbumPreferences.setPw(digest);
		WebAlbumPreferences.setRememberLogin(true);
		WebAlbumPreferences.save();
		Registration.setPhotographerId(id);
		return id;
	}

	/** Waits up to 30 s for a component of the type whose text contains the text. */
	public static java.awt.Component waitFor(java.awt.Container c, Class type, String text) throws InterruptedException {
		for (int i = 0; i < 300 && Ui.find(c, type, text) == null; i++)
			Thread.sleep(100);
		return Ui.find(c, type, text);
	}

	/** Waits up to 30 s for a button whose text contains the text, and presses it. */
	public static void press(java.awt.Container c, String text) throws InterruptedException {
		waitFor(c, javax.swing.AbstractButton.class, text);
		Ui.click(c, text);
	}
}
