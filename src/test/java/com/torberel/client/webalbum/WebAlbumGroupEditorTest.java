/*
 * Drives a running studio client with an online account: it signs in, uploads the web album's
 * groups, then opens the group editor and checks its groups before adding a group, filling it from
 * the project's images and removing it. The setup puts b.jpg into Favorites, which is why that
 * group is expected with one image. Group changes show up after a delay, so each is polled up to
 * 100 times at 100 ms before its assertion.
 */
package com.torberel.client.webalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.OnlineStudio;
import com.torberel.testing.Ui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * From the storefront's web album groups page the studio opens the group editor: it shows the
 * web album's groups with the images on the server; the studio adds a group and puts the
 * project's images in it, and removes a group.
 */
public class WebAlbumGroupEditorTest {

	/**
	 * One client for the class, built once in start and used by the single test.
	 */
	private static OnlineStudio studio;

	@BeforeClass
	public static void start() throws Exception {
		studio = new OnlineStudio();
		studio.account("ann@lee.example", "secret1");
		studio.project.createGroup("Favorites");
		studio.project.findGroupByName("Favorites").addImage(studio.project.getImageByKey("b.jpg"));
	}

	/**
	 * Turns groups into their names so a group list compares as text such as [All Images,
	 * Favorites].
	 */
	private static List names(List groups) {
		List names = new ArrayList();
		for (int i = 0; i < groups.size(); i++)
			names.add(((WebAlbumGroup) groups.get(i)).getName());
		return names;
	}

	@Test(timeout = 180000)
	public void editTheWebAlbumGroups() throws Exception {
		OnlineStudio.waitFor(studio.main, AbstractButton.class, "Storefront Demo");
		OnlineStudio.press(studio.main, "Online Account & Storefront");
		OnlineStudio.logIn("ann@lee.example", "secret1");
		studio.webSignIn("ann@lee.example", "secret1", false);
		studio.follow("Web album groups");
		studio.follow("Upload the groups");
		// The upload is confirmed before the editor opens, so the groups are on the server when
		// the editor reads them.
		Ui.click(Ui.waitForWindow("Web Album Upload"), "OK");

		studio.follow("Web album groups");
		studio.follow("Edit the groups");
		Window editor = Ui.waitForWindow("Web Album Groups");
		final WebAlbumPanel album = (WebAlbumPanel) OnlineStudio.waitFor(editor, WebAlbumPanel.class, null);
		// All Images comes first, then the group made in start; Favorites at index 1 holds the one
		// image added there.
		assertEquals("[All Images, Favorites]", names(album.getGroupList()).toString());
		assertEquals(1, ((WebAlbumGroup) album.getGroupList().get(1)).getImages().size());
		// the web album's folder of the session is in the project
		assertTrue(new File(studio.project.getProjectDir(), "WebAlbums/" + album.getSession().getSessionId()).isDirectory());

		// The toolbar's buttons are taken by position, the first adding a group and the second
		// removing one, so their order matters here.
		final JToolBar tools = (JToolBar) Ui.find(album, JToolBar.class, null);
		List buttons = new ArrayList();
		Component[] items = tools.getComponents();
		for (int i = 0; i < items.length; i++)
			if (items[i] instanceof JButton)
				buttons.add(items[i]);
		final JButton add = (JButton) buttons.get(0);
		final JButton remove = (JButton) buttons.get(1);
		// doClick runs on the event thread; the Group Name dialog it opens is then filled in from
		// this thread.
		Ui.onEdt(add::doClick);
		Window name = Ui.waitForWindow("Group Name");
		final JTextField field = (JTextField) Ui.find(name, JTextField.class, null);
		Ui.onEdt(() -> field.setText("Proofs"));
		Ui.click(name, "OK");
		// Waits for the new third group to appear.
		for (int i = 0; i < 100 && album.getGroupList().size() < 3; i++)
			Thread.sleep(100);
		assertEquals("[All Images, Favorites, Proofs]", names(album.getGroupList()).toString());

		// the project's images, all selected, go into the new group from the catalog's menu
		final ImageGroupPanel catalog = (ImageGroupPanel) Ui.find(editor, ImageGroupPanel.class, null);
		OnlineStudio.press(catalog, "Select All");
		// A right-button press with the popup flag set opens the grid's context menu, from which
		// Add image(s) is pressed.
		Ui.onEdt(() -> catalog.getImageGrid().dispatchEvent(new MouseEvent(catalog.getImageGrid(), MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		OnlineStudio.press(editor, "Add image(s)");
		// The new group is at index 2, after All Images and Favorites, and with all images
		// selected it is expected to hold two.
		WebAlbumGroup proofs = (WebAlbumGroup) album.getGroupList().get(2);
		for (int i = 0; i < 100 && proofs.getImages().size() < 2; i++)
			Thread.sleep(100);
		assertEquals(2, proofs.getImages().size());

		// After the removal is confirmed, the list must shrink back to the two groups it started
		// with.
		Ui.onEdt(remove::doClick);
		Ui.click(Ui.waitForWindow("Are You Sure?"), "Remove");
		for (int i = 0; i < 100 && album.getGroupList().size() > 2; i++)
			Thread.sleep(100);
		assertEquals("[All Images, Favorites]", names(album.getGroupList()).toString());
		Ui.onEdt(editor::dispose);
	}
}
