/*
 * Lists the accelerometer reports stored in the last three hours as one block of scrolling text.
 * onCreate queries them once from the database, and onCreateView formats that list. Recreating the
 * view therefore shows the same reports until the fragment itself is recreated.
 */
package com.dalralix.thewalk.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.models.AccelerometerReport;
import com.dalralix.thewalk.ui.BaseFragment;

import java.util.List;

import org.joda.time.DateTime;

public class ReportsFragment extends BaseFragment {

	public static final String TAG = ReportsFragment.class.getSimpleName();

	private List<AccelerometerReport> mReportList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Load the accelerometer reports of the last three hours
		DateTime now = new DateTime();
		// The window ends at the moment of creation, so reports saved afterwards are not included.
		DateTime threeHoursAgo = now.minusHours(3);

		mReportList = AccelerometerReport.getInTimeRange(threeHoursAgo, now,
				WalkApplication.getInstance().getDatabaseHelper().getReadableDatabase());
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.scroll_text_fragment,
				container, false);
		TextView textView = ((TextView) layout.findViewById(R.id.text_view));
		textView.setText(buildReportsString());
		return layout;
	}

	private String buildReportsString() {
		StringBuilder sb = new StringBuilder();
		// A header with the count comes first. Each report then gets its date with the time before
		// and after it, its activity rating and step length, and its raw sensor data, separated by
		// blank lines. An empty list yields only the "0 REPORTS" header.
		sb.append(mReportList.size()+" REPORTS IN THE LAST THREE HOURS" + "\n\n");
		for(AccelerometerReport ar: mReportList) {
			sb.append(String.format("%s: -%.1fs +%.1fs\n", ar.getDate(),
					ar.timePeriodBefore, ar.timePeriodAfter));
			sb.append(String.format("Activity Rating: %.3f Step length: %.3fs\n", ar.activityRating, ar.stepLength));
			sb.append(ar.sensorData);
			sb.append("\n\n");
		}
		return sb.toString();
	}
}
