/*
 * Lets code read the frame position and read or change an activity's current mood id and title.
 */
package com.renlefen.wesnap.Interface;

public interface FilterActivity {
	public int getFramePosition();
	public int getCurrentMoodId();
	public void setCurrentMoodId(int moodId);
	public String getCurrentTitle();
	public void setCurrentTitle(String newTitle);
}
