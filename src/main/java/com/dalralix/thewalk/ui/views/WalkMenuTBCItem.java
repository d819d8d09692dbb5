/*
 * Placeholder last entry with fixed texts, a black-and-white splash asset as preview, no
 * achievement icon setup, and no usable buttons or playlist.
 */
package com.dalralix.thewalk.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.helpers.BitmapHelper;
import com.dalralix.thewalk.ui.MainActivity;

public class WalkMenuTBCItem extends WalkMenuItem {
	public WalkMenuTBCItem(Context context) {
		super(context);
	}
	
	public WalkMenuTBCItem(MainActivity context, LayoutInflater inflater, int width, int height) {
		// Passing a null mission makes the base constructor skip the achievement icons.
		super(context, null, inflater, width, height);
	}

	@Override
	protected String getTitle() {
		return "To Be Continued...";
	}

	@Override
	protected String getSubtitle() {
		return "";
	}

	@Override
	protected String getDescription() {
		return "Part Two of The Walk will be available as a free update in early 2014.";
	}

	@Override
	protected Bitmap getBitmap(int displayWidth, int displayHeight) {
		return BitmapHelper.getBitmapForAssetPath("images/splash-bw.png", WalkApplication.getInstance());
	}

	@Override
	protected AudioPlaylistView getAudioPlaylistView() {
		// Null makes a switch to PLAYLIST fall back to the summary, though play-all stays hidden
		// here.
		return null;
	}

    @Override
    protected void updateButtons() {
        // INVISIBLE keeps the action button's space in the layout, while GONE removes the other
        // two.
        mActionButton.setVisibility(View.INVISIBLE);
        mAbortActionButton.setVisibility(View.GONE);
        mPlayAllButton.setVisibility(View.GONE);
    }

	@Override
	public void onClick(View view) {
		// nothing. To Be Continued...
	}
}
