package com.galdalor.screenrecorder;

import com.galdalor.screenrecorder.util.MirrFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SGLogTest {

    @Test
    public void every5000MessagesGoToANewFileAndOnlyTheTenNewestFilesStay() throws Exception {
        MirrFileUtil.deleteAllLogFile();
        File dir = new File(MirrFileUtil.APK_FILE_PATH);
        assertTrue(dir.mkdirs());
        long now = System.currentTimeMillis();
        for (int i = 0; i < 11; i++) {
            File old = new File(dir, "old" + i + ".txt");
            assertTrue(old.createNewFile());
            old.setLastModified(now - (i + 1) * 60000L);
        }

        for (int i = 0; i < 5000; i++) {
            SGLog.msg("message " + i);
        }

        List<File> files = MirrFileUtil.getFileSort(MirrFileUtil.APK_FILE_PATH);
        assertEquals(10, files.size());
        assertFalse(new File(dir, "old10.txt").exists());
        assertFalse(new File(dir, "old9.txt").exists());
        String newest = new String(Files.readAllBytes(files.get(0).toPath()));
        assertTrue(files.get(0).getName().startsWith("ErrorLog---"));
        assertTrue(newest.contains("SGMirr: message 0\r\n"));
    }
}
