/*
 * Runs the game's canvas: a frame loop, key tracking, fixed-point math, bitmap-font text, binary
 * resource readers and a sprite cache organised by sheet. The constructor makes the canvas current
 * and sets the static instance that most static helpers use. initGame must then set up the key
 * arrays, fonts and painter before startThread starts the loop. Each frame, run calls updateLogic,
 * paints synchronously through requestRepaint, paint, flushBuffer and renderFrame, calls
 * updateScene, then rotates key presses with updateKeys. Sprites are addressed by a frame id whose
 * high byte selects a sheet and low byte a frame, so loadImageTables must fill the per-sheet
 * tables before any frame is measured or drawn. Sheet images are loaded on demand or by
 * preloadImages according to reference counts, and the least recently used sheet is evicted when a
 * load fails.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
	/**
	 * Back buffer, made only when the platform canvas is not double buffered; paint copies it to
	 * the screen.
	 */
	private Image offscreen;
	private Graphics offscreenGraphics;
	/**
	 * The value of paused as run last saw it, so the loop acts once on each pause or resume
	 * transition.
	 */
	protected static boolean lastPaused;
	protected static boolean paused;
	/**
	 * Set by signalQuit. It ends the run loop, and hideNotify stops pausing once it is set.
	 */
	protected static boolean quitting;
	protected static int keyCounterA;
	protected static int keyCounterB;
	/**
	 * Shared renderer created in initGame; flushBuffer points it at the canvas Graphics for each
	 * frame.
	 */
	public static GraphicsBase painter;
	public static MIDlet midlet;
	/**
	 * Set by the constructor. Static helpers such as openResource, getSprite and isGameActionHeld
	 * reach the canvas through it, so they need a constructed GameScreen.
	 */
	public static GameScreen instance;
	public static Display display;
	protected static long currentTime;
	/**
	 * Counts frames run while not paused; resetTiming sets it back to zero.
	 */
	protected static int frameCount;
	/**
	 * Index 0 is the label of the key the code handles as -6, index 1 of the one handled as -7. A
	 * null label makes keyPressed treat that key as an ordinary key.
	 */
	protected static String[] softKeyLabels;
	/**
	 * Values paired with the labels. setSoftKeysByIndex stores the text id here, including a
	 * negative id for a side with no label.
	 */
	protected static int[] softKeyValues;
	protected static boolean leftSoftHeld;
	protected static boolean rightSoftHeld;
	/**
	 * Tapped flags last until the end of the frame in which the press arrived, so a press and
	 * release within one frame still shows the soft key as active when that frame is drawn.
	 */
	protected static boolean leftSoftTapped;
	protected static boolean rightSoftTapped;
	/**
	 * Scratch box of left, top, right, bottom, written by getFrameBounds and read by drawFrame,
	 * getFrameWidth, getFrameHeight and buildFrameImage; each of these calls overwrites it.
	 */
	public static int[] spriteRect;
	/**
	 * Second scratch box: drawFrame keeps the clip in it and buildFrameImage each part's bounds.
	 */
	public static int[] visibleRect;
	protected static Random random;

	// fixed-point sine lookup table over a quarter turn (16.16 fixed point)
	private static final int[] sineTable;
	/**
	 * Number of interpolation intervals: 33 samples give 32 steps, each 1/32 of a quarter turn.
	 */
	private static final int sineSteps;

	// angles are 16.16 fixed-point radians; a full turn is 2*pi
	protected static final int fullTurn = 411776;
	protected static final int halfTurn = 205888;
	protected static final int quarterTurn = 102944;

	// d-pad keys
	protected static final int[] dpadKeyCodes = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8};
	/**
	 * Eighths of fullTurn, since 51472 is fullTurn / 8: the entries are 5/8, 6/8, 7/8, 4/8, 0,
	 * 3/8, 2/8 and 1/8 of a turn.
	 */
	protected static final int[] angleConstants = {257360, 308832, 360304, 205888, 0, 154416, 102944, 51472};
	/**
	 * Parallel to dpadKeyCodes: keys 2, 4, 6 and 8 map to 7/8, 5/8, 1/8 and 3/8 of a turn.
	 */
	protected static final int[] dpadAngles = {angleConstants[2], angleConstants[0], angleConstants[7], angleConstants[5]};

	// game actions, read as key state bits
	protected static final int[] directionActions = {Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN};
	/**
	 * Parallel to directionActions, with the same angles as dpadAngles.
	 */
	protected static final int[] directionActionAngles = {angleConstants[2], angleConstants[0], angleConstants[7], angleConstants[5]};

	// direction vector
	public static int targetAngle;
	/**
	 * Set by setDirection to magnitude times cos and sin of the angle, both in 16.16 fixed point.
	 */
	public static int dirX;
	public static int dirY;

	// held/pressed key state (8 slots each)
	protected static int[] heldKeys;
	/**
	 * Keys pressed during the current frame. addKey and updateKeys both hold the class lock while
	 * touching it.
	 */
	protected static int[] pressedKeys;
	/**
	 * Copy of the previous frame's presses, read by wasKeyPressed and isGameActionPressed.
	 */
	protected static int[] lastPressedKeys;
	/**
	 * Snapshot of getKeyStates, taken at the end of each frame by updateKeys.
	 */
	protected static int keyStates;
	/**
	 * Resource path table that openResource reads once, from the first index file it is given.
	 */
	static String[] resourceNames;
	static boolean soundOn;

	// --- frame data ---
	protected static String[] imagePaths;
	/**
	 * Priority of each image, read from /Images.bin. imageOrder lists image indices sorted by it,
	 * highest first, for preloadImages.
	 */
	protected static int[] imagePriorities;
	protected static int[] imageOrder;
	/**
	 * Reference count per sheet. preloadImages loads a sheet with a positive count, and
	 * releaseImage drops a sheet whose count falls to zero.
	 */
	protected static byte[] imageRefCounts;
	protected static Image[] images;
	/**
	 * Sheets decoded as IndexedBitmap for drawing through PixelGraphics; images holds the same
	 * sheets as platform Images for other renderers.
	 */
	protected static IndexedBitmap[] sprites;
	/**
	 * Three slots for sheets built at run time by buildGeneratedFrames, addressed by sheet ids 56
	 * to 58.
	 */
	protected static Image[][] generatedImages;
	/**
	 * Number of base frames per sheet; a frame index at or above it selects a composite frame.
	 */
	protected static short[] frameSheetCounts;
	/**
	 * Seven shorts per base frame: anchor x and y, width, height, flag bits, then source x and y
	 * within the sheet image.
	 */
	protected static short[][] frameTables;
	protected static short[][] generatedFrameData;
	/**
	 * Seven shorts per composite frame, laid out like frameTables, except that [5] and [6] hold
	 * the start and end of its part range in compositeParts, counted in parts of three shorts.
	 */
	protected static short[][] compositeFrameTables;
	protected static short[][] compositeParts;
	/**
	 * Colour tables filled by loadPalettes. paletteIndex picks one for drawing through
	 * PixelGraphics, and -1 means none.
	 */
	protected static int[][] palettes;
	protected static int paletteIndex;
	protected static boolean imagesPreloaded;
	/**
	 * The useClock value at each sheet's last fetch; evictOldestImage drops the loaded sheet with
	 * the lowest stamp.
	 */
	static int[] imageLastUse;
	static int useClock;
	/**
	 * Clip data read by loadClips, indexed by clip id.
	 */
	protected short[][][] clipFrames;
	/**
	 * Indexed by clip set (0 to 14) and clip index (0 to 18), as loaded by loadHumanClips.
	 */
	public static short[][][][] humanClips;
	/**
	 * Milliseconds since the previous frame, capped at 200 and zero on the first frame after a
	 * timing reset.
	 */
	static long frameDelta;
	static long lastFrameTime;
	/**
	 * Set by requestRepaint and cleared by paint, so only repaints that the loop requests render a
	 * new frame.
	 */
	static boolean needsPaint;
	public static int repaintCount;
	/**
	 * Saved soft-key states, each a four-element array: left label, right label, left value, right
	 * value.
	 */
	static Stack softKeyStack;

	/**
	 * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased. The
	 * canvas makes itself current and sets the static instance, midlet and display that the rest
	 * of the class relies on.
	 */
	GameScreen(MIDlet midlet) {
		super(false);
		// The back buffer is made only when the platform does not double buffer.
		if(!this.isDoubleBuffered()) {
			this.offscreen = Image.createImage(this.getWidth(), this.getHeight());
			if(this.offscreen != null) {
				this.offscreenGraphics = this.offscreen.getGraphics();
			}
		}
		this.setFullScreenMode(true);
		instance = this;
		GameScreen.midlet = midlet;
		display = Display.getDisplay(GameScreen.midlet);
		display.setCurrent(this);
	}

	/**
	 * Marks the loop to end and stops music. The run thread calls notifyDestroyed once its current
	 * pass finishes.
	 */
	public static void quit() {
		signalQuit();
		instance.clearAudio();
	}

	public static int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Returns a uniform value in [0, bound), or 0 for a bound of zero or less. The raw value is
	 * masked to be non-negative, and raws from the last incomplete block of bound values are
	 * rejected. That block is detected when raw - result + bound - 1 overflows: for bound 3 and
	 * raw 2147483647, result is 1 and 2147483646 + 2 wraps negative, so the loop draws again.
	 */
	public static int randomBelow(int bound) {
		if(bound <= 0) {
			return 0;
		} else {
			int result;
			int raw;
			do {
				raw = nextRandom() & Integer.MAX_VALUE;
				result = raw % bound;
			} while(raw - result + bound - 1 < 0);

			return result;
		}
	}

	public static int signOf(int a) {
		return a > 0?1:(a < 0?-1:0);
	}

	/**
	 * Division that rounds toward negative infinity, built on floorMod: floorDiv(-3, 5) = (-3 - 2)
	 * / 5 = -1, where plain division gives 0.
	 */
	public static int floorDiv(int a, int b) {
		return (a - floorMod(a, b)) / b;
	}

	/**
	 * For a positive b the result lies in [0, b): floorMod(-3, 5) is 2, where -3 % 5 is -3.
	 */
	public static int floorMod(int a, int b) {
		int r = a % b;
		return r < 0?r + b:r;
	}

	/**
	 * Maps t from the range t0..t1 onto a..b without clamping, using a long product so that wide
	 * spans do not overflow. lerp(0, 100, 0, 10, 5) = 50 and lerp(0, 100, 0, 10, 15) = 150. An
	 * empty range (t0 == t1) or a == b returns a.
	 */
	public static int lerp(int a, int b, int t0, int t1, int t) {
		int result = a;
		int da = b - a;
		int dt = t1 - t0;
		if(da != 0 && dt != 0) {
			result = a + (int)((long)da * (t - t0) / dt);
		}

		return result;
	}

	/**
	 * Converts an integer to 16.16 fixed point; a value whose shifted form does not fit an int
	 * returns 0 rather than a wrapped value.
	 */
	public static int toFixed(int a) {
		long wide = (long)a << 16;
		return wide <= Integer.MAX_VALUE && wide >= Integer.MIN_VALUE?(int)wide:0;
	}

	/**
	 * The arithmetic shift rounds negative values toward negative infinity: -0.5 (-32768) gives
	 * -1.
	 */
	public static int fixedToInt(int a) {
		return a >> 16;
	}

	/**
	 * Narrows a long, returning 0 for anything outside int range.
	 */
	public static int longToInt(long a) {
		return a <= Integer.MAX_VALUE && a >= Integer.MIN_VALUE?(int)a:0;
	}

	/**
	 * Multiplies two 16.16 values in 64 bits and rounds to nearest by adding half a unit before
	 * the shift. 1.5 (98304) times 2.0 (131072) gives 3.0 (196608). A product out of int range
	 * becomes 0.
	 */
	public static int fixedMul(int a, int b) {
		return longToInt((long)a * b + 32768L >> 16);
	}

	/**
	 * Shifts the dividend up 16 bits in a long before dividing, which keeps the fraction: 1.0 /
	 * 4.0 gives 16384 (0.25). A zero divisor throws ArithmeticException.
	 */
	public static int fixedDiv(int a, int b) {
		return longToInt(((long)a << 16) / b);
	}

	/**
	 * Estimates sqrt(a*a + b*b) without multiplying, as a + b - min * (1/2 + 1/4 - 1/16). For
	 * 30000 and 40000 it gives 70000 - 15000 - 7500 + 1875 = 49375, against an exact 50000.
	 */
	public static int approxHypot(int a, int b) {
		if(a < 0) a = - a;
		if(b < 0) b = - b;
		int min = a < b?a:b;
		return a + b - (min >> 1) - (min >> 2) + (min >> 4);
	}

	/**
	 * Estimates a 3-D length from the absolute components as largest + 11/32 of the middle + 1/4
	 * of the smallest. The three swaps leave z largest, y middle and x smallest.
	 */
	public static int approxLength3(int x, int y, int z) {
		if(x < 0) x = - x;
		if(y < 0) y = - y;
		if(z < 0) z = - z;
		int tmp;
		if(y < x) {
			tmp = x;
			x = y;
			y = tmp;
		}

		if(z < y) {
			tmp = y;
			y = z;
			z = tmp;
		}

		if(y < x) {
			tmp = x;
			x = y;
			y = tmp;
		}

		return z + 11 * (y >> 5) + (x >> 2);
	}

	public static void copyVec3(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
	}

	/**
	 * Vectors are int arrays using their first two or three entries. dst may be the same array as
	 * an input, because each component is read before it is written.
	 */
	public static void addVec2(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] + b[0];
		dst[1] = a[1] + b[1];
	}

	public static void subVec2(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
	}

	public static void subVec3(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
		dst[2] = a[2] - b[2];
	}

	/**
	 * Scales both components by a 16.16 factor, so 32768 halves the vector.
	 */
	public static void scaleVec2(int[] dst, int[] src, int factor) {
		dst[0] = fixedMul(src[0], factor);
		dst[1] = fixedMul(src[1], factor);
	}

	/**
	 * Dot product of two 16.16 vectors, with each product rounded separately by fixedMul.
	 */
	public static int dotVec2(int[] a, int[] b) {
		return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
	}

	/**
	 * Angle of the vector with x in [0] and y in [1], in atan2's convention; a zero vector gives
	 * Integer.MIN_VALUE.
	 */
	public static int vec2Angle(int[] vec) {
		return atan2(vec[0], vec[1]);
	}

	public static int vec2Length(int[] vec) {
		return approxHypot(vec[0], vec[1]);
	}

	public static int vec3Length(int[] vec) {
		return approxLength3(vec[0], vec[1], vec[2]);
	}

	public static void lerpVec3(int[] dst, int[] a, int[] b, int t0, int t1, int t) {
		for(int i = 0; i < 3; ++i) {
			dst[i] = lerp(a[i], b[i], t0, t1, t);
		}
	}

	// sine function (input angle in 16.16 fixed-point radians, output in 16.16 fixed point)
	public static int sin(int a) {
		// Reduces the angle to [0, fullTurn), then folds it into the first quadrant: the second
		// half-turn flips the sign, and the second quarter is mirrored about a quarter turn. The
		// matching 1/32 segment of sineTable is then linearly interpolated. For an eighth of a
		// turn (51472) the upper edge of segment 15 is exactly 51472, so the result is
		// sineTable[16] = 46340, about 0.7071.
		int normalized = floorMod(a, fullTurn);
		int sign = 1;
		if(normalized > halfTurn) {
			normalized -= halfTurn;
			sign = -1;
		}

		if(normalized > quarterTurn) {
			normalized = halfTurn - normalized;
		}

		int prev = 0;

		for(int i = 0; i < sineSteps; ++i) {
			// Multiplying before dividing makes the last edge equal quarterTurn exactly.
			int next = quarterTurn * (i + 1) / sineSteps;
			if(normalized >= prev && normalized <= next) {
				return lerp(sineTable[i], sineTable[i + 1], prev, next, normalized) * sign;
			}

			prev = next;
		}

		return 0;
	}

	// cosine function (same format as sin)
	public static int cos(int a) {
		// At angle 0 this reads the final sample, so cos(0) is 65536.
		return sin(a + quarterTurn);
	}

	// two-argument arctangent (returns angle in 16.16 fixed-point radians)
	public static int atan2(int dx, int dy) {
		// Integer.MIN_VALUE marks an undefined angle, the same marker pressedAngle returns for no
		// input.
		if(dx == 0 && dy == 0) {
			return Integer.MIN_VALUE;
		} else {
			// After taking absolute values, the loop finds the table step where dy * sin(t) - dx *
			// cos(t) goes from non-positive to non-negative, which is where tan(t) = dx / dy.
			// offset and sign turn t into quarterTurn - t for dx, dy >= 0 and mirror it for the
			// other quadrants, so results run from -halfTurn to halfTurn, measured from +dx toward
			// +dy. atan2(65536, 0) is 0 and atan2(0, 65536) is quarterTurn.
			int sign = -1;
			int offset = quarterTurn;
			if(dx < 0) {
				sign = 1;
				dx = - dx;
			}

			if(dy < 0) {
				sign = - sign;
				offset = - offset;
				dy = - dy;
			}

			int prev = fixedMul(dy, sineTable[0]) - fixedMul(dx, sineTable[sineSteps]);

			int next;
			for(int i = 0; i < sineSteps; ++i) {
				next = fixedMul(dy, sineTable[i + 1]) - fixedMul(dx, sineTable[sineSteps - 1 - i]);
				if(prev <= 0 && next >= 0) {
					int start = offset + sign * quarterTurn * i / sineSteps;
					int end = offset + sign * quarterTurn * (i + 1) / sineSteps;
					// With t set to 0, lerp returns the angle at which the interpolated value
					// crosses zero between the two samples.
					return lerp(start, end, prev, next, 0);
				}

				prev = next;
			}

			return Integer.MIN_VALUE;
		}
	}

	// normalize angle to (-halfTurn, halfTurn]
	public static int normalizeAngle(int a) {
		// -3 * quarterTurn (-308832) wraps to 102944, a quarter turn; halfTurn itself stays
		// halfTurn.
		int normalized = floorMod(a, fullTurn);
		if(normalized > halfTurn) {
			normalized -= fullTurn;
		}

		return normalized;
	}

	// wrap angle to [0, fullTurn)
	public static int wrapAngle(int a) {
		return floorMod(a, fullTurn);
	}

	/**
	 * Signed shortest rotation from b to a. angleDiff(10000, 400000) is normalizeAngle(-390000) =
	 * 21776, because going forward past a full turn is the shorter way.
	 */
	public static int angleDiff(int a, int b) {
		return normalizeAngle(a - b);
	}

	/**
	 * With direct set, value is scaled linearly by scale / fullTurn. Otherwise the angle is
	 * rounded to the nearest of scale equal sectors and wrapped. For scale 8, halfTurn gives
	 * (1647104 + 205888) / 411776 = 4, and an angle just below fullTurn rounds to 8, which wraps
	 * to 0.
	 */
	public static int fixedScale(int value, int scale, boolean direct) {
		return direct?value * scale / fullTurn:(value * scale + halfTurn) / fullTurn % scale;
	}

	// read d-pad keys or key states as angle
	public static int pressedAngle() {
		// Held number keys take precedence over game-action state bits, and within each list the
		// first match in array order wins. Integer.MIN_VALUE means no direction.
		for(int i = 0; i < dpadKeyCodes.length; ++i) {
			if(isKeyHeld(dpadKeyCodes[i])) {
				return wrapAngle(dpadAngles[i]);
			}
		}

		for(int i = 0; i < directionActions.length; ++i) {
			if(isKeyStateSet(directionActions[i])) {
				return wrapAngle(directionActionAngles[i]);
			}
		}

		return Integer.MIN_VALUE;
	}

	/**
	 * Stores the angle of (dx, dy), or Integer.MIN_VALUE for a zero vector.
	 */
	public static void setTargetAngle(int dx, int dy) {
		targetAngle = atan2(dx, dy);
	}

	/**
	 * magnitude is 16.16: magnitude 65536 at angle 0 gives dirX 65536 and dirY 0.
	 */
	public static void setDirection(int angle, int magnitude) {
		dirX = fixedMul(magnitude, cos(angle));
		dirY = fixedMul(magnitude, sin(angle));
	}

	// union two bounding boxes into box
	public static void unionBox(int[] box, int[] other) {
		// A box whose left and right are both 0 counts as empty horizontally and takes other's
		// span; the vertical axis is handled the same way on its own. Unioning (0,0,0,0) with
		// (5,6,10,12) therefore gives (5,6,10,12), not (0,0,10,12).
		if(0 == box[0] && 0 == box[2]) {
			box[0] = other[0];
			box[2] = other[2];
		} else {
			box[0] = Math.min(box[0], other[0]);
			box[2] = Math.max(box[2], other[2]);
		}

		if(0 == box[1] && 0 == box[3]) {
			box[1] = other[1];
			box[3] = other[3];
		} else {
			box[1] = Math.min(box[1], other[1]);
			box[3] = Math.max(box[3], other[3]);
		}
	}

	// format: left top right bottom
	// return true if intersects
	public static boolean intersectBoxes(int[] a, int[] b, int[] out) {
		// out receives the overlap even when it is empty, in which case right <= left or bottom <=
		// top. Boxes that only touch along an edge do not intersect.
		int left = Math.max(a[0], b[0]);
		int top = Math.max(a[1], b[1]);
		int right = Math.min(a[2], b[2]);
		int bottom = Math.min(a[3], b[3]);
		if(out != null) {
			out[0] = left;
			out[1] = top;
			out[2] = right;
			out[3] = bottom;
		}

		return left < right && top < bottom;
	}

	/**
	 * Loads four fonts from one resource, matching the 0-to-3 index range that getFont accepts.
	 */
	final void loadFonts() throws IOException {
		BitmapFont.loadAll(this.getClass().getResourceAsStream("/fnt.all"), 4);
	}

	static final BitmapFont getFont(int fontIndex) {
		// Only the low 16 bits form the index, so style flags such as 0x10000 are ignored here.
		// Any other index gives null, and the height and width helpers then report 0.
		int index = fontIndex & 0xffff;
		return index >= 0 && index < 4?BitmapFont.getFont(index):null;
	}

	static final int getFontHeight(int fontIndex) {
		BitmapFont font = getFont(fontIndex);
		return font != null?font.glyphHeight:0;
	}

	static final int getStringWidth(int fontIndex, String text) {
		BitmapFont font = getFont(fontIndex);
		return font != null?font.stringWidth(text):0;
	}

	// word-wrap text into lines that fit within maxWidth
	static final Vector wrapText(String text, int fontIndex, int maxWidth) {
		// Returns null for an unknown font. A line breaks at the last space before the character
		// that overflows it, or at that character when the line has no space, and an explicit
		// newline always breaks. A virtual newline past the end flushes the last line, so empty
		// text gives one empty line. With 5-pixel characters and maxWidth 12, "ab cd" overflows at
		// the space at index 2 and yields "ab" and "cd".
		BitmapFont font = getFont(fontIndex);
		if(null == font) {
			return null;
		} else {
			Vector lines = new Vector();
			int lineStart = 0;
			int lastSpace = 0;
			int lineWidth = 0;
			int textLen = text.length();
			int i = 0;

			while(i <= textLen) {
				boolean breakLine = false;
				char ch = '\n';
				if(i < textLen) {
					ch = text.charAt(i);
				}

				if(ch == ' ') {
					lastSpace = i;
				}

				if(ch == '\n') {
					breakLine = true;
				} else {
					lineWidth += font.charWidth(ch);
					if(lineWidth > maxWidth) {
						breakLine = true;
					}
				}

				if(breakLine) {
					// With no space since the line began, or at a newline, the break is at the
					// current position, and the overflowing character starts the next line.
					if(lastSpace == lineStart || ch == '\n') {
						lastSpace = i;
					}

					// Rewinding to the space moves the overflowing word whole to the next line.
					if(lastSpace != lineStart) {
						i = lastSpace;
					}

					// A newline or space at the break point is skipped. A space that was rewound
					// to stays at the start of the next line and is removed by trim.
					if(ch == '\n' || ch == ' ') {
						++i;
					}

					lines.addElement(text.substring(lineStart, lastSpace).trim());
					lineStart = i;
					lastSpace = i;
					lineWidth = 0;
				} else {
					++i;
				}
			}

			return lines;
		}
	}

	/**
	 * The 0x10000 flag turns the outline off.
	 */
	static final void drawText(GraphicsBase graphics, String text, int fontIndex, int x, int y, int anchor, int color) {
		drawTextStyled(graphics, text, fontIndex | 0x10000, x, y, anchor, color, 0);
	}

	// bit 0x10000 of fontIndex disables the outline
	static final void drawTextStyled(GraphicsBase graphics, String text, int fontIndex, int x, int y, int anchor, int color, int outlineColor) {
		int index = fontIndex & ~0x10000;
		BitmapFont font = getFont(index);
		if(font == null) {
			return;
		}

		// Anchor bits are applied from the measured size, and every draw then uses TOP | LEFT, so
		// any anchor combination works with the bitmap font.
		int width = font.stringWidth(text);
		int height = font.glyphHeight;
		if((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		}

		if((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}

		if((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		}

		if((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}

		graphics.font = font;
		// The outline is the text drawn in outlineColor at one-pixel offsets left, right, up and
		// down, beneath the main pass.
		if((fontIndex & 0x10000) == 0) {
			graphics.setColor(outlineColor);
			graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// replaces %1, %2, ... with the given arguments
	static final String formatString(String template, Object[] args) {
		String result = template;
		if(null == args) {
			return result;
		} else {
			// Markers are replaced from the highest index down, so %10 is handled before %1 could
			// match inside it. Only the first occurrence of each marker is replaced, and a null
			// argument prints as "null". For example, "%1 of %2" with 3 and 10 gives "3 of 10".
			for(int i = args.length - 1; i >= 0; --i) {
				String marker = "%" + (i + 1);
				int pos = result.indexOf(marker);
				if(pos >= 0) {
					String suffix = result.substring(pos + marker.length());
					String value = null == args[i]?"null":args[i].toString();
					result = result.substring(0, pos) + value + suffix;
				}
			}

			return result;
		}
	}

	/**
	 * Draws the lines without an outline, like drawText.
	 */
	static final void drawLines(GraphicsBase graphics, Vector lines, int fontIndex, int x, int y, int anchor, int color) {
		drawLinesStyled(graphics, lines, fontIndex | 0x10000, x, y, anchor, color, 0);
	}

	static final void drawLinesStyled(GraphicsBase graphics, Vector lines, int fontIndex, int x, int y, int anchor, int color, int outlineColor) {
		int index = fontIndex & ~0x10000;
		BitmapFont font = getFont(index);
		if(font == null) {
			return;
		}
		// Every line is drawn with the same anchor, so centring or bottom alignment first moves y
		// to the first line's position. With 3 lines of height 10 and VCENTER at y = 100, y
		// becomes 100 - 15 + 5 = 90, and lines centred at 90, 100 and 110 cover 85 to 115.
		int totalHeight = font.glyphHeight * lines.size();
		if((anchor & Graphics.VCENTER) != 0) {
			y -= totalHeight / 2;
			y += font.glyphHeight / 2;
		}

		// For BOTTOM, the last line's bottom lands on the given y.
		if((anchor & Graphics.BOTTOM) != 0) {
			y -= totalHeight;
			y += font.glyphHeight;
		}

		for(int i = 0; i < lines.size(); ++i) {
			drawTextStyled(graphics, (String)lines.elementAt(i), fontIndex, x, y + i * font.glyphHeight, anchor, color, outlineColor);
		}
	}

	/**
	 * Eight slots per set, with 0 marking a free slot, so key code 0 can never be stored.
	 */
	protected static void initKeyArrays() {
		heldKeys = new int[8];
		pressedKeys = new int[8];
		lastPressedKeys = new int[8];
		keyStates = 0;
	}

	// move this frame's presses to the last-pressed set and poll key states
	protected final void updateKeys() {
		// Presses become visible to wasKeyPressed for exactly one frame, after the frame they
		// arrived in. addKey holds the same lock, so no press lands between the copy and the
		// clear.
		synchronized(GameScreen.class) {
			System.arraycopy(pressedKeys, 0, lastPressedKeys, 0, 8);
			clearKeys(pressedKeys);
		}
		// Polled after the presses rotate, so isKeyStateSet during the next frame's logic sees the
		// state at the end of this frame.
		keyStates = getKeyStates();
	}

	protected static void clearKeys(int[] keys) {
		for(int i = 0; i < 8; ++i) {
			keys[i] = 0;
		}
	}

	/**
	 * Clears every key set and the soft-key hold flags. The tapped flags are left for run to clear
	 * at the end of the frame.
	 */
	public final void resetKeys() {
		clearKeys(heldKeys);
		clearKeys(pressedKeys);
		clearKeys(lastPressedKeys);
		leftSoftHeld = false;
		rightSoftHeld = false;
	}

	/**
	 * -10 is dropped. The code treats -6 and -7 as the left and right soft keys only while that
	 * side has a label; they then set the soft-key flags and reach the pressed set through
	 * pressSoftKey. Without a label they are handled like any other key. This runs on the thread
	 * that delivers key events, not on the loop thread.
	 */
	protected void keyPressed(int key) {
		if(-10 == key) {
			return;
		}

		if(softKeyLabels[0] != null && key == -6) {
			leftSoftHeld = true;
			leftSoftTapped = true;
			pressSoftKey(-6);
			addKey(heldKeys, key);
		} else if(softKeyLabels[1] != null && key == -7) {
			rightSoftHeld = true;
			rightSoftTapped = true;
			pressSoftKey(-7);
			addKey(heldKeys, key);
		} else {
			addKey(heldKeys, key);
			addKey(pressedKeys, key);
			onKeyPress(key);
		}
	}

	/**
	 * A release always clears the matching soft-key hold flag, whether or not a label is set, and
	 * removes the key from the held set.
	 */
	protected void keyReleased(int key) {
		if(key == -6) {
			leftSoftHeld = false;
		}

		if(key == -7) {
			rightSoftHeld = false;
		}

		removeKey(heldKeys, key);
	}

	/**
	 * Linear scan of the eight slots; key 0 is never reported, because it marks free slots.
	 */
	protected static boolean containsKey(int[] keys, int key) {
		if(key == 0) {
			return false;
		} else {
			for(int i = 0; i < 8; ++i) {
				if(keys[i] == key) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * getGameAction throws IllegalArgumentException for a key code it does not recognise. Catching
	 * it ends the whole check with false.
	 */
	protected static boolean isGameActionHeld(int[] keys, int action) {
		try {
			// The 5 key also counts as FIRE.
			if(action == Canvas.FIRE && containsKey(keys, Canvas.KEY_NUM5)) {
				return true;
			} else {
				for(int i = 0; i < 8; ++i) {
					if(keys[i] != 0 && instance.getGameAction(keys[i]) == action) {
						return true;
					}
				}

				return false;
			}
		} catch(IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * static synchronized locks GameScreen.class, the same lock updateKeys holds while it rotates
	 * presses. Returns false without any change for key 0, for a key already present, or when all
	 * eight slots are full.
	 */
	protected static synchronized boolean addKey(int[] keys, int key) {
		if(key != 0 && !containsKey(keys, key)) {
			for(int i = 0; i < 8; ++i) {
				if(keys[i] == 0) {
					keys[i] = key;
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Clears every slot that holds the key.
	 */
	protected static void removeKey(int[] keys, int key) {
		if(key == 0) {
			return;
		} else {
			for(int i = 0; i < 8; ++i) {
				if(keys[i] == key) {
					keys[i] = 0;
				}
			}

			return;
		}
	}

	/**
	 * The listener runs before the key enters the pressed set.
	 */
	protected static void pressSoftKey(int key) {
		instance.onKeyPress(key);
		addKey(pressedKeys, key);
	}

	public static boolean isKeyHeld(int key) {
		return containsKey(heldKeys, key);
	}

	/**
	 * Reads the previous frame's presses, so a press is reported during exactly one frame of
	 * logic.
	 */
	public static boolean wasKeyPressed(int key) {
		return containsKey(lastPressedKeys, key);
	}

	/**
	 * key is a game action such as Canvas.UP; its bit in getKeyStates is 1 << action, which is how
	 * GameCanvas defines constants such as UP_PRESSED.
	 */
	public static boolean isKeyStateSet(int key) {
		return (1 << key & keyStates) != 0;
	}

	/**
	 * Tests the previous frame's presses for a game action, with key 5 also counting as FIRE.
	 */
	public static boolean isGameActionPressed(int key) {
		return isGameActionHeld(lastPressedKeys, key);
	}

	/**
	 * Hook for subclasses, called from keyPressed for each accepted press.
	 */
	public void onKeyPress(int key) {}

	/**
	 * The index file is read only on the first call: a short count, then for each entry a UTF path
	 * and an int that is skipped. Later calls ignore name and open the path at index. Returns null
	 * if reading the index fails.
	 */
	public static DataInputStream openResource(String name, int index) {
		if(null == resourceNames) {
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
			if(null == stream) {
				return null;
			}

			try {
				resourceNames = new String[stream.readShort()];

				for(int i = 0; i < resourceNames.length; ++i) {
					resourceNames[i] = stream.readUTF();
					stream.readInt();
				}

				stream.close();
			} catch(Exception e) {
				return null;
			}
		}

		return new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[index]));
	}

	/**
	 * Reads an int length and then that many bytes. The other array readers use a short length
	 * prefix instead, matching the write methods.
	 */
	public static byte[] readByteArrayInt(DataInputStream stream) throws IOException {
		byte[] data = new byte[stream.readInt()];
		stream.readFully(data);
		return data;
	}

	/**
	 * The length prefix is a signed short, so these readers accept at most 32767 elements.
	 */
	public static byte[] readByteArray(DataInputStream stream) throws IOException {
		byte[] data = new byte[stream.readShort()];

		for(int i = 0; i < data.length; ++i) {
			data[i] = stream.readByte();
		}

		return data;
	}

	/**
	 * The nested readers apply the same short count at each level.
	 */
	public static byte[][] readByteArrays(DataInputStream stream) throws IOException {
		byte[][] data = new byte[stream.readShort()][];

		for(int i = 0; i < data.length; ++i) {
			data[i] = readByteArray(stream);
		}

		return data;
	}

	public static void writeByteArray(DataOutputStream stream, byte[] data) throws IOException {
		stream.writeShort(data.length);

		for(int i = 0; i < data.length; ++i) {
			stream.writeByte(data[i]);
		}
	}

	public static void writeByteArrays(DataOutputStream stream, byte[][] data) throws IOException {
		stream.writeShort(data.length);

		for(int i = 0; i < data.length; ++i) {
			writeByteArray(stream, data[i]);
		}
	}

	public static short[] readShortArray(DataInputStream stream) throws IOException {
		short[] data = new short[stream.readShort()];

		for(int i = 0; i < data.length; ++i) {
			data[i] = stream.readShort();
		}

		return data;
	}

	public static short[][] readShortArrays(DataInputStream stream) throws IOException {
		short[][] data = new short[stream.readShort()][];

		for(int i = 0; i < data.length; ++i) {
			data[i] = readShortArray(stream);
		}

		return data;
	}

	public static short[][][] readShortArrays3(DataInputStream stream) throws IOException {
		short[][][] data = new short[stream.readShort()][][];

		for(int i = 0; i < data.length; ++i) {
			data[i] = readShortArrays(stream);
		}

		return data;
	}

	public static int[] readIntArray(DataInputStream stream) throws IOException {
		int[] data = new int[stream.readShort()];

		for(int i = 0; i < data.length; ++i) {
			data[i] = stream.readInt();
		}

		return data;
	}

	public static void writeIntArray(DataOutputStream stream, int[] data) throws IOException {
		stream.writeShort(data.length);

		for(int i = 0; i < data.length; ++i) {
			stream.writeInt(data[i]);
		}
	}

	public static int[][] readIntArrays(DataInputStream stream) throws IOException {
		int[][] data = new int[stream.readShort()][];

		for(int i = 0; i < data.length; ++i) {
			data[i] = readIntArray(stream);
		}

		return data;
	}

	public static void writeIntArrays(DataOutputStream stream, int[][] data) throws IOException {
		stream.writeShort(data.length);

		for(int i = 0; i < data.length; ++i) {
			writeIntArray(stream, data[i]);
		}
	}

	public static int[][][] readIntArrays3(DataInputStream stream) throws IOException {
		int[][][] data = new int[stream.readShort()][][];

		for(int i = 0; i < data.length; ++i) {
			data[i] = readIntArrays(stream);
		}

		return data;
	}

	public static void writeIntArrays3(DataOutputStream stream, int[][][] data) throws IOException {
		stream.writeShort(data.length);

		for(int i = 0; i < data.length; ++i) {
			writeIntArrays(stream, data[i]);
		}
	}

	/**
	 * Stops the current player before changing the flag.
	 */
	public static void setSoundEnabled(boolean enabled) {
		MusicPlayer.stopPlayer();
		soundOn = enabled;
	}

	public static boolean isSoundEnabled() {
		return soundOn;
	}

	public static void toggleSound() {
		setSoundEnabled(!isSoundEnabled());
	}

	/**
	 * The stream must hold 55 frame sheets in order, which fill the per-sheet tables. /Images.bin
	 * then gives each sheet's image path and priority, and imageOrder is bubble-sorted so that
	 * higher priorities come first. Equal priorities keep index order, because only a strictly
	 * smaller neighbour is swapped.
	 */
	public static void loadImageTables(InputStream resource) throws IOException {
		System.gc();
		DataInputStream stream = new DataInputStream(resource);
		imageRefCounts = new byte[55];
		imageLastUse = new int[55];
		images = new Image[55];
		sprites = new IndexedBitmap[55];
		generatedImages = new Image[3][];
		frameSheetCounts = new short[55];
		frameTables = new short[55][];
		generatedFrameData = new short[3][];
		compositeFrameTables = new short[55][];
		compositeParts = new short[55][];

		for(int i = 0; i < 55; ++i) {
			loadFrameSheet(stream, i);
		}

		stream.close();
		stream = new DataInputStream(instance.getClass().getResourceAsStream("/Images.bin"));
		// imagePaths is indexed by sheet index, the same index used by the tables above.
		imagePaths = new String[stream.readShort()];
		imagePriorities = new int[imagePaths.length];
		imageOrder = new int[imagePaths.length];

		for(int i = 0; i < imagePaths.length; ++i) {
			imagePaths[i] = stream.readUTF();
			imagePriorities[i] = stream.readInt();
			imageOrder[i] = i;
		}

		boolean swapped;
		do {
			swapped = false;

			for(int i = 0; i < imagePriorities.length - 1; ++i) {
				if(imagePriorities[imageOrder[i]] < imagePriorities[imageOrder[i + 1]]) {
					swapped = true;
					int tmp = imageOrder[i];
					imageOrder[i] = imageOrder[i + 1];
					imageOrder[i + 1] = tmp;
				}
			}
		} while(swapped);

		stream.close();
	}

	/**
	 * Each palette is an int byte count followed by RGB triples, converted with
	 * PixelGraphics.toArgb. Any error is swallowed, leaving palettes filled only as far as reading
	 * got.
	 */
	public static void loadPalettes() {
		System.gc();

		try {
			int blackColor = PixelGraphics.toArgb(0, 0, 0);
			int[] tempPalette = new int[256];
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/Palettes.bin"));
			palettes = new int[stream.readShort()][];

			for(int i = 0; i < palettes.length; ++i) {
				int byteCount = stream.readInt();
				int colorCount = 0;

				// An entry is left out of colorCount only when it and the entry before it are both
				// black, and the first colorCount entries are kept. Red, black, black, black gives
				// 2, so the palette becomes red, black.
				for(int j = 0; j < byteCount / 3; ++j) {
					tempPalette[j] = PixelGraphics.toArgb(stream.readUnsignedByte(), stream.readUnsignedByte(), stream.readUnsignedByte());
					if(j == 0 || tempPalette[j - 1] != blackColor || tempPalette[j] != blackColor) {
						++colorCount;
					}
				}

				palettes[i] = new int[colorCount];
				System.arraycopy(tempPalette, 0, palettes[i], 0, colorCount);
			}

			stream.close();
		} catch(Throwable ignored) {}

		System.gc();
	}

	public static void clearPalettes() {
		palettes = null;
	}

	/**
	 * Base entries arrive as source x, source y, width, height, anchor x, anchor y and a flag
	 * byte, and are stored in frameTables order. Each composite entry gives width, height, anchor
	 * and a part count, skips two bytes, and is followed by its parts: offset x, offset y and a
	 * frame index byte. A composite's [4] stays 0, so composites carry no flag bits.
	 */
	public static void loadFrameSheet(DataInputStream stream, int sheetIndex) throws IOException {
		short frameCount = stream.readShort();
		short[] frameData = new short[frameCount * 7];

		for(int i = 0; i < frameData.length; i += 7) {
			frameData[i + 5] = stream.readShort();
			frameData[i + 6] = stream.readShort();
			frameData[i + 2] = stream.readShort();
			frameData[i + 3] = stream.readShort();
			frameData[i + 0] = stream.readShort();
			frameData[i + 1] = stream.readShort();
			frameData[i + 4] = stream.readByte();
		}

		frameSheetCounts[sheetIndex] = frameCount;
		frameTables[sheetIndex] = frameData;
		short compositeCount = stream.readShort();
		short partIndex = 0;
		int compositeDataSize = compositeCount * 7;
		int totalPartData = 0;
		short[] compositeData = new short[compositeDataSize];
		short[][] partData = new short[compositeCount][];

		for(int i = 0; i < compositeDataSize; i += 7) {
			compositeData[i + 2] = stream.readShort();
			compositeData[i + 3] = stream.readShort();
			compositeData[i + 0] = stream.readShort();
			compositeData[i + 1] = stream.readShort();
			short partCount = stream.readShort();
			int partDataSize = partCount * 3;
			stream.readByte();
			stream.readByte();
			// [5] and [6] record the composite's first part and one past its last, counted across
			// the sheet; composites of 2 and 3 parts get 0..2 and 2..5.
			compositeData[i + 5] = partIndex;
			partIndex = (short)(partIndex + partCount);
			totalPartData += partDataSize;
			compositeData[i + 6] = partIndex;
			partData[i / 7] = new short[partDataSize];

			for(int j = 0; j < partDataSize; j += 3) {
				partData[i / 7][j + 0] = stream.readShort();
				partData[i / 7][j + 1] = stream.readShort();
				partData[i / 7][j + 2] = stream.readByte();
			}
		}

		// All parts are laid end to end, so part p starts at p * 3 in compositeParts.
		short[] flatParts = new short[totalPartData];
		int offset = 0;

		for(int i = 0; i < compositeCount; ++i) {
			if(partData[i] != null) {
				System.arraycopy(partData[i], 0, flatParts, offset, partData[i].length);
				offset += partData[i].length;
			}
		}

		compositeFrameTables[sheetIndex] = compositeData;
		compositeParts[sheetIndex] = flatParts;
	}

	/**
	 * Loads the sheet as a platform Image on first use. A failed load evicts the least recently
	 * used sheet and tries again. After ten failures it stops trying and returns the slot as it
	 * is, which may be null. Every call stamps the sheet with useClock for eviction.
	 */
	static Image getImage(int sheetIndex) {
		int retries = 0;

		while(true) {
			try {
				if(retries < 10 && null == images[sheetIndex]) {
					System.gc();
					images[sheetIndex] = Image.createImage(imagePaths[sheetIndex]);
				}
			} catch(Throwable e) {
				evictOldestImage();
				++retries;
				continue;
			}

			imageLastUse[sheetIndex] = useClock;
			return images[sheetIndex];
		}
	}

	/**
	 * Same retry and eviction scheme as getImage, but the sheet is decoded as an IndexedBitmap;
	 * the stream is closed even when decoding fails.
	 */
	static IndexedBitmap getSprite(int sheetIndex) {
		int retries = 0;

		while(true) {
			try {
				if(retries < 10 && null == sprites[sheetIndex]) {
					System.gc();
					DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(imagePaths[sheetIndex]));
					try {
						sprites[sheetIndex] = IndexedBitmap.load(stream);
					} finally {
						stream.close();
					}
				}
			} catch(Throwable e) {
				evictOldestImage();
				++retries;
				continue;
			}

			imageLastUse[sheetIndex] = useClock;
			return sprites[sheetIndex];
		}
	}

	/**
	 * Advancing useClock makes every sheet fetched after this eviction newer than all sheets
	 * fetched before it. The victim is the loaded sheet with the smallest stamp, with ties going
	 * to the lowest index. Both forms are dropped whatever the reference count, and the sheet
	 * reloads on its next fetch. With no sheet loaded, font tints and the music player are
	 * released instead.
	 */
	static void evictOldestImage() {
		try {
			++useClock;
			int evictIndex = -1;

			for(int i = 0; i < 55; ++i) {
				if((images[i] != null || sprites[i] != null) && (evictIndex < 0 || imageLastUse[i] < imageLastUse[evictIndex])) {
					evictIndex = i;
				}
			}

			if(evictIndex >= 0) {
				images[evictIndex] = null;
				sprites[evictIndex] = null;
			} else {
				BitmapFont.releaseTints();
				MusicPlayer.stopPlayer();
			}

			System.gc();
		} catch(Exception ignored) {}
	}

	/**
	 * Skips all work while imagesPreloaded is set; retainImage clears it when a count rises from
	 * zero. Sheets are visited in imageOrder so high priorities load first. A sheet with a
	 * positive count is loaded, as an IndexedBitmap when its path ends in "bmp" and as an Image
	 * otherwise; a sheet with a zero count is dropped. Progress runs from progressStart to
	 * progressEnd across the visit.
	 */
	public static void preloadImages(boolean showProgress, int progressStart, int progressEnd) {
		if(imagesPreloaded) {
			return;
		}

		int retryCount = 10;

		for(int i = 0; i < imageRefCounts.length; ++i) {
			try {
				int sheetIndex = imageOrder[i];
				if(imageRefCounts[sheetIndex] > 0) {
					if(!imagePaths[sheetIndex].endsWith("bmp")) {
						if(null == images[sheetIndex]) {
							System.gc();
							images[sheetIndex] = Image.createImage(imagePaths[sheetIndex]);
						}
					} else if(null == sprites[sheetIndex]) {
						System.gc();
						DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(imagePaths[sheetIndex]));
						try {
							sprites[sheetIndex] = IndexedBitmap.load(stream);
						} finally {
							stream.close();
						}
					}
				} else {
					images[sheetIndex] = null;
					sprites[sheetIndex] = null;
				}

				retryCount = 10;
				if(showProgress) {
					instance.onPreloadProgress(lerp(progressStart, progressEnd, 0, imageRefCounts.length - 1, i));
				}
			} catch(Throwable e) {
				// On failure the least recently used sheet is evicted and the same position is
				// retried up to ten times. After that the sheet is skipped and the retry budget is
				// refilled for the next one.
				evictOldestImage();
				if(retryCount > 0) {
					--i;
					--retryCount;
				} else {
					retryCount = 10;
				}
			}
		}

		imagesPreloaded = true;
	}

	/**
	 * Only the first retain of a sheet forces the next preloadImages call to do work.
	 */
	public static void retainImage(int sheetIndex) {
		if(imageRefCounts[sheetIndex]++ == 0) {
			imagesPreloaded = false;
		}
	}

	/**
	 * Releasing a sheet with a count of zero does nothing; the last release drops both forms of
	 * the sheet at once.
	 */
	public static void releaseImage(int sheetIndex) {
		if(imageRefCounts[sheetIndex] == 0) {
			return;
		}

		if(--imageRefCounts[sheetIndex] == 0) {
			images[sheetIndex] = null;
			sprites[sheetIndex] = null;
			System.gc();
		}
	}

	/**
	 * Writes the box the frame covers when its anchor is placed at (x, y), as left, top, right,
	 * bottom, each truncated to a short. Sheets above 55 read generated data from slot sheet - 56,
	 * and frames at or past a sheet's base count read the composite table. Flag bit 0 mirrors the
	 * anchor horizontally and bit 1 vertically. For anchor (4, 10) and size 16 by 20 at (100, 50)
	 * the box is (96, 40, 112, 60); with bit 0 set, left becomes 100 - (16 - 4 - 1) = 89.
	 */
	public static void getFrameBounds(int frameId, int x, int y, int[] dst) {
		int sheetIndex = frameId >> 8;
		boolean useGenerated = sheetIndex > 55;
		if(useGenerated) {
			sheetIndex -= 56;
		}

		int frameIndex = frameId & 255;
		short[] frameData = null;
		int frameEntryOffset = frameIndex * 7;
		if(!useGenerated) {
			short baseFrameCount = frameSheetCounts[sheetIndex];
			boolean isBaseFrame = frameIndex < baseFrameCount;
			frameData = isBaseFrame?frameTables[sheetIndex]:compositeFrameTables[sheetIndex];
			frameEntryOffset = isBaseFrame?frameEntryOffset:(frameIndex - baseFrameCount) * 7;
		} else {
			frameData = generatedFrameData[sheetIndex];
		}

		dst[0] = (short)(x - ((frameData[frameEntryOffset + 4] & 1) == 0?frameData[frameEntryOffset + 0]:frameData[frameEntryOffset + 2] - frameData[frameEntryOffset + 0] - 1));
		dst[1] = (short)(y - ((frameData[frameEntryOffset + 4] & 2) == 0?frameData[frameEntryOffset + 1]:frameData[frameEntryOffset + 3] - frameData[frameEntryOffset + 1] - 1));
		dst[2] = (short)(dst[0] + frameData[frameEntryOffset + 2]);
		dst[3] = (short)(dst[1] + frameData[frameEntryOffset + 3]);
	}

	/**
	 * Measures through the shared spriteRect, so it overwrites any box a caller kept there.
	 */
	public static short getFrameWidth(int frameId) {
		getFrameBounds(frameId, 0, 0, spriteRect);
		return (short)(spriteRect[2] - spriteRect[0]);
	}

	public static short getFrameHeight(int frameId) {
		getFrameBounds(frameId, 0, 0, spriteRect);
		return (short)(spriteRect[3] - spriteRect[1]);
	}

	/**
	 * -1 draws without a palette; buildFrameImage sets one for each part and restores -1
	 * afterwards.
	 */
	public static void setPaletteIndex(int index) {
		paletteIndex = index;
	}

	/**
	 * Draws a frame with its anchor at (x, y), skipping it when its box misses the clip. A
	 * composite draws its parts recursively. A base frame copies its region from the sheet, as an
	 * Image or, for PixelGraphics, as an IndexedBitmap using the current palette. Any exception is
	 * swallowed, and nothing more is drawn for that call.
	 */
	public static void drawFrame(GraphicsBase graphics, int frameId, int x, int y) {
		try {
			int sheetIndex = frameId >> 8;
			boolean useGenerated = sheetIndex > 55;
			if(useGenerated) {
				sheetIndex -= 56;
			}

			int frameIndex = frameId & 255;
			short baseFrameCount = 0;
			short[] frameData = null;
			int frameEntryOffset = frameIndex * 7;
			boolean isBaseFrame = true;
			if(!useGenerated) {
				baseFrameCount = frameSheetCounts[sheetIndex];
				frameData = frameTables[sheetIndex];
				isBaseFrame = frameIndex < baseFrameCount;
			} else {
				frameData = generatedFrameData[sheetIndex];
			}

			getFrameBounds(frameId, x, y, spriteRect);
			visibleRect[0] = graphics.clipX();
			visibleRect[1] = graphics.clipY();
			visibleRect[2] = visibleRect[0] + graphics.clipWidth();
			visibleRect[3] = visibleRect[1] + graphics.clipHeight();
			// The frame is skipped when its overlap with the clip is empty on either axis.
			if(Math.max(spriteRect[0], visibleRect[0]) >= Math.min(spriteRect[2], visibleRect[2]) || Math.max(spriteRect[1], visibleRect[1]) >= Math.min(spriteRect[3], visibleRect[3])) {
				return;
			}

			if(!isBaseFrame) {
				// composite frame: draw each part frame at its offset
				x = spriteRect[0];
				y = spriteRect[1];
				// Parts are placed relative to the composite's top-left, held in x and y because
				// each recursive drawFrame call overwrites spriteRect.
				int compositeIndex = frameIndex - baseFrameCount;
				int partStart = compositeFrameTables[sheetIndex][compositeIndex * 7 + 5];
				int dataPos = partStart * 3;
				short[] parts = compositeParts[sheetIndex];

				for(int i = partStart; i < compositeFrameTables[sheetIndex][compositeIndex * 7 + 6]; ++i) {
					short offsetX = parts[dataPos++];
					short offsetY = parts[dataPos++];
					// Parts come from the same sheet, so each part's frame index is combined with
					// this sheet's number.
					int subFrameId = sheetIndex << 8 | parts[dataPos++];
					drawFrame(graphics, subFrameId, x + offsetX, y + offsetY);
				}
			} else {
				// The source region starts at [5], [6] and has the frame's size; flag bits 0 and 1
				// are passed as the two booleans.
				if(!(graphics instanceof PixelGraphics)) {
					Image image = useGenerated?generatedImages[sheetIndex][frameIndex]:getImage(sheetIndex);
					graphics.drawRegionImage(image, frameData[frameEntryOffset + 5], frameData[frameEntryOffset + 6], spriteRect[2] - spriteRect[0], spriteRect[3] - spriteRect[1], spriteRect[0], spriteRect[1], (frameData[frameEntryOffset + 4] & 1) != 0, (frameData[frameEntryOffset + 4] & 2) != 0);
				} else {
					((PixelGraphics)graphics).drawBitmap(getSprite(sheetIndex), frameData[frameEntryOffset + 5], frameData[frameEntryOffset + 6], spriteRect[2] - spriteRect[0], spriteRect[3] - spriteRect[1], spriteRect[0], spriteRect[1], (frameData[frameEntryOffset + 4] & 1) != 0, (frameData[frameEntryOffset + 4] & 2) != 0, -1 == paletteIndex?null:palettes[paletteIndex]);
				}
			}
		} catch(Throwable ignored) {}
	}

	/**
	 * frameIds holds count frame ids followed by count palette indices, with -1 marking an unused
	 * id. The parts are merged into one image whose anchor is the origin they share.
	 */
	public static Image buildFrameImage(PixelGraphics graphics, int[] frameIds, short[] frameData, int entryOffset) {
		// Fills one 7-short entry in place for a generated frame, entryOffset shorts into
		// frameData.
		frameData[entryOffset + 5] = 0;
		frameData[entryOffset + 6] = 0;
		frameData[entryOffset + 4] = 0;
		spriteRect[0] = 0;
		frameData[entryOffset + 0] = 0;
		spriteRect[1] = 0;
		frameData[entryOffset + 1] = 0;
		spriteRect[2] = 0;
		spriteRect[3] = 0;
		int count = frameIds.length / 2;

		// Starting from the box (0,0,0,0), this pass grows the union of the parts' boxes and
		// raises the anchor by however far each part extends the union left or up. Parts with
		// boxes (-8,-20,8,0) and (-4,-30,12,-10) give anchor (8, 30) and size 20 by 30.
		for(int i = 0; i < count; ++i) {
			if(-1 != frameIds[i]) {
				getFrameBounds(frameIds[i], 0, 0, visibleRect);
				frameData[entryOffset + 0] += Math.max(0, spriteRect[0] - visibleRect[0]);
				frameData[entryOffset + 1] += Math.max(0, spriteRect[1] - visibleRect[1]);
				spriteRect[0] = Math.min(spriteRect[0], visibleRect[0]);
				spriteRect[1] = Math.min(spriteRect[1], visibleRect[1]);
				spriteRect[2] = Math.max(spriteRect[2], visibleRect[2]);
				spriteRect[3] = Math.max(spriteRect[3], visibleRect[3]);
			}
		}

		frameData[entryOffset + 2] = (short)Math.max(0, spriteRect[2] - spriteRect[0]);
		frameData[entryOffset + 3] = (short)Math.max(0, spriteRect[3] - spriteRect[1]);
		// An empty result returns null and leaves the entry with zero size, so drawFrame culls it.
		if(0 != frameData[entryOffset + 2] && 0 != frameData[entryOffset + 3]) {
			graphics.resetSize(frameData[entryOffset + 2], frameData[entryOffset + 3]);

			for(int i = 0; i < count; ++i) {
				if(-1 != frameIds[i]) {
					// Each part is drawn with its own palette at the anchor, which places the
					// union's top-left at (0, 0) in the pixel buffer.
					setPaletteIndex(frameIds[i + count]);
					drawFrame(graphics, frameIds[i], frameData[entryOffset + 0], frameData[entryOffset + 1]);
					setPaletteIndex(-1);
				}
			}

			System.gc();
			return Image.createRGBImage(graphics.pixels, graphics.width, graphics.height, true);
		} else {
			return null;
		}
	}

	/**
	 * Builds one generated sheet from frameSets, each element an int[] in buildFrameImage's
	 * layout, and reports progress per frame. sheetId must be 56 to 58 to land in the three
	 * generated slots. Frame i of the result has id (sheetId << 8) | i, and the returned value is
	 * the id of frame 0, for example 14592 for sheet 57.
	 */
	public static short buildGeneratedFrames(PixelGraphics graphics, int sheetId, Vector frameSets, int progressStart, int progressEnd) {
		short frameId = (short)(sheetId << 8);
		Image[] images = new Image[frameSets.size()];
		short[] frameData = new short[frameSets.size() * 7];
		System.gc();

		for(int i = 0; i < frameSets.size(); ++i) {
			images[i] = buildFrameImage(graphics, (int[])frameSets.elementAt(i), frameData, i * 7);
			instance.onPreloadProgress(lerp(progressStart, progressEnd, 0, frameSets.size() - 1, i));
		}

		generatedImages[sheetId - 55 - 1] = images;
		generatedFrameData[sheetId - 55 - 1] = frameData;
		return frameId;
	}

	/**
	 * Sheet ids of 55 or less are ignored, so base sheets cannot be cleared here.
	 */
	public static void releaseGeneratedFrames(int sheetId) {
		if(sheetId > 55) {
			generatedImages[sheetId - 55 - 1] = null;
			generatedFrameData[sheetId - 55 - 1] = null;
		}
	}

	/**
	 * Layout: a short count of clips, each a short count of frames, each frame a short array with
	 * a short length prefix.
	 */
	public final void loadClips(DataInputStream stream) throws IOException {
		clipFrames = readShortArrays3(stream);
	}

	public final short[][] getClip(int clipId) {
		return clipFrames[clipId];
	}

	/**
	 * Reads 15 clip sets of 19 clips each, skipping a leading short and an int before each set.
	 * Errors are swallowed, so a failed read can leave later clips null.
	 */
	public static void loadHumanClips() {
		try {
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/HumanClips.bin"));
			stream.readShort();
			humanClips = new short[15][19][][];

			for(int i = 0; i < 15; ++i) {
				stream.readInt();

				for(int j = 0; j < 19; ++j) {
					humanClips[i][j] = readShortArrays(stream);
				}
			}

			stream.close();
		} catch(Throwable ignored) {}

		System.gc();
	}

	public static void unloadHumanClips() {
		humanClips = null;
		System.gc();
	}

	/**
	 * Returns null for a clip set outside 0 to 14 or a clip index of 19 or more.
	 */
	public static short[][] getHumanClip(short clipSet, int clipIndex) {
		return clipSet < 15 && clipSet >= 0?(19 <= clipIndex?null:humanClips[clipSet][clipIndex]):null;
	}

	/**
	 * Must run before startThread: the loop and the key handlers use the key arrays, and
	 * flushBuffer uses painter.
	 */
	void initGame() throws Exception {
		initKeyArrays();
		loadFonts();
		painter = new GraphicsBase(240, 307);
	}

	void clearAudio() {
		MusicPlayer.stopPlayer();
	}

	/**
	 * Pauses when the canvas is hidden, unless the game is quitting.
	 */
	public void hideNotify() {
		if(!quitting) {
			pauseGame();
		}
	}

	public void showNotify() {
		resumeGame();
	}

	public final void startThread() {
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void pauseGame() {
		paused = true;
		resetKeys();
	}

	/**
	 * Also sets Game.state to 2 on every resume.
	 */
	public void resumeGame() {
		paused = false;
		Game.state = 2;
	}

	public static void signalQuit() {
		paused = false;
		quitting = true;
	}

	/**
	 * Zeroing lastFrameTime makes the next frame's delta 0.
	 */
	public void resetTiming() {
		resetKeys();
		lastFrameTime = 0L;
		currentTime = 0L;
		frameCount = 0;
	}

	/**
	 * A change of paused is handled once: keys are reset and music is muted or unmuted. While
	 * paused, the loop sleeps 200 ms per pass. Each active frame caps the elapsed time at 200 ms,
	 * then runs updateLogic, paints synchronously, runs updateScene, clears soft-key taps and
	 * rotates key presses. Input that arrives during a frame therefore reaches logic in the next
	 * frame.
	 */
	public void run() {
		try {
			while(!quitting) {
				if(paused != lastPaused) {
					lastPaused = paused;
					resetKeys();
					if(paused) {
						MusicPlayer.setMuted(paused);
						lastFrameTime = 0L;
					} else {
						// Resuming stamps the clock, so the first frame's delta covers only the
						// time since resume.
						lastFrameTime = nowMillis();
						MusicPlayer.setMuted(paused);
					}
				}

				if(paused) {
					Thread.sleep(200L);
					lastFrameTime = 0L;
				} else {
					currentTime = nowMillis();
					frameDelta = lastFrameTime == 0L?0L:currentTime - lastFrameTime;
					if(frameDelta > 200L) {
						frameDelta = 200L;
					}

					lastFrameTime = currentTime;
					++frameCount;
					updateLogic((int)frameDelta);
					requestRepaint();
					updateScene();
					leftSoftTapped = false;
					rightSoftTapped = false;
					updateKeys();
					MusicPlayer.playPending();
				}
			}
		} catch(Throwable ignored) {}

		// Reached on quit or on any exception from the loop.
		midlet.notifyDestroyed();
	}

	public void paint(Graphics graphics) {
		try {
			// Renders only once per requestRepaint. Other repaints, from the system or from
			// flushGraphics, show the buffer as last drawn.
			if(!needsPaint) {
				super.paint(graphics);
				return;
			}

			// On a double-buffered canvas the frame is rendered straight into the canvas buffer
			// here; otherwise the back buffer is copied to the screen unless it is itself the
			// target.
			needsPaint = false;
			if(this.isDoubleBuffered()) {
				flushBuffer();
			} else if(graphics != this.offscreenGraphics) {
				graphics.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		} catch(Exception ignored) {}

		// On a canvas without double buffering, a white 20 by 20 square is drawn at the top-left
		// after each requested paint.
		if(!this.isDoubleBuffered()) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, 20, 20);
		}
	}

	/**
	 * Renders into the canvas Graphics through the shared painter, pushes the result with
	 * flushGraphics and releases the painter, swallowing errors. Does nothing until initGame
	 * creates painter.
	 */
	public final void flushBuffer() {
		Graphics graphics = this.getGraphics();

		try {
			if(repaintCount != 0) {
				repaintCount = 0;
			}

			if(null == graphics) {
				return;
			}

			if(null == painter) {
				return;
			}

			painter.graphics = graphics;
			renderFrame(painter);
			flushGraphics();
			painter.release();
		} catch(Exception ignored) {}
	}

	/**
	 * The clip covers the fixed 240 by 307 painter area. drawScene is called only while at least
	 * one soft key has a label, and each side counts as active while it is held or was tapped this
	 * frame.
	 */
	public final void renderFrame(GraphicsBase painter) {
		if(!shouldDraw(painter)) {
			return;
		}

		painter.setClip(0, 0, 240, 307);
		if(softKeyLabels[0] != null || softKeyLabels[1] != null) {
			drawScene(painter, softKeyLabels[0], softKeyLabels[1], leftSoftHeld || leftSoftTapped, rightSoftHeld || rightSoftTapped);
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so the frame is drawn before run moves on to
	 * updateScene.
	 */
	public final void requestRepaint() {
		if(paused) {
			return;
		}

		needsPaint = true;
		repaint();
		serviceRepaints();
	}

	public final void pushSoftKeys(int leftLabelId, int rightLabelId) {
		// Saves the soft key state so that popSoftKeys can restore it. Popping an empty stack clears
		// both keys.
		softKeyStack.push(new Object[]{softKeyLabels[0], softKeyLabels[1], new Integer(softKeyValues[0]), new Integer(softKeyValues[1])});
		setSoftKeysByIndex(leftLabelId, rightLabelId);
	}

	/**
	 * Returns the restored state, or null when the stack was empty.
	 */
	public final Object[] popSoftKeys() {
		Object[] state = softKeyStack.empty()?null:(Object[])softKeyStack.pop();
		if(null == state) {
			setSoftKeys(null, null, -1, -1);
		} else {
			setSoftKeys((String)state[0], (String)state[1], ((Integer)state[2]).intValue(), ((Integer)state[3]).intValue());
		}

		return state;
	}

	/**
	 * A negative id gives no label but is still stored as the value.
	 */
	public final void setSoftKeysByIndex(int leftLabelId, int rightLabelId) {
		setSoftKeys(leftLabelId >= 0?Game.getText(leftLabelId):null, rightLabelId >= 0?Game.getText(rightLabelId):null, leftLabelId, rightLabelId);
	}

	public final void setSoftKeyLabel(int side, int labelId) {
		setSoftKey(side, labelId >= 0?Game.getText(labelId):null, labelId);
	}

	public final void setSoftKeys(String leftLabel, String rightLabel, int leftValue, int rightValue) {
		setSoftKey(0, leftLabel, leftValue);
		setSoftKey(1, rightLabel, rightValue);
	}

	/**
	 * side 0 is left and 1 is right; labels are compared by reference.
	 */
	public static void setSoftKey(int side, String label, int value) {
		if(softKeyLabels[side] != label || softKeyValues[side] != value) {
			softKeyLabels[side] = label;
			softKeyValues[side] = value;
		}
	}

	/**
	 * Commands are not handled here.
	 */
	public void commandAction(Command cmd, Displayable displayable) {
	}

	/**
	 * Hooks for subclasses: run calls updateLogic with the frame delta and then updateScene each
	 * frame, and renderFrame consults shouldDraw before calling drawScene.
	 */
	protected void updateLogic(int delta) {
	}

	protected void updateScene() {
	}

	public void drawScene(GraphicsBase gfx, String leftLabel, String rightLabel, boolean leftActive, boolean rightActive) {
	}

	public boolean shouldDraw(GraphicsBase painter) {
		return true;
	}

	/**
	 * Converts the clip to a box of left, top, right, bottom; setClip and clipTo convert a box
	 * back to x, y, width and height.
	 */
	public static void getClipBounds(GraphicsBase g, int[] dst) {
		dst[0] = g.clipX();
		dst[1] = g.clipY();
		dst[2] = g.clipX() + g.clipWidth();
		dst[3] = g.clipY() + g.clipHeight();
	}

	public static void setClip(GraphicsBase g, int[] box) {
		g.setClip(box[0], box[1], box[2] - box[0], box[3] - box[1]);
	}

	public static void clipTo(GraphicsBase g, int[] box) {
		g.clipRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
	}

	/**
	 * Fills first and outlines second, so the border is drawn over the fill.
	 */
	public static void fillBox(GraphicsBase g, int borderColor, int fillColor, int x, int y, int width, int height) {
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		g.setColor(borderColor);
		g.drawRect(x, y, width, height);
	}

	static long nowMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Receives values between the progressStart and progressEnd passed to preloadImages or
	 * buildGeneratedFrames.
	 */
	void onPreloadProgress(int percent) {
	}

	static {
		keyCounterA = 0;
		keyCounterB = 0;
		softKeyLabels = new String[2];
		softKeyValues = new int[2];
		spriteRect = new int[5];
		visibleRect = new int[5];
		random = new Random();
		// 33 samples of sine at steps of 1/32 of a quarter turn, ending at 65536, which is 1.0.
		sineTable = new int[]{0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536};
		sineSteps = sineTable.length - 1;
		soundOn = true;
		// -1 means draw without a palette.
		paletteIndex = -1;
		imagesPreloaded = false;
		frameDelta = 0L;
		lastFrameTime = 0L;
		repaintCount = 0;
		softKeyStack = new Stack();
	}
}
