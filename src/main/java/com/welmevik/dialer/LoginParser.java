package com.welmevik.dialer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class LoginParser.
 * 
 * Parser for parsing login information.
 */
public class LoginParser extends DefaultHandler
{

	/** The passcode. */
	private boolean passcode = false;

	/** The balance. */
	private boolean balance = false;

	/** The firstname. */
	private boolean firstname = false;

	/** The lastname. */
	private boolean lastname = false;

	/** The proxyipserver. */
	private boolean proxyipserver = false;

	/** The result. */
	private boolean result = false;

	/** The sippassword. */
	private boolean sippassword = false;

	/** The sipusername. */
	private boolean sipusername = false;

	/** The Remote port. */
	private boolean remoteport = false;

	/** The softswitchipserver. */
	private boolean softswitchipserver = false;

	/** The Company Web site. */
	private boolean companyurl = false;
	
	/** The ServiceType. */
	private boolean ServiceType = false;
	
	/** The AccessNumber. */
	private boolean AccessNumber = false;
	
	/** The AllowAccessNumber. */
	private boolean AllowAccessNumber;
	
	/** The Culture. */
	private boolean Culture;
	
	/** The BalanceShow. */
	private boolean BalanceShow;
	
	/** The AllowIM. */
	private boolean AllowIM;
	
	/** The AllowDralaLinThreeWayCall. */
	private boolean AllowDralaLinThreeWayCall;
	
	/** The AllowDralaLinVideo. */
	private boolean AllowDralaLinVideo;
	
	/** The RateperminShow. */
	private boolean RateperminShow;
	
	/** The AllowVoiceMail. */
	private boolean AllowVoiceMail;
	
	/** The TransferOptionsFlag. */
	private boolean TransferOptionsFlag;
	
	/** The CallLicenseType. */
	private boolean CallLicenseType;
	
	/** G.729 license . */
	private boolean AllowG729 = true;
	
	/** Number of G.729 licenses */
	private boolean G729_Licenses = false;
	
	/** The ThemepackUpdatedTime. */
	private boolean ThemepackUpdatedTime = false;
	
	/** The text of the element being read, gathered across the parser's chunks. */
	private final StringBuilder text = new StringBuilder();

	/** The My parsed login data set. */
	private ParsedLoginDataSet myParsedLoginDataSet;

	/**
	 * Returns the instance of ParsedLoginDataSet.
	 * 
	 * @return myParsedLoginDataSet
	 */
	public ParsedLoginDataSet getParsedLoginData()
	{
		// The returned set is the one built by the last startDocument, so read it only after
		// parsing has finished.
		return myParsedLoginDataSet;
	}
	
	/**
	 * Instantiates a new login parser.
	 */
	public LoginParser()
	{
		// A set exists before any parse, so getParsedLoginData never returns null even if parsing
		// never starts.
		myParsedLoginDataSet = new ParsedLoginDataSet();
	}

	/**
	 * This method will be triggered at the start of the document(XML).
	 * 
	 * @throws SAXException
	 *             the SAX exception
	 */
	public void startDocument() throws SAXException
	{
		// Each parse starts from an empty set, so reusing this handler drops values from an
		// earlier document.
		myParsedLoginDataSet = new ParsedLoginDataSet();
	}

	/**
	 * This method will be triggered at the end of the document(XML). Currently
	 * no action is taken.
	 * 
	 * @throws SAXException
	 *             the SAX exception
	 */
	public void endDocument() throws SAXException
	{
	}

	/**
	 * This method will be triggered at the start of an element
	 * (node) in the XML file.
	 * 
	 * @param namespaceURI
	 *            the namespace uri
	 * @param localName
	 *            the local name
	 * @param qName
	 *            the q name
	 * @param atts
	 *            the atts
	 * @throws SAXException
	 *             the SAX exception
	 */
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException
	{

		// Matching uses localName, so the reader must be namespace-aware; with a namespace-unaware
		// reader, localName can be empty and no flag is raised. Each known element sets its own
		// flag, and unknown element names leave every flag unchanged.
		text.setLength(0);
		if (localName.equals("ANIPassCode"))
			passcode = true;
		else if (localName.equals("Balance"))
			balance = true;
		else if (localName.equals("FirstName"))
			firstname = true;
		else if (localName.equals("LastName"))
			lastname = true;
		else if (localName.equals("ProxyIPServer"))
			proxyipserver = true;
		else if (localName.equals("Result"))
			result = true;
		else if (localName.equals("SIPPassword"))
			sippassword = true;
		else if (localName.equals("SIPUsername"))
			sipusername = true;
		else if (localName.equals("SoftswitchIPServer"))
			softswitchipserver = true;
		else if (localName.equals("CompanyUrl"))
			companyurl = true;
		else if (localName.equals("ServiceType"))
			ServiceType = true;
		else if (localName.equals("AccessNumber"))
			AccessNumber = true;
		else if (localName.equals("AllowAccessNumber"))
			AllowAccessNumber = true;
		else if (localName.equals("Culture"))
			Culture = true;
		else if (localName.equals("BalanceShow"))
			BalanceShow = true;
		else if (localName.equals("AllowIM"))
			AllowIM = true;
		else if (localName.equals("AllowDralaLinThreeWayCall"))
			AllowDralaLinThreeWayCall = true;
		else if (localName.equals("AllowDralaLinVideo"))
			AllowDralaLinVideo = true;
		else if (localName.equals("RateperminShow"))
			RateperminShow = true;
		else if (localName.equals("AllowVoiceMail"))
			AllowVoiceMail = true;
		else if (localName.equals("TransferOptionsFlag"))
			TransferOptionsFlag = true;
		else if (localName.equals("CallLicenseType"))
			CallLicenseType = true;
		else if (localName.equals("AllowG729"))
			AllowG729 = true;
		else if (localName.equals("G729_Licenses"))
			G729_Licenses = true;
		else if (localName.equals("ThemepackUpdatedTime"))
			ThemepackUpdatedTime = true;
		else if (localName.equals("TunnelPort"))
			remoteport = true;
			
	}

	/**
	 * This method will be triggered at the end of an element
	 * (node) in the XML file.
	 * 
	 * @param namespaceURI
	 *            the namespace uri
	 * @param localName
	 *            the local name
	 * @param qName
	 *            the q name
	 * @throws SAXException
	 *             the SAX exception
	 */
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{

		// Each flag is cleared only by its own closing tag. A flag stays raised for as long as its
		// element is open, including while text of nested elements is read.
		if (localName.equals("ANIPassCode"))
			passcode = false;
		else if (localName.equals("Balance"))
			balance = false;
		else if (localName.equals("AllowG729"))
			AllowG729= false;
		else if (localName.equals("G729_Licenses"))
			G729_Licenses= false;
		else if (localName.equals("FirstName"))
			firstname = false;
		else if (localName.equals("LastName"))
			lastname = false;
		else if (localName.equals("ProxyIPServer"))
			proxyipserver = false;
		else if (localName.equals("Result"))
			result = false;
		else if (localName.equals("SIPPassword"))
			sippassword = false;
		else if (localName.equals("SIPUsername"))
			sipusername = false;
		else if (localName.equals("SoftswitchIPServer"))
			softswitchipserver = false;
		else if (localName.equals("CompanyUrl"))
			companyurl = false;
		else if (localName.equals("ServiceType"))
			ServiceType = false;
		else if (localName.equals("AccessNumber"))
			AccessNumber = false;
		else if (localName.equals("AllowAccessNumber"))
			AllowAccessNumber = false;
		else if (localName.equals("Culture"))
			Culture = false;
		else if (localName.equals("BalanceShow"))
			BalanceShow = false;
		else if (localName.equals("AllowIM"))
			AllowIM = false;
		else if (localName.equals("AllowDralaLinThreeWayCall"))
			AllowDralaLinThreeWayCall = false;
		else if (localName.equals("AllowDralaLinVideo"))
			AllowDralaLinVideo = false;
		else if (localName.equals("RateperminShow"))
			RateperminShow = false;
		else if (localName.equals("AllowVoiceMail"))
			AllowVoiceMail = false;
		else if (localName.equals("TransferOptionsFlag"))
			TransferOptionsFlag = false;
		else if (localName.equals("CallLicenseType"))
			CallLicenseType = false;
		else if (localName.equals("ThemepackUpdatedTime"))
			ThemepackUpdatedTime = false;
		else if (localName.equals("TunnelPort"))
			remoteport = false;

	}

	/**
	 * This method will be called when the parser will encounter
	 * the value in between the node. It matches the node with the
	 * set tags/variables above and depending upon the tag set, it stores the
	 * information for each element separately.
	 * 
	 * @param ch
	 *            the ch
	 * @param start
	 *            the start
	 * @param length
	 *            the length
	 */
	public void characters(char ch[], int start, int length)
	{
		// Only the first raised flag in this chain gets the text, so when two elements are open at
		// once the earlier branch wins. The parser may deliver an element's text in several calls,
		// so each setter is given all the text read since the element opened (the G.729 setters,
		// the text of this call alone). Whitespace between tags also reaches this method and is
		// routed the same way.
		text.append(ch, start, length);
		if (passcode)
			myParsedLoginDataSet.setExtractedPasscode(text.toString());
		else if (balance)
			myParsedLoginDataSet
					.setExtractedBalance(text.toString());
		else if (firstname)
			myParsedLoginDataSet.setExtractedFirstName(text.toString());
		else if (lastname)
			myParsedLoginDataSet
					.setLastName(text.toString());
		else if (proxyipserver)
			myParsedLoginDataSet.setProxyIpServer(text.toString());
		else if (result)
			myParsedLoginDataSet.setResult(text.toString());
		else if (sipusername)
			myParsedLoginDataSet.setSipUserName(text.toString());
		else if (softswitchipserver)
			myParsedLoginDataSet.setSoftSwitchIpServer(text.toString());
		else if (sippassword)
			myParsedLoginDataSet.setSipPassword(text.toString());
		else if (companyurl)
			myParsedLoginDataSet.setCompanyUrl(text.toString());
		else if (ServiceType)
			myParsedLoginDataSet.setServiceType(text.toString());
		else if (AccessNumber)
			myParsedLoginDataSet.setAccessNumber(text.toString());
		else if (AllowAccessNumber)
			myParsedLoginDataSet.setAllowAccessNumber(text.toString());
		else if (Culture)
			myParsedLoginDataSet.setCulture(text.toString());
		else if (BalanceShow)
			myParsedLoginDataSet.setBalanceShow(text.toString());
		else if (AllowIM)
			myParsedLoginDataSet.setAllowIM(text.toString());
		else if (AllowDralaLinThreeWayCall)
			myParsedLoginDataSet.setAllowDralaLinThreeWayCall(text.toString());
		else if (AllowDralaLinVideo)
			myParsedLoginDataSet.setAllowDralaLinVideo(text.toString());
		else if (RateperminShow)
			myParsedLoginDataSet.setRateperminShow(text.toString());
		else if (AllowVoiceMail)
			myParsedLoginDataSet.setAllowVoiceMail(text.toString());
		else if (TransferOptionsFlag)
			myParsedLoginDataSet.setTransferOptionsFlag(text.toString());
		else if (CallLicenseType)
			myParsedLoginDataSet.setCallLicenseType(text.toString());
		else if (AllowG729)
			myParsedLoginDataSet.setAllowG729(new String(ch, start, length));
		else if (G729_Licenses)
			myParsedLoginDataSet.setG729_Licenses(new String(ch, start, length));
		else if (ThemepackUpdatedTime)
			myParsedLoginDataSet.setThemepackUpdateTime(text.toString());
		else if (remoteport)
			myParsedLoginDataSet.setRemotePort(text.toString());
	}
}
