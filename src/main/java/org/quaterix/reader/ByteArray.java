package org.quaterix.reader;

/**
 * A chunk of raw bytes (image data) queued for the physical port.
 */
public class ByteArray {
    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
