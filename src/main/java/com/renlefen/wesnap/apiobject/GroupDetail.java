/*
 * Serializable detail of one Group with its member Users and admin User. The fully qualified names
 * refer to this package's User class.
 */
package com.renlefen.wesnap.apiobject;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupDetail implements Serializable {

	private static final long serialVersionUID = 888L;

	public Group Group;
	public ArrayList<com.renlefen.wesnap.apiobject.User> Members;
	public com.renlefen.wesnap.apiobject.User GroupAdmin;
}
