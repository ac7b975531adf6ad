/*
 * Flat event record with TypeId, title, message and timestamp. It also holds the followee, snap,
 * comment and group ids it points to. isRead defaults to false.
 */
package com.renlefen.wesnap.apiobject;

public class FollowRequest {
	public long ID;
	public int TypeId;

	public String Title;
	public String Message;
	public long   Timestamp;
	public String ActionUsername;
	public String ExtraMessage;
	public long   FolloweeId;
	public long   SnapId;
	public long   CommentId;
	public long   GroupId;
	public String GroupName;
	public boolean isRead;
	public String  TargetUsername;
}
