/*
 * Callback interface that receives one ImageItem result through onResult.
 */
package com.torberel.ui;

import com.torberel.utils.ImageItem;

public interface ResultCallback {
	void onResult(ImageItem result);
}
