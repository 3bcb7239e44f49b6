/*
 * Holds the settings of one order as a mutable bag: display strings, an enabled flag, a media
 * size, an output file, a list of entries, a list of groups and a properties map. Setters store
 * values as given. The string getters turn null into an empty string, while getProperties,
 * getEntries and getOutputFile can return null. loadNotes reads the "Notes" key from the
 * properties map, so the map must first be supplied through the Map constructor or setProperties.
 */
package com.torberel.utils.order;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JToolBar;

public class OrderSettings {
	/**
	 * Null until it is supplied by the Map constructor or setProperties.
	 */
	private Map properties = null;
	private ArrayList entries=null; 
	private String title = null;
	private String subtitle = null;
    private String summary = null;
    private String note = null;
    private String label = null;
    private String caption = null;
    /**
     * Defaults to false until setEnabled is called.
     */
    private boolean enabled=false;
    /**
     * The storage media size in MB: order files are split into parts of at most this size. It stays 700 until setMediaSize changes it.
     */
    private long mediaSize = 700;
    private String notes=null;
    private File outputFile = null;
    private String tag = null;
    private JToolBar toolBar = null;
    /**
     * Starts as an empty list, so addGroup, getGroups and getGroupCount work without setup; each
     * element is itself a list.
     */
    private ArrayList groups = new ArrayList();
    
    public OrderSettings(Map properties){
    	this.properties = properties;
    }
    
    public OrderSettings(){
    }
    
    public Map getProperties(){
    	return this.properties;
    }
    
    public void setEntries(ArrayList entries){
    	this.entries = entries;
    }
    
    public ArrayList getEntries(){
    	return this.entries;
    }
    
    
    public void setProperties(HashMap properties){
        this.properties = properties;
    }
    
    public void setEnabled(boolean bEnabled){
    	this.enabled = bEnabled;
    }
    
    public boolean isEnabled(){
    	return this.enabled;
    }
    
    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
        return this.title == null ? "" : this.title;
    }

    public void setSubtitle(String subtitle){
        this.subtitle = subtitle;
    }

    public String getSubtitle(){
        return this.subtitle == null ? "" : this.subtitle;
    }

    public void setSummary(String summary){
        this.summary = summary;
    }

    public String getSummary(){
        return this.summary == null ? "" : this.summary;
    }
    
    public void setNote(String note){
    	this.note = note;
    }
    
    public String getNote() {
    	return this.note == null ? "" : this.note;
    }
    
    public void setTag(String tag){
        this.tag = tag;
    }
    
    public String getTag(){
    	return this.tag == null ? "" : this.tag;
    }
    
    public void setLabel(String label){
        this.label = label;
    }

    public String getLabel(){
        return this.label == null ? "" : this.label;
    }
    
    public void setOutputFile(File outputFile){
        this.outputFile = outputFile;
    }
    
    public File getOutputFile(){
        return this.outputFile;
    }

    public void setCaption(String caption){
        this.caption = caption;
    }

    public String getCaption(){
        return this.caption == null ? "" : this.caption;
    }
    
    public void setMediaSize(long megabytes){
        this.mediaSize = megabytes;
    }
    
    public long getMediaSize(){
        return this.mediaSize;
    }
    
    /**
     * Appends the list as a single group; adding the same list twice counts it twice.
     */
    public void addGroup(ArrayList service){
    	this.groups.add(service);
    }
    
    public void clearGroups() {
    	this.groups.clear();
    }
    
    /**
     * Returns the live list, so changes by the caller also change getGroupCount.
     */
    public ArrayList getGroups(){
    	return this.groups;
    }
    
    public int getGroupCount(){
    	return groups.size();
    }
    
    public void setNotes(String notes){
    	this.notes=notes;
    }
    
    /**
     * Replaces any value given to setNotes with the map's "Notes" entry, which must be a String or
     * the cast fails; a missing key gives "".
     */
    public String loadNotes(){
    	this.notes=(String)properties.get("Notes");
    	return this.notes == null ? "" :this.notes;
    }
}
