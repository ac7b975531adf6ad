/*
 * Serializable comment with text, author User, timestamp, auth and like state. ID and commentId
 * are kept as separate long fields.
 */
package com.renlefen.wesnap.apiobject;

import java.io.Serializable;

public class Comment implements Serializable {

	private static final long serialVersionUID = 888L;

	public String msg;

	public long ID;
	public long commentId;
	public long timestamp;
	public User User;
	public String auth;

	public boolean isLiked;
	public int     likeCount;
}
