/*
 * Serializable holder for an email address with its organization's name and country and an id. The
 * constructor fills only the name and address; the id and country stay null until their setters
 * are called.
 */
package com.renlefen.wesnap.Model;

import java.io.Serializable;

public class EmailModel  implements Serializable {

	/**
	 * A fixed serialVersionUID keeps stored or sent forms readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 888L;

	private String EmailId;

	private String OrganizationName;

	private String OrganizationCountry;

	private String EmailAddress;

	public EmailModel(String organizationName, String emailAddress) {
		super();
		this.OrganizationName = organizationName;
		this.EmailAddress = emailAddress;
	}
	
	public String getEmailId() {
		return EmailId;
	}

	/**
	 * Despite its name, this sets EmailId, the value getEmailId returns.
	 */
	public void setUserId(String emailId) {
		this.EmailId = emailId;
	}

	public String getOrganizationName() {
		return OrganizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.OrganizationName = organizationName;
	}

	public String getOrganizationCountry() {
		return OrganizationCountry;
	}

	public void setOrganizationCountry(String organizationCountry) {
		this.OrganizationCountry = organizationCountry;
	}

	public String getEmailAddress() {
		return EmailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.EmailAddress = emailAddress;
	}

}
