import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player uses the world's objects and talks to its characters (units by their index in gen_world.py). */
public class InteractionTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.halt();
        // With no scripted events, nothing else opens a message while these tests run.
        Game.instance.events = new Event[0];
    }

    /** Fresh units and purse, the player beside unit index, FIRE: the press is seen in the second frame. */
    static Unit use(int index, int money, int energy) throws Exception {
        // A message left open by the last use would be taken as this use's result.
        Game.instance.closeMessage(false);
        Game.instance.loadUnits();
        // values[0] is money, values[1] energy, values[2] items and values[3] tools.
        Game.values = new int[]{money, energy, 0, 0, 1, 0, 0, 0};
        Game.updateSkills();
        Game.effectCount = 0;
        Game.animTimer = 0;
        // A mini game clears this flag, so each use opens it again.
        Game.instance.miniGamesOpen = true;
        Unit target = Game.unitAt(index);
        // Ten units to the right of the target, on its row, is close enough to use it.
        Game.player.snapTo(new int[]{target.position[0] + 10, target.position[1], 0});
        Emulator.press(Emulator.FIRE);
        Emulator.sync();
        // Two 40 ms frames, so the press is still held in the frame that reads it.
        Emulator.step(80);
        Emulator.release(Emulator.FIRE);
        Emulator.sync();
        return target;
    }

    static String message() {
        // The first line of the open message, or null when none is open.
        return null == Game.messageLines ? null : (String) Game.messageLines.elementAt(0);
    }

    static void assertIdle() {
        assertEquals(0, Game.player.phase);
        assertNull(Game.player.interactTarget);
        assertEquals(1, Game.player.getState());
    }

    @Test
    public void aPaidActivityRunsItsPhasesAndAppliesItsResult() throws Exception {
        // root (chair): 20 energy for an item, three minutes of game time rooted
        Unit chair = use(10, 100, 100);
        assertSame(chair, Game.player.interactTarget);
        assertEquals(2, Game.player.phase);
        assertEquals(14, Game.player.getState());
        // Energy 100 - 20 = 80, and the item count goes from 0 to 1.
        assertEquals(80, Game.values[1]);
        assertEquals(1, Game.values[2]);
        Emulator.step(3040);
        assertIdle();
        // wait (bed): five minutes of rest give 10 energy
        use(6, 100, 100);
        assertEquals(7, Game.player.getState());
        // Rest raises energy from 100 to 110.
        assertEquals(110, Game.values[1]);
        // Still in phase 2 one frame before the end; idle one 40 ms frame later.
        Emulator.step(4960);
        assertEquals(2, Game.player.phase);
        Emulator.step(40);
        assertIdle();
    }

    @Test
    public void anActivityThatCannotBePaidIsRefusedWithItsNotice() throws Exception {
        // With no money the activity is refused: nothing is charged and no item is given.
        use(8, 0, 100);
        assertEquals("You can't afford that.", message());
        assertEquals(0, Game.player.phase);
        assertEquals(0, Game.values[0]);
        assertEquals(0, Game.values[2]);
        // stealing needs a tool (values[3])
        use(23, 100, 100);
        assertEquals("You need a tool for that.", message());
        assertEquals(0, Game.player.phase);
        // Refused for lack of a tool, the energy is not charged either.
        assertEquals(100, Game.values[1]);
        Emulator.tap(Emulator.FIRE);
        assertNull(Game.messageLines);
    }

    @Test
    public void aMiniGameIsWonByMashingAndLostByNotBalancing() throws Exception {
        Unit piano = use(17, 100, 100);
        // Starting a mini game clears the flag that use() set.
        assertFalse(Game.instance.miniGamesOpen);
        Emulator.step(2000);
        assertEquals(1, Game.player.phase);
        assertSame(piano, Game.player.interactTarget);
        // At most 20 taps of UP, two frames apart, until a result is shown.
        for (int i = 0; i < 20 && null == Game.messageLines; i++) {
            Emulator.tap(Emulator.UP);
            Emulator.step(80);
        }
        assertEquals("You won!", message());
        assertNull(Game.player.interactTarget);
        // roll: nobody keeps the balance with LEFT and RIGHT
        use(19, 100, 100);
        assertEquals(20, Game.player.getState());
        Emulator.step(2000);
        assertEquals("You lost.", message());
        assertIdle();
        // one who leans against each tip crosses the rope
        use(19, 100, 100);
        for (int i = 0; i < 400 && null == Game.messageLines; i++) {
            // Pressing RIGHT while phaseTimer is under 500 and LEFT after it leans against each
            // tip; 400 frames bound the loop at 16 s.
            Emulator.tap(Game.player.phaseTimer < 500 ? Emulator.RIGHT : Emulator.LEFT);
            Emulator.step(40);
        }
        assertEquals("You won!", message());
    }

    @Test
    public void aTalkRunsTheCharactersLinesAndLetsItWalkOn() throws Exception {
        Unit ann = use(4, 100, 100);
        // While talking the unit is attached and stands still (movementMode 0).
        assertSame(ann, Game.instance.attached);
        assertEquals(0, ann.movementMode);
        assertEquals("Hello there.", message());
        Emulator.tap(Emulator.FIRE);
        Emulator.step(40);
        assertEquals("Nice weather today.", message());
        Emulator.tap(Emulator.FIRE);
        Emulator.step(80);
        assertNull(Game.instance.attached);
        assertNull(Game.player.interactTarget);
        assertEquals(2, ann.movementMode);
        // it walks on at once, or after its wait of 4 to 8 seconds at a waypoint
        int x = ann.position[0], y = ann.position[1];
        // 225 frames of 40 ms make 9 s, longer than the longest wait of 8 s.
        for (int i = 0; i < 225 && x == ann.position[0] && y == ann.position[1]; i++) {
            Emulator.step(40);
        }
        assertTrue(x != ann.position[0] || y != ann.position[1]);
    }

    @Test
    public void aTakenSlotOrTheFocusKeepsATargetOutOfReach() throws Exception {
        Game.instance.slotData[1][3] = 1;
        try {
            use(4, 100, 100);
        } finally {
            // Restored in finally, so the taken slot does not leak into the other tests.
            Game.instance.slotData[1][3] = 0;
        }
        assertNull(Game.instance.attached);
        assertNull(Game.player.interactTarget);
        // while a unit is focused, a close unit that is not the focused one is out of reach
        Game.instance.focusIndex = 7;
        use(10, 100, 100);
        assertNull(Game.player.interactTarget);
        assertEquals(100, Game.values[1]);
        assertEquals(7, Game.instance.focusIndex);
        // the focused unit is used once reached, and the focus is dropped
        Game.instance.focusIndex = 10;
        use(10, 100, 100);
        assertEquals(-1, Game.instance.focusIndex);
        assertEquals(2, Game.player.phase);
    }
}
