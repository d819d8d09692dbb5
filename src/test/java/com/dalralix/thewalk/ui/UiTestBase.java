package com.dalralix.thewalk.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalralix.thewalk.CoreTestBase;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.ui.views.WorldView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;


/**
 * What the phone does around MainActivity in the Ui tests: the launcher's start, taps.
 */
abstract class UiTestBase extends CoreTestBase {

    /** A phone without the expansion file (the shared storage outlives a test). */
    static void removeExpansionFile() {
        expansionFile().delete();
    }

    /**
     * Starts MainActivity as the launcher does and lets the main thread settle; the controller
     * plays the system's part when the activity goes to the background and comes back.
     */
    static ActivityController<MainActivity> launchController() {
        // The launcher's MAIN and LAUNCHER intent, so MainActivity gets the start a home screen
        // tap gives.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), MainActivity.class.getName());
        // setup() runs create, start, post-create, resume and visible; idle then runs what those
        // posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static MainActivity launch() {
        return launchController().get();
    }

    /** A returning player: the expansion file in place and the tutorial done. */
    static MainActivity launchToMenu() throws IOException {
        // Both go in before launch, so the activity starts with them in place.
        placeExpansionFile();
        app().setTutorialComplete();
        return launch();
    }

    /** From the menu: the first card's Play, then Start on the story map; returns the map screen. */
    static View startFirstMission(MainActivity activity, ServiceController<?> walkService) {
        // This id is the card's Play on the menu and Start on the map, hence the fresh screen
        // lookup between the clicks.
        click(screen(activity).getView().findViewById(R.id.mission_action_button));
        View map = screen(activity).getView();
        click(map.findViewById(R.id.mission_action_button));
        // Start asks for the walk service; its start is delivered before the map is returned.
        deliverStart(walkService);
        return map;
    }

    static Fragment screen(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View view) {
        // A click can post work to the main thread; idle runs it before the caller checks
        // anything.
        view.performClick();
        idle();
    }

    /** A finger's tap on the map at a point given in wixels from the map's bottom left. */
    static void tapMap(WorldView world, float x, float y) {
        // Example: at 2 pixels a wixel, a height of 1000 and yOffset 0, the point (200, 148) lands
        // at (400, 1000 - 296 = 704).
        float screenX = x * world.getPixelsPerWixel();
        // Screen y runs down from the top and wixels up from the bottom; yOffset is subtracted as
        // pixels.
        float screenY = world.getHeight() - (y * world.getPixelsPerWixel() - world.getYOffset());
        long down = SystemClock.uptimeMillis();
        world.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screenX, screenY, 0));
        // UP 100 ms after DOWN at the same point: a short press without movement.
        world.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, screenX, screenY, 0));
        idle();
    }

    /** Settings from the menu, a tap on the preference's row, and back. */
    static void changeSetting(MainActivity activity, String key) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        clickPreference(activity, key);
        // Back leaves the settings screen for the menu.
        activity.onBackPressed();
        idle();
    }

    /** A tap on the preference's row in the settings list. */
    static void clickPreference(MainActivity activity, String key) {
        PreferenceFragment settings = (PreferenceFragment) screen(activity);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int position = 0; position < rows.getCount(); position++) {
            // Compared by identity: the adapter's items are the Preference objects themselves.
            if (rows.getItem(position) == settings.findPreference(key)) {
                // A null view is passed; the list's listener still gets the position and id.
                list.performItemClick(null, position, rows.getItemId(position));
                idle();
                return;
            }
        }
        // A key with no row fails the test rather than silently changing nothing.
        throw new AssertionError("no row for " + key);
    }

    /** The first view in the tree that is of the given class, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth first: the root is checked before its children, and earlier children before later
        // ones.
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
