/*
 * Horizontal scroller that pages through equal-width items and snaps to whole items. setUpSnap
 * must run first: it stores width and count, installs a touch listener where a GestureDetector
 * turns flings into one-item steps and releases snap to the nearest item, and posts a jump to the
 * initial item. Touches and programmatic scrolls report per-item visibility to a ScrollListener
 * and the fractional item position to a PositionChangeListener.
 */
package com.dalralix.thewalk.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class SnappingHorizontalScrollView extends HorizontalScrollView {
	 /**
	  * A fling needs more than 5 pixels of horizontal travel and over 300 pixels per second.
	  */
	 private static final int SWIPE_MIN_DISTANCE = 5;
	 private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	  
	 private GestureDetector mGestureDetector;
	 
	 private int mItemWidth;
	 private int mNumberOfItems;
	 /**
	  * Fling and the goOne methods keep this within 0 to mNumberOfItems - 1; goTo stores whatever
	  * it is given.
	  */
	 private int mActiveItem = 0;
	 
	 private ScrollListener mScrollListener;
	 private PositionChangeListener mPositionChangeListener;
	 
	 public SnappingHorizontalScrollView(Context context) {
		super(context);
	} 
	
	public SnappingHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 
	
	public SnappingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle);
	} 
	
	public void setUpSnap(Context context, final int itemWidth, int numberOfItems, final int initialItem) {
		mNumberOfItems = numberOfItems;
		mItemWidth = itemWidth;
		
		final SnappingHorizontalScrollView self = this;
		
	    OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				
				// A fling the detector handles is consumed here, so the release snap below does
				// not run for it.
				if (mGestureDetector.onTouchEvent(event)) {
					// If a fling gesture has started, consume it
					consumed = true;
				} else {
				    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				    	// Rounding adds half a width before dividing: width 300 and scrollX 449
				    	// give item 1, 450 gives item 2.
				    	int scrollX = self.getScrollX();
				    	
				    	// Snap to the nearest item
				   	    mActiveItem = (scrollX + mItemWidth / 2) / mItemWidth;
				   	    int scrollTo = mActiveItem * mItemWidth;
				   	    
				   	    self.mySmoothScrollTo(scrollTo, 0);
				   	    
				   	    // Consumed, so the view's own onTouchEvent does not receive this release.
				   	    consumed = true;  
				    }			
				}
				
				return consumed;
			}
		};
		
		this.setOnTouchListener(touchListener);

	    mGestureDetector = new GestureDetector(context, new MyGestureDetector());
	    
	    mActiveItem = initialItem;
	    
	    self.post(new Runnable() {
            @Override
            public void run() {
            	// Runs later on the UI thread; width 300 and initial item 2 jump to x 600 without
            	// animation.
            	self.scrollTo(initialItem * itemWidth, 0);
           }
        });
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		// Reports visibility at the current offset, unanimated, for every touch the base class
		// receives.
		this.postVisibilitiesForPosition(this.getScrollX(), false);
		return result;
	}
	
	private void mySmoothScrollTo(int x, int y) {
		this.smoothScrollTo(x, y);
		
		// Visibility is reported once for the target x, animated, not per scroll frame.
		this.postVisibilitiesForPosition(x, true);
	}
		
	/**
	 * Visibility is 1 when an item is fully shown and falls below 0 for items farther off: width
	 * 300 at position 450 gives item 1 and item 2 each 0.5, item 0 and item 3 each -0.5. Items two
	 * away are never animated.
	 */
	private void postVisibilitiesForPosition(int position, boolean animate) {
		if (mScrollListener != null) {
			int leftItem = position / mItemWidth;	  	    	
	  	    float rightItemVisibility = (float)(position % mItemWidth) / mItemWidth;
	  	    
	  	    mScrollListener.onItemVisibilityChanged(leftItem, 1 - rightItemVisibility, animate);
		    if (leftItem + 1 < mNumberOfItems) {
		    	mScrollListener.onItemVisibilityChanged(leftItem + 1, rightItemVisibility, animate);
		    }
		    
		    if (leftItem - 1 >= 0) {
		    	mScrollListener.onItemVisibilityChanged(leftItem - 1, 0 - rightItemVisibility, animate);
		    }
		    
		    if (leftItem - 2 >= 0) {
		    	mScrollListener.onItemVisibilityChanged(leftItem - 2, -1 - rightItemVisibility, false);
		    }
		    
		    if (leftItem + 2 < mNumberOfItems) {
		    	mScrollListener.onItemVisibilityChanged(leftItem + 2, rightItemVisibility - 1, false);
		    }
		}
		
		if (mPositionChangeListener != null) {
			// 450 / 300 gives 1.5, halfway between items 1 and 2.
			float p = (float)position / mItemWidth;						
			mPositionChangeListener.onPositionChanged(p);
		}
	}
	
	public void setScrollListener(ScrollListener listener) {
		mScrollListener = listener;
	}
	
	public void setPositionChangeListener(PositionChangeListener positionChangeListener) {
		mPositionChangeListener = positionChangeListener;
	}
	
	public void goOneLeft() {
		// Stops at the ends, so on item 0 this does nothing.
		if (mActiveItem > 0) {
			this.goTo(mActiveItem - 1);
		}
	}
		
	public void goOneRight() {
		if (mActiveItem < mNumberOfItems - 1) {
			this.goTo(mActiveItem + 1);
		}
	}
	
	public void goTo(int item) {
		mActiveItem = item;
		this.mySmoothScrollTo(mActiveItem * mItemWidth, 0);
	}
	
	public interface ScrollListener {
	   void onItemVisibilityChanged(int item, float visibility, boolean animate);	
	}
	
	public interface PositionChangeListener {
		void onPositionChanged(float position);
	}
	 
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try {
	            // A leftward swipe advances to the next item, capped at the last.
	            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                mActiveItem = (mActiveItem < mNumberOfItems - 1) ? mActiveItem + 1 : mNumberOfItems - 1;
	            	
		            mySmoothScrollTo(mActiveItem * mItemWidth, 0);  	
	            	
	                return true;
	            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		            mActiveItem = (mActiveItem > 0) ? mActiveItem - 1 : 0;
		            	
		            mySmoothScrollTo(mActiveItem * mItemWidth, 0);  
		            
		            return true;
	            }
	        } catch (Exception e) {
	            // Any exception, such as a null first event, is logged and the fling treated as
	            // unhandled.
	            Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
	        }
	        // A short or slow fling returns false, leaving the release to the nearest-item snap.
	        return false;
	    }

	}
}
