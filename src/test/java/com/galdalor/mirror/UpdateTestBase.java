package com.galdalor.mirror;

import com.galdalor.host.UpdateServer;
import com.galdalor.mirror.manager.MainManager;
import com.galdalor.mirror.manager.UpdateInfoManager;
import com.galdalor.mirror.model.MainModel;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import java.io.File;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Starts the update server stand-in once and lets bound services run for real. */
public abstract class UpdateTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        UpdateServer.start(new File("stubs/data"), 443, 8342);
    }

    @Before
    public void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void unbindRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Fetches app, device and history info through the app's model into MainManager, as at start. */
    public static UpdateInfoManager fetchUpdateInfo() {
        MainManager manager = MainManager.instance();
        MainModel model = new MainModel();
        manager.onSuccess(model.getUpdateAppInfo().blockingFirst(), "", "", "");
        manager.onSuccess(model.getUpdateDeviceInfo().blockingFirst(), "", "", "");
        manager.onSuccess(model.getHistoryDevVer().blockingFirst(), "", "", "");
        return manager.getUpdateAppManager();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
