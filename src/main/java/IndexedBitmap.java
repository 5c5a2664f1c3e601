import java.io.DataInputStream;
import java.io.IOException;

/**
 * Bitmap loader that converts palette-indexed BMP data into ARGB pixels.
 * <p>
 * The loader reads the BMP header manually, expands the palette into ARGB values,
 * identifies a transparent palette entry, and then exposes a blit routine that
 * converts indexed pixels into the rendering surface's ARGB buffer directly.
 * Rows are decoded bottom-up to match the BMP layout, and the inner copy loop
 * is unrolled eight times.
 */
public final class IndexedBitmap
{
    int[] palette;
    byte[] pixels;
    int colorCount;
    int transparentIndex;
    int stride;
    protected static final int transparentColor = PixelGraphics.toArgb(255, 0, 255);

    /**
     * Creates an empty loader shell to be populated from a BMP stream.
     */
    IndexedBitmap() {}

    /**
     * Creates an indexed bitmap instance from a BMP input stream.
     *
     * @param stream input positioned at the start of a BMP file
     * @return decoded indexed bitmap resource
     * @throws IOException thrown when the BMP header cannot be read
     */
    static IndexedBitmap load(DataInputStream stream) throws IOException {
        IndexedBitmap bitmap = new IndexedBitmap();
        bitmap.readFrom(stream);
        return bitmap;
    }

    /**
     * Copies visible indexed pixels into an ARGB destination buffer.
     *
     * @param dest destination ARGB pixel array
     * @param destStride destination row stride
     * @param srcX source x in pixels
     * @param srcY source y in pixels
     * @param srcWidth source width in pixels; negative to read right to left
     * @param srcHeight source height in pixels; negative to read bottom to top
     * @param destX destination x
     * @param destY destination y
     * @param alternatePalette optional replacement palette, or null to use the
     *        bitmap's own palette
     */
    final void blit(int[] dest, int destStride, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY, int[] alternatePalette) {
        int[] colors = null == alternatePalette ? palette : alternatePalette;
        // The source index steps by -1 for a negative width, but the destination index always
        // steps by +1, which mirrors the row.
        int loopX = (srcWidth > 0 ? 1 : -1);
        // A negative height gives a negative line step, so rows are read from srcY upward.
        int loopY = (srcHeight > 0 ? 1 : -1);
        int sourceLineStride = loopY * stride;
        // Stride counts bytes per row; for example, stride 64, srcX 3 and srcY 2 give index 131.
        int bi = stride * srcY + srcX;
        int dstPtr = destStride * destY + destX;
        int endY = srcY + srcHeight;
        while (srcY != endY) {
            
            int i = bi;
            int t = dstPtr;
            // For a negative width stopx lies left of the start, matching the -1 step of i.
            int stopx = i + srcWidth;
            
            // Eight pixels per pass; width >> 3 uses the magnitude only when the width is
            // positive.
            for (int cx = srcWidth >> 3; cx > 0; cx--) {
                int idx;
                // The palette entry equal to magenta is skipped so the destination shows through.
                if ((idx = pixels[i] & 0xff) != transparentIndex) dest[t] = colors[idx];
                i += loopX;
                t++;
                if ((idx = pixels[i] & 0xff) != transparentIndex) dest[t] = colors[idx];
                i += loopX;
                t++;
                if ((idx = pixels[i] & 0xff) != transparentIndex) dest[t] = colors[idx];
                i += loopX;
                t++;
                if ((idx = pixels[i] & 0xff) != transparentIndex) dest[t] = colors[idx];
                i += loopX;
                t++;
                if ((idx = pixels[i] & 0xff) != transparentIndex) dest[t] = colors[idx];
                i += loopX;
                t++;
                if ((idx = pixels[i] & 0xff) != transparentIndex) dest[t] = colors[idx];
                i += loopX;
                t++;
                if ((idx = pixels[i] & 0xff) != transparentIndex) dest[t] = colors[idx];
                i += loopX;
                t++;
                if ((idx = pixels[i] & 0xff) != transparentIndex) dest[t] = colors[idx];
                i += loopX;
                t++;
            }
            // The remaining 0 to 7 pixels, or every pixel when the width is negative, finish the
            // row.
            while (i != stopx) {
                int idx;
                if ((idx = pixels[i] & 0xff) != transparentIndex) dest[t] = colors[idx];
                i += loopX;
                t++;
            }
            bi += sourceLineStride;
            dstPtr += destStride;
            srcY += loopY;
        }
    }

    /**
     * Reads an unsigned 16-bit little-endian value from a BMP stream.
     */
    private static int readUShortLE(DataInputStream stream) throws IOException {
        // BMP stores multi-byte fields least significant byte first.
        return stream.readUnsignedByte() | stream.readUnsignedByte() << 8;
    }

    /**
     * Reads a signed 32-bit little-endian value from a BMP stream.
     */
    private static int readIntLE(DataInputStream stream) throws IOException {
        // The top byte shifted by 24 gives the sign, so values stay signed 32-bit.
        return 
            stream.readUnsignedByte() | 
            stream.readUnsignedByte() << 8 |
            stream.readUnsignedByte() << 16 |
            stream.readUnsignedByte() << 24;
    }
    
    /**
     * Reads the BMP headers, palette, and raw pixel rows into the loader state.
     * <p>
     * Rows are decoded in reverse because the BMP pixel array is stored starting
     * from the bottom row. The implementation determines the actual row size and
     * skips any trailing padding bytes after the visible pixel data.
     */
    private void readFrom(DataInputStream stream) throws IOException {
        // The two-byte signature is read and ignored.
        readUShortLE(stream);
        int totalBytes = readIntLE(stream);
        readUShortLE(stream);
        readUShortLE(stream);
        int pixelArrayOffset = readIntLE(stream);
        
        int bitmapInfoHeaderSize = readIntLE(stream);
        readIntLE(stream);
        // A negative height, meaning a top-down BMP, would make the row loop below fail.
        int height = readIntLE(stream);
        readUShortLE(stream);
        int bitCount = readUShortLE(stream);
        readIntLE(stream);
        readIntLE(stream);
        readIntLE(stream);
        readIntLE(stream);
        int colorsUsed = readIntLE(stream);
        readIntLE(stream);
        // skip info header bytes beyond the 54 bytes of file and basic info header read so far
        stream.skip(14 + bitmapInfoHeaderSize - 54);
        // A colorsUsed of 0 means a full palette; for example, 8 bits give 256 entries.
        this.colorCount = colorsUsed != 0 ? colorsUsed : (1 << bitCount);
        this.palette = new int[this.colorCount];
        for (int i = 0; i < this.colorCount; i++) {
            int b = stream.readUnsignedByte();
            int g = stream.readUnsignedByte();
            int r = stream.readUnsignedByte();
            stream.readUnsignedByte();
            this.palette[i] = PixelGraphics.toArgb(r, g, b);
            // If several entries are magenta, the last one wins; with none, index 0 stays
            // transparent.
            if (this.palette[i] == transparentColor) this.transparentIndex = i;
        }
        totalBytes -= pixelArrayOffset;
        // The 8 spare bytes let the unrolled blit read past the final row.
        this.pixels = new byte[totalBytes + 8];
        // The stride comes from the data size, so it includes row padding to 4 bytes.
        this.stride = totalBytes / height;
        // The last row is filled first because BMP stores rows bottom-up.
        int pos = this.stride * height - this.stride;
        while (pos >= 0) {
            stream.readFully(this.pixels, pos, this.stride);
            pos -= this.stride;
        }
        // This skips any bytes left over when the data size is not a multiple of the height.
        stream.skip(totalBytes - (this.stride * height));
    }
}
