/*
 * Holds one extracted string, null until set; the getter and setter store and return it unchanged.
 */
package com.welmevik.dialer;

public class ParsedKrMobilelineMinutesDataSet {
	
private String basekoreamobileLineUrl=null;

public String getExtractedbasekoreaMobileLineUrl() {
	return basekoreamobileLineUrl;
}

public void setExtractedbasekoreamobileLineUrl(String extractedString) {
	this.basekoreamobileLineUrl = extractedString;
}

}
