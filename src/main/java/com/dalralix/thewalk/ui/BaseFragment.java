package com.dalralix.thewalk.ui;

import android.app.Fragment;

/**
 * A trivial base class for all fragments we display on this activity - just so we have a
 * shortcut to the parent activity.
 */
public abstract class BaseFragment extends Fragment
{
	/**
	 * The cast assumes the host is a MainActivity; before attach or after detach getActivity()
	 * returns null, and so does this.
	 */
	public MainActivity getWalkActivity() {
		return (MainActivity)getActivity();
	}
}
