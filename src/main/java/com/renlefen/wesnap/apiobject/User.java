/*
 * Serializable user record whose ID is a String. WeSnapFriend extends it.
 */
package com.renlefen.wesnap.apiobject;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 888L;
	public String Name;
	public String ID;
	public String Username;
	public String Email;
	public String ProfilePictureURL;
	public String Location;
	public String Link;
	public String Bio;
	public String FbId;
	/**
	 * Defaults to false when not set.
	 */
	public boolean isPrivate;
	public String AuthKey;
	
}
