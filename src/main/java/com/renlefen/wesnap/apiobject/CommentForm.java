/*
 * Carries msg, snapId and auth. The result codes are 0 OK, 1 fail and 2 login.
 */
package com.renlefen.wesnap.apiobject;

public class CommentForm {

	public static final int RESULT_FAIL  = 1;
	public static final int RESULT_LOGIN = 2;

	public static final int RESULT_OK = 0;

	public String msg;
	public long   snapId;
	public String auth;
}
