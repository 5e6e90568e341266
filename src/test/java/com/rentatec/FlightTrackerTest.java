package com.rentatec;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlightTrackerTest {

    @Test
    public void gpsRunStartsTheLog() throws Exception {
        FlightRun run = new FlightRun();
        run.fly(20, 0, 0, 0, 0, 0);
        run.fly(60, 10, 0, 0, -1, 0);
        System.out.println("fix=" + FlyMeApplication.currentFix.lat + " samples=" + FlyMeApplication.flightRecorder.getSamples().size() + " trackType=" + FlyMeApplication.flightRecorder.getTrackType() + " logging=" + FlyMeApplication.isRecording());
        assertTrue(FlyMeApplication.isRecording());
    }
}
