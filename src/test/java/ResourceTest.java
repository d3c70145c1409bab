/*
 * Builds a packed resource file in memory and checks that ResourceReader, given it as bytes,
 * decodes each entry in turn: byte rows, a repeated s16 row, a string, a null string, a small PNG
 * and a PNG whose IDAT exceeds 32 KiB. The file is a little-endian u24 count of offsets, the
 * offsets themselves, then the entries back to back; u24 writes the header and largeImage with
 * chunk builds the last entry. Entries are read in increasing index, since a byte-backed reader
 * only moves forward.
 */
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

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
        // The extra slot holds the generated large image, making six entries.
        byte[][] entries = Arrays.copyOf(ENTRIES, ENTRIES.length + 1);
        entries[ENTRIES.length] = largeImage(110, 100);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int offset = 0;
        // There is one more offset than there are entries, so 7 is written here while getCount is
        // expected to report 6.
        u24(file, entries.length + 1);
        u24(file, offset);
        for (byte[] entry : entries) {
            // Each offset is the running end of an entry, e.g. the first entry's 18 bytes give 18.
            u24(file, offset += entry.length);
        }
        for (byte[] entry : entries) {
            file.write(entry);
        }
        ResourceReader reader = new ResourceReader();
        // the game's reader has had a named file open before
        Play.check(reader.openResource("/qte") && reader.openBytes(file.toByteArray()) && reader.getCount() == 6, "opened");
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
        // Masking with 0xFFFFFF drops the alpha byte so only the RGB values are compared.
        Play.check(image.getWidth() == 2 && (rgb[0] & 0xFFFFFF) == 0xC03020 && (rgb[1] & 0xFFFFFF) == 0x204060, Integer.toHexString(rgb[0]));
        image = reader.readImage(5);
        Play.check(image != null && image.getWidth() == 110, "an image with a chunk of 32 KiB or more");
        // Index 0 lies behind the last read, so null is expected.
        Play.check(reader.getByteArrays(0) == null, "no going back, nor into the file open before");
    }

    /** A packed PNG (the layout of ResourceReader.readImage) whose IDAT chunk, stored uncompressed, is over 32 KiB. */
    static byte[] largeImage(int width, int height) {
        // IHDR fields: big-endian width and height with only the low byte set, so both must stay
        // below 256, then bit depth 8, colour type 2 (RGB) and zero compression, filter and
        // interlace.
        byte[] header = {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0};
        Deflater deflater = new Deflater(Deflater.NO_COMPRESSION);
        // Each row is a filter byte plus 3 bytes per pixel; 100 rows of 1 + 330 give 33,100 zero
        // bytes, which stored deflate keeps above 32 KiB.
        deflater.setInput(new byte[height * (1 + 3 * width)]);
        deflater.finish();
        byte[] pixels = new byte[65535];
        // The 65535-byte buffer takes the whole output in one deflate call and matches the 16-bit
        // length field of chunk; the copy trims it to the bytes written.
        pixels = Arrays.copyOf(pixels, deflater.deflate(pixels));
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        // Leading byte 2, as in the small PNG entry, ahead of its two chunks.
        entry.write(2);
        chunk(entry, 1, "IHDR", header);
        chunk(entry, 4, "IDAT", pixels);
        return entry.toByteArray();
    }

    /**
     * Writes one packed chunk: a big-endian u16 length, a one-byte type code in place of the
     * four-letter name, the data, then the big-endian CRC32 of name and data as a PNG chunk
     * carries it; data over 65535 bytes would lose its high length bits.
     */
    static void chunk(ByteArrayOutputStream out, int type, String name, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(name.getBytes());
        crc.update(data);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(type);
        out.write(data, 0, data.length);
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write((int) (crc.getValue() >> shift));
        }
    }

    /**
     * Little-endian order; write keeps only the low 8 bits of each shifted value.
     */
    static void u24(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
    }
}
