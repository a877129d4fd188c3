package com.welmevik.dialer;

/**
 * One DralaLin contact: the phone contact's id, name, number and label, and the SIP id of its
 * DralaLin row.
 */
public class ContactModel {
	/**
	 * The phone contact's id, kept as text.
	 */
	private String contactid;
	private String name;
	private String number;
	private String numbertype;
	/**
	 * The label row's number with separators removed; number and numbertype may come from another
	 * of the contact's rows.
	 */
	private String sipid;

	public String getcontactid() {
		return contactid;
	}
	public void setcontactid(String contactid) {
		this.contactid = contactid;
	}

	public String getname() {
		return name;
	}
	public void setname(String name) {
		this.name = name;
	}

	public String getnumber() {
		return number;
	}
	public void setnumber(String number) {
		this.number = number;
	}

	public String getnumbertype() {
		return numbertype;
	}
	public void setnumbertype(String numbertype) {
		this.numbertype = numbertype;
	}

	public String getsipid() {
		return sipid;
	}
	public void setsipid(String sipid) {
		this.sipid = sipid;
	}
}
