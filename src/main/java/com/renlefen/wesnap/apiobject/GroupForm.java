/*
 * Data for a group: name, image, member count and members to add.
 */
package com.renlefen.wesnap.apiobject;

public class GroupForm {
	public String name;
	public String auth;
	public int memberCount;
	public String imageURL;
	public GroupMember add;
}
