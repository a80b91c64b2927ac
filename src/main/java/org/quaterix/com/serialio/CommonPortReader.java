/*
 * A polling view of received serial data: check for pending chunks, then take one.
 */
package org.quaterix.com.serialio;

public interface CommonPortReader {

    boolean isHaveData() throws Exception;
    byte[] getBuffer() throws Exception;
}
