package com.calmevo.gpd;

import java.util.Map;

import org.apache.commons.lang3.text.StrLookup;

/**
 * For our purposes, if the value is not present, we want to return a blank string.
 * Also, has an option to return only the first line of the field.
 */
public class BlankDefaultStrLookup extends StrLookup<String> {
    private final Map<String, String> map;
    private boolean firstLineOnly;
    
    public BlankDefaultStrLookup(Map<String, String> map) {
	this.map = map;
    }
    
    public BlankDefaultStrLookup(Map<String, String> map, boolean firstLineOnly) {
	this.map = map;
	this.firstLineOnly = firstLineOnly; 
    }
    
    public void setFirstLineOnly(boolean firstLineOnly) {
	this.firstLineOnly = firstLineOnly;
    }

    @Override
    public String lookup(String key) {
	// A null map behaves like an empty one: every key yields "".
	if (map == null) {
	    return "";
	}
	String val = map.get(key);
	if (val == null) {
	    return "";
	}
	if (firstLineOnly) {
	    // Only '\n' is the line break, so "a\r\nb" becomes "a\r".
	    int nlIdx = val.indexOf('\n');
	    if (nlIdx != -1) {
		val = val.substring(0, nlIdx);
	    }
	}
	return val;
    }
    
}
