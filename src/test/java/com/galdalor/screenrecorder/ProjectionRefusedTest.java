package com.galdalor.screenrecorder;

import com.galdalor.host.ScreenCaptureGrant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import static com.galdalor.mirror.UpdateTestBase.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProjectionRefusedTest {

    /** Without a back-home interface the screen opens; a refused capture is asked once more, a second refusal finishes it; destroyed, it leaves no recorder listener. */
    @Test
    public void refusedTwiceFinishes() throws Exception {
        CtrlCenter.getInstance().setBackHomeActivityInterface(null);
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        RecordingActivity activity = controller.get();
        assertTrue(ScreenCaptureGrant.answer(activity, false));
        assertFalse(activity.isFinishing());
        assertTrue(ScreenCaptureGrant.answer(activity, false));
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        Field field = CtrlCenter.class.getDeclaredField("recorderStateListeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(CtrlCenter.getInstance());
        await(listeners::isEmpty);
    }
}
