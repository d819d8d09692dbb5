// Stands in for Fabric (io.fabric.sdk.android), which no registry here serves: the crash reporting
// service's entry point, here a plain stand-in that keeps the kits it is started with, for
// getKit to hand back.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Kit[] sKits = new Kit[0];

    /** Each call (one per application start) replaces the kits kept before. */
    public static void with(Context context, Kit... kits) {
        // Fabric itself keeps the first call's kits only.
        sKits = kits;
    }

    /** The kit of the given class; null when none was started. */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        for (Kit kit : sKits) {
            if (kitClass.isInstance(kit)) {
                return kitClass.cast(kit);
            }
        }
        return null;
    }
}
