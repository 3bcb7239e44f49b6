package com.torberel.client.millers;

import com.torberel.utils.Lab;

import java.awt.Window;
import java.io.File;

/**
 * <p>Order uploader that confirms the finished upload with the file order query.</p>
 */
public class FileOrderUploader  extends OrderUploader{


	/**
	 * Class constructor.
	 */
	public FileOrderUploader(Lab lab, Window parent, File orderFile, MillersOrderSettings server){
		// No LabOrder is passed, so registerOrderOnline reports nothing for these uploads.
		super(lab,  parent,  orderFile,  server,  null);
	}
    protected String queryDatabase(String orderNumber){
        return MillersOrderService.checkFileOrderRegistered(orderNumber);
    }
}
