package com.dalralix.thewalk.ui.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalralix.thewalk.GameController;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.MissionSummary;
import com.dalralix.thewalk.data.models.MissionCompletionRecord;
import com.dalralix.thewalk.helpers.ContentDataHelper;
import com.dalralix.thewalk.service.WalkServiceManager;

import java.util.Locale;

public class ChallengeCompleteFragment extends Fragment
{
	public static String TAG = "ChallengeCompleteFragment";
	public static boolean DEBUG = true;
	private final GameController gameController;

	/**
	 * The controller is captured at construction, so this fragment shows the mission that is
	 * current when it is created.
	 */
	public ChallengeCompleteFragment()
	{
		WalkApplication application = WalkApplication.getInstance();
		gameController = application.getGameController();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.challenge_ended_fragment,	container, false);

		// prepare the views
		View bronzeHolder = linearLayout.findViewById(R.id.bronze_award);
		View silverHolder = linearLayout.findViewById(R.id.silver_award);
		View goldHolder = linearLayout.findViewById(R.id.gold_award);
		ImageView bronzeIcon = (ImageView)linearLayout.findViewById(R.id.icon_bronze);
		ImageView silverIcon = (ImageView)linearLayout.findViewById(R.id.icon_silver);
		ImageView goldIcon = (ImageView)linearLayout.findViewById(R.id.icon_gold);
		TextView bronzeHeading = (TextView)linearLayout.findViewById(R.id.heading_bronze);
		TextView silverHeading = (TextView)linearLayout.findViewById(R.id.heading_silver);
		TextView goldHeading = (TextView)linearLayout.findViewById(R.id.heading_gold);
		TextView bronzeText = (TextView)linearLayout.findViewById(R.id.text_bronze);
		TextView silverText = (TextView)linearLayout.findViewById(R.id.text_silver);
		TextView goldText = (TextView)linearLayout.findViewById(R.id.text_gold);
		TextView timeView = (TextView)linearLayout.findViewById(R.id.time);
		TextView itemView = (TextView)linearLayout.findViewById(R.id.item_count);

		// prepare and apply the various strings / values
		Mission mission = gameController.getMission();

		// populate the action bar text
		ActionBar actionbar = getActivity().getActionBar();
		if (actionbar != null)
		{
			actionbar.setTitle(mission.getMissionName());
		}

		// set the object counts on the view
		itemView.setText(getString(R.string.items_found, gameController.getPickupLocationsOnPathCount()));

		// set the total exercise time in minutes on the view
		timeView.setText(String.valueOf((int)((gameController.getMissionState().getTotalExerciseTime() / 60.00))));

		// set the heading and subheading, which are dynamic
		TextView headingView = (TextView)linearLayout.findViewById(R.id.heading);
		headingView.setText(R.string.challenge_complete);
		TextView subheadingView = (TextView)linearLayout.findViewById(R.id.subheading);
		subheadingView.setText(R.string.well_done);

		// build the drawable name prefix for the trophy we are going to show
		String missionCode = mission.getMissionCode();
		// Only the part after the first hyphen is used, so "X-Ab-1" gives the drawable prefix
		// "ab-1_". A code with no hyphen leaves one element, and codeParts[1] then throws.
		String[] codeParts = missionCode.split("-", 2);
		// A fixed locale keeps the lowercase drawable name the same under every locale, for example
		// Turkish, where 'I' lowercases to a dotless i.
		missionCode = codeParts[1].toLowerCase(Locale.US);
		missionCode = missionCode + "_";
		int id_g;
		int id_s;
		int id_b;

		// fetch icon ids and heading text
		WalkApplication application = WalkApplication.getInstance();
		SQLiteDatabase db = application.getDatabaseHelper().getReadableDatabase();
		// Only the highest award held is shown; the record comes from the database for the current
		// player.
		MissionCompletionRecord mcr = getMissionCompletionRecord(db, mission);
		// check db value
		if (mcr.goldAward > 0)
		{
			Log.i(TAG, "showing gold");
			// getIdentifier returns 0 when no drawable has this name, and getDrawable with 0
			// throws.
			id_g = getResources().getIdentifier(missionCode + "g", "drawable", getActivity().getPackageName());
			goldIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), id_g));
			// Content keys use the full mission code plus a tier suffix, while drawable names use
			// the lowercased part after the hyphen.
			goldHeading.setText(ContentDataHelper.getContentDetails(mission.getMissionCode() + "-G"));
			goldText.setText(ContentDataHelper.getSecondaryContentDetails(mission.getMissionCode() + "-G"));
			goldHolder.setVisibility(View.VISIBLE);
		} else if (mcr.silverAward > 0)
		{
			Log.i(TAG, "showing silver");
			id_s = getResources().getIdentifier(missionCode + "s", "drawable", getActivity().getPackageName());
			silverIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), id_s));
			silverHeading.setText(ContentDataHelper.getContentDetails(mission.getMissionCode() + "-S"));
			silverText.setText(ContentDataHelper.getSecondaryContentDetails(mission.getMissionCode() + "-S"));
			silverHolder.setVisibility(View.VISIBLE);
		} else if (mcr.bronzeAward > 0)
		{
			Log.i(TAG, "showing bronze");
			id_b = getResources().getIdentifier(missionCode + "b", "drawable", getActivity().getPackageName());
			bronzeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), id_b));
			bronzeHeading.setText(ContentDataHelper.getContentDetails(mission.getMissionCode() + "-B"));
			bronzeText.setText(ContentDataHelper.getSecondaryContentDetails(mission.getMissionCode() + "-B"));
			bronzeHolder.setVisibility(View.VISIBLE);
		}
		// let the walk service manager update the walk service now the challenge has ended
		WalkServiceManager walkServiceManager = application.getWalkServiceManager();
		// The manager is told after the results are built so the walk service can react to the
		// ended challenge.
		if (walkServiceManager != null)
		{
			walkServiceManager.manageWalkService(gameController);
		}

		return linearLayout;
	}

	/**
	 * A private worker function to fetch the appropriate completion record
	 * for a mission.
	 *
	 * @param db The open database to use
	 * @param mission The mission to fetch for
	 * @return The completion record for the current player
	 */
	private MissionCompletionRecord getMissionCompletionRecord(SQLiteDatabase db, MissionSummary mission)
	{
		WalkApplication application = WalkApplication.getInstance();
		return MissionCompletionRecord.getForMission(application.getPlayer(), mission.getMissionCode(), db);
	}
}
