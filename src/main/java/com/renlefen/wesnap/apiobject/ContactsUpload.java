/*
 * Sends lists of usernames and fb ids together with auth and username.
 */
package com.renlefen.wesnap.apiobject;

import java.util.List;

public class ContactsUpload {
	public String auth;
	public String username;
	public List<String> usernames;
	public List<Long>   fb;
}
