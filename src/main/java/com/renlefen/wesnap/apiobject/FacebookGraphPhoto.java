/*
 * Wraps a single FacebookGraphPhotoData object under its data field.
 */
package com.renlefen.wesnap.apiobject;

public class FacebookGraphPhoto {
	public FacebookGraphPhotoData data;
}
