/*
 * Reduces an image's opaque colours to a small palette by median cut, rewriting the pixel array in
 * place as palette indices. Opaque pixels are counted by RGB, the distinct colours are split into
 * boxes until there are enough, and each box becomes one palette entry, its count-weighted mean
 * colour. The private helpers find which channel of a box spans the widest range. Any pixel with
 * alpha below 0x80 becomes index 0.
 */
package com.tallezo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reduces the colours of an image to a palette (median cut). Palette index 0
 * is kept for transparent pixels (alpha below one half); the opaque colours
 * take indices 1 and up.
 */
public class Quantize {

    private static final int TRANSPARENT = 0x00000000;

    private Quantize() {
    }

    /**
     * Builds a palette of at most maxColors opaque colours (plus the transparent
     * entry 0) for the pixels, and replaces each pixel by its palette index.
     *
     * @param pixels ARGB pixels, changed in place into palette indices.
     * @param maxColors the largest number of opaque colours.
     * @return the palette as ARGB values; entry 0 is transparent.
     */
    public static int[] quantizeImage(int[][] pixels, int maxColors) {
        // Each count sits in a one-element int array so it can be incremented in place without
        // putting a new Integer in the map.
        HashMap counts = new HashMap(); // RGB -> count
        for (int x = 0; x < pixels.length; x++) {
            for (int y = 0; y < pixels[x].length; y++) {
                int argb = pixels[x][y];
                if ((argb >>> 24) >= 0x80) {
                    Integer rgb = new Integer(argb & 0xFFFFFF);
                    int[] c = (int[])counts.get(rgb);
                    if (c == null) {
                        counts.put(rgb, new int[] {1});
                    } else {
                        c[0]++;
                    }
                }
            }
        }
        // Each entry is a pair {rgb, pixel count}; the counts weight both the median cut and the
        // averages.
        int[][] colours = new int[counts.size()][];
        int k = 0;
        for (Iterator it = counts.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            colours[k++] = new int[] {((Integer)e.getKey()).intValue(), ((int[])e.getValue())[0]};
        }

        ArrayList boxes = new ArrayList();
        boxes.add(colours);
        // A maxColors of zero or less still yields one box.
        while (boxes.size() < Math.max(maxColors, 1)) {
            int best = -1;
            int bestRange = 0;
            for (int i = 0; i < boxes.size(); i++) {
                int[][] box = (int[][])boxes.get(i);
                if (box.length > 1) {
                    int range = longestAxisRange(box);
                    // Keys are distinct RGB values, so any box with two or more colours has a
                    // range above 0 and can be picked.
                    if (range > bestRange) {
                        bestRange = range;
                        best = i;
                    }
                }
            }
            // Stops early once every box holds a single colour, or the only box is empty because
            // no pixel was opaque.
            if (best < 0) {
                break;
            }
            int[][] box = (int[][])boxes.remove(best);
            final int shift = longestAxisShift(box);
            Arrays.sort(box, new Comparator() {
                public int compare(Object a, Object b) {
                    return (((((int[])a)[0] >> shift) & 0xFF) - ((((int[])b)[0] >> shift) & 0xFF));
                }
            });
            long total = 0;
            for (int i = 0; i < box.length; i++) {
                total += box[i][1];
            }
            long half = 0;
            int cut = 1;
            // The cut follows the first colour at which the running count reaches half the total;
            // it stays between 1 and length-1, so both halves are non-empty. For counts 5,1,1,3
            // (total 10) the first colour already reaches 5, giving boxes [5] and [1,1,3].
            for (int i = 0; i < box.length - 1; i++) {
                half += box[i][1];
                cut = i + 1;
                if (half * 2 >= total) {
                    break;
                }
            }
            boxes.add(Arrays.copyOfRange(box, 0, cut));
            boxes.add(Arrays.copyOfRange(box, cut, box.length));
        }

        // One entry per box, plus the transparent entry at 0.
        int[] palette = new int[boxes.size() + 1];
        palette[0] = TRANSPARENT;
        HashMap index = new HashMap(); // RGB -> palette index
        for (int i = 0; i < boxes.size(); i++) {
            int[][] box = (int[][])boxes.get(i);
            long r = 0, g = 0, b = 0, n = 0;
            for (int j = 0; j < box.length; j++) {
                int rgb = box[j][0];
                int w = box[j][1];
                r += (long)((rgb >> 16) & 0xFF) * w;
                g += (long)((rgb >> 8) & 0xFF) * w;
                b += (long)(rgb & 0xFF) * w;
                n += w;
                index.put(new Integer(rgb), new Integer(i + 1));
            }
            if (n > 0) {
                palette[i + 1] = 0xFF000000 | ((int)(r / n) << 16) | ((int)(g / n) << 8) | (int)(b / n);
            } else {
                // Reached only for the empty box left when no pixel was opaque.
                palette[i + 1] = 0xFF000000;
            }
        }

        for (int x = 0; x < pixels.length; x++) {
            for (int y = 0; y < pixels[x].length; y++) {
                int argb = pixels[x][y];
                if ((argb >>> 24) >= 0x80) {
                    // Every counted RGB went into exactly one box, so this lookup always finds an
                    // index.
                    pixels[x][y] = ((Integer)index.get(new Integer(argb & 0xFFFFFF))).intValue();
                } else {
                    pixels[x][y] = 0;
                }
            }
        }
        return palette;
    }

    private static int longestAxisShift(int[][] box) {
        int bestShift = 16;
        int bestRange = -1;
        // The shifts select red, green, then blue; on a tie the strict comparison keeps the
        // earlier channel.
        for (int shift = 16; shift >= 0; shift -= 8) {
            int range = axisRange(box, shift);
            if (range > bestRange) {
                bestRange = range;
                bestShift = shift;
            }
        }
        return bestShift;
    }

    private static int longestAxisRange(int[][] box) {
        return axisRange(box, longestAxisShift(box));
    }

    private static int axisRange(int[][] box, int shift) {
        int min = 255;
        int max = 0;
        for (int i = 0; i < box.length; i++) {
            int v = (box[i][0] >> shift) & 0xFF;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return max - min;
    }
}
