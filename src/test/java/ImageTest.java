/*
 * Draws sprite frames through GameScreen.drawFrame into a cleared offscreen image or a
 * PixelGraphics buffer. It checks where each frame lands from the box of pixels that differ from
 * the ground colour. A frame id keeps the sheet above its low byte and the frame in it: 0x0103 is
 * sheet 1, frame 3, and 22 << 8 is a frame of sheet 22. It also hand-builds an 8-bit BMP for
 * IndexedBitmap, reads pixels of a layered generated player frame, and forces the image cache to
 * evict and reload a sheet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageTest {
    /**
     * Colour expected at pixels covered by the test sheet's frames, compared with the alpha byte
     * masked off.
     */
    static final int TILE = 0x2E6B30;

    @BeforeClass
    public static void start() {
        // Halting stops the frame loop, so the game neither draws nor evicts sheets while these
        // tests run.
        Emulator.start();
        Emulator.halt();
    }

    static int[] draw(int frameId, int x, int y) {
        Image image = Image.createImage(128, 128);
        GraphicsBase g = new GraphicsBase(128, 128);
        g.graphics = image.getGraphics();
        g.setColor(0);
        // The image is filled with 0 first, so bounds() with ground 0 picks up only the frame's
        // pixels.
        g.fillRect(0, 0, 128, 128);
        GameScreen.drawFrame(g, frameId, x, y);
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    // left, top, right, bottom of the pixels that differ from the ground colour
    static int[] bounds(int[] pixels, int width, int ground) {
        // The box starts inverted, so the first differing pixel sets all four sides. Right and
        // bottom are exclusive, hence the +1 below. An image with no differing pixel returns the
        // inverted box unchanged.
        int[] box = {width, pixels.length, -1, -1};
        for (int i = 0; i < pixels.length; i++) {
            // The alpha byte is masked off, so only the RGB colour is compared with the ground.
            if ((pixels[i] & 0xffffff) != ground) {
                box[0] = Math.min(box[0], i % width);
                box[1] = Math.min(box[1], i / width);
                box[2] = Math.max(box[2], i % width + 1);
                box[3] = Math.max(box[3], i / width + 1);
            }
        }
        return box;
    }

    @Test
    public void aPlatformFrameLandsAtItsAnchorAndAMirroredOneFromTheFarEdge() {
        // frame 2: 8x8, anchor (0, 0); frame 3: 8x12, anchor (2, 3), mirrored in x
        assertEquals("[50, 60, 58, 68]", java.util.Arrays.toString(bounds(draw(0x0002, 50, 60), 128, 0)));
        int[] mirrored = draw(0x0003, 50, 60);
        // Mirrored, the x anchor counts from the right edge: 8 - 1 - 2 = 5, so the left edge is 50
        // - 5 = 45 and the right is 53. Vertically the frame spans 60 - 3 = 57 to 57 + 12 = 69.
        assertEquals("[45, 57, 53, 69]", java.util.Arrays.toString(bounds(mirrored, 128, 0)));
        // Column 46 of row 60 lies inside the mirrored frame, so it holds the tile colour.
        assertEquals(TILE, mirrored[60 * 128 + 46] & 0xffffff);
    }

    @Test
    public void aBmpFrameLandsAtItsAnchorWithItsPalette() {
        // body.bmp frame 0: 16x24, anchor (8, 23), palette index 2; frame 3 is it mirrored in x
        PixelGraphics g = new PixelGraphics(40, 40);
        GameScreen.drawFrame(g, 0x0100, 20, 30);
        // With anchor (8, 23) at (20, 30), the frame spans x 12 to 28 and y 7 to 31.
        assertEquals("[12, 7, 28, 31]", java.util.Arrays.toString(bounds(g.pixels, 40, 0)));
        assertEquals(GameScreen.getSprite(1).palette[2], g.pixels[20 * 40 + 12]);
        g.resetSize(40, 40);
        GameScreen.drawFrame(g, 0x0103, 20, 30);
        // Mirrored, the x anchor is 16 - 1 - 8 = 7, so the frame spans x 13 to 29.
        assertEquals("[13, 7, 29, 31]", java.util.Arrays.toString(bounds(g.pixels, 40, 0)));
    }

    /**
     * Writes the low bytes of value least significant first. write(int) keeps only the low 8 bits
     * of each shift.
     */
    static void le(java.io.ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> 8 * i);
        }
    }

    @Test
    public void aBmpBlitsPaletteIndexesAbove127AndKeepsAHighTransparentIndex() throws Exception {
        // 8-bit BMP, 9x1 (a row of 12 bytes), grey palette of 256 with magenta at 200
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The file header holds the "BM" signature, the file size (54 header bytes + 1024 palette
        // bytes for 256 four-byte entries + one 12-byte row), a reserved word and the pixel
        // offset. A 40-byte info header follows: width 9, height 1, one plane, 8 bits per pixel,
        // then six zero fields.
        le(out, 0x4d42, 2);
        le(out, 54 + 1024 + 12, 4);
        le(out, 0, 4);
        le(out, 54 + 1024, 4);
        le(out, 40, 4);
        le(out, 9, 4);
        le(out, 1, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        for (int i = 0; i < 6; i++) {
            le(out, 0, 4);
        }
        for (int i = 0; i < 256; i++) {
            le(out, 200 == i ? 0xff00ff : i * 0x010101, 4);
        }
        // The 9 index bytes are padded to 12 because BMP rows align to four bytes. Index 200, at
        // position 1, is the magenta entry.
        out.write(new byte[]{(byte) 130, (byte) 200, (byte) 255, 1, 0, 0, 0, 0, (byte) 140, 0, 0, 0});
        IndexedBitmap bitmap = IndexedBitmap.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(out.toByteArray())));
        int[] dest = new int[9];
        // Filling dest with 7 shows which pixels the blit skips.
        java.util.Arrays.fill(dest, 7);
        bitmap.blit(dest, 9, 0, 0, 9, 1, 0, 0, null);
        // Indexes 130, 255 and 140 must be read as unsigned bytes to reach their palette entries.
        // Index 200, the magenta one, leaves the 7 in dest[1].
        assertEquals(bitmap.palette[130], dest[0]);
        assertEquals(7, dest[1]);
        assertEquals(bitmap.palette[255], dest[2]);
        assertEquals(bitmap.palette[140], dest[8]);
    }

    @Test
    public void aCompositeFrameDrawsItsParts() {
        // composite 4 of sheet 0: frame 1 (16x16) at (0, 0) and frame 2 (8x8) at (16, 4)
        int[] pixels = draw(0x0004, 100, 100);
        // Frame 1 covers x 100 to 116 and y 100 to 116; frame 2 covers x 116 to 124 and y 104 to
        // 112. Their union is the asserted box.
        assertEquals("[100, 100, 124, 116]", java.util.Arrays.toString(bounds(pixels, 128, 0)));
        // (120, 106) falls inside frame 2. (120, 101) is right of frame 1 and above frame 2, so it
        // stays black.
        assertEquals(TILE, pixels[106 * 128 + 120] & 0xffffff);
        assertEquals(0, pixels[101 * 128 + 120] & 0xffffff);
    }

    @Test
    public void aGeneratedFrameHoldsItsLayersWithTheirPalettes() {
        // player frame 0: legs, body in palette 1, head in palette 0; anchor at the union's (8, 33)
        int id = 56 << 8;
        int[] box = new int[4];
        GameScreen.getFrameBounds(id, 0, 0, box);
        // The box holds left, top, right and bottom relative to the drawing point. Anchor (8, 33)
        // gives -8 and -33, so the frame is 16 wide and 34 tall.
        assertEquals("[-8, -33, 8, 1]", java.util.Arrays.toString(new int[]{box[0], box[1], box[2], box[3]}));
        Image image = Game.generatedImages[0][0];
        int[] pixel = new int[1];
        // (8, 20) falls on the body layer, coloured from palette 1. (8, 5) falls on the head,
        // coloured from palette 0. (0, 5) falls outside both and has zero alpha.
        image.getRGB(pixel, 0, 1, 8, 20, 1, 1);
        assertEquals(Game.palettes[1][2], pixel[0]);
        image.getRGB(pixel, 0, 1, 8, 5, 1, 1);
        assertEquals(Game.palettes[0][1], pixel[0]);
        image.getRGB(pixel, 0, 1, 0, 5, 1, 1);
        assertEquals(0, pixel[0] >>> 24);
        assertNotNull(Game.defaultSpriteSets[0][0]);
        // The first default sprite set of the first set group points at the same sheet as id.
        assertEquals(id >> 8, Game.defaultSpriteSets[0][0][0] >> 8);
    }

    @Test
    public void evictionFreesTheLeastRecentlyUsedSheet() {
        Image[] images = Game.images;
        assertNotNull(images[21]);
        assertNotNull(images[22]);
        // Every entry is marked newer than the clock except sheet 22, which makes it the least
        // recently used.
        for (int i = 0; i < 55; i++) {
            Game.imageLastUse[i] = Game.useClock + 1;
        }
        Game.imageLastUse[22] = Game.useClock;
        Game.evictOldestImage();
        assertNull(images[22]);
        assertNotNull(images[21]);
        // a drawn sheet is loaded again
        draw(22 << 8, 10, 10);
        assertNotNull(images[22]);
    }
}
