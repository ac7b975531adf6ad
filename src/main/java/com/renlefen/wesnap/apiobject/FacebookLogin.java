/*
 * Carries a single AccessToken string and nothing else.
 */
package com.renlefen.wesnap.apiobject;

public class FacebookLogin {
	public String AccessToken;
}
