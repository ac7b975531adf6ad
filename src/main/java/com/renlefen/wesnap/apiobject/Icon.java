/*
 * Holds a prefix and suffix string pair for an Icon.
 */
package com.renlefen.wesnap.apiobject;

public class Icon {
	public String prefix;
	public String suffix;
}
