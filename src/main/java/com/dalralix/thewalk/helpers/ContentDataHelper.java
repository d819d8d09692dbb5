/*
 * Looks up content details by unlock code. On the first lookup it parses the raw resource
 * static_content_data with Gson into ContentBundle objects. It then builds a map from unlock code
 * to bundle, which both public getters read afterwards. The parsed data stays in static fields for
 * the life of the process.
 */
package com.dalralix.thewalk.helpers;

import com.google.gson.Gson;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.ContentBundle;

import java.util.HashMap;

/**
 * Looks up content details by unlock code from the bundled static content data
 */
public class ContentDataHelper {
    private static final String TAG = "ContentDataHelper";
    private static final boolean DLOG = false;

    private static ContentBundle[] contentBundles;
    private static HashMap<String, ContentBundle> contentDetailsMap;

    public static String getContentDetails(String code) {
        // Builds the map lazily on first use; later calls reuse it.
        if (contentDetailsMap == null) buildContentDetailsMap();
        ContentBundle bundle = contentDetailsMap.get(code);
        // An unknown code returns null, as does a bundle whose field is unset.
        return bundle == null ? null : bundle.contentDetails;
    }

    public static String getSecondaryContentDetails(String code) {
        if (contentDetailsMap == null) buildContentDetailsMap();
        ContentBundle bundle = contentDetailsMap.get(code);
        return bundle == null ? null : bundle.secondaryContentDetails;
    }

    private static void buildContentDetailsMap() {
        // Loads the array on first use, so the resource is parsed at most once.
        if (contentBundles == null) getContentBundles();
        contentDetailsMap = new HashMap<String, ContentBundle>();
        for (ContentBundle bundle : contentBundles) {
            // When two bundles share an unlock code, the one later in the file replaces the
            // earlier one.
            contentDetailsMap.put(bundle.unlockCode, bundle);
        }
    }

    private static void getContentBundles() {
        WalkApplication app = WalkApplication.getInstance();
        String rawJSON = RawStringHelper.getString(app, R.raw.static_content_data);

        Gson gson = new Gson();
        contentBundles = gson.fromJson(rawJSON, ContentBundle[].class);
    }
}
