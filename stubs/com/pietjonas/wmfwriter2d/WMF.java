/*
 * Stand-in for com.pietjonas.wmfwriter2d.WMF (a Windows Metafile writer), which no Maven
 * repository serves. Only the members the program calls. The picture drawn through
 * WMFGraphics2D is kept as a raster and written as a standard metafile holding one
 * META_STRETCHDIB record that stretches that raster over the picture's logical extent.
 */
package com.pietjonas.wmfwriter2d;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WMF
{
    private static final int META_SETWINDOWORG = 0x020B;
    private static final int META_SETWINDOWEXT = 0x020C;
    private static final int META_STRETCHDIB = 0x0F43;
    private static final int SRCCOPY = 0x00CC0020;
    private static final int PLACEABLE_KEY = 0x9AC6CDD7;

    /** the picture, drawn by WMFGraphics2D; null until a graphics is made for this metafile */
    private BufferedImage raster;
    /** the logical width and height of the picture */
    private int width;
    private int height;

    public WMF()
    {
    }

    /**
     * Called by WMFGraphics2D: the raster it draws into and the logical size it stands for.
     */
    void setPicture(BufferedImage raster, int width, int height)
    {
        this.raster = raster;
        this.width = width;
        this.height = height;
    }

    /**
     * Writes the metafile (standard form, no placeable header).
     */
    public void writeWMF(OutputStream out) throws IOException
    {
        byte[] records = records();
        out.write(records);
        out.flush();
    }

    /**
     * Writes the metafile with an Aldus placeable header giving its bounding box in units of
     * 1/inch of an inch.
     */
    public void writePlaceableWMF(OutputStream out, int x, int y, int width, int height, int inch)
        throws IOException
    {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int[] words = {PLACEABLE_KEY & 0xFFFF, (PLACEABLE_KEY >>> 16) & 0xFFFF, 0, x, y, x + width, y + height, inch, 0, 0};
        int checksum = 0;
        for (int i = 0; i < words.length; i++) {
            writeWord(header, words[i]);
            checksum ^= words[i] & 0xFFFF;
        }
        writeWord(header, checksum);
        out.write(header.toByteArray());
        writeWMF(out);
    }

    private byte[] records() throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int maxRecord = 3;

        writeDword(body, 5);
        writeWord(body, META_SETWINDOWORG);
        writeWord(body, 0);
        writeWord(body, 0);
        writeDword(body, 5);
        writeWord(body, META_SETWINDOWEXT);
        writeWord(body, height);
        writeWord(body, width);

        if (raster != null) {
            byte[] dib = dib(raster);
            int recordWords = 14 + dib.length / 2;
            maxRecord = Math.max(maxRecord, recordWords);
            writeDword(body, recordWords);
            writeWord(body, META_STRETCHDIB);
            writeDword(body, SRCCOPY);
            writeWord(body, 0);                   // DIB_RGB_COLORS
            writeWord(body, raster.getHeight());  // source extent
            writeWord(body, raster.getWidth());
            writeWord(body, 0);                   // source origin
            writeWord(body, 0);
            writeWord(body, height);              // destination extent
            writeWord(body, width);
            writeWord(body, 0);                   // destination origin
            writeWord(body, 0);
            body.write(dib);
        }

        writeDword(body, 3);                      // end of file record
        writeWord(body, 0);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        writeWord(file, 1);                       // memory metafile
        writeWord(file, 9);                       // header size in words
        writeWord(file, 0x0300);                  // version
        writeDword(file, 9 + body.size() / 2);    // file size in words
        writeWord(file, 0);                       // no objects
        writeDword(file, maxRecord);
        writeWord(file, 0);
        body.writeTo(file);
        return file.toByteArray();
    }

    /**
     * A 24-bit bottom-up device independent bitmap: BITMAPINFOHEADER, then rows padded to four
     * bytes.
     */
    private static byte[] dib(BufferedImage image)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        int rowBytes = (w * 3 + 3) & ~3;
        ByteArrayOutputStream out = new ByteArrayOutputStream(40 + rowBytes * h);
        writeDword(out, 40);
        writeDword(out, w);
        writeDword(out, h);
        writeWord(out, 1);
        writeWord(out, 24);
        writeDword(out, 0);
        writeDword(out, rowBytes * h);
        writeDword(out, 0);
        writeDword(out, 0);
        writeDword(out, 0);
        writeDword(out, 0);
        for (int row = h - 1; row >= 0; row--) {
            for (int col = 0; col < w; col++) {
                int rgb = image.getRGB(col, row);
                out.write(rgb & 0xFF);
                out.write((rgb >> 8) & 0xFF);
                out.write((rgb >> 16) & 0xFF);
            }
            for (int pad = w * 3; pad < rowBytes; pad++) {
                out.write(0);
            }
        }
        return out.toByteArray();
    }

    private static void writeWord(ByteArrayOutputStream out, int word)
    {
        out.write(word & 0xFF);
        out.write((word >> 8) & 0xFF);
    }

    private static void writeDword(ByteArrayOutputStream out, int dword)
    {
        writeWord(out, dword & 0xFFFF);
        writeWord(out, (dword >>> 16) & 0xFFFF);
    }
}
