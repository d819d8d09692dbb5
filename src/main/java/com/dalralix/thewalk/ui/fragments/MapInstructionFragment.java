/*
 * Shows a progress summary for the mission held by the active game controller, or the most recent
 * mission when there is no controller. It fills in the mission title, the scanned features out of
 * all scannable details, and the unlocked bonus collectibles out of those with INVENTORY flavour.
 * The found counts come from the player, using the mission's completion record and a readable
 * database.
 */
package com.dalralix.thewalk.ui.fragments;

import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.models.MissionCompletionRecord;

public class MapInstructionFragment extends Fragment {

    public static final String TAG = "MapInstructionFragment";
    /**
     * When true, onCreateView writes an info log entry.
     */
    public  static final boolean DEBUG = true; // turn on for debug logging

    private TextView mTitleView;
    private TextView mFeaturesTextView;
    private TextView mCollectiblesTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) Log.i(TAG, "onCreateView()");

        getActivity().getActionBar().setTitle(R.string.instructions_heading);

        // Inflate the layout for this fragment
        ScrollView base = (ScrollView) inflater.inflate(
                R.layout.mission_instruction_fragment, container, false);

        mTitleView = (TextView) base.findViewById(R.id.mission_title);
        mFeaturesTextView = (TextView) base.findViewById(R.id.features_scanned_readout);
        mCollectiblesTextView = (TextView) base.findViewById(R.id.collectibles_found_readout);

        WalkApplication app = WalkApplication.getInstance();
        Mission mission;
        // The active controller's mission takes priority over the most recently played one.
        if(app.getGameController() != null) {
            mission = app.getGameController().getMission();
        } else {
            mission = app.getMostRecentMission();
        }


        // With no mission, the title and readouts keep their layout defaults.
        if (mission != null) {
            SQLiteDatabase database = WalkApplication.getInstance().getDatabaseHelper().getReadableDatabase();
            MissionCompletionRecord mcr = getMissionCompletionRecord(database, mission);

            mTitleView.setText(mission.getMissionName());

            // The total counts every scannable detail in the mission's map data.
            int totalFeatures = mission.getMapData().getScannableDetails().length;
            int taggedFeatures = WalkApplication.getInstance().getPlayer().getScannedDetailsCount(mcr, database);

            mFeaturesTextView.setText(String.format("%d out of %d", taggedFeatures, totalFeatures));

            Collectible[] collectibles = mission.getMapData().getCollectibles();

            // Only INVENTORY collectibles count toward the total. For example, five collectibles
            // of which three are INVENTORY give "n out of 3".
            int totalCollectibles = 0;
            for (Collectible c : collectibles) {
                if (c.getFlavour() == Collectible.Flavour.INVENTORY) {
                    ++totalCollectibles;
                }
            }

            int unlockedCollectibles = WalkApplication.getInstance().getPlayer().getUnlockedBonusCollectiblesCount(mcr, database);
            mCollectiblesTextView.setText(String.format("%d out of %d", unlockedCollectibles, totalCollectibles));
        }

        return base;
    }

    /**
     * Looks up the completion record for the current player and the given mission.
     */
    private MissionCompletionRecord getMissionCompletionRecord(SQLiteDatabase database, Mission m) {
        return MissionCompletionRecord.getForMission(WalkApplication.getInstance().getPlayer(), m, database);
    }
}
