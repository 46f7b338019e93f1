package com.galdalor.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for a phone's external storage (host part, not the app): Robolectric puts it in a long
 * per-test temp folder, while the box takes the firmware path in at most 96 bytes
 * (UpdateDevFirmwareReq), as a phone's /storage/emulated/0/... fits. This gives a short fresh
 * folder under /tmp, one per JVM (robolectric.properties names it for every run), removed at exit.
 */
@Implements(Environment.class)
public class ShadowPhoneStorage extends ShadowEnvironment {
    private static File root;

    @Implementation
    protected static synchronized File getExternalStorageDirectory() {
        if (root == null) {
            try {
                root = Files.createTempDirectory(Paths.get("/tmp"), "sd").toFile();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(root)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return root;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
