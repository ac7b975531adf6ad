/*
 * Adds fbId, a separate field from the inherited FbId, because Java names are case-sensitive.
 */
package com.renlefen.wesnap.apiobject;

public class WeSnapFriend extends User{

	private static final long serialVersionUID = 888L;
 
	public String fbId;
}
