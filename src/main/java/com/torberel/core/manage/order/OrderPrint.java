package com.torberel.core.manage.order;

import com.torberel.core.studio.StudioApplication;
import com.torberel.core.studio.StudioProject;

/**
 * A print of a storefront order, made for the image of the project that the product names.
 */
public abstract class OrderPrint extends StorefrontProduct {

	public OrderPrint(StudioApplication studio, StudioProject project, String productName) {
		super(studio, project, productName);
	}
}
