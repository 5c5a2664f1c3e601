/*
 * Checks the game loop after start. The world screen (17) advances frameCount, and halt/resume and
 * hideNotify/showNotify stop and restart it. The Menu soft key label is drawn with the bitmap
 * font's glyph widths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    @Test
    public void theWorldScreenRunsFrames() {
        assertEquals(17, Game.screen);
        int frames = Game.frameCount;
        Emulator.waitFor("frames", () -> Game.frameCount > frames + 5);
        assertEquals("Menu", Game.softKeyLabels[0]);
    }

    @Test
    public void pauseStopsFramesAndResumeRestartsThem() throws Exception {
        Emulator.halt();
        int frames = Game.frameCount;
        // 300 ms without a new frame shows the loop has stopped, not just slowed.
        Thread.sleep(300);
        assertEquals(frames, Game.frameCount);
        Emulator.resume();
        Emulator.waitFor("frames after resume", () -> Game.frameCount > frames + 2);
        Game.instance.hideNotify();
        // The loop sets lastPaused once it has seen hideNotify, so frames are counted only after
        // the pause has taken hold.
        Emulator.waitFor("the loop to pause", () -> GameScreen.lastPaused);
        int hidden = Game.frameCount;
        Thread.sleep(300);
        assertEquals(hidden, Game.frameCount);
        Game.instance.showNotify();
        Emulator.waitFor("frames after showNotify", () -> Game.frameCount > hidden + 2);
    }

    @Test
    public void aSoftKeyIsDrawnWithTheFontWidths() {
        // Halting keeps the game loop from drawing while the test renders into its own image.
        Emulator.halt();
        Image image = Image.createImage(240, 307);
        GraphicsBase g = new GraphicsBase(240, 307);
        g.graphics = image.getGraphics();
        Game.instance.renderFrame(g);
        int width = GameScreen.getStringWidth(0, "Menu");
        // "Menu" measures four times the width of 'M', so these glyphs share one width.
        assertEquals(4 * BitmapFont.getFont(0).charWidth('M'), width);
        int[] row = new int[240];
        // Reads one row through the label's vertical middle, taking 305 as its bottom.
        image.getRGB(row, 0, 240, 0, 305 - GameScreen.getFontHeight(0) / 2, 240, 1);
        int last = -1;
        // Only the left 60 columns are scanned, which covers the left soft key. last ends at the
        // rightmost white pixel there.
        for (int x = 0; x < 60; x++) {
            if ((row[x] & 0xffffff) == 0xffffff) {
                last = x;
            }
        }
        // the label starts at x 2; each glyph box leaves its last column empty
        assertEquals(2 + width - 2, last);
        assertTrue((row[2] & 0xffffff) == 0xffffff);
        Emulator.resume();
    }
}
