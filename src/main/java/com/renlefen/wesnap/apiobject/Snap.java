package com.renlefen.wesnap.apiobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable post with image, text, location, mood and frame ids, support counts and tags. It
 * also holds its author User, Comments and ShareTo users.
 */
public class Snap implements Serializable {

	private static final long serialVersionUID = 888L;

	public int CountComment;

	public double lat;
	public double lng;

	
	public int  CountSupport;
	public int  CountNonsense;
	public int  Supporting;

	public boolean fb;
	public boolean tw;
	public int Weightage;
	public int MoodId;
	public int FrameId;
	public int Viewed;

	public long ID;
	public long Timestamp;
	public String ImageURL;
	public String Title;
	public String Description;
	public String LocationName;
	public String auth;
	public User User;
	public ArrayList<String> HashTags;
	public ArrayList<String> PlaceTags;
	public ArrayList<Comment> Comments;
	public ArrayList<User>    ShareTo;
	/**
	 * A boxed Integer that stays null when unset, while SnapForm's groupId is a Long.
	 */
	public Integer groupId;
	public String groupName;
	
	public List<String> SupporterImageURL;
	
	public int CountLikeComments;
}
