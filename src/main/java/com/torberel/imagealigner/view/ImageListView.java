/*
 * Shows the aligner's thumbnails as a LightTable backed by the group its provider supplies. Adds
 * and removes change the group, reload the view from it with setItems, and tell every
 * FilesDropListener through refreshAlbum. The view registers itself on each added item and
 * unregisters on removal, and repaints when a crop set is saved. One drop handler serves both the
 * view and the drop area, and the popup menu is blocked while the parent panel runs an alignment.
 */
package com.torberel.imagealigner.view;

import com.torberel.client.ImageProject;
import com.torberel.client.LightTable;
import com.torberel.client.ProjectGroupProvider;
import com.torberel.client.album.flush.prefs.PrefsManager;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.utils.ObjectHolder;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * User interface for a view of aligner client.
 *
 */
public class ImageListView extends LightTable implements CropMask.CropSetSavedNotify {
  /**
   * Listeners told after each add or remove; the aligner panel and its options panel register
   * here.
   */
  List listeners=new ArrayList();


  private JPanel dropArea;
  private ImageProject client;
  private boolean flag;

  AlignerPanel  parentPanel;

  /**
   * The contains check keeps each listener in the list once.
   */
  public void addListener(FilesDropListener listener) {
    if(!listeners.contains(listener))
      listeners.add(listener);
  }
  public void removeListener(FilesDropListener listener) {
    if(listeners.contains(listener))
      listeners.remove(listener);
  }
  /**
   * Passes the group's current images to each listener in registration order.
   */
  public void refreshAlbum() {
    for (Iterator iterator = listeners.iterator();
         iterator.hasNext();) {
      FilesDropListener listener = (FilesDropListener)iterator.next();
      listener.onFilesDropped(group.getImages());
    }
  }
  /**
   * holder starts TRUE, so the images are added unless the dialog runs and returns a choice other
   * than 0. A null or empty list changes nothing.
   */
  public void addImages(List images) {
    if(images==null || images.size()<=0)
      return;
    final ObjectHolder holder=new ObjectHolder(Boolean.TRUE);
    List items=getItems();
    if(items==null)
      items=new ArrayList();
    int numofItems=items.size();
    numofItems+=images.size();
    final PrefsManager prefs = AppSettings.getPrefsManager();
    final boolean showWarning = ((Boolean)prefs.getValue("ImageAlignerPrefs",
        "ShowThresholdWarning")).booleanValue();

    // showWarning holds the ShowThresholdWarning value, so true means the warning is shown. The count
    // includes duplicates. For example, 8 present plus 3 new gives 11, which is over 10 and warns;
    // 7 plus 3 gives 10 and does not.
    if (showWarning && !items.containsAll(images) && numofItems > LARGE_SELECTION_THRESHOLD) {
      Object[] standardResultList = DialogUtils.showMessageWithCheckBox(
          null,
          "<HTML><b>Please Note:</b> You have chosen a large number of images (more than 10).<br>"
          +
          "This is just a reminder that the more images you choose the longer it will take<br>"
          +
          "to process and the more memory will be needed from your computer.<br><br>"
          +
          "Would you like to continue with the selected number of images?",
          "Processing Time Notification!", JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE,
          null, null, "", "Don't show this again");

      Boolean dontShowAgain = (Boolean)standardResultList[1];
      if (dontShowAgain) {
        prefs.setValue("ImageAlignerPrefs", "ShowThresholdWarning",
                       Boolean.FALSE);
        AppSettings.save();
      }
      int choice=((Integer)standardResultList[0]).intValue();
      holder.value=choice==0?Boolean.TRUE:Boolean.FALSE;

    }
    if(((Boolean)holder.value).booleanValue()){
      ImageGroup imageGroup = getImageGroup();
      ImageItem[] newItems=new ImageItem[images.size()];
      System.arraycopy(images.toArray(),0,newItems,0,newItems.length);
      // Each new item reports crop changes back to this view through onCropSetSaved.
      for (int i = 0; i < newItems.length; i++) {
        newItems[i].getListeners().addListener(this);
      }
      imageGroup.addImages(newItems);
      // Reloads from the group so the view shows the group's contents after the add.
      setItems(imageGroup.getImages());
      refreshAlbum();
    }
  }
  /**
   * Copies the array into a list for addImages. Null or empty arrays are ignored.
   */
  public void addImageArray(ImageItem[] images) {
    if(images==null || images.length<=0)
      return;
    List list=new ArrayList();
    for (int i = 0; i < images.length; i++) {
      list.add(images[i]);
    }
    addImages(list);
  }
  /**
   * No context menu while the parent panel has a run in progress.
   */
  protected boolean allowPopup() {
    return !parentPanel.isInProgress();
  }
  /**
   * The same drop handler is installed on this view and on the drop area. Drags start from this
   * view as copy or move, and the inherited mouseListener also gets clicks on the drop area.
   */
  public ImageListView(ProjectGroupProvider client, JPanel dropArea, AlignerPanel _parentPanel) {
    super(client);
    this.dropArea=dropArea;
  this.parentPanel= _parentPanel;

    FileDropHandler dropHandler = new FileDropHandler(this);
    new DropTarget(this, dropHandler);
    // install drop target on dropArea
    new DropTarget(dropArea,dropHandler);

    DragSource defaultDragSource = DragSource.getDefaultDragSource();
        defaultDragSource.createDefaultDragGestureRecognizer(
            this,
            DnDConstants.ACTION_COPY_OR_MOVE,
            new FileDragHandler(this));
    dropArea.addMouseListener(mouseListener);
  }
  /**
   * Left empty because the constructor already installed both drop targets.
   */
  protected void installDropTarget() {
    //don't install,we have done it already.
  }
  public ImageProject getClient() {
    return client;
  }
  public void setClient(ImageProject client) {
    this.client=client;
  }
  public ImageGroup getImageGroup(){
    return group;
  }
  JMenuItem removeSelectedItem;
  JMenuItem removeAllItem;

  /**
   * A wait cursor is shown around each removal.
   */
  protected JPopupMenu createPopupMenu(){
    JPopupMenu imagePopupMenu=new JPopupMenu();
    removeSelectedItem=new JMenuItem("Remove Selection");
    removeSelectedItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        removeSelectedImages();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
    });
    imagePopupMenu.add(removeSelectedItem);
    removeAllItem=new JMenuItem("Remove All");
    removeAllItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        removeAllImages();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
    });
    imagePopupMenu.add(removeAllItem);
    return imagePopupMenu;
  }
  /**
   * The point must be in screen coordinates to match getLocationOnScreen. The drop area must be
   * showing, or that call throws IllegalComponentStateException.
   */
  public boolean isPointOverPanel(Point point) {
    Rectangle bounds=new Rectangle(dropArea.getLocationOnScreen(),dropArea.getSize());
    return bounds.contains(point);
  }
  /**
   * Reverses addImages: each item drops this view as a listener, leaves the group, and the view
   * reloads and notifies.
   */
  void removeImages(List images){
    if(images==null || images.size()<=0)
      return;
    ImageGroup imageGroup = getImageGroup();
    ImageItem[] removedItems=new ImageItem[images.size()];
    System.arraycopy(images.toArray(),0,removedItems,0,removedItems.length);
    for (int i = 0; i < removedItems.length; i++) {
      removedItems[i].getListeners().removeListener(this);
    }
    imageGroup.removeImages(removedItems);
    setItems(imageGroup.getImages());
    refreshAlbum();
  }
  private void removeSelectedImages() {
    List list=Arrays.asList(getSelectedPhotos());
    removeImages(list);
  }
  private void removeAllImages(){
    removeImages(getItems());
  }
  public static final int LARGE_SELECTION_THRESHOLD = 10;
  public void onCropSetSaved(String cropsName, CropMask updatedCrop) {
    repaint();
  }
}
