/*
 * Drives LoginParser as a SAX content handler over in-memory XML and checks the ParsedLoginDataSet
 * it builds. The parse helper gives each call a fresh parser and its own data set. One test feeds
 * a full successful answer and checks every field; the other feeds a failed answer that holds only
 * a result.
 */
package com.welmevik.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LoginParserTest {

	/**
	 * Reads the data set only after reader.parse returns, because SAX delivers every element
	 * synchronously inside that call. The StringReader keeps the input in memory, with no file or
	 * network involved.
	 */
	private static ParsedLoginDataSet parse(String xml) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness on, the elements of the success answer carry a default
		// namespace URI while those of the failure answer carry none, yet both tests expect the
		// same element names to be recognised.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		LoginParser parser = new LoginParser();
		reader.setContentHandler(parser);
		reader.parse(new InputSource(new StringReader(xml)));
		return parser.getParsedLoginData();
	}

	@Test
	public void theLoginAnswerFillsTheDataSet() throws Exception {
		// The escaped &amp; checks that character data is decoded, so the password comes back as
		// s3&cret. TunnelPort is read back through getRemotePort and ANIPassCode through
		// getExtractedPasscode.
		ParsedLoginDataSet data = parse("<LoginResult xmlns=\"http://example.com/softswitch\"><AllowG729>1</AllowG729>"
				+ "<Result>Success</Result><SIPUsername>1001</SIPUsername><SIPPassword>s3&amp;cret</SIPPassword>"
				+ "<ProxyIPServer>127.0.0.1</ProxyIPServer><TunnelPort>5070</TunnelPort><AccessNumber>18005550100</AccessNumber>"
				+ "<ANIPassCode>4321</ANIPassCode><AllowAccessNumber>1</AllowAccessNumber><CallLicenseType>Both</CallLicenseType>"
				+ "<AllowDralaLinVideo>1</AllowDralaLinVideo><G729_Licenses>0</G729_Licenses></LoginResult>");
		assertEquals("Success", data.getResult());
		assertEquals("1001", data.getSipUserName());
		assertEquals("s3&cret", data.getSipPassword());
		assertEquals("127.0.0.1", data.getProxyIpServer());
		assertEquals("5070", data.getRemotePort());
		assertEquals("18005550100", data.getAccessNumber());
		assertEquals("4321", data.getExtractedPasscode());
		assertEquals("1", data.getAllowAccessNumber());
		assertEquals("Both", data.getCallLicenseType());
		assertEquals("1", data.getAllowDralaLinVideo());
		assertEquals("1", data.getAllowG729());
		assertEquals("0", data.getG729_Licenses());
	}

	@Test
	public void aFailedLoginGivesOnlyItsResult() throws Exception {
		// Only Result and AllowG729 are present, so getters for absent elements are expected to
		// return null, not an empty string.
		ParsedLoginDataSet data = parse("<LoginResult><AllowG729>0</AllowG729><Result>Invalid password</Result></LoginResult>");
		assertEquals("Invalid password", data.getResult());
		assertNull(data.getSipUserName());
	}
}
