import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A timed scripted event that is loaded and saved with the game state.
 *
 * <p>Once its start time has passed the event runs its start action, and once
 * its duration has also elapsed it runs its finish action; both depend on
 * {@link #kind}. The event can also format its text template from a table of
 * field values through {@link #formattedText()}.</p>
 *
 * @see Game
 */
public final class Event
{

    /** Event identifier, stored in the game's event slots while the event runs. */
    public int id = -1;

    /** Runtime flag whose meaning depends on {@link #kind}. */
    public boolean active = false;

    /** Set once the event's start action has run successfully. */
    public boolean ready = false;

    /** Flag handed to the game when the event finishes; when clear, some kinds show a message. */
    public boolean enabled = false;

    /** Blocks {@link #canTrigger()} when set. */
    public boolean done = false;

    /** Event type identifier controlling the event's behavior and gameplay effects. */
    public byte kind = 0;

    /** Event subtype/identifier populated from the loaded data. */
    public byte subKind = 0;

    /** Index of the character the event belongs to. */
    public byte owner = 0;

    /** Time at which the event starts. */
    public long startTime = 0L;

    /** Game-time number specifying how long the event remains active after its start. */
    public long duration = 0L;

    /** Record index the event refers to; -1 when not applicable. */
    public int recordId = -1;

    /** Character index shown by field 19, and the unit the game focuses while the event runs. */
    public int focusId = -1;

    /** Text id of the event's text template; -1 when there is none. */
    public int textId = -1;

    /** Text id shown by field 11; -1 when unused. */
    public int rewardId = -1;

    /** Ability index shown by field 14; -1 when unused. */
    public byte ability = -1;

    /** Per-kind icon frame ids returned by {@link #iconFor(int)} for field 10. */
    public static final short[] kindIcons = { -1, 5388, 5417, 5407, 5384, -1 };

    /** Returns true when the event uses the trigger-enable kind. */
    static boolean isTriggerEnableKind(int kind) { return (kind == KIND_TRIGGER_ENABLE);}

    /** Returns true for event kinds 1 to 4. */
    private static boolean isActionKind(int kind) { return (kind == KIND_ITEM_REWARD || kind == KIND_QUEST_REWARD
            || kind == KIND_CUTSCENE_STATE || kind == KIND_EVENT_TRIGGER);}

    /**
     * Determines whether a prepared event can begin executing.
     *
     * @return {@code true} when the event is ready, active, of kind 1 to 4, and not done
     */
    final boolean canTrigger() { 
        // isActionKind already excludes kind 6, so the kind-6 test never changes the result.
        return (ready && active && !isTriggerEnableKind(kind) && isActionKind(kind) && !done);}
    
    /**
     * Determines whether this event entry is currently in active mode.
     *
     * <p>Trigger-enable events are always treated as inactive.</p>
     *
     * @return {@code true} if this event should be displayed as active
     */
    final boolean isActive() {
        return active && !isTriggerEnableKind(kind);
    }
    
    /**
     * Creates a new, empty event.
     */
    Event() {}
    
    //-------------------------------------------------------------- Serialization
    final void readFrom(DataInputStream dis) throws IOException {
        // The field order must match writeTo exactly; done is never saved.
        this.id = dis.readInt();
        this.active = dis.readBoolean();
        this.ready = dis.readBoolean();
        this.enabled = dis.readBoolean();
        this.kind = dis.readByte();
        this.subKind = dis.readByte();
        this.owner = dis.readByte();
        this.startTime = dis.readLong();
        this.duration = dis.readLong();
        this.recordId = dis.readInt();
        this.focusId = dis.readInt();
        this.textId = dis.readInt();
        this.rewardId = dis.readInt();
        this.ability = dis.readByte();
    }

    final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeInt(this.id);
        dos.writeBoolean(this.active);
        dos.writeBoolean(this.ready);
        dos.writeBoolean(this.enabled);
        dos.writeByte(this.kind);
        dos.writeByte(this.subKind);
        dos.writeByte(this.owner);
        dos.writeLong(this.startTime);
        dos.writeLong(this.duration);
        dos.writeInt(this.recordId);
        dos.writeInt(this.focusId);
        dos.writeInt(this.textId);
        dos.writeInt(this.rewardId);
        dos.writeByte(this.ability);
    }
    
    /**
     * Builds the formatted argument array used to expand this event's text template.
     */
    final Object[] buildFields() {
        // The template can refer to fields 0 to 19.
        Object[] fields = new Object[20];
        for (int i = 0; i < 20; i++)
            fields[i] = fieldValue(i);
        return fields;
    }
    
    /**
     * Returns the value of one template field, or null when it has none.
     */
    final Object fieldValue(int id) { 
        Game game = Game.instance;
        switch (id) {
            case 5:  if (-1 == this.recordId) return null; 
                     else return Game.getText(103 + game.getRecord(this.recordId)[2]);
            case 7:  if (-1 == this.recordId) return null; 
                     else return Game.getText(238 + game.getRecord(this.recordId)[3]);
            case 3:  return Game.makeEntry(
                  Game.monthOf(this.startTime), Game.dayOf(this.startTime), -1, -1);
            case 12: return Game.makeEntry(
                  Game.monthOf(this.startTime + this.duration), Game.dayOf(this.startTime + this.duration) - 1, -1, -1);
            case 4:  return Game.makeEntry(-1, -1, 
                    Game.hourOf(this.startTime), Game.minuteOf(this.startTime));
            case 13: return Game.makeEntry(-1 , -1, 
                    Game.hourOf(this.startTime + this.duration), Game.minuteOf(this.startTime + this.duration));
            case 6:  if (-1 == this.recordId) return null; else return game.getRecordText(this.recordId);
            // Unlike the other record fields this has no check for -1 and passes recordId through.
            case 8:  return game.getRecordIcon(this.recordId);
            case 9:  if (-1 == this.recordId) return null;
                     else return Integer.toString(game.getRecord(this.recordId)[19]);
            case 10: return Game.getText(231 + this.kind);
            case 11: if (-1 == this.rewardId) return null;
                     else return Game.getText(this.rewardId);
            case 1:  return Game.iconNames[this.subKind];
            case 2:  return game.characterNames[this.owner];
            case 18: if (-1 == this.recordId) return null; else return Game.getText(244 + game.getRecord(this.recordId)[1]);
            case 19: if (-1 == this.focusId) return null; else return game.characterNames[this.focusId];
            case 15: return Game.getText(game.ownerFlags[this.owner][1] == 1 ? 182 : 183);
            case 16: return Game.getText(game.ownerFlags[this.owner][1] == 1 ? 180 : 181);
            case 17: return Game.getText(Game.getStateFlag() == 1 ? 184 : 185);
            case 0:  return Game.defaultText();
            // Only kind 6 events have a target ability.
            case 14: if (kind == KIND_TRIGGER_ENABLE) return game.getAbilityName(this.ability);
                     else return null;
        }
        return null;
    }
    
    final short iconFor(int fieldIndex) {
        switch (fieldIndex) {
            // kind indexes the table, which ends at kind 5; later kinds have no value.
            case 10: return this.kind < Event.kindIcons.length ? Event.kindIcons[this.kind] : -1;
            default: return -1;
        }
    }
    
    /**
     * Expands the event's text template with its field values.
     *
     * @return the formatted text, or null when the event has no text template
     */
    final String formattedText() {
        if (-1 == this.textId) {
            return null;
        } else {
            String str = Game.getText(this.textId);
            return Game.formatString(str, this.buildFields());
        }
    }
    
    //-------------------------------------------------------------- Evaluation & triggering
    /**
     * Advances the event to the given time.
     *
     * <p>Once the start time has passed, the event calls {@link #apply()} until
     * it succeeds. Once ready, the method waits until the event's duration has
     * elapsed before calling {@link #finish()}.</p>
     *
     * @param now current world clock timestamp
     * @return {@code true} when the event has finished
     */
    final boolean advanceTo(long now) { 
        // Both time checks are strict, so an event needs a clock strictly past start and start
        // plus duration.
        if (now > this.startTime) {
            // apply is retried on each call until it succeeds; kind 1 succeeds only when active.
            if (!this.ready) this.ready = this.apply();
            if (this.ready) {
                if (now > this.startTime + this.duration) {
                    if (this.ready) this.finish();
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Applies the immediate effect of an event when it becomes due.
     *
     * @return {@code true} if the event action started successfully for its current kind
     */
    private boolean apply() {
        Game game = Game.instance;
        switch (this.kind) {
            // prepareQuest runs before the slot is set to this event's id.
            case KIND_QUEST_REWARD: game.prepareQuest(); game.questEvent = this.id; return true;
            case KIND_ITEM_REWARD: game.itemEvent = this.id; return true;
            case KIND_CUTSCENE_STATE: game.setBusy(true); return true;
            case KIND_TRIGGER_ENABLE:
                        // The start action raises flags 0 to 4 or 10 to 21 to 100, and finish sets
                        // the same range back to 0.
                        if (subKind == 3)
                            for (int i = 0; i <= 4; i++) Game.flagTable[i] = 100;
                        else if (subKind == 6)
                            for (int i = 10; i <= 21; i++) Game.flagTable[i] = 100;
                        return true;
            case KIND_EVENT_TRIGGER: if (this.active) {
                                game.eventSlot = this.id;
                                game.startEvent(this);
                                return true;
                                }
        }
        return false;
    }
    
    /**
     * Finalizes an active event and applies its post-effect state changes.
     *
     * <p>Clears the game's event slots, hands the event's record to the game,
     * resets flags, and shows feedback dialogs based on the event kind.</p>
     */
    protected final void finish() {
        Game game = Game.instance;
        switch (this.kind) {
            case KIND_QUEST_REWARD:
                game.startQuest(recordId, this.enabled);
                game.questEvent = 0;
                // The message shows only when not enabled and rewardId is exactly 0, not -1.
                if (!this.enabled && 0 == this.rewardId) {
                    game.showMessage(0, 217, FOLLOW_UP_TEXT_BASE + 1, -1);
                    Game.showDialog(Game.TEXT_OK, -1, 0, Integer.MAX_VALUE);
                    game.closeMenu();
                    return;
                }
                return;
            case KIND_CUTSCENE_STATE: game.setBusy(false); return;
            case KIND_ITEM_REWARD:
                game.itemEvent = 0;
                game.startItem(recordId);
                if (!this.enabled && this.active) {
                    game.showMessage(0, 216, FOLLOW_UP_TEXT_BASE, -1);
                    Game.showDialog(Game.TEXT_OK, -1, 0, Integer.MAX_VALUE);
                    game.closeMenu();
                    return;
                }
                return;
            case KIND_TRIGGER_ENABLE:
                if (subKind == 3)
                    for (int i = 0; i <= 4; i++) Game.flagTable[i] = 0;
                else if (subKind == 6)
                    for (int i = 10; i <= 21; i++) Game.flagTable[i] = 0;
                game.completeEvent(this);
                return;
            case KIND_EVENT_TRIGGER:
                // An inactive kind 1 event never took the slot, so there is nothing to release.
                if (!this.active) break;
                game.eventSlot = 0;
                game.finishEvent(this, this.enabled);
                return;
        }
    }
    
    /** Event kind that occupies the game's quest event slot while running. */
    public static final short KIND_QUEST_REWARD = 4;

    /** Event kind that keeps the game busy while running. */
    public static final short KIND_CUTSCENE_STATE = 2;

    /** Event kind that occupies the game's item event slot while running. */
    public static final short KIND_ITEM_REWARD = 3;

    /** Event kind that raises a group of flag table entries while running. */
    public static final short KIND_TRIGGER_ENABLE = 6;

    /** Base string index used when building follow-up item/quest messages. */
    private static final short FOLLOW_UP_TEXT_BASE = 198;

    /** Event kind that is started and finished through the game's event slot. */
    public static final short KIND_EVENT_TRIGGER = 1;
}
