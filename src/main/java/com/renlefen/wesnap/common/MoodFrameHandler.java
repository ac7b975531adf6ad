/*
 * Translates between mood and frame ids and the drawables, layouts, radio positions and pager
 * pages that show them. Mood ids map to icon drawables, and a subset of twelve moods maps both
 * ways to positions in a RadioGroup, so getSelectedMoodId and checkMoodRadioByMoodId are inverses
 * for those ids. Frame ids map to layouts and to list indices with one shared numbering, and a
 * pager page maps to a frame id. Every lookup falls back to a fixed default for ids it does not
 * list instead of failing.
 */
package com.renlefen.wesnap.common;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renlefen.wesnap.R;

public class MoodFrameHandler {

	/**
	 * Maps a mood id to its white icon drawable; ids without a case, such as 0, 6 or anything
	 * above 21, fall back to the happy icon assigned on the method's first line.
	 */
	public static int getMoodResIdByMoodId(int moodId) {
		int resId = R.drawable.ico_01_happy_w;
		switch (moodId) {
		case 1:
			resId = R.drawable.ico_01_happy_w;
			break;
		case 2:
			resId = R.drawable.ico_02_angry_w;
			break;
		case 3:
			resId = R.drawable.ico_03_bored_w;
			break;
		case 4:
			resId = R.drawable.ico_04_wink_w;
			break;
		case 5:
			resId = R.drawable.ico_05_sad_w;
			break;
		case 7:
			resId = R.drawable.ico_07_satisfy_w;
			break;
		case 8:
			resId = R.drawable.ico_08_sick_w;
			break;
		case 9:
			resId = R.drawable.ico_09_cool_w;
			break;
		case 10:
			resId = R.drawable.ico_10_yawn_w;
			break;
		case 11:
			resId = R.drawable.ico_11_cry_w;
			break;
		case 12:
			resId = R.drawable.ico_12_ops_w;
			break;
		case 13:
			resId = R.drawable.ico_13_surprise_w;
			break;
		case 14:
			resId = R.drawable.ico_14_admire_w;
			break;
		case 15:
			resId = R.drawable.ico_15_love_w;
			break;
		case 16:
			resId = R.drawable.ico_16_annoying_w;
			break;
		case 17:
			resId = R.drawable.ico_17_hmm_w;
			break;
		case 18:
			resId = R.drawable.ico_18_hate_w;
			break;
		case 19:
			resId = R.drawable.ico_19_kiss_w;
			break;
		case 20:
			resId = R.drawable.ico_20_fashion_w;
			break;
		case 21:
			resId = R.drawable.ico_21_baby_w;
			break;
		}
		return resId;
	}
	
	/**
	 * Takes the given view's position when one is passed, otherwise the position of the group's
	 * checked button. Twelve positions map to a subset of mood ids, e.g. position 3 gives mood 7
	 * and position 11 gives mood 21; any other position, including -1 when the view is not a
	 * child, yields mood 1.
	 */
	public static int getSelectedMoodId(View vMoodRadio, RadioGroup rgMoods) {
		int selectedIndex = 0;
		if (vMoodRadio != null) {
			selectedIndex = rgMoods.indexOfChild(vMoodRadio);
		} else {
			selectedIndex = rgMoods.indexOfChild(rgMoods.findViewById(rgMoods.getCheckedRadioButtonId()));
		}
		
		System.out.println("selected index is " + selectedIndex);
		int moodId = 1;
		switch (selectedIndex) {
		case 0:
			moodId = 1;
			break;
		case 1:
			moodId = 2;
			break;
		case 2:
			moodId = 4;
			break;
		case 3:
			moodId = 7;
			break;
		case 4:
			moodId = 9;
			break;
		case 5:
			moodId = 14;
			break;
		case 6:
			moodId = 15;
			break;
		case 7:
			moodId = 17;
			break;
		case 8:
			moodId = 18;
			break;
		case 9:
			moodId = 19;
			break;
		case 10:
			moodId = 20;
			break;
		case 11:
			moodId = 21;
			break;
		}
		return moodId;
	}
	
	/**
	 * Inverse of getSelectedMoodId: checks the radio at the position whose mood matches, so mood 7
	 * checks child 3, and ids with no radio check child 0. The group's first twelve children must
	 * be RadioButtons, or the cast fails.
	 */
	public static void checkMoodRadioByMoodId(RadioGroup rgMoods, int moodId) {
		switch (moodId) {
		case 1:
			((RadioButton) rgMoods.getChildAt(0)).setChecked(true);
			break;
		case 2:
			((RadioButton) rgMoods.getChildAt(1)).setChecked(true);
			break;
		case 4:
			((RadioButton) rgMoods.getChildAt(2)).setChecked(true);
			break;
		case 7:
			((RadioButton) rgMoods.getChildAt(3)).setChecked(true);
			break;
		case 9:
			((RadioButton) rgMoods.getChildAt(4)).setChecked(true);
			break;
		case 14:
			((RadioButton) rgMoods.getChildAt(5)).setChecked(true);
			break;
		case 15:
			((RadioButton) rgMoods.getChildAt(6)).setChecked(true);
			break;
		case 17:
			((RadioButton) rgMoods.getChildAt(7)).setChecked(true);
			break;
		case 18:
			((RadioButton) rgMoods.getChildAt(8)).setChecked(true);
			break;
		case 19:
			((RadioButton) rgMoods.getChildAt(9)).setChecked(true);
			break;
		case 20:
			((RadioButton) rgMoods.getChildAt(10)).setChecked(true);
			break;
		case 21:
			((RadioButton) rgMoods.getChildAt(11)).setChecked(true);
			break;
		default:
			((RadioButton) rgMoods.getChildAt(0)).setChecked(true);
			break;
		}
	}
	
	/**
	 * Ids 1 to 5 use the layout of the same number, while from 7 on the layout number is one less
	 * than the id, e.g. frame 10 gives fr_emo_09_t and frame 32 gives fr_emo_31_t; unknown ids,
	 * including 6, give fr_emo_01_t.
	 */
	public static int getTFrameLayoutIdByFrameId(int frameId) {
		int frameLayoutId = R.layout.fr_emo_01_t;
		switch (frameId) {
		case 1:
			frameLayoutId = R.layout.fr_emo_01_t;
			break;
		case 2:
			frameLayoutId = R.layout.fr_emo_02_t;
			break;
		case 3:
			frameLayoutId = R.layout.fr_emo_03_t;
			break;
		case 4:
			frameLayoutId = R.layout.fr_emo_04_t;
			break;
		case 5:
			frameLayoutId = R.layout.fr_emo_05_t;
			break;
		case 7:
			frameLayoutId = R.layout.fr_emo_06_t;
			break;
		case 8:
			frameLayoutId = R.layout.fr_emo_07_t;
			break;
		case 9:
			frameLayoutId = R.layout.fr_emo_08_t;
			break;
		case 10:
			frameLayoutId = R.layout.fr_emo_09_t;
			break;
		case 11:
			frameLayoutId = R.layout.fr_emo_10_t;
			break;
		case 12:
			frameLayoutId = R.layout.fr_emo_11_t;
			break;
		case 13:
			frameLayoutId = R.layout.fr_emo_12_t;
			break;
		case 14:
			frameLayoutId = R.layout.fr_emo_13_t;
			break;
		case 15:
			frameLayoutId = R.layout.fr_emo_14_t;
			break;
		case 16:
			frameLayoutId = R.layout.fr_emo_15_t;
			break;
		case 17:
			frameLayoutId = R.layout.fr_emo_16_t;
			break;
		case 18:
			frameLayoutId = R.layout.fr_emo_17_t;
			break;
		case 19:
			frameLayoutId = R.layout.fr_emo_18_t;
			break;
		case 20:
			frameLayoutId = R.layout.fr_emo_19_t;
			break;
		case 21:
			frameLayoutId = R.layout.fr_emo_20_t;
			break;
		case 22:
			frameLayoutId = R.layout.fr_emo_21_t;
			break;
		case 23:
			frameLayoutId = R.layout.fr_emo_22_t;
			break;
		case 24:
			frameLayoutId = R.layout.fr_emo_23_t;
			break;
		case 25:
			frameLayoutId = R.layout.fr_emo_24_t;
			break;
		case 26:
			frameLayoutId = R.layout.fr_emo_25_t;
			break;
		case 27:
			frameLayoutId = R.layout.fr_emo_26_t;
			break;
		case 28:
			frameLayoutId = R.layout.fr_emo_27_t;
			break;
		case 29:
			frameLayoutId = R.layout.fr_emo_28_t;
			break;
		case 30:
			frameLayoutId = R.layout.fr_emo_29_t;
			break;
		case 31:
			frameLayoutId = R.layout.fr_emo_30_t;
			break;
		case 32:
			frameLayoutId = R.layout.fr_emo_31_t;
			break;
			
		}
		return frameLayoutId;
	}
	
	/**
	 * Follows the same numbering as getTFrameLayoutIdByFrameId: the index is the id minus 1 up to
	 * 5 and the id minus 2 from 7 on, so frame 25 gives 23; unknown ids give 0.
	 */
	public static int getFrameIndexByFrameId(int frameId) {
		int frameIndex = 0;
		switch (frameId) {
		case 1:
			frameIndex = 0;
			break;
		case 2:
			frameIndex = 1;
			break;
		case 3:
			frameIndex = 2;
			break;
		case 4:
			frameIndex = 3;
			break;
		case 5:
			frameIndex = 4;
			break;
		case 7:
			frameIndex = 5;
			break;
		case 8:
			frameIndex = 6;
			break;
		case 9:
			frameIndex = 7;
			break;
		case 10:
			frameIndex = 8;
			break;
		case 11:
			frameIndex = 9;
			break;
		case 12:
			frameIndex = 10;
			break;
		case 13:
			frameIndex = 11;
			break;
		case 14:
			frameIndex = 12;
			break;
		case 15:
			frameIndex = 13;
			break;
		case 16:
			frameIndex = 14;
			break;
		case 17:
			frameIndex = 15;
			break;
		case 18:
			frameIndex = 16;
			break;
		case 19:
			frameIndex = 17;
			break;
		case 20:
			frameIndex = 18;
			break;
		case 21:
			frameIndex = 19;
			break;
		case 22:
			frameIndex = 20;
			break;
		case 23:
			frameIndex = 21;
			break;
		case 24:
			frameIndex = 22;
			break;
		case 25:
			frameIndex = 23;
			break;
		case 26:
			frameIndex = 24;
			break;
		case 27:
			frameIndex = 25;
			break;
		case 28:
			frameIndex = 26;
			break;
		case 29:
			frameIndex = 27;
			break;
		case 30:
			frameIndex = 28;
			break;
		case 31:
			frameIndex = 29;
			break;
		case 32:
			frameIndex = 30;
			break;
			
		}
		return frameIndex;
	}
	
	/**
	 * Frame id is page plus 25, so page 0 is frame 25 and page 7 is frame 32; other pages give 0,
	 * which the two lookups above treat as unknown. This page number is not the index from
	 * getFrameIndexByFrameId, which is 23 for frame 25.
	 */
	public static int getSelectedFrameId(ViewPager vpTFrames) {
		int selectedIndex = vpTFrames.getCurrentItem();
		int frameId = 0;
		switch (selectedIndex) {
		case 0:
			frameId = 25;
			break;
		case 1:
			frameId = 26;
			break;
		case 2:
			frameId = 27;
			break;
		case 3:
			frameId = 28;
			break;
		case 4:
			frameId = 29;
			break;
		case 5:
			frameId = 30;
			break;
		case 6:
			frameId = 31;
			break;
		case 7:
			frameId = 32;
			break;
		}
		return frameId;
	}
}
