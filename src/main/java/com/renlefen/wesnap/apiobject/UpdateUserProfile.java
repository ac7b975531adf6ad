/*
 * Profile fields plus device and platform details. isPrivate defaults to false if not set.
 */
package com.renlefen.wesnap.apiobject;

public class UpdateUserProfile {

	public int platformId;
	public int appVersion;
	public String deviceId;
	public String auth;
	public String name;
	public String profilePictureURL;
	public boolean isPrivate;
	public String bio;
	public String location;
	public String link;
}
