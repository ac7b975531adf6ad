/*
 * Serializable friend entry with names, image and join state.
 */
package com.renlefen.wesnap.apiobject;

import java.io.Serializable;

public class FacebookFriend implements Serializable {

	private static final long serialVersionUID = 888L;
	public int friendshipStatus;
	public String username;
	public String imageURL;
	public String fbId;
	public String fbName;
	/**
	 * hasJoined is a boxed Boolean, so it stays null when unset.
	 */
	public Boolean hasJoined;
	public String name;
	public boolean isFriend;
	/**
	 * Entries start unselected.
	 */
	public boolean isChecked =false;
}
