/*
 * Two member lists: fb holds Long ids and ws holds strings.
 */
package com.renlefen.wesnap.apiobject;

import java.util.List;

public class GroupMember {
	public List<Long> fb;
	public List<String> ws;
}
