package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;

/**
 * The composite editor hosted by the designer tab. Subclasses lay out their own controls around
 * the editor's canvas.
 */
public class CompositeEditor extends TemplateEditor {

	public CompositeEditor(ImageEditorPanel editor, ImageMain imageMain) {
		super(editor, imageMain);
	}
}
