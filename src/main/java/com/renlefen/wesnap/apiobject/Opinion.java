/*
 * Holds a respond value, with SUPPORT 1, NEUTRAL 0 and NONSENSE 2, plus the User, snapId and auth.
 */
package com.renlefen.wesnap.apiobject;

public class Opinion {

	public final static int RESULT_FAIL  = 1;
	public final static int RESULT_LOGIN = 2;

	/**
	 * Result codes here are 0 OK, 1 fail and 2 login.
	 */
	public final static int RESULT_OK = 0;

	public final static int SUPPORT = 1;
	public final static int NEUTRAL = 0;
	public final static int NONSENSE = 2;


	public int respond;
	public User User;
	public long   snapId;
	public String auth;
	
	
}
