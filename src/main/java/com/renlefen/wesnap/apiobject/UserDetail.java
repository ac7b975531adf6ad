/*
 * Serializable profile summary with snap, friend, notification and friend-request counts and
 * friendship status. Its serialVersionUID differs from the 888 the other classes use.
 */
package com.renlefen.wesnap.apiobject;

import java.io.Serializable;

public class UserDetail implements Serializable {

	private static final long serialVersionUID = 819090851700975371L;
	public String username;
	public String name;
	public String profilePictureURL;
	public int snapCount;
	public int friendCount;
	public int notificationCount;
	public int friendRequestCount;
	public String bio;
	public String location;
	public String link;
	public int friendshipStatus;
	public boolean isFriend;
}
