/**
 * Reads a byte array as a stream of small integers, tracking a position, a statement counter and a
 * ready, suspended or end state. setData loads an array, or clears everything through reset when
 * given null or an empty one. Each read advances pos and switches to STATE_END once the final byte
 * is taken, while rewind and tryConsume move pos back so bytes can be replayed. suspend and resume
 * switch only between ready and suspended.
 */
public class ByteReader {
    public static final byte STATE_READY     = 0;
    public static final byte STATE_SUSPENDED = 1;
    public static final byte STATE_END       = -1;
    public static final int UNSET            = -100;

    public int  length;
    public int  mark;
    public int  pos;
    public int  statementIndex;
    public byte state;
    public int  repeatCount;
    private byte[] data;

    public ByteReader(byte[] bytes) {
        this.setData(bytes);
    }

    public void rewind(int count) {
        if (this.state == STATE_END) {
            this.state = STATE_READY;
        }

        this.pos -= count;
        this.statementIndex--;
    }

    /**
     * The byte at pos gives the number of passes over the count bytes before it, and the first
     * call stores it minus one. A byte of 3 yields true, true, false: two rewinds, then pos skips
     * the byte and repeatCount returns to UNSET.
     */
    public boolean tryConsume(int count) {
        if (count < 0) {
            return false;
        } else {
            if (this.repeatCount == UNSET) {
                this.repeatCount = this.data[this.pos] - 1;
            }

            if (this.repeatCount-- > 0) {
                this.pos -= count;
                this.statementIndex--;
                return true;
            } else {
                this.repeatCount = UNSET;
                if (++this.pos == this.length) {
                    this.state = STATE_END;
                }

                return false;
            }
        }
    }

    public void reset() {
        this.mark = -1;
        this.pos = -1;
        this.statementIndex = -1;
        this.length = -1;
        this.state = STATE_END;
        this.data = null;
    }

    public byte readByte() {
        if (1 + this.pos == this.length) {
            this.state = STATE_END;
        }

        return this.data[this.pos++];
    }

    public int readScaled(int shift, int divisor) {
        if (1 + this.pos == this.length) {
            this.state = STATE_END;
        }

        return (this.data[this.pos++] << shift) / divisor;
    }

    public int readPair() {
        if ((this.pos += 2) == this.length) {
            this.state = STATE_END;
        }

        // Joins two signed bytes in decimal, so 3 and 7 give 307.
        return this.data[this.pos - 2] * 100 + this.data[this.pos - 1];
    }

    public void clearLabel(String name) {
    }

    public void suspend() {
        if (this.state == STATE_READY) {
            this.state = STATE_SUSPENDED;
        }

    }

    public void setData(byte[] bytes) {
        if (bytes != null && bytes.length >= 1) {
            this.length = bytes.length;
            this.data = bytes;
            this.pos = 0;
            this.statementIndex = -1;
            this.state = STATE_READY;
        } else {
            this.reset();
        }

        this.repeatCount = UNSET;
    }

    public void resume(String name) {
        if (this.state == STATE_SUSPENDED) {
            this.state = STATE_READY;
        }

    }
}
