package com.tallezo.util;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Purpose: Provides the mechanics for exporting an animated GIF
 */
public class GifExport {
    
    // the maximum number of colours in the image
    private static final int MAX_GIF_COLOURS = 255;
    // the images that correspond to the frames in the animation
    private BufferedImage[] images;
    // the delay between frames in the animation as measured in 100ths of a second
    private int delay = 1;
    // the compressor that results in the LZW encoding
    private GifCompressor compressor;
    // the colours for the image, packed as ARGB
    private int[] colormap;
    // the number of colours the images are quantized to
    private int nColors = MAX_GIF_COLOURS;
    // set when a write to the output stream fails during export
    private boolean writeFailed = false;
    
	/**
	 * Gets a GifExport instance that encodes the specified BufferedImage
	 * as a single-frame GIF.
	 * 
     * @param image The single image 
	 */
	public GifExport(BufferedImage image)
	{
	    // A single frame is encoded as a one-image animation; with only one image, export writes
	    // no looping block.
	    this(new BufferedImage[] { image }, 1);
	}
	
    /**
     * Gets a GifExport instance that encodes each BufferedImage in 
     * the array to a new frame.   
     * 
     * @param theImages The list of images for the animation
     * @param theDelay The amount of time between frames of the animation, measured
     *              in 100ths of a second
     */
	public GifExport(BufferedImage[] theImages, int theDelay)
    {
        this(theImages, theDelay, MAX_GIF_COLOURS);
    }

    /**
     * Gets a GifExport instance that encodes each BufferedImage in 
     * the array to a new frame, using at most the given number of colours.
     * 
     * @param theImages The list of images for the animation
     * @param theDelay The amount of time between frames of the animation, measured
     *              in 100ths of a second
     * @param ncolors The number of colours to quantize to; values outside
     *              1 to 255 are ignored
     */
	public GifExport(BufferedImage[] theImages, int theDelay, int ncolors)
    {
        // The array is kept, not copied, and quantize() replaces each element with an indexed
        // copy, so the caller's array ends up holding the converted frames.
        GifExport.this.images = theImages;
        delay = theDelay;
        // A zero or negative delay is raised to one hundredth of a second.
        if(delay < 1) { delay = 1; }
        if(ncolors > 0 && ncolors <= MAX_GIF_COLOURS) { nColors = ncolors; }
        quantize();
    }
    
	/**
	 * Quantizes the list of BufferedImages to an 8-bit image
	 */
	private void quantize() {
        // All frames are stacked vertically into one width by (frames * height) grid so that one
        // palette is shared by every frame. Frame dimensions come from the first image, so every
        // frame must be at least that size.
        int[][] pixels = new int[images[0].getWidth()][images.length * images[0].getHeight()];
        for(int i = 0; i < images.length; i++) {
            for(int n = 0; n < images[0].getWidth(); n++) {
                for(int m = 0; m < images[0].getHeight(); m++) {
                    pixels[n][m + images[0].getHeight() * i] = images[i].getRGB(n, m);
                }
            }
        }
        // From here on each entry in pixels is used as an index into colormap (see the setRGB loop
        // below), so the grid must hold palette indices after this call.
        colormap = Quantize.quantizeImage(pixels, nColors);
        
        byte[] red = new byte[colormap.length];
        byte[] green = new byte[colormap.length];
        byte[] blue = new byte[colormap.length];
        byte[] alpha = new byte[colormap.length];
        // Palette index 0 is fully transparent and every other entry is opaque. This matches
        // exportControlBlock, which treats any pixel of index 0 as transparent and always names
        // index 0 as the transparent colour.
        Arrays.fill(alpha, (byte)0xff);
        alpha[0] = 0;
        for(int q = 0; q < colormap.length; q++) {
            red[q] = (byte)((colormap[q] >> 16) & 0xff);
            green[q] = (byte)((colormap[q] >> 8) & 0xff);
            blue[q] = (byte)((colormap[q] >> 0) & 0xff);
        }
        IndexColorModel colormodel = new IndexColorModel(8, colormap.length, red, green, blue, alpha);
        ColorConvertOp cv = new ColorConvertOp(colormodel.getColorSpace(), null);
        for(int i = 0; i < images.length; i++) {
            // setRGB on this indexed image maps each colour back to an index through colormodel,
            // so the frame's data buffer ends up holding palette indices. The compressor and
            // exportControlBlock read those indices directly.
            BufferedImage tmp = cv.createCompatibleDestImage(images[i], colormodel);
            for(int n = 0; n < images[0].getWidth(); n++) {
                for(int m = 0; m < images[0].getHeight(); m++) {
                    tmp.setRGB(n, m, colormap[pixels[n][m + images[0].getHeight() * i]]);
                }
            }
            images[i] = tmp;
        }
    }
    
	/**
	 * Writes the GIF to the file 
	 * @param filename The name of the file for the GIF
	 * @return True if the file was successfully written to; false otherwise
	 */
    public boolean export(String filename)
    {
        boolean success = false;
        try
        {
            // On success the stream is closed by export(OutputStream). False here means only that
            // the file could not be opened.
            FileOutputStream fstream = new FileOutputStream(filename);
            success = this.export(fstream);
        }
        catch(FileNotFoundException e){}
        
        return success;
    }

    /** 
     * Writes the GIF to specified OutputStream
	 * @param out The destination for the GIF data
	 * @return True if the GIF was successfully written to; false otherwise
     */
    public boolean export(OutputStream out)
    {    
        boolean success = false;
        try
        {
            // Order matters: the header and logical screen descriptor, the global colour table,
            // the looping block for animations only, then a control block and image for each
            // frame, then the trailer.
            writeFailed = false;
            writeString(out, "GIF89a");
            write16(out, images[0].getWidth());
            write16(out, images[0].getHeight());

            int n = colormap.length;

            int BitsPerPixel;
            // The table size is rounded up to 4, 16 or 256 entries, and never fewer than 2 bits
            // because GIF's LZW minimum code size cannot be below 2. For example, 200 colours give
            // 8 bits and a 256-entry table. exportPalette repeats the same thresholds, and the two
            // must agree.
            if (n <= 4) BitsPerPixel = 2;
            else if (n <= 16) BitsPerPixel = 4;
            else BitsPerPixel = 8;

            byte trash = 0;
            // This is the packed field: bit 7 marks a global colour table, bits 4 to 6 give colour
            // resolution 7 (8 bits per primary), and the low bits hold the size, where the table
            // has 2^(value + 1) entries.
            byte colormapflag = (byte)(1 << 7);
            colormapflag |= (byte) (7 << 4); // colour resolution
            colormapflag |= (byte)(BitsPerPixel - 1);
            write8(out, colormapflag);

            write8(out, trash); // Background color index
            write8(out, trash); // Pixel aspect ratio
            exportPalette(out, colormap, n);

            if(images.length > 1)
            {
                exportLoopBlock(out);
            }

            for(int i = 0; i < images.length; i++)
            {
                exportControlBlock(out, delay, i);
                exportImageData(out, colormap, BitsPerPixel, i);
            }

            // This is the GIF trailer byte that ends the file.
            write8(out, (byte)0x3B);

            out.flush();
            out.close();

            success = !writeFailed;
        }
        catch(IOException e) {}

        return success;
    }
    
    /**
     * Calculates the number of significant bits in a palette
     * @param paletteSize Size of the palette
     * @return Number of significant bits in a palette
     */
    protected int computePaletteBits(int paletteSize)
    {
        // This counts the bits needed to hold paletteSize - 1. For example, 16 gives 4, 17 gives
        // 5, and 1 gives 0.
        int count = 0;
        paletteSize--;

        while(paletteSize != 0)
        {
            count++;
            paletteSize >>= 1;
        }

        return count;
    }
    
    /**
     * Writes the Netscape commands that are responsible for looping
     * to the output stream
     * @param ostream The destination for the application block
     */
    protected void exportLoopBlock(OutputStream ostream)
    {
        // This is an application extension with an 11-byte identifier, then a 3-byte sub-block (1,
        // then a 16-bit loop count) and a zero terminator.
        write8(ostream, (byte)0x21); 
        write8(ostream, (byte)0xFF);
        write8(ostream, (byte)11);
        this.writeString(ostream, "NETSCAPE2.0");
        write8(ostream, (byte)3);
        write8(ostream, (byte)1);
        write16(ostream, 0); // loop forever
        write8(ostream, (byte)0);
    }
    
    /**
     * Writes the graphic control extension to the output stream
     * @param ostream The destination for the control extension 
     * @param theDelay The amount of time to delay between frames, measured
     *                  in 100ths of a second
     * @param slide Indicates which slide ordinal the control block is for
     */
    protected void exportControlBlock(OutputStream ostream, int theDelay, int slide)
    {
        final byte Transparent = 1;
        final byte NoTransparent = 0;
        final byte extensionIntroducer = (byte)0x21;
        final byte graphicControlLabel = (byte)0xF9;
        final byte blockSize = 0x04;
        byte token;
        
        // The frame's buffer holds palette indices after quantize(), so a 0 element means a
        // transparent pixel.
        DataBuffer db = images[slide].getRaster().getDataBuffer();
        boolean transp = false;
        for(int i = 0; i < db.getSize(); i++) {
            if(db.getElem(i) == 0) {
                transp = true;
                break;
            }
        }
        
        write8(ostream, extensionIntroducer);
        write8(ostream, graphicControlLabel);
        write8(ostream, blockSize);
        // The value 8 sets disposal method 2 in bits 2 to 4, and bit 0 is the transparency flag.
        token = (byte)(8 | (transp ? Transparent : NoTransparent)); // 8: restore to background
        write8(ostream, token);
        // Only the low 16 bits are written, so a delay above 65535 wraps.
        write16(ostream, (short)theDelay);    // 100ths of a second
        write8(ostream, (byte)0);     // Transparent colour index
        write8(ostream, (byte)0);     // End of Data for this Graphic Control Extension.
    }
    
    /**
     * Writes the frame to the stream using LZW compression 
     * @param ostream The destination for the frame information
     * @param paletteLookupTable A look-up table for the colours
     * @param paletteBits Number of significant bits in a palette
     */
    protected void exportImageData(OutputStream ostream, int[] paletteLookupTable, int paletteBits)
    {
        this.exportImageData(ostream, paletteLookupTable, paletteBits, 0);
    }
    
    /**
     * Writes the frame to the stream using LZW compression 
     * @param ostream The destination for the frame information
     * @param paletteLookupTable A look-up table for the colours
     * @param paletteBits Number of significant bits in a palette
     * @param imagenum Indicates which frame from the images is being
     *                  written to the output stream
     */
    protected void exportImageData(OutputStream ostream, int[] paletteLookupTable, int paletteBits, int imagenum)
    {
        Raster raster = images[imagenum].getData();
        
        DataBuffer buffer = raster.getDataBuffer();
        // A new compressor is made for each frame, so run and table state never carry over between
        // frames.
        compressor = new GifCompressor(buffer);

        this.write8(ostream, (byte)0x2C);

        this.write16(ostream, 0); // x position
        this.write16(ostream, 0); // y position
        this.write16(ostream, images[imagenum].getWidth()); // image width
        this.write16(ostream, images[imagenum].getHeight()); // image height

        this.write8(ostream, (byte)0); // no local colour table, not interlaced
        // This byte is the LZW minimum code size. The compressor starts at one bit more than this,
        // to make room for the clear and end codes.
        this.write8(ostream, (byte)paletteBits);
        compressor.encode(ostream, paletteLookupTable, paletteBits);
        this.write8(ostream, (byte)0);
    }
    
    /**
     * Writes the look-up table for the colours
     * @param ostream The destination for the palette information
     * @param colourLookupTable The array of colours packed as ARGB
     * @param paletteSize The number of colours that is in the palette
     */
    protected void exportPalette(OutputStream ostream, int[] colourLookupTable, int paletteSize)
    {
        int n = paletteSize;

        int bitsPerPixel;
        if (n <= 4) bitsPerPixel = 2;
        else if (n <= 16) bitsPerPixel = 4;
        else bitsPerPixel = 8;
        // The table always has exactly 1 << bitsPerPixel entries, to match the size in the header.
        // Unused slots are padded with black.
        final int colorMapSize = 1 << bitsPerPixel;
        for(int i = 0; i < colorMapSize; i++) 
        {
            if(i < colourLookupTable.length) {
                write8(ostream, (byte)((colourLookupTable[i] >> 16) & 0xff));
                write8(ostream, (byte)((colourLookupTable[i] >> 8) & 0xff));
                write8(ostream, (byte)((colourLookupTable[i]) & 0xff));
            } else {
                write8(ostream, (byte)0);
                write8(ostream, (byte)0);
                write8(ostream, (byte)0);
            }
        }
    }
    
    
    /**
     * Utility function to write to the output stream a byte 
     * @param ostream The destination for writing the byte
     * @param b The value to write to the output stream 
     */
    protected void write8(OutputStream ostream, byte b)
    {
        try
        {
            ostream.write(b);
        }    
        catch(Exception e){ writeFailed = true; }
    }
    
    
    /**
     * Utility function to write to the output stream a short, low byte first
     * @param ostream The destination for writing the short
     * @param value The value to write to the output stream 
     */
    protected void write16(OutputStream ostream, int value)
    {
        try
        {
            // GIF stores 16-bit values low byte first.
            ostream.write(value & 0xff);
            ostream.write((value >> 8) & 0xff);
        }    
        catch(Exception e) { writeFailed = true; }
        
    }

    /**
     * Utility function to write to the output stream number of bytes
     * @param ostream The destination for writing the data
     * @param value The bytes to write to the output stream 
     * @param length The number of bytes from the start of the array to write
     */
    protected void writeBytes(OutputStream ostream, byte[] value, int length)
    {
        try
        {
            ostream.write(value, 0, length);
        }    
        catch(Exception e) { writeFailed = true; }
    }
    
    /**
     * Utility function to write to the output stream a String
     * @param ostream The destination for writing the data
     * @param value The string value to write to the output stream 
     */
    protected void writeString(OutputStream ostream, String value)
    {
        try
        {
            ostream.write(value.getBytes());
        }    
        catch(Exception e) { writeFailed = true; }
    }
    
    /**
     * Encoder for a single frame in the GIF, uses LZW compression.
     */
	protected class GifCompressor {
	    
	    // constants for the compression
	    private int BIT_LIMIT = 12;
	    private int initialBits;
	    private int clearCode;
	    private int eofCode;
	    private int baseCode;
	    private int initialBump;
	    private int initialClear;
	    private int maxCodes;

	    // implementation data and structures
	    private int runlengthPixel = 0;   // current run value
	    private int runlengthCount = 0;      // count for current run
	    private int offset = 0;      // offset into pixel source
	    private int tableMax = 0;        // number of codes in table for run
	    private int tablePixel = 0;      // pixel value associated with tableMax
	    private boolean justCleared = true;
	    private OutputStream ostream;

	    private int outBits;
	    private int outCount;
	    private int outBump;
	    private int outClear;
	    private int obits;
	    private int oblen;
	    private int obuf; // pending output bits not yet written as a whole byte
	    private byte oblock[] = new byte[256];
	    private DataBuffer buffer;
	    
	    
		/**
		 * The data buffer must hold palette indices below 2^paletteBits.
		 */
		protected GifCompressor(DataBuffer dBuffer)
		{
	        buffer = dBuffer;
	    }

		/**
		 * Generates the data that represents the frame of the animation
		 * @param outStream The destination for the animation data
		 * @param paletteLookupTable The colour map for the image
		 * @param paletteBits Number of significant bits in a palette
		 */
		public void encode(OutputStream outStream, int[] paletteLookupTable, int paletteBits)
		{
			ostream = outStream;
			int c;

			int size = buffer.getSize();
			initialize(paletteBits);
			
	        // Equal consecutive pixels are collected into a run, and a run is encoded only once a
	        // different pixel (or the end of data) ends it.
	        for(; offset < size;) {
	        	c = buffer.getElem(offset++);
	        	
	        	if(runlengthCount > 0) {
	    			if(c != runlengthPixel) {
	    		            encodeRun();
	    		    }
	        	}
	            if(runlengthPixel == c) {
	                ++runlengthCount;
	            }
	            else {
	                runlengthPixel = c;
	                runlengthCount = 1;
	            }
	        }

	        if(runlengthCount > 0) {
	            encodeRun();
	        }
	        
	        // Flush remaining data
	        output(eofCode);

	        // The last partial byte is written with its unused high bits left as zero.
	        if(obits > 0) {
	            outputBlock((byte)obuf);
	        }

	        blockFlush();
		}
		
	    protected void blockFlush()
	    {
	        if(oblen > 0)
	        {
	            writeBlock();
	        }
	    }
	    

	    /**
	     * Compute triangle count, the  number of triangles k+k+1, 2k+k+1, 3k+k+1 ...
	     * that fit in 'count' plus the size of a partial last row
	     * @param count The total count of triangles
	     * @param nrepcodes The number of power-of-2 codes less than available bits
	     * @return The number of codes needed to cover 'count'
	     */
	    protected int computeTriangleCount(int count, int nrepcodes)
	    {
	        // Codes are spent as 1, 2, 3, ... pixels after a clear, and the pattern restarts after
	        // nrepcodes codes. For example, count 10 with a large nrepcodes costs 4 codes
	        // (1+2+3+4), while 11 costs 5.
	        final int perrep = (nrepcodes * (nrepcodes + 1)) / 2;
	        int cost = 0;
	        int n;

	        while(count >= perrep)
	        {
	            cost += nrepcodes;
	            count -= perrep;
	        }

	        if(count > 0)
	        {
	            // intSqrt only gives a starting guess. The two loops settle n as the smallest
	            // value with n(n+1)/2 >= count.
	            n = intSqrt(count);
	            while(n * (n + 1) >= (2 * count))
	            {
	                n--;
	            }

	            while(n * (n + 1) < (2 * count))
	            {
	                n++;
	            }

	            cost += n;
	        }

	        return cost;
	    }
	    
	    /**
	     * Writes a run either as plain pixels or, if cheaper, by clearing
	     * the table and encoding from the cleared state
	     * @param pixelCount The length of the run
	     */
	    protected void encodeClearOrRep(int pixelCount)
	    {
	        // This compares the clear code plus the triangle cost against one code per pixel. A
	        // run of 3 costs 1+2 = 3, so it is sent plain. A run of 10 costs 1+4 = 5, so it
	        // clears.
	        final int withclr = 1 + computeTriangleCount(pixelCount, maxCodes);

	        if(withclr >= pixelCount)
	        {
	            while(pixelCount > 0)
	            {
	              outputPlain(runlengthPixel);
	              pixelCount--;
	            }
	        }
	        else
	        {
	            output(clearCode);
	            reset();
	            encodeFromClear(pixelCount);
	        }
	    }
	    
	    /**
	     * Write the code for repetitions of k, where the index of the k code
	     * is based on the current outcount, and k varies 1,2,3 ...
	     * @param count The number of colour entries
	     */
	    protected void encodeFromClear(int count)
	    {
	        int n = 1;
	        // The automatic clear in outputPlain is held off until the table is full, so the
	        // growing run codes are not cut short partway.
	        outClear = maxCodes; // turn off Clear Table

	        tablePixel = runlengthPixel;
	        while(count > 0)
	        {
	            if(n == 1)
	            {
	                tableMax = 1;
	                this.outputPlain(runlengthPixel);
	                count--;
	            }
	            else if(count >= n)
	            {
	                tableMax = n;
	                // After a clear, the first pixel code is followed by baseCode, baseCode+1,
	                // ..., each covering one more repetition of the pixel than the one before.
	                this.outputPlain(baseCode + n - 2);
	                count -= n;
	            }
	            else if(count == 1)
	            {
	                tableMax++;
	                this.outputPlain(runlengthPixel);
	                count = 0;
	            }
	            else
	            {
	                tableMax++;
	                this.outputPlain(baseCode + count - 2);
	                count = 0;
	            }

	            // When outputPlain has cleared the table, outCount is 0 and the sequence starts
	            // again with a single pixel.
	            if(outCount == 0)
	            {
	                n = 1;
	            }
	            else
	            {
	                n++;
	            }
	        }

	        outClear = initialClear; // turn on Clear Table

	        if(outCount >= outClear)
	        {
	            output(clearCode);
	            reset();
	        }
	    }

	    // write out encoded run
	    protected void encodeRun()
	    {
	        if(runlengthCount == 1)
	        {
	            this.outputPlain(runlengthPixel);
	        }
	        else if(justCleared)
	        {
	            encodeFromClear(runlengthCount);
	        }
	        else if((tableMax >= 2) && (tablePixel == runlengthPixel))
	        {
	            encodeWithTable(runlengthCount);
	        }
	        else
	        {
	            encodeClearOrRep(runlengthCount);
	        }

	        runlengthCount = 0;
	    }
	    

	    /**
	     * Write pixel_count pixels with the index of the tableSize pixel
	     * @param pixelCount The length of the run
	     */
	    protected void encodeWithTable(int pixelCount)
	    {
	        // For example, with tableMax 4, a run of 10 is sent as two 4-pixel codes plus the
	        // 2-pixel code baseCode.
	        int repmax = pixelCount / tableMax;
	        int leftover = pixelCount % tableMax;
	        int repleft = ((leftover) != 0 ? 1 : 0);

	        // This caps the repeats so the code count never passes maxCodes. The remainder is then
	        // costed as if encoded again from a clear.
	        if((outCount + repmax + repleft) > maxCodes)
	        {
	            repmax = maxCodes - outCount;
	            leftover = pixelCount - (repmax * tableMax);
	            repleft = (1 + computeTriangleCount(leftover, maxCodes));
	        }

	        if(1 + computeTriangleCount(pixelCount, maxCodes) < (repmax + repleft))
	        {
	            this.output(clearCode);
	            this.reset();
	            encodeFromClear(pixelCount);
	            return;
	        }

	        outClear = maxCodes; // turn off Clear Table

	        while(repmax > 0)
	        {
	           this.outputPlain(baseCode + tableMax - 2);
	           repmax--;
	        }

	        if(leftover != 0)
	        {
	            if(justCleared)
	            {
	                encodeFromClear(leftover);
	            }
	            else if(leftover == 1)
	            {
	                this.outputPlain(runlengthPixel);
	            }
	            else
	            {
	                this.outputPlain(baseCode + leftover - 2);
	            }
	        }

	        outClear = initialClear; // turn on Clear Table

	        if(outCount >= outClear)
	        {
	            this.output(clearCode);
	            reset();
	        }
	    }
	    
	    /**
	     * Initialize the encoder
	     * @param paletteBits Number of significant bits in a palette
	     */
	    protected void initialize(int paletteBits)
	    {
	        obuf = 0;
	        obits = 0;
	        oblen = 0;

	        // For 8 palette bits, codes start at 9 bits, clear is 256, end is 257, and the first
	        // run code is 258. maxCodes keeps every code within the 12-bit (4096-code) limit, so
	        // 4096 - 259 = 3837 for this example.
	        initialBits = paletteBits + 1;

	        clearCode = 1 << (initialBits - 1);
	        eofCode = clearCode + 1;
	        baseCode = eofCode + 1;
	        initialBump = (1 << (initialBits - 1)) - 1;

	        // When codes start at 4 bits or fewer, a clear is forced after 50 codes.
	        initialClear = (initialBits <= 4) ? 50 : (initialBump - 1);
	        maxCodes = (1 << BIT_LIMIT) - ((1 << (initialBits - 1)) + 3);

	        reset();

	        this.output(clearCode);

	        runlengthCount = 0;    // for run-encoding
	    }
	    
	    
	    protected int intSqrt(int x)
	    {
	        int r;
	        int v;

	        int retValue;

	        if(x < 2)
	        {
	            retValue = x;
	        }
	        else
	        {
	            v = x;
	            r = 1;

	            while(v != 0)
	            {
	                v >>= 2;
	                r <<= 1;
	            }

	            while(true)
	            {
	                // This is a Newton iteration started from a power of two at or above the root.
	                // It stops when the estimate stops moving or moves by one. For example, 10
	                // gives 4, then 3.
	                v = (((x / r) + r) / 2);
	                if((v == r) || (v == (r + 1)))
	                {
	                    break;
	                }

	                r = v;
	            }

	            retValue = r;
	        }

	        return retValue;
	    }
	    
	    
	    protected void output(int val)
	    {
	        // Codes are packed least significant bit first, and complete bytes are moved out as
	        // they fill.
	        obuf |= val << obits;
	        obits += outBits;

	        while(obits >= 8)
	        {
	            outputBlock((byte)(obuf & 0xff));
	            obuf >>= 8;
	            obits -= 8;
	        }
	    }


	    protected void outputBlock(byte c)
	    {
	        oblock[oblen++] = c;

	        // Data sub-blocks hold at most 255 bytes, each preceded by its length.
	        if(oblen >= 255)
	        {
	            writeBlock();
	        }
	    }

	    protected void outputPlain(int pixel)
	    {
	        this.justCleared = false;
	        output(pixel);
	        outCount++;

	        // Each code emitted adds one entry to the decoder's table, so the code width grows in
	        // step. For 9-bit codes the width becomes 10 bits after 255 codes, and the next step
	        // comes at 255 + 512 = 767.
	        if(outCount >= outBump)
	        {
	            outBits++;
	            outBump += 1 << (outBits - 1);
	        }

	        if(outCount >= outClear)
	        {
	            output(clearCode);
	            this.reset();
	        }
	    }
	    
	    protected void reset()
	    {
	        outBits = initialBits;
	        outBump = initialBump;
	        outClear = initialClear;
	        outCount = 0;
	        tableMax = 0;
	        justCleared = true;
	    }
	    
	    protected void writeBlock()
	    {
	        write8(ostream, (byte)oblen);
	        writeBytes(ostream, oblock, oblen);
	        oblen = 0;
	    }
	}
	

}
