package com.evvalio.hsmconsole;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstracts away the details of reading from the serial port / com port used to communicate with the
 * HSM.
 */
class ConsoleInputStream {

    private final DataInputStream in;

    /**
     * Constructor.  Must have a valid input stream.
     */
    public ConsoleInputStream(InputStream inputStream) {
        in = new DataInputStream(inputStream);
    }

    /**
     * Returns numbers of bytes available to be read from the stream.
     */
    public int available() throws IOException {
        // This is only an estimate of bytes readable without blocking and may be 0 while more data
        // is still on its way.
        return in.available();
    }

    /**
     * Reads data from the stream into the byte array.
     *
     * @return The number of bytes stored in the array.
     */
    public int read(byte[] buff) throws IOException {
        // Returns -1 at end of stream and may fill only part of the array, so callers must use the
        // returned count, not the array length.
        return in.read(buff);
    }
}
