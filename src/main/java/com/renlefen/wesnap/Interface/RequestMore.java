/*
 * Single callback that adapters call to ask their owner to load more items.
 */
package com.renlefen.wesnap.Interface;

public interface RequestMore {
	
	public void requestMore();
}
