/*
 * Shows a debug text screen: onCreateView inflates a scrolling text layout and puts the string
 * from scratch() into its TextView. scratch() currently returns the expansion-file report. The
 * other private helpers each build a report string from a different subsystem: the accelerometer
 * classifier run on raw test data, the narrative helper, player step-count persistence, and Gson
 * mission parsing. Each can be returned from scratch() in its place. The player helper writes to
 * stored player data, so showing its report also changes that data.
 */
package com.dalralix.thewalk.ui.fragments;

import android.app.Fragment;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.models.ActivityNarrative;
import com.dalralix.thewalk.data.models.Player;
import com.dalralix.thewalk.helpers.NarrativeHelper;
import com.dalralix.thewalk.helpers.RawStringHelper;
import com.dalralix.thewalk.service.accelerometer.AccelerometerDataClassifier;
import com.dalralix.thewalk.service.accelerometer.ClassificationResult;

import java.io.IOException;
import java.util.LinkedList;

public class ScratchFragment extends Fragment {
    /**
     * Testing and scratch space
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.scroll_text_fragment, container, false);
        TextView tv = (TextView) view.findViewById(R.id.text_view);
        tv.setText(scratch());
        return view;
    }

    /**
     * The string returned here is the whole text the screen shows.
     */
    private String scratch() {
        // Scratch space!
        return scratchTestExpansionFile();
    }

    private String scratchTestExpansionFile() {
        // Builds the directory where expansion files are expected, such as "<external
        // storage>/Android/obb/<package name>/". The report only prints it; the lookup below does
        // not use it.
        String obbPath = Environment.getExternalStorageDirectory() + "/Android/obb/" + getActivity().getPackageName() + "/";
        // The descriptor is printed as is, so a failed lookup shows up as "AFD: null" instead of
        // throwing; it is closed once printed.
        try (AssetFileDescriptor afd = WalkApplication.getInstance().getExpansionAssetDescriptor("TW-E04-07.mp3")) {
            return
                "Expected location: " + obbPath + "\n" +
                    "\n" +
                    "AFD: " + afd;
        } catch (IOException e) {
            // Any IOException from the lookup, or from closing the descriptor at the end of the
            // try block, lands here and its text replaces the report.
            return "AFD: " + e;
        }
    }

    /**
     * Reads a raw resource where each line is a label followed by comma-separated numbers, runs
     * the classifier on the numbers and appends the result, the characteristic values and the
     * network outputs.
     */
    private String scratchTestAccelerometerData() {
        StringBuilder sb = new StringBuilder();
        sb.append("Test Accelerometer Data");
        sb.append("\n\n");

        // Load the test accelerometer data into a list of lines
        // Each line is one result

        String testData = RawStringHelper.getString(getActivity(), R.raw.test_accelerometer_data);
        // Each line is trimmed before use, so a trailing carriage return or blank padding does not
        // reach the number parsing.
        String[] testLines = testData.split("\n");

        // Prepare a classifier

        AccelerometerDataClassifier classifier = new AccelerometerDataClassifier();

        // Only the first test line is run

        for (int i=0; i<1 && i<testLines.length; i++) {
            String testLine = testLines[i]; // includes label
            testLine = testLine.trim();
            if (testLine.length() > 0) {
                // Token 0 is the label and the rest are the input; for example "walk,1.5,2.0"
                // gives label "walk" and an input of 2 values.
                String[] tokens = testLine.split(",");

                String label = tokens[0];
                sb.append("Test: " + label + "\n");

                LinkedList<Float> input = new LinkedList<Float>();
                for (int token = 1; token < tokens.length; token++) {
                    String sToken = tokens[token];
                    // A token that is not a number makes Float.valueOf throw
                    // NumberFormatException, which is not caught in this method.
                    Float tToken = Float.valueOf(sToken);
                    input.add(tToken);
                }

                sb.append(input.size() + " values" + "\n");

                ClassificationResult cr = classifier.classify(input);

                sb.append(cr.toString() + "\n");

                // Characteristic values
                int charCount = 1;
                sb.append("\nCharacteristic values:\n");
                // The counters start at 1, so the first entry prints as "Value 1".
                for (double characteristic : cr.debugCharacteristicValues) {
                    sb.append("Value " + charCount + ": " + characteristic + "\n");
                    charCount++;
                }

                // Network output values
                int outputCount = 1;
                sb.append("\nNetwork outputs:\n");
                for (double output : cr.debugNetworkOutput) {
                    sb.append("Output " + outputCount + ": " + output + "\n");
                    outputCount++;
                }

                sb.append("\n\n");
            }
        }

        return sb.toString();
    }

    private String scratchExerciseNarrativeHelper() {
        WalkApplication application = (WalkApplication) getActivity().getApplication();
        application.getPlayer();
        NarrativeHelper testHelper = new NarrativeHelper(application.getDatabaseHelper().getWritableDatabase());
        ActivityNarrative narrative = testHelper.buildOngoingNarrative();
        // A null narrative is reported as text instead of being dereferenced.
        if (narrative == null) {
            return "buildOngoingNarrative returned null";
        }
        return narrative.toString();
    }

    private String scratchPlayerExercise() {
        WalkApplication application = (WalkApplication) getActivity().getApplication();
        Player player = application.getPlayer();
        String result = "Loaded player with totalStepCount " + player.totalStepCount;
        // Adds a fixed 395 steps and persists the player, so each run raises the stored count; for
        // example 1000 becomes 1395.
        player.totalStepCount += 395;
        result += "\nIncreased totalStepCount to " + player.totalStepCount;
        application.savePlayer();
        result += "\nPlayer persisted.";
        result += "\nLast activity: " + player.getLastActivityNarrativeTime(application.getDatabaseHelper().getReadableDatabase());
        result += "\n";
        return result;
    }

    private String scratchJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("This is the JSON debug view");

        // Read static mission data from resource file
        String rawJSON = RawStringHelper.getString(getActivity(), R.raw.static_mission_data);
        sb.append("Raw JSON:\n");
        // Only the first 40 characters of the raw JSON are shown, as a preview.
        sb.append(rawJSON.substring(0, 40) + "...\n\n");

        Gson gson = new Gson();
        // Gson maps the top-level JSON array to Mission objects, and the loop reports each
        // mission's name, map data version and path count.
        Mission[] missions = gson.fromJson(rawJSON, Mission[].class);
        for (Mission mission : missions) {
            sb.append("Found mission: " + mission.getMissionName() + "\n");
            sb.append("Map data version: " + mission.getMapData().getVersionNumber() + "\n");
            sb.append("Map data has " + mission.getMapData().getPaths().length + " paths\n");
            sb.append("\n");
        }

        return sb.toString();
    }
}
