package com.facebook.model;

/** Stand-in for the Facebook SDK 3.x GraphUser. */
public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getFirstName();

	String getUsername();
}
