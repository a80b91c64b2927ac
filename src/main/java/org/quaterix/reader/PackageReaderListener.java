package org.quaterix.reader;

/**
 * Receives each packet that a PackageReader cuts from its byte stream.
 */
public interface PackageReaderListener {
    void command(ComPacket result);
}
