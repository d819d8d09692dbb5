// Stands in for Google Play services' PendingResult (com.google.android.gms.common.api), which no
// registry here serves. The stand-in's results are known when the call returns, so the callback
// gets the result as soon as it is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
