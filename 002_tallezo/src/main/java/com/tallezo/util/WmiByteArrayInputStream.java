/*
 * Serves the bytes of a held array as an InputStream, one at a time from a position that callers
 * can read and move with getPos and setPos.
 */
package com.tallezo.util;

import java.io.IOException;
import java.io.InputStream;

public class WmiByteArrayInputStream extends InputStream {

    private byte[] data;
    private int pos;
    
    public WmiByteArrayInputStream(byte[] data) {
        this.data = data;
        this.pos = 0;
    }
    
    public synchronized int read() throws IOException {
        if (pos == this.data.length) {
            return -1;
        }
        // Masking to 0..255 keeps a stored byte of -1 apart from the -1 end-of-data result.
        return this.data[pos++] & 0xff;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int newPos) {
        pos = newPos;
    }
}
