/*
 * The four tour pages (PlainFragment 0 to 3) in a swipeable pager with a dot indicator.
 */
package com.renlefen.wesnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

public class TakeTour extends SherlockFragmentActivityController {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_tour);

		ViewPager vpTour = (ViewPager) findViewById(R.id.vpTour);
		// FragmentPagerAdapter calls getItem only the first time a page is needed, then reuses
		// that fragment through the support fragment manager.
		vpTour.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// getCount limits positions to 0 to 3, so PlainFragment.newInstance only ever
				// receives those values.
				return PlainFragment.newInstance(position);
			}

			@Override
			public int getCount() {
				return 4;
			}
		});
		((CirclePageIndicator) findViewById(R.id.pagerIndicator)).setViewPager(vpTour);
	}
}
