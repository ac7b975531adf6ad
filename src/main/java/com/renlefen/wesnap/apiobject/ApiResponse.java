/*
 * Serializable holder for any mix of payloads: a Status, single user, snap and group objects, and
 * lists of groups, snaps, users, comments, popularity entries, notifications and Facebook friends.
 * Every field is an object type, so anything left unset stays null.
 */
package com.renlefen.wesnap.apiobject;

import java.io.Serializable;
import java.util.ArrayList;

public class ApiResponse implements Serializable {

	private static final long serialVersionUID = 888L;

	public Boolean hasMore;
	
	public Long groupId;
	public Long commentId;
	
	public Status Status;
	public UserDetail UserDetail;
	public User user;

	public Snap snap;

	public GroupDetail GroupDetails;

	public ArrayList<Group> GroupList;
	public ArrayList<Snap>  snaps;
	public ArrayList<UserFriendModel>  users;
	public ArrayList<Snap>  activities;
	public ArrayList<Comment> CommentList;
	public ArrayList<Popularity> PopularityList;
	public ArrayList<Notification> NotificationList;
	public ArrayList<FacebookFriend> FriendList;
	
}
