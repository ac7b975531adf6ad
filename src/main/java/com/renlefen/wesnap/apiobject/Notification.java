/*
 * Notification record with type, text, the acting user's name and image, and image URLs. It also
 * holds the ids of the related followee, snap, comment and group, plus the group's current and
 * previous names.
 */
package com.renlefen.wesnap.apiobject;

public class Notification {
	public long ID;
	public int TypeId;

	public String Title;
	public String Message;
	public long Timestamp;
	public String ActionUserImageURL;
	public String ActionUsername;
	public String ActionName;
	public String ExtraMessage;
	public long   FolloweeId;
	public String SnapImageURL;
	public long SnapId;
	public long CommentId;
	public long GroupId;
	public String GroupName;
	public String GroupNamePrev;
	public String GroupImageURL;
	public boolean isRead;
	public String TargetUsername;
	/**
	 * Every new instance starts as not a follow request until this is set.
	 */
	public boolean isFollowRequest = false;
}
