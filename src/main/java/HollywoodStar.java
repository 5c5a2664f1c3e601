import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry point and MIDlet implementation for the game client.
 * <p>
 * The midlet starts a single background thread that creates and initializes
 * the {@link Game} instance, opens the first screen, and starts the game's
 * thread. Lifecycle callbacks are forwarded directly to the game instance.
 */
public class HollywoodStar extends MIDlet implements Runnable
{
    public static volatile Game game;
    private static boolean started;
    public static boolean initialized = false;
    
    /**
     * Called by the midlet container to install or resume the application.
     */
    protected void startApp() throws MIDletStateChangeException {
        // The first call starts the setup thread; later calls only resume, once game is set.
        if (started) { if (null != game) game.resumeGame(); }
        else {
            started = true;
            // Setup runs off the container thread so startApp returns at once.
            new Thread(this).start();
        }
    }

    /**
     * Called by the midlet container when the application should be paused.
     */
    protected void pauseApp() { if (null != game) game.pauseGame(); }

    /**
     * Called by the midlet container during shutdown.
     */
    protected void destroyApp(boolean conditional) 
             throws MIDletStateChangeException { Game.quit(); }

    /**
     * Constructs the game object on a background thread, opens the first
     * screen and starts the game's thread. Any failure ends the thread silently.
     */
    public void run() {
        try {
            game = new Game(this);
            game.initGame();
            // The first screen opens before the game thread starts, so the thread never runs
            // without a screen.
            game.openScreen(17, null);
            game.startThread();
        } catch (Throwable ignored) {}
    }
}
