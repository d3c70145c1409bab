/*
 * Reads a packed resource, an offset table followed by entries, from a class-path resource or a
 * byte array. It decodes entries into byte arrays, strings, string arrays, run-length coded short
 * tables and images rebuilt from chunk data. An open call reads the header into offsets and count;
 * readEntry then reads entries strictly forward, skipping ahead when needed and reopening the
 * named resource to go back, which a byte-array source cannot do. The typed getters all go through
 * readEntry, and decodeShorts feeds the two table builders. accessRecord separately reads or
 * writes a record in an RMS record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ResourceReader {
    /**
     * Number of entries, one less than the number of offsets, since entry i spans offsets[i] to
     * offsets[i + 1].
     */
    private int count;
    /**
     * Leading byte of the last entry read when headerExtra is non-zero; it is not part of the
     * returned data.
     */
    private int extraByte;
    /**
     * Name of the open resource, used to reopen it; null for a byte-array source.
     */
    private String currentName = "";
    /**
     * Non-zero when the header carried the optional three-byte prefix; each entry then starts with
     * one extra byte.
     */
    private int headerExtra;
    private int[] offsets = null;
    private InputStream stream = null;
    /**
     * Bytes consumed since opening, advanced by each read and skip.
     */
    private int position;
    /**
     * Last entry read, or -1 right after opening; readEntry can only move forward from it.
     */
    private int currentIndex = -1;
    /**
     * Fixed byte sequences for rebuilding images: index 0 goes before the chunks, index 5 after
     * them, and indices 1 to 4 are four-byte chunk types chosen by a type byte.
     */
    private static byte[][] pngChunks = {
        {-119, 80, 78, 71, 13, 10, 26, 10},
        {73, 72, 68, 82},
        {80, 76, 84, 69},
        {116, 82, 78, 83},
        {73, 68, 65, 84},
        {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126}
    };

    /**
     * Reads a record into data, or writes data to it, in the store recordName, creating the store
     * if needed. When the store is empty or recordIndex is above the record count, it returns
     * false and appends data as a new record, zeroing data first when reading. data.length sets
     * how many bytes are copied, so a read of a shorter stored record fails into the catch.
     */
    public static final boolean accessRecord(String recordName, int recordIndex, byte[] data, boolean reading) {
        boolean success = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                if (recordIndex <= enumeration.numRecords()) {
                    if (reading) {
                        System.arraycopy(store.getRecord(recordIndex), 0, data, 0, data.length);
                    } else {
                        store.setRecord(recordIndex, data, 0, data.length);
                    }
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
            if (!success) {
                if (reading) {
                    int i = data.length;
                    while (--i >= 0) {
                        data[i] = 0;
                    }
                }
                store.addRecord(data, 0, data.length);
            }
            enumeration.destroy();
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            // Any failure returns false; the close here may itself throw, for example when opening
            // failed and store is null, and that is ignored.
            success = false;
            try {
                store.closeRecordStore();
            } catch (Exception closing) {
            }
        }
        return success;
    }

    public final boolean openResource(String resourceName) {
        if (stream != null) {
            closeStream();
        }
        if (resourceName == null) {
            return false;
        }
        try {
            stream = resourceName.getClass().getResourceAsStream(resourceName);
            // Reopening the same name skips the header instead of parsing it: the optional
            // three-byte prefix, then a three-byte count and count + 1 three-byte offsets, which
            // is (count + 2) * 3 bytes, or 18 for 4 entries.
            if (resourceName.equals(currentName)) {
                if (headerExtra > 0) {
                    position = (int) (position + stream.skip(3L));
                }
                position = (int) (position + stream.skip((count + 2) * 3));
            } else {
                // Offsets in this format are three bytes wide.
                readHeader(3);
                currentName = resourceName;
            }
            currentIndex = -1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean openBytes(byte[] data) {
        if (stream != null) {
            closeStream();
        }
        if (data == null) {
            return false;
        }
        try {
            stream = new ByteArrayInputStream(data);
            // A null name makes readEntry refuse to go back, since an array cannot be reopened by
            // name.
            currentName = null;
            readHeader(3);
            currentIndex = -1;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean openResourceAt(String resourceName, int index) {
        // Returns false without touching the stream when the same resource is open and index still
        // lies ahead of currentIndex, so readEntry can reach it by skipping; otherwise it reopens
        // and returns the result of openResource.
        if (stream != null && resourceName.equals(currentName) && index >= 0 && index < count && index > currentIndex) {
            return false;
        }
        return openResource(resourceName);
    }

    public final void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            stream = null;
        }
        currentIndex = -1;
    }

    public final byte[] getBytes(int index) {
        // Only the first row of the decoded table is returned.
        byte[][] result = getByteArrays(index);
        if (result == null || result.length <= 0) {
            return null;
        }
        return result[0];
    }

    public final short[] getShorts(int index) {
        short[][] result = getShortArrays(index);
        if (result == null || result.length <= 0) {
            return null;
        }
        return result[0];
    }

    /**
     * Turns the output of decodeShorts into a jagged table, casting each value to byte. Rows are
     * filled from the last row and last column backward: in fixed mode each row gets rowWidth
     * values, and in variable mode the first rows values are row lengths followed by the data, so
     * [2, 1, a, b, c] gives rows {a, b} and {c}. Rows left over when the data runs out become
     * empty.
     */
    public final byte[][] getByteArrays(int index) {
        byte[][] result = null;
        int[] info = new int[5];
        info[0] = index;
        short[] shortData = null;
        if ((shortData = decodeShorts(info)) != null) {
            int totalLength = info[1];
            int rowWidth = info[2];
            if (rowWidth == 0) {
                return new byte[totalLength][0];
            }
            int remaining = info[3];
            boolean nonEmptyRows = info[4] == 1;
            // In variable mode the loop stops before the leading length values.
            int threshold = nonEmptyRows ? totalLength : 0;
            int rowSize = 0;
            result = new byte[totalLength][];
            while (remaining > threshold) {
                // A row of length 0 gets an empty array, and the next pass moves to the row before
                // it.
                if (rowSize == 0) {
                    totalLength--;
                    rowSize = nonEmptyRows ? shortData[totalLength] : rowWidth;
                    result[totalLength] = new byte[rowSize];
                }
                if (rowSize > 0) {
                    int columnIndex = rowSize - 1;
                    result[totalLength][columnIndex] = (byte) shortData[--remaining];
                    rowSize = columnIndex;
                }
            }
            while (totalLength > 0) {
                totalLength--;
                result[totalLength] = new byte[0];
            }
        }
        return result;
    }

    /**
     * Same backward walk as getByteArrays, keeping the 16-bit values.
     */
    public final short[][] getShortArrays(int index) {
        short[][] result = null;
        int[] info = new int[5];
        info[0] = index;
        short[] shortData = null;
        if ((shortData = decodeShorts(info)) != null) {
            int totalLength = info[1];
            int rowWidth = info[2];
            if (rowWidth == 0) {
                return new short[totalLength][0];
            }
            int remaining = info[3];
            boolean nonEmptyRows = info[4] == 1;
            int threshold = nonEmptyRows ? totalLength : 0;
            int rowSize = 0;
            result = new short[totalLength][];
            while (remaining > threshold) {
                if (rowSize == 0) {
                    totalLength--;
                    rowSize = nonEmptyRows ? shortData[totalLength] : rowWidth;
                    result[totalLength] = new short[rowSize];
                }
                if (rowSize > 0) {
                    int columnIndex = rowSize - 1;
                    result[totalLength][columnIndex] = shortData[--remaining];
                    rowSize = columnIndex;
                }
            }
            while (totalLength > 0) {
                totalLength--;
                result[totalLength] = new short[0];
            }
        }
        return result;
    }

    /**
     * Rebuilds an image from an entry: a chunk-count byte, then for each chunk a two-byte
     * big-endian length, a type byte, four inline type bytes only when the type byte is 0, and
     * length + 4 bytes of body and trailer. A lone zero byte means no image, and a decode failure
     * returns null.
     */
    public final Image readImage(int index) {
        Image result = null;
        byte[] data = readEntry(index);
        if (data == null) {
            return null;
        }
        if (data.length == 1 && data[0] == 0) {
            return null;
        }
        int totalLength = 0;
        int offset = 0;
        int chunkCount = data[offset++];
        byte[][] chunks = new byte[chunkCount + 2][];
        chunks[0] = pngChunks[0];
        chunks[chunkCount + 1] = pngChunks[5];
        for (int i = 1; i <= chunkCount; i++) {
            int chunkLength = ((data[offset++] & 255) << 8) | (data[offset++] & 255);
            byte chunkType = data[offset++];
            if (chunkType == 2) {
            }
            // Each rebuilt chunk is four length bytes, four type bytes and the chunkLength + 4
            // copied bytes.
            int len = chunkLength + 12;
            chunks[i] = new byte[len];
            // big-endian chunk length (upper two bytes stay zero)
            chunks[i][2] = (byte) (chunks[i][2] | (chunkLength >>> 8));
            chunks[i][3] = (byte) (chunks[i][3] | (chunkLength & 255));
            if (chunkType > 0) {
                System.arraycopy(pngChunks[chunkType], 0, chunks[i], 4, 4);
            } else {
                System.arraycopy(data, offset, chunks[i], 4, 4);
                offset += 4;
            }
            System.arraycopy(data, offset, chunks[i], 8, chunkLength + 4);
            offset += chunkLength + 4;
        }
        // Sums the chunk sizes first so the image bytes fit into one array.
        for (int i = 0; i < chunkCount + 2; i++) {
            totalLength += chunks[i].length;
        }
        byte[] full = new byte[totalLength];
        offset = 0;
        for (int i = 0; i < chunkCount + 2; i++) {
            System.arraycopy(chunks[i], 0, full, offset, chunks[i].length);
            offset += chunks[i].length;
        }
        try {
            result = Image.createImage(full, 0, totalLength);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Combines size bytes starting at pos, with the last byte as the most significant; the bytes
     * {16, 2, 0} give 2 * 256 + 16 = 528.
     */
    public final int readUnsigned(byte[] buffer, int pos, int size) {
        int value = 0;
        int i = size;
        while (true) {
            i--;
            if (i >= 0) {
                // the most significant byte keeps its sign
                value = (value << 8) | (buffer[i + pos] & (i == size - 1 ? -1 : 255));
            } else {
                return value;
            }
        }
    }

    /**
     * Returns the bytes of an entry, or null for an index out of range, a closed stream, a
     * backward read on a byte-array source, an entry holding only its extra byte, or any read
     * error.
     */
    public byte[] readEntry(int index) {
        byte[] buffer = null;
        try {
            if (stream == null || index < 0 || index >= count) {
                return null;
            }
            // Going back reopens the resource; openResource resets currentIndex to -1 and skips
            // the header.
            if (index <= currentIndex) {
                if (currentName == null) {
                    return null;
                }
                openResource(currentName);
            }
            int dataLength = offsets[index + 1] - offsets[index];
            // Skips from the end of the last entry read, offsets[currentIndex + 1], to the start
            // of the wanted entry; right after opening that start point is offsets[0].
            if (index > currentIndex + 1) {
                int skipAmount = offsets[index] - offsets[currentIndex + 1];
                position = (int) (position + stream.skip(skipAmount));
            }
            currentIndex = index;
            // The extra byte counts in the entry length, so it is taken off the data.
            if (headerExtra > 0) {
                extraByte = stream.read();
                position++;
                dataLength--;
                if (dataLength == 0) {
                    return null;
                }
            }
            buffer = new byte[dataLength];
            position += readFully(buffer);
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    public final int getCount() {
        return stream == null ? 0 : count;
    }

    /**
     * Skips the first two bytes, then decodes two bytes per character: each pair is read with
     * readUnsigned and XORed with 43690, and the cast to char keeps only the low 16 bits, so the
     * sign of the high byte has no effect. A 6-byte entry gives 2 characters.
     */
    public final String readString(int index) {
        byte[] data = readEntry(index);
        if (data == null) {
            return null;
        }
        if (data.length == 1 && data[0] == 0) {
            return null;
        }
        char[] chars = new char[(data.length / 2) - 1];
        for (int i = 1; i < data.length / 2; i++) {
            chars[i - 1] = (char) (readUnsigned(data, i << 1, 2) ^ 43690);
        }
        String result = new String(chars);
        return result;
    }

    /**
     * Parses "n|a|b|c" into n parts split on '|', the last part running to the end of the string.
     * Text without '|' is read as a number n and gives n null slots, or null when n is not
     * positive; non-numeric text throws NumberFormatException.
     */
    public final String[] readStringArray(int index) {
        String str = readString(index);
        if (str == null) {
            return null;
        }
        int pipePos = str.indexOf("|");
        if (pipePos < 0) {
            int length = Integer.parseInt(str);
            if (length > 0) {
                return new String[length];
            }
            return null;
        }
        int totalCount = Integer.parseInt(str.substring(0, pipePos));
        String[] result = new String[totalCount];
        int i = 0;
        int pos = pipePos + 1;
        while (i < totalCount) {
            pipePos = str.indexOf("|", pos);
            result[i] = pipePos > 0 ? str.substring(pos, pipePos) : str.substring(pos);
            pos = pipePos + 1;
            i++;
        }
        return result;
    }

    /**
     * Decodes a run-length coded entry. A four-byte big-endian header holds rows in the high 16
     * bits, a width in the low 15 bits and a variable-row flag in bit 15; with the flag the value
     * count is rows + width (row lengths, then data), otherwise rows * width. encoding[0] selects
     * the entry, and encoding[1] to encoding[4] return rows, width, value count and flag.
     */
    private final short[] decodeShorts(int[] encoding) {
        int totalLength;
        int rowWidth;
        short[] result = null;
        byte[] data;
        if ((data = readEntry(encoding[0])) == null) {
            return null;
        }
        if (data.length == 1 && data[0] == 0) {
            return null;
        }
        int totalLength2 = 0;
        int dataPos = 0;
        int header = 0;
        int j = 0;
        while (j < 4) {
            header = (header << 8) | (data[dataPos++] & 255);
            j++;
        }
        int rows = header >>> 16;
        int rowWidth2 = header & 32767;
        // Width 0 means rows empty rows and no values.
        if (rowWidth2 == 0) {
            encoding[1] = rows;
            encoding[2] = 0;
            encoding[3] = 0;
            encoding[4] = 0;
            return new short[0];
        }
        boolean nonEmptyRows = (header & 32768) > 0;
        if (nonEmptyRows) {
            totalLength2 = rows + rowWidth2;
            rowWidth = rowWidth2;
            totalLength = totalLength2;
        } else {
            totalLength2 = rows * rowWidth2;
            rowWidth = rowWidth2;
            totalLength = totalLength2;
        }
        result = new short[totalLength];
        int i = 0;
        while (i < totalLength) {
            byte b = data[dataPos++];
            // Any other byte is one signed value, so -128 itself can only be stored through an
            // escape.
            if (b != -128) {
                result[i++] = b;
            } else {
                // escape byte: 4-bit mode and 12-bit run length follow
                byte b1 = data[dataPos++];
                int len = ((b1 << 8) | (data[dataPos++] & 255)) & 4095;
                // Type 1 copies len big-endian 16-bit values, type 2 repeats one signed byte len
                // times, and any other type repeats one 16-bit value; the bytes -128, 32, 5, 7
                // give five 7s.
                int type = (b1 & 240) >> 4;
                short value = 0;
                switch (type) {
                    case 1:
                        for (int k = 0; k++ < len; i++) {
                            result[i] = (short) (data[dataPos++] << 8);
                            result[i] = (short) (result[i] | (data[dataPos++] & 255));
                        }
                        // continue skips the run fill below, because the values are already
                        // stored.
                        continue;
                    case 2:
                        value = data[dataPos++];
                        break;
                    default:
                        value = (short) (data[dataPos++] << 8);
                        value = (short) (value | (data[dataPos++] & 255));
                        break;
                }
                int k2 = 0;
                while (k2++ < len) {
                    result[i] = value;
                    i++;
                }
            }
        }
        encoding[1] = rows;
        encoding[2] = rowWidth;
        encoding[3] = totalLength;
        encoding[4] = nonEmptyRows ? 1 : 0;
        return result;
    }

    /** Reads the whole buffer: a stream may hand over fewer bytes in one read. */
    private int readFully(byte[] buffer) throws Exception {
        new DataInputStream(stream).readFully(buffer);
        return buffer.length;
    }

    /**
     * Reads the optional prefix, the entry count and the offset table. When the middle byte of the
     * first three is -1, the first and last bytes form headerExtra and the count follows in the
     * next three bytes. The count read is the number of offsets, each offsetSize bytes wide, and
     * it is then reduced by one to give the number of entries.
     */
    private final void readHeader(int offsetSize) throws Exception {
        if (offsets != null) {
            offsets = null;
        }
        byte[] buffer = new byte[offsetSize];
        position += readFully(buffer);
        if (buffer[1] == -1) {
            headerExtra = ((buffer[0] << 8) & 65280) | (buffer[2] & 255);
            position += readFully(buffer);
        } else {
            headerExtra = 0;
        }
        count = readUnsigned(buffer, 0, offsetSize);
        byte[] offsetData = new byte[count * offsetSize];
        offsets = new int[count];
        position += readFully(offsetData);
        for (int i = 0; i < count; i++) {
            offsets[i] = readUnsigned(offsetData, i * offsetSize, offsetSize);
        }
        count--;
    }
}
