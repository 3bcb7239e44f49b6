package com.torberel.utils.maskfilesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.utils.templatesUpdate.TemplateRepository;
import com.torberel.utils.templatesUpdate.TemplateUpdateTask;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  Implements the core functions that the system needs to do mask file comparisons
 *  and actual mask file download.
 */

public class MaskFileManager
{
    private ImageMain imageMain;
    /**
     * Table from the last parse done by compareMasks or countMasks; null until one of them runs.
     */
    private Hashtable currentMasks = null;
    public static void main(String args[])
    {
        MaskFileManager manager = new MaskFileManager(null);
        Hashtable masks = manager.compareMasks(MaskFilePaths.getServerMaskFile(), MaskFilePaths.getLocalMaskFile(), 0);
        if (masks.size() > 0) {
            manager.pruneStaleMasks(masks);
        }
    }
    
    public MaskFileManager(ImageMain imageMain){
        super();
        this.imageMain = imageMain;
    }
    /*
     * This method is used to figure out the path in the server for a mask. The reason
     * is that the mask entries will have only the mask folder on them so we need to add
     * the rest. 
     * */
    public String resolveServerPath(String value){
        
        // Null or empty gives null. Otherwise "mask12/" becomes serverDirectory + "mask12/".
        if (value != null && value.length() != 0)
        {
            String resolvedValue =  MaskFilePaths.serverDirectory+value;
            return resolvedValue;
        }
        else 
        {
            return null;
        }
    }
    
    public String getLocalDirectory(){
        String localDirectory = MaskFilePaths.localDirectory;
        return localDirectory;
    }

    public String getLocalListFile(){
        return MaskFilePaths.getLocalMaskFile();
    }
    
    
    
    /**
     *  Runs the update task for every mask in the given table; masks whose task fails
     *  are removed from the table and from the current masks. Afterwards the local
     *  mask file is written again.
     *  @return false if an exception occurred while running the tasks.
     */

    public boolean pruneStaleMasks(Hashtable currentMasks) {
    	// Needs compareMasks or countMasks to have run first. Otherwise getCurrentMasks() is null,
    	// and the call throws when a mask has to be removed.
    	try {
    		Enumeration en = currentMasks.keys();
    		while(en.hasMoreElements()){
    			String mask = en.nextElement().toString();
    			TemplateUpdateTask update = new TemplateUpdateTask(resolveServerPath(mask), getLocalDirectory());
    			boolean allowed = update.execute();
    			if(allowed==false){
    				currentMasks.remove(mask);
    				getCurrentMasks().remove(mask);
    			}  
    		}
    	}catch(Exception e)
    	{
    		return false;
    	}
    	// The local mask file is rewritten from the current masks only when every task ran without
    	// an exception.
    	new TemplateRepository(getLocalListFile(), getCurrentMasks());
	    return true;
    
    }
    
    
    /*
     * With flag 0 the server's masks that are missing from the reference list or newer
     * than the ones it lists are marked; with flag 1 or 2 the masks whose version in the
     * reference list equals the flag are marked.
     * */
    public Hashtable compareMasks(String serverMaskFile, String referenceMaskFile, int maskFileCIFlag){
    	// Every value is Boolean false; only the keys carry information.
    	Hashtable  entries=new Hashtable();
        //Hashtable getEntries() of MaskFileParser contains list of Key-value pairs of id and version.
        Hashtable  serverEntries;
        Hashtable  referenceEntries;
        // MaskFileParser to read the server's MaskFile
        MaskFileParser serverFileParser = new MaskFileParser(serverMaskFile);
        serverEntries= serverFileParser.getEntries();
        // The server's entries become the current masks, which pruneStaleMasks later edits and writes
        // to the local list.
        setCurrentMasks(serverEntries);
        MaskFileParser referenceFileParser= new MaskFileParser(referenceMaskFile);
        referenceEntries= referenceFileParser.getEntries();
      
        Enumeration enumeration = serverEntries.keys();
		while(enumeration.hasMoreElements()){
			Object serverKey = enumeration.nextElement();
			Object serverValue = serverEntries.get(serverKey);
			if (maskFileCIFlag == 0){
				if(referenceEntries.containsKey(serverKey.toString())){
					Object referenceValue  = referenceEntries.get(serverKey.toString());
					// Versions compare as floats, so server "1.10" against reference "1.9" is 1.1 <
					// 1.9 and is not marked. A non-numeric version throws NumberFormatException
					// out of the method.
					if (Float.parseFloat(serverValue.toString())>Float.parseFloat(referenceValue.toString())){
						entries.put(serverKey.toString(), new Boolean(false));
					}
				}else{
					entries.put(serverKey.toString(), new Boolean(false));
				}
			}
			// Any flag other than 0, 1 or 2 marks nothing and returns an empty table.
			if ((maskFileCIFlag == 1) || (maskFileCIFlag == 2)){
				if(referenceEntries.containsKey(serverKey.toString())){
					Object referenceValue  = referenceEntries.get(serverKey.toString());
					// With flag 2, a reference version of "2" or "2.0" is marked.
					if (Float.parseFloat(referenceValue.toString())== maskFileCIFlag){
						entries.put(serverKey.toString(), new Boolean(false));
					}
				}
			}
			
		}
       
        return entries;
    }
 
    public Hashtable getCurrentMasks() {
		return currentMasks;
	}

	public void setCurrentMasks(Hashtable currentMasks) {
		this.currentMasks = currentMasks;
	}

	
	/**
	 * Value 0 counts every entry, and 1 counts versions equal to 1, such as "1" or "1.00". Any
	 * other value gives 0. The parsed table also replaces the current masks.
	 */
	public int countMasks(String file, int Value){
        int count =0;
        MaskFileParser fileParser = new MaskFileParser(file);
        Hashtable entries;
        entries = fileParser.getEntries();
        setCurrentMasks(entries);
        Enumeration enumeration = entries.keys();
        while(enumeration.hasMoreElements())
		{
			Object key = enumeration.nextElement();
			Object value = entries.get(key);
			if (Value == 0){
			    count = count +1;
			}
			if (Value == 1){
			 
			    if(Float.parseFloat(value.toString())==1.00){
			        count = count +1;
			    }
			}
		}
        return count;
    }

    
    public boolean fileExists(String fileName){
        try{
            File file = new File(fileName);
            return file.exists();
        }catch(Exception e){
            return false;
        }
        
    }
    
    
    /*
     * Counts the subdirectories of the given directory whose names consist of digits only.
     * */
    
    public int countNumericDirectories(String fileName){
        // "2024" counts and "v2" does not. A path that is not a directory, or that cannot be
        // listed, gives 0.
        int count=0;
        try{
            File file = new File(fileName);
            if(file.isDirectory()) {
                if (file.list().length>0) {
                    String fileNames[]= file.list();
                    for (int i=0; i<fileNames.length; i++) {                    
                         File tempFile = new File(file, fileNames[i]);
                        if(tempFile.isDirectory()){
                            String fileNam = fileNames[i];
                            int numbers =0;
                            for(int k=0;k<fileNam.length();k++) {
                                if(Character.isDigit(fileNam.charAt(k))){
                                    numbers= numbers+1;
                                }        
                            }
                            if (numbers==fileNam.length()){
                                count = count+1;
                            }
                        }
                        
                    }
                }
            }
        }catch(Exception e){
           return count;
        }
        return count;
    }
    
   
  
    public Hashtable listDirectoryNames(String fileName){
        // Keys are subdirectory names and every value is "1". A missing path or a plain file gives
        // an empty table.
        Hashtable list = new Hashtable();
        File file = new File(fileName);
        if(file.isDirectory()) {
            String fileNames[]= file.list();
            for (int i=0; i<fileNames.length; i++) {                    
                 File tempFile = new File(fileName, fileNames[i]);
                if(tempFile.isDirectory()){
                    list.put(fileNames[i].toString(), "1");
                }
                
            }
        }else if(file.exists()){
            return list;
        }
        return list;
    }
}
