/**
 * Software graphics surface backed by an ARGB integer pixel array.
 * <p>
 * Only bitmap drawing writes into the pixel buffer; clipping, translation,
 * color, text and primitive drawing are no-ops on this surface.
 */
public final class PixelGraphics extends GraphicsBase
{
    protected int[] pixels;

    /**
     * Allocates a software pixel buffer for the requested logical size.
     * <p>
     * Allocation is retried after freeing memory until it succeeds.
     */
    PixelGraphics(int width, int height) {
        super(width, height);
        // If allocation fails, memory is freed and it retries; this loops forever if it never
        // succeeds.
        while (true) {
            try {
                this.pixels = new int[width * height];
                break;
            } catch (Throwable oome) {
                Game.evictOldestImage();
            }
        }
    }
    
    /**
     * Resizes the logical surface and clears the existing pixel buffer.
     */
    final void resetSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Only the new width times height is cleared; the buffer is never reallocated, so it must
        // not grow past its original size.
        int i = this.width * this.height;
        while (i > 0)
            this.pixels[--i] = 0;
    }

    /**
     * Packs RGB channels into an opaque ARGB integer.
     */
    static int toArgb(int red, int green, int blue) {
        // Inputs above 255 would spill into the neighbouring channels.
        return 0xFF << 24 | red << 16 | green << 8 | blue << 0;
    }

    //-------------------------------------------------------------- Translation
    final void translate(int x, int y) {}
    final int getOffsetY() { return 0; }
    
    //-------------------------------------------------------------- Clip rect
    final void setClip(int x, int y, int width, int height) {}
    final void clipRect(int x, int y, int width, int height) {}
    final int clipX() { return 0; }
    final int clipY() { return 0; }
    /**
     * Clip is always the whole surface, so text clipping in the base class uses the full buffer.
     */
    final int clipWidth() { return this.width; }
    final int clipHeight() { return this.height; }

    //-------------------------------------------------------------- Colors
    final void setColor(int color) {}
    final int getColor() { return 0; }

    //-------------------------------------------------------------- Bitmaps
    /**
     * Draws an indexed bitmap region into the software pixel buffer.
     * <p>
     * Flip flags are implemented by converting source coordinates to negative
     * stride values and adjusting the source origin. This allows
     * {@link IndexedBitmap#blit(int[], int, int, int, int, int, int, int, int[])}
     * to remain generic while still honoring horizontal and vertical mirroring.
     */
    final void drawBitmap(IndexedBitmap img, int srcX, int srcY, 
                   int width, int height, int x, int y, 
                   boolean mirrorHorizontally, boolean mirrorVertically, 
                   int[] palette) {
        // Mirroring starts reading the source at its far edge.
        img.blit(this.pixels, this.width, 
            srcX + (mirrorHorizontally ? width - 1 : 0), 
            srcY + (mirrorVertically ? height - 1 : 0),
            mirrorHorizontally ? -width : width, 
            mirrorVertically ? -height : height, 
            x, y, palette);
    }
    
    //-------------------------------------------------------------- Text rendering
    final void drawString(String string, int x, int y, int anchor) {}
    final void drawChars(char[] stringArr, int offset, int length, int x, int y, int anchor) {}
    
    //-------------------------------------------------------------- Primitive drawing routines
    final void drawLine(int x1, int y1, int x2, int y2) {}
    final void drawRect(int x, int y, int width, int height) {}
    final void fillRect(int x, int y, int width, int height) {}
    final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {}
    final void fillArc(int x, int y, int width, int height, int startAngle, int arc) {}
}
