package com.galdalor.screenrecorder;

import com.galdalor.host.ScreenCaptureGrant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProjectionRefusedTest {

    /** A refused capture is asked once more; a second refusal finishes the activity. */
    @Test
    public void refusedTwiceFinishes() {
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        assertTrue(ScreenCaptureGrant.answer(activity, false));
        assertFalse(activity.isFinishing());
        assertTrue(ScreenCaptureGrant.answer(activity, false));
        assertTrue(activity.isFinishing());
    }
}
