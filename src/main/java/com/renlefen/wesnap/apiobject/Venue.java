/*
 * A venue with id, name, a list of categories and a Location.
 */
package com.renlefen.wesnap.apiobject;

import java.util.List;

public class Venue {
	public String id;
	public String name;
	public List<Category> categories;
	public Location location;
}
