// Stands in for Google Fit's Fitness entry point (com.google.android.gms.fitness), which no
// registry here serves. SENSORS_API is what a GoogleApiClient is built with; SensorsApi reads the
// device's own step detector (see SensorsApi).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Fitness {

    public static final SensorsApi SensorsApi = new SensorsApi();

    /** Stops the client's sensor listeners when the client disconnects. */
    public static final Api SENSORS_API = new Api() {
        @Override
        protected void onDisconnect(GoogleApiClient client) {
            SensorsApi.removeAll(client);
        }
    };

    private Fitness() {
    }
}
