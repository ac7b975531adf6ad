/*
 * Pairs a numeric Code with a Message string.
 */
package com.renlefen.wesnap.apiobject;

public class Status {
	public int Code;
	public String Message;
}
