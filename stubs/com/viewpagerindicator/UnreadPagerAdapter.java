package com.viewpagerindicator;

import android.graphics.Bitmap;

/** Stand-in for the UnreadPagerAdapter of a modified ViewPagerIndicator: unread badges per page. */
public interface UnreadPagerAdapter {
	Bitmap getUnreadImage(int unreadCount);

	int getUnreadCount(int position);
}
