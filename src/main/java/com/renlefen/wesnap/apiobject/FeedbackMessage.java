/*
 * Groups an auth string with a feedback type and message text.
 */
package com.renlefen.wesnap.apiobject;

public class FeedbackMessage {
	public String auth;
	public String type;
	public String msg;
}
