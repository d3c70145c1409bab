import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given (the build runs it into target/classes):
 * the packed files /s, /L, /ui, /map, /xp, /qte and /gmN, in the layouts that ResourceReader,
 * SpriteFrames, MainCanvas and Actor read, and the loose PNG and MIDI files.
 * The art is placeholder: figures, tiles, digits and icons are solid blocks; the tunes are silent.
 *
 *     java src/data/GameData.java target/classes
 */
public class GameData {
    static File out;
    /**
     * A one-byte entry used where a sprite has no movement params or a type id has no /xp image,
     * so later entries keep their index.
     */
    static final byte[] NULL = {0};

    // sprite type ids
    static final int PLAYER = 0, THUG = 1, CRATE = 5, BOSS_A = 9, SUMMON = 11, BOSS_B = 12, OVERLAY = 14, ITEM = 18, DIGITS = 24;
    // the items sprite's animations, one a kind of pick-up
    static final int HEAL = 0, SCORE = 1, POWER = 2, KNIFE = 3;
    static final int SKIN = 0xF0C090, WHITE = 0xFFFFFF, YELLOW = 0xFFD000, RED = 0xE02020, GREY = 0xA0A0A0;

    public static void main(String[] args) throws IOException {
        // Every file is written under this folder, so it must be set before any of the writers
        // run.
        out = new File(args[0]);
        settings();
        launch();
        hud();
        maps();
        stage1();
        stage2();
        qte();
        loose();
    }

    // ---- encodings ----

    /** A packed file: u24le entry count + 1, u24le offsets, then the entries back to back. */
    static void container(String name, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The count is one more than the entries because there is one offset per boundary: entries
        // of 3 and 5 bytes give count 3 and offsets 0, 3, 8, so entry i runs from offset i to
        // offset i + 1.
        u24(b, entries.size() + 1);
        int offset = 0;
        u24(b, offset);
        for (byte[] entry : entries) {
            u24(b, offset += entry.length);
        }
        for (byte[] entry : entries) {
            b.write(entry);
        }
        write(name, b.toByteArray());
    }

    /**
     * Little-endian low 24 bits; ByteArrayOutputStream.write keeps only the low byte of each
     * shift, so a count or offset of 16 MiB or more would wrap.
     */
    static void u24(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
        b.write(v >> 16);
    }

    static void write(String name, byte[] data) throws IOException {
        File f = new File(out, name);
        // Creates the output folder and any folder in the name before writing; an existing file is
        // overwritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** A table: u32be rows << 16 | width (bit 15: rows of different lengths, stored after their lengths), then the values. */
    static byte[] table(int[]... rows) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        boolean fixed = true;
        int total = 0;
        for (int[] row : rows) {
            fixed &= row.length == rows[0].length;
            total += row.length;
        }
        // Rows {1, 2} and {3} differ, so the header is 2 << 16 | 0x8000 | 3 = 0x00028003 and the
        // lengths 2 and 1 follow; rows {1, 2} and {3, 4} give 0x00020002, and no rows gives 0. The
        // row count must stay under 65536 and the width or total under 32768, or the fields run
        // into each other.
        int header = rows.length << 16 | (fixed ? (rows.length == 0 ? 0 : rows[0].length) : 0x8000 | total);
        // Big-endian, high byte first, unlike the little-endian container offsets.
        for (int shift = 24; shift >= 0; shift -= 8) {
            b.write(header >>> shift);
        }
        if (!fixed) {
            for (int[] row : rows) {
                value(b, row.length);
            }
        }
        for (int[] row : rows) {
            for (int v : row) {
                value(b, v);
            }
        }
        return b.toByteArray();
    }

    /** One signed byte, or the escape 0x80 (type 1, length 1) and an s16be. */
    static void value(ByteArrayOutputStream b, int v) {
        // -128 is left out because its byte, 0x80, is the escape marker.
        if (v >= -127 && v <= 127) {
            b.write(v);
        } else {
            // 300 goes out as 80 10 01 01 2C; values outside the s16 range lose their high bits.
            b.write(0x80);
            b.write(0x10);
            b.write(1);
            b.write(v >> 8);
            b.write(v);
        }
    }

    static int[] row(int... values) {
        return values;
    }

    /** A string: two ignored bytes, then each char as u16le of char ^ 0xAAAA. */
    static byte[] str(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0);
        for (char c : s.toCharArray()) {
            // 'A' (0x41) becomes 0xAAEB and is written EB AA.
            int v = c ^ 0xAAAA;
            b.write(v);
            b.write(v >> 8);
        }
        return b.toByteArray();
    }

    static byte[] strings(String... items) {
        // The item count leads, so strings("a", "b") encodes "2|a|b"; an item holding '|' would
        // read back as two.
        return str(items.length + "|" + String.join("|", items));
    }

    /** An image: the PNG's chunks but IEND, each as s8 length high, u8 length low, type (1 IHDR, 2 PLTE, 3 tRNS, 4 IDAT, 0 named), data and CRC. */
    static byte[] image(BufferedImage img) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png.toByteArray()));
        // Skips the 8-byte PNG signature; the packed image keeps only the chunks.
        in.skipBytes(8);
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        // Placeholder for the chunk count, patched once the loop knows it; the byte cast keeps
        // only the low 8 bits, so more than 255 chunks would wrap.
        chunks.write(0);
        int count = 0;
        List<String> known = Arrays.asList("IEND", "IHDR", "PLTE", "tRNS", "IDAT");
        for (;;) {
            int length = in.readInt();
            byte[] type = new byte[4];
            in.readFully(type);
            // The four extra bytes are the chunk's CRC, copied along with the data.
            byte[] body = new byte[length + 4];
            in.readFully(body);
            // indexOf gives 0 for IEND, which ends the loop, 1 to 4 for the chunk types with their
            // own codes, and -1 for any other chunk, which is written as code 0 followed by its
            // four-letter name.
            int code = known.indexOf(new String(type, "ISO-8859-1"));
            if (code == 0) {
                break;
            }
            // The length goes out as a signed high byte and a low byte, so 32767 is the most it
            // can carry; a 32768-byte chunk would have a high byte of 0x80 and read back negative.
            if (length >= 32768) {
                throw new IOException("PNG chunk too long for the game's reader");
            }
            chunks.write(length >> 8);
            chunks.write(length);
            chunks.write(Math.max(code, 0));
            if (code < 0) {
                chunks.write(type);
            }
            chunks.write(body);
            count++;
        }
        byte[] result = chunks.toByteArray();
        result[0] = (byte) count;
        return result;
    }

    static BufferedImage solid(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        return img;
    }

    /** A solid image with a block of another colour in its middle. */
    static BufferedImage framed(int w, int h, int rgb, int bw, int bh, int block) {
        BufferedImage img = solid(w, h, rgb);
        // Integer halves centre the block: 240 wide with a 200 block fills x 20 to 219.
        for (int y = (h - bh) / 2; y < (h + bh) / 2; y++) {
            for (int x = (w - bw) / 2; x < (w + bw) / 2; x++) {
                img.setRGB(x, y, block);
            }
        }
        return img;
    }

    /** A placeholder sprite: frames of solid rectangles, whose distinct sizes and colours are its parts, laid side by side in its image. */
    static class Sprite {
        final List<int[]> parts = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> boxes = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();
        final List<int[]> params = new ArrayList<>();
        boolean moves;

        /** Adds a frame: its two boxes (8 values), then its rectangles as dx, dy, w, h, rgb from the anchor. */
        int frame(int[] box, int... rects) {
            // Each rectangle's five values become four: part index, a slot left 0, dx, dy. rects
            // must hold a multiple of five values, or the last partial group reads past the array.
            int[] groups = new int[rects.length / 5 * 4];
            for (int i = 0; i < rects.length; i += 5) {
                int[] part = {rects[i + 2], rects[i + 3], rects[i + 4]};
                int p = 0;
                // Rectangles of the same width, height and colour share one part, and so one slice
                // of the image, whatever their offsets.
                while (p < parts.size() && !Arrays.equals(parts.get(p), part)) {
                    p++;
                }
                if (p == parts.size()) {
                    parts.add(part);
                }
                int g = i / 5 * 4;
                groups[g] = p;
                groups[g + 2] = rects[i];
                groups[g + 3] = rects[i + 1];
            }
            frames.add(groups);
            // Frames without boxes get eight zeros so the boxes table stays eight values a frame.
            boxes.add(box == null ? new int[8] : box);
            return frames.size() - 1;
        }

        /** Adds an animation: accelX, accelZ, velX, velZ (8.8, or null for none), then its frames. */
        void anim(int[] param, int... steps) {
            anims.add(steps);
            params.add(param == null ? new int[4] : param);
            // One moving animation is enough to write the whole params table, with zeros for the
            // still ones; with none, the fifth entry is NULL.
            moves |= param != null;
        }

        List<byte[]> entries() {
            int[] points = new int[parts.size() * 4];
            // Parts sit left to right in the image in the order they were first seen, so a part's
            // x is the sum of the widths before it, the same walk image() makes.
            for (int p = 0, x = 0; p < parts.size(); x += parts.get(p++)[0]) {
                points[p * 4] = x;
                points[p * 4 + 2] = parts.get(p)[0];
                points[p * 4 + 3] = parts.get(p)[1];
            }
            // Always five entries a sprite: points, boxes, frames, animations, then params or
            // NULL; the sprite sequence in /L relies on that fixed count.
            return Arrays.asList(table(points), table(flat(boxes)), table(frames.toArray(new int[0][])),
                    table(anims.toArray(new int[0][])), moves ? table(flat(params)) : NULL);
        }

        BufferedImage image() {
            int w = 0, h = 1;
            for (int[] part : parts) {
                w += part[0];
                h = Math.max(h, part[1]);
            }
            // ARGB so the space below parts shorter than the tallest stays transparent; at least
            // 1x1 for a sprite with no parts.
            BufferedImage img = new BufferedImage(Math.max(w, 1), h, BufferedImage.TYPE_INT_ARGB);
            int x = 0;
            for (int[] part : parts) {
                for (int dy = 0; dy < part[1]; dy++) {
                    for (int dx = 0; dx < part[0]; dx++) {
                        img.setRGB(x + dx, dy, 0xFF000000 | part[2]);
                    }
                }
                x += part[0];
            }
            return img;
        }

        static int[] flat(List<int[]> rows) {
            int n = 0;
            for (int[] r : rows) {
                n += r.length;
            }
            int[] all = new int[n];
            n = 0;
            for (int[] r : rows) {
                System.arraycopy(r, 0, all, n, r.length);
                n += r.length;
            }
            return all;
        }
    }

    static int[] vel(int velX) {
        return new int[]{0, 0, velX, 0};
    }

    static int[] repeat(int frame, int times) {
        int[] steps = new int[times];
        Arrays.fill(steps, frame);
        return steps;
    }

    /** The seven segments of a digit: a, b, c, d, e, f, g as x, y, w, h in a 6x10 cell. */
    static final int[][] SEGMENTS = {{0, 0, 6, 2}, {4, 0, 2, 6}, {4, 4, 2, 6}, {0, 8, 6, 2}, {0, 4, 2, 6}, {0, 0, 2, 6}, {0, 4, 6, 2}};
    /**
     * Bit n lights segment n of SEGMENTS, a as bit 0 to g as bit 6: 0x06 lights b and c, the digit
     * 1.
     */
    static final int[] DIGIT_SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** Adds a frame drawing digit d with its cell's top left at dx, dy. */
    static int digit(Sprite s, int d, int rgb, int dx, int dy) {
        List<Integer> rects = new ArrayList<>();
        for (int seg = 0; seg < 7; seg++) {
            if ((DIGIT_SEGMENTS[d] >> seg & 1) != 0) {
                for (int v : new int[]{dx + SEGMENTS[seg][0], dy + SEGMENTS[seg][1], SEGMENTS[seg][2], SEGMENTS[seg][3], rgb}) {
                    rects.add(v);
                }
            }
        }
        return s.frame(null, rects.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Adds the frames of the digits 0 to 9; returns the first. */
    static int digits(Sprite s, int rgb, int dx, int dy) {
        for (int d = 0; d < 10; d++) {
            digit(s, d, rgb, dx, dy);
        }
        // digit() adds exactly one frame, so the first of the ten is ten back from the end.
        return s.frames.size() - 10;
    }

    // ---- the files ----

    /** /s: screen size and the menu layout (MainCanvas.loadConfig). */
    static void settings() throws IOException {
        container("s", Arrays.asList(table(row(0, 0, 0, 240, 320, 0,
                0, 0, -20, 24, 7,        // main menu: menuMap row, x, y, spacing, count
                2, -40, 0, 0, 0,         // settings: menuMap row, x, y
                1, 0, -40, 28, 4, 0,     // pause menu: menuMap row, x, y, spacing, count
                40,                      // "press any key" line above the bottom
                -110, -140, 220, 140,    // help and about text: x, y, width, height
                -60, -60, 0, -40))));    // continue screen x, y; score screen x, y
    }

    /** A fighter's body: every animation the game plays on the player and on the enemies it grabs, throws and summons. */
    static Sprite fighter(int shirt, int trousers, int speed) {
        Sprite s = new Sprite();
        int[] upright = {-10, -3, 10, 3, -10, -50, 10, 0};
        int[] lying = {-28, -3, 26, 3, -28, -14, 26, 0};
        int[] head = {-5, -50, 10, 10, SKIN};
        int[] torso = {-7, -40, 14, 18, shirt};
        // The upright frames reuse the same head and torso rectangles, so those parts appear once
        // in the image.
        int stand = s.frame(upright, concat(head, torso, new int[]{-6, -22, 5, 22, trousers, 1, -22, 5, 22, trousers}));
        int walk1 = s.frame(upright, concat(head, torso, new int[]{-8, -22, 5, 22, trousers, 3, -22, 5, 22, trousers}));
        int walk2 = s.frame(upright, concat(head, torso, new int[]{-4, -22, 5, 22, trousers, -1, -22, 5, 22, trousers}));
        int punch = s.frame(upright, concat(head, torso, new int[]{-6, -22, 5, 22, trousers, 1, -22, 5, 22, trousers, 7, -38, 14, 4, SKIN}));
        int punch2 = s.frame(upright, concat(head, torso, new int[]{-8, -22, 5, 22, trousers, 3, -22, 5, 22, trousers, 7, -36, 18, 4, SKIN}));
        int kick = s.frame(upright, concat(head, torso, new int[]{-6, -22, 5, 22, trousers, 5, -24, 18, 5, trousers}));
        int hurt = s.frame(upright, -9, -48, 10, 10, SKIN, -10, -38, 14, 18, shirt, -6, -22, 5, 22, trousers, 1, -22, 5, 22, trousers);
        int down = s.frame(lying, -28, -10, 10, 10, SKIN, -18, -12, 20, 12, shirt, 2, -10, 24, 8, trousers);
        int crouch = s.frame(upright, -5, -36, 10, 10, SKIN, -7, -26, 14, 14, shirt, -8, -12, 16, 12, trousers);
        int hold = s.frame(upright, concat(head, torso, new int[]{-6, -22, 5, 22, trousers, 1, -22, 5, 22, trousers, 7, -38, 12, 4, SKIN, 7, -30, 12, 4, SKIN}));
        int spin = s.frame(upright, concat(head, torso, new int[]{-6, -22, 5, 22, trousers, 1, -22, 5, 22, trousers, -21, -38, 14, 4, SKIN, 7, -38, 14, 4, SKIN}));
        s.anim(null, stand);                                        // 0 idle
        s.anim(null, stand, stand);                                 // 1 recover
        s.anim(vel(speed), walk1, stand, walk2, stand);             // 2 walk
        s.anim(vel(speed * 2), walk1, walk2);                       // 3 run
        // Velocities are 8.8 fixed point: -256 pushes back one pixel a step, and the player's walk
        // of 768 is three.
        s.anim(vel(-256), hurt, hurt, hurt);                        // 4 hurt
        // In 8.8, the fall starts at -2.0 in x and -5.0 in z, with z accelerating by 2.0 a step.
        s.anim(new int[]{0, 512, -512, -1280}, hurt, hurt, down, down, down, down, down, down); // 5 knocked down
        s.anim(null, down);                                         // 6 lying dead
        s.anim(null, crouch, crouch, stand);                        // 7 get up
        s.anim(null, hold, hold);                                   // 8 grab a boss
        s.anim(null, hold);                                         // 9 hold it
        s.anim(null, hold);                                         // 10 grab and hold a small enemy
        // Integer division: two thirds of 768 is 512, of 512 is 341.
        s.anim(vel(speed * 2 / 3), hold, hold);                     // 11 carry a boss
        s.anim(vel(speed * 2 / 3), hold, hold);                     // 12 carry a small enemy
        s.anim(null, kick, kick, stand);                            // 13 knee
        s.anim(null, hold, punch2, punch2, stand);                  // 14 throw
        s.anim(null, punch, punch2, punch2, stand);                 // 15 weapon attack
        s.anim(null, punch, punch2, punch2, stand);                 // 16 weapon attack (mode 64)
        s.anim(null, crouch, crouch, crouch, stand);                // 17 pick up
        s.anim(null, repeat(spin, 6));                              // 18 special
        s.anim(vel(2048), repeat(punch2, 8));                       // 19 super dash
        s.anim(vel(2048), repeat(punch2, 8));                       // 20 super dash
        s.anim(null, stand, punch, stand);                          // 21 punch 1
        s.anim(null, stand, punch2, stand);                         // 22 punch 2
        s.anim(null, stand, punch, stand);                          // 23 punch 3
        s.anim(null, stand, kick, stand);                           // 24 punch 4
        s.anim(vel(1024), kick, kick, kick, kick, stand);           // 25 running attack
        s.anim(null, hold, hold);                                   // 26 QTE A: grab
        s.anim(null, hold, punch);                                  // 27 QTE A: struggle
        s.anim(null, hold, hold, hold);                             // 28 QTE A: lift
        s.anim(null, hold, punch2);                                 // 29 QTE A: hold high
        s.anim(null, kick, kick, kick, stand);                      // 30 QTE A: finisher
        s.anim(null, spin, stand, spin, stand, spin, stand);        // 31 super / revive
        s.anim(null, spin, stand, spin, stand, spin, stand);        // 32 super at low HP
        return s;
    }

    static int[] concat(int[]... parts) {
        return Sprite.flat(Arrays.asList(parts));
    }

    /** An attack sheet's frame: attack box (x, depth) and damage. */
    static int[] hit(int x1, int x2, int depth, int damage) {
        // hit(6, 28, 8, 5) gives {6, -8, 28, 8, 0, 5, 0, 0}: the box spans the depth both ways and
        // the damage takes the sixth slot.
        return new int[]{x1, -depth, x2, depth, 0, damage, 0, 0};
    }

    /** The bare-hand attack sheet every fighter shares, in step with its body animations. */
    static Sprite fists() {
        Sprite s = new Sprite();
        int none = s.frame(null);
        int jab = s.frame(hit(6, 28, 8, 5));
        int kick = s.frame(hit(6, 30, 8, 8));
        int knee = s.frame(hit(0, 0, 0, 10));
        int spin = s.frame(hit(-32, 32, 10, 8));
        int dash = s.frame(hit(0, 34, 10, 6));
        int finisher = s.frame(hit(0, 0, 0, 30));
        // One animation for each of the body's 33, so the index stays the body animation's; those
        // without an attack are empty.
        for (int k = 0; k <= 32; k++) {
            switch (k) {
                case 13: s.anim(null, none, knee, none); break;
                case 14: s.anim(null, none, knee, none, none); break;
                case 18: s.anim(null, repeat(spin, 6)); break;
                case 19: case 20: s.anim(null, repeat(dash, 8)); break;
                case 21: case 22: case 23: s.anim(null, none, jab, none); break;
                case 24: s.anim(null, none, kick, none); break;
                case 25: s.anim(null, none, kick, kick, none, none); break;
                case 30: s.anim(null, none, none, finisher, none); break;
                default: s.anim(null);
            }
        }
        return s;
    }

    /** Offsets of a held actor (and of a held weapon) from the holder, per body animation: frames carry dx, dy only. */
    static Sprite holds(Sprite body) {
        Sprite s = new Sprite();
        // The 1x1 rectangle only carries the offset; all these frames share that one part.
        int still = s.frame(null, 0, 0, 1, 1, 0);
        int front = s.frame(null, 22, 0, 1, 1, 0);
        int lift1 = s.frame(null, 20, -10, 1, 1, 0);
        int lift2 = s.frame(null, 8, -30, 1, 1, 0);
        int lift3 = s.frame(null, -16, -20, 1, 1, 0);
        int carried = s.frame(null, 24, -10, 1, 1, 0);
        // Runs over the body's animations 0 to 32 and copies each one's frame count, so the
        // offsets stay in step frame for frame with the body.
        for (int k = 0; k <= 32; k++) {
            int length = body.anims.get(k).length;
            switch (k) {
                case 8: case 9: case 10: case 11: case 12: s.anim(null, repeat(front, length)); break;
                case 13: s.anim(null, front, front); break;            // a step short of the knee: the boss drops
                case 14: s.anim(null, lift1, lift2, lift3); break;     // a step short of the throw: the enemy flies
                case 19: case 20: s.anim(null, repeat(carried, length)); break;
                default: s.anim(null, repeat(still, length));
            }
        }
        return s;
    }

    /** The knife in the hand for every body animation, with its attack in the weapon animations. */
    static Sprite knife(Sprite body) {
        Sprite s = new Sprite();
        int held = s.frame(null, 8, -37, 12, 3, GREY);
        int cut = s.frame(hit(6, 34, 8, 10), 12, -37, 18, 3, GREY);
        // As in holds(), one knife animation for each body animation 0 to 32 with the same frame
        // count; body animations 15 and 16 have four frames, matching the four here.
        for (int k = 0; k <= 32; k++) {
            if (k == 15 || k == 16) {
                s.anim(null, held, cut, cut, held);
            } else {
                s.anim(null, repeat(held, body.anims.get(k).length));
            }
        }
        return s;
    }

    /** Pick-ups, one animation each: heal, score, power, knife. */
    static Sprite items() {
        Sprite s = new Sprite();
        int[] box = {-8, -3, 8, 3, -8, -10, 8, 0};
        // The animation order must match HEAL, SCORE, POWER and KNIFE, which the actors and the
        // item row use as animation numbers.
        s.anim(null, s.frame(box, -6, -10, 12, 10, RED), s.frame(box, -4, -8, 8, 8, WHITE));
        s.anim(null, s.frame(box, -5, -10, 10, 10, YELLOW));
        s.anim(null, s.frame(box, -5, -12, 10, 12, 0x30A0FF));
        s.anim(null, s.frame(box, -7, -4, 14, 3, GREY));
        return s;
    }

    /** A crate: phases 0 still, 1 hit, 2 broken, 3 held, 4 thrown, 5 falling. */
    static Sprite crate() {
        Sprite s = new Sprite();
        int[] box = {-12, -4, 12, 4, -12, -24, 12, 0};
        int whole = s.frame(box, -12, -24, 24, 24, 0x8B5A2B);
        int tilted = s.frame(box, -10, -24, 24, 24, 0x8B5A2B);
        int broken = s.frame(box, -14, -8, 12, 8, 0x8B5A2B, 2, -6, 12, 6, 0x6B3A1B);
        s.anim(null, whole);
        s.anim(new int[]{0, 256, 0, -512}, tilted, whole, tilted, whole);
        s.anim(null, broken, broken, broken);
        s.anim(null, whole);
        s.anim(vel(-1024), whole, tilted, whole, tilted);
        s.anim(new int[]{0, 256, 0, -512}, tilted, whole, tilted, whole);
        return s;
    }

    /** The digits of the score, stage, counts, date and time: frames 0-9, then '-' and ':'. */
    static Sprite digitFont() {
        Sprite s = new Sprite();
        digits(s, YELLOW, 0, 0);
        s.frame(null, 1, 4, 5, 2, YELLOW);
        s.frame(null, 2, 2, 2, 2, YELLOW, 2, 6, 2, 2, YELLOW);
        // Frames 10 and 11 are the '-' and ':' added right after the ten digits.
        s.anim(null, 0);
        return s;
    }

    /** A mark shown over an actor by script op 24. */
    static Sprite overlay() {
        Sprite s = new Sprite();
        s.anim(null, s.frame(null, -2, -70, 4, 12, YELLOW, -2, -56, 4, 4, YELLOW), s.frame(null, -2, -72, 4, 12, YELLOW, -2, -58, 4, 4, YELLOW));
        return s;
    }

    static void addSprite(List<byte[]> file, Sprite s) {
        file.addAll(s.entries());
    }

    /** /L: splash images, the sprites by type id, the menu block and the actor block (loadConfig, updateSplash, the four loaders). */
    static void launch() throws IOException {
        Sprite[] sprites = new Sprite[25];
        int[] kinds = new int[25];
        sprites[PLAYER] = fighter(0x3050D0, 0x202060, 768);
        sprites[THUG] = fighter(0xC03030, 0x402020, 512);
        sprites[CRATE] = crate();
        sprites[BOSS_A] = fighter(0x8030A0, 0x301040, 512);
        sprites[SUMMON] = fighter(0xE08020, 0x403010, 512);
        sprites[BOSS_B] = fighter(0x207040, 0x103020, 512);
        sprites[OVERLAY] = overlay();
        sprites[ITEM] = items();
        sprites[DIGITS] = digitFont();
        // 1: image from /xp when a stage uses the type; 2: image from /L, reloaded from /xp if dropped; 3: kept
        kinds[PLAYER] = 3;
        kinds[THUG] = 1;
        kinds[CRATE] = 1;
        kinds[BOSS_A] = 2;
        kinds[SUMMON] = 3;
        kinds[BOSS_B] = 1;
        kinds[OVERLAY] = 3;
        kinds[ITEM] = 3;
        kinds[DIGITS] = 3;

        List<byte[]> file = new ArrayList<>();
        file.add(image(solid(240, 320, 0)));
        file.add(image(solid(240, 320, 0x200000)));
        file.add(image(solid(240, 320, 0x202000)));
        file.add(image(framed(240, 320, 0x100000, 200, 60, 0x902010)));
        file.add(table(kinds));
        // Sprites go in type-id order and absent ids add nothing, so the sequence depends on which
        // ids are set above; kinds holds 0 for those.
        for (Sprite s : sprites) {
            if (s != null) {
                addSprite(file, s);
            }
        }
        file.add(image(framed(240, 320, 0x100000, 200, 60, 0xA03010)));
        // Only kinds 2 and 3 carry an image in /L, again in type-id order; kind-1 images exist
        // only in /xp.
        for (int id = 0; id < kinds.length; id++) {
            if (kinds[id] > 1) {
                file.add(image(sprites[id].image()));
            }
        }
        file.add(image(framed(240, 320, 0x100000, 200, 60, 0xB05010)));

        // menu block: highlight sprite (frame 1, centred on the item), menuMap, texts
        Sprite highlight = new Sprite();
        // Frame 0 is empty so the bar is frame 1, the one the animation shows.
        highlight.frame(null);
        highlight.frame(null, -50, -10, 100, 20, 0xC08020);
        highlight.anim(null, 1);
        addSprite(file, highlight);
        file.add(image(highlight.image()));
        file.add(table(row(20, 3, 19, 21, 5, 11), row(8, 0, 3, 21), row(4)));   // main, pause and settings rows: actions 1 << v
        file.add(str("0"));
        file.add(str("0"));
        file.add(strings("按任意键继续", "载入中", "是否开启声音？", "声音"));
        file.add(strings("开", "关", "确定", "取消", "返回", "菜单", "暂停", "确定", "是", "继续"));
        file.add(strings("浴火拳魂", "games.example", "http://games.example/", "消耗积分复活，扣除积分："));
        file.add(strings("新游戏", "继续游戏", "关卡：", "积分：", "时间："));
        file.add(strings("最高积分：", "日期：", "关卡：", "暂无记录"));
        file.add(image(framed(240, 320, 0x100000, 200, 60, 0xC07010)));

        // actor block: secondary sprites (holds, fists: no image; knife: own image), frameTable, animRows, glyphMetrics
        Sprite body = sprites[PLAYER];
        Sprite knife = knife(body);
        file.add(table(row(100, 100, 101)));
        // Added in the order holds, fists, knife, which is what the indexes 0, 1 and 2 in
        // frameTable point to.
        addSprite(file, holds(body));
        addSprite(file, fists());
        addSprite(file, knife);
        file.add(image(knife.image()));
        int[][] frameTable = new int[25][];
        for (int id = 0; id < 25; id++) {
            boolean fights = id == PLAYER || id == THUG || id == BOSS_A || id == SUMMON || id == BOSS_B;
            // Non-fighters get an empty row, which makes this a table of rows of different
            // lengths.
            frameTable[id] = fights ? row(0, 1, -1, 2, -1, -1) : row();   // holds, fists, weapon 64, 32 (knife), 16, 128
        }
        file.add(table(frameTable));
        file.add(table(row(6, 1),                                          // directory: items in row 1
                row(0, 0, HEAL, 1, 0, 30, 0, SCORE, 2, 5, 0, 0, POWER, 3, 0, 40, 0, KNIFE, 5, 0, 6)));  // anim, mode 1 << shift, value
        file.add(table(row(10, 10, 10, 10, 10, 10, 11), row(0, 8, 10), row(0, 8, 10), row(0, 8, 10), row(0, 8, 10)));
        container("L", file);

        // /xp: the image of each type id, for the types a stage loads
        List<byte[]> xp = new ArrayList<>();
        for (int id = 0; id < 25; id++) {
            // One entry for every type id, so the index is the id; kind 2 is in both files because
            // it can be reloaded from here.
            xp.add(kinds[id] == 1 || kinds[id] == 2 ? image(sprites[id].image()) : NULL);
        }
        container("xp", xp);
    }

    /** /ui: the HUD sprite and image, the bars' strip image and the layout rows (loadStage, loadUiLayout, setupQteA/B). */
    static void hud() throws IOException {
        Sprite s = new Sprite();
        s.frame(null, -24, -2, 20, 20, 0x3050D0);                  // 0 player bar frame
        s.frame(null, -24, -2, 20, 20, 0x8030A0);                  // 1 boss bar frame
        s.frame(null, -2, -2, 40, 16, 0x602000);                   // 2 combo base
        s.frame(null, -12, 0, 10, 10, YELLOW);                     // 3 score label
        int heal = s.frame(null, -12, 0, 10, 10, RED);
        int score = s.frame(null, -12, 0, 10, 10, YELLOW);
        int power = s.frame(null, -12, 0, 10, 10, 0x30A0FF);
        int knife = s.frame(null, -14, 4, 12, 3, GREY);
        int comboA = digits(s, YELLOW, 2, 1);
        int comboB = digits(s, WHITE, 2, 1);
        int tierA = s.frame(null, -24, -2, 20, 20, 0x8030A0);
        int tierB = s.frame(null, -24, -2, 20, 20, 0x30A0A0);
        int tierC = s.frame(null, -24, -2, 20, 20, 0xE08020);
        int tierD = s.frame(null, -24, -2, 20, 20, 0x207040);
        int weak = s.frame(null, -24, -2, 20, 20, RED);
        s.anim(null, heal, score, power, knife);                   // 0 icons by item animation
        // Step n shows the frame for digit n, as digits() adds them 0 to 9.
        s.anim(null, comboA, comboA + 1, comboA + 2, comboA + 3, comboA + 4, comboA + 5, comboA + 6, comboA + 7, comboA + 8, comboA + 9);
        s.anim(null, comboB, comboB + 1, comboB + 2, comboB + 3, comboB + 4, comboB + 5, comboB + 6, comboB + 7, comboB + 8, comboB + 9);
        s.anim(null, tierA);                                       // 3, 4: boss 9 and weakened
        s.anim(null, tierA, weak);
        s.anim(null, tierB);                                       // 5: boss 10
        s.anim(null, tierC);                                       // 6: boss 11
        s.anim(null, tierD);                                       // 7, 8: boss 12 and weakened
        s.anim(null, tierD, weak);

        // The strip's rows 0-5 are red, 6-9 yellow and 10-15 orange: the bands the HP bar (y 0,
        // height 6), power meter (6, 4) and boss bar (10, 6) below take their fill from.
        BufferedImage strip = solid(64, 16, RED);
        for (int y = 6; y < 16; y++) {
            for (int x = 0; x < 64; x++) {
                strip.setRGB(x, y, y < 10 ? YELLOW : 0xFF8000);
            }
        }
        List<byte[]> file = new ArrayList<>(s.entries());
        file.add(image(s.image()));
        file.add(image(strip));
        file.add(table(
                row(28, 4, 0, 0, 6, 80, 40, 2, 0, 0, 0, 0, 0, 0),         // HP bar: x, y, fill, y in strip, height, width, middle, edge
                row(28, 12, 0, 6, 4, 80, 40, 2, 0, 0, 0, 0, 0, 0),        // power meter
                row(60, -24, 0, 10, 6, 120, 60, 2, 0, 0, 0, 0, 0, 0),     // boss bar
                row(0, 1, 2, 0, 1, 2, 3, 5, 6, 7,                         // bar frames, combo base; icon, combo and boss animations
                        20, 100, -4, 22,                                  // lowThreshold, maxMeter, score x, y
                        30, 40, 4, 0, -20, -40, -50,                      // combo time, y, positions
                        20, 0, 70, 12, 4,                                 // score entries: life, x, y, row height, slots
                        -98, -36, 2, 36),                                 // item icon x, y; blink period; dialog y
                row(300, 60, 0, -40, 0, 0, 100, 40, 30),                  // QTE A
                row(60, 4, 0, -40, 0, -10, 100, 40, 30, 20, 4)));         // QTE B, key width, key spacing
        container("ui", file);
    }

    /** /map: tile images, 32 px tiles: sky, wall, floor, floor. */
    static void maps() throws IOException {
        container("map", Arrays.asList(image(tiles(0x6080C0, 0x806040, 0x909090, 0x808080)),
                image(tiles(0x202040, 0x504060, 0x606060, 0x585858))));
    }

    static BufferedImage tiles(int... colours) {
        BufferedImage img = solid(32 * colours.length, 32, 0);
        for (int t = 0; t < colours.length; t++) {
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    // The top and left pixels of each tile are darker by 0x10 in each channel,
                    // e.g. 0x6080C0 gives 0x5070B0; a channel below 0x10 would borrow from the
                    // next one.
                    img.setRGB(t * 32 + x, y, (x == 0 || y == 0) ? colours[t] - 0x101010 : colours[t]);
                }
            }
        }
        return img;
    }

    /** A map of 10 rows: four of sky, two of wall, four of floor. */
    static int[][] street(int columns) {
        int[][] rows = new int[10][columns];
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < columns; c++) {
                // Values 1 to 4 name the tiles in tile-image order; the floor alternates 3 and 4
                // in a checker by (r + c) & 1.
                rows[r][c] = r < 4 ? 1 : r < 6 ? 2 : 3 + ((r + c) & 1);
            }
        }
        return rows;
    }

    /** An actor: type id, column, row, z, action shift, flags, state shift (0 player, 1 boss, 2 enemy, 3 item, 6 breakable), script arg. */
    static int[] actor(int type, int column, int row, int action, int flags, int state, int arg) {
        // z is always 0; each actor is eight values, and stage() flattens them into one row.
        return row(type, column, row, 0, action, flags, state, arg);
    }

    /** A stage: layout, tiles, path, actors, data rows, scripts, dialog texts (loadStage). */
    static void stage(int number, int mapImage, int[][] tiles, int nextStage, int[] path, int[][] actors, int[][] dataRows,
                      int[][] scripts, String... dialog) throws IOException {
        // walk area from 208 to 304, actors placed at row * 16 from the map's top
        int[] layout = row(-16, -112, -320, 0, mapImage, 32, 16, 0, 0, 0, 0, 0, nextStage);
        container("gm" + number, Arrays.asList(table(layout), table(tiles), table(path), table(concat(actors)),
                table(dataRows), table(scripts), strings(dialog)));
    }

    static void stage1() throws IOException {
        stage(1, 1, street(30), 2, row(0, -60, 64, 0),
                new int[][]{
                        actor(PLAYER, 3, 16, 0, 0, 0, 0),
                        actor(THUG, 11, 15, 0, 1, 2, 0),
                        actor(THUG, 22, 17, 0, 1, 2, 0),
                        actor(ITEM, 6, 14, KNIFE, 0, 3, 0),
                        actor(ITEM, 8, 18, HEAL, 0, 3, 0),
                        actor(ITEM, 16, 14, SCORE, 0, 3, 0),
                        actor(ITEM, 18, 18, POWER, 0, 3, 0),
                        actor(CRATE, 14, 13, 0, 0, 6, 100 + HEAL)},         // broken, it drops a heal
                new int[][]{
                        row(1, 1, 2, 2, 3, 3, 5, 4, 4, THUG, 5),
                        row(0, 0, PLAYER, 0, 1, 0, 0, THUG, 0, 0, 40, 0, CRATE, 0, 0, 10),  // max HP: type, flag shift, hundreds, units
                        row(0, 0, PLAYER, 0),                              // damage bonus
                        row(0, 0, THUG, 0),                                // defence
                        row(0, 0, THUG, 200, 160, 200),                    // chances to counter, to counter after getting up, to attack
                        row(0, 0, 60, 4, 0, 120, 7)},                      // AI: above 60 approach, above 120 punch
                new int[][]{row(5, 10, 9, -100, 0, 5, 5, 23, 0, 17)},
                "李：琳达，等着我！这帮混混休想拦住我。");
    }

    /** Two bosses, one a screen: op 17 moves the camera on to the second. */
    static void stage2() throws IOException {
        stage(2, 2, street(15), 0, row(0, -15, 64, 0, 15, -30, 64, 0),
                new int[][]{
                        actor(PLAYER, 3, 16, 0, 0, 0, 0),
                        actor(BOSS_A, 11, 16, 0, 1, 1, -1),
                        actor(BOSS_B, 25, 16, 0, 1, 1, -2)},
                new int[][]{
                        row(1, 1, 2, 2, 3, 3, 5, 4, 4, BOSS_A, 5, 4, SUMMON, 5, 4, BOSS_B, 5),
                        row(0, 0, PLAYER, 0, 1, 0, 0, BOSS_A, 0, 0, 60, 0, SUMMON, 0, 0, 30, 0, BOSS_B, 0, 1, 0),
                        row(0, 0, BOSS_A, 2, 0, BOSS_B, 3),
                        row(0, 0, BOSS_A, 20, 0, BOSS_B, 20),
                        row(0, 0, BOSS_A, 200, 160, 160, 0, SUMMON, 200, 160, 200, 0, BOSS_B, 200, 160, 160),
                        row(0, 0, 60, 4, 0, 120, 7)},
                new int[][]{row(5, 10, 9, -1, 0, 5, 5, 23, 0, 17, 5, 5, 9, -2, 1, 5, 5, 23, 0, 17)},
                "黑帮打手：想救琳达？先过我这一关！", "黑帮头目：李，你终于来了。今天就是你的死期！");
    }

    /** /qte: the QTE sprite and image, the result sprite and its images for QTE A and B. */
    static void qte() throws IOException {
        Sprite s = new Sprite();
        s.frame(null, -10, -10, 20, 20, 0x20A020);                 // 0 key pressed
        s.frame(null, -10, -10, 20, 20, 0x606060);                 // 1 key to press
        // The calls run in this order so each digit's frame lands at the index equal to the digit;
        // reordering shifts every index after it.
        digit(s, 2, WHITE, -3, -5);                                // 2
        s.frame(null, -3, -8, 6, 16, WHITE);                       // 3 slider knob
        digit(s, 4, WHITE, -3, -5);                                // 4
        digit(s, 5, WHITE, -3, -5);                                // 5
        digit(s, 6, WHITE, -3, -5);                                // 6
        s.frame(null, -50, -2, 100, 4, GREY);                      // 7 slider bar
        digit(s, 8, WHITE, -3, -5);                                // 8
        List<byte[]> file = new ArrayList<>(s.entries());
        file.add(image(s.image()));
        Sprite won = result(YELLOW);
        file.addAll(won.entries());
        file.add(image(won.image()));
        // Only the image for the second colour: result() makes the same rectangle sizes whatever
        // the colour, so the won sprite's points fit this image too.
        file.add(image(result(0x30A0FF).image()));
        container("qte", file);
    }

    static Sprite result(int rgb) {
        Sprite s = new Sprite();
        int big = s.frame(null, -60, -15, 120, 30, rgb);
        int small = s.frame(null, -50, -10, 100, 20, rgb);
        s.anim(null, small, big, small, big, small, big, big, big);
        return s;
    }

    /** The loose files: splash logos, title, start-up images, promo screen and the tunes. */
    static void loose() throws IOException {
        ImageIO.write(framed(160, 60, 0x2040A0, 120, 20, WHITE), "png", new File(out, "logo0.png"));
        ImageIO.write(framed(160, 60, 0xA02020, 120, 20, WHITE), "png", new File(out, "logo1.png"));
        ImageIO.write(framed(240, 320, 0x300808, 180, 50, 0xC03010), "png", new File(out, "shouping.png"));
        ImageIO.write(solid(240, 320, 0x101030), "png", new File(out, "y5.png"));
        new File(out, "kaiji").mkdirs();
        for (int i = 0; i < 10; i++) {
            // "00" + i names the files 000.png to 009.png; i must stay below 10 to keep three
            // digits.
            ImageIO.write(solid(40, 40, 0x404040 + i * 0x101010), "png", new File(out, "kaiji/00" + i + ".png"));
        }
        ImageIO.write(solid(200, 40, 0x404040), "png", new File(out, "kaiji/soundAsk.png"));
        // a silent tune: format 0, one track of 96 ticks a beat, four beats of rest
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
        // The track's delta 0x83 0x00 is a variable-length 3 * 128 = 384 ticks, four beats of 96,
        // before the end-of-track event FF 2F 00; the same bytes serve b0 to b2.
        for (int track = 0; track < 3; track++) {
            write("b" + track + ".mid", midi);
        }
    }
}
