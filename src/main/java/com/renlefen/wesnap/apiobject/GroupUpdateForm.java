/*
 * Carries a groupId with name, imageURL and auth values.
 */
package com.renlefen.wesnap.apiobject;

public class GroupUpdateForm {
	public long groupId;
	public String name;
	public String imageURL;
	public String auth;
}
