// Stands in for GestureImageView (com.polites.android), which no registry here serves: an
// ImageView whose image zooms with a pinch and pans with a drag. It shows the image fitted until
// the first touch, then moves it with the image matrix from where the fitting put it.
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    // Last focal point (the mean of the touching fingers), from which a drag pans.
    private float mLastFocusX;
    private float mLastFocusY;

    /**
     * With only this constructor, unlike the library's view, it cannot be inflated from layout
     * XML.
     */
    public GestureImageView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom has no minimum or maximum here.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            mMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        mScaleDetector.onTouchEvent(event);

        // A finger going up no longer counts towards the focal point.
        int action = event.getActionMasked();
        int liftedIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != liftedIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        float focusX = sumX / count;
        float focusY = sumY / count;

        if (action == MotionEvent.ACTION_MOVE) {
            mMatrix.postTranslate(focusX - mLastFocusX, focusY - mLastFocusY);
        }
        mLastFocusX = focusX;
        mLastFocusY = focusY;
        setImageMatrix(mMatrix);
        return true;
    }
}
