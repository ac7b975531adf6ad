/*
 * Serializable friend entry.
 */
package com.renlefen.wesnap.apiobject;

import java.io.Serializable;

public class UserFriendModel implements Serializable {

	private static final long serialVersionUID = 888L;

	public boolean FriendStatus;
	public boolean isFollowing;
	public long    Timestamp;
	/**
	 * fbId is a long here, unlike the String FbId in User.
	 */
	public long   fbId;
	public String Username;
	public String Name;
	public String ProfilePictureURL;
	/**
	 * isChecked starts false, so entries begin unselected.
	 */
	public boolean isChecked;
	public boolean isFriend;
	 
}
