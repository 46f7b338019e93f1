package com.galdalor.mirror;

import com.galdalor.screenrecorder.util.MirrFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashWritesTheLogAndGoesOnToThePreviousHandler() throws Exception {
        MirrFileUtil.deleteAllLogFile();
        final Throwable[] passed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (t.getName().equals("worker")) passed[0] = e;
        });
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        final RuntimeException boom = new IllegalStateException("boom");
        Thread worker = new Thread(() -> { throw boom; }, "worker");
        try {
            worker.start();
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        }

        assertSame(boom, passed[0]);
        List<File> files = MirrFileUtil.getFileSort(MirrFileUtil.APK_FILE_PATH);
        String log = new String(Files.readAllBytes(files.get(0).toPath()));
        assertTrue(log.contains("crash in thread worker"));
        assertTrue(log.contains("IllegalStateException: boom"));
    }
}
