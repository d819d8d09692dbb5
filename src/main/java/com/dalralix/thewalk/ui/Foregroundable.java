package com.dalralix.thewalk.ui;

/**
 * A fragment told when it comes back on top of the activity.
 */
public interface Foregroundable {
    void onForeground();
}
