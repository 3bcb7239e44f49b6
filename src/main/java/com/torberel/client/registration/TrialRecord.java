/*
 * Represents one trial entry built from a name and a value string. If the value is a valid slot,
 * the trial counts as expired. Otherwise the value is parsed as a start time in milliseconds, and
 * the days left out of 30 are computed from it. An optional third field selects which of two fixed
 * keys getKey returns.
 */
package com.torberel.client.registration;

class TrialRecord {

    String name="";
    String value="";
    long time = System.currentTimeMillis();
    boolean expired = false;
    int daysLeft;
    boolean altKey;

    /**
     * A default record starts now, with the full 30 days and the current time as its value.
     */
    TrialRecord() {
    	value = String.valueOf(this.time);
    	daysLeft= 30;
    	altKey = false;
    }
    TrialRecord(String name, String value) {
        this.name = name;
        this.value = value;
        if(value != null && XmlRegistrationReader.isValidSlot(value)) {
            this.expired = true;
            this.time = 0;
            this.daysLeft=0;
        } else {
            long currTime = System.currentTimeMillis();
            this.expired = false;
            this.time = (value == null) ? currTime : Long.parseLong(value);
            // Whole elapsed days: 10.5 days since the start gives 10, so daysLeft is 20; anything
            // over 30 days clamps to 0.
            if((currTime - time)/(24*60*60*1000L) > 30) {
            	daysLeft = 0;
            }else{
            	daysLeft = 30 -(int)((currTime - time)/(24*60*60*1000L));
            }
        }
    	this.altKey = false;
    }
    
    TrialRecord(String name, String value, String altKey) {
    	this(name, value);
    	// altKey is true whenever the given third line differs from the key that getKey returns by
    	// default.
    	this.altKey = !altKey.equals("#35YERT4922Q");
    }

    protected void setExpired(boolean expired) {
        this.expired = expired;
    }
    /**
     * Expiry is judged by daysLeft alone, not by the field that setExpired sets.
     */
    protected boolean isExpired() {
		if(daysLeft==0){
            return true;
        }else{
            return false;
        }
    }
    protected String getName() {
        return name;
    }
    protected String getValue() {
        return value;
    }
    protected void setAltKey(boolean value){
    	this.altKey = value;
    }
    protected String getKey(){
    	return altKey?"#76FJWE6173P":"#35YERT4922Q";
    }
    public String toString() {
        return "";
    }
}
