package org.quaterix.reader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the image chunks that the virtual port thread reads and the physical port thread sends.
 */
public class ImagePackageReader {
    private static final ImagePackageReader INSTANCE = new ImagePackageReader();

    private final BlockingQueue<ByteArray> imageBuffer = new LinkedBlockingQueue<>();

    private ImagePackageReader() {
    }

    public static ImagePackageReader getInstance() {
        return INSTANCE;
    }

    public BlockingQueue<ByteArray> getImageBuffer() {
        return imageBuffer;
    }
}
