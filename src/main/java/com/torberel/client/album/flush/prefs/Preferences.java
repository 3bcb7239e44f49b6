package com.torberel.client.album.flush.prefs;

import com.torberel.client.ImageMain;
import com.torberel.utils.AppSettings;

import java.awt.Frame;

/**
 * The designer's view of its preference models (ruler and guides, saving): a value is looked up
 * by its key in each of them.
 */
public class Preferences {

	private static final String[] MODELS = { RulerPrefsModel.ROOT_TAG, AlignmentVerificationPrefs.elementName };

	public Object get(String key) {
		for (int i = 0; i < MODELS.length; i++) {
			Object value = AppSettings.getPrefsManager().getValue(MODELS[i], key);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Client-only layers are made in the template designer edition.
	 */
	public boolean isClientOnlyEnabled() {
		return ImageMain.isTemplateDesigner;
	}

	/**
	 * The window the designer runs in; the lab-only login shortcut is bound to it.
	 */
	public Frame getWindow() {
		return ImageMain.instance;
	}

	/**
	 * A lab-only login changed the lab mode: the menus are built again for it.
	 */
	public void fireLabModeChanged() {
		ImageMain.instance.rebuildMenuBar();
	}
}
