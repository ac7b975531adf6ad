package com.facebook.model;

/** Stand-in for the Facebook SDK 3.x GraphObject; an array property is a JSONArray. */
public interface GraphObject {
	Object getProperty(String propertyName);
}
