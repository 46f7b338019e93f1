package com.galdalor.screenrecorder;

import com.galdalor.screenrecorder.util.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CtrlCenterFileTest {

    @Test
    public void fileChannelServesTheLastChunkAndRefusesPathsOutsideTheFirmwareFolder() throws Exception {
        byte[] firmware = new byte[2500];
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
        File dir = new File(StorageUtils.DEF_DLD_FIRMWARE_PATH);
        dir.mkdirs();
        File file = new File(dir, "2.0.0_1_1.gz");
        File outside = new File(dir.getParentFile(), "outside.gz");
        for (File f : new File[]{file, outside}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(firmware);
            }
        }
        FirmwareBox box = new FirmwareBox(1, 257, "1.1.1.2");
        try {
            byte[] id = box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_OPEN, file.getPath().getBytes());
            assertEquals(2500, Common.toInt(box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_INFO, id), 0));
            // a read past the end gets the rest of the file, with its own size and checksum
            byte[] chunk = box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_READ, id, Common.toByteArray(2048), Common.toByteArray(1024));
            byte[] rest = Arrays.copyOfRange(firmware, 2048, 2500);
            int sum = 0;
            for (byte b : rest) sum += b & 0xff;
            assertEquals(sum, Common.toInt(chunk, 0));
            assertEquals(452, Common.toInt(chunk, 4));
            assertArrayEquals(rest, Arrays.copyOfRange(chunk, 8, chunk.length));
            box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_CLOSE, id);

            // a path that leaves the firmware folder is refused: the box sees no file, the session goes on
            id = box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_OPEN, (dir.getPath() + "/../outside.gz").getBytes());
            assertEquals(0, Common.toInt(box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_INFO, id), 0));
            assertEquals(0, Common.toInt(box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_READ, id, Common.toByteArray(0), Common.toByteArray(16)), 4));
            box.file(ClientMessage20.FILEChannel.SUBMSG_FILE_CLOSE, id);
        } finally {
            box.close();
        }
    }
}
