/*
 * Wraps a byte array slice (data, offset, size) that BaseEncoder copies into a codec input buffer,
 * with a buffer type initialized to NV21.
 */
package app.media.codec;

import android.graphics.ImageFormat;

public class FrameBuffer {
    private int bufferType = ImageFormat.NV21;

    private byte[] data;

    private int offset;

    private int size;

    private int flags;

    private boolean isKeyFrame;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Stores the array reference it is given without copying, so later writes to that array show
     * through.
     */
    public FrameBuffer(byte[] data, int offset, int size) {
        this.data = data;
        this.offset = offset;
        this.size = size;
    }

    public int getBufferType() {
        return bufferType;
    }

    public int getOffset() {
        return offset;
    }

    public int getFlags() {
        return flags;
    }

    public int getSize() {
        return size;
    }

    public boolean isKeyFrame() {
        return isKeyFrame;
    }
}
