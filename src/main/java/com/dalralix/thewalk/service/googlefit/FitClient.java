/*
 * Connects to the Google Play services Fitness sensors API and streams step-count deltas to one
 * listener supplied by the caller. connect stores the listener, builds the GoogleApiClient once
 * and starts connecting. When the connection succeeds, the client looks up derived step-count
 * sources and registers the listener on each one. A failed connection is reported through a local
 * broadcast that carries the error code and the resolution intent. The hosting activity then
 * passes its ConnectionResult back through onConnectionResult, which reconnects, starts the
 * consent flow or shows the Play services error dialog. The mIsAuthorising flag is shared state
 * that stops repeat failure broadcasts until connect or a successful result clears it.
 */
package com.dalralix.thewalk.service.googlefit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import java.util.concurrent.TimeUnit;

public class FitClient {

    private static final boolean DLOG = false;
    private static final String TAG = FitClient.class.getSimpleName();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 666;

    /**
     * Built on the first connect and reused afterwards; the failure callback broadcasts with the
     * Context captured at that time.
     */
    private GoogleApiClient mClient;
    /**
     * Read when data sources are found, not when connect is called, so a later connect changes
     * which listener the next successful connection registers.
     */
    private OnDataPointListener mListener;

    /**
     * True once a failure has been broadcast; while it is set, later failures are only logged.
     */
    private boolean mIsAuthorising = false;

    public void connect(Context context, @NonNull OnDataPointListener listener) {
        mListener = listener;
        // Resets the failure guard on every call but builds a client only when none exists, so
        // repeated connects reuse the first client and its callbacks.
        buildFitnessClient(context);
        mClient.connect();
    }

    /**
     * Disconnects only an open connection; a client that is still connecting is left alone.
     */
    public void onStop() {
        if (mClient.isConnected())
            mClient.disconnect();
    }

    private boolean permissions() {
        return true;
    }

    private void buildFitnessClient(final Context context) {
        mIsAuthorising = false;
        if (mClient == null && permissions()) {
            mClient = new GoogleApiClient.Builder(context)
                    .addApi(Fitness.SENSORS_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            // Asks only for derived step-count-delta sources; if none come back,
                            // the loop below registers nothing and no data points arrive.
                            DataSourcesRequest dataSourceRequest = new DataSourcesRequest.Builder()
                                    .setDataTypes(DataType.TYPE_STEP_COUNT_DELTA)
                                    .setDataSourceTypes(DataSource.TYPE_DERIVED)
                                    .build();

                            ResultCallback<DataSourcesResult> dataSourcesResultCallback = new ResultCallback<DataSourcesResult>() {
                                @Override
                                public void onResult(@NonNull DataSourcesResult dataSourcesResult) {
                                    for (DataSource dataSource : dataSourcesResult.getDataSources(DataType.TYPE_STEP_COUNT_DELTA)) {
                                        registerFitnessDataListener(dataSource, DataType.TYPE_STEP_COUNT_DELTA);
                                    }
                                }
                            };

                            // The search runs asynchronously, and listeners are registered only
                            // when the callback above receives the results.
                            Fitness.SensorsApi.findDataSources(mClient, dataSourceRequest)
                                    .setResultCallback(dataSourcesResultCallback);
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult result) {
                            Log.w(TAG, "Google Play services connection failed. Cause: " +
                                    result.toString());

                            // This path has only a Context, so the broadcast passes the error and
                            // its resolution to a receiver, which can call onConnectionResult with
                            // an Activity.
                            authorisationFailed(context, result);
                        }
                    })
                    .build();
        }
    }

    private void registerFitnessDataListener(DataSource dataSource, DataType dataType) {
        // Covers a connection that finishes before any listener was supplied; the source is then
        // skipped and not retried.
        if (mListener == null) {
            Log.w(TAG, "attempted to register FitnessDataListener but no OnDataPointListener has been supplied");
            return;
        }

        SensorRequest request = new SensorRequest.Builder()
                .setDataSource(dataSource)
                .setDataType(dataType)
                .setSamplingRate(3, TimeUnit.SECONDS)
                .build();

        // The same listener is added for every matching source, so it can receive points from
        // several sources, each sampled about every three seconds.
        Fitness.SensorsApi.add(mClient, request, mListener);
    }

    private void authorisationFailed(Context context, ConnectionResult result) {
        if (!mIsAuthorising) {
            mIsAuthorising = true;

            // The receiver reads the status code and the resolution PendingIntent from these
            // extras; getResolution returns null when the error has no resolution.
            Intent notifyIntent = new Intent(FitService.FIT_NOTIFY_INTENT);
            notifyIntent.putExtra(FitService.FIT_EXTRA_NOTIFY_FAILED_STATUS_CODE,
                    result.getErrorCode());
            notifyIntent.putExtra(FitService.FIT_EXTRA_NOTIFY_FAILED_INTENT,
                    result.getResolution());
            // A local broadcast, so only receivers registered in this process see it.
            LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
        }
    }

    //connection callback specific methods

    public void onConnectionResult(Activity activity, ConnectionResult connectionResult) {
        // Reconnects only when no attempt is in progress or open, so a duplicate success result
        // does not start a second connect; clearing the guard lets a new failure be broadcast.
        if (connectionResult.isSuccess()) {
            if (!mClient.isConnecting() && !mClient.isConnected()) {
                mIsAuthorising = false;
                mClient.connect();
            }
        } else {
            Log.w(TAG, "failed to connect to Google Fit");

            // 5000: Google Fit needs OAuth permissions
            if (connectionResult.getErrorCode() == 5000 ||
                    connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
                try {
                    Log.d(TAG, "Google Fit connection failed with OAuth failure.  Trying to ask for consent");
                    // Opens the consent screen, whose outcome returns to the activity's
                    // onActivityResult under request code 2533; FitService.onActivityResult
                    // reconnects on RESULT_OK when that result is passed to it.
                    connectionResult.startResolutionForResult(activity, 2533);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution cannot be started, the failure is only logged and no
                    // reconnect is attempted.
                    Log.e(TAG, "Activity Thread Google Fit Exception while starting resolution activity", e);
                }
            } else {
                Log.e(TAG, "failed to connect to google fit api due to error code " + connectionResult.getErrorCode());
                // Show the localized error dialog
                GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                // The dialog depends on Play services availability on the device, not on the
                // connection's error code; if services are available or the problem can't be
                // resolved by the user, only the log line above appears.
                int resultCode = api.isGooglePlayServicesAvailable(activity);
                if (resultCode != ConnectionResult.SUCCESS && api.isUserResolvableError(resultCode)) {
                    Dialog errorDialog = api.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                    // The dismiss and cancel listeners only log; neither one reconnects or reports
                    // the outcome.
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Log.d(TAG, "google api error resolution onDismiss()");
                        }
                    });
                    errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "google api error resolution onCancel()");
                        }
                    });
                    errorDialog.show();
                }

            }
        }
    }
}
