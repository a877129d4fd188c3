/*
 * Holds one extracted string, null until set; the getter returns whatever the setter last stored.
 */
package com.welmevik.dialer;

public class ParsedKrLandlineMinutesDataSet {
	
	private String basekoreaLandLineUrl=null;

	public String getExtractedbasekoreaLandLineUrl() {
		return basekoreaLandLineUrl;
	}

	public void setExtractedbasekoreaLandLineUrl(String extractedString) {
		this.basekoreaLandLineUrl = extractedString;
	}

}
