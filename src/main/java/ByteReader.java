public class ByteReader {
    public static final byte STATE_READY  = 0;
    public static final byte STATE_ACTIVE = 1;
    public static final byte STATE_END    = -1;
    public static final int UNSET         = -100;

    public int  length;
    public int  mark;
    public int  pos;
    public int  bitPos;
    public byte state;
    public int  repeatCount;
    private byte[] data;

    public ByteReader(byte[] bytes) {
        this.setData(bytes);
    }

    public void skipBits(int count) {
        if (this.state == -1) {
            this.state = 0;
        }

        this.pos -= count;
        this.bitPos--;
    }

    public boolean tryConsume(int count) {
        if (count < 0) {
            return false;
        } else {
            if (this.repeatCount == UNSET) {
                this.repeatCount = this.data[this.pos] - 1;
            }

            if (this.repeatCount-- > 0) {
                this.pos -= count;
                this.bitPos--;
                return true;
            } else {
                this.repeatCount = UNSET;
                if (++this.pos == this.length) {
                    this.state = -1;
                }

                return false;
            }
        }
    }

    public void reset() {
        this.mark = -1;
        this.pos = -1;
        this.bitPos = -1;
        this.length = -1;
        this.state = -1;
        this.data = null;
    }

    public byte readByte() {
        if (1 + this.pos == this.length) {
            this.state = -1;
        }

        return this.data[this.pos++];
    }

    public int readScaled(int shift, int divisor) {
        if (1 + this.pos == this.length) {
            this.state = -1;
        }

        return (this.data[this.pos++] << shift) / divisor;
    }

    public int readPair() {
        if ((this.pos += 2) == this.length) {
            this.state = -1;
        }

        return this.data[this.pos - 2] * 100 + this.data[this.pos - 1];
    }

    public void clearLabel(String name) {
    }

    public void markActive() {
        if (this.state == 0) {
            this.state = 1;
        }

    }

    public void setData(byte[] bytes) {
        if (bytes != null && bytes.length >= 1) {
            this.length = bytes.length;
            this.data = bytes;
            this.pos = 0;
            this.bitPos = -1;
            this.state = 0;
        } else {
            this.reset();
        }

        this.repeatCount = UNSET;
    }

    public void markInactive(String name) {
        if (this.state == 1) {
            this.state = 0;
        }

    }
}
