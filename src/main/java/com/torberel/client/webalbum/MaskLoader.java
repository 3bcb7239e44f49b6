package com.torberel.client.webalbum;

import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.XmlUtils;

import java.io.File;

/**
 * Reads the crop mask an image had when it went up to a web album (saved by AlbumUploader as
 * WebAlbums/&lt;album&gt;/&lt;file name&gt;.mask in the folder); an image uploaded uncropped, or
 * without a crop, has the whole image.
 */
public class MaskLoader {

	public static CropMask loadMask(String albumId, ImageItem image, File dir) throws Exception {
		File file = maskFile(albumId, image, dir);
		if (!file.exists()) {
			return image.createDefaultMask(-1);
		}
		return CropMask.fromElement(XmlUtils.parseXml(file).getDocumentElement());
	}

	static File maskFile(String albumId, ImageItem image, File dir) {
		return new File(dir, "WebAlbums" + File.separator + albumId + File.separator + image.getFileName() + ".mask");
	}
}
