// Stands in for the APK expansion zip library's APKExpansionSupport
// (com.android.vending.expansion.zipfile), which no registry here serves: finds the app's
// expansion files in its OBB folder and opens them as one ZipResourceFile.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens main.&lt;mainVersion&gt;.&lt;package&gt;.obb and, when patchVersion is not 0,
     * patch.&lt;patchVersion&gt;.&lt;package&gt;.obb from Context.getObbDir(); the patch's entries
     * replace the main file's. Null when neither file is there.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion)
            throws IOException {
        File obbDir = context.getObbDir();
        String packageName = context.getPackageName();
        ZipResourceFile zipResourceFile = null;

        File mainFile = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        if (mainFile.isFile()) {
            zipResourceFile = new ZipResourceFile();
            zipResourceFile.addFile(mainFile);
        }
        if (patchVersion != 0) {
            File patchFile = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
            if (patchFile.isFile()) {
                if (zipResourceFile == null) {
                    zipResourceFile = new ZipResourceFile();
                }
                zipResourceFile.addFile(patchFile);
            }
        }
        return zipResourceFile;
    }
}
