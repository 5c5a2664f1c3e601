import java.io.DataInputStream;
import java.io.IOException;

/**
 * Record loaded from a fixed header followed by optional sections.
 * <p>
 * A record may start as a copy of another record (see
 * {@link #copyFrom(SpriteData)}) and then overlay the values present in its
 * own data.
 * <p>
 * {@link #readFrom(DataInputStream)} supports a compact serialized form where
 * each section is preceded by a small section id, so only the sections that
 * are present are read.
 */
public final class SpriteData
{
    public byte type = -1;
    public int bits;
    public int level;
    public short maxHitPoints;
    public byte shape; 
    public int radius; 
    public int range;
    public int loadedSections;
    public int[][] animations;
    public byte layer;
    public short headFrame = -1;
    public int speed;
    public int[][] pairs;
    public byte rank;
    public int[] baseValues, extra, bonuses = null, stats;

    //-------------------------------------------------------------- Constructor
    /**
     * Create a new empty {@link SpriteData} object.
     */
    SpriteData() {}
    
    /**
     * Copies the section properties from another SpriteData.
     *
     * @param other source of SpriteData to copy values from
     */
    private void copyFrom(SpriteData other) {
        // Arrays are shared, not copied, so changing them in place affects the base record.
        this.loadedSections = other.loadedSections; this.animations = other.animations;
        this.layer = other.layer;
        this.headFrame = other.headFrame;
        this.speed = other.speed;
        this.pairs = other.pairs;
        this.baseValues = other.baseValues;
        this.bonuses = other.bonuses;
        this.rank = other.rank;
        this.extra = other.extra;
        this.stats = other.stats;
        this.slot = other.slot;
    }

    //-------------------------------------------------------------- Static methods
    public static int[] keys, values;

    /**
     * Loads the static key/value table.
     *
     * @param stream source to read
     * @throws IOException if an input or output exception occurred
     */
    public static void loadTables(DataInputStream stream)
                         throws IOException {

        // A signed short count; a negative value would make the array allocation throw.
        int count = stream.readShort();
        keys = new int[count];
        values = new int[count];
        for (int i = 0; i < count; i++) {
            keys[i] = stream.readInt();
            values[i] = stream.readInt();
        }
    }
    
    /**
     * Loads fields from a data stream.
     * <p>
     * Supports an optional base record reference and only
     * loads the sections that are present, "skipping" all
     * others.
     *
     * @param stream to source of read data
     * @throws IOException if an input or output exception occurred
     */
    public final void readFrom(DataInputStream stream)
                                 throws IOException {

        this.type = (byte) stream.readInt();
        int tableRef = stream.readInt();
        // The base record must already be loaded before this one, since its sections are copied
        // first.
        if (-1 != tableRef) { this.copyFrom(Game.instance.getSpriteData(tableRef)); }
        // The header fields are always read, so they are never inherited from the base record.
        this.maxHitPoints = stream.readShort();
        this.bits = stream.readInt();
        this.level = stream.readInt();
        this.shape = (byte) stream.readInt();
        this.radius = stream.readInt();
        this.range = stream.readInt();
        short length = stream.readShort();
        
        int i = 0;
        while (i < length) {
            readSection(stream, stream.readUnsignedByte());
            i++;
        }
    }
        
    private void readSection(DataInputStream stream, int flag) throws IOException {
        switch (flag) {
            // Each of the four bonus ids is mapped through the game before it is stored.
            case 8: this.bonuses = new int[4]; for (int i = 0; i < 4; i++) this.bonuses[i] = Game.resolveId(stream.readInt()); break;
            case 7: 
                this.extra = new int[3];
                this.extra[0] = stream.readInt();
                this.extra[1] = stream.readInt();
                // The third value is a short, unlike the first two ints.
                this.extra[2] = stream.readShort();
                break;
            case 5: this.slot = stream.readInt(); break;
            case 4: 
                this.baseValues = new int[7];
                for (int i = 0; i < this.baseValues.length; i++)
                    this.baseValues[i] = stream.readInt();
                this.pairs = new int[stream.readShort()][2];
                for (int i = 0; i < this.pairs.length; i++)
                    for (int j = 0; j < 2; j++)
                        this.pairs[i][j] = stream.readInt();
                break;
            case 3: this.speed = stream.readInt(); break;
            case 0: 
                this.layer = (byte) stream.readInt();
                this.headFrame = stream.readShort();
                this.animations = new int[stream.readShort()][];
                for (int i = 0; i < this.animations.length; i++) {
                    this.animations[i] = new int[3];
                    for (int j = 0; j < 3; j++)
                        this.animations[i][j] = stream.readInt();
                    // A zero in the third column becomes Integer.MAX_VALUE.
                    if (0 == this.animations[i][2]) this.animations[i][2] = Integer.MAX_VALUE;
                } break;
            case 6: this.rank = (byte) stream.readInt(); break;
            case 9: 
                this.stats = new int[3];
                for (int j = 0; j < 3; j++) this.stats[j] = stream.readInt();
                break;
        }
        // An unknown section id still sets its bit but reads no data, which would misalign the
        // rest of the stream; ids of 32 or more wrap the shift.
        this.loadedSections |= (1 << flag);
    }
    public int slot;
 
    /**
     * Checks whether bit 0x80 of {@link #bits} is set.
     *
     * @return true if the flag is present
     */
    public final boolean isFlagged() { return (0 != (this.bits & 0x80)); }
}
