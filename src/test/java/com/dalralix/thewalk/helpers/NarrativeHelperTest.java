/*
 * Builds a day of five consecutive five-minute accelerometer reports, three walking then two
 * running, and passes them with no fit reports to NarrativeHelper.buildNarrative. It then checks
 * that the journey outlines split where the activity changes, with each journey's seconds summed
 * from its own reports.
 */
package com.dalralix.thewalk.helpers;

import com.dalralix.thewalk.data.models.AccelerometerReport;
import com.dalralix.thewalk.data.models.FitUpdateReport;
import com.dalralix.thewalk.math.JourneyOutline;
import com.dalralix.thewalk.service.accelerometer.Classification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Job 8's statistics rest on the day's journeys: a change of activity starts a new one. */
@RunWith(RobolectricTestRunner.class)
public class NarrativeHelperTest {

    @Test
    public void aRunAfterAWalkIsAJourneyOfItsOwn() {
        List<AccelerometerReport> reports = new ArrayList<>();
        Classification[] day = {Classification.WALKING, Classification.WALKING, Classification.WALKING,
                Classification.RUNNING, Classification.RUNNING};
        for (int i = 0; i < day.length; i++) {
            AccelerometerReport report = new AccelerometerReport();
            report.classification = day[i];
            report.timePeriodAfter = 300;
            // Each report starts 300 s after the previous one and covers 300 s, so the reports
            // abut with no gap: 1,000,000, then 1,000,300, and so on up to 1,001,200.
            report.setTimestamp(1_000_000 + i * 300);
            reports.add(report);
        }

        List<JourneyOutline> journeys = NarrativeHelper.buildNarrative(reports,
                Collections.<FitUpdateReport>emptyList(), true).getJourneyOutlines();

        assertEquals(2, journeys.size());
        assertEquals(JourneyOutline.Activity.WALKING, journeys.get(0).getDominantActivity());
        // Three walking reports of 300 s each give 900 s walked; a delta of 0 demands the exact
        // sum.
        assertEquals(900, journeys.get(0).getSecondsWalked(), 0);
        assertEquals(0, journeys.get(0).getSecondsRan(), 0);
        assertEquals(JourneyOutline.Activity.RUNNING, journeys.get(1).getDominantActivity());
        assertEquals(600, journeys.get(1).getSecondsRan(), 0);
    }
}
