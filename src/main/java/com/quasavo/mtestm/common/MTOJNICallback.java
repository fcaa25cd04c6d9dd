/*
 * Static helpers called from the core for case-insensitive comparison, prefix and suffix tests,
 * Chinese collation, network reachability, RFC 3339 time conversion and byte decoding. They share
 * one static context: setContext stores it, and getContext or setJNIEnv fill it from
 * MTestMApplication.sContext when it is unset. Times cross this boundary as whole seconds since
 * the epoch.
 */
package com.quasavo.mtestm.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.format.Time;

import com.quasavo.mtestm.MTestMApplication;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.Locale;

public class MTOJNICallback {

	private static Context _context;
	
	public static void setContext(Context context)
	{
		_context = context;
	}
	
	public static Context getContext()
	{
		// Falls back lazily, so the application context is read on first use rather than when the
		// class loads.
		if (_context == null)
			_context = MTestMApplication.sContext;
		return _context;
	}
	
	/**
	 * The core calls these helpers as plain Java; this only makes the context ready for them.
	 */
	public void setJNIEnv() {
		if (_context == null)
			_context = MTestMApplication.sContext;
	}
	
	public static int caseInsensitiveCompare(String s0, String s1)
	{
		return s0.compareToIgnoreCase(s1);
	}
	
	public static boolean caseInsensitiveEquals(String s0, String s1)
	{
		return s0.compareToIgnoreCase(s1) == 0;
	}
	
	public static int hzStringCompare(String s1, String s2)
	{
		// Builds a new collator for the Chinese locale on each call, so the order follows that
		// locale's collation instead of UTF-16 code units.
		return Collator.getInstance(Locale.CHINESE).compare(s1, s2);
	}

	public static String lowerstring(String s)
	{
		return s.toLowerCase();
	}
	
	public static int caseInsensitiveEndWith(String src, String end)
	{
		// Returns 1 or 0 rather than a boolean, and the length check keeps substring in range.
		// Example: src "Sheet.XLSX" with end ".xlsx" compares ".XLSX" and returns 1.
		if (src.length() >= end.length()) {
			if (src.substring(src.length() - end.length(), src.length()).compareToIgnoreCase(end) == 0) {
				return 1;
			}
			else
				return 0;
		}
		else
			return 0;
	}
	
	public static int caseInsensitiveStartWith(String src, String start)
	{
		// Uses the same 1-or-0 contract for prefixes, comparing the first start.length()
		// characters.
		if (src.length() >= start.length()) {
			if (src.substring(0, start.length()).compareToIgnoreCase(start) == 0) {
				return 1;
			}
			else
				return 0;
		}
		else
			return 0;
	}
	
	public static int currentReachabilityStatus()
	{
		ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null){
            return NOTREACHABLE;
        }else{
            // netWorkInfo holds the mobile state and mobInfo the wifi state; each is false when
            // that network type has no info.
            boolean netWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null?cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting():false;
            boolean mobInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null?cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting():false;
            if (netWorkInfo||mobInfo){
                // Wifi wins when both networks are up and returns 1. Mobile alone returns 2, and
                // neither returns 0.
                if (mobInfo){
                    return REACHABLEWIFI;
                }else{
                    return REACHABLEMOB;
                }
            }
            return NOTREACHABLE;
        }
	}
	
	public static String[] splitStringByRegex(String str, String regex)
	{
		// regex is a Java regular expression, and String.split drops trailing empty strings.
		return str.split(regex);
	}
	
	public static long timeFromJsonTime(String jsonTime)
	{
		Time time = new Time();
		try {
			// A parse failure is swallowed, and whatever value time then holds is converted.
			time.parse3339(jsonTime);
		} catch (Exception e) {
		}
		// Divides the milliseconds by 1000, truncating to whole seconds.
		return time.toMillis(true) / 1000;
	}
	
	public static String jsonTimeFromTime(long time)
	{
		Time calTime = new Time();
		// The input is in seconds, so it is scaled to milliseconds before set. format3339(false)
		// writes a full date and time rather than a date only.
		calTime.set(time * 1000);
		return calTime.format3339(false);
	}
	
	private static int REACHABLEWIFI = 1;//wifi网络
    private static int REACHABLEMOB = 2;//移动网络
    private static int NOTREACHABLE = 0;//无网络
    
    public static String convertToUTF8String(byte[] sSrc)
    {
    	String result = null;
    	try {
        	String stringUTF16 = new String(sSrc, "UTF-8");
        	byte[] bytesNative = stringUTF16.getBytes("UTF-8");
        	// Decoding and then re-encoding must give back the exact input bytes. A malformed
        	// UTF-8 sequence is replaced during decoding, which changes the length or a byte, so
        	// the text is rejected.
        	if (bytesNative.length != sSrc.length) {
        		stringUTF16 = null;
        	}
        	else
        	{
        		for (int j = 0; j < sSrc.length; j++) {
    				if (bytesNative[j] != sSrc[j]) {
    					stringUTF16 = null;
    					break;
    				}
    			}
        	}
        	
        	// the decoded text must also survive a GBK round trip
        	if (stringUTF16 != null) {
        		byte[] gbkbuf = stringUTF16.getBytes("GBK");
            	if (gbkbuf != null) {
            		String stringUTF16_verify = new String(gbkbuf, "GBK");
					if (stringUTF16.compareTo(stringUTF16_verify) != 0)
						stringUTF16 = null;
            	}
        	}
        	
        	result = stringUTF16;
		} catch (UnsupportedEncodingException e) {

		}
    	
    	// Falls back to decoding the raw bytes as GBK when the UTF-8 checks reject them.
    	if (result == null) {
    		try {
    			result = new String(sSrc, "GBK");
    		} catch (UnsupportedEncodingException e) {

    		}
    	}
    	
    	// If both charsets fail, the result is an empty string instead of null.
    	if (result == null) {
    		return "";
    	}
    	
    	return result;
    }
}
