/*
 * Serializable bean of contact details: name, contact type, phone, address, email and website
 * strings, each with a getter and setter, none checked or required.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;

public class DatasetPointOfContact implements Serializable {
	
	/**
	 * Fixed, so edits to the class do not by themselves change the version Java serialization
	 * checks when reading.
	 */
	private static final long serialVersionUID = 1L;

	private String contactName;
	
	private String contactType;
	
	private String phone;
	
	private String address;
	
	private String emailAddress;
	
	private String website;
	
	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

}
