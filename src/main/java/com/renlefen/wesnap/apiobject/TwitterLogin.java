/*
 * Carries a Twitter secret key, access key and Twitter id.
 */
package com.renlefen.wesnap.apiobject;

public class TwitterLogin {
	public String TwitterSecretKey;
	public String TwitterAccessKey;
	public String TwitterId;
}
