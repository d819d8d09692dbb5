// Stands in for Crashlytics' core kit (com.crashlytics.android.core), which no registry here
// serves. A plain stand-in for the crash reporting service: logged exceptions go to the Android
// log, unless the core was built disabled.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "CrashlyticsCore";

    public static class Builder {

        private boolean mDisabled;

        public Builder disabled(boolean isDisabled) {
            mDisabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }

    private final boolean mDisabled;

    private CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    public void logException(Throwable throwable) {
        if (!mDisabled) {
            Log.e(TAG, "logged exception", throwable);
        }
    }
}
