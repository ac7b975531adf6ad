/*
 * Pages eight frame layouts for a filter screen. Each frame has a mood image and a title field,
 * and the adapter keeps them in step with the mood and title held by the FilterActivity.
 * instantiateItem inflates a frame, stores its image and field in arrays indexed by position, and
 * registers the adapter as the field's text watcher. Typing in any frame writes the title back to
 * the FilterActivity. updateTexts and setActiveEditText push that title and the visibility state
 * to frames as the user swipes, and destroyItem empties the field slot.
 */
package com.renlefen.wesnap.Adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.renlefen.wesnap.Interface.FilterActivity;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.widget.AutoResizeEditText;

public class FilterImageAdapter extends PagerAdapter implements TextWatcher {

	private SherlockActivity activity;
	private FilterActivity filterActivity;

	/**
	 * Sets both the array sizes and getCount, so positions run from 0 to 7.
	 */
	private int amountOfFrames = 8;

	/**
	 * Each slot is null until its page is instantiated, and after destroyItem. Every loop below
	 * skips null slots.
	 */
	private AutoResizeEditText[] titleEditTexts = new AutoResizeEditText[amountOfFrames];
	private ImageView[] ivMoods = new ImageView[amountOfFrames];

	public FilterImageAdapter(SherlockActivity activity,
			FilterActivity filterActivity) {
		super();
		this.activity = activity;
		this.filterActivity = filterActivity;
	}

	@Override
	public int getCount() {
		return amountOfFrames;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned by instantiateItem is the page view itself, so identity comparison
		// is enough.
		return view == (View) object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		View view = null;

		LayoutInflater inflator = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Positions 0 to 7 map in order to fr_emo_24 through fr_emo_31. The default is reached
		// only for a position outside that range.
		switch (position) {
		case 0:
			view = inflator.inflate(R.layout.fr_emo_24, null);
			break;
		case 1:
			view = inflator.inflate(R.layout.fr_emo_25, null);
			break;
		case 2:
			view = inflator.inflate(R.layout.fr_emo_26, null);
			break;
		case 3:
			view = inflator.inflate(R.layout.fr_emo_27, null);
			break;
		case 4:
			view = inflator.inflate(R.layout.fr_emo_28, null);
			break;
		case 5:
			view = inflator.inflate(R.layout.fr_emo_29, null);
			break;
		case 6:
			view = inflator.inflate(R.layout.fr_emo_30, null);
			break;
		case 7:
			view = inflator.inflate(R.layout.fr_emo_31, null);
			break;
		default:
			view = inflator.inflate(R.layout.fr_emo_01, null);
			break;
		}

		ImageView ivMood = (ImageView) view.findViewById(R.id.ivMood);
		// The image is stored before updateMood runs, because updateMood looks the view up from
		// the array and does nothing for a null slot.
		ivMoods[position] = ivMood;
		updateMood(position);

		final AutoResizeEditText titleEditText = (AutoResizeEditText) view
				.findViewById(R.id.complaint_title);
		titleEditText.setHorizontallyScrolling(false);
		titleEditText.setMaxLines(Integer.MAX_VALUE);
		// The title is capped at 30 characters. Unlimited lines with horizontal scrolling turned
		// off make long titles wrap instead of scroll.
		titleEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				30) });
		titleEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Removing before adding keeps this adapter registered on the field only once.
		titleEditText.removeTextChangedListener(this);
		titleEditText.addTextChangedListener(this);
		titleEditTexts[position] = titleEditText;

		// Only the frame at the activity's current frame position is marked visible;
		// setActiveEditText updates this after a swipe.
		if (position == filterActivity.getFramePosition()) {
			titleEditText.setVisibleOnPager(true);
		} else {
			titleEditText.setVisibleOnPager(false);
		}

		// The stored title goes only into the current frame, and only when it is not null.
		if (filterActivity.getCurrentTitle() != null
				&& position == filterActivity.getFramePosition()) {
			titleEditText.setText(filterActivity.getCurrentTitle());
		}

		((ViewPager) container).addView(view);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		// Only the field slot is cleared; ivMoods keeps the image reference for this position.
		titleEditTexts[position] = null;

		((ViewPager) container).removeView((View) object);
	}

	public void relayoutEditTexts() {
		for (AutoResizeEditText et : titleEditTexts) {
			if (et != null) {
				et.resetTextSize();
			}
		}
	}

	/**
	 * Maps the activity's mood id to a white icon. Ids without a case, such as 6 or anything above
	 * 21, show the happy icon. Nothing happens while the frame's image slot is null.
	 */
	public void updateMood(int frame) {
		System.out.println("Position is " + frame);
		System.out.println("getCurrentMoodId is "
				+ filterActivity.getCurrentMoodId());

		ImageView thisIvMood = ivMoods[frame];
		if (thisIvMood != null) {
			switch (filterActivity.getCurrentMoodId()) {
			case 1:
				thisIvMood.setImageResource(R.drawable.ico_01_happy_w);
				break;
			case 2:
				thisIvMood.setImageResource(R.drawable.ico_02_angry_w);
				break;
			case 3:
				thisIvMood.setImageResource(R.drawable.ico_03_bored_w);
				break;
			case 4:
				thisIvMood.setImageResource(R.drawable.ico_04_wink_w);
				break;
			case 5:
				thisIvMood.setImageResource(R.drawable.ico_05_sad_w);
				break;
			case 7:
				thisIvMood.setImageResource(R.drawable.ico_07_satisfy_w);
				break;
			case 8:
				thisIvMood.setImageResource(R.drawable.ico_08_sick_w);
				break;
			case 9:
				thisIvMood.setImageResource(R.drawable.ico_09_cool_w);
				break;
			case 10:
				thisIvMood.setImageResource(R.drawable.ico_10_yawn_w);
				break;
			case 11:
				thisIvMood.setImageResource(R.drawable.ico_11_cry_w);
				break;
			case 12:
				thisIvMood.setImageResource(R.drawable.ico_12_ops_w);
				break;
			case 13:
				thisIvMood.setImageResource(R.drawable.ico_13_surprise_w);
				break;
			case 14:
				thisIvMood.setImageResource(R.drawable.ico_14_admire_w);
				break;
			case 15:
				thisIvMood.setImageResource(R.drawable.ico_15_love_w);
				break;
			case 16:
				thisIvMood.setImageResource(R.drawable.ico_16_annoying_w);
				break;
			case 17:
				thisIvMood.setImageResource(R.drawable.ico_17_hmm_w);
				break;
			case 18:
				thisIvMood.setImageResource(R.drawable.ico_18_hate_w);
				break;
			case 19:
				thisIvMood.setImageResource(R.drawable.ico_19_kiss_w);
				break;
			case 20:
				thisIvMood.setImageResource(R.drawable.ico_20_fashion_w);
				break;
			case 21:
				thisIvMood.setImageResource(R.drawable.ico_21_baby_w);
				break;
			default:
				thisIvMood.setImageResource(R.drawable.ico_01_happy_w);
				break;
			}
		}
	}

	/**
	 * The title is set only when the field's text differs. Setting it fires afterTextChanged,
	 * which writes the same value back, so the check stops repeated writes. Example: type in frame
	 * 3, swipe, call updateTexts(4), and frame 4 receives the text.
	 */
	public void updateTexts(int newPosition) {

		final AutoResizeEditText et = titleEditTexts[newPosition];

		if (et != null
				&& !et.getText().toString()
						.equals(filterActivity.getCurrentTitle())) {

			// runOnUiThread runs at once when the caller is already on the UI thread and posts
			// otherwise.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					et.setText(filterActivity.getCurrentTitle());
				}
			});
		}
	}

	public void setActiveEditText(int newPosition) {

		for (int i = 0; i < getCount(); i++) {
			AutoResizeEditText et = titleEditTexts[i];
			if (et != null) {
				if (i == newPosition) {
					et.setVisibleOnPager(true);
				} else {
					et.setVisibleOnPager(false);
				}
			}
		}
	}

	/**
	 * Hides the soft keyboard from the window of each live title field.
	 */
	public void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		for (EditText et : titleEditTexts) {
			if (et != null) {
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
		}
	}

	public void clearCursors() {
		for (EditText et : titleEditTexts) {
			if (et != null) {
				et.setCursorVisible(false);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Any instantiated field can change the title. A null current title turns write-back off
	 * entirely, so a title must already be set (even empty) for typing to be saved. The menu is
	 * then invalidated so it is rebuilt with the new title.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (filterActivity.getCurrentTitle() != null) {
			filterActivity.setCurrentTitle(s.toString());
			activity.supportInvalidateOptionsMenu();
		}
	}

}
