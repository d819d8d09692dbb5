/*
 * Single-method callback interface whose only argument is the dismissed View.
 */
package com.dalralix.thewalk.ui;

import android.view.View;

public interface OnDismissListener {
    void onDismiss(View view);
}
