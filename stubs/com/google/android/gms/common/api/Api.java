// Stands in for Google Play services' Api (com.google.android.gms.common.api), which no registry
// here serves: an API a GoogleApiClient is built with. A client ends what each of its APIs started
// for it when it disconnects.
package com.google.android.gms.common.api;

public abstract class Api {

    protected abstract void onDisconnect(GoogleApiClient client);
}
