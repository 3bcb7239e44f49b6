package com.torberel.client.webalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.OnlineStudio;
import com.torberel.testing.Ui;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A studio hosts an image group of its project for review from the Storefront tab's Album
 * Review: uploads it (not before it accepts the hosting agreement), opens it for editing (a new
 * upload waits for paid hosting once the free trial is used), extends it, reads a customer's
 * comment and deletes it.
 */
public class AlbumReviewHostingTest {

	private static OnlineStudio studio;

	@BeforeClass
	public static void start() throws Exception {
		studio = new OnlineStudio();
		studio.account("ann@lee.example", "secret1");
		studio.project.createGroup("Favorites");
		studio.project.findGroupByName("Favorites").addImage(studio.project.getImageByKey("a.jpg"));
		studio.project.findGroupByName("Favorites").addImage(studio.project.getImageByKey("b.jpg"));
	}

	private static Properties album(String id) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(new File(studio.serverDir, "albums/" + id + "/album.properties"));
		p.load(in);
		in.close();
		return p;
	}

	@Test(timeout = 180000)
	public void hostEditExtendReadFeedbackAndDelete() throws Exception {
		// signed in to the online account, as on its page
		OnlineStudio.waitFor(studio.main, AbstractButton.class, "Storefront Demo");
		OnlineStudio.press(studio.main, "Online Account & Storefront");
		OnlineStudio.logIn("ann@lee.example", "secret1");
		studio.webSignIn("ann@lee.example", "secret1", false);
		OnlineStudio.press(studio.main, "Return to Storefront Main Page");

		Container hosting = albumReview();
		OnlineStudio.press(hosting, "Try One for Free");
		OnlineStudio.press(hosting, "Favorites");
		OnlineStudio.press(hosting, "Next >");
		JTextField title = (JTextField) OnlineStudio.waitFor(hosting, JTextField.class, null);
		final JTextField titleField = title;
		Ui.onEdt(() -> titleField.setText("Smith proofs"));
		OnlineStudio.press(hosting, "Upload Album");
		Ui.click(Ui.waitForWindow("Accept Legal Agreement"), "OK");
		// the agreement's box is the last check box of the page
		List boxes = new ArrayList();
		collect(studio.main, JCheckBox.class, boxes);
		final AbstractButton legal = (AbstractButton) boxes.get(boxes.size() - 1);
		Ui.onEdt(() -> legal.setSelected(true));
		OnlineStudio.press(hosting, "Upload Album");
		Ui.onEdt(Ui.waitForWindow("Upload Complete!")::dispose);

		String id = ((AlbumReview) studio.project.getPrefs().getAlbumEntries().get(0)).getRemoteAlbumId();
		assertEquals("Smith proofs", album(id).getProperty("v.groom_first_name"));
		assertTrue(new File(studio.serverDir, "albums/" + id + "/pages/low_res/a.jpg").exists());
		assertTrue(new File(studio.serverDir, "albums/" + id + "/pages/thumb/b.jpg").exists());
		assertEquals("a.jpg|*|b.jpg", album(id).getProperty("pages"));

		OnlineStudio.press(hosting, "Return");
		hosting = albumReview();
		OnlineStudio.press(hosting, "Edit");
		final JTextField edited = (JTextField) OnlineStudio.waitFor(hosting, JTextField.class, "Smith proofs");
		Ui.onEdt(() -> edited.setText("Smith wedding proofs"));
		// the free trial is used: the new upload waits for the hosting to be paid
		OnlineStudio.press(hosting, "Re-upload Album");
		OnlineStudio.waitFor(hosting, JLabel.class, "Setup Monthly Payment");
		assertEquals("Smith proofs", album(id).getProperty("v.groom_first_name"));
		// back from there comes to the choice of a design to host, then home
		OnlineStudio.press(hosting, "Back");
		Ui.click(Ui.waitForWindow("Select Group"), "OK");
		OnlineStudio.waitFor(hosting, JLabel.class, "Setup: Step 1 of 2");
		OnlineStudio.press(hosting, "Back");

		long deactivate = Long.parseLong(album(id).getProperty("v.deactivate"));
		OnlineStudio.press(hosting, "Extend");
		Ui.click(Ui.waitForWindow("Extend Album Design"), "Extend Album");
		Ui.click(Ui.waitForWindow("Album Duration Extended"), "OK");
		assertEquals(deactivate + 604800, Long.parseLong(album(id).getProperty("v.deactivate")));

		// a customer comments on the hosted album
		new URL(WebAlbumConfig.serverUrl + "storefront/comment?album_id=" + id + "&name=Jane&comment=" + URLEncoder.encode("Page two is lovely", "UTF-8")).openStream().close();
		OnlineStudio.press(hosting, "View Customer Feedback");
		for (int i = 0; i < 100 && !feedbackShown(); i++)
			Thread.sleep(100);
		assertTrue(feedbackShown());
		OnlineStudio.press(studio.main, "Back to Album Design Hosting");
		OnlineStudio.press(hosting, "Delete");
		Ui.click(Ui.waitForWindow("Delete Album Design?"), "Delete");
		Ui.click(Ui.waitForWindow("Album Deleted"), "OK");
		assertEquals("expired", album(id).getProperty("v.status"));
		assertEquals(0, studio.project.getPrefs().getAlbumEntries().size());
	}

	/** The Storefront tab's Album Review, from its home page. */
	private static Container albumReview() throws Exception {
		// the home page is built again once the server tells whether the studio is a new customer
		OnlineStudio.waitFor(studio.main, AbstractButton.class, "Storefront Demo");
		OnlineStudio.press(studio.main, "Album Review");
		return (Container) OnlineStudio.waitFor(studio.main, AlbumDesignHosting.class, null);
	}

	private static boolean feedbackShown() {
		JEditorPane page = (JEditorPane) Ui.find(studio.main, JEditorPane.class, null);
		return page != null && page.getText().contains("Page two is lovely");
	}

	private static void collect(Container c, Class type, List found) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]))
				found.add(children[i]);
			if (children[i] instanceof Container)
				collect((Container) children[i], type, found);
		}
	}
}
