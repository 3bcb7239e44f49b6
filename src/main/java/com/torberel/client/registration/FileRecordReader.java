/*
 * Loads a registration file into memory as a list of its non-blank lines and picks a LineFormat
 * from the first such line through the supplied RegistrationSource. Header values and fixed-size
 * records are then served out of that list. load must run before any other accessor, because
 * getItemCount, getItem and the header getters all use the format chosen there. The line count
 * must equal the header size plus a whole number of records, or the file is rejected as invalid.
 */
package com.torberel.client.registration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileRecordReader implements RegistrationReader {

	/**
	 * Non-blank lines of the loaded file, kept in file order; index 0 is the line that chose the
	 * format.
	 */
	List records = new ArrayList();
	boolean valid = true;
	RegistrationSource formatProvider = null;
	LineFormat format = null;
	
	public FileRecordReader( RegistrationSource formatProvider){
		this.formatProvider = formatProvider;
	}
	
	public void load(File file) throws RegistrationException{

		FileReader fileReader;
		try {
			fileReader = new FileReader(file);
			BufferedReader buff = new BufferedReader(fileReader);

			String line = null;
			while((line = buff.readLine())!=null) {
				if(line.trim().length()>0){
					if(records.size()==0){
						// Only the first non-blank line selects the format, so that line acts as
						// the version line.
						format = formatProvider.find(line);
					}
					records.add(line);

				}
			}
			// Example: header size 3 and record size 3 with 12 lines gives (12-3)%3 == 0, which is
			// valid; 11 lines leaves a remainder of 2 and is rejected.
			valid = ( (records.size() - format.getHeaderSize()) % format.getRecordSize() == 0);
			if(!valid){
				throw new RegistrationException("Invalid number of lines for given format when reading file: " + file);
			}
		} catch (IOException e) {
			valid = false;
			throw new RegistrationException(e);
		}
	
	}
	/**
	 * Throws if load has not yet picked a format.
	 */
	public boolean isValid(){
		if(format==null){
			throw new IllegalStateException("Object not initialized, must call read first");
		}
		return valid;
	}

	private String getLine(int lineNumber){
		String line = null;
		// Returns null instead of a line when the file failed the line-count check.
		if(valid){
			line = (String)records.get(lineNumber);
		}
		return line;
	}
	public int getItemCount(){
		return (records.size() - format.getHeaderSize() )/format.getRecordSize();
	}
	
	public TrialRecord getItem(int index){
	    int lineNumber = (index*format.getRecordSize() + 1);
	    TrialRecord itemRec = null;
	    if(index<getItemCount()){
	        String name = (String)records.get(lineNumber++);
	        String value = (String)records.get(lineNumber++);
	        // A value of "-1" is replaced with a fresh slot number from XmlRegistrationReader
	        // before the record is built.
	        if(value.equals("-1")){
	            value = String.valueOf(XmlRegistrationReader.newAttributeSlot());
	        }
	        // Two-line records carry only a name and a value; otherwise the next line is passed as
	        // the alt key.
	        if(format.getRecordSize()==2){
	        	itemRec = new TrialRecord(name, value);
	        }else{
	        	String altKey = (String)records.get(lineNumber);
	        	itemRec = new TrialRecord(name, value, altKey);
	        }
    }
    return(itemRec);
}

public String getVersion(){
	return getLine(0);
}
public String getPhotographerId(){
	// The photographer id is taken from the last line of the file.
	return getLine(records.size()-1);
}

public String getVerificationStamp(){
	String verificationStamp = null;
	// A verification stamp exists only in formats whose header has more than two lines, and it
	// sits on the second-to-last line.
	if(getHeaderSize()>2){
		verificationStamp = getLine(records.size()-2);
	}
	return verificationStamp;
}

public int getRecordSize() {
	return format.getRecordSize();
}
public int getHeaderSize() {
	return format.getHeaderSize();
}
}
