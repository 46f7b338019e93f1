package com.galdalor.screenrecorder.util;

import com.galdalor.screenrecorder.SGLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MirrFileUtilTest {

    @Test
    public void zipFilePathPacksTheLogFiles() throws Exception {
        MirrFileUtil.deleteAllLogFile();
        File dir = new File(MirrFileUtil.APK_FILE_PATH);
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "old-log.txt").createNewFile());
        SGLog.msg("zip me");
        MirrFileUtil.cacheLogWriteToFile();
        List<String> logs = new ArrayList<>();
        Collections.addAll(logs, dir.list());

        String zip = MirrFileUtil.getZipFilePath();

        assertTrue(zip.endsWith("-log.zip"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                entries.add(e.getName());
            }
        }
        Collections.sort(logs);
        Collections.sort(entries);
        assertEquals(2, entries.size());
        assertEquals(logs, entries);
    }
}
