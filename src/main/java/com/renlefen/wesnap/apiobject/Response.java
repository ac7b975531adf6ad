/*
 * Holds the Venue list nested inside a Foursquare object.
 */
package com.renlefen.wesnap.apiobject;

import java.util.List;

public class Response {
	public List<Venue> venues;
}
