/*
 * Holds the fields of one login answer as plain strings. Each field is set through its own setter
 * with nothing checked, trimmed or converted, so numbers and flags stay text and any value may be
 * null. All twenty-six fields have setters, and twelve of them, such as the SIP user name and
 * password, the access number and the remote port, can also be read back through a getter.
 */
package com.welmevik.dialer;

/**
 * What LoginParser reads from the softswitch's Login answer; a value stays null when the answer
 * lacks its element.
 */
public class ParsedLoginDataSet {

	/**
	 * Its accessors carry the Extracted prefix, as do the setters for balance and first name; the
	 * other accessors follow their field names.
	 */
	private String passcode;
	private String balance;
	private String firstName;
	private String lastName;
	private String proxyIpServer;
	/**
	 * Stored exactly as the answer gives it; this class does not treat it as success or failure.
	 */
	private String result;
	private String sipUserName;
	private String softSwitchIpServer;
	private String sipPassword;
	private String companyUrl;
	private String serviceType;
	private String accessNumber;
	private String allowAccessNumber;
	private String culture;
	private String balanceShow;
	private String allowIM;
	private String allowDralaLinThreeWayCall;
	private String allowDralaLinVideo;
	private String rateperminShow;
	private String allowVoiceMail;
	private String transferOptionsFlag;
	private String callLicenseType;
	/**
	 * Both G729 values are text, so the code that reads them decides what counts as allowed or as
	 * a licence count.
	 */
	private String allowG729;
	/**
	 * Read and written through getG729_Licenses and setG729_Licenses, whose names differ from the
	 * field's.
	 */
	private String g729Licenses;
	private String themepackUpdateTime;
	/**
	 * Kept as a string, so the code that reads it must turn it into a port number and deal with a
	 * missing or malformed value.
	 */
	private String remotePort;

	public String getExtractedPasscode() {
		return passcode;
	}
	/**
	 * Like every setter here, it stores the reference it is given, null included, and replaces any
	 * earlier value.
	 */
	public void setExtractedPasscode(String passcode) {
		this.passcode = passcode;
	}

	public void setExtractedBalance(String balance) {
		this.balance = balance;
	}

	public void setExtractedFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getProxyIpServer() {
		return proxyIpServer;
	}
	public void setProxyIpServer(String proxyIpServer) {
		this.proxyIpServer = proxyIpServer;
	}

	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}

	public String getSipUserName() {
		return sipUserName;
	}
	public void setSipUserName(String sipUserName) {
		this.sipUserName = sipUserName;
	}

	public void setSoftSwitchIpServer(String softSwitchIpServer) {
		this.softSwitchIpServer = softSwitchIpServer;
	}

	public String getSipPassword() {
		return sipPassword;
	}
	public void setSipPassword(String sipPassword) {
		this.sipPassword = sipPassword;
	}

	public void setCompanyUrl(String companyUrl) {
		this.companyUrl = companyUrl;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getAccessNumber() {
		return accessNumber;
	}
	public void setAccessNumber(String accessNumber) {
		this.accessNumber = accessNumber;
	}

	public String getAllowAccessNumber() {
		return allowAccessNumber;
	}
	public void setAllowAccessNumber(String allowAccessNumber) {
		this.allowAccessNumber = allowAccessNumber;
	}

	public void setCulture(String culture) {
		this.culture = culture;
	}

	public void setBalanceShow(String balanceShow) {
		this.balanceShow = balanceShow;
	}

	public void setAllowIM(String allowIM) {
		this.allowIM = allowIM;
	}

	public void setAllowDralaLinThreeWayCall(String allowDralaLinThreeWayCall) {
		this.allowDralaLinThreeWayCall = allowDralaLinThreeWayCall;
	}

	public String getAllowDralaLinVideo() {
		return allowDralaLinVideo;
	}
	public void setAllowDralaLinVideo(String allowDralaLinVideo) {
		this.allowDralaLinVideo = allowDralaLinVideo;
	}

	public void setRateperminShow(String rateperminShow) {
		this.rateperminShow = rateperminShow;
	}

	public void setAllowVoiceMail(String allowVoiceMail) {
		this.allowVoiceMail = allowVoiceMail;
	}

	public void setTransferOptionsFlag(String transferOptionsFlag) {
		this.transferOptionsFlag = transferOptionsFlag;
	}

	public String getCallLicenseType() {
		return callLicenseType;
	}
	public void setCallLicenseType(String callLicenseType) {
		this.callLicenseType = callLicenseType;
	}

	public String getAllowG729() {
		return allowG729;
	}
	public void setAllowG729(String allowG729) {
		this.allowG729 = allowG729;
	}

	public String getG729_Licenses() {
		return g729Licenses;
	}
	public void setG729_Licenses(String g729Licenses) {
		this.g729Licenses = g729Licenses;
	}

	public void setThemepackUpdateTime(String themepackUpdateTime) {
		this.themepackUpdateTime = themepackUpdateTime;
	}

	public String getRemotePort() {
		return remotePort;
	}
	public void setRemotePort(String remotePort) {
		this.remotePort = remotePort;
	}

}
