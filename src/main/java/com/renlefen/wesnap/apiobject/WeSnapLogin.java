/*
 * Holds a Username and Password pair.
 */
package com.renlefen.wesnap.apiobject;

public class WeSnapLogin {
	public String Username;
	public String Password;
}
