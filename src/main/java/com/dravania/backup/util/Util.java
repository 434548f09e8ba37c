/*
 * Static formatting helpers for timestamps, through two shared formatters: one gives day, short
 * month name, year and 12-hour time with an AM/PM marker, the other the date alone; also dumps all
 * system properties to the debug log.
 */
package com.dravania.backup.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;

public class Util {
	private static SimpleDateFormat dtsf = new SimpleDateFormat("dd MMM yyyy h:mm:ss aa");
	private static SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
	
	public static String format(Timestamp ts){
		// A null timestamp gives an empty string instead of reaching the formatter.
		if(ts == null){
			return "";
		}
		
		return dtsf.format(ts);
	}
	
	public static String getFormattedDateTimeStamp(){
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		return dtsf.format(ts);
	}
	
	public static String getFormattedDateTimeStamp(Timestamp ts){
		return dtsf.format(ts);
	}
	
	public static void printSystemProperties() {
		Properties props = System.getProperties();
		Enumeration<?> e = props.propertyNames();
		while(e.hasMoreElements()){
			String propName = (String)e.nextElement();
			Logger.debug(propName + ": " + props.get(propName));
		}
	}

	public static String getFormattedDate(Timestamp ts) {
		// Unlike format(Timestamp ts), no null check is done here
		return df.format(ts);
	}
	
}
