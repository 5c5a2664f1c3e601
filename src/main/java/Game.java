/*
 * Loads the game's texts, image tables, sprite data and world tables from bundled resources, then
 * builds one level's map, units and events and runs them each frame. updateLogic moves a game
 * clock that runs 60 times faster than real time, lets each event catch up to that clock, fires
 * due entries of a fixed queue of delayed effects and updates the units, but it stops while a
 * message or the menu is open. paintWorld draws the isometric scene in five depth-sorted passes,
 * then the clock, money and any menu or message on top. Much of the state is static and reaches
 * units and events through the single instance. The clock, events, values and the player's place
 * are saved to, and read back from, the first record of the record store named save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: starts, loads and joins the parts (fonts, texts, image sheets, the level, its
 * units and events), runs them every frame, draws the world screen with its HUD, messages and
 * menu, and saves the game state.
 */
public class Game extends GameScreen {
	/**
	 * Set by the constructor; static methods such as runEffect and canReach reach instance state
	 * through it.
	 */
	public static Game instance;

	// 0 loading, 1 running, 2 just resumed
	static int state;
	// 2 when the whole scene must be redrawn
	static int redrawMode;
	/**
	 * While 0, shouldDraw returns false; openScreen sets it.
	 */
	static int screen;
	/**
	 * Loading percent, drawn as a bar 2 * progress pixels wide, so 100 fills the 200-pixel
	 * outline.
	 */
	static int progress;

	// --- texts and names ---
	static String[] texts;
	/**
	 * Eight texts from ICON_BASE; getRecordIcon picks one by column 4 of a record.
	 */
	static String[] iconNames;
	static String[] rankIcons;
	/**
	 * Indexed by column 1 of a slotData row, which is the same index that picks a row of
	 * talkLines.
	 */
	String[] characterNames;
	int[][] ownerFlags;
	/**
	 * One row per record id: column 0 is its text id, column 1 the values index that startItem
	 * raises, column 4 its icon name index and column 19 the money that startQuest adds.
	 */
	int[][] records;
	/**
	 * One row per sprite slot: column 0 is the type that findSlot matches, column 1 a character
	 * index, and column 3 is nonzero while the slot is taken.
	 */
	int[][] slotData;
	/**
	 * Per character, the text ids of its talk lines, which are shown one at a time.
	 */
	int[][] talkLines;

	// --- world ---
	static Vector units = new Vector();
	/**
	 * First unit of type 60 after loading, or null when there is none.
	 */
	static Unit meter;
	/**
	 * The loop in loadUnits overwrites this for each unit with flag 2, so the last such unit wins.
	 */
	static Unit player;
	/**
	 * Cell size in world units; gridX and gridY map a cell to its centre, so cell 3 gives 3 * 16 +
	 * 8 = 56.
	 */
	static int gridWidth = 16;
	static int gridHeight = 16;
	static short[][][] defaultSpriteSets;
	/**
	 * While true, only the player's unit is updated.
	 */
	static boolean frozen;
	/**
	 * Indexed by sprite id; getSpriteData gives null for an id outside the array.
	 */
	static SpriteData[] spriteData;
	TileMap map;
	/**
	 * Offset from world pixels to the screen, chosen so that the player is drawn at (120, 153).
	 */
	static int cameraX, cameraY;

	// effect queue: delay, target, key, value, extra
	static int[][] effects = new int[64][5];
	/**
	 * Entries 0 to effectCount - 1 are live; queueEffect drops new ones once all 64 rows are full.
	 */
	static int effectCount;

	// depth-ordered draws of one render pass: id, x, y, depth
	static int[][] drawQueue = new int[1024][4];
	static int drawCount;

	// --- activities ---
	static long animTimer;
	static boolean canHeal, canCast, canSummon;
	static int selectedRank = -1;
	/**
	 * Index 0 is money; index 1 is what payActivity takes as energy. loadGame replaces the whole
	 * array with the saved one.
	 */
	static int[] values = new int[8];
	static final int MONEY = 0;
	/**
	 * Only updateClock sets this, and it does so on each change of game hour.
	 */
	boolean miniGamesOpen = true;
	int focusIndex = -1;
	boolean hasModifier;
	/**
	 * Same array object as flagTable, so a write through either one shows in the other.
	 */
	int[] modifiers = flagTable;
	int selectedIndex = -1;
	/**
	 * Set by effect 46, or -1 when the target's flags give no route.
	 */
	int activeRoute = -1;
	/**
	 * Game clock at the last use of each rank; cooldownOf measures from it.
	 */
	long[] rankUsed = new long[16];
	Unit attached;
	/**
	 * Index of the next talk line; once it passes the character's line count, tickUnit ends the
	 * talk.
	 */
	int talkLine;
	boolean busy;

	// --- clock and events ---
	static long clock;
	/**
	 * Derived from clock by updateClock, not counted separately.
	 */
	static int hour, minute;
	/**
	 * Entry 0 nonzero means hasBonus, and entry 10 sets hasModifier on each frame.
	 */
	static int[] flagTable = new int[22];
	// status icon num 0..4 is paired with these game actions
	static final int[] iconActions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
	/**
	 * Shrinks as events finish, and loadGame replaces it with the saved list.
	 */
	Event[] events;
	int eventSlot;
	int questEvent;
	int itemEvent;

	// --- messages and menu ---
	static Vector messageLines;
	/**
	 * Options under the current message; when not null, UP and DOWN move the cursor over them.
	 */
	static String[] choices;
	/**
	 * -1 when no message is shown; cancelMessage closes only a message of a matching kind.
	 */
	static int messageKind = -1;
	/**
	 * Shared by the menu and the message choices; each opening resets it to 0.
	 */
	static int cursor;
	static boolean menuOpen;
	static boolean eventListOpen;
	/**
	 * Composed by showMessage and shown by showDialog.
	 */
	String pendingMessage;

	static final int TEXT_MENU = 1, TEXT_BACK = 2, TEXT_OK = 5, TEXT_LOADING = 6;
	static final int TEXT_SOUND_ON = 7, TEXT_SOUND_OFF = 8, TEXT_EVENTS = 9, TEXT_QUIT = 10;
	static final int TEXT_MONEY = 11, TEXT_WON = 12, TEXT_LOST = 13, TEXT_NO_EVENTS = 14;
	/**
	 * Bases of text ranges: a notice, kind, route, character, icon, rank or ability number is
	 * added to one of these to pick its text.
	 */
	static final int NOTICE_BASE = 20, POST_BASE = 60, ROUTE_BASE = 80, CHARACTER_BASE = 90;
	static final int ICON_BASE = 120, RANK_BASE = 130, ABILITY_BASE = 150, DEFAULT_TEXT = 160;
	static final int WORLD_TRACK = 1;
	static final long DAY = 86400000L;

	/**
	 * The latest Game built becomes instance.
	 */
	Game(MIDlet midlet) {
		super(midlet);
		instance = this;
	}

	/**
	 * Texts are read first because names reads them. texts.bin holds a short count and then that
	 * many UTF strings. Sprites.bin starts with shared tables, which SpriteData.loadTables reads
	 * before any SpriteData reads its own entry. World.bin holds four int-array tables in a fixed
	 * order.
	 */
	void initGame() throws Exception {
		super.initGame();
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/texts.bin"));
		texts = new String[stream.readShort()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = stream.readUTF();
		}
		stream.close();
		iconNames = names(ICON_BASE, 8);
		rankIcons = names(RANK_BASE, 16);
		characterNames = names(CHARACTER_BASE, 8);
		loadImageTables(getClass().getResourceAsStream("/Frames.bin"));
		loadPalettes();
		loadHumanClips();
		loadClips(new DataInputStream(getClass().getResourceAsStream("/Clips.bin")));
		stream = new DataInputStream(getClass().getResourceAsStream("/Sprites.bin"));
		SpriteData.loadTables(stream);
		spriteData = new SpriteData[stream.readShort()];
		for (int i = 0; i < spriteData.length; i++) {
			spriteData[i] = new SpriteData();
			spriteData[i].readFrom(stream);
		}
		stream.close();
		stream = new DataInputStream(getClass().getResourceAsStream("/World.bin"));
		records = readIntArrays(stream);
		slotData = readIntArrays(stream);
		ownerFlags = readIntArrays(stream);
		talkLines = readIntArrays(stream);
		stream.close();
		MusicPlayer.loadTracks();
	}

	/**
	 * Ids past the text table give empty strings, through getText.
	 */
	static String[] names(int base, int count) {
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = getText(base + i);
		}
		return names;
	}

	/**
	 * An id outside the table gives an empty string rather than an exception.
	 */
	static String getText(int id) {
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	/**
	 * state stays 0 until the end, so drawScene shows the progress bar and updateLogic does
	 * nothing while loading. Units load before events, and loadGame comes after both, because it
	 * moves the player and replaces the events with saved ones. updateClock(0) then derives hour
	 * and minute from whichever clock won.
	 */
	void openScreen(int id, int[] args) throws Exception {
		screen = id;
		state = 0;
		setSoftKeys("", null, -1, -1);
		map = new TileMap();
		map.loadLevel(0);
		// the player's part sheet and the HUD sheets
		int[] sheets = {1, 12, 21, 22, 32};
		for (int i = 0; i < sheets.length; i++) {
			loadType(sheets[i]);
		}
		preloadImages(true, 0, 60);
		map.activateTypes();
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/Parts.bin"));
		int[][] parts = readIntArrays(stream);
		stream.close();
		Vector frameSets = new Vector();
		for (int i = 0; i < parts.length; i++) {
			frameSets.addElement(parts[i]);
		}
		// Each row of Parts.bin becomes one frame set for the generated frames.
		buildGeneratedFrames(new PixelGraphics(64, 64), 56, frameSets, 60, 100);
		defaultSpriteSets = humanClips[0];
		loadUnits();
		stream = new DataInputStream(getClass().getResourceAsStream("/Events.bin"));
		loadEvents(stream);
		stream.close();
		// 08:00 of day 1, the start of a new game; a saved clock overwrites it in loadGame.
		clock = 8 * 3600000L;
		loadGame();
		updateClock(0);
		setSoftKeysByIndex(TEXT_MENU, -1);
		redrawMode = 2;
		state = 1;
	}

	/**
	 * Units.bin holds a short count, and for each unit a sprite id, a cell x and y as shorts, a
	 * facing and flags as ints, a flag for an area box, and then the path. Flags are ORed onto
	 * those the unit already has. Each unit is placed at its cell centre at height 0.
	 */
	void loadUnits() throws Exception {
		units.removeAllElements();
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/Units.bin"));
		int count = stream.readShort();
		for (int i = 0; i < count; i++) {
			Unit unit = new Unit(getSpriteData(stream.readShort()), i);
			int x = stream.readShort();
			int y = stream.readShort();
			unit.snapTo(new int[]{gridX(x, y), gridY(x, y), 0});
			unit.setFacing(stream.readInt());
			unit.flags |= stream.readInt();
			if (stream.readBoolean()) {
				unit.readAreaBox(stream);
			}
			unit.readPath(stream);
			// a unit that is not patrolling walks the path it was given
			if (null != unit.waypoints && 0 == unit.movementMode) {
				unit.pathSpeed = unit.type.speed;
				unit.movementMode = 1;
			}
			units.addElement(unit);
			if (unit.hasFlag(2)) {
				player = unit;
			}
		}
		stream.close();
		meter = findUnit(60);
	}

	/**
	 * Replaces the whole events array; it reads both Events.bin and the event part of a save.
	 */
	void loadEvents(DataInputStream stream) throws Exception {
		events = new Event[stream.readShort()];
		for (int i = 0; i < events.length; i++) {
			events[i] = new Event();
			events[i].readFrom(stream);
		}
	}

	// --- frame loop ---

	protected void updateLogic(int delta) {
		// After a resume, one full redraw is forced.
		if (state == 2) {
			state = 1;
			redrawMode = 2;
		}
		// the world's track plays whenever no other is playing or asked for
		if (null == MusicPlayer.player && MusicPlayer.pendingTrack < 0) {
			MusicPlayer.setPendingTrack(WORLD_TRACK);
		}
		// The music check runs before this return, so the world's track still starts while a
		// message or the menu holds the clock and the units.
		if (state != 1 || null != messageLines || menuOpen) {
			return;
		}
		updateClock(delta);
		for (int i = 0; i < events.length; i++) {
			// a finished event is dropped, so that it finishes once
			if (events[i].advanceTo(clock)) {
				// Builds an array one shorter without entry i, and i-- makes the loop check the
				// entry that moved into slot i. With three events where event 1 finishes, left
				// holds old 0 and 2, and i goes back to 1 to check old 2.
				Event[] left = new Event[events.length - 1];
				System.arraycopy(events, 0, left, 0, i);
				System.arraycopy(events, i + 1, left, i, left.length - i);
				events = left;
				i--;
			}
		}
		animTimer -= scaleTime(delta);
		runEffects(delta);
		hasModifier = 0 != flagTable[10];
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit) units.elementAt(i);
			// With frozen set, only the player moves.
			if (!frozen || unit == player) {
				unit.update(delta);
			}
		}
	}

	// paces the loop to a frame every 40 ms, so that moves of speed * dt / 1000 don't round to 0
	protected void updateScene() {
		// Time left of the 40 ms frame since currentTime: a frame begun at 1000 with now at 1025
		// sleeps 15 ms, and a frame already past 40 ms does not sleep.
		long wait = currentTime + 40L - nowMillis();
		if (wait > 0L) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException ignored) {}
		}
	}

	/**
	 * A 40 ms frame adds 2400 game ms. From 08:59:59, that gives 09:00:01.4, so hour becomes 9,
	 * differs from 8, and the mini-games reopen.
	 */
	void updateClock(int delta) {
		int lastHour = hour;
		clock += scaleTime(delta);
		hour = hourOf(clock);
		minute = minuteOf(clock);
		// the mini-games open again every game hour
		if (hour != lastHour) {
			miniGamesOpen = true;
		}
	}

	/**
	 * False only while loading.
	 */
	static boolean hasClock() {
		return state != 0;
	}

	// game time runs 60 times faster than real time: a real second is a game minute
	static long scaleTime(long real) {
		return real * 60L;
	}

	/**
	 * Inverse of scaleTime: one game hour, 3600000 ms, costs 60000 real ms.
	 */
	static long costOf(long gameTime) {
		return gameTime / 60L;
	}

	// months of 30 days, counted from 1
	static int monthOf(long time) {
		// For 31 days and 9 hours, 31 / 30 = 1, so the month is 2; in dayOf, 31 % 30 = 1, so the
		// day is 2.
		return (int) (time / DAY / 30L % 12L) + 1;
	}

	static int dayOf(long time) {
		return (int) (time / DAY % 30L) + 1;
	}

	static int hourOf(long time) {
		// The remainder within the day in whole hours, so 9:05 gives 9.
		return (int) (time % DAY / 3600000L);
	}

	static int minuteOf(long time) {
		return (int) (time % 3600000L / 60000L);
	}

	/**
	 * A -1 in either field of a pair leaves that pair out. The day comes before the month, and
	 * hours and minutes take two digits each, so (2, 2, 9, 5) gives "2/2 09:05".
	 */
	static String makeEntry(int month, int day, int hours, int minutes) {
		StringBuffer entry = new StringBuffer();
		if (-1 != month && -1 != day) {
			entry.append(day).append('/').append(month);
		}
		if (-1 != hours && -1 != minutes) {
			if (entry.length() > 0) {
				entry.append(' ');
			}
			entry.append(hours / 10).append(hours % 10).append(':').append(minutes / 10).append(minutes % 10);
		}
		return entry.toString();
	}

	// --- effect queue ---

	static void queueEffect(int delay, int target, int key, int value, int extra) {
		if (effectCount == effects.length) {
			return;
		}
		int[] effect = effects[effectCount++];
		effect[0] = delay;
		effect[1] = target;
		effect[2] = key;
		effect[3] = value;
		effect[4] = extra;
	}

	/**
	 * With no delay, it runs on the next runEffects.
	 */
	void queueAction(int target, int key, int value, int extra) {
		queueEffect(0, target, key, value, extra);
	}

	/**
	 * Target -1 sends the key to runEffect's own switch; when delayed, value doubles as the delay
	 * in ms.
	 */
	void queueOrder(int key, boolean delayed, int extra, int[] position, int value) {
		queueEffect(delayed ? value : 0, -1, key, value, extra);
	}

	/**
	 * Column 3 is what isTaken and canReach read.
	 */
	void queueUnitOrder(int slot, boolean taken, int extra, Unit unit) {
		slotData[slot][3] = taken ? 1 : 0;
	}

	/**
	 * A due entry's row is swapped with the last live row, so rows are never lost; i-- rechecks
	 * the row that moved in, and queue order is not kept. The arguments are read before runEffect
	 * is called, so an effect queued from inside it may reuse that row. It also lands inside this
	 * pass and has this same delta subtracted.
	 */
	static void runEffects(int delta) {
		for (int i = 0; i < effectCount; i++) {
			effects[i][0] -= delta;
			if (effects[i][0] <= 0) {
				int[] effect = effects[i];
				effects[i] = effects[--effectCount];
				effects[effectCount] = effect;
				i--;
				runEffect(effect[1], effect[2], effect[3], effect[4]);
			}
		}
	}

	/**
	 * A target other than -1 forwards the key to the unit with that typeIndex, and nothing happens
	 * if there is none. Otherwise key 0 removes the unit at index value, and 82 and 84 show won
	 * when value is 1 and lost otherwise. 86 shows only won.
	 */
	static void runEffect(int target, int key, int value, int extra) {
		if (-1 != target) {
			Unit unit = unitAt(target);
			if (null != unit) {
				unit.handleCommand(key, value, extra);
			}
			return;
		}
		switch (key) {
			case 0:
				units.removeElement(unitAt(value));
				redrawMode = 2;
				return;
			case 46:
				// marks the route of the player's target and ends the activity
				instance.activeRoute = ((player.interactTarget.flags & 0xff00) >> 8) - 1;
				player.phase = 1000;
				return;
			case 82:
			case 84:
			case 86:
				if (1 == value || 86 != key) {
					instance.showText(1, getText(1 == value ? TEXT_WON : TEXT_LOST), null);
				}
				return;
		}
	}

	static Unit unitAt(int index) {
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit) units.elementAt(i);
			if (unit.typeIndex == index) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * The huge delta makes every delay up to Integer.MAX_VALUE / 2 due at once, including effects
	 * queued while the pass runs.
	 */
	void finishAll() {
		runEffects(Integer.MAX_VALUE / 2);
	}

	// --- world queries ---

	static void loadType(int sheet) {
		retainImage(sheet);
	}

	static void activateType(int sheet) {
		// Paths ending in bmp load as a sprite; anything else loads as an image.
		if (imagePaths[sheet].endsWith("bmp")) {
			getSprite(sheet);
		} else {
			getImage(sheet);
		}
	}

	SpriteData getSpriteData(int id) {
		return id >= 0 && id < spriteData.length ? spriteData[id] : null;
	}

	static int resolveId(int id) {
		return id;
	}

	static Unit findUnit(int type) {
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit) units.elementAt(i);
			if (unit.type.type == type) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * A talk with the unit that died ends, and the whole scene redraws.
	 */
	static void unitDied(Unit unit) {
		if (instance.attached == unit) {
			instance.clearSelection();
		}
		redrawMode = 2;
	}

	/**
	 * The map blocks only when both collision pass 0 and pass 1 report a hit at the point. After
	 * that, the first unit in list order wins, other than self or one of skipType, whose range
	 * takes in the point. It returns the map, that unit or null.
	 */
	static Object findObstacle(int x, int y, int radius, boolean checkMap, boolean checkUnits, Unit self, int skipType, int pass) {
		TileMap map = instance.map;
		if (checkMap) {
			TileMap.collisionPass = 0;
			if (map.queryCollision(x, y, radius)) {
				TileMap.collisionPass = 1;
				if (map.queryCollision(x, y, radius)) {
					return map;
				}
			}
		}
		if (checkUnits) {
			for (int i = 0; i < units.size(); i++) {
				Unit unit = (Unit) units.elementAt(i);
				if (unit != self && unit.type.type != skipType && unit.isInRange(x, y, radius)) {
					return unit;
				}
			}
		}
		return null;
	}

	static int gridX(int x, int y) {
		return x * gridWidth + gridWidth / 2;
	}

	static int gridY(int x, int y) {
		return y * gridHeight + gridHeight / 2;
	}

	// isometric projection of a world vector to map pixels
	static int screenX(int[] v) {
		// Integer division: world (56, 24, 0) gives x 40 and y (24 - 56) / 4 = -8, and each unit
		// of height lifts the point one pixel.
		return (v[0] + v[1]) / 2;
	}

	static int screenY(int[] v) {
		return (v[1] - v[0]) / 4 - v[2];
	}

	// --- drawing ---

	static void drawFrame(GraphicsBase g, int id, int x, int y, int depth) {
		// A full queue is drawn first, so a pass can queue more than 1024 frames.
		if (drawCount == drawQueue.length) {
			flushFrames(g);
		}
		int[] entry = drawQueue[drawCount++];
		entry[0] = id;
		entry[1] = x;
		entry[2] = y;
		entry[3] = depth;
	}

	/**
	 * Stable, ascending by depth: depths 5, 2, 5 come out 2, 5, 5 with the first 5 still ahead.
	 * Rows move as references, so spare rows stay for reuse, and the four-argument drawFrame then
	 * gets them in that order.
	 */
	static void flushFrames(GraphicsBase g) {
		// insertion sort keeps the order of equal depths
		for (int i = 1; i < drawCount; i++) {
			int[] entry = drawQueue[i];
			int j = i - 1;
			while (j >= 0 && drawQueue[j][3] > entry[3]) {
				drawQueue[j + 1] = drawQueue[j];
				j--;
			}
			drawQueue[j + 1] = entry;
		}
		for (int i = 0; i < drawCount; i++) {
			drawFrame(g, drawQueue[i][0], drawQueue[i][1], drawQueue[i][2]);
		}
		drawCount = 0;
	}

	static void drawStatusIcon(GraphicsBase g, int x, int y, int num, int variant) {
		// Sheet 22 in the high bits and three variants per icon: num 2, variant 1 gives 22 << 8 |
		// 7 = 5639.
		drawFrame(g, 22 << 8 | num * 3 + variant, x, y);
	}

	// the panel is drawn at screen coordinates: the camera's translate is undone meanwhile
	static void openPanel(GraphicsBase g) {
		g.translate(cameraX, cameraY);
	}

	static void closePanel(GraphicsBase g) {
		g.translate(-cameraX, -cameraY);
	}

	static boolean blinkOn() {
		// Alternates every 250 ms of currentTime.
		return currentTime / 250L % 2L == 0L;
	}

	public boolean shouldDraw(GraphicsBase painter) {
		return 0 != screen;
	}

	public void drawScene(GraphicsBase g, String leftLabel, String rightLabel, boolean leftActive, boolean rightActive) {
		// The 240 by 307 area is cleared on a full redraw and on every frame that is not running,
		// and redrawMode returns to 0 afterwards.
		if (0 != redrawMode || 1 != state) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 307);
			redrawMode = 0;
		}
		if (0 == state) {
			drawText(g, getText(TEXT_LOADING), 0, 120, 140, Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
			g.setColor(0xffffff);
			g.drawRect(20, 160, 200, 10);
			g.fillRect(20, 160, 2 * progress, 10);
		} else {
			paintWorld(g);
		}
		if (null != leftLabel) {
			// A soft-key label shows yellow while active and white otherwise.
			drawText(g, leftLabel, 0, 2, 305, Graphics.BOTTOM | Graphics.LEFT, leftActive ? 0xffff00 : 0xffffff);
		}
		if (null != rightLabel) {
			drawText(g, rightLabel, 0, 238, 305, Graphics.BOTTOM | Graphics.RIGHT, rightActive ? 0xffff00 : 0xffffff);
		}
	}

	// during a talk: the character's name over its head
	void drawTalkName(GraphicsBase g) {
		if (null != attached) {
			// 40 pixels above the unit's projected position.
			drawText(g, characterNames[slotData[attached.spriteSlot][1]], 3, screenX(attached.position), screenY(attached.position) - 40, Graphics.HCENTER | Graphics.VCENTER, 0xffff00);
		}
	}

	void paintWorld(GraphicsBase g) {
		// Puts the player at (120, 153) on screen.
		cameraX = screenX(player.position) - 120;
		cameraY = screenY(player.position) - 153;
		g.translate(-cameraX, -cameraY);
		// Each pass draws its map layer and its unit frames, then flushes, so depth sorting works
		// only within a pass, and a later pass covers an earlier one.
		for (int pass = 0; pass < 5; pass++) {
			map.paintLayer(g, (byte) pass);
			for (int i = 0; i < units.size(); i++) {
				((Unit) units.elementAt(i)).render(g, (byte) pass);
			}
			flushFrames(g);
		}
		// The camera translate is undone, so the HUD below uses screen coordinates.
		g.translate(cameraX, cameraY);
		drawText(g, makeEntry(monthOf(clock), dayOf(clock), hour, minute), 3, 238, 2, Graphics.TOP | Graphics.RIGHT, 0xffffff);
		drawText(g, formatString(getText(TEXT_MONEY), new Object[]{new Integer(values[MONEY])}), 3, 2, 2, Graphics.TOP | Graphics.LEFT, 0xffffff);
		// The menu hides any message, since only one of the two is drawn.
		if (menuOpen) {
			drawList(g, menuItems(), eventListOpen ? eventIcons() : null);
		} else if (null != messageLines) {
			fillBox(g, 0xffffff, 0x203060, 8, 180, 224, 100);
			drawLines(g, messageLines, 0, 120, 186, Graphics.TOP | Graphics.HCENTER, 0xffffff);
			if (null != choices) {
				drawList(g, choices, null);
			}
		}
	}

	static void drawList(GraphicsBase g, String[] items, short[] icons) {
		// Rows are 14 pixels apart plus 8 of padding, so three items give a box 50 pixels high. An
		// icon of -1, or a row past the icon array, gets no icon, and the cursor row is yellow.
		fillBox(g, 0xffffff, 0x202020, 20, 40, 200, items.length * 14 + 8);
		for (int i = 0; i < items.length; i++) {
			if (null != icons && i < icons.length && -1 != icons[i]) {
				drawFrame(g, icons[i], 30, 51 + i * 14);
			}
			drawText(g, items[i], 3, 40, 45 + i * 14, Graphics.TOP | Graphics.LEFT, i == cursor ? 0xffff00 : 0xffffff);
		}
	}

	void onPreloadProgress(int percent) {
		progress = percent;
		requestRepaint();
	}

	// --- keys, messages and menu ---

	public void onKeyPress(int key) {
		int action = 0;
		try {
			action = getGameAction(key);
		} catch (Exception ignored) {}
		String[] items = menuOpen ? menuItems() : choices;
		if (menuOpen || null != messageLines) {
			// a key that a message or the menu takes is not seen by the world
			removeKey(pressedKeys, key);
		}
		if (null != items && (Canvas.UP == action || Canvas.DOWN == action)) {
			cursor = (cursor + (Canvas.UP == action ? items.length - 1 : 1)) % items.length;
		} else if (menuOpen) {
			if (-7 == key) {
				closeMenu();
			} else if (-6 == key || Canvas.FIRE == action) {
				chooseMenu(cursor);
			}
		} else if (null != messageLines) {
			if (-6 == key || -7 == key || Canvas.FIRE == action) {
				closeMessage(-7 != key);
			}
		} else if (-6 == key && 1 == state) {
			menuOpen = true;
			cursor = 0;
			pushSoftKeys(TEXT_OK, TEXT_BACK);
		}
	}

	/**
	 * The sound item names the action to take, not the current setting. Events that can trigger
	 * get "> ", active ones "* ". An empty list still gives one no-events line, which any choice
	 * closes.
	 */
	String[] menuItems() {
		if (!eventListOpen) {
			return new String[]{getText(isSoundEnabled() ? TEXT_SOUND_OFF : TEXT_SOUND_ON), getText(TEXT_EVENTS), getText(TEXT_QUIT)};
		}
		Vector list = listedEvents();
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			Event event = (Event) list.elementAt(i);
			items[i] = (event.canTrigger() ? "> " : event.isActive() ? "* " : "") + event.formattedText();
		}
		return items.length == 0 ? new String[]{getText(TEXT_NO_EVENTS)} : items;
	}

	Vector listedEvents() {
		Vector list = new Vector();
		for (int i = 0; i < events.length; i++) {
			// Only events whose kind has an icon and that have a text are listed; eventIcons
			// relies on the same filter to stay parallel.
			if (events[i].kind < Event.kindIcons.length && -1 != events[i].textId) {
				list.addElement(events[i]);
			}
		}
		return list;
	}

	short[] eventIcons() {
		Vector list = listedEvents();
		short[] icons = new short[list.size()];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = ((Event) list.elementAt(i)).iconFor(10);
		}
		return icons;
	}

	/**
	 * In the event list, any item closes the menu. In the main menu, 0 toggles sound, 1 opens the
	 * events, and anything else quits.
	 */
	void chooseMenu(int item) {
		if (eventListOpen) {
			closeMenu();
		} else if (0 == item) {
			toggleSound();
		} else if (1 == item) {
			eventListOpen = true;
			cursor = 0;
		} else {
			quit();
		}
	}

	void closeMenu() {
		// The guard keeps soft-key pops matched to the push made when the menu opened.
		if (menuOpen) {
			menuOpen = false;
			eventListOpen = false;
			popSoftKeys();
		}
	}

	// a rank sign was used: its rank cools down from now
	void closeEvents() {
		if (-1 != selectedRank) {
			// Ranks of 16 and up share the last entry.
			rankUsed[Math.min(selectedRank, rankUsed.length - 1)] = clock;
		}
		closeMenu();
	}

	void showText(int kind, String text, String[] options) {
		// Closing first keeps one soft-key push per visible message. The right soft key is offered
		// only when there are options.
		closeMessage(false);
		messageKind = kind;
		messageLines = wrapText(text, 0, 216);
		choices = options;
		cursor = 0;
		pushSoftKeys(TEXT_OK, null == options ? -1 : TEXT_BACK);
	}

	void closeMessage(boolean accept) {
		if (null == messageLines) {
			return;
		}
		// Only an accepted message with choices changes selectedIndex; dismissing it leaves the
		// old value.
		if (null != choices && accept) {
			selectedIndex = cursor;
		}
		messageLines = null;
		choices = null;
		messageKind = -1;
		popSoftKeys();
	}

	static boolean isChannelBusy() {
		return null != messageLines;
	}

	void postEvent(int kind, Object[] args) {
		// Kind 1 shows notice args[0]; kind 18 offers one route text for each pair of the target's
		// type; any other kind formats its text with args.
		if (1 == kind) {
			showText(kind, getText(NOTICE_BASE + ((Integer) args[0]).intValue()), null);
		} else if (18 == kind) {
			String[] routes = new String[((Unit) args[0]).interactTarget.type.pairs.length];
			for (int i = 0; i < routes.length; i++) {
				routes[i] = getText(ROUTE_BASE + i);
			}
			showText(kind, getText(POST_BASE + kind), routes);
		} else {
			showText(kind, formatString(getText(POST_BASE + kind), args), null);
		}
	}

	void cancelMessage(int kind) {
		if (kind == messageKind) {
			closeMessage(false);
		}
	}

	int[] buildRoute(int first) {
		// Reset so that a later choice is the only thing to set it. With 3 pairs and first 1, the
		// route is {1, 2}.
		selectedIndex = -1;
		int[] route = new int[player.interactTarget.type.pairs.length - first];
		for (int i = 0; i < route.length; i++) {
			route[i] = first + i;
		}
		return route;
	}

	void showMessage(int kind, int titleId, int textId, int iconId) {
		pendingMessage = getText(titleId) + "\n" + getText(textId);
	}

	static void showDialog(int leftLabel, int rightLabel, int kind, int duration) {
		instance.showText(kind, instance.pendingMessage, null);
	}

	// --- activities ---

	boolean hasOpenTurn() {
		return !busy;
	}

	void setBusy(boolean value) {
		busy = value;
	}

	boolean isTaken(int slot) {
		// Slot -1 counts as never taken.
		return -1 != slot && 0 != slotData[slot][3];
	}

	int findSlot(int type) {
		for (int i = 0; i < slotData.length; i++) {
			if (slotData[i][0] == type) {
				return i;
			}
		}
		return -1;
	}

	// the game time a transform takes, or -1 when the target's slot is taken
	int transformTime(Unit target) {
		return isTaken(target.spriteSlot) ? -1 : target.type.baseValues[5];
	}

	boolean hasItem(int item) {
		return values[item] > 0;
	}

	static boolean canReach(Unit unit) {
		return !instance.isTaken(unit.spriteSlot);
	}

	void resetTarget() {
		focusIndex = -1;
	}

	void stopHarvest() {
		animTimer = 0;
	}

	static boolean isAnimDone() {
		return animTimer <= 0;
	}

	// one activity: false when it can't be paid, else pays it, applies its gain and starts its
	// game time
	boolean payActivity(int item, int change, int gain, int energy, int cost, int duration, int effect) {
		// Money must cover cost, values[1] must cover energy, and the item must not go below 0;
		// failing any one of these shows notice 25 and changes nothing. With money 100, gain 10
		// and cost 30, money ends at 80.
		if (!hasResource(cost) || values[1] < energy || values[item] + change < 0) {
			postEvent(1, new Object[]{new Integer(25), new Integer(0)});
			return false;
		}
		values[MONEY] += gain - cost;
		values[1] -= energy;
		values[item] += change;
		animTimer = duration;
		updateSkills();
		return true;
	}

	static void updateSkills() {
		canHeal = values[4] > 0;
		canCast = values[5] > 0;
		canSummon = values[6] > 0;
	}

	static boolean hasResource(int amount) {
		return values[MONEY] >= amount;
	}

	static boolean hasBonus() {
		return 0 != flagTable[0];
	}

	static int modifierOf(int value) {
		return value > 0 ? 3 : 0;
	}

	int currentIndex() {
		// Runs from 10 at midnight to 21 at 23:00, so 15:00 gives 17.
		return 10 + hour / 2;
	}

	void commitChanges() {
		saveGame();
	}

	void notifyState(byte value) {
		redrawMode = 2;
	}

	void attachUnit(Unit unit) {
		attached = unit;
		talkLine = 0;
	}

	void refreshView() {
		redrawMode = 2;
	}

	void beginSelect() {
		selectedIndex = -1;
	}

	void clearSelection() {
		attached = null;
		talkLine = 0;
	}

	// FIRE starts a talk; it ends after the character's last line
	int tickUnit(Unit unit) {
		if (attached != unit) {
			return isGameActionPressed(Canvas.FIRE) ? 1 : 0;
		}
		// A talk starts with 1 when FIRE is held next to a unit not yet attached. It ends with
		// 1000 once talkLine is past the last line and no message is open.
		return talkLine > linesOf(unit).length && !isChannelBusy() ? 1000 : 0;
	}

	void processPending() {
		if (null != attached && !isChannelBusy() && talkLine <= linesOf(attached).length) {
			if (talkLine < linesOf(attached).length) {
				showText(-1, getText(linesOf(attached)[talkLine]), null);
			}
			talkLine++;
		}
	}

	// the text ids of the lines of a unit's character
	int[] linesOf(Unit unit) {
		return talkLines[slotData[unit.spriteSlot][1]];
	}

	long cooldownOf(byte rank) {
		// A rank never used has a stamp of 0, so the result is the whole clock.
		return clock - rankUsed[rank];
	}

	boolean hasPendingEvent() {
		for (int i = 0; i < events.length; i++) {
			// Active but not yet ready.
			if (!events[i].ready && events[i].active) {
				return true;
			}
		}
		return false;
	}

	// --- events ---

	Event getEvent(int id) {
		// Id 0 never matches, so it gives null.
		for (int i = 0; id != 0 && i < events.length; i++) {
			if (events[i].id == id) {
				return events[i];
			}
		}
		return null;
	}

	int[] getRecord(int id) {
		return records[id];
	}

	String getRecordText(int id) {
		return getText(records[id][0]);
	}

	String getRecordIcon(int id) {
		// -1 means no record and gives null.
		return -1 == id ? null : iconNames[records[id][4]];
	}

	String getAbilityName(byte ability) {
		return getText(ABILITY_BASE + ability);
	}

	static int getStateFlag() {
		return isSoundEnabled() ? 1 : 0;
	}

	static String defaultText() {
		return getText(DEFAULT_TEXT);
	}

	void prepareQuest() {
		focusIndex = -1;
	}

	void startQuest(int record, boolean enabled) {
		// Only an enabled quest pays the record's column 19.
		if (enabled) {
			values[MONEY] += records[record][19];
		}
	}

	void startItem(int record) {
		// Adds one to the values entry named by column 1, then refreshes the skills that depend on
		// values.
		values[records[record][1]]++;
		updateSkills();
	}

	void startEvent(Event event) {
		focusIndex = event.focusId;
		String text = event.formattedText();
		if (null != text) {
			showText(-1, text, null);
		}
	}

	void finishEvent(Event event, boolean enabled) {
		// A finish that is not enabled shows texts 198 and 199 as one message.
		focusIndex = -1;
		if (!enabled) {
			showMessage(0, 198, 199, -1);
			showDialog(TEXT_OK, -1, 0, Integer.MAX_VALUE);
		}
	}

	void completeEvent(Event event) {
		event.done = true;
	}

	// --- saved game ---

	public static void quit() {
		if (null != instance) {
			// Saves before GameScreen.quit runs.
			instance.saveGame();
		}
		GameScreen.quit();
	}

	/**
	 * Layout: the clock as a long, the event count as a short and each event, values, the player's
	 * position, then facing as an int; loadGame reads them in this order. The first save adds the
	 * record, which a new store numbers 1, and later saves overwrite record 1. Any exception is
	 * swallowed.
	 */
	void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(clock);
			out.writeShort(events.length);
			for (int i = 0; i < events.length; i++) {
				events[i].writeTo(out);
			}
			writeIntArray(out, values);
			writeIntArray(out, player.position);
			out.writeInt(player.facing);
			RecordStore store = RecordStore.openRecordStore("save", true);
			byte[] data = bytes.toByteArray();
			if (0 == store.getNumRecords()) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ignored) {}
	}

	void loadGame() {
		// New-game values, set before the read, so a save replaces them and without one they stay.
		values[MONEY] = 100;
		values[1] = 100;
		values[4] = 1;
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (0 != store.getNumRecords()) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				clock = in.readLong();
				// Saved events replace those from Events.bin; this is why openScreen loads events
				// before this call.
				loadEvents(in);
				values = readIntArray(in);
				player.snapTo(readIntArray(in));
				player.setFacing(in.readInt());
			}
			store.closeRecordStore();
		} catch (Exception ignored) {}
		// Runs even without a save, so the skills follow values[4] to values[6].
		updateSkills();
	}
}
