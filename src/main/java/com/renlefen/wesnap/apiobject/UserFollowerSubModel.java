/*
 * Serializable follower entry with timestamp, names, picture and an isFollowing flag.
 */
package com.renlefen.wesnap.apiobject;

import java.io.Serializable;

public class UserFollowerSubModel implements Serializable {

	private static final long serialVersionUID = 888L;

	public long Timestamp;
	public String Username;
	public String Name;
	
	public String ProfilePictureURL;
	public boolean isFollowing;
}
