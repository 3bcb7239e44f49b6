package com.torberel.imagealigner.view;

import java.util.List;

/**
 * The object implementing this interface is notified when files are dropped 
 *
 */
public  abstract interface FilesDropListener
{
	/**
	 * @param files - the dropped files
	 */
	public void onFilesDropped(List files);
	
}
