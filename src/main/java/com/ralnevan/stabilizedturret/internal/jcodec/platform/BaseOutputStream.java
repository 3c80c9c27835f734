package com.ralnevan.stabilizedturret.internal.jcodec.platform;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream backed by a specific implementation
 */
public abstract class BaseOutputStream extends OutputStream {
    /**
     * Write single byte to the underlying stream
     */
    @Override
    public void write(int b) throws IOException {
        // Every single-byte write is routed through writeByte, so subclasses implement only that
        // method.
        writeByte(b);
    }

    /**
     * Write single byte to the underlying stream
     */
    protected abstract void writeByte(int b) throws IOException;
}
