/*
 * Launches MainActivity under Robolectric with and without the expansion file in place and checks
 * which first screen appears: the tutorial on a first launch, the menu once the tutorial is done,
 * and the download screen with the downloader service when the file is absent. It also swipes
 * through the tutorial pages. The shows helper finds text in the view tree, and swipeLeft
 * dispatches a synthetic touch gesture.
 */
package com.dalralix.thewalk.ui;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.service.WalkOBBDownloaderService;
import com.dalralix.thewalk.ui.fragments.OBBDownloadFragment;
import com.dalralix.thewalk.ui.fragments.TutorialFragment;
import com.dalralix.thewalk.ui.fragments.WalkMenuFragment;
import com.dalralix.thewalk.ui.views.SnappingHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1 to 3: the launch, the expansion file download and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class UiLaunchTest extends UiTestBase {

    @Test
    public void firstLaunchShowsTheTutorialAndALaterOneTheMenu() throws Exception {
        // With the expansion file in place, the launch goes to the tutorial instead of the
        // download screen.
        placeExpansionFile();

        MainActivity first = launch();
        assertTrue(screen(first) instanceof TutorialFragment);
        // A new player starts with the first episode, and the upgrade steps ran for this build
        assertEquals("TW-E01", app().getUnlockedMissions().get(0).getMissionCode());
        assertEquals(1, app().getUnlockedMissions().size());
        // A default of 0 makes the check fail if the upgrade steps never wrote app_build.
        assertEquals(WalkApplication.APP_BUILD_INT,
                PreferenceManager.getDefaultSharedPreferences(app()).getInt("app_build", 0));

        app().setTutorialComplete();
        // A second launch in the same test now lands on the menu, since the tutorial is marked
        // done.
        MainActivity later = launch();
        assertTrue(screen(later) instanceof WalkMenuFragment);
    }

    @Test
    public void withoutTheExpansionFileTheDownloaderServiceIsStartedAndItsStateShown() {
        removeExpansionFile();
        // The downloader is prepared before the launch so that deliverStart can hand it the start
        // once the activity is up.
        ServiceController<WalkOBBDownloaderService> downloader = prepareService(WalkOBBDownloaderService.class);

        MainActivity activity = launch();
        deliverStart(downloader);

        assertTrue(screen(activity) instanceof OBBDownloadFragment);
        assertEquals(activity.getString(R.string.downloader_state_failed_fetching_url),
                text(screen(activity).getView(), R.id.text_view));
    }

    @Test
    public void swipingToTheLastTutorialPageOpensTheMenuAndMarksTheTutorialDone() throws Exception {
        placeExpansionFile();
        MainActivity activity = launch();
        SnappingHorizontalScrollView pages = find(screen(activity).getView(), SnappingHorizontalScrollView.class);
        assertTrue(shows(pages, "Welcome to The Walk.\nEvery step you take moves the story on."));

        // From the first of the three pages to the third, then on to the closing page
        for (int page = 0; page < 2; page++) {
            assertTrue(screen(activity) instanceof TutorialFragment);
            swipeLeft(pages);
        }
        // After two swipes the tutorial stays open and unfinished; the third swipe, onto the
        // closing page, is the one that marks it done and opens the menu.
        assertFalse(app().isTutorialComplete());
        swipeLeft(pages);

        assertTrue(app().isTutorialComplete());
        assertTrue(screen(activity) instanceof WalkMenuFragment);
    }

    /** Whether a text view in the tree shows the text. */
    private static boolean shows(View root, String text) {
        // Compares the full displayed text exactly, so a text view holding more than the string
        // does not count.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        // Searches children depth first and stops at the first match; views that are neither text
        // views nor groups yield false.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A quick swipe from right to left across the view. */
    static void swipeLeft(View view) {
        // Starting at 80% of the width, four moves of 15% each bring the finger to 20%, where it
        // lifts after 50 ms; on a 1000-pixel-wide view that is 800, 650, 500, 350 and 200.
        float y = view.getHeight() / 2f;
        float right = view.getWidth() * 0.8f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    right - step * view.getWidth() * 0.15f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP,
                right - view.getWidth() * 0.6f, y, 0));
        idle();
    }
}
