/*
 * Targets one groupId with auth and a GroupMember set to add.
 */
package com.renlefen.wesnap.apiobject;

public class GroupMemberInvitationForm {
	public long groupId;
	public String auth;
	public GroupMember add;
}
