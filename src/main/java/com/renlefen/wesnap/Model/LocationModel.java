package com.renlefen.wesnap.Model;

import java.io.Serializable;

/**
 * Serializable place picked for a snap; the name becomes the snap's LocationName.
 */
public class LocationModel implements Serializable {

	private static final long serialVersionUID = 888L;

	private String Name;

	public LocationModel(String name) {
		super();
		this.Name = name;
	}

	public String getName() {
		return Name;
	}

}
