/*
 * Shows the player's overall completion as ten pairs of readout and progress bar. The pairs cover
 * episodes, features and collectibles, three story achievement tiers, and challenges with three
 * challenge achievement tiers. Everything is read once in onCreateView from the player model
 * against the application's readable database, so the figures stay fixed until the view is
 * recreated. Each pair gets an "X out of Y" text and a bar whose maximum is the same fixed total.
 * Unlike the other screens, this class extends the framework Fragment directly and reaches the
 * application through WalkApplication.getInstance().
 */
package com.dalralix.thewalk.ui.fragments;

import android.app.Fragment;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.models.Player;

public class ProgressFragment extends Fragment {

	public static final String TAG = ProgressFragment.class.getSimpleName();
	/**
	 * When true, onCreateView logs its entry under TAG.
	 */
	public static final boolean DEBUG = true;
	
	// Top 3 items
	private TextView mEpisodesTextView;
	private ProgressBar mEpisodesProgress;
	private TextView mFeaturesTextView;
	private ProgressBar mFeaturesProgress;
	private TextView mCollectiblesTextView;
	private ProgressBar mCollectiblesProgress;
	
	// Middle 3 items
	private TextView mDiiadReadoutTextView;
	private ProgressBar mDiiadProgress;
	private TextView mKeepMovingReadoutTextView;
	private ProgressBar mKeepMovingProgress;
	private TextView mPercentReadoutTextView;
	private ProgressBar mPercentProgress;
	
	// Bottom 4 items
	private TextView mChallengeReadoutTextView;
	private ProgressBar mChallengeProgress;
	private TextView mBronzeReadoutTextView;
	private ProgressBar mBronzeProgress;
	private TextView mSilverReadoutTextView;
	private ProgressBar mSilverProgress;
	private TextView mGoldReadoutTextView;
	private ProgressBar mGoldProgress;

	/**
	 * Fixed denominators for the readouts and maximums for the bars; they are constants here, not
	 * database queries, so changing a total means editing them.
	 */
	private static final int TOTAL_FEATURES = 904;
	private static final int TOTAL_COLLECTIBLES = 91;
	private static final int TOTAL_MISSIONS = 51;
	private static final int TOTAL_CHALLENGE = 14;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (DEBUG) Log.i(TAG, "onCreateView()");

		// Set on every view creation, so returning to this screen restores the heading.
		getActivity().getActionBar().setTitle(R.string.progress_heading);

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.progress_fragment,
				container, false);

		mEpisodesTextView = (TextView) layout.findViewById(R.id.episodes_readout);
		mEpisodesProgress = (ProgressBar) layout.findViewById(R.id.episodes_progress);
		
		mFeaturesTextView = (TextView) layout.findViewById(R.id.features_readout);
		mFeaturesProgress = (ProgressBar) layout.findViewById(R.id.features_progress);
		
		mCollectiblesTextView = (TextView) layout
				.findViewById(R.id.collectibles_readout);
		mCollectiblesProgress = (ProgressBar) layout
				.findViewById(R.id.collectibles_progress);

		// Middle 3 items
		mDiiadReadoutTextView = (TextView) layout.findViewById(R.id.diiad_readout);
		mDiiadProgress = (ProgressBar) layout.findViewById(R.id.diiad_progress);

		mKeepMovingReadoutTextView = (TextView) layout.findViewById(R.id.km_readout);
		mKeepMovingProgress = (ProgressBar) layout.findViewById(R.id.km_progress);

		mPercentReadoutTextView = (TextView) layout
				.findViewById(R.id.percent_readout);
		mPercentProgress = (ProgressBar) layout.findViewById(R.id.percent_progress);

		// Bottom 4 items
		mChallengeReadoutTextView = (TextView) layout.findViewById(R.id.challenges_readout);
		mChallengeProgress = (ProgressBar) layout.findViewById(R.id.challenges_progress);

		mBronzeReadoutTextView = (TextView) layout.findViewById(R.id.bronze_readout);
		mBronzeProgress = (ProgressBar) layout.findViewById(R.id.bronze_progress);

		mSilverReadoutTextView = (TextView) layout.findViewById(R.id.silver_readout);
		mSilverProgress = (ProgressBar) layout.findViewById(R.id.silver_progress);

		mGoldReadoutTextView = (TextView) layout.findViewById(R.id.gold_readout);
		mGoldProgress = (ProgressBar) layout.findViewById(R.id.gold_progress);

		// The application singleton supplies both the database and the player; every count below
		// is queried against this one readable database.
		WalkApplication app = WalkApplication.getInstance();
        SQLiteDatabase db = app.getDatabaseHelper()
                .getReadableDatabase();

		Player player = app.getPlayer();

		// Top 3 items
		int storyCompleted = player.getStoryMissionsUnlocked(db);
		int challengeCompleted = player.getChallengeMissionsUnlocked(db);
		
		int featuresUnlocked = player.getTotalScannedDetailsCount(db);
		int collectiblesUnlocked = player.getTotalUnlockedBonusCollectiblesCount(db);
		
		// Middle 3 items
		int diiadUnlocked = player.getTotalAchievementsStoryBronze(db);
		int kmUnlocked = player.getTotalAchievementsStorySilver(db);
		int percentUnlocked = player.getTotalAchievementsStoryGold(db);
		
		// Bottom 4 items
		int bronze = player.getTotalAchievementsChallengeBronze(db);
		int silver = player.getTotalAchievementsChallengeSilver(db);
		int gold = player.getTotalAchievementsChallengeGold(db);

		// Episodes, features and collectibles readout
		mEpisodesTextView.setText(String.format("%d out of %d",
				storyCompleted, TOTAL_MISSIONS));
		// setMax comes before setProgress so the value is clamped against the intended maximum
		// rather than the layout's; a count above the total fills the bar while the text still
		// shows the real number, such as "52 out of 51".
		mEpisodesProgress.setMax(TOTAL_MISSIONS);
		mEpisodesProgress.setProgress(storyCompleted);

		mFeaturesTextView
				.setText(String.format("%d out of %d", featuresUnlocked, TOTAL_FEATURES));
		mFeaturesProgress.setMax(TOTAL_FEATURES);
		mFeaturesProgress.setProgress(featuresUnlocked);

		mCollectiblesTextView.setText(String.format("%d out of %d",
				collectiblesUnlocked, TOTAL_COLLECTIBLES));
		mCollectiblesProgress.setMax(TOTAL_COLLECTIBLES);
		mCollectiblesProgress.setProgress(collectiblesUnlocked);

		// Middle 3 items
		mDiiadReadoutTextView.setText(String.format("%d out of %d",
				diiadUnlocked, TOTAL_MISSIONS));
		mDiiadProgress.setMax(TOTAL_MISSIONS);
		mDiiadProgress.setProgress(diiadUnlocked);

		mKeepMovingReadoutTextView.setText(String.format("%d out of %d",
				kmUnlocked, TOTAL_MISSIONS));
		mKeepMovingProgress.setMax(TOTAL_MISSIONS);
		mKeepMovingProgress.setProgress(kmUnlocked);

		mPercentReadoutTextView.setText(String.format("%d out of %d",
				percentUnlocked, TOTAL_MISSIONS));
		mPercentProgress.setMax(TOTAL_MISSIONS);
		mPercentProgress.setProgress(percentUnlocked);

		// Finally, Challenges and bronze, silver and gold achivements readout
		mChallengeReadoutTextView.setText(String.format("%d out of %d",
				challengeCompleted, TOTAL_CHALLENGE));
		mChallengeProgress.setMax(TOTAL_CHALLENGE);
		mChallengeProgress.setProgress(challengeCompleted);
		
		mBronzeReadoutTextView.setText(String.format("%d out of %d",
				bronze, TOTAL_CHALLENGE));
		mBronzeProgress.setMax(TOTAL_CHALLENGE);
		mBronzeProgress.setProgress(bronze);
		
		mSilverReadoutTextView.setText(String.format("%d out of %d",
				silver, TOTAL_CHALLENGE));
		mSilverProgress.setMax(TOTAL_CHALLENGE);
		mSilverProgress.setProgress(silver);
		
		mGoldReadoutTextView.setText(String.format("%d out of %d",
				gold, TOTAL_CHALLENGE));
		mGoldProgress.setMax(TOTAL_CHALLENGE);
		mGoldProgress.setProgress(gold);
		
		return layout;
	}

	public long getDbCount(String tableName, SQLiteDatabase db) {
		// Returns the number of rows in the named table, using DatabaseUtils.queryNumEntries.
		return DatabaseUtils.queryNumEntries(db, tableName);
	}
}
