/*
 * Picks LineFormat(2,2) for the version string "5.0.0" and LineFormat(3,3) for every other
 * version.
 */
package com.torberel.client.registration;

public class VersionFormatProvider implements RegistrationSource {

	public LineFormat find(String version) {
		LineFormat format = null;
		
		if(version.equals("5.0.0")){
			format = new LineFormat(2,2);
		}else{
			format = new LineFormat(3,3);
		}
		return format;
	}
}
