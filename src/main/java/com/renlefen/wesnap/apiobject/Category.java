/*
 * One entry of a Venue's categories, pairing an Icon with a primary flag.
 */
package com.renlefen.wesnap.apiobject;

public class Category {
	public boolean primary;
	public Icon icon;
}
