/*
 * Models one game object: its position, facing, sprite animation driven by state, movement along
 * waypoint paths, and timed interactions with other units. Each frame a caller runs update(dt),
 * which runs only the sections whose mask bits are set: input-driven behavior, collision-checked
 * walking, path or wander movement, recall checks, spring and drift motion, and animation. It then
 * records state and facing so the next frame can detect changes. render(g, layer) is called once
 * per layer and draws only the matching parts. An interaction is a phase machine in which 0 is
 * idle, a positive value is running and 1000 is done. State changes go through setState and
 * setOverride, which keep the state bits in flags in step with the current state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Static data comes from the SpriteData in type. The instance fields hold only runtime state, and
 * command 12 can swap type at run time.
 */
public final class Unit {

	// bit indices into mask
	private static final int FLAG_ANIMATED = 0;
	/**
	 * hasFlag tests each index against mask. setFlag can switch a bit on only when
	 * type.loadedSections also has it, so these capabilities are fixed per type.
	 */
	private static final int FLAG_MOVING = 1;
	private static final int FLAG_CONTROLLED = 2;
	private static final int FLAG_AI_ACTIVE = 3;
	private static final int FLAG_BUSY = 4;
	private static final int FLAG_ATTACHABLE = 5;
	private static final int FLAG_LOCKED = 6;
	private static final int FLAG_EXCLUSIVE = 7;
	private static final int FLAG_DIRECTED = 8;
	private static final int FLAG_FADING = 9;

    /**
     * Kept between 0 and type.maxHitPoints by adjustHealth. Reaching 0 there calls die.
     */
    public short hitPoints;
    /**
     * Set by the constructor and used as this unit's id in queued effects. isTargetable matches it
     * against Game.instance.focusIndex.
     */
    public int typeIndex = -1;

	public SpriteData type;
	/**
	 * A bit set separate from mask, seeded from type.bits. It holds the bits SpriteData.values
	 * gives the current state plus bits read by hasEffect: 0x04 blocks command 7 and targeting,
	 * 0x10 hides the unit in render, 0x20 on a target starts its interaction without FIRE, and
	 * bits 8 to 15 hold the route number read by updateMark.
	 */
	public int flags;
	/**
	 * Written only by command 14 in this class.
	 */
	public byte mode;

    /**
     * baseState starts at 1 and lastState at 0, so the first updateAnimation sees a state change
     * and loads a frame set.
     */
    private int baseState = 1;
    private int lastState = 0;
    /**
     * A non-zero override wins over baseState in getState. update counts overrideTimer down in
     * milliseconds and clears the override when it reaches zero.
     */
    private int overrideState = 0;
    private int overrideTimer = 0;
    /**
     * -1 means no slot. releaseSlot queues an order for a set slot and then resets it.
     */
    public byte pendingSlot = -1;
    /**
     * While true, setState and setOverride ignore every call. Command 15 sets it.
     */
    private boolean locked = false;

	/**
	 * When non-zero, render hides the unit on alternate spans of blinkDuration ms of blinkTimer,
	 * so the unit flashes.
	 */
	protected int blinkDuration = 0;
	/**
	 * age counts milliseconds since initialize. The wander logic avoids waypoints whose state is
	 * -1 until age reaches 120000.
	 */
	protected int blinkTimer = 0, age = 0;

	/**
	 * A per-unit copy of type.bonuses, made in initialize so that changes stay on this unit.
	 */
	public int[] attributes = null;

	public int mask;

    /**
     * These scratch vectors are shared by every Unit, and methods overwrite them through their
     * callees: pathDistance writes tempVecC, which drawSprite also uses. A value held in one is
     * valid only until the next call that may touch it.
     */
    protected static int[] tempVecA = new int[3],tempVecB = new int[3],tempVecC = new int[3];
    protected static int[] tempVecD = new int[3],tempVecE = new int[3],tempVecF = new int[3];
    /**
     * tempBox has room for the bounds filled by Game.getFrameBounds and Game.getClipBounds.
     */
    protected static int []tempVecG = new int[3],tempBox = new int[5];

    /**
     * Always stored wrapped by GameScreen.wrapAngle. lastFacing starts at MIN_VALUE so the first
     * animation pass always picks a direction.
     */
    public int facing;
	protected int lastFacing = Integer.MIN_VALUE;
    public int[] position = new int[3];
	/**
	 * update copies position here at its start. walkStep then checks the stretch from here to
	 * position for obstacles.
	 */
	protected int[] lastPosition = new int[3];


    /**
     * The frame set has one row per direction. frameIndex picks the row and frameTick, scaled
     * against frameCount, picks the entry within it.
     */
    protected short[][] frames;
    protected byte frameIndex;
    protected int frameTick;
    protected int frameCount;
	/**
	 * When non-null, frame sets come from this table instead of Game.instance.getClip.
	 */
	public short[][][] spriteSets;

    /**
     * The four axis directions +x, -x, +y and -y, each of length 65536. walkStep tries them in
     * this order when sliding along an obstacle.
     */
    protected final static int [][] DIRECTIONS = { {65536, 0, 0},{-65536, 0, 0}, {0, 65536, 0}, {0, -65536, 0}};
    protected Unit interactTarget;
	/**
	 * 0 is idle, values up to 999 are running and 1000 is done. Mini-games use phase as progress
	 * from 0 to 1000. On a spring unit it is the amplitude goal.
	 */
	protected int phase;
	/**
	 * Holds a countdown in milliseconds for timed steps, the slider position from 0 to 1000 in the
	 * balance game, the spring amplitude, or the wander wait.
	 */
	protected long phaseTimer;
	protected int phaseParam;
    /**
     * Holds a position to restore after an interaction, the result of computeSeek for spring
     * units, or the clip box in drawBody. drawPathLine treats an all-zero start as not yet set.
     */
    protected int[] savedPosition = new int[5];
    protected int [] pendingPath = null;


	/**
	 * Shared by all units. endInteraction sets it to 2000 ms after a completed type 36 to 39 or 47
	 * interaction, type 40 is only targetable at 0, and updateBehavior counts it down.
	 */
	protected static int globalCooldown = 0;
	/**
	 * Each row is x, y, z, state, the path length up to that point, and a facing.
	 */
	public int[][] waypoints;
	public int travelled;
	/**
	 * Total of all segment lengths, and therefore the largest value travelled can take.
	 */
	protected int pathLength;
	/**
	 * Signed distance per second. A negative speed walks back toward waypoint 0.
	 */
	public int pathSpeed;


	/**
	 * 0 is no movement, 1 walks to one point, and 2 wanders between cachedWaypoints.
	 */
	protected int movementMode = 0;
	/**
	 * The original waypoint list kept for wandering, because each walk leg replaces waypoints with
	 * a new two-point path.
	 */
	protected int[][] cachedWaypoints;
	protected int waypointIndex, spriteSlot;
	int waitTimer = 0;

	/**
	 * Offsets of minimum x, minimum y, maximum x and maximum y relative to position, read by
	 * readAreaBox.
	 */
	public int[] areaBox;


	/**
	 * Also setting lastPosition makes the next walkStep see no movement, so the jump is not
	 * checked for obstacles.
	 */
	public final void snapTo(int[] pos) {
		setPosition(pos);
		GameScreen.copyVec3(lastPosition, position);
	}

	/**
	 * Kind 0 writes all three components. Kinds 1 and 2 write only dest[0] and dest[1]. Any other
	 * kind leaves dest untouched.
	 */
	protected final void getPositionInfo(int[] dest, int kind) {
		switch (kind) {
			case 0:// position in the world
				dest[0] = position[0];
				dest[1] = position[1];
				dest[2] = position[2];
				return;
			case 1:// position on screen
				dest[0] = Game.screenX(position);
				dest[1] = Game.screenY(position);
				break;
			case 2:// position on screen with y offset
				dest[0] = Game.screenX(position);
				// Lifts the point 34 pixels above the unit's screen anchor.
				dest[1] = Game.screenY(position) - 34;
				return;
			default:
				break;
		}
	}
	private void storePosition(int x, int y, int z) {
		position[0] = x;
		position[1] = y;
		position[2] = z;
	}
	public final void setPosition(int[] pos) {		storePosition(pos[0], pos[1], pos[2]);	}

	/**
	 * Only turns the unit toward (x, y). The position does not change.
	 */
	private void moveTowardXY(int x, int y) {
		GameScreen.setTargetAngle(x - position[0], y - position[1]);
		setFacing(GameScreen.targetAngle);
	}
	public final void moveTowardPoint(int[] pos) { moveTowardXY(pos[0], pos[1]); }

	public final void setFacing(int value) {	facing = GameScreen.wrapAngle(value); }

	/**
	 * Chebyshev distance: for dx 3 and dy -7 it returns 7. Callers compare it with 2 * radius +
	 * other.radius.
	 */
	public final int distanceTo(Unit other) {
		return Math.max(Math.abs(other.position[0] - position[0]), Math.abs(other.position[1] - position[1]));
	}

	private void resetAnimation() { updateAnimation(0, false); }

	/**
	 * Keeps frames, frameTick and frameIndex in step with getState() and facing. dt is in
	 * milliseconds, and force reloads the frame set even when the state has not changed.
	 */
	public final void updateAnimation(int dt, boolean force) {
		int setIndex;
		// Entering a new state, or a forced refresh, reloads the frame set from the animation row
		// whose first column matches the state; if no row matches, the old frames stay.
		if (getState() != lastState || force) {
			for (int i = 0; i < type.animations.length; i++) {
				if (type.animations[i][0] != getState()) {
					continue;
				}
				setIndex = type.animations[i][1];
				// Reloading also restarts frameTick at 0.
				frames = null == spriteSets ? Game.instance.getClip(setIndex) : spriteSets[setIndex];
				frameTick = 0;
				frameCount = type.animations[i][2];
				break;
			}
		} else {
			// SpriteData.keys gives each state a playback kind. Kind 0 advances and wraps, kind 1
			// keeps the tick and only wraps it, and kind 2 advances and stops on the last tick.
			switch (SpriteData.keys[getState()]) {
				case 0:
					frameTick += dt;
					// The modulo wraps the looping animation; with frameCount 0 it would throw, so
					// a state found in the animations needs a non-zero count.
					frameTick %= frameCount;
					break;
				case 1:
					frameTick %= frameCount;
					break;
				case 2:
					// Example: frameCount 300, frameTick 290 and dt 50 give min(340, 299) = 299,
					// so the animation holds its last tick.
					frameTick = Math.min(frameTick + dt, frameCount - 1);
					break;
				default:
					break;
			}
		}
		if (null != frames) {
			if (0 == frames.length) {
				return;
			}

			// The direction row is recomputed only when facing or state changed since the last
			// update, which keeps frameIndex valid for the current set.
			if (facing == lastFacing && getState() == lastState) {
				return;
			}
			// facing offset by pi/4 in 16.16 fixed point before picking the direction
			frameIndex = (byte) GameScreen.fixedScale(facing + 51472, frames.length, 0 != (type.level & 8));
		}
	}
	/**
	 * Draws the body only on type.layer. On layer 2 it draws type.headFrame instead, when one is
	 * set and effect bit 64 is clear.
	 */
	private void drawSprite(GraphicsBase g, byte layer) {
		boolean drawHead = 2 == layer && type.headFrame != -1 && !hasEffect(64);

        if (layer != type.layer && !drawHead) {
			return;
		}
		getPositionInfo(tempVecC, 1);
		// An attachable unit with a sprite slot draws the slot's frame in place of its animation.
		if (hasFlag(FLAG_ATTACHABLE) && -1 != spriteSlot) {
			Game.drawFrame(g, Game.instance.slotData[spriteSlot][2], tempVecC[0], tempVecC[1], tempVecC[1]);
			return;
		}
		if (null != frames) {
			if (0 == frames.length) {
                return;
            }

			short[] frame = frames[frameIndex];
			// Maps the tick onto the row proportionally. frameTick 150, a row of 4 entries and
			// frameCount 300 give entry 150 * 4 / 300 = 2.
			short frameIndex = frame[frameTick * frame.length / frameCount];
			if (!drawHead) {
				Game.drawFrame(g, frameIndex, tempVecC[0], tempVecC[1], tempVecC[1]);
			} else {
				Game.getFrameBounds(frameIndex, tempVecC[0], tempVecC[1], tempBox);
				// The head is centred between tempBox[0] and tempBox[2] from the body frame's
				// bounds, at the body's y.
				Game.drawFrame(g, type.headFrame, (tempBox[0] + tempBox[2]) / 2, tempVecC[1]);
			}
		}
	}
	/**
	 * Returns the third column of the first animation row for the state, or 0 when none matches.
	 * setOverride uses it as the override length and updateCollect as a wait.
	 */
	public final int stateDuration(int state) {
		for (int i = 0; i < type.animations.length; i++) {
			if (state == type.animations[i][0]) {
				return type.animations[i][2];
			}
		}
		return 0;
	}
	/**
	 * Returns the direction row that updateAnimation would pick from the current facing, but for
	 * the state's clip from Game.getHumanClip. It returns 0 when that clip is missing or empty.
	 */
	public final int countFrames(int state) {
		short[][] frames = Game.getHumanClip((short) 0, state);
		if (null != frames) {
			if (0 == frames.length) {
				return 0;
			}
			return GameScreen.fixedScale(facing + 51472, frames.length, 0 != (type.level & 8));
		}
		return 0;
	}

	/**
	 * Returns true when nothing moved or the move was clear. When an obstacle stops the move, the
	 * unit keeps the furthest clear point, may slide along one axis, and drops to state 1 unless
	 * that slide is fully clear. In that case it returns false.
	 */
	private boolean walkStep() {
		int blocked = 1;
		// pathDistance leaves in tempVecD the last clear point and returns how much of the move
		// was blocked.
		int distance = pathDistance(lastPosition, position, tempVecD);
		if (distance > 0) {
			// tempVecG is the blocked remainder, from the clear point to the wanted position.
			GameScreen.subVec3(tempVecG, position, tempVecD);
			blocked = 1;
			for (int i = 0; i < DIRECTIONS.length; i++) {
				int dot = GameScreen.dotVec2(DIRECTIONS[i], tempVecG);
				// Only axes the remainder points along are tried. dot measures how far along the
				// axis it reaches.
				if (dot <= 0) {
					continue;
				}

				GameScreen.scaleVec2(tempVecE, DIRECTIONS[i], dot);
				GameScreen.addVec2(tempVecF, tempVecD, tempVecE);

				int hitDist = pathDistance(tempVecD, tempVecF, tempVecE);
				// The first axis slide that gets further than the blocked remainder is taken. A
				// slide with no obstruction clears blocked, so the run state is left as it is.
				if (hitDist < dot) {
					if (0 == hitDist) {
						blocked = 0;
					}
					GameScreen.copyVec3(tempVecD, tempVecE);
					break;
				}
			}
			// The unit ends on the clear point, or on the slide's furthest clear point when a
			// slide helped.
			setPosition(tempVecD);

			if (blocked != 0) {
				setState(1);
			}
			return false;
		}
		return true;
	}

	/**
	 * Walks the segment in steps no longer than the smaller grid cell and checks this unit's
	 * radius for obstacles at each sample. It returns the uncovered distance at the first hit,
	 * with out holding the last clear sample, or 0 when the whole segment is clear, with out at
	 * end.
	 */
	private int pathDistance(int[] start, int[] end, int[] out) {
		// With no horizontal movement, out is not written at all.
		if (start[0] == end[0] && start[1] == end[1]) {
			return 0;
		}
		int dist = GameScreen.approxHypot(start[0] - end[0], start[1] - end[1]);
		int delta = Math.min(Game.gridWidth, Game.gridHeight);
		// Ceiling division: a distance of 100 with a cell of 32 gives 4 steps.
		int steps = (dist + delta - 1) / delta;

		GameScreen.copyVec3(out, start);

		for (int i = 1; i <= steps; i++) {
			GameScreen.lerpVec3(tempVecC, start, end, 0, steps, i);
			if (null != Game.findObstacle(tempVecC[0], tempVecC[1], type.radius, true, true, this, -1, 2)) {
				// Example: dist 100 and 4 steps, blocked at sample 3, give 100 - 2 * 100 / 4 = 50
				// still blocked.
				return dist - (i - 1) * dist / steps;
			}
			GameScreen.copyVec3(out, tempVecC);
		}
		return 0;
	}

	/**
	 * Runs only on units with FLAG_CONTROLLED. Effect bit 4, which die sets, stops all of it.
	 */
	private void updateBehavior(int dt) {
		if (hasEffect(4)) {
			return;
		}
		if (0 == phase) {
			interactTarget = null;
			Vector units = Game.units;
			// Takes the first targetable unit in Game.units order, so list order decides between
			// overlapping candidates.
			for (int i = 0; i < units.size(); i++) {
				Unit other = (Unit) units.elementAt(i);
                if (isTargetable(other)) {
                    interactTarget = other;
                    break;
                }
			}
		}
		if (null != interactTarget) {
			updateInteraction(dt);
		}
		// Checked again because updateInteraction may just have started a phase. Input movement
		// runs only while no interaction is running.
		if (0 == phase) {
			updateHunting(dt);
		}
		globalCooldown = Math.max(0, globalCooldown - dt);
	}

	/**
	 * Applies the pressed direction as a step of speed * dt / 1000. Speed 120 and dt 50 give 6
	 * units. When FLAG_MOVING is set, walkStep later in the same update checks this step for
	 * obstacles.
	 */
	private void updateHunting(int dt) {
		if (0 == type.speed) {
			return;
		}
		int angle = Game.pressedAngle();
		// Effect bit 256 blocks movement, so the unit turns to state 1 as if no key were pressed.
		if (Integer.MIN_VALUE != angle && !hasEffect(256)) {
			setFacing(angle);
			GameScreen.setDirection(angle, type.speed * dt / 1000);
			storePosition(position[0] + GameScreen.dirX, position[1] + GameScreen.dirY, position[2]);
			setState(2);
			return;
		}
		setState(1);
	}

	private boolean isTargetable(Unit other) {
		// No target qualifies while this candidate carries effect bit 4, an animation is still
		// playing, or the game has no open turn.
		if (other.hasEffect(4) || !Game.isAnimDone() || !Game.instance.hasOpenTurn()) {
			return false;
		}
		switch (other.type.type) {
			case 4:
			case 90:
				break;
			case 5:
			case 7:
			case 8:
			case 9:
			case 17:
			case 18:
			case 23:
			case 24:
			case 25:
			case 41:
			case 50:
			case 54:
			case 81: {
				if (Game.instance.isTaken(other.spriteSlot)) {
					return false;
				}
				// Example: radius 10 and a target radius of 8 make the target close enough below a
				// distance of 28.
				boolean closeEnough = distanceTo(other) < 2 * type.radius + other.type.radius;
				if (-1 != Game.instance.focusIndex) {
					// While a focus index is set, only the focused unit qualifies, and only when
					// it is close enough; reaching it clears the focus.
					if (other.typeIndex != Game.instance.focusIndex || !closeEnough) {
						return false;
					}
					Game.instance.focusIndex = -1;
				}
				return closeEnough;
			}
			case 6:
			case 44:
			case 47:
			case 55:
				// These types use the target's own shape test with this unit's radius as the skew.
				return other.isInRange(position[0], position[1], type.radius);
			case 10:
			case 11:
			case 12:
			case 13: {
				// When healing is on, a target Game.canReach rejects is refused. Otherwise only
				// distance decides.
				if (Game.canHeal && !Game.canReach(other)) {
					return false;
				}

				if (distanceTo(other) < 2 * type.radius + other.type.radius) {
					return true;
				}

				return false;
			}
			case 14:
			case 15: {
				if (Game.canCast && !Game.canReach(other)) {
					return false;
				}

				if (distanceTo(other) < 2 * type.radius + other.type.radius) {
					return true;
				}

				return false;
			}
			case 16: {
				if (Game.canCast && !Game.canReach(other)) {
					return false;
				}
				// Type 16, like types 4 and 90, falls through to the area-box test below.
				break;
			}
			case 36:
			case 37:
			case 38:
			case 39: {
				if (Game.instance.miniGamesOpen && distanceTo(other) < 2 * type.radius + other.type.radius) {
					return true;
				}

				return false;
			}
			case 40: {
				if (0 == globalCooldown && distanceTo(other) < 2 * type.radius + other.type.radius) {
					return true;
				}

				return false;
			}
			case 53: {
				// Type 53 qualifies anywhere while summoning is possible.
				return Game.canSummon;
			}
			default:
				return false;
		}
		if (null == other.areaBox) {
			return false;
		}
		// inside the target's area box, grown by this unit's radius
		if (position[0] >= other.position[0] + other.areaBox[0] - type.radius
				&& position[0] <= other.position[0] + other.areaBox[2] + type.radius
				&& position[1] >= other.position[1] + other.areaBox[1] - type.radius
				&& position[1] <= other.position[1] + other.areaBox[3] + type.radius) {
			return true;
		}
		return false;
	}
	/**
	 * Called once, when the phase first turns positive. Task types attach the target. Mini-game
	 * types close miniGamesOpen and stop walking, and types 38 and 39 also set up their game.
	 */
	private void beginInteraction() {
		switch (interactTarget.type.type) {
			case 23:
			case 24:
			case 25:
			case 50:
				finishTask();
				break;

			case 36:
			case 37:
				Game.instance.miniGamesOpen = false;
				setFlag(FLAG_MOVING, false);
				return;
			case 38:
				Game.instance.miniGamesOpen = false;
				beginJump();
				setFlag(FLAG_MOVING, false);
				return;
			case 39:
				Game.instance.miniGamesOpen = false;
				beginCatch();
				setFlag(FLAG_MOVING, false);
				return;
			case 47:
				setFlag(FLAG_MOVING, false);
				return;
			default:
				break;
		}
	}

	/**
	 * Undoes the set-up for the target's type, then always clears phase, phaseTimer and
	 * interactTarget. The target must still be set when this is called.
	 */
	private void endInteraction() {
		switch (interactTarget.type.type) {
			case 23:
			case 24:
			case 25:
			case 50:
				abortTask();
				break;

			case 36:
			case 37:
			case 38:
			case 39:
				Game.instance.miniGamesOpen = false;
			
			// Types 36 to 39 fall through to here, so they also get the cooldown and walking back.
			// A phase of 1000 at this point sets a 2000 ms cooldown, and a phase that fell to 0
			// leaves none.
			case 47:
				if (0 == phase) {
					globalCooldown = 0;
				} else {
					globalCooldown = 2000;
				}
				setFlag(FLAG_MOVING, true);
				break;
			default:
				break;
		}
		phase = 0;
		phaseTimer = 0;
		interactTarget = null;
	}

	private void updateInteraction(int dt) {
		// i keeps the phase from the start of the frame so a start or a drop can be detected after
		// the steps below.
		int i = phase;
		if (1000 != phase) {
			startPhase(dt);
			// The clamp keeps the update routines' phase inside 0 to 1000. A run that goes past
			// 1000 ends this frame.
			phase = Math.max(0, Math.min(1000, phase));
			if (phase > 0 && i == 0) {
				beginInteraction();
			}
			// Stops when the steps above left no target.
			if (null == interactTarget) {
				return;
			}
		}
		// Per-frame follow-ups that run after the type's own update in startPhase, including while
		// the phase is 1000.
		switch (interactTarget.type.type) {
			case 23:
			case 24:
			case 25:
			case 50:
				flushQueue(dt);
				break;

			case 36:
				updateProgress();
				break;

			case 37:
				updateCountdown();
				break;

			case 38:
				updateSwing(dt);
				break;

			case 39:
				finishIfDone();
				break;
            case 55:
                updateMark();
                break;
			default:
				break;
		}
		// The interaction ends either when it completes (1000) or when a running phase drops back
		// to 0, for example after a failed payActivity.
		if (phase == 1000 || (phase == 0 && i > 0)) {
			endInteraction();
		}
	}
	/**
	 * First starts the interaction when allowed, then runs the type's per-frame update. That
	 * update also runs while the phase is 0 and most of them then do nothing.
	 */
	private void startPhase(int dt) {
		// An interaction starts from phase 0 only on FIRE or when the target has flag 0x20 set.
		if (phase == 0 && (Game.isGameActionPressed(Canvas.FIRE) || 0 != (interactTarget.flags & 0x20))) {
			setState(1);
			switch (interactTarget.type.type) {
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 53:
					// Types 10 to 16 and 53 start only while healing, casting or summoning is
					// possible.
					if (hasActiveMode()) {
						Game.instance.resetTarget();
						phase = 1;
						phaseTimer = 0;
					}
					break;

				case 23:
				case 24:
				case 25:
				case 50:
					// Task types start no phase here. updateByTask moves the phase instead.
					break;

				case 36:
				case 37: {
					if (37 == interactTarget.type.type) {
						// Called with dt 0 so no time is added before the phase is set to 1.
						updateHaste(0);
					} else {
						updateSlow(0);
					}
					phase = 1;
					phaseTimer = 0;
					break;
				}

				case 44:
					Game.instance.stopHarvest();
					// Type 44 completes at once, so the interaction ends this same frame.
					phase = 1000;
					break;

				default:
					Game.instance.resetTarget();
					phase = 1;
					phaseTimer = 0;
					break;
			}
		}
		switch (interactTarget.type.type) {
			case 4:
			case 81:
				updateWait();
				return;
			case 5:
				updateDash(dt);
				return;
			case 6:
				updateSwapPosition(dt);
				return;
			case 7:
				updateRoot();
				return;
			case 8:
			case 41:
				updateTrade();
				return;
			case 9:
				updateTeleport();
				return;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 53:
                updateTransform(dt);
				return;
			case 17:
				updateCollect(dt);
				return;
			case 18:
				updateDrop();
				return;
			case 23:
			case 24:
			case 25:
			case 50:
				updateByTask(dt);
				return;
			case 36:
				updateSlow(dt);
				return;
			case 37:
				updateHaste(dt);
				return;
			case 38:
				updateRoll(dt);
				return;
			case 39:
				updateAim();
				return;
			case 40:
                updateSing();
				return;
			case 47:
				updateSteal();
				return;
			case 54:
				updateRequest();
				break;
			case 90:
				updateSummon();
				return;
			default:
				break;
		}
	}
	/**
	 * Draws only on layer 4, while a target is set and its interaction is not done. In idle phase
	 * it shows the target's details and a prompt.
	 */
	private void drawOverlay(GraphicsBase g, byte layer) {
		if (layer != 4 || null == interactTarget || 1000 == phase) {
			return;
		}
		if (0 == phase) {
			drawStats(g);
		}
		// Targets that start by themselves through flag 0x20 show no prompt.
		boolean showCaption = 0 == (interactTarget.flags & 0x20);
		boolean showMarker = true;
		int captionOffset = 20;// vertical offset of the caption
		switch (interactTarget.type.type) {
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 53:
				showCaption = false;
				break;
			case 23:
			case 24:
			case 25:
			case 50:
				showCaption = true;
                showMarker = false;
				// Task types always show the caption, with no marker and 43 pixels up.
				captionOffset = 43;
				break;
			default:
				break;
		}
		if (showCaption && 0 == phase) {
			drawCaption(g, interactTarget, 3, Game.getText(0), true, showMarker, captionOffset);
		}
		switch (interactTarget.type.type) {
			case 23:
			case 24:
			case 25:
			case 50:
				drawHud(g);
				break;
			case 36:
				drawCastBar(g);
				return;
			case 37:
				drawWarning(g);
				return;
			case 38:
				drawSlider(g);
				return;
			case 39:
				drawTarget(g);
				return;
			default:
				break;
		}
	}

	/**
	 * Draws a panel with the target's text, a time and an amount, only for targets with FLAG_BUSY.
	 */
	private void drawStats(GraphicsBase g) {
		if (!interactTarget.hasFlag(FLAG_BUSY)) {
			return;
		}
        Game.openPanel(g);

		// baseValues[5] is in milliseconds, so 3600000 becomes 60 minutes. For type 6 the time
		// left to the next cycle is used instead.
		int duration = (interactTarget.type.baseValues[5] / 60000);
		if (6 == interactTarget.type.type) {
			duration = (int)(millisUntilNextCycle() / 1000L / 60L);
		}
		int amount = interactTarget.type.baseValues[4];
		GameScreen.fillBox(g, 0xffffff, 0x3dae28, 0, 16, 168, 23);
		// A text too wide for the 168-pixel box is wrapped, and the first two lines are drawn, but
		// only when no numbers are shown below it.
		if (duration == 0 && amount == 0 && GameScreen.getStringWidth(3, Game.getText(interactTarget.type.baseValues[0])) > 168) {
			Vector v = GameScreen.wrapText(Game.getText(interactTarget.type.baseValues[0]), 3, 168);
			GameScreen.drawText(g, (String) v.elementAt(0), 3, 83, 22, Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
			GameScreen.drawText(g, (String) v.elementAt(1), 3, 83, 32, Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
		} else {
			GameScreen.drawText(g, Game.getText(interactTarget.type.baseValues[0]), 3, 83, 22, Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
		}
		if (0 != amount || 0 != duration) {
			// Shows the minutes as two-digit hours and minutes, so 135 becomes 02:15. The amount
			// gets at least three digits, so 7 becomes 007.
			GameScreen.drawText(g, "" + duration / 60 / 10 + duration / 60 % 10 + ":" + duration % 60 / 10 + duration % 60 % 10, 3, 23, 32, Graphics.VCENTER | Graphics.LEFT, 0);
			GameScreen.drawText(g, "" + amount / 100 + amount % 100 / 10 + amount % 10, 3, 128, 32, Graphics.VCENTER | Graphics.LEFT, 0);
			GameScreen.drawFrame(g, 5386, 10, 28);
			GameScreen.drawFrame(g, 5391, 118, 28);
		}

		Game.closePanel(g);
	}

	/**
	 * Draws a caption box 33 pixels above a point that is offset pixels above the unit. While
	 * blink is on, the text turns yellow and the marker rises by one pixel.
	 */
	protected static void drawCaption(GraphicsBase g, Unit unit, int font, String text, boolean blink, boolean showMarker, int offset) {
		int x = Game.screenX(unit.position);
		int j = Game.screenY(unit.position) - offset;
		boolean lit = blink && Game.blinkOn();
		int y = j - 33;
		Game.drawFrame(g, 5412, x, y);
		Game.drawText(g, text, font, x, y, Graphics.HCENTER | Graphics.VCENTER, lit ? 0xffff00 : 0xffffff);
		if (showMarker) {
			Game.drawFrame(g, 5381, x, j - (lit ? 1 : 0));
		}
	}

	/**
	 * Draws an icon 20 pixels right of this unit, a marker over the target, and optionally a
	 * progress bar above the icon. Icon style 1 is lit, 0 is active and 2 is inactive.
	 */
	private void drawStatus(GraphicsBase g, int icon, int progress, boolean active, boolean showMarker) {
		getPositionInfo(tempVecE, 1);
		int i = tempVecE[0] + 20;
		int j = tempVecE[1];
		interactTarget.getPositionInfo(tempVecE, 1);
		int x = tempVecE[0];
		int y = tempVecE[1];
		boolean lit = active && Game.blinkOn();
		if (lit) {
			// A lit marker is raised 10 pixels, so it bobs with the blink.
			y -= 10;
		}
		Game.drawStatusIcon(g, i, j, icon, lit ? 1 : active ? 0 : 2);
		if (showMarker) {
			Game.drawFrame(g, 5381, x, y);
		}
		if (0 == progress) {
			return;
		}
		j -= 15;
		Game.drawFrame(g, 8195, i - 6, j);
		g.setColor(0x42aa2f);
		// The bar is 39 pixels and shrinks as progress rises: progress 500 leaves 39 - 19 = 20
		// pixels.
		g.fillRect(i - 4, j - 39 - 1, 8, 39 - 39 * progress / 1000);
	}

	public final boolean isBusy() {
		if (0 != phase) {
			return true;
		}
		return false;
	}
	public final byte getTargetType() {
		if (null != interactTarget) {
			return interactTarget.type.type;
		}
		return -1;
	}

	/* command channel dispatcher */
	public final boolean handleCommand(int key, int value, int extra) {
		// Every key, known or not, returns true.
		switch (key) {
			case 2: {
				blinkDuration = value;
				blinkTimer = 0;
				return true;
			}
			case 4: {
				// value is a percent of max health. Value 25 with a maximum of 200 heals 50, and a
				// negative value damages.
				adjustHealth(value * type.maxHitPoints / 100);
				return true;
			}
			case 5: {
				flags |= value;
				return true;
			}
			case 6: {
				flags &= ~value;
				return true;
			}
			case 7: {
				// Units carrying flag 0x4 ignore state commands. A non-zero extra sets a timed
				// override instead of the base state.
				if (0 == (flags & 0x4)) {
					if (0 == extra) {
						setState(value);
					} else {
						setOverride(value);
					}
					if (hasFlag(FLAG_ANIMATED)) {
						// A forced refresh shows the new frames at once instead of on the next
						// update.
						updateAnimation(0, true);
					}
				}
				return true;

			}
			case 8: {
				setMode(1, Game.gridX(value, extra), Game.gridY(value, extra));
				return true;
			}
			case 9: {
				setFacing(value);
				return true;
			}
			case 12: {
				SpriteData data = Game.instance.getSpriteData(value);
				if (null != data) {

					type = data;
					// Resetting lastState makes the next updateAnimation reload frames from the
					// new type.
					lastState = 0;
				}
				return true;
			}
			case 13: {
				// Places the unit on the grid cell at z 0 without any obstacle check.
				storePosition(Game.gridX(value, extra), Game.gridY(value, extra), 0);
				return true;
			}
			case 14: {
				mode = (byte) value;
				return true;
			}
			case 15: {
				locked = 0 != value;
				return true;
			}
			case 16: {
				// Drops the path, so updateMode in mode 1 stops moving the unit.
				waypoints = null;
				setState(1);
				return true;
			}
		}

		// Unhandled keys go to applyTurn on units with FLAG_FADING.
		if (hasFlag(FLAG_FADING) && applyTurn(key, value)) {
			return true;
		}
		return true;
	}
	public final void readPath(DataInputStream stream) throws IOException {
		// The count byte excludes the start point, which is added as waypoint 0 from the current
		// position. A value of -1 or below reads nothing and keeps the old path.
		int i = stream.readByte() + 1;
		if (i <= 0) {
			return;
		}
		// Waypoints read from the stream keep z 0 from the new array. Each record is a state byte,
		// x and y shorts turned into world coordinates, and a facing int.
		waypoints = new int[i][6];
		int[] first = waypoints[0];
		first[3] = 1;
		first[0] = position[0];
		first[1] = position[1];
		first[2] = position[2];

		for (int j = 1; j < waypoints.length; j++) {
			int[] wp = waypoints[j];
			wp[3] = stream.readByte();
			short x = stream.readShort();
			short y = stream.readShort();
			wp[0] = Game.gridX(x, y);
			wp[1] = Game.gridY(x, y);
			wp[5] = stream.readInt();
		}
		// Fills the cumulative lengths and restarts travelled at 0.
		computeSegmentLengths();
	}
	/**
	 * Example: segments of 30 and 40 give cumulative lengths 0, 30 and 70, and a pathLength of 70.
	 */
	private void computeSegmentLengths() {
		int i = 0;
		travelled = 0;

		for (int j = 1; j < waypoints.length; j++) {
			GameScreen.subVec2(tempVecF, waypoints[j], waypoints[j - 1]);
			int k = GameScreen.vec2Length(tempVecF);
			i += k;
			waypoints[j][4] = i;
		}
		pathLength = i;
	}
	/**
	 * True at the end the unit is moving toward. A speed of 0 never counts as finished.
	 */
	protected final boolean isPathFinished() {
		if (pathSpeed < 0 && travelled == 0 || pathSpeed > 0 && travelled == pathLength) {
			return true;
		}
		return false;
	}
	/**
	 * Returns the angle of the segment that contains distance dist, or MIN_VALUE when dist lies
	 * past the end.
	 */
	private int pathAngleAt(int dist) {
		// A dist of 0 falls in the first segment.
		for (int i = 1; i < waypoints.length; i++) {
			if (dist <= waypoints[i][4]) {
				GameScreen.subVec2(tempVecE, waypoints[i], waypoints[i - 1]);
				return GameScreen.vec2Angle(tempVecE);
			}
		}
		return Integer.MIN_VALUE;
	}
	/**
	 * Returns false without moving when the speed is 0. Otherwise it moves position to the clamped
	 * distance and reports arrival.
	 */
	private boolean advancePath(int dt) {
		if (0 == pathSpeed) {
			return false;
		}
		// Example: speed 100, dt 40, travelled 95 and a length of 97 give min(97, 99) = 97, which
		// is finished.
		travelled = Math.max(0, Math.min(pathLength, travelled + pathSpeed * dt / 1000));
		interpolatePath(travelled, position);
		return isPathFinished();
	}

	/**
	 * Blends linearly inside the segment whose cumulative range holds dist. A dist beyond
	 * pathLength leaves out unchanged.
	 */
	private void interpolatePath(int dist, int[] out) {
		for (int i = 1; i < waypoints.length; i++) {
			if (dist <= waypoints[i][4]) {
				GameScreen.lerpVec3(out, waypoints[i - 1], waypoints[i], waypoints[i - 1][4], waypoints[i][4], dist);
				return;
			}
		}
	}
	private void beginMode(int newMode) {
		setMode(newMode, 0, 0);
	}
	/**
	 * Mode 1 builds a path to (x, y) at once. Mode 2 resets the wander state. Other modes are only
	 * stored.
	 */
	protected final void setMode(int newMode, int x, int y) {
		movementMode = newMode;
		switch (movementMode) {
			case 1:
				startPathTo(x, y);
				return;
			case 2:
				resetPath();
				break;
			default:
				break;
		}
	}
	/**
	 * Runs each frame on units with FLAG_AI_ACTIVE.
	 */
	private void updateMode(int dt) {
		switch (movementMode) {
			case 1: {
				if (null == waypoints) {
					return;
				}
				setState(2);// run
				if (advancePath(dt)) {
					setState(1);
					// On arrival the unit takes the facing stored in the last waypoint, then
					// clears the path and the mode.
					setFacing(waypoints[waypoints.length - 1][5]);
					waypoints = null;
					movementMode = 0;
					return;
				}
				// On longer paths the unit re-faces along the current segment each frame.
				if (waypoints.length > 2) {
					replanPath();
					return;
				}
				break;
			}

			case 2: {
				// The first pass keeps the current waypoints, usually from readPath, as the wander
				// list.
				if (null == cachedWaypoints) {
					cachedWaypoints = waypoints;
				}
				if (null == cachedWaypoints) {
					return;
				}
				// A negative phaseTimer means a walk leg is under way, and a non-negative one is
				// the wait before the next leg.
				if (phaseTimer < 0) {
					if (0 != pathSpeed) {
						setState(2);
					}
					if (advancePath(dt)) {
						// Arriving at a waypoint with state -1 queues an effect with this unit's
						// id. Any other waypoint sets its state, and its facing in steps of 51472
						// unless that is -1.
						if (-1 == cachedWaypoints[waypointIndex][3]) {
							Game.queueEffect(0, -1, 0, typeIndex, 0);
						} else {
							if (-1 != cachedWaypoints[waypointIndex][5]) {
								setFacing(cachedWaypoints[waypointIndex][5] * 51472);
							}
							setState(cachedWaypoints[waypointIndex][3]);
						}
						// The wait is 4000 ms plus a random amount below 4000.
						phaseTimer = 4000 + GameScreen.randomBelow(4000);
					}
				} else if (phaseTimer - dt < 0) {
					// Runs on the frame the wait runs out. After resetPath the timer is 0, so the
					// first frame with dt above 0 picks a waypoint at once.
					int i = cachedWaypoints.length;
					// A waypoint is drawn only when another one may be walked to; else the unit
					// walks to the one it is at and waits there again.
					while (--i >= 0 && (waypointIndex == i || -1 == cachedWaypoints[i][3] && age < 120000)) {
					}
					// With no other usable waypoint, the unit walks to its current one.
					if (i < 0) {
						i = waypointIndex;
					} else do {
						i = GameScreen.randomBelow(cachedWaypoints.length);
					}
					while (waypointIndex == i || -1 == cachedWaypoints[i][3] && age < 120000);

					waypointIndex = i;
					startPathTo(cachedWaypoints[waypointIndex][0], cachedWaypoints[waypointIndex][1]);
				}
				// After a new leg starts, this pushes the timer below zero, so the walking branch
				// runs from the next frame.
				phaseTimer -= dt;
				break;
			}
			default:
				break;
		}
	}
	/**
	 * Prepends the current position as waypoint 0 and gives every point state 1 and the current z.
	 * It then sets the walking speed, stores the final segment's angle as the end facing, and
	 * faces along the first segment.
	 */
	private void startPath(int[][] path) {
		waypoints = new int[path.length + 1][6];
		waypoints[0][0] = position[0];
		waypoints[0][1] = position[1];
		waypoints[0][2] = position[2];
		waypoints[0][3] = 1;
		for (int i = 0; i < path.length; i++) {
			waypoints[i + 1][0] = path[i][0];
			waypoints[i + 1][1] = path[i][1];
			waypoints[i + 1][2] = position[2];
			waypoints[i + 1][3] = 1;
		}
		computeSegmentLengths();
		pathSpeed = type.speed;
		waypoints[path.length][5] = pathAngleAt(pathLength);
		setFacing(pathAngleAt(0));
	}
	protected final void startPathTo(int x, int y) {
		startPath(new int[][]{{x, y}});
	}
	/**
	 * Uses the type's fixed slot when it is positive, or else asks Game for one by type.
	 */
	private void resetPath() {
		cachedWaypoints = null;
		phaseTimer = 0;
		waypointIndex = -1;
		if (type.slot > 0) {
			spriteSlot = type.slot;
			return;
		}
		spriteSlot = Game.instance.findSlot(type.type);
	}

	private void stopMoving() {
		pathSpeed = 0;
		movementMode = 0;
	}

	/**
	 * Resumes wandering at the type's speed. cachedWaypoints is kept, so the old wander list is
	 * reused.
	 */
	private void startFollow() {
		pathSpeed = type.speed;
		movementMode = 2;
	}

	/**
	 * Only re-faces along the segment at the current distance. The path itself does not change.
	 */
	private void replanPath() {
		if (null != waypoints) {
			setFacing(pathAngleAt(travelled));
		}
	}

	/**
	 * Acts only on a change: entering sets state 17 and flag 8, and leaving returns to state 1 and
	 * clears flag 8.
	 */
	private void setGuard(boolean state) {
		if (state) {
			if (!hasEffect(8)) {
				setState(17);
				flags |= 8;
				return;
			}

		} else if (hasEffect(8)) {
			setState(1);
			flags &= ~8;
		}
	}
	/**
	 * When the unit from Game.findUnit(35) is close, this unit guards, and FIRE opens its rank's
	 * action. Ranks 5 and 7 or more first need their cooldowns to reach 7200000 and their events
	 * to allow it.
	 */
	private void tryRecall() {
		Unit player = Game.findUnit(35);
		if (distanceTo(player) < 2 * type.radius + player.type.radius) {
			setGuard(true);
			if (Game.paused) {
				return;
			}
			if (Game.isGameActionPressed(Canvas.FIRE)) {
				if (type.rank == 5) {
					long cooldown;
					if ((cooldown = Game.instance.cooldownOf((byte) 5)) < 7200000L) {
						Game.instance.postEvent(19, new Object[]{new Long(cooldown)});
						return;
					}
					boolean flag = false;
					Event event = Game.instance.getEvent(Game.instance.eventSlot);
					if (null == event) {
						flag = true;
					} else if (!event.active && Game.instance.hasPendingEvent()) {
						flag = true;
					}
					if (flag) {
						Game.instance.postEvent(1, new Object[]{new Integer(8), new Integer(0)});
						return;
					}
				} else if (type.rank >= 7) {
					long cooldown;
					if ((cooldown = Game.instance.cooldownOf((byte) 7)) < 7200000L) {
						Game.instance.postEvent(19, new Object[]{new Long(cooldown)});
						return;
					}
					if (0 == Game.instance.questEvent) {
						Game.instance.postEvent(1, new Object[]{new Integer(16), new Integer(0)});
						return;
					}
				}
				Game.selectedRank = type.rank;
				// For rank 7 with a quest event, record fields add 4 per step of field 2 plus
				// field 3. A record with fields 1, 2 and 3 set to 0, 2 and 3 gives 7 + 4 + 3 = 14,
				// since the 3 case with field 1 at 0 is bumped.
				if (7 == type.rank && 0 != Game.instance.questEvent) {
					Event event = Game.instance.getEvent(Game.instance.questEvent);
					int l = Game.instance.getRecord(event.recordId)[2] - 1;
					int i1 = Game.instance.getRecord(event.recordId)[1];
					int j1;
					if ((j1 = Game.instance.getRecord(event.recordId)[3] - 1) + 1 == 3 && i1 == 0) {
						j1++;
					}
					Game.selectedRank += l * 4 + j1;
				}
				Game.instance.closeEvents();
			}
		} else {
			setGuard(false);
		}
	}
	/**
	 * Draws the rank tooltip on layer 3. While guarding, it bobs.
	 */
	private void drawIcon(GraphicsBase g, byte layer) {
		if (0x03 != layer) {
			return;
		}
		int x = Game.screenX(position), y = Game.screenY(position);
		boolean flag = hasEffect(8);
		long time = Game.clock;
		// A triangle wave over 500 ms from 5 to 0 and back. Game.clock % 500 = 100 gives |2 - 5| =
		// 3 pixels.
		int l = (int) Math.abs(time % 500L * 10L / 500L - 5L);
		drawTooltip(g, Game.rankIcons[type.rank], x, y - 20 - (flag ? l : 0), flag);
	}

	/**
	 * Draws a rounded box sized to the text plus 10 pixels wide and the font height plus 2 pixels
	 * tall. It has a one-pixel white rim and a pointer frame under it, and uses the darker colours
	 * when flag is set.
	 */
	private static void drawTooltip(GraphicsBase g, String string, int x, int y, boolean flag) {
		int i = Game.getStringWidth(3, string) + 10;
		int j = Game.getFontHeight(3) + 2;
		int k = i / 2;
		int l = j / 2;
		g.setColor(0xffffff);
		g.fillRoundRect(x - k, y - l - 1, i, j + 1, 15, 15);
		Game.drawFrame(g, 3076, x, y + l);
		g.setColor(flag ? 0xc64100 : 0xe3a742);
		g.fillRoundRect(x - k + 1, y - l + 1, i - 2, j - 2, 15, 15);
		Game.drawText(g, string, 3, x, y, Graphics.HCENTER | Graphics.VCENTER, flag ? 0xfff43d : 0xfff8ac);
	}
	/**
	 * Phases: build a route and ask for a choice, wait for Game.instance.selectedIndex, pay for
	 * the chosen pair, play its music and override, swap back after the animation, then pause one
	 * frame and finish.
	 */
	private void updateSummon() {
		Unit target = interactTarget;
		int last = target.waypoints.length - 1;
		int[][] pairs = target.type.pairs;
		switch (phase) {
			case 1:
				pendingPath = Game.instance.buildRoute(0);
				phase++;
				Game.instance.postEvent(18, new Object[]{this});
				return;

			case 2: {
				int j = Game.instance.selectedIndex;
				if (-1 != j) {
					phaseParam = j;
					pendingPath = null;
					phase++;
					Game.instance.cancelMessage(18);
					return;
				}
			}
			break;

			case 3:
				if (Game.instance.payActivity(pairs[phaseParam][0], pairs[phaseParam][1], target.type.baseValues[1], target.type.baseValues[3], target.type.baseValues[4], target.type.baseValues[5], target.type.baseValues[6])) {
					setFlag(FLAG_MOVING, false);
					GameScreen.copyVec3(tempVecA, position);
					// Swaps the unit's position with the target's last waypoint, so that waypoint
					// holds the old spot and phase 5 can swap back.
					GameScreen.copyVec3(position, target.waypoints[last]);
					GameScreen.copyVec3(target.waypoints[last], tempVecA);
					moveTowardPoint(target.waypoints[0]);
					setState(5);
					Game.instance.commitChanges();
					Game.redrawMode = 2;
					phase++;
					return;
				}
				// A failed payment drops the phase to 0, which ends the interaction.
				phase = 0;
				return;

			case 4:
				MusicPlayer.setPendingTrack(10 + phaseParam);
				target.setOverride(10 + phaseParam);
				phase++;
				return;

			case 5:
				if (Game.isAnimDone()) {
					GameScreen.copyVec3(tempVecA, position);
					GameScreen.copyVec3(position, target.waypoints[last]);
					GameScreen.copyVec3(target.waypoints[last], tempVecA);
					setState(1);
					Game.instance.commitChanges();
					Game.redrawMode = 2;
					phase++;
					return;
				}
				break;

			case 6:
				phase++;
				return;

			case 7:
				MusicPlayer.stopPlayer();
				setFlag(FLAG_MOVING, true);
				phase = 1000;
				break;
			default:
				break;
		}
	}
	/**
	 * Pays, then hides the unit with flag 0x10 while the target plays state 6. Afterward it shows
	 * the unit, faces it toward the target and turns it by a fixed angle, and finishes after 1500
	 * ms.
	 */
	private void updateDash(int dt) {
		switch (phase) {
			case 1:
				if (Game.instance.payActivity(interactTarget.type.pairs[0][0], interactTarget.type.pairs[0][1], interactTarget.type.baseValues[1], interactTarget.type.baseValues[3], interactTarget.type.baseValues[4], interactTarget.type.baseValues[5], interactTarget.type.baseValues[6])) {
					setFlag(FLAG_MOVING, false);
					phase++;
					return;
				}
				phase = 0;
				return;

			case 2: {
				flags |= 0x10;
				interactTarget.setState(6);
				Game.redrawMode = 2;
				Game.instance.queueOrder(86, false, 0, interactTarget.position, interactTarget.type.baseValues[6]);
				phase++;
				return;
			}

			case 3:
				if (Game.isAnimDone()) {
					Game.redrawMode = 2;
					flags &= ~0x10;
					interactTarget.setState(1);
					moveTowardPoint(interactTarget.position);
					facing += 205888;
					phaseTimer = 1500;
					phase++;
					return;
				}
				break;

			case 4:
				phaseTimer -= dt;
				if (phaseTimer <= 0) {
					setFlag(FLAG_MOVING, true);
					phase = 1000;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Pays, turns toward the target and plays state 7 with the target's matching override. It
	 * finishes when the animation is done.
	 */
	private void updateWait() {
		switch (phase) {
			case 1: {
				if (Game.instance.payActivity(interactTarget.type.pairs[0][0], interactTarget.type.pairs[0][1], interactTarget.type.baseValues[1], interactTarget.type.baseValues[3], interactTarget.type.baseValues[4], interactTarget.type.baseValues[5], interactTarget.type.baseValues[6])) {
					moveTowardPoint(interactTarget.position);
					setState(7);
					interactTarget.setOverride(7);
					phase++;
					return;
				}
				phase = 0;
				return;
			}

			case 2:
				if (Game.isAnimDone()) {
					setState(1);
					phase = 1000;
				}
				break;
			default:
				break;
		}
	}

	// time left until 9 o'clock, or two hours when no clock is available
	private static long millisUntilNextCycle() {
		// Example: at 7:30, (2 * 60 - 30) * 60000 = 5400000 ms. At 10:00 the result is -3600000,
		// and adding a day of 86400000 gives 82800000.
		if (!Game.hasClock()) {
			return 7200000L;
		}
		long remaining;
		if ((remaining = ((9 - Game.hour) * 60 - Game.minute) * 60 * 1000) < 0L) {
			remaining += 86400000L;
		}
		return remaining;
	}

	/**
	 * After 500 ms the unit is hidden on the target's spot and the game is frozen while the target
	 * plays state 9. After the animation the unit returns to savedPosition and the game unfreezes.
	 */
	private void updateSwapPosition(int dt) {
		switch (phase) {
			case 1:
				phaseTimer = 500;
				phase++;
				return;

			case 2:
				phaseTimer -= dt;
				if (phaseTimer <= 0) {
					Game.copyVec3(savedPosition, position);
					Game.copyVec3(position, interactTarget.position);
					// Copying lastPosition too keeps walkStep from checking the jump.
					Game.copyVec3(lastPosition, interactTarget.position);
					flags |= 0x10;
					interactTarget.setState(9);
					interactTarget.updateAnimation(0, true);
					Game.instance.commitChanges();
					Game.redrawMode = 2;
					// The time until the next cycle is passed to payActivity in place of
					// baseValues[5].
					phaseParam = (int) millisUntilNextCycle();
					Game.instance.payActivity(interactTarget.type.pairs[0][0], interactTarget.type.pairs[0][1], interactTarget.type.baseValues[1], interactTarget.type.baseValues[3], interactTarget.type.baseValues[4], phaseParam, interactTarget.type.baseValues[6]);
					Game.frozen = true;
					phase++;
					return;
				}
				break;

			case 3:
				if (Game.isAnimDone()) {
					Game.copyVec3(position, savedPosition);
					Game.copyVec3(lastPosition, savedPosition);
					interactTarget.setState(1);
					interactTarget.updateAnimation(0, true);
					flags &= ~0x10;
					Game.instance.commitChanges();
					Game.redrawMode = 2;
					Game.frozen = false;
					phase = 1000;
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Pays, plays state 14, waits for the animation, then returns to state 1 one frame later.
	 */
	private void updateRoot() {
		switch (phase) {
			case 1:
				if (Game.instance.payActivity(interactTarget.type.pairs[0][0], interactTarget.type.pairs[0][1], interactTarget.type.baseValues[1], interactTarget.type.baseValues[3], interactTarget.type.baseValues[4], interactTarget.type.baseValues[5], interactTarget.type.baseValues[6])) {
					setState(14);
					phase++;
					return;
				}
				phase = 0;
				return;

			case 2:
				if (Game.isAnimDone()) {
					phase++;
					return;
				}
				break;

			case 3:
				setState(1);
				phase = 1000;
				break;
			default:
				break;
		}
	}
	/**
	 * Type 41 plays state 15 in place with track 7. Other types walk to the target's waypoint 1
	 * and then play with track 4.
	 */
	private void updateTrade() {
		switch (phase) {
			case 1:
				if (!Game.instance.payActivity(interactTarget.type.pairs[0][0], interactTarget.type.pairs[0][1], interactTarget.type.baseValues[1], interactTarget.type.baseValues[3], interactTarget.type.baseValues[4], interactTarget.type.baseValues[5], interactTarget.type.baseValues[6])) {
					phase = 0;
					return;
				}
				if (41 == interactTarget.type.type) {
					setState(15);
					interactTarget.setState(15);
					MusicPlayer.stopPlayer();
					MusicPlayer.setPendingTrack(7);
					phase = 3;
					return;
				}
				setMode(1, interactTarget.waypoints[1][0], interactTarget.waypoints[1][1]);
				phase++;
				return;

			case 2:
				// updateMode clears waypoints on arrival but leaves travelled and pathSpeed, so
				// this keeps returning true afterward.
				if (isPathFinished()) {
					setState(15);
					MusicPlayer.stopPlayer();
					MusicPlayer.setPendingTrack(4);
					phase++;
					return;
				}
				break;

			case 3:
				if (Game.isAnimDone()) {
					setState(1);
					if (41 == interactTarget.type.type) {
						interactTarget.setState(1);
						MusicPlayer.stopPlayer();
					}
					phase = 1000;
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Pays, then shows state 25 at the target's waypoint 1 and afterward moves to its last
	 * waypoint.
	 */
	private void updateTeleport() {
		switch (phase) {
			case 1:
				if (!Game.instance.payActivity(interactTarget.type.pairs[0][0], interactTarget.type.pairs[0][1], interactTarget.type.baseValues[1], interactTarget.type.baseValues[3], interactTarget.type.baseValues[4], interactTarget.type.baseValues[5], interactTarget.type.baseValues[6])) {
					phase = 0;
					return;
				}
				Game.redrawMode = 2;
				// FLAG_MOVING is switched off for every unit during the jump. Switching it back on
				// resets each lastPosition, so walkStep checks neither move.
				setFlagForAll(1, false);
				setPosition(interactTarget.waypoints[1]);
				setFacing(interactTarget.facing);
				setState(25);
				phase++;
				return;

			case 2:
				if (Game.isAnimDone()) {
					Game.redrawMode = 2;
					setPosition(interactTarget.waypoints[interactTarget.waypoints.length - 1]);
					setState(1);
					setFlagForAll(1, true);
					phase = 1000;
				}
				break;
			default:
				break;
		}
	}

	private static boolean hasActiveMode() {
		if (!Game.canHeal && !Game.canCast && !Game.canSummon) {
			return false;
		}
		return true;
	}

	/**
	 * Runs the heal, cast or summon session at the target. Its length comes from
	 * Game.instance.transformTime, and the unit returns to savedPosition when time runs out.
	 */
	private void updateTransform(int dt) {
		switch (phase) {
			case 1: {
				if (!Game.canHeal && !Game.canCast && !Game.canSummon) {
					phase = 0;
					return;
				}
				int i = 0, m = 0;
				// Healing takes priority over casting, and casting over summoning. Each picks a
				// base type i and a base state m.
				if (Game.canHeal) {
					i = 10;
					m = 27;
				} else if (Game.canCast) {
					i = 14;
					m = 32;
				} else if (Game.canSummon) {
					i = 53;
					m = 36;
				}
				phaseParam = Game.instance.transformTime(interactTarget);
				if (-1 == phaseParam) {
					phase = 0;
					return;
				}
				setFlag(FLAG_MOVING, false);
				GameScreen.copyVec3(savedPosition, position);
				GameScreen.copyVec3(position, interactTarget.waypoints[2]);
				setFacing(interactTarget.facing);

				if (11 == interactTarget.type.type) {
					// The unit's state is m + (type - i) + 1, so casting at a type 15 target gives
					// 32 + 1 + 1 = 34 while the target gets 32. Type 11 sets the unit's state
					// through a queued effect.
					Game.queueEffect(0, typeIndex, 7, m + (interactTarget.type.type - i) + 1, 0);
				} else {
					setState(m + (interactTarget.type.type - i) + 1);
				}
				interactTarget.setState(m);
				interactTarget.updateAnimation(0, true);
				Game.instance.commitChanges();
				Game.redrawMode = 2;
				if (11 == interactTarget.type.type) {
					Game.queueEffect(0, -1, 113, 0, 0);
				} else if (13 == interactTarget.type.type) {
					Game.instance.queueOrder(86, false, 0, interactTarget.waypoints[3], (int) Game.costOf(phaseParam));
				}
				phase++;
				return;
			}

			case 2:
				if ((Game.canCast || Game.canSummon) && Game.meter.isPathFinished()) {
					Game.meter.setState(interactTarget.waypoints[1][3]);
					Game.meter.setFacing(interactTarget.waypoints[1][5]);
				}
				// The session counts down in time scaled by Game.scaleTime.
				phaseParam -= (int) Game.scaleTime(dt);
				if (phaseParam <= 0) {
					setState(1);
					interactTarget.setState(1);
					Game.meter.setState(1);
					if (11 == interactTarget.type.type) {
						Game.instance.queueAction(-1, 114, 0, 0);
					}
					Game.instance.finishAll();
					GameScreen.copyVec3(position, savedPosition);
					setFlag(FLAG_MOVING, true);
					interactTarget.updateAnimation(0, true);
					Game.instance.commitChanges();
					Game.redrawMode = 2;
					phase = 1000;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Plays state 16 on the target, waits that state's duration, posts a result event, then pays
	 * once the channel is free.
	 */
	private void updateCollect(int dt) {
		switch (phase) {
			case 1:
				waitTimer = 0;
				if (!Game.hasResource(interactTarget.type.baseValues[4])) {
					Game.instance.postEvent(1, new Object[]{new Integer(25), new Integer(0)});
				}
				interactTarget.setState(16);
				phase++;
				return;

			case 2:
				waitTimer += dt;
				// The wait lasts stateDuration(16) ms. When that is 0, any dt above 0 ends it.
				if (waitTimer > interactTarget.stateDuration(16)) {
					int modifier = 1;
					if (!Game.hasResource(interactTarget.type.baseValues[4])) {
						modifier = 0;
					}
					Game.instance.postEvent(
							0,
							new Object[]{
									new Integer(0), new Integer(0), new Integer(0), new Integer(0), new Integer(modifier),
									new Integer(modifier), new Integer(modifier), new Integer(modifier), new Integer(1)
							}
					);
					phase++;
					return;
				}
				break;

			case 3:
				if (!Game.isChannelBusy()) {
					// A positive value selects pair 0 and anything else selects pair 1. The same
					// value is passed on to payActivity.
					int i = pickMoveSpeed() > 0 ? 0 : 1;
					Game.instance.payActivity(interactTarget.type.pairs[i][0], interactTarget.type.pairs[i][1], pickMoveSpeed(), interactTarget.type.baseValues[3], Game.hasBonus() ? interactTarget.type.baseValues[4] : 0, interactTarget.type.baseValues[5], interactTarget.type.baseValues[6]);
					phase = 1000;
					interactTarget.setState(1);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns baseValues[1], or baseValues[2] when a modifier is active and its bits include 0x1.
	 * pickAltSpeed does the same with bit 0x2.
	 */
	private int pickMoveSpeed() {
		int i = interactTarget.type.baseValues[1];
		if (Game.instance.hasModifier && (0x1 & Game.modifierOf(Game.instance.modifiers[Game.instance.currentIndex()])) != 0) {
			i = interactTarget.type.baseValues[2];
		}

		return i;
	}

	/**
	 * Like updateCollect, but without the target animation or the wait.
	 */
	private void updateDrop() {
		switch (phase) {
			case 1:
				if (!Game.hasResource(interactTarget.type.baseValues[4])) {
					Game.instance.postEvent(1, new Object[]{new Integer(25), new Integer(0)});
				}
				phase++;
				return;

			case 2: {
				int i = 1;
				if (!Game.hasResource(interactTarget.type.baseValues[4])) {
					i = 0;
				}
				Game.instance.postEvent(0, new Object[]{new Integer(0), new Integer(0), new Integer(i), new Integer(i), new Integer(0), new Integer(0), new Integer(0), new Integer(0), new Integer(1)});
				phase++;
				return;
			}


			case 3:
				if (!Game.isChannelBusy()) {
					int j = pickAltSpeed() > 0 ? 0 : 1;
					Game.instance.payActivity(interactTarget.type.pairs[j][0], interactTarget.type.pairs[j][1], pickAltSpeed(), interactTarget.type.baseValues[3], Game.hasBonus() ? interactTarget.type.baseValues[4] : 0, interactTarget.type.baseValues[5], interactTarget.type.baseValues[6]);
					phase = 1000;
				}
				break;

			default:
				break;

		}
	}
	private int pickAltSpeed() {
		int i = interactTarget.type.baseValues[1];
		if (Game.instance.hasModifier && (0x2 & Game.modifierOf(Game.instance.modifiers[Game.instance.currentIndex()])) != 0) {
			i = interactTarget.type.baseValues[2];
		}

		return i;
	}

	/**
	 * Stops the target's movement and turns it toward this unit unless it is in state 8, then
	 * attaches it.
	 */
	private void finishTask() {
		setState(1);
		interactTarget.stopMoving();
		switch (interactTarget.getState()) {
			case 8:
				break;

			default:
				interactTarget.setState(1);
				interactTarget.moveTowardPoint(position);
				break;
		}
		moveTowardPoint(interactTarget.position);
		Game.instance.attachUnit(interactTarget);
		Game.instance.refreshView();
	}
	/**
	 * Clears the selection and resumes the target's wandering. A target in state 8 keeps its
	 * facing, and any other re-faces along its path.
	 */
	private void abortTask() {
		Game.instance.beginSelect();
		Game.instance.clearSelection();
		switch (interactTarget.getState()) {
			case 8:
				break;

			default:
				interactTarget.replanPath();
				break;
		}
		interactTarget.startFollow();
	}

	/**
	 * Game.instance.tickUnit decides by how much the phase moves, so it can finish or drop the
	 * task.
	 */
	private void updateByTask(int dt) {
		phase += Game.instance.tickUnit(interactTarget);
	}
	private static void flushQueue(int dt) {
		Game.instance.processPending();
	}
	private static void drawHud(GraphicsBase g) {
		Game.instance.drawTalkName(g);
	}
	private void updateRequest() {
		switch (phase) {
			case 1:
				Game.instance.postEvent(6, null);
				phase++;
				return;
			case 2:
				if (!Game.isChannelBusy()) {
					phase = 1000;
				}
				break;
			default:
				break;
		}
	}
	/**
	 * The unit's place on the target's path follows the phase. Phase 300 on a path of 200 gives
	 * 60. Passing 600 completes the task.
	 */
	private void updateProgress() {
		if (phase > 0) {
			setState(18);
			if (phase > 600) {
				phase = 1000;
				setOverride(19);
				Game.queueEffect(0, -1, 86, 1, 0);
			}
			interactTarget.interpolatePath(phase * interactTarget.pathLength / 1000, position);
		}

	}

 	/**
 	 * Pairs with updateHaste. The first frame sets override 19, and while it lasts the phase is
 	 * pinned at 400 and the unit at the path start. After that the phase grows to 1000 and the
 	 * task completes.
 	 */
 	private void updateCountdown() {
		if (phase > 0) {
			setState(18);
			if (phase < 400) {
				setOverride(19);
			}
			if (phase >= 1000) {
				Game.queueEffect(0, -1, 86, 1, 0);
			}
			int x = phase;
			if (overrideState == 19) {
				phase = 400;
				x = 0;
			}
			interactTarget.interpolatePath(x * interactTarget.pathLength / 1000, position);
		}
	}
	private void updateSlow(int dt) {
		final int decayRatePerSecond = 200;
		// The phase falls by 200 per second, each press of UP adds 100, and the floor of 1
		// keeps the interaction from ending.
		phase -= dt * decayRatePerSecond / 1000;
		// Each UP press also moves the animation by one row entry.
		if (isKeyPressed(Canvas.UP)) {
			phase += 100;
			frameTick += frameCount / frames[frameIndex].length;
		}
		if (phase < 1) {
			phase = 1;
		}
	}

	/**
	 * Starts only once DOWN is pressed. After that it adds dt each frame, so 50 ms adds 50.
	 */
	private void updateHaste(int dt) {
		final int growthRatePerSecond = 1000;
		if (phase > 0 || isKeyPressed(Canvas.DOWN)) {
			phase += dt * growthRatePerSecond / 1000;
		}
	}
	private void drawCastBar(GraphicsBase g) {
		// Scales phase 0 to 600 onto progress 0 to 1000, so the bar empties at the completion
		// point. Phase 300 leaves 20 pixels.
		drawStatus(g, 0, phase * 1000 / 600, true, false);
	}
	private void drawWarning(GraphicsBase g) {
		drawStatus(g, 1, 0, true, false);
	}
	protected final void pokeTarget() {
		Game.queueEffect(0, -1, 86, 0, 0);
		interactTarget.interpolatePath(interactTarget.pathLength, position);
	}
	private void finishIfDone() {
		if (phase == 1000) {
			finishInteraction(true);
		}
	}
	/**
	 * Each frame sets the target's phase to 65536, the goal its updateSpring eases toward. The
	 * keys for pickSide set that goal to the target's pathLength, and the other side's keys set
	 * half its current amplitude. The game is won once the target reports isAtPathEnd.
	 */
	private void updateAim() {
		if (phase > 0) {
			interactTarget.phase = 65536;
			if (interactTarget.isAtPathEnd()) {
                phase = 1000;
				return;
			}
			if (isKeyDown(Game.iconActions[interactTarget.pickSide()]) || isKeyPressed(Game.iconActions[interactTarget.pickSide()])) {
				interactTarget.phase = interactTarget.pathLength;
			}
			if (isKeyDown(Game.iconActions[interactTarget.pickOtherSide()]) || isKeyPressed(Game.iconActions[interactTarget.pickOtherSide()])) {
				interactTarget.phase = (int) interactTarget.phaseTimer / 2;
			}
			int angle = Game.pressedAngle();
			if (Integer.MIN_VALUE != angle) {
				// The direction pad shows the last tick when pressed within a fixed angle of the
				// facing, and the first tick otherwise.
				frameTick = Math.abs(GameScreen.angleDiff(angle, facing)) < 102944 ? frameCount - 1 : 0;
			}
		}
	}
	private void drawTarget(GraphicsBase g) {
		if (phase > 0) {
			drawStatus(g, interactTarget.pickSide(), 0, !isKeyDown(Game.iconActions[interactTarget.pickSide()]), false);
			return;
		}
		drawStatus(g, 4, 0, true, false);
	}

	/**
	 * phaseTimer eases toward the phase at 87162 per second, faster upward. phaseParam acts as a
	 * swing clock that wraps at twice phaseTimer. travelled is set from the cosine of phaseParam's
	 * share of phaseTimer, scaled by half of phaseTimer.
	 */
	private void updateSpring(int dt) {
		if (0 == phase) {
			phase = 65536;
		}
		int j = 0x14000;
		if (phaseTimer < phase) {
			phaseTimer = Math.min(phase, phaseTimer + 87162 * dt / 1000);
		} else {
			if (phaseTimer > phase) {
				phaseTimer = Math.max(phase, phaseTimer - 87162 * dt / 1000);
			}
			j = 54613;
		}
		// At amplitude 0 the swing is skipped, because the modulo by phaseTimer * 2 would throw.
		if (0L != phaseTimer) {
			phaseParam += GameScreen.fixedMul((int) phaseTimer, j) * dt / 1000;
			phaseParam = (int) (phaseParam % (phaseTimer * 2L));
			travelled = GameScreen.fixedMul(GameScreen.cos(GameScreen.fixedMul(205888, GameScreen.fixedDiv(phaseParam, (int) phaseTimer))), (int) phaseTimer / 2);
		}
		// The swing point goes into savedPosition, and a linked target is carried there.
		computeSeek(savedPosition);
		if (null != interactTarget) {
			interactTarget.setPosition(savedPosition);
		}
	}

	/**
	 * Draws on layer 1 a line from the path midpoint, raised by extra[0], to the swing point, both
	 * shifted 5 pixels left and 90 pixels up. It ends in frame extra[2].
	 */
	private void drawPathLine(GraphicsBase g, byte layer) {
		if (0x01 != layer) {
			return;
		}
		if (0 == savedPosition[0] && 0 == savedPosition[1]) {
			return;
		}
		computeMidpoint(tempVecC);
		tempVecE[0] = Game.screenX(tempVecC) - 5;
		tempVecE[1] = Game.screenY(tempVecC) - 90;
		tempVecF[0] = Game.screenX(savedPosition) - 5;
		tempVecF[1] = Game.screenY(savedPosition) - 90;
		g.setColor(type.extra[1]);
		g.drawLine(tempVecE[0], tempVecE[1], tempVecF[0], tempVecF[1]);
		Game.drawFrame(g, type.extra[2], tempVecF[0], tempVecF[1], tempVecF[1]);
	}

	private void computeMidpoint(int[] out) {
		interpolatePath(pathLength / 2, out);
		out[2] += type.extra[0];
	}
	/**
	 * Gives the point extra[0] along the line from the midpoint toward the point travelled beyond
	 * the midpoint.
	 */
	private void computeSeek(int[] out) {
		computeMidpoint(tempVecA);
		interpolatePath(pathLength / 2 + travelled, tempVecB);
		GameScreen.subVec3(out, tempVecB, tempVecA);
		int i = GameScreen.vec3Length(out);
		GameScreen.lerpVec3(out, tempVecA, tempVecB, 0, i, type.extra[0] * 3 / 3);
	}

	/**
	 * Returns 2 when phaseParam is past phaseTimer, or 3 otherwise. The answer flips when waypoint
	 * 0 lies left of waypoint 1.
	 */
	private int pickSide() {
		if (((phaseParam > phaseTimer) ^ (waypoints[0][0] < waypoints[1][0]))) {
			return 2;
		}
		return 3;
	}
	private int pickOtherSide() {
		if (3 == pickSide()) {
			return 2;
		}
		return 3;
	}
	/**
	 * True when the amplitude has reached the full pathLength, the swing is past a third of it,
	 * and the clock is in its second half.
	 */
	private boolean isAtPathEnd() {
		if (phaseTimer == pathLength && travelled > pathLength / 3 && phaseParam > phaseTimer) {
			return true;
		}
		return false;
	}

	/**
	 * Links the target back to this unit, plays state 21 facing along the target's path, and
	 * updates the target once at dt 0 so it reacts at once.
	 */
	private void beginCatch() {
		phase = 1;
		interactTarget.interactTarget = this;
		setState(21);
		setFacing(interactTarget.pathAngleAt(0));
		interactTarget.update(0);
	}
	protected final void releaseTarget() {
		finishInteraction(false);
	}
	/**
	 * Moves the unit to the end of the target's path, unlinks the target, and queues effect 84
	 * with 1 for a win or 0 otherwise.
	 */
	private void finishInteraction(boolean result) {
		interactTarget.interpolatePath(interactTarget.pathLength, position);
		interactTarget.interactTarget = null;
		setState(1);
		Game.queueEffect(0, -1, 84, result ? 1 : 0, 0);
	}

	/**
	 * A balance game: phaseTimer is the slider position from 0 to 1000 and phaseParam its
	 * velocity. Each frame the velocity is pushed 42 away from the centre at 500, clamped to 600
	 * with its previous sign. Leaving 0 to 1000 loses, and a phase of 1000 wins.
	 */
	private void updateSwing(int dt) {
		if (phase > 0) {
			int i = 14;
			if (phaseTimer >= 500) {
				i = -14;
			}
			int j = phaseParam > 0 ? 1 : -1;
			// 600 / 14 is 42 in integer division. Below 500 the velocity drops by 42, and from 500
			// up it rises by 42.
			phaseParam -= 600 / i;
			if (Math.abs(phaseParam) > 600) {
				phaseParam = j * 600;
			}
			phaseTimer += dt * phaseParam / 1000;
			if (phaseTimer < 0 || phaseTimer > 1000) {
				phase = 0;
			}
			interactTarget.interpolatePath(phase * interactTarget.pathLength / 1000, position);
			if (0 == phase || 1000 == phase) {
				Game.queueEffect(0, -1, 82, 0 == phase ? 0 : 1, 0);
			}
		}
	}
	private void updateRoll(int dt) {
		if (phase > 0) {
			// 131072000 is 2000 in 16.16. Dividing it by pathLength, also in 16.16, gives a
			// per-second rate, and dt then scales it to this tick.
			int i = dt * (GameScreen.fixedDiv(131072000, GameScreen.toFixed(interactTarget.pathLength)) / 1000);
			phase += GameScreen.fixedToInt(i);
			// LEFT and RIGHT push the slider by 600 of velocity against the tipping.
			if (isKeyPressed(Canvas.LEFT)) {
				phaseParam -= 600;
			}
			if (isKeyPressed(Canvas.RIGHT)) {
				phaseParam += 600;
			}
		}
	}
	/**
	 * Draws the slider 50 pixels above the unit. Each side icon lights while blink is on and the
	 * slider is past the middle on its side. phaseTimer 250 puts the knob 9 pixels along a
	 * 38-pixel track.
	 */
	private void drawSlider(GraphicsBase g) {
		if (0 != phase) {
			getPositionInfo(tempVecE, 1);
			int x = tempVecE[0], y = tempVecE[1] - 50;
			boolean flag = Game.blinkOn();
			Game.drawStatusIcon(g, x - 33, y, 2, flag && phaseTimer > 500 ? 1 : 0);
			Game.drawStatusIcon(g, x + 32, y, 3, flag && phaseTimer < 500 ? 1 : 0);
			x = x - 19;
			Game.drawFrame(g, 0x2000, x, y);
			Game.drawFrame(g, 0x2001, (int) (x + 38L * phaseTimer / 1000L), y);
		}
	}
	private void beginJump() {
		setState(20);
		setFacing(interactTarget.pathAngleAt(0));
		setFlag(FLAG_MOVING, false);
		phase = 1;
		// Starts with a push of 18 either way and the slider 18 off centre to match.
		phaseParam = Game.randomBelow(100) > 49 ? 18 : -18;
		phaseTimer = 500 + phaseParam;
	}
	/**
	 * Ends the balance game as lost, putting the unit at the end of the target's path.
	 */
	protected final void resetInteraction() {
		phase = 0;
		interactTarget.interpolatePath(interactTarget.pathLength, position);
		Game.queueEffect(0, -1, 82, 0, 0);
	}
	/**
	 * Moves phaseTimer at phaseParam per second and stops it at 0 or 1000. phaseParam 800 from 0
	 * reaches 1000 after 1250 ms.
	 */
	private void updateDrift(int dt) {
		if (0 == phaseParam || 0 == dt) {
			return;
		}
		phaseTimer += phaseParam * dt / 1000;
		if (phaseTimer <= 0 || phaseTimer >= 1000) {
			phaseTimer = Math.min(1000L, Math.max(0L, phaseTimer));
			phaseParam = 0;
		}
	}
	/**
	 * Draws the two frames of clip stats[2], pushed apart in opposite directions by stats[0] and
	 * stats[1] times phaseTimer / 1000. Nothing is drawn at 1000.
	 */
	private void drawBody(GraphicsBase g, byte layer) {
		if (layer != 1) {
			return;
		}
		if (1000L == phaseTimer) {
			return;
		}
		int[] stats = type.stats;
		short[][] frames = Game.instance.getClip(stats[2]);
		int dx = 0, dy = 0;
		getPositionInfo(tempVecC, 1);
		if (0L != phaseTimer) {
			tempVecD[0] = stats[0] * (int) phaseTimer / 1000;
			tempVecD[1] = stats[1] * (int) phaseTimer / 1000;
			tempVecD[2] = 0;
			dx = Game.screenX(tempVecD);
			dy = Game.screenY(tempVecD);
			// The union of both frames' bounds is computed once into savedPosition and then used
			// as a clip, so the parted frames stay inside.
			if (savedPosition[0] == 0) {
				Game.getFrameBounds(frames[0][0], tempVecC[0], tempVecC[1], savedPosition);
				Game.getFrameBounds(frames[0][1], tempVecC[0], tempVecC[1], tempBox);
				GameScreen.unionBox(savedPosition, tempBox);
			}
			// The current clip is saved in tempBox and restored after drawing.
			Game.getClipBounds(g, tempBox);
			Game.clipTo(g, savedPosition);
		}
		Game.drawFrame(g, frames[0][0], tempVecC[0] + dx, tempVecC[1] + dy);
		Game.drawFrame(g, frames[0][1], tempVecC[0] - dx, tempVecC[1] - dy);
		if (0L != phaseTimer) {
			Game.setClip(g, tempBox);
		}
	}
	private boolean applyTurn(int key, int value) {
		switch (key) {
			case 1: {
				// Key 1 starts the drift: value 0 opens toward 1000, and any other value closes
				// toward 0.
				phaseParam = 0 == value ? 800 : -800;
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * Posts event 3 and finishes once the channel is free.
	 */
	private void updateSing() {
		switch (phase) {
			case 1:
				Game.instance.postEvent(3, new Object[0]);
				phase++;
				return;
			case 2:
				if (!Game.isChannelBusy()) {
					phase = 1000;
				}
				break;
			default:
				break;
		}
	}

	private void updateSteal() {
		switch (phase) {
			case 1:
				// Without the required item, event 9 is posted and the interaction ends.
				if (Game.instance.hasItem(interactTarget.type.pairs[0][0])) {
					Game.instance.postEvent(1, new Object[]{new Integer(2), new Integer(0)});
					phase++;
					return;
				}
				Game.instance.postEvent(1, new Object[]{new Integer(9), new Integer(0)});
				phase = 0;
				return;

			case 2:
				if (Game.instance.payActivity(interactTarget.type.pairs[0][0], interactTarget.type.pairs[0][1], interactTarget.type.baseValues[1], interactTarget.type.baseValues[3], interactTarget.type.baseValues[4], interactTarget.type.baseValues[5], interactTarget.type.baseValues[6])) {
					Game.queueEffect(0, -1, 26, 0, 0);
					setState(26);
					// The unit plays state 26 at the target's waypoint 0 and ends at waypoint 1.
					setPosition(interactTarget.waypoints[0]);
					setFacing(interactTarget.facing);
					Game.instance.commitChanges();
					Game.redrawMode = 2;
					phase++;
					return;
				}
				phase = 0;
				return;

			case 3:
				if (Game.isAnimDone()) {

					Game.queueEffect(0, -1, 26, 1, 0);
					setState(1);
					setPosition(interactTarget.waypoints[1]);
					Game.instance.commitChanges();

					Game.redrawMode = 2;
					phase = 1000;
				}
				break;
			default:
				break;
		}
	}
	private void updateMark() {
		switch (phase) {
			case 1: {
				// route number is kept in the second byte of the target's flags
				int i = (0xff00 & interactTarget.flags) >> 8;
				// Example: flags 0x0300 give route 3, which matches activeRoute 2 and ends with an
				// effect instead.
				if (Game.instance.activeRoute == i - 1) {
					phase = 0;
					Game.queueEffect(0, -1, 0, interactTarget.typeIndex, 0);
					return;
				}
				phase = 2;
				Game.queueEffect(0, -1, 46, 0, 0);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Reads four ints in areaBox order.
	 */
	public final void readAreaBox(DataInputStream stream) throws IOException {
		areaBox = new int[4];
		areaBox[0] = stream.readInt();
		areaBox[1] = stream.readInt();
		areaBox[2] = stream.readInt();
		areaBox[3] = stream.readInt();
	}

	Unit() {}

	Unit(SpriteData spriteData, int index) {
		initialize(spriteData, index);
	}
	/**
	 * The mask starts with every capability in loadedSections. spriteSets is set before
	 * resetAnimation because the frame lookup reads it.
	 */
	private void initialize(SpriteData type, int index) {
		this.type = type;
		typeIndex = index;
		if (null != type.bonuses) {
			attributes = new int[type.bonuses.length];
			System.arraycopy(type.bonuses, 0, attributes, 0, type.bonuses.length);
		}
		hitPoints = this.type.maxHitPoints;
		flags = this.type.bits;
		age = 0;
		mask = this.type.loadedSections;
		if (hasFlag(FLAG_DIRECTED)) {
			spriteSets = Game.defaultSpriteSets;
		}
		if (hasFlag(FLAG_ANIMATED)) {
			resetAnimation();
		}
		if (hasFlag(FLAG_ATTACHABLE))
			beginMode(2);
	}


	/**
	 * Held means down right now. isKeyPressed reports a press through Game.isGameActionPressed.
	 */
	private static boolean isKeyDown(int key) {
		return Game.isGameActionHeld(Game.heldKeys, key);
	}
	private static boolean isKeyPressed(int key) {
		return Game.isGameActionPressed(key);
	}


	// flags update
	protected final boolean hasFlag(int flag) {
		if (0 != (mask & 1 << flag)) {
			return true;
		}
		return false;
	}

	/**
	 * Switching on keeps only bits in type.loadedSections. With loadedSections 0x22, flag 1 sets
	 * 0x2 and flag 0 sets nothing. Switching off always clears the bit.
	 */
	public final void setFlag(int flag, boolean state) {
		if (state) {
			mask |= type.loadedSections & 1 << flag;
			if (flag == 1) {
				Game.instance.notifyState((byte) 0x04);
				// Re-enabling walking syncs lastPosition so walkStep does not check a stale
				// stretch.
				GameScreen.copyVec3(lastPosition, position);
				return;
			}

		} else {
			mask &= ~(1 << flag);
		}
	}

	public static void setFlagForAll(int flag, boolean state) {
		Vector units = Game.units;
		for (int i = 0; i < units.size(); i++) {
			((Unit) units.elementAt(i)).setFlag(flag, state);
		}
	}

	/**
	 * -1 always counts as present.
	 */
	final boolean hasEffect(int flag) {
		if (-1 == flag) {
			return true;
		}
		if (0 != (flags & flag)) {
			return true;
		}
		return false;
	}
	/**
	 * Healing is capped at maxHitPoints. Damage is ignored at 0 hit points or while effect bit 1
	 * is set. Hit points 30 and offset -50 give 0 and call die. Returns whether the value changed.
	 */
	private boolean adjustHealth(int offset) {
		short i = hitPoints;
		if (offset >= 0) {
            hitPoints = (short) Math.min(hitPoints + offset, type.maxHitPoints);
        }
		else if (hitPoints > 0 && !hasEffect(1)) {
			hitPoints = (short) Math.max(0, hitPoints + offset);
			if (0 == hitPoints) {
				die(2000);//2 sec
			}
		}
		if (i != hitPoints) {
			return true;
		}
		return false;
	}

	private void releaseSlot() {
		if (-1 != pendingSlot) {
			Game.instance.queueUnitOrder(pendingSlot, false, 0, this);
			pendingSlot = -1;
		}
	}

	/**
	 * Flag 0x04 stops behavior and targeting. Two effects are queued at half of dt and at dt.
	 */
	private void die(int dt) {
		hitPoints = 0;
		flags |= 0x04;
		flags |= 0x02;
		releaseSlot();
		setState(23);
		Game.queueEffect(dt / 2, typeIndex, 2, 100, 0);
		Game.queueEffect(dt, -1, 0, typeIndex, 0);
		Game.unitDied(this);

	}

	/**
	 * lastPosition is copied first so that input or path moves made below are checked by walkStep
	 * in the same frame. lastState and lastFacing are stored last so the next frame's
	 * updateAnimation sees what changed.
	 */
	public final void update(int dt) {
		GameScreen.copyVec3(lastPosition, position);
		if (overrideTimer > 0) {
			overrideTimer = Math.max(0, overrideTimer - dt);
			if (0 == overrideTimer) {
				setOverride(0);
			}
		}
		age += dt;
		if (0 != blinkDuration) {
			blinkTimer += dt;
		}
		if (hasFlag(FLAG_CONTROLLED)) {
			updateBehavior(dt);
		}
		if (hasFlag(FLAG_MOVING)) {
			walkStep();
		}
		if (hasFlag(FLAG_AI_ACTIVE)) {
			updateMode(dt);
		}
		if (hasFlag(FLAG_LOCKED)) {
			tryRecall();
		}
		if (hasFlag(FLAG_EXCLUSIVE)) {
			updateSpring(dt);
		}
		if (hasFlag(FLAG_ANIMATED)) {
			updateAnimation(dt, false);
		}
		if (hasFlag(FLAG_FADING)) {
			updateDrift(dt);
		}

		lastState = getState();
		lastFacing = facing;
	}

	public final void render(GraphicsBase g, byte layer) {
		if (0 != (this.flags & 0x10)) {
			return;
		}
		// Hides the unit on even spans: with blinkDuration 200, timer values 0 to 199 are hidden
		// and 200 to 399 are shown.
		if (0 != blinkDuration && 0 == blinkTimer / blinkDuration % 2) {
			return;
		}
		if (hasFlag(FLAG_ANIMATED)) {
			drawSprite(g, layer);
		}
		if (hasFlag(FLAG_CONTROLLED)) {
			drawOverlay(g, layer);
		}
		if (hasFlag(FLAG_EXCLUSIVE)) {
			drawPathLine(g, layer);
		}
		if (hasFlag(FLAG_LOCKED)) {
			drawIcon(g, layer);
		}
		if (hasFlag(FLAG_FADING)) {
			drawBody(g, layer);
		}
	}
	// state flags
	public final int getState() {
		if (0 != overrideState) {
			return overrideState;
		}
		return baseState;
	}
	/**
	 * Swaps the state's bits from SpriteData.values in flags. State 0 has no bits, and setting the
	 * current state again does nothing.
	 */
	public final void setState(int state) {
		if (!locked && state != baseState) {
			if (0 != baseState) {
				flags &= ~SpriteData.values[baseState];
			}
			baseState = state;
			if (0 != baseState) {
				flags |= SpriteData.values[baseState];
			}
		}
	}
	private void setOverride(int state) {
		if (locked) {
			return;
		}
		// Passing the current override again restarts its timer. Passing 0 clears it without
		// touching the timer.
		if (state != 0) {
			// The override lasts at least 1 ms even when the state's animation duration is 0.
			overrideTimer = Math.max(1, stateDuration(state));
		}
		if (state != overrideState) {
			if (0 != overrideState) {
				flags &= ~SpriteData.values[overrideState];
			}
			overrideState = state;
			if (0 != overrideState) {
				flags |= SpriteData.values[overrideState];
			}
		}
	}

	/**
	 * Units with no positive radius are never in range. The circle shape tests approxHypot against
	 * radius plus radiusSkew, and an unknown shape returns false.
	 */
	public final boolean isInRange(int x, int y, int radiusSkew) {
		if (type.radius <= 0) {
			return false;
		}
		switch (type.shape) {
			case 0: { // circle
				if (GameScreen.approxHypot(x - position[0], y - position[1]) < type.radius + radiusSkew) {
					return true;
				}
				return false;

			}
			case 1: {// box
				// For the box shape, the target's box (x half-size radius, y half-size range) must
				// overlap the square of half-size radiusSkew around the point.
				int i = Math.max(position[0] - type.radius, x - radiusSkew), j = Math.min(position[0] + type.radius, x + radiusSkew), k = Math.max(position[1] - type.range, y - radiusSkew), l = Math.min(position[1] + type.range, y + radiusSkew);
				if (i < j && k < l) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
}
