/*
 * Holds a photo url with its height, width and an is_silhouette flag.
 */
package com.renlefen.wesnap.apiobject;

public class FacebookGraphPhotoData {
	public String url;
	public int height;
	public int width;
	public boolean is_silhouette;
}
