package com.torberel.client.album;

import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;

/**
 * Common operations for album mat views. MatThumbnail scales, draws and releases items through
 * this type without knowing the concrete panel class.
 */
public interface MatComponent {
  public void draw(Graphics2D g);
  public void setLabels(Map labels);
  /**
   * MatThumbnail sets this on each scaled copy from its own labels flag before drawing it.
   */
  public void setShowLabels(boolean show);
  /**
   * MatThumbnail calls this on each item after drawing it into a thumbnail image.
   */
  public void release();
  public void setMatSize(Dimension size);
  public void setData(Map labels, Map groups, Map shapes);
  public void moveTo(Point point);
  public void deselect();
  public AlbumMatPanel getMat();
  public void handleMouse(MouseEvent event);
  public void setValue(Map values, String label);
  public void refresh();
  public void reset();
  public void setField(ImageItem image, String field, int index, String newValue);
  public void relayout();
  public AlbumPanel2 getAlbum();
  public String getTitle();
  public void dragDropEnd(DragSourceDropEvent event);
  public void dragEnter(DragSourceDragEvent event);
  public void dragExit(DragSourceEvent event);
  public void dragOver(DragSourceDragEvent event);
  public void dropActionChanged(DragSourceDragEvent event);
  public void dragGestureRecognized(DragGestureEvent event);
  public void paint(Graphics g);
  public void setMatName(String name);
  public void setPageNumber(int number);
  public void select();
  public void unselect();
  public void setAttributes(Map attributes);
  /**
   * MatThumbnail casts the returned copy to AlbumMatPanel, so implementations used there must
   * return that type. It passes a 0 by 0 crop box and resample false.
   */
  public MatComponent scaled(Dimension size, Dimension cropBox, boolean resample);
  public void copyFrom(MatComponent source);
  public void setIndex(int index);
  public void addItem(ImageItem item, Point position, String style, String attributes);
  public void setProperty(ImageItem item, String name);
  public void setFlag(ImageItem item, String property, boolean value);
  public void setStyle(String style, CropMask crop);
  public void setLists(ArrayList rrdStates, ArrayList rrdLabs);
  public void setItems(Object items[]);
  public void setAllLists(ArrayList allImages, ArrayList available, ArrayList rrdImages, ArrayList touchUpImages, ArrayList toBeRemoved);
  public void setNamed(String locationName, ImageItem item);
  public Color getBackground();
  public void appendItems(Object items[]);
  public void addMat(String bestShot, ImageItem landIt, AlbumMatPanel add, String locationName, boolean land, boolean match);
  public void addMatWith(String background, ImageItem sub, AlbumMatPanel add, String firstItemLocation, ImageItem first);
  public void replaceItems(Object items[]);
  public void setOptions(Object options[], boolean rrd, boolean optician, boolean postWorkRRD, boolean postWorkTouchup);
  public void addMatFull(String bestShot, ImageItem landIt, AlbumMatPanel add, String locationName, ImageItem secondItem, boolean land, boolean match, boolean orientation, boolean swap);
  public void setNamedValue(String locationName, ImageItem item);
  public void refreshAll();
  public void setIntField(ImageItem item, int value, String bName);
  public void initialize();
  public Map getLabels();
  public Map getSelections();
  public Map getDefaults();
  public AlbumMatPanel getBaseMat();
  public Insets getAutoscrollInsets();
  public void autoscroll(Point p);
  public void setGroups(Map newGroups);
  public Dimension getMatSize();
  public Dimension getMinSize();
  public Map getShapes();
  public Map getOverlays();
  public Dimension getPreferredMatSize();
  public void setCurrent(String matName);
  public String getId();
}
