/**
 * A growable list of integers backed by an array.
 * <p>
 * {@link #addUnique(int)} keeps the values in ascending order as long as it
 * is the only way values are added. {@link #items} exposes the backing array
 * directly.
 */
public final class IntList
{
    public int[] items = null;
    public int size;
    public  int capacity;

    /**
     * Creates an empty list of integers.
     */
    IntList() {}

    //-------------------------------------------------------------- Capacity management
    /**
     * Ensures the backing array can store at least the requested number of entries.
     * <p>
     * Capacity grows in fixed 20-element steps.
     *
     * @param minCapacity requested minimum capacity
     */
    private void ensureCapacity(int minCapacity) {
        if (this.capacity < minCapacity) {
            while (this.capacity < minCapacity) this.capacity += 20;
            int[] tbl = new int[capacity];
            if (this.items != null)
                System.arraycopy(this.items, 0, tbl, 0, this.size);
            this.items = tbl;
        }
    }
    
    /**
     * Expands the list by appending unused space at the end.
     *
     * @param size list size to increase by
     */
    final void expandAtEnd(int size) {
        this.insertGap(size, this.size);
    }
    
    /**
     * Expands the array by inserting space at the specified offset.
     *
     * @param size list size to increase by
     * @param offset where to insert empty space
     */
    final void insertGap(int size, int offset) {
        int oldSize = this.size;
        // Offsets outside 0 to size are ignored silently.
        if (offset < 0 || offset > oldSize) return;
        this.ensureCapacity(oldSize + size);
        // Inserted slots keep their old contents and are not cleared.
        System.arraycopy(this.items, offset, this.items, offset + size, oldSize - offset);
        this.size = oldSize + size;
    }

    //-------------------------------------------------------------- Add methods
    /**
     * Appends a value at the end of the list.
     * It is not checked, and you can add multiple
     * instances of the same value.
     *
     * @param value to append
     */
    final void append(int value) {
        this.insertAt(value, this.size);
    }
    
    /**
     * Inserts a value at the specified offset.
     *
     * @param value to insert
     * @param offset where to insert value
     */
    private void insertAt(int value, int offset) {
        if (offset < 0 || offset > this.size) return;
        this.insertGap(1, offset);
        this.items[offset] = value;
    }

    //-------------------------------------------------------------- Remove methods / clear
    /**
     * Removes contiguous values from this list.
     *
     * @param size number of values to remove
     * @param offset offset of the first value to remove
     */
    final void removeRange(int size, int offset) {
        int oldSize = this.size;
        // Requests that are out of range or zero-sized are ignored rather than trimmed.
        if (size <= 0 || offset < 0 || offset > oldSize - size) return;        
        System.arraycopy(this.items, offset + size, this.items, offset, oldSize - offset - size);
        this.size = oldSize - size;
    }
    
    /**
     * Removes value at the specified offset.
     *
     * @param offset where to remove value
     */
    private void removeAt(int offset) {
        this.removeRange(1, offset);
    }

    /**
     * Removes all values from this list.
     */
    final void clear() {
        // Values stay in the array; only size is reset.
        this.size = 0;
    }

    //-------------------------------------------------------------- Contains method
    /**
     * Inserts a value before the first larger value unless it is already present.
     *
     * @param value to insert
     * @return false if the value was already present
     */
    final boolean addUnique(int value) {
        int offset = 0;
        while (offset < this.size) {
            // A linear scan that relies on the list being sorted; after append the order is not
            // guaranteed.
            if (this.items[offset] < value)
            offset++; else if (this.items[offset] == value) return false;
            else break;
        }
        this.insertAt(value, offset);
        return true;
    }
    
    /**
     * Finds the offset of a value in this list.
     *
     * @param value to look for
     * @return offset of the first occurrence, or -1 if not found
     */
    final int indexOf(int value) {
        for (int i = 0; i < this.size; i++)
            if (value == this.items[i]) return i;
        return -1;
    }
    
    /**
     * Removes the first occurrence of a value from this list.
     *
     * @param value to remove
     * @return true if the value was found and removed
     */
    final boolean remove(int value) {
        int offset = indexOf(value);
        if (-1 == offset) return false;
        this.removeAt(offset);
        return true;
    }
}
