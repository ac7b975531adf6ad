/*
 * Serializable group summary whose GroupId also encodes its kind. Long.MAX_VALUE means isPublic,
 * Long.MAX_VALUE - 1 means isFollow, and any other id is an ordinary group.
 */
package com.renlefen.wesnap.apiobject;

import java.io.Serializable;
import java.util.ArrayList;

public class Group implements Serializable {

	private static final long serialVersionUID = 888L;

	public int  unreadCount;
	public int  SnapCount;
	public Long GroupId;
	public Long Timestamp;
	public String Name;
	public String ImageURL;

	public boolean isFacebookGroup;
	public boolean needUpdate;
	
	public boolean favourite;
	public boolean isChecked;
	
	public ArrayList<HomeGridGroupComment> GroupComment;
	
	/**
	 * GroupId is unboxed for this comparison, so it must not be null here or in the two methods
	 * below.
	 */
	public boolean isPublic(){
		return GroupId == Long.MAX_VALUE;
	}
	
	public boolean isFollow(){
		return GroupId == Long.MAX_VALUE -1 ;
	}
	
	/**
	 * True for every id but the two reserved ones; for example, 42 gives true and Long.MAX_VALUE
	 * gives false.
	 */
	public boolean isGroup(){
		return !isFollow() && !isPublic();
	}
}
