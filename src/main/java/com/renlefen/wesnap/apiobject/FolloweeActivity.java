/*
 * Activity entry whose TypeId and Count come with text fields and the related Snap.
 */
package com.renlefen.wesnap.apiobject;

public class FolloweeActivity {
	public int    TypeId;
	public String Title;
	public String Message;
	public long   Timestamp;
	public String ExtraMessage;
	public String ActionUsername;
	public int    Count;
	public Snap   Snap;

}
