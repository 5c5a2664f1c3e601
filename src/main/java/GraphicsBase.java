/*
 * Wraps a MIDP Graphics object for drawing and adds BitmapFont text output. Every drawing method
 * goes through the graphics field, which the constructor leaves unset, so it must be assigned
 * before any draw call and is nulled again by release(). Text placement uses the overridable clip
 * accessors, so subclasses that replace them change how strings are clipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base class for game drawing surfaces.
 */
public class GraphicsBase
{
    int width;
    int height;
    Graphics graphics;
    BitmapFont font;
    
    /**
     * Visible part of the last text drawn by drawChars, in surface coordinates; each call
     * overwrites it.
     */
    private int textX, textY, textW, textH;

    /**
     * Create a new base {@link GraphicsBase} object.
     */
    GraphicsBase(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = BitmapFont.getDefaultFont();
    }
    //-------------------------------------------------------------- Graphics object
    final void release() { this.graphics = null; }
    
    //-------------------------------------------------------------- Base translation
    void translate(int x, int y) { graphics.translate(x, y); }
    int getOffsetY() { return graphics.getTranslateY(); }
    
    //-------------------------------------------------------------- Clip rect
    void setClip(int x, int y, int width, int height) { graphics.setClip(x, y, width, height); }
    void clipRect(int x, int y, int width, int height) { graphics.clipRect(x, y, width, height); }
    int clipX() { return graphics.getClipX(); }
    int clipY() { return graphics.getClipY(); }
    int clipWidth() { return graphics.getClipWidth(); }
    int clipHeight() { return graphics.getClipHeight(); }

    //-------------------------------------------------------------- Colors
    void setColor(int color) { graphics.setColor(color); }
    int getColor() { return graphics.getColor(); }

    //-------------------------------------------------------------- Bitmaps
    final void drawRegionImage(Image img, int srcX, int srcY, int width, int height, 
                   int x, int y, boolean mirrorH, boolean mirrorV) {
        // The two flags are XORed, so setting both yields Sprite.TRANS_ROT180, which flips the
        // region both ways.
        graphics.drawRegion(img, srcX, srcY, width, height, 
            (mirrorH ? Sprite.TRANS_MIRROR : 0) ^ (mirrorV ? Sprite.TRANS_MIRROR_ROT180 : 0), 
            x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    //-------------------------------------------------------------- Text rendering
    void drawString(String string, int x, int y, int anchor)
    {
        char[] stringArr = string.toCharArray();
        this.drawChars(stringArr, 0, string.length(), x, y, anchor);
    }

    void drawChars(char[] stringArr, int offset, int length, int x, int y, int anchor)
    {
        int textWidth = font.measureChars(stringArr, offset, length);
        int textHeight = font.glyphHeight;
        
        // Anchors move the origin to the text's top-left; for example RIGHT with width 40 at x=100
        // draws from x=60. BASELINE is treated like BOTTOM, shifting up a full glyph height.
        if (0 != (anchor & Graphics.RIGHT)) x -= textWidth;
        else if (0 != (anchor & Graphics.HCENTER)) x -= textWidth / 2;
        if (0 != (anchor & (Graphics.BOTTOM | Graphics.BASELINE))) y -= textHeight;
        else if (0 != (anchor & Graphics.VCENTER)) y -= textHeight / 2;
        
        // Intersects the text box with the clip rect; for example clip starting at 0 and text at
        // x=-10 with width 40 gives textX=0 and textW=30.
        this.textX = Math.max(clipX(), x);
        this.textY = Math.max(clipY(), y);
        
        // Width or height comes out zero or negative when the text lies wholly outside the clip,
        // and is still passed to the font.
        this.textW = Math.min(clipX() + clipWidth(), x + textWidth) - this.textX;
        this.textH = Math.min(clipY() + clipHeight(), y + textHeight) - this.textY;
        
        // textX-x and textY-y tell the font how far into the text box the visible part begins, 10
        // in the example above.
        font.drawChars(this, stringArr, offset, length, 
                    this.textX - x, this.textY - y, this.textW, this.textH, this.textX, this.textY);
    }
    
    //-------------------------------------------------------------- Primitive drawing routines
    void drawLine(int x1, int y1, int x2, int y2) { graphics.drawLine(x1, y1, x2, y2); }
    
    void drawRect(int x, int y, int width, int height) { graphics.drawRect(x, y, width, height); }
    void fillRect(int x, int y, int width, int height) { graphics.fillRect(x, y, width, height); }

    void fillRoundRect(int x, int y, int width, int height,
                              int arcWidth, int arcHeight) { graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight); }

    void fillArc(int x, int y, int width, int height,
                        int startAngle, int arc) { graphics.fillArc(x, y, width, height, startAngle, arc); }
}
