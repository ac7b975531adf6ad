/*
 * Static helpers for the snap list screens: display-based sizing, dp and sp conversion, rounded
 * and circular bitmap masking, a font cache keyed by asset path, and the binding of a Snap into a
 * reusable list row. composeGeneralSnapItem stores a ComplaintViewHolder as the row's tag and
 * keeps the inflated frame and loaded image when their tags still match the snap. It also sets up
 * the row's tap and long-press listeners. A tap expands the row's padding view and scrolls the
 * list, then opens the details screen 500 ms later, while a long press submits an opinion and
 * plays an animation. When a snap's comments are shown, a background task records its read time in
 * the database, and removeDrawableFromView releases the image of a row built here.
 */
package com.renlefen.wesnap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlefen.wesnap.InboxSnapsFragment;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.SharedUsers;
import com.renlefen.wesnap.SnapDetails;
import com.renlefen.wesnap.SnapsFragment;
import com.renlefen.wesnap.apiobject.Comment;
import com.renlefen.wesnap.apiobject.Opinion;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.asynctask.AsyncSubmitOpinion;
import com.renlefen.wesnap.common.MoodFrameHandler;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.widget.AnimatingImageView;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewUtil {

	/**
	 * Full display width minus a 10 dp margin on each side, so a 1080 px screen at density 3 gives
	 * 1080 - 30 * 2 = 1020 px; callers use it as both width and height of the square snap image.
	 */
	public static int getSnapWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		return width - dpToPixel(10, activity) * 2; // 10 dp margin on each side
	}
	
	/**
	 * One color resource is passed for all four slots, so the refresh indicator never changes
	 * color while spinning.
	 */
	public static void applyRefreshColor(SwipeRefreshLayout swipeContainer) {
		swipeContainer.setColorScheme(R.color.loading_color_2, 
				R.color.loading_color_2, 
				R.color.loading_color_2, 
				R.color.loading_color_2);
	}
	
	/**
	 * The result is 8 px larger than the input in each dimension and the image sits 4 px in from
	 * the edge, unscaled. The radius is half the smaller side, so a 100x60 image gives a 108x68
	 * output with a circle of radius 30 centered at (54, 34). A 3 px white ring is stroked over
	 * the circle's edge.
	 */
	public static Bitmap applyWhiteBorder(Bitmap croppedImage) {

	    int w = croppedImage.getWidth();
	    int h = croppedImage.getHeight();

	    int radius = Math.min(h / 2, w / 2);
	    Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Config.ARGB_8888);

	    Paint p = new Paint();
	    p.setAntiAlias(true);

	    Canvas c = new Canvas(output);
	    c.drawARGB(0, 0, 0, 0);
	    p.setStyle(Style.FILL);

	    // This filled circle is the mask, because with SRC_IN the bitmap drawn next keeps only the
	    // pixels that fall inside it and the rest stays transparent.
	    c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

	    p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
	    c.drawBitmap(croppedImage, 4, 4, p);
	    // The transfer mode is cleared before the ring is drawn, so the ring is painted over the
	    // content instead of being masked by it.
	    p.setXfermode(null);
	    p.setStyle(Style.STROKE);
	    p.setColor(Color.WHITE);
	    p.setStrokeWidth(3);
	    c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
	    return output;
	}
	
	/**
	 * A null bitmap gives null. The output has the source's size: an opaque rounded rectangle with
	 * corner radius pixels is drawn first, then the source is drawn with SRC_IN, so only pixels
	 * inside the rounded shape survive. With applyBorder the result also passes through
	 * applyWhiteBorder, which clips it further to a circle and adds 8 px to each dimension.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels, boolean applyBorder) {
	    if (bitmap == null) return null;
		Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmapConfig);
	    Canvas canvas = new Canvas(output);

	    int color = 0xff424242;
	    Paint paint = new Paint();
	    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    RectF rectF = new RectF(rect);
	    float roundPx = pixels;

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // SRC_IN keeps the source's own colors, so the gray fill above matters only through its
	    // full alpha.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    if (applyBorder) return applyWhiteBorder(output);
	    else return output;
	  }

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
	    return getRoundedCornerBitmap(bitmap, pixels, false);
	  }
	
	/**
	 * Only rows whose tag is a ComplaintViewHolder are touched, and views with no tag or another
	 * tag are left as they are. Both the bitmap and the drawable are set to null so the view drops
	 * its image.
	 */
	public static void removeDrawableFromView(View rowView) {
		if (rowView.getTag() != null) {
			Object taggedObj = rowView.getTag();
			if (taggedObj instanceof ComplaintViewHolder) {
				ComplaintViewHolder holder = (ComplaintViewHolder) taggedObj;
				if (holder != null && holder.snapImage != null) {
					holder.snapImage.setImageBitmap(null);
					holder.snapImage.setImageDrawable(null);
				}
			}
		}
	}
	
	/**
	 * The value is truncated toward zero after scaling by the display's scaled density; for
	 * example, 15 sp at 2.625 gives 39.375, which returns 39.
	 */
	public static int spToPixel(int sp, Context context)
    {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 
                sp,
                context.getResources().getDisplayMetrics());
    }
	
    /**
     * Truncated like spToPixel, so 10 dp is 15 px at density 1.5 and 26 px at density 2.625.
     */
    public static int dpToPixel(int dp, Context context)
    {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 
                dp,
                context.getResources().getDisplayMetrics());
    }
	
	private static final String KITKAT_DEFAULT_FONT = "CALIBRI";
    private static final String KITKAT_DEFAULT_FONT_BOLD =  "CALIBRIB";
    /**
     * Compared with Build.VERSION.SDK_INT below, so the two special font names only get their
     * system fallback on API level 18 and above.
     */
    private static final int LATEST_JELLY_BEAN = 18;

    /**
     * Two Roboto names are first rewritten to bundled font names. Names in the otf list load from
     * fonts/<name>.otf and all others from fonts/<name>.ttf, so "MyriadPro-Bold" becomes
     * fonts/MyriadPro-Bold.otf, and CALIBRI below API 18 becomes fonts/CALIBRI.ttf. Any exception
     * inside the try, such as a missing asset, is printed, and the text view keeps its current
     * typeface.
     */
    public static void setCustomTypeface(String fontName, TextView textView) {
        fontName = fontName.replaceAll("Roboto-Condensed", "CALIBRI").replaceAll("Roboto-BoldCondensed", "MyriadPro-Bold");
        // Names are matched exactly and case-sensitively, after the Roboto rewrite above.
        final List<String> otfFonts = new ArrayList<String>();
        otfFonts.add("HOBOSTD");
        otfFonts.add("MyriadPro-Cond");
        otfFonts.add("MyriadPro-BoldCond");
        otfFonts.add("MyriadPro-Regular");
        otfFonts.add("MyriadPro-Bold");
        try {
        	if (Build.VERSION.SDK_INT >= LATEST_JELLY_BEAN && fontName.equals(KITKAT_DEFAULT_FONT)) {
                // Use original 'Calibri' font: not setting typeface will let Android use the appropriate font
            } else if (Build.VERSION.SDK_INT >= LATEST_JELLY_BEAN && fontName.equals(KITKAT_DEFAULT_FONT_BOLD)) {
                // Use the system bold font instead of 'Calibri Bold'
                textView.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
            	String pathToFont;
            	if (!otfFonts.contains(fontName)) pathToFont = "fonts/" + fontName + ".ttf";
            	else pathToFont = "fonts/" + fontName + ".otf";
                Typeface typeFace = getFont(pathToFont, textView.getContext());
                textView.setTypeface(typeFace);

            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }    

    /**
     * Typefaces keyed by full asset path and shared by every caller; entries are only added, never
     * removed.
     */
    private static final HashMap<String, Typeface> fontsMap = new HashMap<String, Typeface>();
    
    /**
     * Returns the cached typeface for the path, or creates it from the app assets on first request
     * and stores it. If creation throws, nothing is cached and the exception reaches the caller.
     */
    public static Typeface getFont(String fontPath, Context context) {
        Log.v(CustomFontTextView.class.getSimpleName(), "Using font : " + fontPath);
        Typeface presavedFont = fontsMap.get(fontPath);
        Typeface tf;
        if (presavedFont == null) {
            tf = Typeface.createFromAsset(context.getAssets(), fontPath);
            fontsMap.put(fontPath, tf);
            presavedFont = tf;
        }
        return presavedFont;
    }
    
    /**
     * Stored as the row view's tag. The fields set at inflation are looked up once per row, while
     * the others are looked up again on each bind.
     */
    private static class ComplaintViewHolder {
        public LinearLayout headerLayout;
        public LinearLayout filterLayout;
        public AnimatingImageView snapImage;
        public TextView title;
        public TextView userName;
        public TextView datetimeAgo;
        public ImageView moodImage;
        public ImageView ivLike;
        public LinearLayout llTextBalloon;
        public TextView tvComment1;
        public TextView tvComment2;
        public TextView tvComment3;
        public TextView tvInboxUsers;
        public View vEmptyPadding;
    }
    
    /**
     * Binds thisSnap to the row and returns it, inflating li_snap_new when rowView is null. A
     * non-null rowView must have come from this method, because its tag is cast to
     * ComplaintViewHolder. lvSnaps and position are handed to the tap listener for scrolling, and
     * groupId is passed on to the details screen.
     */
    public static View composeGeneralSnapItem(View rowView, 
    		final Snap thisSnap, 
    		boolean isFirstItem,
    		boolean showGroupName,
    		final Activity activity,
    		final SnapsFragment snapsFragment,
    		boolean addTopPadding,
    		final ListView lvSnaps,
    		final int position,
    		final long groupId) {
    	final ComplaintViewHolder holder;
    	LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (rowView == null) {
	      rowView = inflator.inflate(R.layout.li_snap_new, null);
	      // configure view holder
	      holder = new ComplaintViewHolder();
	      holder.headerLayout = (LinearLayout) rowView.findViewById(R.id.headerLayout);
	      holder.filterLayout = (LinearLayout) rowView.findViewById(R.id.filterLayout);
	      holder.snapImage = (AnimatingImageView) rowView.findViewById(R.id.complaintImage);
	      holder.ivLike = (ImageView) rowView.findViewById(R.id.ivLike);
	      holder.userName = (CustomFontTextView) rowView.findViewById(R.id.userName);
	      holder.datetimeAgo = (CustomFontTextView) rowView.findViewById(R.id.datetimeAgo);
	      holder.tvInboxUsers = (CustomFontTextView) rowView.findViewById(R.id.tvInboxUsers);
	      rowView.setTag(holder);
	    } else {
	      holder = (ComplaintViewHolder) rowView.getTag();
	    }
		
		// This changes the Snap object itself, so the fallback stays on the model after this bind.
		if (thisSnap.FrameId == 0) thisSnap.FrameId = thisSnap.MoodId; // no frame set: fall back to the mood id
		
		// The filter container's tag holds the frame id last inflated into it, and -1 on a fresh
		// row forces the first inflation.
		int taggedFrameId = -1;
		if (holder.filterLayout.getTag() != null) {
			taggedFrameId = (Integer) holder.filterLayout.getTag();
		}
		
		// The old frame views are replaced only when the id differs, so recycled rows showing
		// snaps with the same frame keep their inflated views.
		if (taggedFrameId != thisSnap.FrameId) { // if there is no frame or frame does not matched what it is set
			System.out.println("Inflating new frame for frame " + thisSnap.FrameId);
			holder.filterLayout.removeAllViews();
			int frameLayoutId = MoodFrameHandler.getTFrameLayoutIdByFrameId(thisSnap.FrameId);
			View filterView = inflator.inflate(frameLayoutId, null);
			holder.filterLayout.addView(filterView);
			holder.filterLayout.setTag(thisSnap.FrameId);
		}
		
		holder.title = (TextView) rowView.findViewById(R.id.complaint_title); 
		holder.moodImage = (ImageView) rowView.findViewById(R.id.ivMood);
		holder.llTextBalloon = (LinearLayout) rowView.findViewById(R.id.llTextBalloon);
		holder.tvComment1 = (TextView) rowView.findViewById(R.id.tvComment1);
		holder.tvComment2 = (TextView) rowView.findViewById(R.id.tvComment2);
		holder.tvComment3 = (TextView) rowView.findViewById(R.id.tvComment3);
		holder.vEmptyPadding = (View) rowView.findViewById(R.id.vEmptyPadding);
		
		final int snapWidth = getSnapWidth(activity);
		// The same square size is also given to the filter layout below, so the frame overlays the
		// image exactly.
		LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(snapWidth, snapWidth);
		
		boolean replaceImage = true;
		// The image view's tag holds the URL it is showing. If it already has a bitmap for this
		// snap's URL, the clear and reload below are skipped.
		if (holder.snapImage.hasBitmap() && holder.snapImage.getTag() != null) { // same image already shown, no need to replace it
			String taggedUrl = (String) holder.snapImage.getTag();
			if (taggedUrl.equals(thisSnap.ImageURL)) {
				replaceImage = false;
			}
		}
		
		if (replaceImage) {
			// Cleared first so a recycled row does not show the previous snap's image while the
			// new one loads.
			holder.snapImage.setImageBitmap(null);
			holder.snapImage.setLayoutParams(imageLayoutParams);
			
			// On a cache hit the URL tag and bitmap are set at once. On a miss, ImageLoader gets
			// the view, size and URL and loads the image asynchronously.
			Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(thisSnap.ImageURL, snapWidth);
			if (cachedImage != null) {
				holder.snapImage.setTag(thisSnap.ImageURL);
				holder.snapImage.setImageBitmap(cachedImage);
			} else {
				new ImageLoader(activity, holder.snapImage, snapWidth, thisSnap.ImageURL, false, true).execute("");
			}
			
		}

		holder.filterLayout.setLayoutParams(imageLayoutParams);
		// Both listeners are replaced on each bind, so a recycled row acts on this snap and
		// position, not the one it showed before.
		holder.snapImage.setOnClickListener(new SnapOnClickListener(activity, snapsFragment, thisSnap.ID, groupId, thisSnap, lvSnaps, position, snapWidth, holder.vEmptyPadding));
		holder.snapImage.setOnLongClickListener(new SnapOnLongClickListener(activity, thisSnap.ID, holder.ivLike));
		
		// The text is only set when it differs from what the view already shows.
		if (!holder.title.getText().toString().equals(thisSnap.Title)) {
			holder.title.setText(thisSnap.Title);
		}
		
		holder.userName.setText(thisSnap.User.Name);
		holder.datetimeAgo.setText(Utility.getDiffText(thisSnap.Timestamp));
		holder.moodImage.setImageResource(MoodFrameHandler.getMoodResIdByMoodId(thisSnap.MoodId));
		
		// Inbox with 5 recipients reads "Shared with you and 4 others". With 2 recipients, it
		// names the one whose username differs from the stored account username. In my snaps, 3
		// recipients read "Shared with <first name> and 2 others".
		if (thisSnap.ShareTo != null && !thisSnap.ShareTo.isEmpty()) {
			holder.tvInboxUsers.setVisibility(View.VISIBLE);
			
			if (snapsFragment instanceof InboxSnapsFragment) { // inbox
				int shareCount = thisSnap.ShareTo.size();
				
				if (shareCount > 2) {
					holder.tvInboxUsers.setText("Shared with you and " + (shareCount - 1) + " others");
				} else if (shareCount == 2) { 
					// If neither recipient matches the stored username, the name of the later one
					// in the list wins.
					String myUsername = AccountUtil.getDetail(activity, "username");
					for (User sharedUser : thisSnap.ShareTo) {
						if (!sharedUser.Username.equals(myUsername)) {
							holder.tvInboxUsers.setText("Shared with you and " + sharedUser.Name);
						}
					}
			    } else if (shareCount == 1) { 
			    	holder.tvInboxUsers.setText("Shared with you");
			    }
				
			} else { // my snaps
				int shareCount = thisSnap.ShareTo.size();
				
				if (shareCount > 2) {
					holder.tvInboxUsers.setText("Shared with " + thisSnap.ShareTo.get(0).Name + " and " + (shareCount - 1) + " others");
				} else if (shareCount == 2) { 
					holder.tvInboxUsers.setText("Shared with " + thisSnap.ShareTo.get(0).Name + " and " + thisSnap.ShareTo.get(1).Name);
			    } else if (shareCount == 1) { 
			    	holder.tvInboxUsers.setText("Shared with " + thisSnap.ShareTo.get(0).Name);
			    }
				
			}
			
			// OR-ing keeps the view's other paint flags while adding the underline.
			holder.tvInboxUsers.setPaintFlags(holder.tvInboxUsers.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			
			holder.tvInboxUsers.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, SharedUsers.class);
					intent.putExtra("count", thisSnap.ShareTo.size());
					intent.putExtra("users", thisSnap.ShareTo);
					activity.startActivity(intent);
				}
			});
			
		} else {
			holder.tvInboxUsers.setVisibility(View.GONE);
		}
		
		// hide comments by default
		holder.llTextBalloon.setVisibility(View.GONE); 
		holder.tvComment1.setVisibility(View.GONE); 
		holder.tvComment2.setVisibility(View.GONE); 
		holder.tvComment3.setVisibility(View.GONE); 
		
		// Comments are scanned in list order, and those newer than the stored read time fill up to
		// three slots. With read time 100 and timestamps 50, 120, 130, 140, 150, the slots show
		// 120, 130 and 140, and the loop stops once the third is filled.
		if (thisSnap.groupId != null && thisSnap.Comments != null) {
			long timeRead = Database.getTimeSnapIsRead(activity, thisSnap.ID);
			int newCommentIndex = 0;
			for (Comment comment : thisSnap.Comments) {
				if (timeRead < comment.timestamp) { // show up to three comments newer than the last read time
					switch (newCommentIndex) {
					case 0: 
						holder.llTextBalloon.setVisibility(View.VISIBLE); 
						holder.tvComment1.setVisibility(View.VISIBLE); 
						newCommentIndex++;
						
						holder.tvComment1.setText(comment.User.Name + ": " + comment.msg);
						break;
					case 1: 
						holder.llTextBalloon.setVisibility(View.VISIBLE); 
						holder.tvComment2.setVisibility(View.VISIBLE); 
						newCommentIndex++; 
						holder.tvComment2.setText(comment.User.Name + ": " + comment.msg); 
						break; 
					case 2: 
						holder.llTextBalloon.setVisibility(View.VISIBLE); 
						holder.tvComment3.setVisibility(View.VISIBLE); 
						newCommentIndex++; 
						holder.tvComment3.setText(comment.User.Name + ": " + comment.msg); 
						break; 
					}
				}
				if (newCommentIndex > 2) { break; }
			}
			
			// Queued on every bind of a snap that has a groupId and comments, including rebinds
			// while scrolling and binds where no comment was new.
			new AsyncUpdateSnapReadTime(activity, thisSnap.ID).execute("");
			
		}
		
		// The first item gets 51 dp of top padding and the others 10 dp, with 10 dp on the
		// remaining sides. When addTopPadding is false, the padding from the layout or from a
		// previous bind is left unchanged.
		if (addTopPadding) {
			final int dp10 = dpToPixel(10, activity);
			final int fullTopPadding = dpToPixel(51, activity);
			holder.headerLayout.setPadding(dp10, isFirstItem ? fullTopPadding : dp10, dp10, dp10);
		}
		
		return rowView;
    }
    
    /**
     * Runs off the main thread. It updates the stored read time when the snap already has a read
     * record and creates one otherwise.
     */
    private static class AsyncUpdateSnapReadTime extends AsyncTask<String, Integer, String> {
    	private Context context;
    	private long snapId;
    	
    	public AsyncUpdateSnapReadTime(Context context, long snapId) {
    		this.context = context;
    		this.snapId = snapId;
    	}

		@Override
		protected String doInBackground(String... params) {
			if (Database.isSnapRead(context, snapId)) {
				Database.updateSnapReadTime(context, snapId);
			} else {
				Database.markSnapAsRead(context, snapId);
			}
			return null;
		}
    	
    }
    
    
    /**
     * Captures everything needed to open the details screen for one snap from a tapped row.
     */
    private static class SnapOnClickListener implements View.OnClickListener {
    	private Activity activity;
    	private SnapsFragment snapsFragment;
    	private long snapId;
    	private Snap snapModel;
    	private long groupId;
    	private ListView lvSnaps;
    	private int position;
    	private int width;
    	private View vEmptyPadding;
    	
    	public SnapOnClickListener(Activity activity, SnapsFragment snapsFragment, long snapId, long groupId, Snap snapModel, ListView lvSnaps, int position, int width, View vEmptyPadding) {
    		this.activity = activity;
    		this.snapsFragment = snapsFragment;
    		this.snapId = snapId;
    		this.snapModel = snapModel;
    		this.groupId = groupId;
    		this.lvSnaps = lvSnaps;
    		this.position = position;
    		this.width = width;
    		this.vEmptyPadding = vEmptyPadding;
    	}
    	
		@Override
		public void onClick(View v) {
			// The fragment's pressed flag stops a second tap from starting the sequence again.
			// This class sets the flag but never clears it, and no guard applies when the fragment
			// is null.
			if (snapsFragment != null) {
				if (snapsFragment.pressedSomething()) return;
				snapsFragment.setPressedSomething();
			}
			
			// The full display height becomes the padding view's target height, giving the tapped
			// row room to scroll to the top of the list.
			Display display = activity.getWindowManager().getDefaultDisplay(); 
			int height = display.getHeight();  // deprecated
			int viewHeight = height;
			
			if (viewHeight != 0) {
			    @SuppressWarnings("unused")
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewHeight);
			}
			
			// Without a list nothing happens, not even the launch. The 500 ms delay lets the 300
			// ms scroll finish before SnapDetails opens with its default transition suppressed.
			if (lvSnaps != null) {
				expand(vEmptyPadding, viewHeight);
				lvSnaps.smoothScrollToPositionFromTop(position, 0, 300);
			
			    Handler handler = new Handler(); 
			    handler.postDelayed(new Runnable() { 
			         public void run() {
				        Intent intent = new Intent(activity, SnapDetails.class);
						intent.putExtra("snapId", snapId);
						// When the model is null, only snapId is sent and groupId is omitted.
						if (snapModel != null) { 
							intent.putExtra("snapModel", snapModel); 
							intent.putExtra("groupId", groupId);
						}
						activity.startActivity(intent);
						activity.overridePendingTransition(0, 0);
			         }
			    }, 500);
			}
		}
    }
    
    /**
     * A long press on the snap image submits an opinion for the snap and animates the like icon.
     */
    private static class SnapOnLongClickListener implements View.OnLongClickListener {
    	private Context context;
    	private long snapId;
    	private ImageView ivLike;
    	
    	public SnapOnLongClickListener(Context context, long snapId, ImageView ivLike) {
    		this.context = context;
    		this.snapId = snapId;
    		this.ivLike = ivLike;
    	}
    	
		@Override
		public boolean onLongClick(View v) {
			// An empty stored auth key returns false, so the press is not consumed. With a key the
			// press is always consumed. When offline, no opinion is sent and no animation plays.
			String authKey = AccountUtil.getDetail(context, "auth_key");
			if (!authKey.equals("")) {
				Opinion support = new Opinion();
				support.auth = authKey;
				support.respond = 1;
				support.snapId = snapId;
				
				if (Utility.isNetworkAvailable(context)) {
					new AsyncSubmitOpinion(context, support).execute("");
					
					Animation likeAnimation = AnimationUtils.loadAnimation(context, R.anim.like_animation);
					ivLike.startAnimation(likeAnimation);
				}
				
				return true;
			}
			
			return false;
		}
    	
    }
    
    /**
     * Grows v from 0 to viewHeight px at about 1 dp per ms, so 1920 px at density 3 runs 640 ms.
     * Each frame sets the height to the target times the interpolated time, and the last frame
     * sets WRAP_CONTENT. onAnimationEnd then replaces the params with fixed LinearLayout params of
     * exactly the target height.
     */
    public static void expand(final View v, final int viewHeight) {
    	final int targetHeight = viewHeight;
        v.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The height is zeroed before the view is made visible, so it never appears at full height
        // for a frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, targetHeight);
				v.setLayoutParams(params);
			}
		});

        // Expansion speed of 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }
    
}
