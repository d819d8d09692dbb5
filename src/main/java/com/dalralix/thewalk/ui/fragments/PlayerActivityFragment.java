/*
 * Fills the activity screen each time the fragment resumes, with three sections: the current
 * episode, today, and lifetime statistics. onCreateView only looks up views and gives two
 * Minigraph helpers their bar views and width. onResume then fetches the player, the game
 * controller and today's narrative, and passes them to the populate methods. The episode section
 * is hidden when there is no game controller, and the summary merges the stored player records
 * with today's activity. After filling the screen, onResume sets the action bar title and hands
 * the controller to the walk service manager.
 */
package com.dalralix.thewalk.ui.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.models.ActivityNarrative;
import com.dalralix.thewalk.data.models.Player;
import com.dalralix.thewalk.helpers.NarrativeHelper;
import com.dalralix.thewalk.math.JourneyOutline;
import com.dalralix.thewalk.math.Route;
import com.dalralix.thewalk.service.WalkServiceManager;
import com.dalralix.thewalk.ui.BaseFragment;

public class PlayerActivityFragment extends BaseFragment {

	public static final String TAG =
			PlayerActivityFragment.class.getSimpleName();

	private static final boolean DLOG = false;

	private TextView mTodayStepsCountView;
	private View mEpisodeSectionView;
	private TextView mEpisodeSectionTitleView;
	private TextView mEpisodeMinCountView;
	private TextView mEpisodeInstructionView;
	private TextView mTodayMinCountView;

	private TextView mStatisticsSecondsView;
	private TextView mStatisticsAverageDailyActivity;
	private TextView mStatisticsMostActivityDay;
	private TextView mStatisticsLongestWalk;
	private TextView mStatisticsLongestRun;

	private GameController mGameController;
	/**
	 * Each Minigraph pairs a maximum label with a bar view whose width is set in proportion to
	 * progress; one serves the episode section and one serves today.
	 */
	private Minigraph mEpisodeMinigraph = new Minigraph();
	private Minigraph mTodayMinigraph = new Minigraph();

	public PlayerActivityFragment() {
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState
			) {
		View layout = 
				inflater.inflate(R.layout.player_activity, container, false);

		mEpisodeSectionView = 
				layout.findViewById(R.id.pa_section_this_episode);
		mEpisodeSectionTitleView = 
				(TextView)layout.findViewById(R.id.pa_this_episode_section_title);
		
		mEpisodeMinCountView = 
				(TextView)layout.findViewById(R.id.episode_min_count);
		mEpisodeInstructionView = 
				(TextView)layout.findViewById(R.id.episode_instruction);

		// Width is captured once from the container at inflation; both bars are scaled against
		// this value, which is not recomputed if the container later resizes.
		mEpisodeMinigraph.width = 
				container.getWidth();
		mEpisodeMinigraph.mGraphProgressBarView = 
				layout.findViewById(R.id.episode_minigraph_progress);
		mEpisodeMinigraph.mGraphMaxView = 
				(TextView)layout.findViewById(R.id.episode_minigraph_max);

		// Today
		mTodayMinCountView = 
				(TextView)layout.findViewById(R.id.today_min_count);
		mTodayStepsCountView = 
				(TextView)layout.findViewById(R.id.today_step_count);
		mTodayMinigraph.width = 
				container.getWidth();
		mTodayMinigraph.mGraphProgressBarView = 
				layout.findViewById(R.id.today_minigraph_progress);
		mTodayMinigraph.mGraphMaxView = 
				(TextView)layout.findViewById(R.id.today_minigraph_max);

		// Statistics
		mStatisticsSecondsView = 
				(TextView)layout.findViewById(R.id.statistics_value_seconds);
		mStatisticsAverageDailyActivity = 
				(TextView)layout.findViewById(R.id.statistics_value_average_daily_activity);
		mStatisticsMostActivityDay = 
				(TextView)layout.findViewById(R.id.statistics_value_most_activity_day);
		mStatisticsLongestWalk = 
				(TextView)layout.findViewById(R.id.statistics_value_longest_walk);
		mStatisticsLongestRun = 
				(TextView)layout.findViewById(R.id.statistics_value_longest_run);
		
		return layout;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		WalkApplication application = getWalkActivity().getWalkApplication();
		Player player = application.getPlayer();
		mGameController = application.getGameController();
		// Rebuilt on every resume so that today's figures include activity recorded while the
		// fragment was hidden.
		ActivityNarrative todaysNarrative = getTodaysNarrative();

		populateEpisodeFields(mGameController, player);
		populateTodayFields(todaysNarrative);
		populateSummaryFields(player, mGameController, todaysNarrative);

		// The title advertises new activity only when a controller exists and reports a manual
		// update; otherwise the plain title is used.
		if (mGameController != null && mGameController.isManualUpdateAvailable()) {
			getActivity().getActionBar().setTitle(R.string.action_show_activity_overlay_new_activity);
		} else {
			getActivity().getActionBar().setTitle(R.string.action_show_activity_overlay);
		}
		WalkServiceManager wsm = application.getWalkServiceManager();
		// Runs after the screen is filled; a null manager is skipped, and a null controller is
		// passed through as it is.
		if (wsm != null) {
			wsm.manageWalkService(mGameController);
		}
	}

	private void populateEpisodeFields(
			GameController gc,
			Player player
			) {
		// No game controller means no episode to show, so the whole section is hidden and none of
		// its fields are touched.
		if (gc == null) {
			mEpisodeSectionView.setVisibility(View.GONE);
			return;
		}
		
		mEpisodeSectionTitleView.setText(
				gc.getMission().getEpisodeString());

		double secondsExercisedTotal = gc.getMissionState().getTotalExerciseTime();
		
		Route route = gc.getRoute();
		// Episode length in seconds, scaled by the player's fitness multiplier; the remaining time
		// is that length minus the time already exercised.
		double secondsEpisode = route.walkingTimeWithMultiplier(
				(float)player.getAdaptiveFitnessRatingIfEnabled());
		double secondsToCompleteMission = secondsEpisode - secondsExercisedTotal;

		// The cast applies before the division, so seconds are truncated and then integer-divided:
		// 1000 s shows as 16.
		mEpisodeMinCountView.setText(
				Integer.toString((int)secondsExercisedTotal / 60));

		switch (gc.getMissionStatus()) {
		case COMPLETE:
			mEpisodeInstructionView.setText(
					"Congratulations! You have completed the episode.");
			break;
		case SETUP:
			// Case in which episode is at setup stage
			mEpisodeInstructionView.setText(
					"Plan a route of at least 30 minutes!");
			break;
		case IN_PROGRESS:
			// Remaining minutes are rounded up: a 2400 s episode with 1000 s done leaves 1400 s,
			// or 23.3 min, shown as "Walk for 24 more minutes".
			mEpisodeInstructionView.setText(String.format(
					"Walk for %.0f more minutes to complete the episode.",
					Math.ceil(secondsToCompleteMission / 60)));
			break;
		case TIMED_OUT:
			mEpisodeInstructionView.setText(String.format(
					"The episode was aborted"));
			break;
		default:
			break;
		}

		// The episode bar is updated for every status, as exercised seconds over episode seconds.
		mEpisodeMinigraph.update(
				secondsExercisedTotal,
				secondsEpisode);
	}

	private void populateSummaryFields(
			Player player, 
			GameController gameController, 
			ActivityNarrative todaysNarrative) {
		
		// Lifetime total is the stored run and walk time, plus the current mission's exercise time
		// when a controller exists.
		long secondsOfExerciseRecorded = (long)(player.totalRunTime + player.totalWalkTime);
		if (gameController != null) {
			secondsOfExerciseRecorded += gameController.getMissionState().getTotalExerciseTime();
		}
		long minutesOfExerciseRecorded = secondsOfExerciseRecorded / 60;
		
		mStatisticsSecondsView.setText(
				Long.toString(minutesOfExerciseRecorded));

		double todaysExercise = todaysNarrative
				.getSecondsRunning() + 
				todaysNarrative.getSecondsWalking();
		// Today counts toward the record before it is stored: the screen shows the larger of the
		// stored record and today's running plus walking seconds.
		double activityRecord = Math.max(player.dailyExerciseRecord, todaysExercise);
		
		// Treats today as one more sample in the running mean: an average of 1200 s over 4 days
		// plus 2000 s today gives (4800 + 2000) / 5 = 1360 s, shown as 22 minutes.
		double averageDailyExercise = (player.averageDailyExercise * player.noDailyExerciseValues 
				+ todaysExercise) / (player.noDailyExerciseValues + 1);
		
		// Find Longest Walk and Longest run
		double longestWalk = player.longestWalk;
		double longestRun = player.longestRun;
		
		// Check against the longest single blocks of time run and walked
		// todayNarrative is searched for the longest run and walks 
		// of sets of data within the same narrative
		for(JourneyOutline jo : todaysNarrative.getJourneyOutlines()) {
			longestWalk = Math.max(jo.getSecondsWalked(), longestWalk);
			longestRun = Math.max(jo.getSecondsRan(), longestRun);
		}

		// All four statistics are shown as whole minutes, truncated by the int cast.
		mStatisticsMostActivityDay.setText(Integer.toString((int)(activityRecord / 60)));
		mStatisticsLongestWalk.setText(Integer.toString((int)(longestWalk / 60)));
		mStatisticsLongestRun.setText(Integer.toString((int)(longestRun / 60)));
		mStatisticsAverageDailyActivity.setText(Integer.toString((int)(averageDailyExercise / 60)));
	}

	private void populateTodayFields(
			ActivityNarrative todayNarrative) {
		int todayMinutes = (int)todayNarrative.getSecondsExercising() / 60;
		int todaySteps = (int)todayNarrative.getStepCount();
		// The today graph is scaled to 100 minutes until that is passed, then to today's own
		// total, so the bar stays full: 45 min gives a 45% bar labelled "100 mins", and 130 min
		// gives a full bar labelled "130 mins".
		int todayTarget = Math.max(todayMinutes, 100);
		
		mTodayMinCountView.setText(Integer.toString(todayMinutes));
		mTodayStepsCountView.setText(Integer.toString(todaySteps));
		
		mTodayMinigraph.update(
				todayNarrative.getSecondsExercising(),
				todayTarget * 60);
	}

	private ActivityNarrative getTodaysNarrative() {
		// Opens a readable database through the application's helper; onResume calls this once per
		// resume.
		SQLiteDatabase db = 
			getWalkActivity().getWalkApplication().
				getDatabaseHelper().getReadableDatabase();
		NarrativeHelper nh = new NarrativeHelper(db);
		
		return nh.buildOngoingNarrative();
	}

	private class Minigraph {

		public TextView mGraphMaxView;
		public View mGraphProgressBarView;
		public int width;
		
		public void update(
				double progressSeconds,
				double totalSeconds
				) {
			// The label rounds total minutes up, so 2400 s reads "40 mins".
			mGraphMaxView.setText(
					String.format("%.0f mins", Math.ceil(totalSeconds / 60)));

			// Bar width is the progress fraction of the captured width: 1000 of 2400 s on a 480 px
			// container gives 200 px.
			mGraphProgressBarView.getLayoutParams().width = 
					(int)(((progressSeconds / totalSeconds) * width));
		}

	}
}
