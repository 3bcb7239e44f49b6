package com.torberel.imagealigner;

import com.torberel.client.album.flush.prefs.PrefsController;
import com.torberel.client.album.flush.prefs.PrefsPanel;
import com.torberel.client.album.flush.prefs.XmlPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.event.DocumentEvent;

import org.w3c.dom.Element;

/**
 * The image aligner's warnings that are still shown: on cancelling a montage, on first use and on
 * a large selection. Their "Don't show this again" boxes turn them off; there is no page for them.
 */
public class ImageAlignerPrefs extends XmlPreferences {

	public static final String elementName = "ImageAlignerPrefs";

	private static final String[] warningKeys = { "ShowCancelWarning", "ShowInitialWarning", "ShowThresholdWarning" };

	public String getXmlElementName() {
		return elementName;
	}

	protected void setDefaults() {
		for (int i = 0; i < warningKeys.length; i++)
			setDefault(warningKeys[i], Boolean.TRUE);
	}

	protected void loadFromXml(Element root) {
		Element prefsRoot = (Element) root.getElementsByTagName(elementName).item(0);
		for (int i = 0; i < warningKeys.length; i++)
			readValueWithDefault(prefsRoot, warningKeys[i], Boolean.class, true);
	}

	/**
	 * Keeps the model with the PrefsManager; disabled, so it makes no view.
	 */
	public static class Controller extends PrefsController {

		public Controller() {
			super(false);
		}

		protected XmlPreferences createModel() {
			return new ImageAlignerPrefs();
		}

		protected PrefsPanel createView(XmlPreferences model) {
			return null;
		}

		public boolean isReady(boolean schemaPresent, boolean min600Layouts, boolean craftAllocated, boolean outputAllocated, boolean albumPresent) {
			return true;
		}

		protected void handleAction(ActionEvent event) {
		}

		protected void handleDocumentChange(DocumentEvent event) {
		}

		protected void handleItemChange(ItemEvent event) {
		}
	}
}
