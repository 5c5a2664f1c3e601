/*
 * Tests event timing, event text, messages, choices, the menu's event list, rank signs and the
 * saved game against the one Game running in the emulator. start halts the loop once, so most
 * tests step the logic by hand with Emulator.step. The rank-sign test resumes the loop and halts
 * it again. Tests share the static game state and reload Events.bin when they need fresh events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventTest {
    static final long HOUR = 3600000L, MINUTE = 60000L;
    static Game game;

    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.halt();
        game = Game.instance;
    }

    /**
     * Replaces game.events with a fresh copy from Events.bin.
     */
    static void reloadEvents() throws Exception {
        game.loadEvents(new java.io.DataInputStream(EventTest.class.getResourceAsStream("/Events.bin")));
    }

    // one frame at the given game time
    static void at(long hour, long minute) {
        // The 40 ms step then adds 2400 game ms, so at(8, 7) ends at 08:07:02.4.
        Game.clock = hour * HOUR + minute * MINUTE;
        Emulator.step(40);
    }

    static void dismiss() {
        assertTrue(Game.isChannelBusy());
        // FIRE closes any message, with or without choices.
        Emulator.tap(Emulator.FIRE);
        assertFalse(Game.isChannelBusy());
    }

    @Test
    public void eventsStartPastTheirStartAndFinishPastTheirDuration() throws Exception {
        reloadEvents();
        int money = Game.values[0];
        at(8, 4);
        assertFalse(game.getEvent(1).ready);
        at(8, 6);
        assertEquals(1, game.questEvent);
        at(8, 11);
        assertEquals(100, Game.flagTable[0]);
        assertTrue(Game.hasBonus());
        at(8, 21);
        assertFalse(game.hasOpenTurn());
        at(8, 31);
        assertTrue(game.hasOpenTurn());
        // the event-trigger event shows its text when it starts, and holds the event slot
        assertEquals(4, game.eventSlot);
        assertTrue(Game.messageLines.toString().indexOf("Party with Cleo") >= 0);
        dismiss();
        at(8, 36);
        assertEquals(0, game.questEvent);
        // The quest's money arrives once the quest event ends, 50 above the amount read at the
        // start.
        assertEquals(money + 50, Game.values[0]);
        assertNull(game.getEvent(1));
        at(8, 51);
        assertEquals(0, game.eventSlot);
        dismiss();
        at(9, 11);
        assertEquals(0, Game.flagTable[0]);
        assertNull(game.getEvent(2));
        at(9, 31);
        assertEquals(1, Game.values[3]);
        assertTrue(Game.messageLines.toString().indexOf("An item arrived") >= 0);
        dismiss();
    }

    @Test
    public void aTextExpandsEveryFieldWithAndWithoutARecord() {
        Event event = new Event();
        event.kind = 6;
        event.subKind = 3;
        event.owner = 1;
        // Day 32 at 09:05 is the 2nd of month 2, printed 2/2 09:05; adding 25.5 hours gives 2/2
        // 10:35 of the next month's scale, as the text shows.
        event.startTime = 31 * 24 * HOUR + 9 * HOUR + 5 * MINUTE;
        event.duration = 24 * HOUR + 90 * MINUTE;
        event.recordId = 0;
        event.focusId = 2;
        event.textId = 172;
        event.rewardId = 5;
        event.ability = 0;
        String sound = GameScreen.isSoundEnabled() ? "sound on" : "sound off";
        assertEquals("is cold Singing ignores you the studio Gift Ben 2/2 09:05 Small role The shoot starts morning"
                + " Star 50 Flags OK 2/2 10:35 " + sound + " fame Cleo", event.formattedText());
        // a record with no focus character, and a kind past the icon table
        event.focusId = -1;
        assertTrue(event.formattedText().endsWith(" fame null"));
        // The check expects -1 for kind 6.
        assertEquals(-1, event.iconFor(10));
        event.recordId = -1;
        event.kind = 4;
        assertEquals("is cold null ignores you the studio Gift Ben 2/2 09:05 null null null"
                + " null null Audition OK 2/2 10:35 " + sound + " null null", event.formattedText());
        event.textId = -1;
        assertNull(event.formattedText());
    }

    @Test
    public void aMessageStopsPlayUntilItIsDismissed() {
        // Notice 25 is the one payActivity posts when a cost can't be met.
        game.postEvent(1, new Object[]{new Integer(25), new Integer(0)});
        assertEquals("You can't afford that.", Game.messageLines.elementAt(0));
        long clock = Game.clock;
        // Ten frames while the message is open leave the clock where it was.
        Emulator.step(400);
        assertEquals(clock, Game.clock);
        dismiss();
        Emulator.step(40);
        assertTrue(Game.clock > clock);
    }

    @Test
    public void aChoiceSetsTheSelectedIndex() {
        // The unit of type 90 has three pairs, so three route choices appear.
        Game.player.interactTarget = Game.findUnit(90);
        game.buildRoute(0);
        game.postEvent(18, new Object[]{Game.player});
        assertEquals(3, Game.choices.length);
        assertEquals(-1, game.selectedIndex);
        // DOWN moves the cursor to 1, and FIRE accepts it as selectedIndex.
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        assertEquals(1, game.selectedIndex);
        assertNull(Game.choices);
        Game.player.interactTarget = null;
    }

    @Test
    public void theMenuListsTheEventsWithTheirIcons() throws Exception {
        reloadEvents();
        // The left soft key opens the menu, DOWN moves to the events item, and FIRE opens the
        // list.
        Emulator.tap(Emulator.SOFT_LEFT);
        assertTrue(Game.menuOpen);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        assertTrue(Game.eventListOpen);
        String[] items = game.menuItems();
        assertEquals(game.listedEvents().size(), items.length);
        for (int i = 0; i < items.length; i++) {
            // Every placeholder in an event text has been filled.
            assertEquals(items[i], -1, items[i].indexOf('%'));
        }
        assertEquals(((Event) game.listedEvents().elementAt(0)).iconFor(10), game.eventIcons()[0]);
        // FIRE on any event item closes the menu and pops its soft keys back to Menu.
        Emulator.tap(Emulator.FIRE);
        assertFalse(Game.menuOpen);
        assertEquals("Menu", Game.softKeyLabels[0]);
    }

    @Test
    public void aRankSignNeedsARunningEventAndThenCoolsDown() throws Exception {
        reloadEvents();
        Unit sign = Game.findUnit(70);
        // One cell of 16 world units beside the sign.
        Game.player.snapTo(new int[]{sign.position[0] + 16, sign.position[1], 0});
        // With eventSlot 0, no event is waiting, so the sign shows the nobody-waiting text.
        game.eventSlot = 0;
        // the sign takes no key while the game is paused: the loop runs here
        Emulator.resume();
        Emulator.waitFor("the guard state", () -> 17 == sign.getState());
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("a message", Game::isChannelBusy);
        assertEquals("Nobody is waiting for you.", Game.messageLines.elementAt(0));
        Emulator.tap(Emulator.FIRE);
        game.eventSlot = 4;
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the sign's rank", () -> 5 == Game.selectedRank);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("a message", Game::isChannelBusy);
        assertTrue(Game.messageLines.elementAt(0).toString().startsWith("Wait "));
        // The loop is halted before the message is dismissed by hand.
        Emulator.halt();
        dismiss();
    }

    @Test
    public void aSavedGameLoadsBackTheEventsAndTheClock() {
        at(8, 7);
        game.saveGame();
        int count = game.events.length;
        boolean ready = game.events[0].ready;
        Game.clock += HOUR;
        // Wiping the events and money before loading shows that both come back from the saved
        // record.
        game.events = new Event[0];
        Game.values[0] = 7;
        game.loadGame();
        // The 2400 ms from the frame in at(8, 7) are part of the saved clock.
        assertEquals(8 * HOUR + 7 * MINUTE + 2400, Game.clock);
        assertEquals(count, game.events.length);
        assertEquals(ready, game.events[0].ready);
        assertNotNull(game.getEvent(1));
        assertTrue(Game.values[0] != 7);
    }
}
