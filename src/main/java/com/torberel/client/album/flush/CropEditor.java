package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.album.CropEditorPanel;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

/**
 * The designer's photo-crop panel: edits the crop of the photo in one image area. Returning puts
 * the host's designer back and shows the new crop in the area.
 */
public class CropEditor extends CropEditorPanel {

	private EditorView host;

	private ImageSlot area;

	public CropEditor(EditorView host, ImageMain main) {
		super(host.getFrame(), main);
		this.host = host;
	}

	public void addPhoto(ImageItem photo, CropMask crop, ImageSlot area) {
		this.area = area;
		setUp(photo, crop, null);
	}

	public void refreshView() {
		refreshPreview();
	}

	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if ("return".equals(e.getActionCommand()))
			returnToHost();
	}

	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
		if (e.getClickCount() > 1)
			returnToHost();
	}

	private void returnToHost() {
		area.refreshCrop();
		host.resetView();
	}
}
