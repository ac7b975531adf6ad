/*
 * Fields for a post. shareTo holds strings rather than User objects.
 */
package com.renlefen.wesnap.apiobject;

import java.util.List;

public class SnapForm {
	public double lat;
	public double lng;
	public int FrameId;
	public String ImageURL;
	public String Title;
	public String Description;
	public String LocationName;
	public String auth;
	public boolean fb;
	public boolean tw;
	public int MoodId;
	public List<String> HashTags;
	public List<String> PlaceTags;
	public List<String> shareTo;
	/**
	 * These boxed flags and groupId stay null unless set, unlike the primitive fb and tw, which
	 * default to false.
	 */
	public Boolean isInbox;
	public Boolean isPrivate;
	public Boolean isOnlyMe;
	public Long groupId;
}
