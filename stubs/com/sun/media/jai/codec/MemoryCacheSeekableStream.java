/*
 * Stand-in for com.sun.media.jai.codec.MemoryCacheSeekableStream (Java Advanced Imaging codec),
 * which no Maven repository here serves: an input stream that caches what it reads from its
 * source in memory, so that a decoder can go back over it.
 */
package com.sun.media.jai.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MemoryCacheSeekableStream extends InputStream
{
    private final InputStream src;
    private final ByteArrayOutputStream cache = new ByteArrayOutputStream();
    private byte[] cached = new byte[0];
    private int pos = 0;
    private int mark = 0;

    public MemoryCacheSeekableStream(InputStream src)
    {
        this.src = src;
    }

    // reads from the source until the cache holds at least n bytes (or the source ends)
    private void fill(long n) throws IOException
    {
        byte[] buf = new byte[8192];
        while (cached.length < n) {
            int r = src.read(buf);
            if (r < 0) {
                break;
            }
            cache.write(buf, 0, r);
            cached = cache.toByteArray();
        }
    }

    public int read() throws IOException
    {
        fill(pos + 1L);
        return pos < cached.length ? (cached[pos++] & 0xff) : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0) {
            return 0;
        }
        fill((long) pos + len);
        int n = Math.min(len, cached.length - pos);
        if (n <= 0) {
            return -1;
        }
        System.arraycopy(cached, pos, b, off, n);
        pos += n;
        return n;
    }

    public boolean markSupported()
    {
        return true;
    }

    public synchronized void mark(int readlimit)
    {
        mark = pos;
    }

    public synchronized void reset()
    {
        pos = mark;
    }

    public void close() throws IOException
    {
        src.close();
    }
}
