/*
 * Serializable holder for an organization's id, name, category and image value. The constructor
 * fills only the name and category; the id and image stay null until their setters are called.
 */
package com.renlefen.wesnap.Model;

import java.io.Serializable;

public class OrganizationModel  implements Serializable {

	/**
	 * A fixed serialVersionUID keeps stored or sent forms readable; sharing the value with
	 * EmailModel is harmless because the classes differ.
	 */
	private static final long serialVersionUID = 888L;

	private String OrganizationId;

	private String OrganizationName;

	private String OrganizationCategory;

	private String OrganizationImage;

	public OrganizationModel(String organizationName, String organizationCategory) {
		super();
		this.OrganizationName = organizationName;
		this.OrganizationCategory = organizationCategory;
	}
	
	public String getOrganizationId() {
		return OrganizationId;
	}

	/**
	 * Despite its name, this sets OrganizationId, the value getOrganizationId returns.
	 */
	public void setUserId(String organizationId) {
		this.OrganizationId = organizationId;
	}

	public String getOrganizationName() {
		return OrganizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.OrganizationName = organizationName;
	}

	public String getOrganizationImage() {
		return OrganizationImage;
	}

	public void setOrganizationImage(String organizationImage) {
		this.OrganizationImage = organizationImage;
	}

	public String getOrganizationCategory() {
		return OrganizationCategory;
	}

	public void setOrganizationCategory(String organizationCategory) {
		this.OrganizationCategory = organizationCategory;
	}

}
