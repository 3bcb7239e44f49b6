/*
 * Indexes project-name files, each with one delimited first line holding a project id and a lab
 * key. Accepted entries are kept by file name, by modification time, and as a list of ids.
 * Construction scans either the local names folder or one given computer's folder. When remote
 * search is on, a RemoteProjectFinder thread then waits until a listener is registered, scans each
 * configured remote location into the same maps, and reports a result code per location to every
 * listener. addEntry and the copying getters share the instance lock, while the listener list is
 * its own lock for wait and notify. Static helpers write, delete and rewrite these files in the
 * "|-|-|" format that readEntry parses.
 */
package com.torberel.client;

import com.torberel.client.network.Computer;
import com.torberel.client.network.ConnectionManager;
import com.torberel.client.network.RemoteLocation;
import com.torberel.utils.AppSettings;
import com.torberel.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProjectManager {
	
	/**
	 * Receives one call per remote location: RESULT_UNCHECKED when the location's root is missing,
	 * RESULT_LOADED when at least one entry was accepted there, RESULT_FAILED otherwise. Calls
	 * arrive on the finder thread while it holds the listener lock.
	 */
	public static interface RemoteProjectListener{
		public static int RESULT_LOADED = 0;
		public static int RESULT_FAILED = 1;
		public static int RESULT_UNCHECKED = 2;
		public void onProjectFound ( RemoteLocation loc, int result );
	}
	
	public static class Entry{
		
		private String id = null;
		private String fileName = null;
		private String date = null;
		private Computer computer = null;
		
		public Entry ( String fileName, String id, Computer computer ){
			this.fileName = fileName;
			this.id = id;
			this.computer = computer;
			// The first eight characters of a name of nine or more are split 2/2/4 with slashes,
			// so "abcdefghi" gives "ab/cd/efgh"; shorter names get an empty date.
			if ( fileName.length() >= 9 ){
				date = fileName.substring(0, 2) + "/" + fileName.substring(2, 4) + "/" + fileName.substring(4, 8);
			}
			else date = "";
		}
		
		public String toString(){
			return id;
		}
		public String getDate(){ return date; }
		public String getId(){ return id; }
		public Computer getComputer(){ return computer; }
		public String getComputerName(){ return computer.getName(); }
		public File getComputerRoot(){ return computer.getRoot(); }
		/**
		 * Resolves against the projects directory by file name alone, whatever computer the entry
		 * was read from.
		 */
		public File getFile(){ return new File(AppSettings.getProjectsDirectory(), fileName); }
		
	}
	
	private HashMap entriesByName = new HashMap();
	private HashMap entriesByTime = new HashMap();
	private ArrayList names = new ArrayList();
	private List listeners = new ArrayList();
	/**
	 * Checked by the finder thread while it waits for listeners; once set, a waiting finder
	 * returns at its next wake-up without scanning remotes.
	 */
	public boolean stopped = false;
	private List allowedKeys = null;
	private boolean searchRemote = false;
	/**
	 * A limit of zero or less means no cap. count starts at -1 and rises with each accepted entry
	 * across local and remote scans; loadFiles reads on while count is below limit, so with limit
	 * 5 it stops after the sixth accepted entry.
	 */
	private int limit = -1;
	private int count = -1;
	
	public ProjectManager ( ArrayList allowed, boolean searchRemote ) throws IOException{
		this ( allowed, searchRemote, -1 );
	}
	
	public ProjectManager ( ArrayList allowed, boolean searchRemote, int limit ) throws IOException{
		this.searchRemote = searchRemote;
		this.limit = limit;
		this.allowedKeys = allowed;
		loadProjects();
	}
	
	public ProjectManager ( ArrayList allowed, Computer comp ) throws IOException{
		// Reference comparison with the local computer; loadFor scans only comp's folder and
		// starts no finder.
		this.searchRemote = comp != AppSettings.localComputer;
		this.limit = -1;
		this.allowedKeys = allowed;
		loadFor(comp);
	}
	
	public void addListener ( RemoteProjectListener l ){
		synchronized ( listeners ){
			listeners.add(l);
			// Wakes the finder thread, which waits on this list until it is not empty.
			listeners.notify();
		}
	}
	
	public void removeListener ( RemoteProjectListener l ){
		synchronized ( listeners ){
			listeners.remove(l);
			listeners.notify();
		}
	}
	
	public static ProjectManager create ( boolean searchRemote ){
		try {
			// Allowed keys are only the current lab's id when a lab is set, multi-lab mode is off,
			// and debug mode is off or single-lab debug is on; otherwise every registered lab key.
			// Debug mode adds one more fixed key. Returns null if construction throws IOException.
			ArrayList allowed = new ArrayList();
			if ( ImageMain.instance.getCurrentLab() != null && !ImageMain.multiLabMode && (!ImageMain.debugMode || ImageMain.singleLabDebug) )
				allowed.add ( ImageMain.instance.getCurrentLab().getLabId() );
			else
				allowed.addAll( LabRegistry.getInstance().getLabs().keySet() );
			if ( ImageMain.debugMode )
				allowed.add( "997421" );
			return new ProjectManager(allowed, searchRemote);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static ProjectManager create ( Computer comp ){
		try {
			// Same lab-key rules as the other create; the scan covers only the given computer.
			ArrayList allowed = new ArrayList();
			if ( ImageMain.instance.getCurrentLab() != null && !ImageMain.multiLabMode && (!ImageMain.debugMode || ImageMain.singleLabDebug) )
				allowed.add ( ImageMain.instance.getCurrentLab().getLabId() );
			else
				allowed.addAll( LabRegistry.getInstance().getLabs().keySet() );
			if ( ImageMain.debugMode )
				allowed.add( "997421" );
			return new ProjectManager(allowed, comp);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private void loadProjects() throws IOException {
		entriesByName = new HashMap();
		entriesByTime = new HashMap();
		File base = AppSettings.getProjectNamesFolder();
		// Local files are read on the caller's thread before the finder starts, so local entries
		// are in place when the constructor returns.
		loadFiles(base, AppSettings.localComputer);
		
		if ( searchRemote )
			new RemoteProjectFinder().start();
	}
	
	private void loadFor ( Computer comp ) throws IOException {
		entriesByName = new HashMap();
		entriesByTime = new HashMap();
		// Another computer's names folder is its data root plus Projects/ProjectNameFiles.
		File base = AppSettings.getDataRoot(comp);
		base = new File(base, "Projects");
		base = new File(base, "ProjectNameFiles");
		loadFiles(base, comp);
	}
	
	/**
	 * loadFiles.
	 * @return true if at least one project entry was read.
	 */
	private boolean loadFiles(File root, Computer comp){
		boolean read = false;
		// A null or missing folder reads as no entries, which the finder reports as RESULT_FAILED.
		if (root == null || !root.exists())
			return read;
		String path = root.getPath();
		File   folder = new File(path); 
	    File[] list = folder.listFiles();
	    
	    if ( list != null ) {
			// The cap is checked before each file, so a scan can stop partway through a folder.
			for (int i = 0; i < list.length && (limit <= 0 || count < limit); i++) {   
	            File f = list[i];
	            try {
	            	if ( readEntry(f, comp) ){
	            		read = true;
	            	}
				} catch (IOException e) {
					// A file that cannot be read is skipped and the scan goes on with the next one.
					e.printStackTrace();
				}
			}
		}
	    
	    return read;
	}
	
	public boolean readEntry ( File f, Computer comp  ) throws IOException{
		String name = f.getName();
		boolean read = false;
		// Only the first line is read; the reader is closed in finally even when readLine throws,
		// and that exception still reaches loadFiles.
		if ( !name.startsWith(".")) { // skip names starting with "."
			BufferedReader  buffReader = null;
			FileReader      fileReader = null;
			String firstLine = null;
			try{
				fileReader = new FileReader(f);
				buffReader = new BufferedReader(fileReader);
				firstLine  = buffReader.readLine();
			}finally {
				try {if (buffReader!=null) buffReader.close(); } catch (IOException e)  {}
			}
			
			if ( firstLine != null ) {
				String[] read1 = split(firstLine , "|-|-|");
				// Accepted forms are two fields, id and lab key, or three with the third exactly
				// "1.3". Fields are the text before each delimiter, so the last field counts only
				// when a delimiter follows it.
				if ( read1.length == 2 || (read1.length == 3 && read1[2].equals(String.valueOf(1.3))) ){
					String id = read1[0];
					String labKey = read1[1];
	    			// allowAnyLab bypasses the lab-key list.
	    			if ( allowedKeys.contains(labKey) || ImageMain.allowAnyLab ){
		    			read = true;
	    				addEntry(new Entry(name, id, comp), f);
	    			}
				}
				//debug mode is version 1.1
				else if ( read1.length == 4 && ImageMain.debugMode ){
					String id = read1[0];
					String labKey = read1[1];
					String debug = read1[3];
	    			if ( debug.equals(String.valueOf(1.1)) && (allowedKeys.contains(labKey) || ImageMain.allowAnyLab) ){
	    				read = true;
	    				addEntry(new Entry(name, id, comp), f);
	    			}
				}
			}				            
		}
		return read;
	}
	
	private synchronized void addEntry ( Entry e, File f ){
		// Keyed by file name, so a later file with the same name replaces the earlier one in this
		// map, while names keeps both ids.
		entriesByName.put(f.getName(), e);
		putByTime(f.lastModified(), e);
		names.add(e.getId());
		count++;
	}
	
	private void putByTime ( long t, Entry e ){
		// Time keys are the modification time as text; a clash moves the key up one millisecond
		// until it is free, so two files at 1000 land under 1000 and 1001 rather than one
		// replacing the other.
		while ( entriesByTime.containsKey(String.valueOf(t) ) )
			t++;
		entriesByTime.put(String.valueOf(t), e);
	}
	
	/**
	 * These return copies taken under the lock addEntry holds, so a reader never walks a map or
	 * list while the finder thread adds to it; entries it adds later show up in the next call.
	 */
	public synchronized HashMap getEntriesByName(){
		return new HashMap(entriesByName);
	}
	
	public synchronized HashMap getEntriesByTime(){
		return new HashMap(entriesByTime);
	}
	
	public synchronized ArrayList getNames(){
		return new ArrayList(names);
	}
	
	public static void writeProjectFile ( String id, String name, File base, String labKey, double version){
		// -1 means no forced value.
		writeProjectFile(id, name, base, labKey, version, -1f);
	}
	
	public static void writeProjectFile ( String id, String name, File base, String labKey, double version, double forceDebugVersion ){
		try {
			   File tmpFolder = FileUtils.ensureDirectory(base);
			   File file = new File(tmpFolder, name);
			   FileWriter      fileWriter = new FileWriter(file);
			   PrintWriter     printWriter = new PrintWriter(fileWriter);
			   // Without allowAnyLab or a forced value, versions below 1.3 get the two-field line
			   // and others add the version as a third field; readEntry accepts that three-field
			   // form only when the version text is "1.3".
			   if ( !ImageMain.allowAnyLab && forceDebugVersion == -1 ){
				   if ( version < 1.3 )
					   printWriter.println(id + "|-|-|" + labKey + "|-|-|");
				   else
					   printWriter.println(id + "|-|-|" + labKey + "|-|-|" + String.valueOf(version) + "|-|-|");
			   }
			   else{
				   double fdv = forceDebugVersion;
				   // With allowAnyLab or a forced value, a four-field line is written; an unforced
				   // value falls back to 1.1, the value readEntry requires for four fields in
				   // debug mode.
				   if ( fdv == -1f ) fdv = 1.1;
				   printWriter.println(id + "|-|-|" + labKey + "|-|-|" + String.valueOf(version) + "|-|-|" + String.valueOf(fdv) + "|-|-|");
			   }
			   printWriter.close();
			   fileWriter.close();
		} catch (IOException e) {
			System.err.println(" COULD NOT REWRITE THE PROJECT FILE BECAUSE " + e);
			e.printStackTrace();
		}
	}
	
	public static boolean deleteProjectFile ( String name ){
		return FileUtils.deleteFile(new File(AppSettings.getProjectNamesFolder().getPath(), name));
	}
	
	public static void updateProjectField ( String name, String newValue ){
		try{
			File base = null;
			// Locally the names folder is used as is; otherwise its network form is trimmed as in
			// the finder and the remainder is appended to that network folder.
			if ( AppSettings.getCurrentComputer().equals(AppSettings.localComputer) ) {
				base = AppSettings.getProjectNamesFolder();
			}
			else{
				File dataFolder = ConnectionManager.toNetworkFile(AppSettings.getProjectNamesFolder());
				String dataPath = dataFolder.getPath();

				// Example: "Z:\root\Projects\Names" becomes "\root\Projects\Names" after the
				// colon, "root\Projects\Names" past the first separator, and "\Projects\Names"
				// from the next separator on.
				String dataPath2 = dataPath.substring(dataPath.indexOf(":") + 1, dataPath.length());
				String dataPath3 = dataPath2.substring(dataPath2.indexOf(File.separator) + 1, dataPath2.length());
				String dataPath4 = dataPath3.substring(dataPath3.indexOf(File.separator), dataPath3.length());

				base = new File(dataFolder, dataPath4);
			}
			
			   File file = new File(base.getPath(), name);
			   BufferedReader reader = null;
			   String firstLine = null;
			   try{
				   FileReader filereader = new FileReader(file);
				   reader = new BufferedReader(filereader);
				   firstLine  = reader.readLine();
			   }
			   catch ( IOException e ){
				   	// A file that cannot be opened or read is left unchanged and nothing is
				   	// reported.
				   	return;
			   }
			   finally {
					if (reader!=null) reader.close();
			   }
			   
			   if ( firstLine != null ){
				   String[] spl = split ( firstLine, "|-|-|" );
				   // Opening the writer truncates the file, so only the rewritten first line
				   // remains.
				   FileWriter fileWriter = new FileWriter(file);
				   
				   PrintWriter printWriter = new PrintWriter(fileWriter);
				   // Field 1, the lab key in the form readEntry parses, is replaced; every field
				   // is written back with a trailing delimiter, which readEntry's split needs to
				   // see the last field.
				   for ( int i = 0; i < spl.length; i++ ){
					   if ( i != 1)
						   printWriter.print ( spl[i] + "|-|-|" );
					   else
						   printWriter.print ( newValue + "|-|-|" );
				   }
				   printWriter.flush();
				   printWriter.close();
				   fileWriter.close();
			   }
			}catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Counts non-overlapping occurrences by cutting the string after each match; -1 for a null
	 * argument.
	 */
	private static int countOccurrences ( String source, String delim ){
		if ( source == null || delim == null ) return -1;
		int count = 0;
		while ( source.indexOf(delim) != -1 ){
			source = source.substring(source.indexOf(delim)+delim.length());
			count++;
		}
		return count;
	}
	
	/**
	 * Returns the text before each delimiter and drops anything after the last one:
	 * "p1|-|-|lab|-|-|" gives {"p1", "lab"}, and a line with no delimiter comes back whole as a
	 * single element.
	 */
	private static String[] split ( String line, String delim ){
		int count = countOccurrences( line, delim );
		if ( count == -1 ) return null;
		String[] spl = new String[count];
		
		if ( count == 0 ){
			return new String[]{line};
		}
		else{
			for ( int i = 0; i < count; i++ ){
				spl[i] = line.substring(0, line.indexOf(delim));
				line = line.substring(line.indexOf(delim)+delim.length());
			}
			return spl;
		}
	}
	
	private class RemoteProjectFinder extends Thread{
		
		public void run(){
			List remotes = AppSettings.getRemoteLocations();
			synchronized ( listeners ){
				
				// No location is scanned until a listener exists; the loop rechecks after every
				// wake-up, and an interrupt just loops again.
				while ( listeners.size() == 0 && !stopped ){
					try {
						listeners.wait();
					} catch (InterruptedException e) {
						continue;
					}
				}
				if ( stopped )
					return;
			}
			for ( int i = 0; i < remotes.size(); i++ ){
				RemoteLocation loc = (RemoteLocation)remotes.get(i);
				File fileRoot = null;
				// On macOS remote roots are looked for under /Volumes, elsewhere as a UNC path
				// \\name\root.
				if ( AppSettings.isMac ){
					fileRoot = new File(new File("/Volumes"), loc.getRoot().getPath());
				}
				else{
					fileRoot = new File(new StringBuffer("\\\\").append(loc.getName()).toString(), loc.getRoot().getPath());
				}
				int result = RemoteProjectListener.RESULT_UNCHECKED;
				if ( fileRoot.exists() ){
					File dataFolder = ConnectionManager.toNetworkFile(AppSettings.getProjectNamesFolder());
					String dataPath = dataFolder.getPath();

					String dataPath2 = dataPath.substring(dataPath.indexOf(":") + 1, dataPath.length());
					
					String dataPath3 = dataPath2.substring(dataPath2.indexOf(File.separator) + 1, dataPath2.length());
					
					String dataPath4 = dataPath3.substring(dataPath3.indexOf(File.separator), dataPath3.length());
					
					// Here the trimmed path is appended to the remote root, not to the network
					// folder as in updateProjectField.
					File base = new File(fileRoot, dataPath4);
					// Runs on this thread and adds to the same maps and count as the local scan,
					// under the addEntry lock.
					boolean loaded = loadFiles(base, loc);
					
					if ( loaded )
						result = RemoteProjectListener.RESULT_LOADED;
					else
						result = RemoteProjectListener.RESULT_FAILED;
				}
				
				synchronized ( listeners ){
					// Listeners are called while the list is locked, so addListener and
					// removeListener wait until every listener has this location's result.
					for ( int f = 0; f < listeners.size(); f++ ){
						RemoteProjectListener l = (RemoteProjectListener)listeners.get(f);
						l.onProjectFound(loc, result);
					}
				}
			}
		}
		
	}

}// end of class
