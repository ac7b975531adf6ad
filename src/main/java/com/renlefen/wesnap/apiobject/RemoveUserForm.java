/*
 * Names a username and a groupId, with auth.
 */
package com.renlefen.wesnap.apiobject;

public class RemoveUserForm {
	public long groupId;
	public String username;
	public String auth;
}
