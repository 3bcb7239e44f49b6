/*
 * Finds, reads and copies the files that make up composite image templates kept in a project's
 * "Templates" folder. loadTemplates scans each subfolder that has both template.xml and lowRes.jpg
 * and turns it into a project image through the ImageDataID that readImageDataId reads, or creates
 * and writes back. findTemplateDir and loadTemplateDocument map an image back to its folder and
 * parsed XML. collectTemplateFiles walks that XML layer by layer and lists the image, mask and
 * shadow files it needs, trying the stored path, then the template folder, then the "Images"
 * folder beside it. The copy methods write a panel's layer files into a template folder,
 * deleteTemplate removes a template from disk and from its groups, and nextUniqueId draws on a
 * synchronized static counter.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static; the only state is the sequence counter behind nextUniqueId.
 */
public class TemplateFiles {

	/** Returns an arrayList of the composite images of all templates in the project
	 * @param imgProject
	 * @return
	 * @throws Exception
	 */
	//should never return null
	public static ArrayList loadTemplates(ImageProject imgProject) throws Exception{

		ArrayList images=new ArrayList();
		File templateDir=new File(imgProject.getProjectDir(), "Templates");
		// listFiles gives null when Templates is missing or is not a directory; that case falls
		// through to the empty list, so callers get an empty list rather than null.
		File[] templateSubDirs=templateDir.listFiles();
		if(templateSubDirs!=null){
			for(int i=0;i<templateSubDirs.length;i++){

				// Folders lacking either required file are skipped without any message.
				if(hasTemplateFiles(templateSubDirs[i]))
				{
					ImageItem im=null;
					try{
						 // Reading the ID may rewrite the folder's template.xml when it has no
						 // ImageDataID yet. Any exception is printed and leaves im null, so that
						 // folder is then dropped.
						 im= imgProject.getImageByKey(readImageDataId(templateSubDirs[i]));
					}catch(Exception ex){
						ex.printStackTrace();
					}

					// The check uses equals through contains. Two folders that resolve to the same
					// image abort the whole load. Null never counts as a duplicate, because only
					// non-null items are added.
					if(images.contains(im)){
						System.err.println(" DUPLICATE IMAGE "+im);
						throw new Exception("There was an error opening your composite images \nbecause is more than one composite with the same name. \nPlease notify Acme Imaging of the problem and they will help \nyou fix it.");
					}
					//may be null if it does not exist
					if(im!=null){
						images.add(im);
					}
				}
			}
			return images;
		}
		return images;
	}


	/** How do you know a template exists? if the required files all exist
	 * @param dir
	 * @return
	 */
	public static boolean hasTemplateFiles(File dir){
		// Only existence is tested; either name could be a directory and still pass.
		File templateDesig=new File(dir, "template.xml");
		File lowRes=new File(dir, "lowRes.jpg");

		if(!templateDesig.exists()||!lowRes.exists()){
			return false;
		}
		return true;
	}

	/** Reads the first line of the template's description file, or "" if it cannot be read.
	 * @param dir
	 * @return
	 */
	public static String readDescription(File dir ){
		// A missing or unreadable description.txt leaves "". An empty file gives null instead,
		// because readLine returns null at end of stream.
		String result="";
		try{
			FileReader fr=new FileReader(new File(dir, "description.txt"));
			BufferedReader br=new BufferedReader(fr);
			try{
				result=br.readLine();
			}finally{
				// Closing in finally releases the reader even when readLine throws; the
				// IOException itself is then swallowed below.
				br.close();
			}

		}catch(IOException ex){

		}
		return result;
	}

	/** This method reads the image data ID from the ImageDataID in the template.
	 *  If the ImageDataID does not exist, then it creates one and inserts it in
	 *  the template.
	 * @param dir
	 * @return
	 */
	public static String readImageDataId(File dir ) {
		String result=null;
		try {
			File templateFile=new File(dir ,"template.xml" );
			Document template = XmlUtils.parseXml(templateFile);
			Element rootEl=template.getDocumentElement();
			// getElementsByTagName searches all descendants of the root, so an ImageDataID nested
			// anywhere counts as present.
			if(rootEl.getElementsByTagName("ImageDataID").getLength()<1){
				// the ID is derived from the description and saved into the template
				result=readDescription(dir)+".comp";
				rootEl.appendChild(XmlUtils.createElementNode(template,"ImageDataID", result));
				// rewrite the file with the new node including the ID
				OutputStream out=new FileOutputStream(templateFile);
				try{
					((XmlDocument)template).write(out);
					out.flush();
				}finally{
					out.close();
				}

			}else{
				// When several ImageDataID elements exist, only the first in document order is
				// used.
				Element imgADCData= (Element)rootEl.getElementsByTagName("ImageDataID").item(0 );
				result=XmlUtils.getText(imgADCData);
			}

		} catch (ParserConfigurationException e) {
			// On any caught failure the method returns null. If writing fails after the ID was
			// generated, the generated ID is still returned.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static File findTemplateDir(ImageItem im, ImageProject imgProject){
		// A null id makes id.equals throw inside the try for each folder. That exception is
		// printed and the method ends with null.
		String id=im.getImageDataId();
		File templateDir=new File(imgProject.getProjectDir(), "Templates");
		File[] templateSubDirs=templateDir.listFiles();
		if(templateSubDirs!=null){
				for(int i=0;i<templateSubDirs.length;i++){
					try{
						// The ID is read before the required-file check, so a folder with
						// template.xml but no lowRes.jpg may still be parsed and given a new ID on
						// disk. The first match in listFiles order wins.
						if(id.equals(readImageDataId(templateSubDirs[i]))&&hasTemplateFiles(templateSubDirs[i]))
							return templateSubDirs[i];

					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
		}
		return null;
	}

	public static Document loadTemplateDocument(ImageItem im, ImageProject imgProject)
			throws Exception{
		// A null folder means no template carries this image's ID; parse failures propagate to the
		// caller.
		File templateDir= findTemplateDir(im, imgProject);
		if(templateDir==null)
			return null;
		return XmlUtils.parseXml(new File(templateDir, "template.xml"));
	}

	public static ArrayList collectTemplateFiles(ImageItem im, ImageProject imgProject)
			throws Exception {
		ArrayList files=new ArrayList();
		// loadTemplateDocument repeats the same folder scan, so templateDir is non-null whenever
		// templateDoc is, provided the folders are unchanged between the two scans.
		File templateDir= findTemplateDir(im, imgProject);
		Document templateDoc=loadTemplateDocument(im, imgProject);
		// Returns null rather than an empty list when no template matches. The list otherwise
		// mixes File entries with the ImageItem entries added for image layers.
		if(templateDoc==null)
			return null;

		// gather all image files
		NodeList layerList=templateDoc.getElementsByTagName("Layer");
		for(int i=0;i<layerList.getLength(); i++){
			Element layerEl=(Element)layerList.item(i);
			String type=XmlUtils.getElementText(layerEl,"LayerType");
			if("type-frame".equals(type)){
				// grab the main frame image
				NodeList frameAreaList=layerEl.getElementsByTagName("FrameImageArea");
				for(int j=0;j<frameAreaList.getLength(); j++){
					Element frameAreaEl=(Element)frameAreaList.item(j);
					// The high-res name is the stored name with HR_ prefixed. For example,
					// "/p/frame.jpg" is tried as "/p/HR_frame.jpg", then as HR_frame.jpg in the
					// template folder, then as HR_frame.jpg in Templates/Images.
					String currImg=XmlUtils.getElementText(frameAreaEl,"Image");
					if(currImg!=null){
						File original=new File(currImg);
						File highRes=new File(original.getParentFile(), "HR_"+original.getName());
						if(!highRes.exists()){
							highRes=new File(templateDir, highRes.getName());
							if(!highRes.exists()){
								File imagesDir=new File(templateDir.getParent(),"Images");
								highRes=new File(imagesDir,highRes.getName());
							}
						}
						// Unlike the masks below, this file is added whether or not the last
						// candidate exists.
						files.add(highRes);
					}
					// grab all frame masks
					String currMaskFile=XmlUtils.getElementText(frameAreaEl,"ImageMaskFile");
					// An absent or empty ImageMaskFile is skipped. A named mask that is found in
					// none of the three places throws, which abandons the whole list.
					if(currMaskFile!=null&&!"".equals(currMaskFile)){
						File maskFile=new File(currMaskFile);
						if(maskFile.exists()){
							files.add(maskFile);
						}else{
							maskFile=new File(templateDir, maskFile.getName());
							if(!maskFile.exists()){
								File imagesDir=new File(templateDir.getParent(), "Images");
								maskFile=new File(imagesDir, maskFile.getName());
							}
							if(!maskFile.exists()){
								System.err.println(" MISSING COMPOSITE ImAGE "+maskFile);
								throw new Exception("The mask files for the image: "+im.getImageDataId()+" are missing.");
							}
							files.add(maskFile);
						}

					}
				}
			}else if("type-text".equals(type)){
				// text layer masks is the only thing that matters!
				String txtMask=XmlUtils.getElementText(layerEl,"TextMaskFile");

				// A text layer contributes only its mask and the mask's companion; other text
				// settings need no files.
				if(txtMask!=null){
					File maskFile=new File(txtMask);
					if(maskFile.exists()){
						files.add(maskFile);
					}else{
						maskFile=new File(templateDir, maskFile.getName());
						if(!maskFile.exists()){
							File imagesDir=new File(templateDir.getParent(),"Images");
							maskFile=new File(imagesDir,maskFile.getName());
						}
						if(!maskFile.exists()){
							throw new Exception("Text masks for the image: "+im.getName()+" are missing.");
						}
						files.add(maskFile);
					}
					// also add the "_mask" companion of the text mask
					File textMask2=new File(maskFile.getParentFile(),  maskFile.getName()+"_mask");
					if(textMask2.exists()){
						files.add(textMask2);
					}else{
						textMask2=new File(templateDir, textMask2.getName());
						if(!textMask2.exists()){
							File imagesDir=new File(templateDir.getParent(),"Images");
							textMask2=new File(imagesDir,textMask2.getName());
						}
						if(!textMask2.exists()){
							throw new Exception("Text masks for the image: "+im.getImageDataId()+" are missing.");
						}
						files.add(textMask2);
					}


				}
			}else{
				// Every other LayerType, including a missing one, is treated as an image layer
				// whose areas are ImageArea elements.
				NodeList frameAreaList=layerEl.getElementsByTagName("ImageArea");
				for(int j=0;j<frameAreaList.getLength(); j++){
					Element frameAreaEl=(Element)frameAreaList.item(j);
					String currImg=XmlUtils.getElementText(frameAreaEl,"Image");
					if(currImg!=null){
						// Here Image holds a project image key rather than a path, and the
						// ImageItem it maps to is added as returned.
						ImageItem currImageItem= imgProject.getImageByKey(currImg);
						files.add(currImageItem);
					}
					String currMaskFile=XmlUtils.getElementText(frameAreaEl,"ImageMaskFile");
					if(currMaskFile!=null&&!"".equals(currMaskFile)){
						File maskFile=new File(currMaskFile);
						if(maskFile.exists()){
							files.add(maskFile);
						}else{
							maskFile=new File(templateDir, maskFile.getName());
							if(!maskFile.exists()){
								File imagesDir=new File(templateDir.getParent(), "Images");
								maskFile=new File(imagesDir, maskFile.getName());
							}
							if(!maskFile.exists()){
								System.err.println("Bad Element: "+layerEl);
								throw new Exception("The mask files for the image: "+im.getImageDataId()+" are missing.");
							}
							files.add(maskFile);
						}

					}

					// the frame part of the image area
					String currFrameFile=XmlUtils.getElementText(frameAreaEl,"ImageFrameFile");
					if(currFrameFile!=null&&!"".equals(currFrameFile)){
						File maskFile=new File(currFrameFile);
						if(maskFile.exists()){
							files.add(maskFile);
						}else{
							maskFile=new File(templateDir, maskFile.getName());
							if(!maskFile.exists()){
								File imagesDir=new File(templateDir.getParent(), "Images");
								maskFile=new File(imagesDir, maskFile.getName());
							}
							if(!maskFile.exists()){
								System.err.println("Bad Element: "+layerEl);
								throw new Exception("The FRAME mask files for the image: "+im.getImageDataId()+" are missing.");
							}
							files.add(maskFile);
						}
						// also collect the "_mask" companion of the frame file
						File maskFile2=new File(maskFile.getParentFile(), maskFile.getName()+"_mask");
						if(maskFile2.exists()){
							files.add(maskFile2);
						}else{
							maskFile2=new File(templateDir, maskFile2.getName());
							if(!maskFile2.exists()){
								File imagesDir=new File(templateDir.getParent(), "Images");
								maskFile2=new File(imagesDir, maskFile2.getName());
							}
							if(!maskFile2.exists()){
								System.err.println("Bad Element: "+layerEl);
								throw new Exception("The FRAME mask files for the image: "+im.getImageDataId()+" are missing.");
							}
							files.add(maskFile2);
						}
					}
				}

				//opacity file
				String opacityFile=XmlUtils.getElementText(layerEl,"OpacityMaskFile");
				if(opacityFile!=null&&!"".equals(opacityFile)){
					File maskFile=new File(opacityFile);
					if(maskFile.exists()){
						files.add(maskFile);
					}else{
						maskFile=new File(templateDir, maskFile.getName());
						if(!maskFile.exists()){
							File imagesDir=new File(templateDir.getParent(), "Images");
							maskFile=new File(imagesDir, maskFile.getName());
						}
						if(!maskFile.exists()){
							System.err.println("Bad Element: "+layerEl);
							throw new Exception("The opacity mask files for the image: "+im.getImageDataId()+" are missing.");
						}
						files.add(maskFile);
					}


				}
			}
			// Shadows are checked for every layer type. For example, ImageMaskFile "s.png"
			// requires both "HR_s.png" and "HR_s.png_mask", each found by the same three-place
			// search.
			NodeList dropShadowList=layerEl.getElementsByTagName("ImageShadow");
			for(int k=0;k<dropShadowList.getLength(); k++){
				Element dropShadowEl=(Element)dropShadowList.item(k);
				String currMaskFile=XmlUtils.getElementText(dropShadowEl,"ImageMaskFile");
				if(currMaskFile!=null){
					File maskFile=new File(currMaskFile);
					File maskMid=new File(maskFile.getParentFile(), "HR_"+maskFile.getName());
					if(maskMid.exists()){
						files.add(maskMid);
					}else{
						maskMid=new File(templateDir, maskMid.getName());
						if(!maskMid.exists()){
							File imagesDir=new File(templateDir.getParent(),"Images");
							maskMid=new File(imagesDir, maskMid.getName());
						}
						if(!maskMid.exists()){
							throw new Exception("Drop shadow files for image: "+im.getImageDataId()+" are missing.");
						}
						files.add(maskMid);
					}
					File maskMid2=new File(maskFile.getParentFile(), "HR_"+maskFile.getName()+"_mask");
					if(maskMid2.exists()){
						files.add(maskMid2);
					}else{
						maskMid2=new File(templateDir, maskMid2.getName());
						if(!maskMid2.exists()){
							File imagesDir=new File(templateDir.getParent(),"Images");
							maskMid2=new File(imagesDir, maskMid2.getName());
						}
						if(!maskMid2.exists()){
							throw new Exception("Drop shadow files for image: "+im.getImageDataId()+" are missing.");
						}
						files.add(maskMid2);
					}
				}
			}

		}


		return files;

	}



	/** Copy out the image files associated with this component
	 * onto the template file
	 * @param panel
	 * @param templateDir
	 * @throws IOException
	 */
	public static void copyLayerFiles(DigitalTemplatePanel panel, File templateDir)
			throws IOException{
		// Shadows are copied by default.
		copyLayerFiles(panel, templateDir, true);
	}

	public static void copyLayerFiles(DigitalTemplatePanel panel, File templateDir, boolean withDropShadow)
			throws IOException{

		panel.getDirectory();
		Iterator layerIterator=panel.getLayers().iterator();
		while(layerIterator.hasNext()){
			// Per layer the order is image mask, frame files, text mask, shadow, user mask, then
			// opacity mask. An IOException stops the remaining layers, and files already copied
			// stay in place.
			Layer layer=(Layer)layerIterator.next();

			ImageSlot isource=layer.getFirstArea();
			if(isource!=null){
				try{
					// A null rootDir means each source is taken from the path the object already
					// holds.
					copyImageFile(null, templateDir, isource);
				}catch(IOException ex){
					throw ex;
				}
			}
			// some images use mask and highRes files like this frame
			if(isource instanceof PlacedImage){
				try{
					// With both flags false, the high-res and low-res files are copied and the
					// image is repointed at the template folder copy.
					copyFrameFiles(null, templateDir, (PlacedImage)isource,false, false );
				}catch(IOException ex){
					throw ex;
				}
			}

			if(layer instanceof TextLayer2){

				// Text layers have their mask regenerated; nothing is copied for them here.
				applyPendingEffect(null, templateDir, ((TextLayer2)layer).getTextStyle(), false, false );
			}

			// When withDropShadow is false, shadow files are left out entirely.
			if(layer.getShadow()!=null&&withDropShadow){
				try{
					copyHighResFiles(null, templateDir, layer.getShadow(), false, false );
				}catch(IOException ex){
					throw ex;
				}
			}
			if(isource!=null&&isource.getUserMaskFile()!=null){
				// User masks go into a "Masks" subfolder of the template folder rather than the
				// folder itself.
				copyMaskFiles(templateDir, isource.getUserMaskFile(), isource, layer.getShadow());
			}
			copyLayerFile(null, templateDir, layer);
		}
	}

	/** Copies a user mask file and its companion file into the "Masks" folder
	 * and points the image at the copied mask.
	 * @param rootDir
	 * @param copiedMaskFile
	 * @param isource
	 * @param shadow
	 * @throws IOException
	 */
	public static void copyMaskFiles(
								File rootDir,
								File copiedMaskFile,
								ImageSlot isource,
								ShadowLayer shadow
							)throws IOException{
		File destMaskFile=new File(rootDir, "Masks");
		if(!destMaskFile.exists()){
			// mkdir creates one level only, so rootDir must already exist for this to succeed.
			destMaskFile.mkdir();
		}
		destMaskFile=new File(destMaskFile, copiedMaskFile.getName());
		boolean successful=true;

		// A mask of the same name already in Masks is reused and not overwritten.
		if(!destMaskFile.exists()){
			try{
				FileUtils.copyFile(copiedMaskFile,destMaskFile);
			}catch(IOException ex){
				throw ex;
			}
			// A copy that returns normally but leaves no destination file is still reported as an
			// IOException.
			if(!destMaskFile.exists()){
				successful=false;
			}else
				successful=true;
			if(!successful)
				throw new IOException("Could not copy file: "+copiedMaskFile.toString() );


		}

		// The companion file comes from FileNames.maskFileFor. It is copied beside the destination
		// mask under its own name and skipped if already present.
		File maskFile=FileNames.maskFileFor(copiedMaskFile);
		File destMaskDialFile=new File(destMaskFile.getParentFile(), maskFile.getName());
		if(!destMaskDialFile.exists()){
			try{
				FileUtils.copyFile(maskFile,destMaskDialFile);
			}catch(IOException ex){
				throw ex;
			}
			if(!destMaskDialFile.exists()){
				successful=false;
			}else
				successful=true;
			if(!successful){
				throw new IOException("Could not copy file: "+maskFile.toString() );
			}
		}

		// The slot is repointed only after both files are in place.
		isource.setUserMaskFile(destMaskFile);

		}


	public static void copyImageFile(File rootDir, File destDir, ImageSlot image)
			throws IOException {

		// With a rootDir, the mask is looked up by name there instead of at its stored path.
		File maskFileError=image.getMaskFile();
		if(maskFileError!=null){
			if(rootDir!=null)
				maskFileError=new File(rootDir, maskFileError.getName());
			// A mask file that does not exist is silently skipped and no error is raised.
			if(maskFileError!=null&&maskFileError.exists()){
				// createMaskFile runs before the destination is named, so the copy takes its name
				// from the mask file after that call. The source is still the file captured above.
				if(!(image instanceof PlacedImage))
					image.createMaskFile();
				File destMaskFile=new File(destDir, image.getMaskFile().getName());
				boolean successful=true;
				try{
				FileUtils.copyFile(maskFileError,destMaskFile);
				}catch(IOException ex){
					throw ex;
				}
				if(!destMaskFile.exists()){
					successful=false;
				}else
					successful=true;
				if(!successful)
					throw new IOException("Could not copy file: "+maskFileError.toString() );



				// Later code sees the copy in the template folder, not the original.
				image.setMaskFile(destMaskFile);
			}
		}
		 // The frame file is regenerated rather than copied.
		 if(image.getFrameFile()!=null){
				image.createFrameFile();
		 }
	}



	public static void copyFrameFiles(File rootDir, File destDir, PlacedImage image, boolean highOnly, boolean lowOnly)
			throws IOException {

		File highResFile=image.getImageFile();
		File lowResFile=image.getLowResFile();
		if(rootDir!=null){
			// A rootDir redirects each source to a file of the same name under that folder.
			highResFile=new File(rootDir, highResFile.getName());
			lowResFile=new File(rootDir, lowResFile.getName());
		}

		// Setting highOnly skips this block, which copies the high-res file and its mask. Setting
		// lowOnly skips the low-res block below.
		if(!highOnly){
			File highResExternalFile=image.getHighResFile();

			if(rootDir!=null)
				highResExternalFile=new File(rootDir, highResExternalFile.getName());

			// A missing high-res source is an error here, unlike a missing mask in copyImageFile.
			if(highResExternalFile!=null&&highResExternalFile.exists()){
					File destHighResFile=new File(destDir, highResExternalFile.getName());
					boolean successful=true;
					try{
					FileUtils.copyFile(highResExternalFile,destHighResFile);
					}catch(IOException ex){
						throw ex;
					}
					if(!destHighResFile.exists()){
						successful=false;
					}else
						successful=true;
					if(!successful)
						throw new IOException("Could not copy file: /n/n"+destHighResFile.toString() );


				// the image's mask file, looked up next to the high res file
				File depthMapFile= image.getMaskFile();
				// The mask is looked up by name beside the image file, or under rootDir when
				// given. It must exist, and an existing destination copy is kept.
				if(depthMapFile!=null&&!"".equals(depthMapFile.getAbsolutePath())){
					File depthMapFile0=new File(highResFile.getParentFile(),depthMapFile.getName());
					if(rootDir!=null)
						depthMapFile0=new File(rootDir, depthMapFile0.getName());
					if(depthMapFile0!=null&&depthMapFile0.exists()){
						File destDepthMapFile=new File(destDir, depthMapFile0.getName());
						if(!destDepthMapFile.exists()){
							try{
							FileUtils.copyFile(depthMapFile0, destDepthMapFile);
							}catch(IOException ex){
								throw ex;
							}
						}
						if(!destDepthMapFile.exists()){
							throw new IOException("Could not copy file: /n/n"+destDepthMapFile.toString() );
						}
					}
					else
						throw new IOException("Could not copy file: /n/n"+depthMapFile0.toString() );
				}

			}else{
				 // Also reached when getHighResFile returns null, in which case the message reads
				 // "null".
				 throw new IOException("Could not copy file: /n/n"+(highResExternalFile==null?"null":highResExternalFile.toString()) );
			}
		}
		if(!lowOnly){
			if(lowResFile!=null&&lowResFile.exists()){
				boolean successful=true;
				File destLowResFile=new File(destDir, lowResFile.getName());
				try{
				FileUtils.copyFile(lowResFile,destLowResFile);
				}catch(IOException ex){
					throw ex;
				}
				if(!destLowResFile.exists()){
					successful=false;
				}else
					successful=true;
				if(!successful)
					throw new IOException("Could not copy file: "+destLowResFile.toString() );
			}
			else{
				  // A missing low-res file fails the copy even when the high-res part succeeded.
				  throw new IOException("Could not copy file: "+(lowResFile==null?"null":lowResFile.toString()) );

			}
		}
		// The image is repointed only when both parts were copied, to the getImageFile name inside
		// destDir.
		if(!highOnly&&!lowOnly){
			image.setImageFile(new File(destDir, highResFile.getName()));
		}

	}

	public static void copyHighResFiles(File rootDir, File destDir, ShadowLayer shadow, boolean highOnly, boolean lowOnly)
				throws IOException {

		// For example, a base file "/w/s7.png" leads to copying "HR_s7.png" and "HR_s7.png_mask",
		// which is the naming collectTemplateFiles expects for shadows.
		String pathName=shadow.getOrCreateBaseFile().getAbsolutePath();
		if(pathName!=null){

			File highResFile=new File(pathName);
			if(rootDir!=null)
				highResFile=new File(rootDir, highResFile.getName());
			if(!highOnly){
				File hrFile=new File(highResFile.getParentFile(), "HR_"+highResFile.getName());
				File hrFileCopy =new File(destDir, hrFile.getName());
				try{
				// Both HR files are required, and a missing destination after the copy throws.
				FileUtils.copyFile(hrFile,hrFileCopy);
				}catch(IOException ex){
					throw ex;
				}
				if(!hrFileCopy.exists()){
					throw new IOException("Could not copy file: "+hrFileCopy.toString() );
				}


				File hrRefFile=new File(highResFile.getParentFile(), "HR_"+highResFile.getName()+"_mask");
				File hrRefCopy =new File(destDir, hrRefFile.getName());
				try{
					FileUtils.copyFile(hrRefFile,hrRefCopy);
				}catch(IOException ex){
					throw ex;
				}
				if(!hrRefCopy.exists()){
					throw new IOException("Could not copy file: "+hrRefCopy.toString() );
				}


			}
			if(!lowOnly){
				// The LR_ copy is optional; its failure is printed and the method carries on.
				File lrFile=new File(highResFile.getParentFile(), "LR_"+highResFile.getName());
				File lrFileCopy =new File(destDir, lrFile.getName());
				try{
					FileUtils.copyFile(lrFile,lrFileCopy);
				}catch(IOException ex){
					ex.printStackTrace();// a failed low res copy is tolerated
				}
				lrFileCopy.exists();
			}
		}
	}

	/** Recreates the secondary mask file of a text layer if it has one
	 * @param rootDir
	 * @param destDir
	 * @param layer
	 * @param highOnly
	 * @param lowOnly
	 * @throws IOException
	 */
	public static void applyPendingEffect(File rootDir, File destDir, TextLayer layer, boolean highOnly, boolean lowOnly)
	 			throws IOException {

		// Only the text mask is touched, and only when one is already set; the directory and flag
		// parameters do not affect this.
		if(layer.getMaskFile()!=null)
			layer.createTextMaskFile();


	}

	public static void copyLayerFile(File rootDir, File destDir, Layer layer)
	throws IOException {

		// Only a layer that is not fully opaque needs a mask. For example, opacity 0.5 copies it,
		// while exactly 1.0 copies nothing.
		if(layer.getOpacity()!=1.0){
			// The mask is created if missing. It is then copied under its own name, and a source
			// that still does not exist is skipped without error.
			File maskFile=layer.getOrCreateMaskFile();
			if(rootDir!=null)
				maskFile=new File(rootDir, maskFile.getName());
			if(maskFile!=null&&maskFile.exists()){
				try{
				FileUtils.copyFile(maskFile,new File(destDir, maskFile.getName()));
				}catch(IOException ex){
					throw ex;
				}
				if(!new File(destDir, maskFile.getName()).exists()){
					throw new IOException("Could not copy file: "+maskFile.getName() );
				}
			}
		}

	}

	public static File getImagesDir(DigitalTemplatePanel panel){
		// all images will be stored in here
		File imagesDir=new File (panel.getDirectory().getParentFile(), "Images");
		// A failed mkdirs is ignored, and the File is returned either way.
		if(!imagesDir.exists())
			imagesDir.mkdirs();
		return imagesDir;
	}

	public static void deleteTemplate(TemplateEntry templateEntry, TemplateEditor compEdit)
			throws Exception {
		// The whole folder holding the template file is removed.
		File dirToDelete=templateEntry.getTemplateFile().getParentFile();

		// If deleting throws, the lists and groups below are left unchanged.
		FileUtils.deleteDirectory(dirToDelete);
		//now delete this template from the list
		compEdit.getGroupList().removeTemplate(templateEntry);

		//now delete from all groups
		Iterator groupIterator=compEdit.getGroups().iterator();
		while(groupIterator.hasNext()){
			TemplateGroup group=(TemplateGroup)groupIterator.next();
			// Only groups that actually held the entry are changed and saved; membership uses
			// equals.
			if(group.getTemplates().contains(templateEntry)){
				group.getTemplates().remove(templateEntry);
				group.save();
			}
		}

	}

	/**
	 * Starts at 1 and is incremented before use, so the first ID begins with 2. It restarts with
	 * each run of the program.
	 */
	private static long sequence=1;

	// a counter followed by the current time in milliseconds
	public static synchronized String nextUniqueId() {
		sequence++;
	    return(sequence+String.valueOf(System.currentTimeMillis()));
	}
}
