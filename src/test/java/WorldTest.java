import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.halt();
        // no scripted events here: they would stop play with their messages
        Game.instance.events = new Event[0];
    }

    static Unit unit(int index) {
        return Game.unitAt(index);
    }

    @Test
    public void theLevelAndItsUnitsAreLoaded() {
        assertEquals(16, Game.gridWidth);
        assertEquals(35, Game.player.type.type);
        assertNotNull(Game.meter);
        assertEquals(Game.gridX(3, 3), Game.player.position[0]);
        assertNotNull(Game.player.spriteSets);
    }

    @Test
    public void thePlayerWalksWithAKeyAndSlidesAlongAWall() throws Exception {
        Game.instance.loadUnits();
        Unit player = Game.player;
        player.snapTo(new int[]{184, 72, 0});
        Emulator.press(54);
        Emulator.sync();
        Emulator.step(600);
        Emulator.release(54);
        Emulator.sync();
        // the wall along column 12 starts at x 192; the player's radius is 6
        assertTrue("x " + player.position[0], player.position[0] <= 186 && player.position[0] > 180);
        assertTrue("y " + player.position[1], player.position[1] >= 80);
        Emulator.step(80);
        assertEquals(1, player.getState());
    }

    @Test
    public void aSlopeCornerBlocksByItsCornerRule() {
        // cell (12, 8) is a slope (value 3) between the walls above and to its right: its upper
        // right half is solid, its lower left half is free; cell (13, 8) is solid all over
        assertNotNull(Game.findObstacle(206, 130, 1, true, false, null, -1, 2));
        assertNull(Game.findObstacle(194, 142, 1, true, false, null, -1, 2));
        assertNotNull(Game.findObstacle(210, 142, 1, true, false, null, -1, 2));
        assertNull(Game.findObstacle(180, 142, 1, true, false, null, -1, 2));
        // and a unit blocks within its radius
        Unit bed = unit(6);
        assertEquals(bed, Game.findObstacle(bed.position[0] + 10, bed.position[1], 6, true, true, Game.player, -1, 2));
        assertNull(Game.findObstacle(bed.position[0], bed.position[1] - 20, 6, false, true, Game.player, -1, 2));
    }

    @Test
    public void aPathIsWalkedToItsEnd() throws Exception {
        Game.instance.loadUnits();
        Unit walker = unit(2);
        assertEquals(1, walker.movementMode);
        Emulator.step(1000);
        assertEquals(2, walker.getState());
        Emulator.step(8000);
        assertNull(walker.waypoints);
        assertEquals(Game.gridX(8, 17), walker.position[0]);
        assertEquals(Game.gridY(8, 17), walker.position[1]);
        assertEquals(2 * 51472, walker.facing);
        assertEquals(1, walker.getState());
    }

    @Test
    public void aPatrolWaitsAtAWaypointAndMovesOn() {
        Unit patrol = unit(3);
        assertEquals(2, patrol.movementMode);
        for (int i = 0; i < 400 && !(patrol.phaseTimer > 3000); i++) {
            Emulator.step(40);
        }
        assertTrue(patrol.phaseTimer > 3000);
        int x = patrol.position[0];
        int y = patrol.position[1];
        Emulator.step(2000);
        assertEquals(x, patrol.position[0]);
        assertEquals(y, patrol.position[1]);
        Emulator.step(9000);
        assertFalse(x == patrol.position[0] && y == patrol.position[1]);
        // after two minutes it may pick the waypoint whose action is -1, and leaves there
        for (int i = 0; i < 7500 && Game.units.contains(patrol); i++) {
            Emulator.step(40);
        }
        assertFalse(Game.units.contains(patrol));
    }

    @Test
    public void aQueuedCommandReachesItsUnitAfterItsDelay() {
        Unit bed = unit(6);
        Game.queueEffect(500, 6, 9, 12345, 0);
        Emulator.step(480);
        assertEquals(0, bed.facing);
        Emulator.step(40);
        assertEquals(12345, bed.facing);
    }

    @Test
    public void aKilledUnitBlinksDiesAndIsRemoved() {
        Unit seat = unit(7);
        Game.queueEffect(0, 7, 4, -100, 0);
        Emulator.step(40);
        assertEquals(0, seat.hitPoints);
        assertEquals(23, seat.getState());
        Emulator.step(1040);
        assertEquals(100, seat.blinkDuration);
        assertTrue(Game.units.contains(seat));
        Emulator.step(1000);
        assertFalse(Game.units.contains(seat));
    }
}
