/*
 * Drives the running game to check MusicPlayer. The world track plays, stops while the emulator is
 * paused and comes back on resume. Using a stall makes track 7 the pending track, which plays once
 * the game resumes. Switching sound off in the menu drops the player, while the world track stays
 * pending until sound is switched back on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class MusicTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    static void waitForTrack(int track) {
        Emulator.waitFor("track " + track, () -> MusicPlayer.isPlayingTrack(track));
        // 400 is Player.STARTED in the MIDP media API, so the track is really playing and not just
        // prefetched.
        assertEquals(400, MusicPlayer.player.getState());
    }

    @Test
    public void theWorldTrackPlaysStopsOnPauseAndComesBack() {
        waitForTrack(Game.WORLD_TRACK);
        Emulator.pause();
        Emulator.waitFor("the player to stop", () -> null == MusicPlayer.player);
        Emulator.resume();
        waitForTrack(Game.WORLD_TRACK);
    }

    @Test
    public void aTradeTrackReplacesTheWorldTrack() throws Exception {
        waitForTrack(Game.WORLD_TRACK);
        // Halting lets the stall be used in controlled steps. Emptying the events keeps scripted
        // messages from interrupting.
        Emulator.halt();
        Game.instance.events = new Event[0];
        Unit stall = Game.unitAt(12);
        assertEquals(41, stall.type.type);
        Game.player.snapTo(new int[]{stall.position[0] + 14, stall.position[1], 0});
        Emulator.press(Emulator.FIRE);
        Emulator.sync();
        // FIRE is held across several frames so the game sees the press.
        Emulator.step(120);
        Emulator.release(Emulator.FIRE);
        // While halted, the trade track is only requested; it plays once frames run again.
        assertEquals(7, MusicPlayer.pendingTrack);
        Emulator.resume();
        waitForTrack(7);
    }

    @Test
    public void theMenuSwitchesSoundOffAndTheRequestWaits() {
        waitForTrack(Game.WORLD_TRACK);
        // The soft key opens the menu and FIRE picks the entry that switches sound, as the
        // following wait shows.
        Emulator.tap(Emulator.SOFT_LEFT);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("sound off", () -> !GameScreen.isSoundEnabled());
        assertNull(MusicPlayer.player);
        Emulator.waitFor("the world track asked for", () -> Game.WORLD_TRACK == MusicPlayer.pendingTrack);
        int frames = Game.frameCount;
        // A few more frames pass, yet no player is created and the request stays pending.
        Emulator.waitFor("frames", () -> Game.frameCount > frames + 2);
        assertNull(MusicPlayer.player);
        assertEquals(Game.WORLD_TRACK, MusicPlayer.pendingTrack);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("sound on", GameScreen::isSoundEnabled);
        waitForTrack(Game.WORLD_TRACK);
    }
}
