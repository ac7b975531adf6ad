/*
 * Address parts with lat, lng and distance as doubles, which default to 0.
 */
package com.renlefen.wesnap.apiobject;

public class Location {
	public String address;
	public double lat;
	public double lng;
	public double distance;
	public String postalCode;
	public String cc;
	public String city;
	public String state;
	public String country;
}
