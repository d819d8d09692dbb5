/*
 * Shows expansion-file download progress and hands off to the tutorial once nothing more needs
 * downloading. onCreateView asks the downloader library to start WalkOBBDownloaderService. If a
 * download is needed, it creates a client stub, which onResume connects and onPause disconnects;
 * the service then reports back through onServiceConnected, onDownloadStateChanged and
 * onDownloadProgress. The state text stored by onDownloadStateChanged becomes the prefix of each
 * later progress readout. Either reaching STATE_COMPLETED or needing no download at all ends in
 * MainActivity.showTutorial().
 */
package com.dalralix.thewalk.ui.fragments;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.helpers.BitmapHelper;
import com.dalralix.thewalk.service.WalkOBBDownloaderService;
import com.dalralix.thewalk.ui.BaseFragment;
import com.dalralix.thewalk.ui.MainActivity;

public class OBBDownloadFragment extends BaseFragment
	implements IDownloaderClient {
	
	private static final String TAG = "OBBDownloadFragment";
	private static final boolean DLOG = false;
	private TextView mTextView;
	private ProgressBar mProgressBar;
	private IDownloaderService mRemoteService;
	private IStub mDownloaderClientStub;
	/**
	 * Last localized state text, kept so that progress updates can append a percentage to it
	 * instead of replacing it.
	 */
	private CharSequence mDownloadStateMessage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.downloader_fragment, container, false);

		mTextView = (TextView) layout.findViewById(R.id.text_view);
		mTextView.setText("Initialising...");
		mProgressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
		mProgressBar.setProgress(0);

		// Handed to the downloader so that opening its notification returns to MainActivity;
		// CLEAR_TOP brings an existing instance forward instead of stacking a new one.
		Intent notifierIntent = new Intent(getWalkActivity(), MainActivity.class);
		notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(
				getActivity(), 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Start the download service (if required)
		int startResult = 0;
		try {
			startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(getActivity(),
					pendingIntent, WalkOBBDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			// Rethrown unchecked, so a failed package lookup crashes view creation rather than
			// continuing without knowing whether a download is needed.
			throw new RuntimeException(e);
		}
		
		// If download has started, set up the client stub to show
		// download progress
		if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
			// The stub is what receives service callbacks; it stays null when no download is
			// required, which is why onResume and onPause check it before use.
			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
					WalkOBBDownloaderService.class);
				
		} else {
			// Posted to the current thread's looper so that showTutorial runs after onCreateView
			// has returned, not while this view is still being built.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					getWalkActivity().showTutorial();
				}
			});
		}

		ImageView splash = (ImageView)layout.findViewById(R.id.splash);
		splash.setImageBitmap(BitmapHelper.getBitmapForAssetPath(
				"images/splash-bw.png",getActivity()));
		
		return layout;
	}
	
	@Override
    public void onResume() {
        // Bind to service created in onCreateView() to receive progress updates
        if (mDownloaderClientStub != null) {
            // Connect and disconnect are paired with resume and pause, so the client is bound only
            // while the fragment is in the foreground.
            mDownloaderClientStub.connect(getActivity());
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Disconnect download progress service
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(getActivity());
        }
        super.onPause();
    }

	@Override
	public void onServiceConnected(Messenger m) {
		// Wraps the service's messenger in a proxy, then registers this client's messenger with it
		// so the service knows where to send state and progress messages.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
	    mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		int id = Helpers.getDownloaderStringResourceIDFromState(newState);
		MainActivity activity = getWalkActivity();
		if (activity != null) {
	        // Skipped when no activity is attached, because the state string resource is resolved
	        // through the activity.
	        mDownloadStateMessage = activity.getText(id);
	        mTextView.setText(mDownloadStateMessage);        
	        if(newState == IDownloaderClient.STATE_COMPLETED){
	        	activity.showTutorial();
	        }
		}
	}
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
	    // Overall done over overall total: for example, 25 of 200 gives 0.125, shown as "<state>:
	    // 12.5%", with the bar set to 12 after the int cast truncates. A total of 0 makes this
	    // double division NaN or infinite rather than throwing.
	    double totalProgress = (double) progress.mOverallProgress / progress.mOverallTotal;
	    mTextView.setText(mDownloadStateMessage + String.format(": %.1f%%", totalProgress * 100));
	    mProgressBar.setProgress((int)(totalProgress * 100));
	}
}
