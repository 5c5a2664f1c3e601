/*
 * Exercises IntList, whose items and size fields are read directly. addUnique rejects repeats,
 * remove reports whether a value was present, removeRange closes the gap, and clear empties the
 * list for reuse.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntListTest {
    static int[] values(IntList list) {
        // items may be longer than size, so only the first size entries are copied.
        int[] values = new int[list.size];
        System.arraycopy(list.items, 0, values, 0, list.size);
        return values;
    }

    @Test
    public void uniqueAddsKeepOrderAndRemovesClose() {
        IntList list = new IntList();
        // (i * 7) % 25 visits each of 0 to 24 once, since 7 and 25 share no factor. The items
        // still end up as 0..24 by position, so addUnique keeps the list sorted.
        for (int i = 0; i < 25; i++) {
            assertTrue(list.addUnique((i * 7) % 25));
        }
        assertFalse(list.addUnique(7));
        assertEquals(25, list.size);
        for (int i = 0; i < 25; i++) {
            assertEquals(i, list.items[i]);
        }
        assertTrue(list.remove(0));
        assertTrue(list.remove(24));
        assertFalse(list.remove(24));
        // Together the two calls remove three items, 5, 6 and 7: items[3] stays 4, items[5]
        // becomes 9 and 6 is no longer found.
        list.removeRange(3, 5);
        list.removeRange(30, 0);
        assertEquals(20, list.size);
        assertEquals(4, list.items[3]);
        assertEquals(9, list.items[5]);
        assertEquals(-1, list.indexOf(6));
        list.clear();
        assertTrue(list.addUnique(3));
        assertArrayEquals(new int[]{3}, values(list));
    }
}
