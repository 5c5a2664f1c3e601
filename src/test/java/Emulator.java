import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Hosts the game in MicroEmulator 2.0.4, headless and inside the test JVM, and drives it the way
 * the emulator does. Surefire gives each test class its own JVM, and so its own MIDlet and in-memory RMS.
 */
public final class Emulator {
    /** Key codes of MicroEmulator's device (getGameAction maps -1..-5 to UP, DOWN, LEFT, RIGHT, FIRE). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * This one limit covers waitFor and sync alike.
     */
    public static final long TIMEOUT_MS = 5000;

    private static MIDlet midlet;
    private static boolean ready;

    private Emulator() {
    }

    /** Starts HollywoodStar once per JVM (as `org.microemu.app.Headless`: RMS in memory) and waits for its world screen. */
    public static synchronized void start() {
        // The MIDlet is started at most once per JVM.
        if (midlet == null) {
            // startApp() runs in this thread before Headless.main returns; --quit would System.exit the test JVM.
            org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--resizableDevice", "240", "320", "HollywoodStar"});
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet == null) {
                throw new AssertionError("MicroEmulator did not start HollywoodStar (see its log above)");
            }
        }
        // This is kept apart from the start, so a later call retries the wait after a timeout.
        if (!ready) {
            waitFor("the world screen", () -> 1 == Game.state);
            ready = true;
            sync(); // showNotify and the first paint come on the event thread
        }
    }

    private static MIDletAccess access() {
        // After destroy the context is gone, and every call through access() fails from then on.
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            throw new AssertionError("HollywoodStar was destroyed; MicroEmulator runs it once per JVM");
        }
        return MIDletBridge.getMIDletAccess(midlet);
    }

    private static DisplayAccess display() {
        return access().getDisplayAccess();
    }

    /**
     * A key goes down, delivered where MicroEmulator's input method delivers it (DisplayAccess): the
     * GameCanvas key state changes at once, keyPressed comes on the event thread (see sync()).
     */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    /** A key comes up (GameCanvas key state at once, keyReleased on the event thread). */
    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** press, sync, release, sync. */
    public static void tap(int keyCode) {
        press(keyCode);
        // Syncing between press and release lets keyPressed run while the key still reads as down.
        sync();
        release(keyCode);
        sync();
    }

    /** Waits until the event thread has delivered every key and paint event queued before this call. */
    public static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs only after the events queued before it, which is what the latch waits
        // for.
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new AssertionError("event thread busy for " + TIMEOUT_MS + " ms");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** As the emulator window does when minimized: pauseApp() only (no hideNotify). */
    public static void pause() {
        access().pauseApp();
    }

    /** As the emulator window does when restored: startApp() again (no showNotify). */
    public static void resume() {
        try {
            access().startApp();
        } catch (javax.microedition.midlet.MIDletStateChangeException e) {
            throw new AssertionError(e);
        }
    }

    /** destroyApp(true) as MicroEmulator's Common.dispose() calls it (then hideNotify). Final for this JVM. */
    public static void destroy() {
        try {
            access().destroyApp(true);
        } catch (javax.microedition.midlet.MIDletStateChangeException e) {
            throw new AssertionError(e);
        }
    }

    /** Pauses the game and waits until its loop has finished its frame, so a test can step it. */
    public static void halt() {
        pause();
        // Until lastPaused is set, the loop may still be inside a frame that would race a step.
        waitFor("the loop to pause", () -> GameScreen.lastPaused);
    }

    /** Runs the game's logic for ms milliseconds, in frames of 40 ms, as its loop does. */
    public static void step(int ms) {
        // Example: step(100) runs frames of 40, 40 and 20 ms.
        for (; ms > 0; ms -= 40) {
            Game.instance.updateLogic(Math.min(40, ms));
            Game.instance.updateKeys();
        }
    }

    /** Polls the condition every 10 ms; fails after TIMEOUT_MS. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The condition is tested before the deadline, so the wait can overshoot by one 10 ms
        // sleep.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + TIMEOUT_MS + " ms waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
