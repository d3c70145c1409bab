/*
 * Holds sprite animation data and draws frames as sets of regions cut from one shared image. Each
 * frame in frames is a list of parts of four shorts each: a rectangle index into points (which
 * holds x, y, width and height per rectangle), a drawRegion transform code, and an x and a y
 * offset. boxes holds eight shorts per frame, two boxes of left, top, right and bottom, used by
 * getBox and fillBox. pixels holds byte lists read as unsigned values, which drawFrameAt uses as
 * frame sequences. Drawing goes through the static graphics of GameScreen, so it works only during
 * renderFrame.
 */
import javax.microedition.lcdui.Image;

public final class SpriteFrames {
    public short[] points;
    public short[] boxes;
    public short[][] frames;
    public byte[][] pixels;
    public short[] frameIndices;
    /**
     * Image all parts are cut from; set by setImage or shared through copyImage, since neither
     * constructor loads one.
     */
    private Image image = null;

    public SpriteFrames(short[] points, short[] boxes, short[][] frames, byte[][] pixels, short[] frameIndices) {
        this.points = points;
        this.boxes = boxes;
        this.frames = frames;
        this.pixels = pixels;
        this.frameIndices = frameIndices;
    }

    /**
     * Reads five consecutive entries in increasing order, so the reader only skips forward and
     * never reopens.
     */
    public SpriteFrames(ResourceReader reader, int startIndex) {
        this.points = reader.getShorts(startIndex);
        this.boxes = reader.getShorts(startIndex + 1);
        this.frames = reader.getShortArrays(startIndex + 2);
        this.pixels = reader.getByteArrays(startIndex + 3);
        this.frameIndices = reader.getShorts(startIndex + 4);
    }

    /**
     * Fills an ellipse under the frame's first box, with its left edge at x + left, or at x -
     * right when mirrored. scale >> 11 raises the top and adds to the height, so scale 4096 lifts
     * it 2 pixels and makes it 2 taller; the height is at least 3.
     */
    public final void fillBox(int x, int y, int scale, int frameIndex, boolean mirror, int color) {
        if (frameIndex >= 0 && frameIndex < this.frames.length) {
            int index = frameIndex << 3;
            int offset = scale >> 11;
            x -= mirror ? this.boxes[index + 2] : -this.boxes[index];
            y += this.boxes[index + 1] - offset;
            int height = (this.boxes[index + 3] - this.boxes[index + 1]) + offset;
            int width = this.boxes[index + 2] - this.boxes[index];
            GameScreen.restoreClip();
            if (offset < 0) {
                // shift the colour by 0x111100 per unit of negative offset, at most four units
                offset = offset > -4 ? offset : -4;
                // An offset of -2 adds 2236928 to the colour.
                color -= offset * 1118464;
            }
            GameScreen.graphics.setColor(color);
            int i = height < 3 ? 3 : height;
            GameScreen.graphics.fillArc(x, y, width, i, 0, 360);
        }
    }

    /**
     * Copies box 0, or box 1 when secondary is set, of the frame into result as left, top, right,
     * bottom; mirroring negates and swaps the x edges, so -3..5 becomes -5..3. An unknown frame
     * gives zeros.
     */
    public final void getBox(int[] result, boolean secondary, int frameIndex, boolean mirror) {
        if (result == null) {
            return;
        }
        if (frameIndex >= 0 && this.boxes != null) {
            int start = (frameIndex << 3) + (secondary ? 4 : 0);
            if (start < this.boxes.length) {
                result[0] = this.boxes[start++];
                result[1] = this.boxes[start++];
                result[2] = this.boxes[start++];
                result[3] = this.boxes[start++];
                if (mirror) {
                    int left = result[0];
                    result[0] = -result[2];
                    result[2] = -left;
                }
                return;
            }
        }
        for (int i = 0; i < 4; i++) {
            result[i] = 0;
        }
    }

    /**
     * Returns the entry as a value from 0 to 255, wrapping an index past the end, so index 5 in a
     * list of 3 gives entry 2; returns -1 for a bad frame, a negative index or an empty list.
     */
    public final int getPixel(int frameIndex, int index) {
        if (frameIndex < 0 || frameIndex >= this.pixels.length) {
            return -1;
        }
        if (index < 0 || this.pixels[frameIndex].length == 0) {
            return -1;
        }
        if (index >= this.pixels[frameIndex].length) {
            index %= this.pixels[frameIndex].length;
        }
        return this.pixels[frameIndex][index] & 0xFF;
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    public final void copyImage(SpriteFrames other) {
        this.image = other.image;
    }

    public final void drawFrame(int x, int y, int frameIndex, boolean mirror, boolean flip) {
        // Frame indices out of range draw nothing.
        if (frameIndex >= 0) {
            if (frameIndex < this.frames.length) {
                short[] frame = this.frames[frameIndex];
                int end = frame.length;
                int idx = 0;
                while (idx < end) {
                    int pointsIndex = frame[idx] << 2;
                    idx++;
                    int transform = frame[idx];
                    idx++;
                    // Mirroring reflects the part offset about x.
                    int posX = x - (mirror ? frame[idx] : -frame[idx]);
                    idx++;
                    int posY = y + frame[idx];
                    idx++;
                    int srcX = this.points[pointsIndex];
                    pointsIndex++;
                    int srcY = this.points[pointsIndex];
                    pointsIndex++;
                    int width = this.points[pointsIndex];
                    pointsIndex++;
                    int height = this.points[pointsIndex];
                    // Composes a horizontal mirror with the part's transform, which swaps codes 0
                    // and 2, 1 and 3, 4 and 5, and 6 and 7.
                    if (mirror) {
                        switch (transform) {
                            case 0:
                            case 1:
                                transform += 2;
                                break;
                            case 2:
                            case 3:
                                transform -= 2;
                                break;
                            case 4:
                            case 6:
                                transform++;
                                break;
                            case 5:
                            case 7:
                                transform--;
                                break;
                        }
                    }
                    // For codes 1, 2, 3, 5, 6 and 7 the top-left corner moves left by the drawn
                    // width and/or up by the drawn height; codes 5 to 7 turn the region a quarter,
                    // so for them the drawn width is the source height. Code 3 with a 16 by 8
                    // region moves the corner by -16 and -8.
                    switch (transform) {
                        case 1:
                            posY -= height;
                            break;
                        case 2:
                            posX -= width;
                            break;
                        case 3:
                            posX -= width;
                            posY -= height;
                            break;
                        case 5:
                            posX -= height;
                            break;
                        case 6:
                            posY -= width;
                            break;
                        case 7:
                            posX -= height;
                            posY -= width;
                            break;
                    }
                    // flip selects the game clip rather than the full screen, through
                    // drawRegionWithClip.
                    GameScreen.drawRegionWithClip(flip, this.image, srcX, srcY, width, height, transform, posX, posY);
                }
            }
        }
    }

    /**
     * Uses pixels[frameIndex] as a frame sequence: index modulo its length picks an entry whose
     * value is the frame drawn, so index 7 on a 3-entry list draws the frame in entry 1. An empty
     * list draws nothing, and a negative index yields -1, which drawFrame ignores.
     */
    public final void drawFrameAt(int x, int y, int frameIndex, int index, boolean mirror, boolean flip) {
        int len = this.pixels[frameIndex].length;
        if (len != 0) {
            drawFrame(x, y, getPixel(frameIndex, index % len), mirror, flip);
        }
    }
}
