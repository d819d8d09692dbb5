/*
 * Builds a tutorial from two stacked layers: a snapping strip of transparent scrolling pages on
 * top, and fixed-position copies of the same pages beneath. As the strip scrolls, the fixed copies
 * crossfade by alpha. Snapping fully onto the extra closing page built from the tutorial style
 * tells the activity the tutorial is finished.
 */
package com.dalralix.thewalk.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalralix.thewalk.data.tutorial.Tutorial;
import com.dalralix.thewalk.ui.BaseFragment;
import com.dalralix.thewalk.ui.MainActivity;
import com.dalralix.thewalk.ui.views.SnappingHorizontalScrollView;
import com.dalralix.thewalk.ui.views.tutorial.TutorialPageView;

public class TutorialFragment extends BaseFragment implements SnappingHorizontalScrollView.ScrollListener,
		SnappingHorizontalScrollView.PositionChangeListener {
	public static final String TAG = "TutorialFragment";

	public interface Delegate {
		public void onTutorialFinished();
	}

	private int pageCount;
	private TutorialPageView[] mCrossfadingPages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		MainActivity activity = getWalkActivity();
	    
	    final Tutorial tutorial = new Tutorial(activity, "Tutorial");

	    LinearLayout pageHolder = new LinearLayout(activity);
	    RelativeLayout rootView = new RelativeLayout(activity);

	    pageCount = tutorial.getPageCount();
	    int itemWidth = container.getWidth();

	    // There is one slot per content page, plus a slot at index pageCount for the closing style
	    // page.
	    mCrossfadingPages = new TutorialPageView[pageCount + 1];

	    for (int i = 0; i < pageCount; i++) {
			// Each page gets two views: this scrolling one, kept transparent so the copy below
			// shows through, and a fixed-position copy that is faded instead of moved.
			TutorialPageView view = new TutorialPageView(activity, tutorial.getPage(i), TutorialPageView.ContentType.SCROLLING);
			view.getLayoutParams().width= itemWidth;
			view.setBackgroundColor(0);
			pageHolder.addView(view);

			TutorialPageView backView = new TutorialPageView(activity, tutorial.getPage(i), TutorialPageView.ContentType.FIXED_POSITION);
			backView.getLayoutParams().width= itemWidth;
			mCrossfadingPages[i] = backView;
			// The root draws its children in the order they are added, so later pages sit above
			// earlier ones and the scroll view, added last, covers them all.
			rootView.addView(backView);
	    }

		{
			View view = new TutorialPageView(activity, tutorial.getStyle());
			view.getLayoutParams().width= itemWidth;
			view.setBackgroundColor(0);
			pageHolder.addView(view);

			TutorialPageView backView = new TutorialPageView(activity, tutorial.getStyle());
			backView.getLayoutParams().width= itemWidth;
			mCrossfadingPages[pageCount] = backView;
			rootView.addView(backView);
		}

	    SnappingHorizontalScrollView scrollView = new SnappingHorizontalScrollView(activity);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    scrollView.setLayoutParams(params);
	    scrollView.setUpSnap(activity, itemWidth, pageCount + 1, 0);
	    scrollView.addView(pageHolder);
	    scrollView.setScrollListener(this);
	    scrollView.setPositionChangeListener(this);

	    rootView.addView(scrollView);


	    // Sets the starting alphas: page 0 is opaque and every later page is transparent, because
	    // the cosine term is 0 at position 0.
	    onPositionChanged(0);

	    return rootView;
	}

	@Override
	public void onPositionChanged(float pageNumber) {
		int leftPageNumber = (int) Math.floor(pageNumber);
		for (int i = 0; i < pageCount + 1; i++) {
			View view = mCrossfadingPages[i];
			if (i <= leftPageNumber) {
				view.setAlpha(1);
			} else if (i == leftPageNumber + 1) {
				// This is a cosine ease from 0 to 1 between pages. For example, pageNumber 1.5
				// gives page 2 an alpha of 0.5, and 1.25 gives about 0.15. The opaque pages below
				// are covered as the alpha rises.
				float alpha = (float) (0.5 * (1 - Math.cos((pageNumber - leftPageNumber) * Math.PI)));
				view.setAlpha(alpha);
			} else {
				view.setAlpha(0);
			}
		}
	}

	@Override
	public void onItemVisibilityChanged(int index, float visibility, boolean switched) {
		// This fires only on a finished snap that leaves the closing page, index pageCount, fully
		// visible, and not while scrolling past it.
		boolean isSnappedToLast = switched && visibility == 1 && index == pageCount;
		if (isSnappedToLast) {
			// Tell the activity that we're done
			MainActivity activity = getWalkActivity();
			activity.onTutorialFinished();
		}
	}
}
