// Stands in for Google Play services' GoogleApiAvailability (com.google.android.gms.common), which
// no registry here serves. The stand-in's services are part of the app, so they always count as
// available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * There is no store to install or update the services from, so no error is one the user can
     * resolve.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * A dialog naming the error; with nothing to resolve, the request code is not used.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
