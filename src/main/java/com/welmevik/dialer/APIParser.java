package com.welmevik.dialer;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of a one-element API answer. It reads no element names, so it works with a
 * reader that is not namespace-aware.
 */
public class APIParser extends DefaultHandler {

	private final StringBuilder data = new StringBuilder();

	@Override
	public void characters(char[] ch, int start, int length) {
		// One text can arrive in several pieces; appending joins them.
		data.append(ch, start, length);
	}

	public String getData() {
		// Whitespace around the text, such as newlines from the XML layout, is dropped.
		return data.toString().trim();
	}
}
