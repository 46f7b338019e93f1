package com.galdalor.screenrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.galdalor.host.ScreenCaptureGrant;
import com.galdalor.host.ShadowSurfaceEncoder;
import com.galdalor.screenrecorder.util.ToastUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceEncoder.class, ScreenCaptureGrant.class})
public class MirrorSettingsTest {
    private RecordingActivity activity;

    private Dialog open(int control) {
        activity.findViewById(control).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private byte[] last(TestBox box, int bleType, int n) throws InterruptedException {
        return box.await(p -> TestBox.tag(p).equals("APP_") && TestBox.ble(p) == bleType, n, 3000).get(n - 1);
    }

    /** While mirroring the dialogs save and send only changes, reboot prompt, reset, force landscape, back; then hints and back when not. */
    @Test
    public void settingsWhileMirroringAndHintsWhenNot() throws Exception {
        activity = MirrorStartTest.startWithProjection(RuntimeEnvironment.getApplication());
        TestBox box = new TestBox();
        box.syncV2();
        box.startMirrorV2(-1, -1, -1, -1);
        box.await(TestBox::video, 3, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        int mode = BLEPacket.Type.MSG_SET_MIRROR_MODE.value, res = BLEPacket.Type.MSG_SET_RESOLUTION.value;

        Dialog d = open(R.id.mirror_definition);
        d.findViewById(R.id.mirror_mode_theatre).performClick();
        d.findViewById(R.id.mirror_mode_ok_btn).performClick();
        assertEquals(CtrlCenter.VideoLevel.super_definition, MirrorPreferenceHelper.getDefinition());
        byte[] p = last(box, mode, 1);
        assertEquals(2, p[22]);
        assertEquals(1, p[23]);

        open(R.id.mirror_quality).findViewById(R.id.quality_ok_btn).performClick();
        d = open(R.id.mirror_quality);
        d.findViewById(R.id.quality_high).performClick();
        d.findViewById(R.id.quality_ok_btn).performClick();
        assertEquals(2, MirrorPreferenceHelper.getQuality());
        p = last(box, mode, 2);
        assertEquals(2, p[23]);
        assertEquals(2, box.count(mode)); // the unchanged OK sent nothing

        d = open(R.id.mirror_dpi);
        d.findViewById(R.id.dpi_720p).performClick();
        d.findViewById(R.id.dpi_ok_btn).performClick();
        assertEquals(0, MirrorPreferenceHelper.getResolutionIndex());
        assertEquals(0, last(box, res, 1)[22]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        last(box, BLEPacket.Type.MSG_REBOOT_REQ.value, 1);

        activity.findViewById(R.id.mirror_reset_def_set).performClick();
        assertEquals(4, last(box, res, 2)[22]);
        assertEquals(1, MirrorPreferenceHelper.getQuality());
        assertEquals(CtrlCenter.VideoLevel.high_definition, MirrorPreferenceHelper.getDefinition());
        assertEquals(4, MirrorPreferenceHelper.getResolutionIndex());

        Switch landscape = activity.findViewById(R.id.mirror_force_landscape_switch);
        landscape.setPressed(true);
        landscape.setChecked(true);
        assertEquals(1, last(box, BLEPacket.Type.MSG_FORCE_LANDSCAPE.value, 1)[22]);

        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        box.close();
        assertFalse(CtrlCenter.getInstance().isMirroring());
        String hint = activity.getString(R.string.device_link_hint);
        Dialog before = ShadowDialog.getLatestDialog();
        for (int control : new int[]{R.id.mirror_definition, R.id.mirror_quality, R.id.mirror_dpi, R.id.mirror_reset_def_set}) {
            ToastUtil.init();
            ShadowToast.reset();
            activity.findViewById(control).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(hint, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_id)).getText().toString());
        }
        assertEquals(before, ShadowDialog.getLatestDialog());
        ToastUtil.init();
        landscape.setChecked(false);
        assertFalse(landscape.isChecked());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hint, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_id)).getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
