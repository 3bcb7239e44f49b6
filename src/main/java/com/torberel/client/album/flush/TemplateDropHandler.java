package com.torberel.client.album.flush;

import com.torberel.client.DragDropHandler;

/**
 * Takes project images dropped on a composite's page and hands them to the page.
 */
public class TemplateDropHandler extends DragDropHandler {

	public TemplateDropHandler(DigitalTemplatePanel page) {
		super(page);
	}
}
