/*
 * Shows a collectible's image from expansion assets in a zoomable GestureImageView, with an
 * optional reverse side. The CONTENT_CODE argument names both files, "<code>.png" for the front
 * and "<code>-reverse.png" for the back. When the back loads, it is stacked hidden in the same
 * container, and the flip button swaps the visibility of the two views.
 */
package com.dalralix.thewalk.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.polites.android.GestureImageView;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.helpers.BitmapHelper;
import com.dalralix.thewalk.ui.BaseFragment;

public class CollectibleViewerFragment extends BaseFragment {

    public static final String TAG = "CollectibleViewerFragment";

    public static final String CONTENT_CODE = "CONTENT_CODE";

    private GestureImageView mFrontImageView;
    private GestureImageView mBackImageView;

    /**
     * Tracks which side is visible; the flip button inverts it after swapping the views.
     */
    private boolean mViewingFront = true;
    /**
     * True only when a reverse bitmap loaded; it decides whether the flip button is shown.
     */
    private boolean mFlippable = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout base = (RelativeLayout) inflater.inflate(
                R.layout.collectible_viewer_fragment, container, false);

        mFrontImageView = new GestureImageView(getActivity());
        mFrontImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mBackImageView = new GestureImageView(getActivity());
        mBackImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Bundle args = getArguments();
        // Without the argument no image is added and an error is logged; the flip button then
        // stays hidden because mFlippable is false.
        if (args != null && args.containsKey(CONTENT_CODE)) {
            RelativeLayout imageContainer = (RelativeLayout) base.findViewById(R.id.container);
            imageContainer.addView(mFrontImageView);
            String path = args.getString(CONTENT_CODE) + ".png";
            String backPath= args.getString(CONTENT_CODE) + "-reverse.png";
            mFrontImageView.setImageBitmap(BitmapHelper.getBitmapForExpansionAssetPath( path, getActivity() ));
            Bitmap backBitmap = BitmapHelper.getBitmapForExpansionAssetPath(backPath, getActivity());
            // A null bitmap means there is no reverse image; otherwise the back view is added
            // hidden, on top of the front view.
            if (backBitmap != null) {
                mBackImageView.setImageBitmap(backBitmap);
                mBackImageView.setVisibility(View.GONE);
                imageContainer.addView(mBackImageView);

                mFlippable = true;
            } else {
                mFlippable = false;
            }
        } else {
            Log.e(TAG, "CollectibleViewerFragment did not recieve a CONTENT_CODE argument");
        }

        View button = base.findViewById(R.id.action_flip);
        button.setVisibility(mFlippable ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibilities are chosen from the old value of mViewingFront, which is only then
                // inverted.
                mFrontImageView.setVisibility(mViewingFront ? View.GONE : View.VISIBLE);
                mBackImageView.setVisibility(mViewingFront ? View.VISIBLE : View.GONE);
                mViewingFront = !mViewingFront;
            }
        });

        return base;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar title is set again on every resume.
        getActivity().getActionBar().setTitle("Found an item");
    }
}
