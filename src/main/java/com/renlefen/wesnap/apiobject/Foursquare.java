/*
 * Serializable wrapper whose response field holds a list of Venue objects.
 */
package com.renlefen.wesnap.apiobject;

import java.io.Serializable;

public class Foursquare implements Serializable {

	private static final long serialVersionUID = 888L;

	public Response response;
}
