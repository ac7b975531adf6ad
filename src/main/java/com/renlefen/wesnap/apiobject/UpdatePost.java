/*
 * Serializable; SnapId selects the post, and Title, MoodId, FrameId and LocationName carry the
 * values sent with auth.
 */
package com.renlefen.wesnap.apiobject;

import java.io.Serializable;

public class UpdatePost implements Serializable {

	private static final long serialVersionUID = 888L;
	public long SnapId;
	public String Title;
	public int MoodId;
	public int FrameId;
	public String LocationName;
	public String auth;
	
}
