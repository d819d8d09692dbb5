/*
 * Feeds AccelerometerDataClassifier synthetic vertical acceleration, a sine of chosen amplitude
 * and frequency around 9.81, and checks the classification it returns for still, walking and
 * running signals and for a stride that is too quick.
 */
package com.dalralix.thewalk.service.accelerometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ActivityClassificationTest {

    /** Four seconds of vertical acceleration at 60 samples a second. */
    private static LinkedList<Float> samples(double amplitude, double hertz) {
        LinkedList<Float> data = new LinkedList<Float>();
        for (int i = 0; i < 240; i++) {
            // Sample i lies at i / 60 seconds, so 240 samples cover four seconds and a 1 Hz wave
            // completes four cycles.
            data.add((float) (9.81 + amplitude * Math.sin(2 * Math.PI * hertz * i / 60.0)));
        }
        return data;
    }

    private static Classification classify(LinkedList<Float> data) {
        return new AccelerometerDataClassifier().classify(data).classification;
    }

    @Test
    public void networkTellsStillWalkingAndRunningApart() {
        assertEquals(Classification.NO_ACTIVITY, classify(samples(0.02, 1)));
        assertEquals(Classification.WALKING, classify(samples(3, 1)));
        assertEquals(Classification.RUNNING, classify(samples(8, 1.5)));
    }

    /**
     * At 3 Hz one cycle lasts a third of a second; the amplitude matches the walking case, so only
     * the frequency differs.
     */
    @Test
    public void stridesTooShortAreNoActivity() {
        // A 0.33 s stride is an outlier, however strong the signal.
        assertEquals(Classification.NO_ACTIVITY, classify(samples(3, 3)));
    }
}
