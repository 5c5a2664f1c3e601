/*
 * Checks that destroying the MIDlet ends the game through its quit path: quitting is set, frames
 * stop advancing within 300 ms, and the "save" store holds one record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuitTest {
    @Test
    public void destroyAppEndsTheMidletThroughQuitAndSaves() throws Exception {
        Emulator.start();
        Emulator.destroy();
        assertTrue(GameScreen.quitting);
        int frames = Game.frameCount;
        Thread.sleep(300);
        assertEquals(frames, Game.frameCount);
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals(1, store.getNumRecords());
    }
}
