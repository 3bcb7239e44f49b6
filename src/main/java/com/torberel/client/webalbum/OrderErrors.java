package com.torberel.client.webalbum;

/**
 * This class holds all of the exceptions thrown for various
 * errors that occur when trying to read in an order.
 */
public class OrderErrors {
    
    /**
     * Holds the message separately so that toString can return it.
     */
    public static class OrderIncomplete extends java.lang.Exception
    {
        private String message;
        public String detail;
        
        public OrderIncomplete (String msg)
        {
            super (msg);
            message = msg;
        }

        /**
         * Keeps the underlying exception as the cause.
         */
        public OrderIncomplete (String msg, Throwable e)
        {
            super (msg, e);
            message = msg;
        }
        
        /**
         * Override so that the messages get displayed
         */
        public String toString() {
            // Returns only the message, without the class name that Throwable.toString would add.
            return message;
        }	    
	}
}
