/*
 * Shows a pager of favourite groups under a title indicator and, on the first Facebook login,
 * builds local groups from the user's friend lists and inbox. The chain runs: the session opens,
 * onSessionStateChange requests "me/friendlists", the friend-list callback stores groups and
 * requests each list's members, and the last members response schedules the inbox request. The
 * inbox callback then stores its own group and schedules pagesUpdater, which prunes empty groups
 * and rebuilds the pager. Local broadcasts rebuild the pager or redraw the indicator. Page
 * selection slides the logo, with boolean flags keeping a second slide from starting while one is
 * running.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.renlefen.wesnap.Adapter.FavouriteGroupsAdapter;
import com.renlefen.wesnap.apiobject.GroupDetail;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

	/**
	 * Forwards lifecycle events to the Facebook SDK; it is created in onCreate, so every later
	 * lifecycle callback depends on onCreate having run first.
	 */
	private UiLifecycleHelper uiHelper;
	private TitlePageIndicator mIndicator;
	private ViewPager mViewPager;
	private FavouriteGroupsAdapter favGroupAdapter;
	private ImageView ivLogo;
	/**
	 * True only after the left slide has ended and the margin has been set to -48dp; showLogo and
	 * hideLogo read it to pick a direction.
	 */
	private boolean mWarnerIsAtLeft = false;
	/**
	 * Set in onAnimationStart and cleared in onAnimationEnd, so hideLogo does not restart a slide
	 * that is already running.
	 */
	private boolean mAnimatingToLeft = false;
	private boolean mAnimatingToRight = false;
	
	/**
	 * Both delayed runnables are posted to this one handler, so onDestroy can cancel them with a
	 * single call.
	 */
	private Handler handler = new Handler();
	/**
	 * Runs 5 seconds after the last inbox response; it drops groups that ended up with no members,
	 * then rebuilds the pager.
	 */
	private Runnable pagesUpdater = new Runnable() {
		@Override
		public void run() {
			List<GroupDetail> groupList = Database
					.getFacebookGroups(getActivity());
			for (GroupDetail group : groupList) {
				// A null member list is treated the same as an empty one; removal happens in the
				// database, not in the list being iterated.
				if (group.Members == null || group.Members.isEmpty()) {
					Database.removeFacebookGroupById(getActivity(),
							String.valueOf(group.Group.GroupId));
				}
			}
			// refreshPager jumps to page 0 or 2, so the current page is saved here and restored
			// afterwards.
			int currIndex = mViewPager.getCurrentItem();
			refreshPager();
			mIndicator.setCurrentItem(currIndex);
		}
	};

	/**
	 * Scheduled by the members callback, so the inbox is read only after the friend-list members
	 * have been stored.
	 */
	private Runnable mailSearcher = new Runnable() {
		@Override
		public void run() {
			getInboxRequestData();
		}
	};

	/**
	 * Builds the fragment with a one-entry argument bundle.
	 */
	public static final HomeFragment newInstance() {
		HomeFragment frag = new HomeFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("title", "title");
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = null;
		// With no container, nothing is inflated and null is returned, leaving the view fields
		// unset.
		if (container != null) {
			root = (ViewGroup) inflater.inflate(R.layout.fragment_home, null);

			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			// Screen size is written to static fields on Utility so that other code can read it.
			Utility.DEVICE_MAX_WIDTH = display.getWidth();
			Utility.DEVICE_MAX_HEIGHT = display.getHeight();

			ivLogo = (ImageView) root.findViewById(R.id.ivLogo);
			mIndicator = (TitlePageIndicator) root.findViewById(R.id.indicator);
			mViewPager = (ViewPager) root.findViewById(R.id.pager);

			// Keeps up to ten pages on each side alive, so swiping does not recreate the group
			// pages.
			mViewPager.setOffscreenPageLimit(10);
			// The pager does not restore its own position; refreshPager sets the starting page
			// instead.
			mViewPager.setSaveEnabled(false);

			ivLogo.setVisibility(View.GONE);
			refreshPager();
		}

		return root;
	}

	private BroadcastReceiver groupUpdateBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A new adapter resets the position, so the index is saved and restored around the
			// rebuild.
			int currIndex = mViewPager.getCurrentItem();
			refreshPager();
			mIndicator.setCurrentItem(currIndex);
		}
	};

	private BroadcastReceiver groupUnreadBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An unread broadcast can arrive before onCreateView has set the indicator.
			if (mIndicator != null) {
				mIndicator.invalidate();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);

		// Registered in onCreate and removed in onDestroy, so the receivers outlive any single
		// view creation.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				groupUpdateBroadcastReceiver, new IntentFilter("group_updated"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				groupUnreadBroadcastReceiver, new IntentFilter("unread_update"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregister the group update and unread receivers
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				groupUpdateBroadcastReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				groupUnreadBroadcastReceiver);

		uiHelper.onDestroy();
		// The delayed inbox request and pager refresh would run without an activity
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// For scenarios where the main activity is launched and user
		// session is not null, the session state change notification
		// may not be triggered. Trigger it if it's open/closed.
		Session session = Session.getActiveSession();
		// Only open or closed states are forwarded; other states wait for the SDK callback.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}

		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates a fresh adapter on each call, so the pages match the groups currently in the
	 * database, and rebinds the indicator and its listeners to it.
	 */
	private void refreshPager() {
		FragmentManager fm = getFragmentManager();
		favGroupAdapter = new FavouriteGroupsAdapter(getActivity(), fm);
		mViewPager.setAdapter(favGroupAdapter);
		mIndicator.setViewPager(mViewPager);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int page) {
				System.out.println("Page is selected : " + page);
				// Page 0 brings the logo back; every other page slides it out.
				if (page == 0) {
					showLogo();
				} else {
					hideLogo();
				}
			}

		});

		mIndicator.setOnCenterItemClickListener(new TitlePageIndicator.OnCenterItemClickListener() {
			@Override
			public void onCenterItemClick(int position) {
				// Tapping the title that is already centred scrolls that page's content to the
				// top.
				favGroupAdapter.scrollToTop(position);
			}
		});

		String authKey = Database.getAccountDetail(getActivity(), "auth_key");

		// An empty auth_key opens on page 0; any non-empty key opens on page 2.
		if (authKey.length() == 0) {
			mIndicator.setCurrentItem(0);
		} else {
			mIndicator.setCurrentItem(2);
		}
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isOpened()) {
			System.out.println("Logged in...");

			// The flag is written right after the request is sent, not when it succeeds, so the
			// friend lists are requested at most once per stored account detail.
			if (!AccountUtil.isRequestedFacebookGroupList(getActivity())) {
				getGroupRequestData();
				AccountUtil.updateDetail(getActivity(),
						"request_facebook_group_list", "Y");
			}
		} else if (state.isClosed()) {
			System.out.println("Logged out...");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	private Request.Callback groupRequestDataCallback = new Request.Callback() {
		@Override
		public void onCompleted(Response response) {
			// getActivity and getString need an attached activity, so late answers are dropped.
			if (!isAdded()) {
				return; // answered after the fragment left its activity
			}
			GraphObject graphObject = response.getGraphObject();
			if (graphObject != null) {
				if (graphObject.getProperty("data") != null) {
					try {
						JSONArray jArray = (JSONArray) graphObject
								.getProperty("data");

						for (int i = 0; i < jArray.length(); i++) {
							JSONObject json_data = jArray.getJSONObject(i);

							// friend list id
							String id = json_data.getString("id");

							String weSnapGroupId = null;
							String weSnapGroupName = null;
							String groupType = json_data
									.getString("list_type");
							// Only family, education and work lists are kept, each under a fixed
							// group id; two lists of the same type insert their members under the
							// same id.
							if (groupType.equals("family")) {
								weSnapGroupId = "8888888888";
								weSnapGroupName = getString(R.string.family);
							} else if (groupType.equals("education")) {
								weSnapGroupId = "8888888887";
								weSnapGroupName = getString(R.string.schoolmates);
							} else if (groupType.equals("work")) {
								weSnapGroupId = "8888888886";
								weSnapGroupName = getString(R.string.colleagues);
							}

							if (weSnapGroupName != null
									&& weSnapGroupId != null) {
								Database.insertFacebookGroup(getActivity(),
										weSnapGroupId, weSnapGroupName);
								// The Facebook list id is used for the members request, while the
								// fixed id is the one the members are stored under.
								getGroupDetailRequestData(id, weSnapGroupId);
							}

						}// for end
					} catch (JSONException e) {
						e.printStackTrace(System.out);
					}
				}
			}
		}
	};

	private void getGroupRequestData() {
		Request request = new Request(Session.getActiveSession(),
				"me/friendlists", null, HttpMethod.GET, groupRequestDataCallback);
		Request.executeBatchAsync(request);
	}

	private void getGroupDetailRequestData(final String groupId,
			final String weSnapGroupId) {
		Request request = new Request(Session.getActiveSession(), groupId
				+ "/members", null, HttpMethod.GET, new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				if (!isAdded()) {
					return; // answered after the fragment left its activity
				}
				GraphObject graphObject = response.getGraphObject();
				if (graphObject != null) {
					if (graphObject.getProperty("data") != null) {
						try {
							JSONArray jArray = (JSONArray) graphObject
									.getProperty("data");

							for (int i = 0; i < jArray.length(); i++) {
								JSONObject json_data = jArray.getJSONObject(i);

								// grabs member ids and names
								String id = json_data.getString("id");
								String name = json_data.getString("name");

								Database.insertFacebookGroupMember(
										getActivity(), weSnapGroupId,
										id, name);
							}// for end

							// Removing before posting restarts the 5-second timer on every members
							// response; lists answering at 0s, 1s and 2s lead to one inbox request
							// at about 7s.
							handler.removeCallbacks(mailSearcher);
							handler.postDelayed(mailSearcher, 5000);
						} catch (JSONException e) {
							e.printStackTrace(System.out);
						}
					}
				}
			}

		});
		Request.executeBatchAsync(request);
	}

	private Request.Callback mailBoxRequestCallback = new Request.Callback() {
		@Override
		public void onCompleted(Response response) {
			if (!isAdded()) {
				return; // answered after the fragment left its activity
			}
			String myFbId = AccountUtil
					.getDetail(getActivity(), "facebook_id");
			int insertCount = 0;

			GraphObject graphObject = response.getGraphObject();
			if (graphObject != null) {
				if (graphObject.getProperty("data") != null) {
					try {
						// The inbox group is created before its members are known and is removed
						// further down if none are added.
						Database.insertFacebookGroup(getActivity(),
								"8888888885", getString(R.string.bff));

						JSONArray jArray = (JSONArray) graphObject
								.getProperty("data");

						// The limit is checked only between threads, so a thread with many
						// recipients can push past it; a count of 6 followed by a thread with 4
						// other recipients ends at 10.
						for (int i = 0; i < jArray.length() && insertCount <= 6; i++) {
							JSONObject json_data = jArray.getJSONObject(i);

							// The "to" field is read as a string and then parsed again as an
							// object, to reach its "data" array.
							JSONObject jsonObject = new JSONObject(
									json_data.getString("to"));
							JSONArray jsonArray = jsonObject
									.getJSONArray("data");

							for (int j = 0; j < jsonArray.length(); j++) {
								JSONObject curr = jsonArray.getJSONObject(j);
								String facebookId = curr.getString("id");
								String facebookName = curr.getString("name");

								// The user's own id is skipped so that they do not appear in their
								// own group; a recipient found in several threads is inserted and
								// counted each time.
								if (!curr.getString("id").equals(myFbId)) {
									Database.insertFacebookGroupMember(
											getActivity(), "8888888885",
											facebookId, facebookName);
									insertCount++;
								}
							}
						}// for end

						if (insertCount == 0) { // If no members were added,
												// the group is removed again
							Database.removeFacebookGroupById(getActivity(),
									"8888888885");
						}
					} catch (JSONException e) {
						e.printStackTrace(System.out);
					}
				}
			}

			// Scheduled even when the response had no data, debounced the same way as the inbox
			// request.
			handler.removeCallbacks(pagesUpdater);
			handler.postDelayed(pagesUpdater, 5000);
		}
	};

	private void getInboxRequestData() {
		Request request = new Request(Session.getActiveSession(), "me/inbox",
				null, HttpMethod.GET, mailBoxRequestCallback);
		Request.executeBatchAsync(request);
	}

	private void hideLogo() {
		// Slides only when the logo is not already at the left and not already moving left.
		if (!mAnimatingToLeft && !mWarnerIsAtLeft) {
			moveLogoLeft();
		}
	}

	private void showLogo() {
		if (!mAnimatingToRight && mWarnerIsAtLeft) {
			moveLogoRight();
		}
	}

	private void moveLogoLeft() {
		final TranslateAnimation upAnimation = makeLeftAnimation();
		ivLogo.startAnimation(upAnimation);
	}

	private void moveLogoRight() {
		final TranslateAnimation downAnimation = makeRightAnimation();
		ivLogo.startAnimation(downAnimation);
	}

	private TranslateAnimation makeLeftAnimation() {
		final int dp48 = ViewUtil.dpToPixel(48, getActivity());
		ivLogo.clearAnimation();
		// The translation is not kept after it ends; instead, onAnimationEnd moves the margin by
		// the same 48dp, so the logo stays where the slide left it.
		TranslateAnimation animation = new TranslateAnimation(0, -dp48, 0, 0);
		animation.setDuration(250);
		animation.setInterpolator(new OvershootInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mAnimatingToLeft = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Margin and flags are updated only when the slide ends, so a slide that is
				// cancelled leaves mWarnerIsAtLeft unchanged.
				setLeftMargin(-dp48);
				mWarnerIsAtLeft = true;
				mAnimatingToLeft = false;
			}
		});
		return animation;
	}

	private TranslateAnimation makeRightAnimation() {
		final int dp48 = ViewUtil.dpToPixel(48, getActivity());
		ivLogo.clearAnimation();
		// Starts from the -48dp margin and moves +48dp; the end handler then sets the margin back
		// to 0.
		TranslateAnimation animation = new TranslateAnimation(0, dp48, 0, 0);
		animation.setDuration(250);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mAnimatingToRight = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ivLogo.clearAnimation();
				setLeftMargin(0);
				mWarnerIsAtLeft = false;
				mAnimatingToRight = false;
			}
		});
		return animation;
	}

	private void setLeftMargin(int newMargin) {
		// The cast requires the logo's parent to be a RelativeLayout; any other parent throws
		// ClassCastException here.
		RelativeLayout.LayoutParams lpMoodPanel = (RelativeLayout.LayoutParams) ivLogo
				.getLayoutParams();
		lpMoodPanel.setMargins(newMargin, 0, 0, 0);
		ivLogo.setLayoutParams(lpMoodPanel);
		ivLogo.requestLayout();

	}
}
