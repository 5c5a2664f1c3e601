/*
 * Runs the first level with the frame loop halted and time stepped by hand. It checks movement and
 * collision: walking with sliding along a wall, slope cells that block by their solid half, units
 * that block within a radius, and TileMap lookups at map edges and after a reload. It also checks
 * that a SpriteData record inherits sections from its base record. Units must walk paths, wait at
 * patrol waypoints and leave the level, and queued effects must reach a unit after their delay or
 * kill it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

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
        // Looks a unit up by its index among the level's units.
        return Game.unitAt(index);
    }

    @Test
    public void theLevelAndItsUnitsAreLoaded() {
        assertEquals(16, Game.gridWidth);
        assertEquals(35, Game.player.type.type);
        assertNotNull(Game.meter);
        // The player starts on grid cell (3, 3).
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
        // The key is held for 600 ms of game time.
        Emulator.step(600);
        Emulator.release(54);
        Emulator.sync();
        // the wall along column 12 starts at x 192; the player's radius is 6
        assertTrue("x " + player.position[0], player.position[0] <= 186 && player.position[0] > 180);
        assertTrue("y " + player.position[1], player.position[1] >= 80);
        Emulator.step(80);
        // Once the key is released, the player returns to state 1 within 80 ms.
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
        // A probe of radius 6 placed 10 px right of the bed hits the bed; one 20 px above it does
        // not.
        assertEquals(bed, Game.findObstacle(bed.position[0] + 10, bed.position[1], 6, true, true, Game.player, -1, 2));
        assertNull(Game.findObstacle(bed.position[0], bed.position[1] - 20, 6, false, true, Game.player, -1, 2));
    }

    @Test
    public void aLevelLoadedAgainDropsTheOldOccupancy() {
        // object 0 of the level is its bitmask of walls; cell (13, 8) is a wall
        TileMap map = new TileMap();
        map.loadLevel(0);
        TileMap.collisionPass = 0;
        assertTrue(map.queryCollision(210, 142, 1));
        // Clearing the wall object's state frees the cell. Loading the level again restores the
        // wall.
        map.setObjectState(0, (byte) 1);
        assertFalse(map.queryCollision(210, 142, 1));
        map.loadLevel(0);
        assertTrue(map.queryCollision(210, 142, 1));
    }

    /**
     * Builds a bare map of 16 by 16 cells holding one object with the given type and data;
     * objectTypes ends in a 0 entry.
     */
    static TileMap map(int columns, int rows, int type, Object data) {
        TileMap map = new TileMap();
        map.columns = (short) columns;
        map.rows = (short) rows;
        map.cellWidth = map.cellHeight = 16;
        map.objectTypes = new byte[]{(byte) type, 0};
        map.objectData = new Vector();
        map.objectData.addElement(data);
        return map;
    }

    @Test
    public void cellsAtTheMapsEndAndEdgesAreLookedUpInsideTheMap() {
        TileMap.collisionPass = 0;
        // 15 x 9 cells: a rectangle object on the last cell
        assertTrue(map(15, 9, 2, new short[]{14, 8, 15, 9}).queryCollision(14 * 16 + 8, 8 * 16 + 8, 1));
        // 4 x 4 cells: a slope at (1, 0) in the top row, solid cells right of it and below it;
        // its lower right half is solid
        TileMap slope = map(4, 4, 1, new byte[]{0x34, 0x10, 0, 0});
        // Cell (1, 0) spans x 16 to 32. (30, 14) sits 14 right and 14 down, in the solid lower
        // right half. (18, 2) sits near the top left corner, which is free.
        assertTrue(slope.queryCollision(30, 14, 1));
        assertFalse(slope.queryCollision(18, 2, 1));
    }

    /**
     * Writes a record with a fixed leading int, the base record index, a short, and five zero
     * ints. Then come the section count as a short and each section as a byte tag followed by an
     * int value.
     */
    static DataInputStream record(int base, int... section) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(23);
        out.writeInt(base);
        out.writeShort(10);
        for (int i = 0; i < 5; i++) {
            out.writeInt(0);
        }
        out.writeShort(section.length / 2);
        for (int i = 0; i < section.length; i += 2) {
            out.writeByte(section[i]);
            out.writeInt(section[i + 1]);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void unitDataKeepsWhatItsStreamDoesNotGive() throws Exception {
        // a record takes the duration section of its base record
        SpriteData[] table = Game.spriteData;
        SpriteData derived = new SpriteData();
        try {
            SpriteData base = new SpriteData();
            base.readFrom(record(-1, 5, 3));
            Game.spriteData = new SpriteData[]{base};
            // The derived record names record 0 as its base and gives no sections, yet it receives
            // the base's section 5 value of 3.
            derived.readFrom(record(0));
        } finally {
            // The loaded table is put back so later tests see the level's real sprite data.
            Game.spriteData = table;
        }
        assertEquals(3, derived.slot);
        // a path count of -1 reads no waypoint and keeps the old path
        Game.instance.loadUnits();
        Unit walker = unit(2);
        int[][] path = walker.waypoints;
        // The stream holds only a count byte of -1.
        walker.readPath(new DataInputStream(new ByteArrayInputStream(new byte[]{-1})));
        assertSame(path, walker.waypoints);
    }

    @Test
    public void aPathIsWalkedToItsEnd() throws Exception {
        Game.instance.loadUnits();
        Unit walker = unit(2);
        assertEquals(1, walker.movementMode);
        // After 1 s the walker is in state 2. Within the next 8 s it reaches the end of its path,
        // where waypoints becomes null and it returns to state 1 at cell (8, 17).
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
        // Steps up to 400 × 40 ms = 16 s, until the patrol has stood at a waypoint for more than 3
        // s.
        for (int i = 0; i < 400 && !(patrol.phaseTimer > 3000); i++) {
            Emulator.step(40);
        }
        assertTrue(patrol.phaseTimer > 3000);
        int x = patrol.position[0];
        int y = patrol.position[1];
        // It stays put for another 2 s, and within the following 9 s it has moved on.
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
        // Queues command 9 with value 12345 for unit 6, 500 ms ahead. The facing is unchanged at
        // 480 ms and set by 520 ms.
        Game.queueEffect(500, 6, 9, 12345, 0);
        Emulator.step(480);
        assertEquals(0, bed.facing);
        Emulator.step(40);
        assertEquals(12345, bed.facing);
    }

    @Test
    public void aKilledUnitBlinksDiesAndIsRemoved() {
        Unit seat = unit(7);
        // Command 4 with -100 takes the unit to 0 hit points and state 23. After about 1 s it has
        // a blink duration of 100 but is still present. About 1 s later it is removed.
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
