package com.obleno.sdk.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * return the hex representation of the sha1 digest from a given input
     * @param input
     * @return a string instance representing the hex sha1 or null if an error occured
     */
    public static String sha1Hex(String input){
    	// Stays null if SHA-1 or UTF-8 is unavailable. A null input is not caught and throws.
    	String ret = null;
    	MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
			byte[] inputBytes = input.getBytes("UTF-8");
	    	sha1.update(inputBytes, 0, inputBytes.length);
	    	ret = toHex(sha1.digest());
    	} catch(NoSuchAlgorithmException nsae){
    		
    	} catch(UnsupportedEncodingException uee){
    		
    	}
    	return ret;
    }
    
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray(); 
    
    /**
     * converts a byte array into a lowercase hex string with the usual representation
     * @param buf the input byte array
     * @return a string instance for the hex representation
     */
    public static String toHex(byte[] buf) { 	
    	// Two hex chars per byte, so a 20-byte SHA-1 digest gives 40 chars.
    	char[] ret = new char[buf.length * 2];
    	int currentIdx = 0;
    	
    	for(int i=0;i<buf.length;i++){
    		// The mask makes the byte unsigned, 0..255, so both nibble indexes stay within 0..15.
    		// For example, byte -1 becomes 255 and then "ff".
    		int v = buf[i] & 0xFF;
    		ret[currentIdx] = HEX_DIGITS[v >>> 4];
    		currentIdx++;
    		ret[currentIdx] = HEX_DIGITS[v & 0xF];
    		currentIdx++;
    	}
    	
    	return new String(ret);
    } 
}
