/*
 * Uses the same respond values as Opinion, but its result codes differ.
 */
package com.renlefen.wesnap.apiobject;

public class Popularity {

	/**
	 * RESULT_OK is 1 and RESULT_FAIL 2 here, whereas Opinion uses 0 and 1, so the two sets are not
	 * interchangeable.
	 */
	public final static int RESULT_FAIL = 2;
	public final static int RESULT_OK = 1;

	public final static int SUPPORT = 1;
	public final static int NEUTRAL = 0;
	public final static int NONSENSE = 2;


	public int respond; 
	public User User;
	public long Timestamp;
	
}
