package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.io.WmiImageUtilities;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Holds image data and the BufferedImage created from it on demand.
 * Since this class implements hashCode and equals over the image data,
 * it can be used as a key in hash maps.
 */
public class G2DImageCache
{
    /**
     * The hash seed changes with every JVM run. Hash codes are therefore only comparable within
     * one run and must not be stored.
     */
    private static final long hashInitval = System.currentTimeMillis();

    private byte[] data;

    private BufferedImage image;

    private boolean hashComputed = false;

    private int hashValue;


    public G2DImageCache(byte[] data)
    {
        this.data = data;
        this.image = null;
    }

    /**
     * The image is decoded on first use. On an IOException this returns null, and the next call
     * tries again.
     */
    public BufferedImage getBufferedImage()
    {
        if (image == null) {
            try {
                image = WmiImageUtilities.createBufferedImage(data);
            } catch (IOException e) {
                // the image could not be created from the data
                WmiErrorLog.log(e);
            }
        }
        return image;
    }

    /**
     * The hash code is calculated using Bob Jenkins' hash.
     */
    public int hashCode()
    {
        if (!hashComputed) {
            final long value = getHash();
            // The 64-bit hash is folded into an int by XOR-ing its high and low halves.
            hashValue = (int)(value ^ (value >>> 32));
        }
        return hashValue;
    }

    /**
     * Equality compares byte content, not array identity. Two null arrays are equal, but a null
     * array never equals a non-null one.
     */
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof G2DImageCache)) {
            return false;
        }

        final byte[] otherData = ((G2DImageCache)obj).data;
        if ((otherData == null && this.data != null)
                || (otherData != null && this.data == null))

        {
            return false;
        }

        if (otherData != null && this.data != null) {

            if (otherData.length != this.data.length) {
                return false;
            }

            int byteCount = this.data.length;
            for (int i=0; i < byteCount; i++) {
                if (this.data[i] != otherData[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a value that is always the same for the same input values.
     */
    private long getHash()
    {
        // Set up the internal state
        long a = 0x9e3779b9; /* the golden ratio; an arbitrary value */
        long b = a;
        long c = hashInitval; /* the initial value */

        /* get a reference to the data */
        byte[] structure = this.data;

        /* if the structure is null or empty, return */
        if (structure == null || structure.length == 0) {
            // Null and empty data both hash to the seed alone, yet equals still tells them apart.
            return c;
        }
        int byteCount = structure.length;
        long k[] = new long[3];
        int index = 0;

        //handle most of the key
        while (byteCount >= 12) {
            // Bytes are sign-extended when widened, so values of 0x80 and above add negative
            // amounts.
            a += (structure[index + 0] + ((long)structure[index + 1] << 8) + ((long)structure[index + 2] << 16) + ((long)structure[index + 3] << 24));
            b += (structure[index + 4] + ((long)structure[index + 5] << 8) + ((long)structure[index + 6] << 16) + ((long)structure[index + 7] << 24));
            c += (structure[index + 8] + ((long)structure[index + 9] << 8) + ((long)structure[index + 10] << 16) + ((long)structure[index + 11] << 24));
            k[0] = a;
            k[1] = b;
            k[2] = c;
            mix(k, k);
            a = k[0];
            b = k[1];
            c = k[2];
            byteCount -= 12;
            index += 12;
        }

        //handle the last 11 bytes
        c += byteCount;
        // The cases fall through, so every remaining byte from the count down to the first is
        // added.
        switch (byteCount) {
        case 11:
            c += ((long)structure[index + 10] << 24);
        case 10:
            c += ((long)structure[index + 9] << 16);
        case 9:
            c += ((long)structure[index + 8] << 8);
            /* the first byte of c is reserved for the length */
        case 8:
            b += ((long)structure[index + 7] << 24);
        case 7:
            b += ((long)structure[index + 6] << 16);
        case 6:
            b += ((long)structure[index + 5] << 8);
        case 5:
            b += structure[index + 4];
        case 4:
            a += ((long)structure[index + 3] << 24);
        case 3:
            a += ((long)structure[index + 2] << 16);
        case 2:
            a += ((long)structure[index + 1] << 8);
        case 1:
            a += structure[index + 0];
            // case 0: nothing left to add
        }
        k[0] = a;
        k[1] = b;
        k[2] = c;
        mix(k, k);
        a = k[0];
        b = k[1];
        c = k[2];
        return c;
    }

    /**
     * Mixes the three values in <code>value</code> as in Bob Jenkins' hash
     * and stores the results in <code>scratch</code>. If <code>scratch</code>
     * is null or shorter than 3 elements, a new array is used instead.
     *
     * @param value an array of 3 values to be mixed
     * @param scratch the array that receives the mixed values
     */
    private static void mix(long[] value, long[] scratch)
    {
        if (scratch == null) {
            scratch = new long[3];
        }
        else if (scratch.length < 3) {
            long[] tmp = new long[3];
            System.arraycopy(scratch, 0, tmp, 0, scratch.length);
            scratch = tmp;
        }

        long a = value[0];
        long b = value[1];
        long c = value[2];
        a = a - b - c;
        a ^= (c >> 13);
        b = b - c - a;
        b ^= (a << 8);
        c = c - a - b;
        c ^= (b >> 13);
        a = a - b - c;
        a ^= (c >> 12);
        b = b - c - a;
        b ^= (a << 16);
        c = c - a - b;
        c ^= (b >> 5);
        a = a - b - c;
        a ^= (c >> 3);
        b = b - c - a;
        b ^= (a << 10);
        c = c - a - b;
        c ^= (b >> 15);
        scratch[0] = a;
        scratch[1] = b;
        scratch[2] = c;
    }

}
