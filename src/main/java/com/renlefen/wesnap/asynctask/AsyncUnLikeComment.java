package com.renlefen.wesnap.asynctask;

import android.content.Context;

import com.renlefen.wesnap.SnapDetails;
import com.renlefen.wesnap.apiobject.Comment;

/**
 * AsyncLikeComment's request and result handling, sent to the unlike path.
 */
public class AsyncUnLikeComment extends AsyncLikeComment {

	// The unlike is already shown on screen, so the details screen is not needed here
	public AsyncUnLikeComment(Context context, SnapDetails snapDetails, Comment comment) {
		super(context, snapDetails, comment);
		url = "http://api.photoshare.example/api/comment/unlike";
	}
}
