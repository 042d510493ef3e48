package com.evvalio.hsmconsole;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstracts writing to the output stream for the serial / com port used to communicate with the
 * HSM.
 */
class ConsoleOutputStream {

    private final OutputStream out;

    /**
     * Constructor.  The output stream must be a valid output stream.
     */
    public ConsoleOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes the string to the output stream.
     */
    public void writeBytes(String bytes) throws IOException {
        // Encodes with the platform default charset, so non-ASCII text may produce different bytes
        // on different machines.
        out.write(bytes.getBytes());
    }

    /**
     * Writes a single byte to the output stream.
     */
    public void writeByte(int b) throws IOException {
        byte[] data = new byte[1];
        // Only the low 8 bits of the int are sent; for example 0x141 goes out as 0x41.
        data[0] = (byte) b;
        out.write(data);
    }

    /**
     * Flushes the contents of the output stream.
     */
    public void flush() throws IOException {
        // Call this after writing a command so buffered bytes actually reach the port.
        out.flush();
    }
}
