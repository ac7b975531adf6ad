/*
 * Group comment entry whose ids and timestamp are boxed Longs that can be null.
 */
package com.renlefen.wesnap.apiobject;

public class HomeGridGroupComment {
	public Long UID;
	public String username;
	public String name;
	public String msg;
	public Long timestamp;
	public Long ID;
	public Long groupID;
}
