package com.renlefen.wesnap.apiobject;

import java.util.List;

/**
 * Bundles auth and an id list with WeSnapFriend and FacebookFriend lists.
 */
public class Friends {
	public String auth;
	public List<Long> ids;
	public List<WeSnapFriend> weSnapFriends;
	public List<FacebookFriend> facebookFriends;
}
