package com.dalralix.thewalk.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.helpers.RawStringHelper;
import com.dalralix.thewalk.ui.BaseFragment;

/**
 * Fragment showing HTML from assets in a web view. The HTML file should be located in
 * assets/html and its name (without extension) provided through the "ARGUMENT_PAGE_NAME"
 * argument to this fragment. A title can be provided with "ARGUMENT_TITLE".
 */
public class WebViewFragment extends BaseFragment {
	public static final String TAG = "WebViewFragment";

	public static final String PAGE_NAME = "ARGUMENT_PAGE_NAME";
	public static final String TITLE = "ARGUMENT_TITLE";

	private String mTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Retrieve the root view and its important children
		View rootView = inflater.inflate(R.layout.web_view_fragment, container, false);
		WebView webView = (WebView) rootView.findViewById(R.id.web_view);

		// Load HTML and set up UI	    
		String pageName = getArguments().getString(PAGE_NAME);
		mTitle = getArguments().getString(TITLE);
		
		String html = RawStringHelper.getAsset(getActivity(), "html/" + pageName + ".html");
		// The HTML is passed as it is, not URL-encoded, so '%' and '#' in it stay text; with no base
		// URL, relative links or images in it have no base to resolve against.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Apply this fragment's title whenever it becomes active
		getActivity().setTitle(mTitle);
	}
}
