/*
 * Shows the unlocked missions as a horizontal, snapping carousel with one menu item per mission,
 * each sized to the container. The start item comes from saved state, the last paused position,
 * the running game's mission, or the last mission. Scroll callbacks pass each item's visibility on
 * to it, fade the edge arrows, and hand the front item's map preview to the activity. Arrow clicks
 * step the carousel, and overlay callbacks registered in onResume dim the items.
 */
package com.dalralix.thewalk.ui.fragments;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.MissionSummary;
import com.dalralix.thewalk.ui.BaseFragment;
import com.dalralix.thewalk.ui.OverlayListener;
import com.dalralix.thewalk.ui.views.SnappingHorizontalScrollView;
import com.dalralix.thewalk.ui.views.WalkMenuItem;
import com.dalralix.thewalk.ui.views.WalkMenuMissionItem;
import com.dalralix.tools.profile.Profiler;

import java.util.List;

public class WalkMenuFragment extends BaseFragment implements SnappingHorizontalScrollView.ScrollListener,
		View.OnClickListener, OverlayListener {
	private static final boolean DLOG = false;
	private static final boolean PROFILING = false;
	public static final String TAG = "WalkMenuFragment";
	private static final String STATE_ACTIVE_ITEM = "STATE_ACTIVE_ITEM";

	private SnappingHorizontalScrollView mScrollView;
	private View mLeftArrow;
	private View mRightArrow;
	private int mWidth;
	private WalkMenuItem[] mMenuItems;
	int mItemCount;
	private List<MissionSummary> mMissions;
	/**
	 * The value -1 means no position has been recorded. onPause sets it, and it stays on this
	 * fragment instance, so a view rebuilt without a bundle reopens on the last item shown.
	 */
	private int mLastItem = -1;
	private View mOverlayHolderView;

	@Override
    public View onCreateView(final LayoutInflater inflater, 
            final ViewGroup container, Bundle savedInstanceState) {
		getWalkActivity().getWalkApplication().cleanUpGameController();

		mMissions = WalkApplication.getInstance().getUnlockedMissions();
		mItemCount = mMissions.size();
		mMenuItems = new WalkMenuItem[mItemCount];
		
		final Profiler profiler = Profiler.NULL_PROFILER;

		// Inflate the view and get reference to important UI elements
		final View rootView = inflater.inflate(R.layout.mission_selector_fragment, container, false);
		profiler.lapTime("Inflated fragment");
		final LinearLayout itemList = (LinearLayout) rootView.findViewById(R.id.item_list);
		mScrollView = (SnappingHorizontalScrollView) rootView.findViewById(R.id.scroll_view);
		mLeftArrow = rootView.findViewById(R.id.arrow_left);
		mRightArrow = rootView.findViewById(R.id.arrow_right);
		mOverlayHolderView = rootView.findViewById(R.id.overlay_holder);
		profiler.lapTime("Fetched references to views");

		// Get the width and height of the container and use that as template
		// for all of the menu items.
		// NOTE: getWidth() may return 0 if the container has not been laid out yet, so the
		// width is refreshed in onGlobalLayout() and checked again in onPause().
		mWidth = container.getWidth();
		final int height = container.getHeight();
		// This listener runs on the next layout pass and then removes itself, so it refreshes
		// mWidth from the laid-out container only once.
		ViewTreeObserver.OnGlobalLayoutListener changeWidth = new ViewTreeObserver.OnGlobalLayoutListener()
		{

		    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
		    @SuppressWarnings("deprecation")
		    public void onGlobalLayout() {
		        // removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions need
		        // the deprecated spelling.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
		        	container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        }
				else
				{
		            container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
		        mWidth = container.getWidth();
		    }
		};
		container.getViewTreeObserver().addOnGlobalLayoutListener(changeWidth);
		profiler.lapTime("Measured container");

		// Create menu items for all unlocked missions
		int i;
		for (i = 0; i < mMissions.size(); i++) {
			MissionSummary mission = mMissions.get(i);

			WalkMenuItem item = new WalkMenuMissionItem(getWalkActivity(), inflater, mission, mWidth, height);
			itemList.addView(item);
			mMenuItems[i] = item;
		}
		profiler.lapTime("Created mission selector items for unlocked missions");
		
		// Configure snap to start on most recently started mission, and
		// set initial small/large state of menu items.
		int initialMenuPosition = 0;
		// The start position is chosen in this order: the saved bundle, then the position from the
		// last pause, then the current game's mission, and otherwise the newest unlocked mission.
		if (savedInstanceState != null) {
			initialMenuPosition = savedInstanceState.getInt(STATE_ACTIVE_ITEM, 0);
		} else if (mLastItem >= 0) {
			initialMenuPosition = mLastItem;
		} else if (WalkApplication.getInstance().getGameController() != null) {
			String currentMissionId = WalkApplication.getInstance().getGameController().getMission().getMissionCode();
			// The loop has no break, so the last matching code wins; if nothing matches, the
			// position stays 0.
			for (i = 0; i < mMissions.size(); i++) {
				if (mMissions.get(i).getMissionCode().equals(currentMissionId)) {
					initialMenuPosition = i;
				}
			}
		} else {
			initialMenuPosition = mMissions.size() - 1;
		}
		mScrollView.setUpSnap(getActivity(), mWidth, mItemCount, initialMenuPosition);
		profiler.lapTime("Configured snap");
		
		for (i = 0; i < mItemCount; i++) {
			// The start item gets visibility 1 and every other item gets -1. Passing false for
			// isSnapping sets the arrow alphas at once instead of animating them.
			onItemVisibilityChanged(i, i == initialMenuPosition ? 1 : -1, false);
		}
		profiler.lapTime("Set mission selector item visibilities");
		
		// Listeners
		mScrollView.setScrollListener(this);
		mLeftArrow.setOnClickListener(this);
		mRightArrow.setOnClickListener(this);
		profiler.lapTime("Configured listeners");
		
		profiler.finish();
		
		return rootView;
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (mScrollView != null) {
        	int width = mScrollView.getWidth();
	        if (width > 0) {
	        	// Integer division turns the scroll offset into the index of the item at the left
	        	// edge; for example, scrollX 2160 with width 1080 gives item 2. A zero width is
	        	// skipped to avoid dividing by zero.
	        	outState.putInt(STATE_ACTIVE_ITEM, mScrollView.getScrollX() / width);
	        }
        }
    }

	@Override
	public void onResume() {
		super.onResume();

		getWalkActivity().addOverlayListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		getWalkActivity().removeOverlayListener(this);

		// Save the current position
		if (mWidth <= 0) {
			ViewGroup container = (ViewGroup) getView();
			if (container != null) {
				mWidth = container.getWidth();
			}
		}
		if (mWidth > 0) {
			mLastItem = mScrollView.getScrollX() / mWidth;
		}
	}

	@Override
	public void onItemVisibilityChanged(int index, float visibility, boolean isSnapping) {
		mMenuItems[index].onVisibility(visibility, isSnapping);
		
		// Set arrow transparency, highlight if there's no unvisible items
		if (index > 1 && visibility > 0) {
			setViewAlpha(mLeftArrow, 1, isSnapping);
		} else if (index == 0) {
			setViewAlpha(mLeftArrow, 1 - visibility, isSnapping);
		}
		// The right arrow mirrors this for the last item. With 5 items, a visible item 0 to 2
		// shows it fully, item 3 leaves it unchanged, and item 4 at full visibility hides it.
		int lastIndex = mItemCount - 1;
		if (index == lastIndex) {
			setViewAlpha(mRightArrow, 1 - visibility, isSnapping);
		} else if (index < lastIndex - 1 && visibility > 0) {
			setViewAlpha(mRightArrow, 1, isSnapping);
		}
		
		// Only exactly full visibility marks the front item, whose map preview becomes the
		// activity's transition view.
		if (visibility == 1) {
			// This is now the top item
			getWalkActivity().setTransitionView(mMenuItems[index].getMapPreview());
		}
	}

	private void setViewAlpha(View view, float alpha, boolean animate) {
		if (animate) {
			// While snapping, the alpha animates from the view's current value over 100 ms;
			// otherwise it jumps straight to the target.
			ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), alpha);
			anim.setDuration(100);
			anim.start();
		} else {
			view.setAlpha(alpha);
		}
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the two arrows, and any other view is ignored.
		if (v == mLeftArrow) {
			mScrollView.goOneLeft();
		} else if (v == mRightArrow) {
			mScrollView.goOneRight();
		}
	}

	@Override
	public void onOverlayWillBeApplied() {
		// Tell submenu items to dim their background map previews
		for (WalkMenuItem msi : mMenuItems) {
			// Because onResume registers this listener and onPause removes it, these overlay calls
			// arrive only while the fragment is resumed.
			msi.onOverlayWillBeApplied();
		}

		// Hide the overlay holder while the overlay is shown
		mOverlayHolderView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onOverlayWillBeRemoved() {
		// Tell submenu items to undim their background map previews
		for (WalkMenuItem msi : mMenuItems) {
			msi.onOverlayWillBeRemoved();
		}

		// Show the overlay holder again
		mOverlayHolderView.setVisibility(View.VISIBLE);
	}
}
