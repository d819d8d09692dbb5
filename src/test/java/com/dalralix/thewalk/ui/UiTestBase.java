package com.dalralix.thewalk.ui;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalralix.thewalk.CoreTestBase;
import com.dalralix.thewalk.R;

import org.robolectric.Robolectric;

import java.io.IOException;


/**
 * What the phone does around MainActivity in the Ui tests: the launcher's start, taps.
 */
abstract class UiTestBase extends CoreTestBase {

    /** A phone without the expansion file (the shared storage outlives a test). */
    static void removeExpansionFile() {
        expansionFile().delete();
    }

    /** Starts MainActivity as the launcher does and lets the main thread settle. */
    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** A returning player: the expansion file in place and the tutorial done. */
    static MainActivity launchToMenu() throws IOException {
        placeExpansionFile();
        app().setTutorialComplete();
        return launch();
    }

    static Fragment screen(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** The first view in the tree that is of the given class, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
