import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class ResourceTest {
    static final byte[][] ENTRIES = {
            // 2 rows of 3 and 4 values: lengths, then 300 and -128 as an s16 run, 5, then 7 repeated 4 times
            {0, 2, -128, 7, 3, 4, -128, 0x10, 2, 1, 44, -1, -128, 5, -128, 0x20, 4, 7},
            // 1 row of 3: 1000 repeated as an s16
            {0, 1, 0, 3, -128, 0x30, 3, 3, -24},
            // "拳A": 2 ignored bytes, then u16le of each char ^ 0xAAAA
            {0, 0, 0x59, -56, -21, -86},
            {0},
            // a 2x1 PNG's IHDR and IDAT
            {2, 0, 13, 1, 0, 0, 0, 2, 0, 0, 0, 1, 8, 2, 0, 0, 0, 123, 64, -24, -35, 0, 15, 4, 120, -100, 99, 56, 96, -96, -96,
                    -32, -112, 0, 0, 7, 55, 1, -47, -68, 31, -62, -67}};

    public void aPackedFileDecodesToTablesStringsAndImages() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int offset = 0;
        u24(file, ENTRIES.length + 1);
        u24(file, offset);
        for (byte[] entry : ENTRIES) {
            u24(file, offset += entry.length);
        }
        for (byte[] entry : ENTRIES) {
            file.write(entry);
        }
        ResourceReader reader = new ResourceReader();
        Play.check(reader.openBytes(file.toByteArray()) && reader.getCount() == 5, "opened");
        // a packed file given as bytes is read forward only
        byte[][] rows = reader.getByteArrays(0);
        Play.check(Arrays.equals(rows[0], new byte[]{44, -128, 5}) && Arrays.equals(rows[1], new byte[]{7, 7, 7, 7}), Arrays.deepToString(rows));
        Play.check(Arrays.equals(reader.getShorts(1), new short[]{1000, 1000, 1000}), "a repeated s16");
        String text = reader.readString(2);
        Play.check("拳A".equals(text), text);
        Play.check(reader.readString(3) == null, "00 is null");
        Image image = reader.readImage(4);
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        Play.check(image.getWidth() == 2 && (rgb[0] & 0xFFFFFF) == 0xC03020 && (rgb[1] & 0xFFFFFF) == 0x204060, Integer.toHexString(rgb[0]));
    }

    static void u24(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
    }
}
