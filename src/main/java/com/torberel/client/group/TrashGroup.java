package com.torberel.client.group;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LabOrder;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.XmlUtils;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
* TrashGroup - Represents the trash bin of the project.
*/
public class TrashGroup extends ImageGroup {

	/**
	 * Holds the answer of the last dialog shown by confirmDeleteComposites. It is written on the event
	 * thread and read right after the dialog returns. 1 is the index of Cancel there.
	 */
	private int dialogChoice = -1;

	/**
	 * Creates a new TrashGroup
	 */
	public TrashGroup(ImageProject client) {
		super("Trash", client);
	}

	/**
	 * {@inheritDoc} 
	 * <br>
	 * <br>
	 * This is the Trash, of course it's Read Only.
	 */
	public boolean isReadOnly() {
		return true;
	}

	/**
	 * {@inheritDoc} 
	 * <br>
	 * <br>
	 * This is the Trash, it keeps track of the order
	 * that the images were trashed in.
	 */
	public boolean isOrdered() {
		return true;
	}

	/**
	 * {@inheritDoc} <br>
	 * <br>
	 * <br>
	 * Override to put the logic surrounding trashing images (existing in 
	 * other groups, not trashed yet). 
	 */
	public void addImages(final ImageItem[] items) {
		if(items == null)
			return;
		
		trashInBackground(items);
	}
	
	/**
	 * <code>trashInBackground</code> - Trashes (or attempts to trash) the
	 * given list of items in a separate thread. If the items cannot be trashed,
	 * warnings are displayed to the user, so if the user wants to be left alone to do
	 * other things, they can. If the items can be trashed, they are
	 * added to the trash.
	 *
	 * @param items an <code>ImageItem[]</code> value
	 * @return a <code>Thread</code> object referencing the thread running in the background
	 */
	public Thread trashInBackground(final ImageItem[] items){
		// A null array starts no thread and returns null.
		if(items == null)
			return null;
		
		// All work, including the confirmation dialogs, runs on this new thread. addImage and
		// addImages therefore return before the items reach the trash. The returned Thread lets a
		// caller join on it.
		Thread t = new Thread(new Runnable(){


			public void run(){
				

				for(int i = 0; i < items.length; i++){
					
					ImageItem iti = items[i];

					// Items already in the trash are skipped without a dialog, and items the user
					// cancels are skipped as well.
					if(containsImage(iti)){
						continue;
					}

					//Is it okay to add it to the trash?
					//If so, continue.
					if(!confirmTrashOrders(iti)){
						continue;
					}	

					// Remove all records of autocrop as well.
					ArrayList traversableCropMasks = new ArrayList(iti.getCropMasks());
					// The masks are walked through a copy, so removeCropMask can change the item's
					// own list without disturbing this iteration.
					for(Iterator it = traversableCropMasks.iterator(); it.hasNext();){
						CropMask cm = (CropMask)it.next();
						if(cm.getType() == 2){
							iti.removeCropMask(cm);
						}
					}

					//Mark the image as being in the trash. There are
					//methods on the ImageItem class for this.
					iti.setTrashed(true);

					//Also, release what the image holds. No sense
					//using up space on trashed images.
					iti.releaseResources();
				

					//Add the item (ImageItems that are already
					//in the trash are not added to the trash again)
					images.add(iti);
									
				}
				
				if(images.size() == 0){
					return;
				}

				//Now we can shed the images from the groups.
				ImageItem[] ii = (ImageItem[])images.toArray(new ImageItem[]{});
				Object[] groups = client.getGroups();

				// remove from all groups
				for(int i = 0; i < groups.length; i++) {
					((ImageGroup)groups[i]).removeImages(ii);
				}
				
			    //Now, update the rankings.
			    ArrayList rankings = client.getRankings();
			    // Rankings are refreshed only after every group from getGroups has dropped the
			    // items.
			    Iterator rankingIt = rankings.iterator();
			    while(rankingIt.hasNext()){
			    	RankingGroup r = (RankingGroup)rankingIt.next();
			    	r.refresh();
			    }
			    
				// remove from the master group
				client.getAllImagesGroup().removeImages(ii);

				client.getUngroupedGroup().removeImages(ii);

				// add to this group
				TrashGroup.super.addImages(ii);

				// remove from composite project also
				client.getCompositeGroup().removeImages(ii);
				
			}
			
		});

		t.start();
		return t;
		
		
	}

	/**
	 * {@inheritDoc} <br>
	 * 
	 */
	public void addImage(ImageItem iti){
		trashInBackground(iti);
	}
	
	/**
	 * <code>trashInBackground</code> - Trashes the given item in a separate
	 * thread. If the item cannot be trashed, the item is not
	 * trashed. If the item can be trashed, the item is
	 * added to the trash. These operations are occuring on a separate thread.
	 *
	 * @param iti an <code>ImageItem</code> value
	 */
	public Thread trashInBackground(final ImageItem iti){

		ImageItem[] holder = {iti};
		return trashInBackground(holder);

	}
	/**
	 * moves an image from its existing groups into the trash group
	 * @param imName the name of the image to move
	 */
	public void trashByName(final String imName) {
		final ImageItem image = client.getImageByKey(imName);

		// The trash check runs on the calling thread. The dialog and all moves run on the new
		// thread below.
		if(containsImage(image)) {
			return;
		}

		new Thread(new Runnable() {

			public void run() {

				//Is it okay to add it to the trash?
				//If so, continue.
				if(!confirmTrashOrders(image)){
					return;
				}

				// Remove all records of autocrop as well.
				ArrayList traversableCropMasks = new ArrayList(image.getCropMasks());
				// The masks are walked through a copy, so removeCropMask can change the item's own
				// list without disturbing this iteration.
				for(Iterator it = traversableCropMasks.iterator(); it.hasNext();){
					CropMask cm = (CropMask)it.next();
					if(cm.getType() == 2){
						image.removeCropMask(cm);
					}
				}

				//Mark the image as being in the trash. There are
				//methods on the ImageItem class for this.
				image.setTrashed(true);

				//Also, release what the image holds. No sense
				//using up space on trashed images.
				image.releaseResources();

				// remove from master group
				client.getAllImagesGroup().removeImage(image);

				Object[] otherGroups = client.getGroups();
				for(int i = 0; i < otherGroups.length; i++) {
					if(((ImageGroup)otherGroups[i]).containsImage(image)) {
						((ImageGroup)otherGroups[i]).removeImage(image);
					}
				}

				TrashGroup.super.addImage(image);
				
				//And if the image is in the ungrouped image group, remove it.
				if(client.getUngroupedGroup().containsImage(image)) {
					client.getUngroupedGroup().removeImage(image);
				}
				
				// remove from composite project also
				client.getCompositeGroup().removeImage(image);
				
			}//run method
		}).start();
	}
	/**
	 * Moves one item into the trash at once on the calling thread. There is no order or album
	 * dialog, crop masks are kept, and resources are not released.
	 */
	public void purgeImage(ImageItem image) {
		image.setTrashed(true);

		Object[] otherGroups = client.getGroups();
		for(int i = 0; i < otherGroups.length; i++) {
			if(((ImageGroup)otherGroups[i]).containsImage(image)) {
				((ImageGroup)otherGroups[i]).removeImage(image);
			}
		}

		// remove from master group
		client.getAllImagesGroup().removeImage(image);
		
		// remove from the ungrouped image group
		client.getUngroupedGroup().removeImage(image);
		
		// now add to trash group
		super.addImage(image);
	}

	////////////////////////////
	// Private Util
	///////////////////////////
	
	private static void showOnEventThread(Runnable r) throws InterruptedException, InvocationTargetException {
		if(SwingUtilities.isEventDispatchThread()){
			r.run();
		}else{
			SwingUtilities.invokeAndWait(r);
		}
	}

	private boolean confirmTrashOrders(final ImageItem iti){
		// This runs on the worker threads of trashInBackground and trashByName, so the dialog goes
		// through invokeAndWait. That call blocks this thread until the user answers, and it may
		// not be made from the event dispatch thread. When nothing is ordered and the image is in
		// no album, it returns true without asking.
		final String name = iti.getName();


		//make sure there are no orders associated with this image.
		//If there are, it is contained by LabOrders. Check them.
		ArrayList orders = client.getOrders();
		boolean hasOrders = false;
		// Stops at the first order that holds sizes for this image.
		for(Iterator i = orders.iterator(); i.hasNext() && !hasOrders;){
			LabOrder lo = (LabOrder)i.next();
			hasOrders = lo.hasOrderedSizes(iti);
		}
		//also check whether the image occurs in one or more
		//album designs.
		final boolean inAlbums = iti.isUsedInAlbums();

		//If there are sizes ordered for this image,
		//or it is used in albums, warn user.
		if(hasOrders || inAlbums){
		    // This orders-only text stays when the image has orders but no albums. The branches
		    // below replace it in the other cases.
		    String s =
		    	    "<html>The image :<p><p><b>"+name+"</b><p><p>"+
		    	    "has orders associated with it. Pressing \"Trash Image\" will <p>"+
				    "put this image in the trash and remove its orders. Pressing <p>"+
				    "\"Cancel\" will not put the image in the trash, and will not <p>"+
				    "remove its orders.";
		    if(inAlbums && hasOrders){
		    	    s =
		    	    	"<html>The image :<p><p><b>"+name+"</b><p><p>"+
		    	    	"has orders associated with it, and is used in one or <p>"+
			    		"more album designs. Pressing \"Trash Image\" will <p>"+
			    		"put this image in the trash and remove its orders, <p>"+
			    		"and remove it from the albums it is used in. Pressing <p>"+
			    		"\"Cancel\" will not put the image in the trash, and <p>"+
			    		"will not remove its orders or remove it from its albums.";
		    }else
		    if(inAlbums){
		    	    s =
		    	    	"<html>The image :<p><p><b>"+name+"</b><p><p>"+
		    	    	"is used in one or more album designs. Pressing  <p>"+
			    		"\"Trash Image\" will put this image in the trash and <p>"+
			    		"remove it from the albums it is used in. Pressing <p>"+
			    		"\"Cancel\" will not put the image in the trash, and <p>"+
			    		"will not remove it from its albums.";
		    }
		    final String s_ = s;
		    final String[] buttons = {"Trash Image", "Cancel"};
		    final int[] choice = {1};

		    // Only index 1, Cancel, stops the trash. Every other value of choice goes on to
		    // remove the image from all orders.
		    try {
		    	    SwingUtilities.invokeAndWait(new Runnable(){
		    	    	    public void run(){
		    	    	    	    choice[0] = JOptionPane.showOptionDialog(
	    	    	    	    	    	ImageMain.instance,
	    	    	    	    	    	s_,
	    	    	    	    	    	"Trash image and remove orders?",
	    	    	    	    	    	JOptionPane.DEFAULT_OPTION,
	    	    	    	    	    	JOptionPane.WARNING_MESSAGE,
	    	    	    	    	    	null, //no custom icon
	    	    	    	    	    	buttons, //button titles
	    	    	    	    	    	buttons[0]); //default option
		    	    	    }
		    	    });
		    } catch (InterruptedException ie){
		    	    System.err.println(" ERROR WAITING TO SHOW USER TRASH ORDER MESSAGE "+ie);
		    } catch (InvocationTargetException ite){
		    	    System.err.println(" ERROR WAITING TO SHOW USER TRASH ORDER MESSAGE "+ite);
		    }

		    //If the user selected the "Cancel" option
		    if(choice[0] == 1){
		    	    //The user changed their mind.
		    	    return false;
		    }else
		    	//Otherwise, the user selected to continue, in full knowledge that by adding
		    	//this image to the trash, any orders using it will be removed.
		    {
		    	    //Remove orders.
		    	    for(Iterator lit = orders.iterator(); lit.hasNext();){
		    	    	    ((LabOrder)lit.next()).removeImage(iti);
		    	    }
			
		    	    // If the image is in an open album design,
		    	    // remove it from the album designer.
		    	    if(iti.isInOpenAlbum()){
		    	    	    // A failure to remove the image from the album designer is logged and
		    	    	    // does not stop the trash.
		    	    	    try{
		    	    	    	    ImageMain.instance.getToolPanel().getCurrentAlbum().removeImageFromPages(iti);
		    	    	    }catch(Exception e){
		    	    	    	    System.err.println(" Could not remvoe from open album "+e+iti.getId());
		    	    	    }
		    	    }
		    }
			
		}



		return true;
	}

	/**
	 * moves an image from the trash back to the all images group
	 * @param imName the name of the image to move
	 */
	public void restoreByName(String imName) {
		// Unlike removeImages, this puts the image back only in the master group. Ungrouped is not
		// touched.
		ImageItem image = client.getImageByKey(imName);

		// re-add to master group
		client.getAllImagesGroup().addImage(image);

		//Mark the image as being out of the trash. There are
		//methods on the ImageItem class for this.
		image.setTrashed(false);

		//Remove it from this group.
		TrashGroup.super.removeImage(image);

	}

	/**
	 * removes a list of images from the trash and adds them to the master group
	 * @param ii the images to move
	 */
	public void removeImages(ImageItem[] ii) {
		// Removing from the trash means restoring. Each item is unmarked, added back to the master
		// and Ungrouped groups, and only then taken out of this group. purgeImages calls
		// super.removeImages so that it drops items without restoring them.
		if(ii == null) {
			return;
		}

		//Unmark all these ImageItems as trashed.
		for(int i = 0; i < ii.length; i++){
			ii[i].setTrashed(false);
		}

		// re-add to master group
		client.getAllImagesGroup().addImages(ii);

		//add the images to the ungrouped group.
		client.findGroupByName("Ungrouped").addImages(ii);

		//remove the ImageItems from the trash.
		super.removeImages(ii);
	}

	/**
	 * removes all images from the trash and adds them to the master group
	 */
	public void restoreAll() {
		// Names from the trash are mapped back to items by key, then restored through
		// removeImages.
		Object[] allImagesFromTrash = getImageNames().toArray();
		ImageItem[] allImageItems = new ImageItem[allImagesFromTrash.length];
		for(int i = allImageItems.length-1; i >= 0; i--){
			allImageItems[i] = client.getImageByKey((String)allImagesFromTrash[i]);
		}
		restore(allImageItems);
	}

	/**
	 * asks the user to confirm, then removes the image from the project
	 * @param image the image to be removed
	 */
	public void deleteImage(ImageItem image) {

		if(image == null) {
			return;
		}

		// Ask confirmation again, delete image will thoroughly remove garbage.
		String s =
		    	 	"<html>Are you sure you want to delete this image?<p><p>"+
		    	 	"Pressing \"Delete Image\" below will remove the<p>"+
		    	 	"image you have selected:<p><p><b>"+image.getName()+"</b><p><p>"+
		    	 	"from the project completely. You will not be<p>"+
		    	 	"able to use it without re-importing the image.<p>"+
		    	 	"<p>"+
		    	 	"Additionally, if you check the box below, you<p>"+
		    	 	"will be deleting your <font color=red><i>original</i></font> high-res<p>"+
		    	 	"image as well, and will <font color=red><i>not</i></font> be able<p>"+
		    	 	"to re-import them at all.</html>";
		final JCheckBox checkBox = new JCheckBox("Delete High-Res image as well");
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		final JLabel jl = new JLabel();
		jl.setText(s);
		panel.add(jl, BorderLayout.CENTER);
		panel.add(checkBox, BorderLayout.SOUTH);
		String[] buttons = {"Delete Image", "Cancel"};
		// Cancel is the preselected button. Only a return of 0, Delete Image, removes the image.
		int ret = JOptionPane.showOptionDialog(
				ImageMain.instance,
				panel,
				"Delete image?",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, //no custom icon
				buttons, //button titles
				buttons[1]);
		if(ret == 0){
			ImageItem[] imageAsArray = {image};
			//Make sure they're not deleting composites.
			if(confirmDeleteComposites(imageAsArray)){
				//Remove it from the client's persistence.
				purgeImages(imageAsArray, checkBox.isSelected());
			}
		}
	}

	public void restore(ImageItem[] ii){
		removeImages(ii);
	}
	/**
	 * completely removes all images from the images directory, client persistence, and all open image groups
	 */
	public void emptyTrash() {
		// An absent or empty name list ends here, before any dialog is shown.
		if(getImageNames() == null || getImageNames().size() <= 0){
			//no image in trash, go home.
			return;
		}
		String s =
			 	"<html>Are you sure you want to empty the trash?<p><p>"+
			 	"Pressing \"Empty Trash\" below will remove all<p>"+
			 	"of the images in the trash group from the<p>"+
			 	"project completely. You will not be able to<p>"+
			 	"use them without re-importing the images.<p>"+
			 	"<p>"+
			 	"Additionally, if you check the box below, you<p>"+
			 	"will be deleting your <font color=red><i>original</i></font> high-res<p>"+
			 	"images as well, and will <font color=red><i>not</i></font> be able<p>"+
			 	"to re-import them at all.</html>";
		final JCheckBox checkBox = new JCheckBox("Delete High-Res image as well");
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		final JLabel jl = new JLabel();
		jl.setText(s);
		panel.add(jl, BorderLayout.CENTER);
		panel.add(checkBox, BorderLayout.SOUTH);
		String[] buttons = {"Empty Trash", "Cancel"};
		// Cancel is preselected. Only a return of 0, Empty Trash, empties the trash.
		int ret = JOptionPane.showOptionDialog(
				ImageMain.instance,
				panel,
				"Empty Trash?",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, //no custom icon
				buttons, //button titles
				buttons[1]);
		if(ret == 0){
			//Loop through trash, get ImageItems.
			Object[] allImagesFromTrash = getImageNames().toArray();
			ImageItem[] allImageItems = new ImageItem[allImagesFromTrash.length];
			for(int i = allImageItems.length-1; i >= 0; i--){
				allImageItems[i] = client.getImageByKey((String)allImagesFromTrash[i]);
			}
			//Make sure they're not deleting composites.
			if(confirmDeleteComposites(allImageItems)){
				//Purge all of the items in the trash.
				purgeImages(allImageItems, checkBox.isSelected());
			}
			return;
		}
	}

	/**
	 * Returns false if the user cancels the composite warning or if any item is the composite open
	 * in the Composite Designer. The open-composite check comes second, so the user may see both
	 * dialogs.
	 */
	public boolean confirmDeleteComposites(ImageItem[] items){
		//Collect the images used in composites, and find the composite that is
		//currently open in the Composite Designer, if it is being deleted.
		ArrayList trashyComposites = new ArrayList();
		ImageItem compositeIAmEditing = null;
		for(int i = 0; i < items.length; i++){
			if(items[i].isUsedInComposites()){
				trashyComposites.add(items[i]);
			}
			// The null checks come first, so the chained getters are reached only when a progress
			// dialog and an open composite exist.
			if(items[i].isComposite() && ImageMain.instance.getDesignerPanel() != null
					&& ImageMain.instance.getDesignerPanel().getSelectionModel().getComposite() != null 
					&& ImageMain.instance.getDesignerPanel().getSelectionModel().getComposite().getImageDataId().equals(items[i].getId())){
				//This composite is open in the Composite Designer and cannot be deleted.
				compositeIAmEditing = items[i];
			}
		}
		if(trashyComposites.size() > 0){
			// One item gives "The image :", and more give "The images :". Each name is the item's
			// string form.
			String s =  "<html>The image"+((trashyComposites.size()==1)?"":"s")+" :<p><p>";
			for(int i = 0; i < trashyComposites.size(); i++){
				s+="<b>"+(trashyComposites.get(i))+"</b>"+"<p>";
			}
			String[] buttons = {"Delete Image", "Cancel"};
			final String cmpst = s+"<p>"+((trashyComposites.size()==1)?"is":"are")+" used in one or more composites. Pressing  <p>"+
					"\"Delete Image\" will continue to delete "+((trashyComposites.size()==1)?"this":"these")+" <p>"+
					"image"+((trashyComposites.size()==1)?"":"s")+" and remove "+((trashyComposites.size()==1)?"it":"them")+
					" from the composites "+((trashyComposites.size()==1)?"it is":"they are")+" <p>"+
					"used in. However, you will need to resave these <p>"+
					"composites before generating an order with them, <p>"+
					"or an error will be thrown. Pressing \"Cancel\" <p>"+
					"will not put the image"+((trashyComposites.size()==1)?"":"s")+" in the trash, and will not <p>"+
					"remove "+((trashyComposites.size()==1)?"it":"them")+" from "+((trashyComposites.size()==1)?"its":"their")+" albums.";
			try {
				showOnEventThread(new Runnable(){
					public void run(){
						dialogChoice = JOptionPane.showOptionDialog(
								ImageMain.instance,
								cmpst,
								"Trash image"+((trashyComposites.size() == 1)?"":"s")+" and remove from composites?",
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.WARNING_MESSAGE,
								null, //no custom icon
								buttons, //button titles
								buttons[0]);
					} 
				});
			}catch (InterruptedException ie){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE "+ie);
			}catch (InvocationTargetException ite){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE "+ite);
			}
			//The user may cancel here.
			if(dialogChoice == 1){
				//User cancelled.
				return false;
			}
		}
		// Deleting the open composite is always refused. The answer to the Ok dialog is not used.
		if(compositeIAmEditing != null){
			//The composite is open in the Composite Designer, tell the user to close it first.
			String s =  "<html>The composite image:<p><p>";
			s+="<b>"+(compositeIAmEditing)+"</b>"+"<p>";
			String[] buttons = {"Ok"};
			final String cmpst = s+"<p>is currently open in your "+"Composite Designer"+". Please<p>"+
					"close the "+"Composite Designer"+" before attempting to delete<p>"+
					"this image.";
			try {
				showOnEventThread(new Runnable(){
					public void run(){
						dialogChoice = JOptionPane.showOptionDialog(
								ImageMain.instance,
								cmpst,
								"Cannot Delete Composite Image",
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.WARNING_MESSAGE,
								null, //no custom icon
								buttons, //button titles
								buttons[0]);
					} 
				});
			}catch (InterruptedException ie){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE "+ie);
			}catch (InvocationTargetException ite){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE "+ite);
			}
			return false;
		}
		return true;
	}
	/**
	 * asks the user to confirm, then removes the images from the project
	 * @param iti the images to be removed
	 */
	public void deleteImages(ImageItem[] iti) {

		if(iti == null || iti.length == 0) {
			return;
		}
		
		// Ask confirmation again, delete image will thoroughly remove garbage.
		String s =
		 	"<html>Are you sure you want to delete all of<p>"+
		 	"the selected images?<p><p>"+
		 	"Pressing \"Delete Images\" below will remove the<p>"+
		 	"images you have selected:<p><p><b>";
		String fragment = "";
		//lines keeps track of how many LINES of images output in the dialog.
		int lines = 0;
		//spaceUsed keeps track of how much space is going on the current LINE of images output in the dialog.
		int spaceUsed = 0;
		int i=0;
		// At most six wrapped lines are built. The loop stops right after the sixth wrap, so later
		// names are left out.
		for(i=0; i < iti.length && lines < 6; i++) {
			if(i!=0){
				//put a comma on the previous line.
				s+=", ";
			}
			//Add the image
			s += (iti[i].getName());
			if(i != 0){
				//for each new name, check if the last line is too long.
				//get the last line's length.
				fragment = s.substring(s.lastIndexOf("<p>"), s.length());
				// The length is measured from the last "<p>", so the "<p><b>" tags count. With
				// 10-character names, three names fill 6+30+4=40 characters. A fourth makes 52,
				// which is over 50, so that name moves to a new line.
				if((fragment.length()) > 50){ //don't go past 50 characters.
					//Shift the image to the next line.
					fragment = s.substring(s.lastIndexOf(", ")+2, s.length());
					s = s.substring(0, s.lastIndexOf(", ")+2) + "</b><p><b>"+fragment;
					lines++;
				}
			}
		}
		//If there are more images,
		if(i < iti.length){
			//Append "..." at the end.
			//But make sure there's not a comma at the end first!
			s = s.substring(0, s.lastIndexOf(", "));
			//And put the dots at the last line exactly, not the one after it.
			fragment = s.substring(0, s.lastIndexOf(", ")+2);
			// Only reached when the sixth wrap ended the loop. For example, "nameA, nameB,
			// </b><p><b>nameC" becomes "nameA, ...", dropping the moved name and the one before
			// it.
			s=fragment+"...";
		}
		s = s+"</b><p><p>"+
		 	"from the project completely. You will not be<p>"+
		 	"able to use them without re-importing the images.<p>"+
		 	"<p>"+
		 	"Additionally, if you check the box below, you<p>"+
		 	"will be deleting your <font color=red><i>original</i></font> high-res<p>"+
		 	"images as well, and will <font color=red><i>not</i></font> be able<p>"+
		 	"to re-import them at all.</html>";
		final JCheckBox checkBox = new JCheckBox("Delete High-Res images as well");
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		final JLabel jl = new JLabel();
		jl.setText(s);
		panel.add(jl, BorderLayout.CENTER);
		panel.add(checkBox, BorderLayout.SOUTH);
		String[] buttons = {"Delete Images", "Cancel"};
		// Cancel is preselected. Only a return of 0, Delete Images, removes the images.
		int ret = JOptionPane.showOptionDialog(
				ImageMain.instance,
				panel,
				"Delete images?",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, //no custom icon
				buttons, //button titles
				buttons[1]);
		if(ret == 0){
			//Make sure they're not deleting composites.
			if(confirmDeleteComposites(iti)){
				//For each ImageItem, remove it from the client's persistence.
				purgeImages(iti, checkBox.isSelected());
			}
		}
	}

	/**
	 * purges the images from the project and, optionally, deletes the high resolution image associated with this image
	 */
	public void purgeImages(ImageItem[] iti, boolean deleteHighRes) {
		// remove from this group
		super.removeImages(iti);

		// remove from the ungrouped group.
		client.findGroupByName("Ungrouped").removeImages(iti);

		// remove from master group
		client.getAllImagesGroup().removeImages(iti);

		// remove from client persistence
		for(int i = iti.length-1; i >= 0; i--) {
			if(deleteHighRes){
				//Erase from host machine, if the file can be written.
				if(iti[i].getOriginalFile().canWrite()){
					// The high-res original is deleted only when the box was checked and the file
					// is writable. Otherwise it stays without any message.
					iti[i].getOriginalFile().delete();
				}else{
					int tmp = 1;
				}
			}
			// An image still waiting in the import queue is taken out of it too.
			if(client.getImportQueue() != null) {
				client.getImportQueue().removeImage(iti[i]);
			}		

			Object[] allFilesUsedByImage = iti[i].getFiles();
			for(int fIter = allFilesUsedByImage.length-1; fIter >= 0; fIter--){
				// A file is deleted only when its parent directory exists and the file is
				// writable. Any other file stays on disk silently.
				if(((File)allFilesUsedByImage[fIter]).getParentFile().exists()){
					if(((File)allFilesUsedByImage[fIter]).canWrite()){
						//Can delete this image.
						((File)allFilesUsedByImage[fIter]).delete();
					}
				}
			}

			// The client drops the image after its files are deleted. The composite branch below
			// still reads the template set from the item itself.
			client.removeImage(iti[i]);



			// if composite also delete the template sets, and give the
			// image items of the composite their template crop set ids back.
			if(iti[i].isComposite()){
				try {
					Document templatesetComposite = iti[i].getTemplateSetDocument();
					if(templatesetComposite != null){
						//Go through each of the images associated with the composite.
						NodeList shoppingCartImageId = templatesetComposite.getElementsByTagName("Image");
						Element cartImageElement = null;
						Element partnerImageElement = null;
						// Each Image element holds the key of an image inside the composite. Its
						// parent's TemplateCropSetID, when present, is given back to that image.
						for(int myIt = 0; myIt < shoppingCartImageId.getLength(); myIt++){
							cartImageElement = (Element)shoppingCartImageId.item(myIt);
							//make sure it's not empty.
							if(XmlUtils.getText(cartImageElement) != null){
								ImageItem itm = client.getImageByKey(XmlUtils.getText(cartImageElement));
								if(itm != null){
									try {
										partnerImageElement = (Element)cartImageElement.getParentNode();
										//This is the part of the set that is associated with this image.
										if(partnerImageElement.getElementsByTagName("TemplateCropSetID").item(0) != null){
											// A non-numeric TemplateCropSetID throws
											// NumberFormatException. It is printed, and only this
											// image is skipped.
											itm.setTemplateCropSetId(new Long(
												XmlUtils.getText((Element)partnerImageElement
													.getElementsByTagName("TemplateCropSetID")
													.item(0))));
										}
									}catch(NumberFormatException nfe){
										nfe.printStackTrace();
									}
								}
							}
						}
						// The template directory is Templates/<ID> under the project directory,
						// with ID taken from the first ID element of the set.
						File trashedTemplateDir = new File(new File(
								client.getProjectDir(), "Templates"),
								XmlUtils.getText((Element)templatesetComposite.getElementsByTagName("ID").item(0)));
						// Only a writable directory is removed.
						if(trashedTemplateDir.canWrite()){
							deleteDirectory(trashedTemplateDir);
						}
						// If the progress dialog is open, repaint it.
						if(ImageMain.instance.getDesignerPanel() != null){
						    ImageMain.instance.getDesignerPanel().repaint();
						}
					}
				}catch(ParserConfigurationException pce){
					pce.printStackTrace();
				}catch(SAXException se){
					se.printStackTrace();
				}catch(IOException ie){
					ie.printStackTrace();
				}
			}
		}
	}
	/**
	 * Recursive file delete, deletes directories and all files within,
	 * loops recursively into directories removing every file, until the
	 * whole directory structure has been bombed away.
	 * @param dir The top level directory to delete.
	 */
	public void deleteDirectory(File dir){
		// dir must be an existing, readable directory, because listFiles returns null otherwise.
		File[] contents = dir.listFiles();
		for(int i = 0; i < contents.length; i++){
			if(contents[i].isDirectory()){
				deleteDirectory(contents[i]);
			}else{
				contents[i].delete();
			}
		}
		// Children are deleted first because File.delete does not remove a non-empty directory.
		// Failed deletes are ignored.
		dir.delete();
	}
}
