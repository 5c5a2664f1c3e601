/*
 * Checks GameScreen's fixed-point maths and text helpers. A sine of 65536 at a quarter turn means
 * 1.0 is scaled by 65536. Each key angle must survive a round trip through cos, sin and atan2.
 * Text must wrap at spaces and newlines, and formatString must fill numbered placeholders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class GameScreenTest {
    @Test
    public void fixedPointTurnsMatchTheKeyAngles() {
        assertEquals(65536, GameScreen.sin(GameScreen.quarterTurn));
        assertEquals(-65536, GameScreen.cos(GameScreen.halfTurn));
        // Each angle goes out through cos and sin and back through atan2. angleDiff measures the
        // gap across the wrap-around, so an angle near the full turn still counts as close; the
        // gap must stay under 200 units.
        for (int i = 0; i < GameScreen.angleConstants.length; i++) {
            int angle = GameScreen.angleConstants[i];
            int back = GameScreen.atan2(GameScreen.cos(angle), GameScreen.sin(angle));
            assertTrue(angle + " came back as " + back, Math.abs(GameScreen.angleDiff(back, angle)) < 200);
        }
        // Zero on both axes has no direction, and atan2 returns Integer.MIN_VALUE for it.
        assertEquals(Integer.MIN_VALUE, GameScreen.atan2(0, 0));
        // Both round toward negative infinity. -7 / 2 = -3.5 gives -4, and floorMod(-7, 3) = -7 -
        // 3 * (-3) = 2, where Java's % would give -1.
        assertEquals(-4, GameScreen.floorDiv(-7, 2));
        assertEquals(2, GameScreen.floorMod(-7, 3));
    }

    @Test
    public void textIsWrappedAtSpacesAndNewlinesAndFormattedByIndex() {
        Emulator.start();
        int w = GameScreen.getStringWidth(0, "x");
        // The limit is five widths of 'x'. "ab cd" fills one line and "efgh" starts the next. The
        // newline forces "ij" onto its own line, and a spaceless word such as "abcdefg" is cut
        // mid-word.
        Vector lines = GameScreen.wrapText("ab cd efgh\nij", 0, 5 * w);
        assertEquals("[ab cd, efgh, ij]", lines.toString());
        assertEquals("[abcde, fg]", GameScreen.wrapText("abcdefg", 0, 5 * w).toString());
        // Placeholders are 1-based indexes into the array. %10 reads index 9, so a two-digit
        // number is parsed whole rather than as %1 followed by "0".
        assertEquals("b a j", GameScreen.formatString("%2 %1 %10", new Object[]{"a", "b", null, null, null, null, null, null, null, "j"}));
    }
}
