/*
 * Checks the mission menu of MainActivity. A fresh player sees one card, for TW-E01, and its Play
 * opens the story map with that mission code. Aborting a mission in progress needs a confirm
 * dialog; only then is the game controller cleared, the card shows Play again and FitService is
 * stopped.
 */
package com.dalralix.thewalk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.service.googlefit.FitService;
import com.dalralix.thewalk.ui.fragments.MapFragment;
import com.dalralix.thewalk.ui.fragments.StoryMapFragment;
import com.dalralix.thewalk.ui.fragments.WalkMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the mission menu. */
@RunWith(RobolectricTestRunner.class)
public class UiMenuTest extends UiTestBase {

    @Test
    public void aCardPerUnlockedMissionWhosePlayOpensItsMap() throws Exception {
        MainActivity activity = launchToMenu();

        View menu = screen(activity).getView();
        LinearLayout cards = (LinearLayout) menu.findViewById(R.id.item_list);
        // Only TW-E01 is unlocked for a new player, so there is one card.
        assertEquals(1, cards.getChildCount());
        View card = cards.getChildAt(0);
        assertEquals("The Walk Begins", text(card, R.id.mission_title));
        assertEquals("Play", text(card, R.id.mission_action_button));

        click(card.findViewById(R.id.mission_action_button));
        assertTrue(screen(activity) instanceof StoryMapFragment);
        assertEquals("TW-E01", screen(activity).getArguments().getString(MapFragment.MISSION_CODE));
    }

    @Test
    public void abortAfterTheConfirmEndsTheMissionInProgress() throws Exception {
        ServiceController<FitService> fit = prepareService(FitService.class);
        MainActivity activity = launchToMenu();
        // The first click on the card's Play opens the map; the second, on the map's own action
        // button, starts the mission.
        click(screen(activity).getView().findViewById(R.id.mission_action_button));
        click(screen(activity).getView().findViewById(R.id.mission_action_button)); // Start
        deliverStart(fit);
        // Back leaves the running mission for the menu, with its game controller still held.
        activity.onBackPressed();
        idle();
        assertTrue(screen(activity) instanceof WalkMenuFragment);

        // Google Fit is switched off while FitService tracks the mission
        changeSetting(activity, "key_google_fit");
        View card = ((LinearLayout) screen(activity).getView().findViewById(R.id.item_list)).getChildAt(0);
        assertEquals("Continue", text(card, R.id.mission_action_button));
        click(card.findViewById(R.id.mission_abort_button));
        assertNotNull("nothing ends before the confirm", app().getGameController());
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        assertNull(app().getGameController());
        // The same card view is read again, so the menu has updated it in place after the abort.
        assertEquals("Play", text(card, R.id.mission_action_button));
        Intent stopped = null;
        // Drains the queue of stopped services and keeps the last one, which must be FitService;
        // the test needs at least one.
        for (Intent next; (next = shadowOf(app()).getNextStoppedService()) != null; ) {
            stopped = next;
        }
        assertEquals(FitService.class.getName(), stopped.getComponent().getClassName());
    }
}
