// Stands in for the APK expansion zip library's APKExpansionSupport
// (com.android.vending.expansion.zipfile), which no registry here serves: finds the app's
// main expansion file in its OBB folder and opens it as a ZipResourceFile.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens main.&lt;mainVersion&gt;.&lt;package&gt;.obb from Context.getObbDir(); null when it is
     * not there. The app has no patch file (patchVersion 0).
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion)
            throws IOException {
        File mainFile = new File(context.getObbDir(), "main." + mainVersion + "." + context.getPackageName() + ".obb");
        return mainFile.isFile() ? new ZipResourceFile(mainFile) : null;
    }
}
