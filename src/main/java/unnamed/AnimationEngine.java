/*
 * A timer-driven game engine that keeps nearly all game, input, text, resource and graphics state
 * in static fields, with each scheduled instance of the class acting as one timer task. startGame
 * loads the mode table and game data, creates the Timer and schedules a task whose run method
 * enters runTickLoop. Key presses pass through a small state machine: onPressStart and onPressEnd
 * record presses, prepareInputState and advanceInputState move the state on, and dispatchKey sends
 * the key to a handler chosen by keyHandler. The tile cache is built by initTileCache and then
 * filled by useTileSet and prepareTileSet with images loaded by loadImage.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import wb.poseidon.game.EngineMIDlet;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public final class AnimationEngine extends TimerTask {
    /**
     * Set elsewhere; when true, the next menu key removes one entry from the menu by decrementing
     * menuItemCount, once, before handling the key.
     */
    private static boolean isSettingsMenu = false;

	/**
	 * Set while a layout draws a scrolling text area; suppresses the soft key
	 * bar.
	 */
	private static boolean scrollAreaShown=false;

    /**
     * Set to the canvas width by initGame.
     */
    public static short canvasWidth;
    public static short screenHeight;
    /**
     * Left edge of the board, centred horizontally: centerX minus half of screenWidth.
     */
    public static short clipX;
    public static short clipY;
    public static short boardBottom;

	/**
	 * Layout instructions give positions and sizes as percentages: horizontal values are scaled by
	 * screenWidth and vertical ones by screenHeight2, so a value of 50 means half the screen in
	 * that direction.
	 */
	public static short screenWidth;
    public static short screenHeight2;
	/**
	 * drawMenuItems centres the menu header on centerX.
	 */
	public static short centerX;
    public static short centerY;
    public static short playTop;
    public static short playBottom;
    public static short playRight;
    public static short playWidth;
    public static short playHeight;
    public static short panelX;
    public static short panelY;
    public static short panelWidth;
    public static short panelHeight;
    public static short labelX;
    public static short labelY;
    public static short labelWidth;
    public static short labelHeight;
    /**
     * Frame period in milliseconds: startGame uses it as the timer delay and waitFrame measures
     * against it.
     */
    public static int framePeriodMs;
    public static int maxScroll;
    public static String recordStoreName;
    public static short bannerHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int softKeyTop;
    public static int softKeyLeft;
    public static int softKeyRight;
	/**
	 * Every drawing call in this code goes to this Graphics; drawMenuItems narrows its clip to the
	 * screen size.
	 */
	public static Graphics screenGraphics;
	/**
	 * Set to bufferGraphics only around drawTileCell calls in repopulateBuffer and scrollBuffer,
	 * and reset to null right after, so tile draws reach the ring buffer only during those passes.
	 */
	public static Graphics backBuffer;
    public static boolean soundOn;
    public static boolean hintsOn;
    public static boolean wasInterrupted;
    public static int textX;
    public static int textY;
    public static Random random;
    public static byte displayMode;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static boolean dirty;
    /**
     * Input phase: 0 idle, 1 just pressed, 3 held, 4 held and seen, 2 just released, 5 release
     * seen; the state methods below move between these.
     */
    public static int inputState;
    public static int pendingKey;
    public static int lastEvent;
    public static long startTime;
    public static int heldKey;
    public static long frameTime;
    public static boolean keyConsumed;
    /**
     * Window in milliseconds for a repeated press of the same key; resetState2 sets it to 600.
     */
    public static long repeatWindowMs;
    public static boolean repeatPress;
    public static boolean holdEnabled;
    public static boolean inputPaused;
    public static short keyRepeat;
    public static long deadline;
    /**
     * Delay used when scheduling the task; zero means startScheduled schedules nothing.
     */
    public static long timerDelay;
    public static long currentTime;
    public static int currentMode;
    public static int lastMode;

	/**
	 * The selected option when drawing a menu.
	 */
	public static int highlightedOption;
    public static int scrollTop;
    public static int scrollLines;
    public static int scrollStep;
    public static int scrollPos;
    public static boolean isScrollable;
    public static short dialogFlags;
    public static int bonusScore;
    public static int maxHealth;
    public static int difficulty;
    public static int shakeX;
    public static int shakeY;
    public static int bonusArmor;

    /** The loaded string resource text. */
    public static String textResource = null;

    /** The underlying midlet instance. */
    public static EngineMIDlet midlet;
    public static GameCanvas currentScreen;
    public static Timer timer;
    public static TimerTask gameTask;
    public static String logBuffer = "";
    public static int quickLaunch;
    /**
     * One entry per resource file; packedSections is sized from this array, so its length fixes
     * the number of sections that can be held.
     */
    public static final String[] resourceNames = {"/m", "/lmd", "/l01"};

    /** Images used for tiles, fonts and highlights. */
    private static Image[] images;

    /** Number of tile slots per row in the manipulated tiles buffer. */
    private static byte cursorState;

    /** Overlay tile index offsets of the tilesets 17 to 20. */
    private static byte[] tileShades;

    /** Whether rotated or mirrored tiles are taken from the manipulated tiles buffer. */
    private static boolean hasTileAtlas;

    // Modified tiles buffer
    private static Image manipulatedTiles;

    /**
     * Tileset that blitTile reads for negative image ids, where the tile index is a slot number of
     * pre-drawn transformed tiles.
     */
    public static Image backgroundImage2;

    /** Buffer that holds tile IDs to keep track of which one should be in a slot. */
    private static int[] drawnTiles;
    /**
     * -2 before initTileCache runs, -1 once an atlas exists but no tile set is selected, otherwise
     * the image id of the active tile set.
     */
    private static int currentTile = -2;
    /**
     * Number of filled slots in drawnTiles, and so the index of the next free slot;
     * drawManipulatedTile returns it and then increments it.
     */
    private static int drawnCount;
    private static Graphics tileGraphics;
    /** To write transformations on images. */
    private static DirectGraphics directGraphics;
    /**
     * DirectGraphics that copies a finished transformed tile into its slot, applying a mirror
     * flag.
     */
    private static DirectGraphics directSheet;

    // Full tile set loaded from a file
    private static Image activeTile;
    /**
     * Image that the overlay tile is drawn from in drawManipulatedTile.
     */
    private static Image activeTileAlt;

    /** Dimensions of a tile in pixels. */
    public static byte tileDim;

    /**
     * Set by initLayout; the height is always three eighths of the width, e.g. width 240 gives
     * height 90.
     */
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutOffsetX;
    private static int layoutOffsetY;
    /** Width of a space character. */
    private static byte dataIndexA;
    private static int[] dataOffsets;
    private static int dataCount;
    private static byte[] dataBytes;
    private static byte[] dataFlags;
    /**
     * Number of character sets; it is also the stride between glyphs of one set in glyphData.
     */
    private static byte dataIndexB;
    public static byte[] sharedData;
    public static byte[] sharedFlags;
    /**
     * Highlight mode of drawn characters: 0 for none, 1 for a solid color, else the id of the image used as an
     * animated highlight pattern.
     */
    private static int bufferLen = 0;
    /** Current vertical offset of the animated highlight pattern. */
    private static byte bufferIndex = 0;

    /** The current message that is presented to the user. */
    public static String currentMessage;
    /**
     * Fields below this point are filled by initGame, by its helpers, or by code that runs later.
     */
    public static short[] lineStarts;

    /**
     * Index in lineStarts of the first line-start entry of the current message;
     * clearSpaceIndices resets it to 0.
     */
    public static short itemTotal;
    public static short itemCursor;

    /** Start offset of each string in the text chunks. */
    private static short[] stringOffsets;
    public static String[] strings;
    public static byte language;
    public static int textLength;
    public static byte textMode;
    /**
     * Static initializers run in textual order, so this is already 155 when the static block sizes
     * lineStarts from it.
     */
    public static int itemCapacity = 155;
    public static int wrapWidth = 55;
    public static int itemIndex;
    public static byte selectedItem = -1;

	/**
	 * Section offsets of each resource file, read on first access.
	 */
	private static int[][] charTable;

	/**
	 * Current position on file (in bytes).
	 */
	public static int readPosition;

	/**
	 * Ending location in file of current section of file being read.
	 */
	public static int sectionEnd;

	/**
	 * Stream over the currently opened resource file.
	 */
	public static DataInputStream dataStream;

	/**
	 * The index of the currently-opened file.
	 */
	public static int currentResourceFile;

	/**
	 * Cached contents of each resource file.
	 */
	private static byte[][] packedSections;

	/**
	 * Colours used by the layouts.
	 */
	public static int[] colorTable;

	/**
	 * Offsets of the layouts in {@link #sectionTypes}.
	 */
	public static int[] sectionSizes;
	/**
	 * Parameter stream for overlay widgets; dataPos is its read cursor. Each drawer advances
	 * dataPos by a fixed count (4, 5 or 7 bytes), so a layout mismatch shifts every later read.
	 */
	public static byte[] sectionTypes;
    public static int sectionCount;

	/**
	 * The title of the current menu.
	 */
	public static String headerText;
    public static String[] headerLines;

	/**
	 * updateActors compares this against -1 after firing a script trigger.
	 */
	public static int gridHeight;

	/**
	 * Actor behavior script index table.
	 */
	private static int[] behaviorTable;

	/**
	 * Packed state of each actor.
	 */
	private static int[] actorStates;

	/**
	 * The number of frames each actor has waited since the last step.
	 */
	private static int[] actorTimers;

	/**
	 * Cumulative byte offsets of the actor data of each level.
	 */
	private static short[] actorOffsets;

	/**
	 * Number of actors read by loadActors; updateActors steps only the first actorCount entries of
	 * actorStates and actorTimers.
	 */
	private static int actorCount;
    private static int actorLimit;

	/**
	 * Whether the behaviour and actor tables have been allocated.
	 */
	private static boolean behaviorsLoaded;

	/**
	 * Set while the actors wait for an event; while set, an update only
	 * advances the actor timers.
	 */
	private static boolean unitsVisible;

    /**
     * One flat int pool for every loaded type: a per-type offset header followed by that type's
     * frame words. flagTable[type] gives where each type's block starts.
     */
    private static int[] actorQueue;

    /**
     * Shared frame table, reached from lookupFrame when a frame word has its top bit set.
     */
    private static int[] unitFrame;
    private static short[] unitOffsets;
    private static short unitCount;
    public static short[] unitIds;
    private static short[] unitPaths;

    /**
     * Per frame: signed 8-bit dx in bits 0-7, signed 8-bit dy in bits 8-15 and the first piece
     * index into unitDamage in bits 16-31.
     */
    private static int[] unitTimer;

    /**
     * Number of pieces drawn for each frame id.
     */
    private static byte[] unitType;

    /**
     * Per piece: signed dx and dy bytes, a 9-bit rectangle id at bit 16 and a 2-bit flip code at
     * bit 25.
     */
    private static int[] unitDamage;

    /**
     * Per rectangle: source x (9 bits), source y (9 bits), width (7 bits) and height (7 bits),
     * packed from bit 0 upward.
     */
    private static int[] unitArmor;

    /**
     * Per rectangle: signed x and y bytes and a 4-bit sheet id at bit 16, built from three bytes
     * as a 20-bit value.
     */
    private static int[] unitLevel;

    /**
     * Per id: bits 0-7 hold a 1-based row of unitGoal and bits 8-13 a 1-based pair of unitStance;
     * 0 means none.
     */
    private static short[] unitExp;
    private static byte[] unitFlags;

    /**
     * Four shorts per row, read as signed bytes; loadTransform copies them to spawnX, spawnY,
     * lastDirX and lastDirY.
     */
    private static short[] unitGoal;
    public static int unitTotal;
    public static boolean unitsLoaded;
    public static short mapX;
    public static short mapY;
    public static short mapWidth;
    public static short mapHeight;
    public static boolean mapLoaded;
    public static short mapCols;
    public static short mapRows;
    public static byte[] mapData;

    /**
     * Number of four-short rows in unitGoal.
     */
    public static int rowOffset;

    /**
     * Per mode: the right command label index in bits 24-27 and the label offset in bits 0-7.
     */
    private static int[] cellScores;
    private static int cellCount;

    /**
     * Number of trigger types, which is the number of rows in cellGrid.
     */
    private static byte cellFlag;

    /**
     * Base value added to the first parameter of every mode command.
     */
    private static short cellMinX;

    /**
     * Base value added to the second parameter of a type-2 mode command.
     */
    private static short cellMinY;

    /**
     * Packed mode command words; the top 2 bits give the command type.
     */
    private static short[] cellHeights;

    /**
     * Indexed [trigger][mode]: bits 12-15 hold the command count and bits 0-11 hold the 1-based
     * start in cellHeights.
     */
    private static short[][] cellGrid;

    /**
     * Per mode: the byte offset of its config in cellKind, or -2 when the mode has none.
     */
    private static short[] cellOrder;
    private static byte[] cellKind;
    /**
     * Selects the key handler in dispatchKey: 0 and 3 dialog, 1 menu, 2 scrolling view, 4 DialogScreen.
     */
    public static int keyHandler;
    public static int layoutId;

	/**
	 * String index of the current menu's title; -2 clears it, -3 means it has
	 * been read.
	 */
	public static short menuTitleId;

    /**
     * Fixed at six slots, so a mode config can list at most six items; unused slots hold -2.
     */
    public static short[] menuItems;

	/**
	 * drawMenu checks for the value 4, together with the menu header, to blank the label in slot
	 * 3.
	 */
	public static int menuItemCount;
    /**
     * Each entry holds an action code in its low byte; slot 0 belongs to one soft key and slot 1
     * to the other, and slot 1 is also used for keys 8 and 53.
     */
    public static short[] commandBarIds;
    public static boolean hintVisible;

    /**
     * Pending target mode; changeMode switches to it when it differs from currentMode.
     */
    public static int pendingMode;

    /**
     * Per state type, a header packed as: initial state (bits 0-7), entry event (8-15), transition
     * count (16-24) and state count (25-31).
     */
    private static int[] optionValues;

    /**
     * Start index of each type's states in optionMax, or -2 when that type is not loaded.
     */
    private static short[] optionKeys;

    /**
     * Per state: frame time in bits 0-3 (15 means none), trigger count in bits 4-8, event offset
     * in bits 9-16 and first trigger index into optionMin in bits 17-31.
     */
    private static int[] optionMax;

    /**
     * Trigger words: bits 0-7 hold an event offset, bits 8-15 the target state and bits 16-23 the
     * condition.
     */
    private static int[] optionMin;

    /**
     * Next free slot in optionMin while loading.
     */
    private static short optionSel;
    private static short optionTop;
    private static int optionCur;

    /**
     * 1-based event offsets map to start positions in ruleData.
     */
    private static short[] ruleIds;
    public static byte[] ruleData;

    /**
     * Bytes in each type's header: one byte, one unsigned byte and two shorts make 6.
     */
    private static int ruleCount;
    public static boolean rulesLoaded;
    /**
     * bitMasks[w] has the low w bits set. For example, bitMasks[3] is 7.
     */
    private static int[] bitMasks;
    /**
     * One packed config int per property id. The layout is given by the DD_ constants above.
     */
    private static int[] propertyIndex;
    private static Object[] dataStores;
    /**
     * Store types packed four per byte, two bits each. Store i uses bits 2*(i%4) and up of byte
     * i/4.
     */
    private static byte[] objectData;
    public static byte[] objectTypes;
    public static boolean[] objectActive;
    public static byte[] objectStates;
    public static int[] objectValues;
    public static byte[] objectKinds;
    public static int[][][] objectFrames;
    public static int objectCount;
    public static boolean objectsLoaded;
    public static int entryTotal;
    public static byte saveSlot;
    public static int lastUpdateTime;
    public static int frameCounter;
    public static int tickCount;
    public static boolean tickPaused;
    public static int passengerCount;
    public static int passengerLimit;
    /**
     * Per sound id, a non-null entry means startLoad has already begun loading that sound.
     * startLoad then skips the id.
     */
    private static Object[] loadLocks;
    /**
     * Per sound id: the load delay and repeat interval in ms. A value of -1 marks a load that
     * failed, and 0 or less makes startLoad skip the id.
     */
    private static int[] loadDelays;
    private static byte loadStage;
    private static byte loadStep;
    private static long battleEnd;
    /**
     * Divisor that turns a load delay into a wait. startLoad waits loadDelays[id] / battleTimer
     * ms.
     */
    private static int battleTimer;
    /**
     * Last sound sent a start or play step. advanceSoundQueue compares it with currentSound to
     * decide whether a start may go out at once.
     */
    private static byte battleStep;
    /**
     * Index of the last entry in the immediate queue. The value -1 means the queue is empty.
     */
    private static int battleScore;
    /**
     * Retry delay in ms that advanceSoundQueue waits between passes. initGame sets it to 500.
     */
    private static int battleX;
    /**
     * Delay in ms that scheduleCheck adds after a play step is sent.
     */
    private static int battleY;
    private static int battleRound;
    private static long battleStart;
    private static long battleLast;
    private static byte battlePhase;
    private static byte battleTurn;
    private static byte battleResult;
    private static byte[] battleLog;
    private static int battleLogLength;
    private static byte[] enemyParty;
    private static byte[] playerParty;
    private static int partySize;
    private static byte partyLeader;
    private static boolean pageLoadStarted;
    private static boolean pageLoadDone;
    /**
     * Loaded clips by id. Only slot 0 is filled in this class, from the bg.ott resource.
     */
    public static Sound[] soundClips;
    /**
     * Sound currently requested, or -1 when there is none. requestSound and requestDefaultSound
     * set it, and advanceSoundQueue consumes it.
     */
    private static byte currentSound;
    public static int[] soundLengths;
    public static int soundVolume;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int zoneTop;
    public static int cameraTarget;
    public static int zoneRight;
    public static int zoneLeft;
    public static short[] animSequence;
    private static int effectCount;
    public static int bufferRows;
    public static int bufferCols;
	/**
	 * effectX/effectY hold the world pixel position shown at the buffer's visible origin;
	 * effectWidth/effectHeight hold where that origin sits inside the ring buffer image, in
	 * pixels.
	 */
	public static int effectX;
    public static int effectY;
    public static int effectWidth;
    public static int effectHeight;
    public static int effectIndex;
    public static int effectTimer;
    public static int effectColor;
    public static int effectDelay;
    public static boolean effectActive;
    public static short effectPower;
    public static long effectStart;
	/**
	 * Advanced by animateStrips while DialogScreen.stripsEmpty is set, cycling through 1 and 2.
	 */
	public static byte effectKind;
    public static int gameSpeed;
    public static int gameFrame;
	/**
	 * Parallel particle arrays indexed by slot. Positions and velocities are in fixed point (times
	 * fixedPointScale), deltas are the streak length in whole pixels, and a negative life stops a
	 * slot from being drawn.
	 */
	public static int[] particlePosX;
    public static int[] particlePosY;
    public static int[] particleVelX;
    public static int[] particleVelY;
    public static int[] pathLengths;
    public static byte[] particleLife;
    public static byte[] particleType;
    public static int[] pathX;
    public static int[] pathY;
    public static int[] pathTargetX;
    public static int[] pathTargetY;
    public static byte playerIndex;
    public static byte opponentIndex;
    public static boolean playerTurn;
    public static byte playerRole;
    public static byte playerClass;
    public static int playerGold;
    public static byte playerLevel;
    public static byte playerRank;
    public static byte playerMood;
    public static short firstParticle;
    public static byte playerStatus;
    public static byte minSpeed;
    public static byte playerAlign;
    public static int colorA;
    public static int colorB;
    public static int colorC;
    public static short enemyRange;
    public static int enemySpeed;
    public static int enemyTimer;
    public static int enemyAnim;
    public static int enemyFlags;
    public static int boundaryValue;
    public static byte bossMode;
    public static byte bossPhase;
    public static byte bossTimer;
    public static byte bossHealth;
    public static byte[] bossPattern;
    public static byte lifeJitter;
    public static byte damageJitter;
    public static byte speedJitter;
    public static int jitterSeed;
    public static byte statStrength;
    public static byte statDefense;
    public static byte statAgility;
    public static byte statLuck;
    public static byte statMagic;
    public static byte statSpirit;
    public static byte statVitality;
    public static int bounceX;
    public static int bounceY;
    public static int bounceWidth;
    public static int bounceHeight;
    public static byte[] bounceKinds;
    public static byte[] bounceStates;
    public static boolean[] bounceActive;
    /**
     * leverCount is the number of systems, portalCount the particles per system, and doorCount the
     * first particle index of the system being processed.
     */
    public static int leverCount;
    public static int portalCount;
    public static int switchCount;
    public static boolean[] leverStates;
    public static short[] questIds;
    public static byte[] questFlags;
    public static int[] questX;
    public static int[] questY;
    public static int[] questTargets;
    public static int[] questRewards;
    public static byte[] questStages;
    /**
     * questState is the direction sign (+1 or -1) of the effect being decoded; questCount,
     * shopCount and shopStock are its mapped start x, start y and end x.
     */
    public static byte questState;
    public static int questCount;
    public static int shopCount;
    public static int shopIndex;
    public static int shopPrice;
    private static byte[][] shopItems;
    private static short[][] shopPrices;
    private static short[] shopIds;
    private static byte[] shopFlags;
    private static int shopTotal;
    public static int pendingX;
    public static int pendingY;
    public static byte slotCount;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotValue;

    /**
     * Font whose substringWidth is used to measure text for anchoring and line wrapping.
     */
    public static Font font;
    public static int fontHeight;
    public static int textColor;

    static {
        // Runs after all field initializers above, so itemCapacity and resourceNames already hold
        // their values here.
        lineStarts = new short[itemCapacity];
        itemTotal = 0;
        stringOffsets = new short[183];
        // One table per resource file, matching the three names in resourceNames.
        charTable = new int[3][];
        currentResourceFile = -1;
        packedSections = new byte[resourceNames.length][];
        soundClips = new Sound[1];
        currentSound = -1;
        effectCount = 0;
        slotCount = 4;
        slotX = new int[slotCount];
        slotY = new int[slotCount];
        slotValue = new int[slotCount];
        // Monospace face, plain style, small size; the height is cached so text
        // layout need not ask the font again.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font.charWidth('\u9648');
        fontHeight = font.getHeight();
        textColor = 11984877;
    }

    /**
     * startScheduled also creates a new instance whenever it is passed no task, so this helper
     * construction and settings setup repeat for every such task and not only at start.
     */
    public AnimationEngine() {
        new MusicPlayer(EngineMIDlet.instance);
        font.charWidth('\u9648');
        Settings.init(17);
        Settings.set(5, "55555555555555555");
    }

    /**
     * Called on the Timer thread; timer.schedule with a single delay runs a task once, and
     * runTickLoop keeps ticking in it until the task is cancelled.
     */
    public final void run() {
        runTickLoop();
    }

    /**
     * Runs one frame per frame period until pauseGame cancels this task, which clears gameTask:
     * the held key goes to the mode's key handler, a pending mode change is applied, the mode's
     * per-frame list (trigger 2) runs, and the screen is repainted.
     */
    private void runTickLoop() {
        while (gameTask == this) {
            long frameStart = currentTime = System.currentTimeMillis();
            prepareInputState();
            dispatchKey(heldKey);
            changeMode();
            applyModeTrigger(currentMode, 2);
            advanceSoundQueue();
            currentScreen.repaint();
            currentScreen.serviceRepaints();
            advanceInputState();
            waitFrame(frameStart, 0);
        }
    }

    /**
     * Draws the current mode: the level while key handler 4 (play) is active, otherwise the
     * mode's layout.
     */
    public static void renderScreen(Graphics g) {
        screenGraphics = g;
        if (keyHandler == 4) {
            DialogScreen.paint(g);
        } else {
            drawLayout(layoutId);
        }
    }

    /**
     * The order matters: data is loaded before the Timer exists, so if loading throws, the method
     * returns without creating a timer or scheduling anything. rescheduleDelay then sets
     * timerDelay to the frame period before scheduleTask, since startScheduled schedules nothing
     * while the delay is zero.
     */
    public static void startGame(EngineMIDlet midlet, GameCanvas canvas, long deadlineMs) {
        AnimationEngine.midlet = midlet;
        currentScreen = canvas;
        System.gc();
        try {
            loadModeTable();
            initGame();
            centerPanel();
        } catch (Exception e) {
            return;
        }
        timer = new Timer();
        rescheduleDelay(framePeriodMs);
        scheduleTask(new AnimationEngine());
        deadline = deadlineMs;
        initModes();
    }

    /**
     * Schedules only when no task is pending, so repeated calls never stack several ticks on the
     * timer.
     */
    public static void scheduleTask(TimerTask task) {
        wasInterrupted = false;
        if (gameTask == null) {
            startScheduled(task);
        }
    }

    /**
     * Records that the engine stopped by setting wasInterrupted and keyConsumed, runs one
     * processTick, and cancels the pending task only if that tick returns true.
     */
    public static void pauseGame() {
        if (currentMode == 38) {
            enterMode2(33);
        }
        advanceInputState();
        keyConsumed = true;
        wasInterrupted = true;
        boolean requestExit;
        if ((requestExit = processTick()) && gameTask != null) {
            cancelScheduled();
        }
    }

    /**
     * Timer.cancel discards every task still scheduled; the field is cleared so a later startGame
     * creates a fresh Timer.
     */
    public static void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Requires a non-null timer because it synchronizes on it. cancelScheduled clears gameTask
     * before startScheduled reads it, so startScheduled receives null and builds a new task; a
     * cancelled TimerTask cannot be scheduled again.
     */
    private static void rescheduleDelay(long delay) {
        synchronized (timer) {
            timerDelay = delay;
            if (gameTask != null) {
                cancelScheduled();
                startScheduled(gameTask);
            }
        }
    }

    /**
     * The task argument is read before cancelScheduled clears gameTask, so a task passed in by the
     * caller survives the cancel. The lock is the same one rescheduleDelay holds, and Java
     * monitors are reentrant, so the nested call does not block.
     */
    private static void startScheduled(TimerTask task) {
        synchronized (timer) {
            cancelScheduled();
            if (timerDelay != 0) {
                if (task != null) {
                    gameTask = task;
                } else {
                    gameTask = new AnimationEngine();
                }
                timer.schedule(gameTask, timerDelay);
            }
        }
    }

    /**
     * Clears gameTask even when it was already null, so afterwards scheduleTask always treats the
     * engine as idle.
     */
    private static void cancelScheduled() {
        if (timer != null) {
            synchronized (timer) {
                if (gameTask != null) {
                    gameTask.cancel();
                }
                gameTask = null;
            }
        }
    }

    // Formats seconds as m:ss, with a leading minus for negative values.
    private static String formatTime(int value) {
        // Java integer division truncates toward zero, so rem has the same sign as value: -75
        // gives mins -1 and rem -15, which prints as "-1:15", and 65 prints as "1:05".
        int secs = value;
        int mins = value / 60;
        int rem = secs - (mins * 60);
        StringBuffer buffer = new StringBuffer();
        // The sign is written separately because mins can be zero for values between -59 and -1:
        // -30 has mins 0, so the output would be "0:30" without it.
        if (value < 0) {
            buffer.append("-");
        }
        buffer.append(Integer.toString(Math.abs(mins)));
        buffer.append(":");
        if (Math.abs(rem) < 10) {
            buffer.append("0");
        }
        buffer.append(Integer.toString(Math.abs(rem)));
        return buffer.toString();
    }

    /**
     * Restores input, timing, mode and scroll fields to their starting values; timerDelay becomes
     * zero, so no task is scheduled until a new delay is set.
     */
    private static void resetState2() {
        inputState = 0;
        pendingKey = 0;
        lastEvent = 0;
        startTime = 0L;
        heldKey = 0;
        frameTime = 0L;
        keyConsumed = false;
        repeatWindowMs = 600L;
        repeatPress = false;
        deadline = 0L;
        timerDelay = 0L;
        currentTime = 0L;
        currentMode = 0;
        highlightedOption = 0;
        scrollTop = 0;
        scrollLines = 0;
        scrollStep = 0;
        scrollPos = 0;
        isScrollable = false;
        dialogFlags = 0;
    }

    public static void onPressStart(int key) {
        // Shadows the static currentTime; the timestamp is kept as the press start in frameTime.
        long currentTime = System.currentTimeMillis();
        inputState = 1;
        // The same key pressed again within the repeat window counts as a repeat press.
        if (lastEvent == key && currentTime - startTime < repeatWindowMs) {
            repeatPress = true;
            pendingKey = lastEvent;
            frameTime = currentTime;
            keyConsumed = false;
            return;
        }
        // A different key starts a fresh press and clears holdEnabled. Pressing the same key
        // outside the window changes only inputState, so frameTime keeps the earlier press time.
        if (pendingKey != key) {
            keyConsumed = false;
            pendingKey = key;
            frameTime = currentTime;
            repeatPress = false;
            holdEnabled = false;
        }
    }

    /**
     * Handlers fire only on release and only when holdEnabled is set. advanceInputState runs after
     * every handler, so a key handled here moves the input state on by one step.
     */
    private static void dispatchKey(int key) {
        switch (keyHandler) {
            case 0:
                handleDialogKey(key);
                break;
            case 1:
                handleMenuKey(key);
                break;
            case 2:
                handleNavKey(key);
                break;
            case 3:
                handleDialogKey(key);
                break;
            case 4:
                DialogScreen.handleEvent(key);
                break;
            default:
                logUnhandledKeyPress();
                break;
        }
        advanceInputState();
    }

    private static void logUnhandledKeyPress() {
        DebugLog.printAtLevel(2, "No key handler for key handler id " + keyHandler);
    }

    /**
     * Tests bit number bit of value.
     */
    public static boolean isBitSet(int bit, byte value) {
        return (value >> bit & 1) != 0;
    }

    /**
     * After a repeat press, startTime and lastEvent stay unchanged, so a third press within the
     * window is measured from the first press.
     */
    public static void onPressEnd(int key) {
        if (!repeatPress) {
            startTime = frameTime;
            lastEvent = pendingKey;
        }
        frameTime = 0L;
        // Any pressed or held phase becomes "just released"; phase 4 has already been seen as
        // held, so it returns to idle at once and forgets the key.
        switch (inputState) {
            case 1:
            case 3:
            case 5:
                inputState = 2;
                break;
            case 4:
                inputState = 0;
                pendingKey = 0;
                break;
            default:
                break;
        }
        if (holdEnabled) {
            dispatchKey(key);
        }
    }

    /**
     * True for the pressed and held phases 1, 3 and 4; released phases 2 and 5 return false.
     */
    public static boolean isHolding() {
        switch (inputState) {
            case 1:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * While a key is down this measures from the current press start in frameTime; otherwise it
     * measures from startTime, the start of the last completed press.
     */
    public static long getHoldDuration() {
        switch (inputState) {
            case 1:
            case 3:
            case 4:
                return System.currentTimeMillis() - frameTime;
            default:
                return System.currentTimeMillis() - startTime;
        }
    }

    /**
     * Must be called after the press begins, since onPressStart clears the flag for a new key;
     * otherwise onPressEnd does not dispatch.
     */
    public static void enableHold() {
        holdEnabled = true;
    }

    public static void disableHold() {
        holdEnabled = false;
    }

    /**
     * Second half of each transition: held 3 becomes 4, and release-seen 5 becomes idle with
     * pendingKey cleared. A press goes 1 to 3 in prepareInputState and then 3 to 4 here; a release
     * goes 2 to 5 and then to 0.
     */
    private static void advanceInputState() {
        switch (inputState) {
            case 3:
                inputState = 4;
                return;
            case 5:
                inputState = 0;
                pendingKey = 0;
                break;
            default:
                break;
        }
    }

    private static void prepareInputState() {
        // keyConsumed, which the key handlers set after acting, hides the pending key so one
        // press is not acted on again.
        if (keyConsumed) {
            heldKey = 0;
        } else {
            heldKey = pendingKey;
        }
        switch (inputState) {
            case 1:
                inputState = 3;
                return;
            case 2:
                inputState = 5;
                break;
            default:
                break;
        }
    }

    // Keys 1/2 scroll back, 5/6 scroll forward; the two negative codes are the soft keys.
    private static void handleNavKey(int key) {
        // scrollPos stays within -maxScroll..maxScroll: with maxScroll 3 and scrollPos -3, another
        // back press gives -4, which is clamped back to -3.
        if (isScrollable) {
            switch (key) {
                case 1:
                case 2:
                    scrollPos--;
                    if (scrollPos < -maxScroll) {
                        scrollPos = -maxScroll;
                    }
                    keyConsumed = true;
                    break;
                case 5:
                case 6:
                    scrollPos++;
                    if (scrollPos > maxScroll) {
                        scrollPos = maxScroll;
                    }
                    keyConsumed = true;
                    break;
                default:
                    break;
            }
        } else {
            // When the view cannot scroll, the keys jump straight to the end in their direction
            // instead of stepping.
            switch (key) {
                case 1:
                case 2:
                    scrollPos = -maxScroll;
                    break;
                case 5:
                case 6:
                    scrollPos = maxScroll;
                    break;
                default:
                    break;
            }
        }

        switch (key) {
            case -897646383:
            case -897646382:
            case 8: {
                // Key 8 uses slot 1, the same as the second soft key.
                int actionSlot = key == -897646382 ? 0 : 1;
                int keyCode;
                // The mask leaves 0..255: 29 asks for a mode change to lastMode, 0..31 goes to
                // applyModeTrigger for the current mode, and other values do nothing.
                if ((keyCode = commandBarIds[actionSlot] >> 0 & 0xff) == 29) {
                    requestMode(lastMode);
                } else if (keyCode != -2 && keyCode >= 0 && keyCode < 32) {
                    applyModeTrigger(currentMode, keyCode);
                }
                keyConsumed = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * The input state is moved on before handling, so this handler advances it twice in one
     * dispatch, once here and once in dispatchKey.
     */
    private static void handleMenuKey(int key) {
        advanceInputState();
        keyConsumed = true;
        if (isSettingsMenu) {
            menuItemCount--;
            isSettingsMenu = false;
        }
        int slot = 0;
        switch (key) {
            case -897646383:
            case -897646382: {
                int actionSlot = key == -897646382 ? 0 : 1;
                int keyCode;
                // Action 13 triggers the currently highlighted menu entry.
                if ((keyCode = commandBarIds[actionSlot] >> 0 & 0xff) == 13) {
                    // The highlighted entry is menuItems[highlightedOption], and its low byte is the
                    // trigger it fires.
                    int value = menuItems[highlightedOption] >> 0 & 0xff;
                    applyModeTrigger(currentMode, value);
                    return;
                }
                if (keyCode == 29) {
                    requestMode(lastMode);
                    return;
                }
                if (keyCode >= 0 && keyCode < 32) {
                    applyModeTrigger(currentMode, keyCode);
                    return;
                }
                break;
            }
            case 1:
            case 2:
                // The highlight wraps within 0..menuItemCount-1: with four entries, moving up from 0
                // gives 3.
                if (--highlightedOption < 0) {
                    highlightedOption = menuItemCount - 1;
                }
                markDirty();
                return;
            case 5:
            case 6:
                // Moving down from entry 3 of four wraps to 0.
                if (++highlightedOption >= menuItemCount) {
                    highlightedOption = 0;
                }
                markDirty();
                break;
            case 8: {
                int keyCode;
                // The low byte of an entry is never negative, so any entry up to 31 fires and
                // higher values are ignored.
                if ((keyCode = menuItems[highlightedOption] >> 0 & 0xff) >= 0 && keyCode < 32) {
                    applyModeTrigger(currentMode, keyCode);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Unlike the menu handler, this one does not touch the input state itself and relies on
     * dispatchKey to advance it.
     */
    private static void handleDialogKey(int key) {
        int slot = 0;
        switch (key) {
            case -897646383:
            case -897646382: {
                keyConsumed = true;
                int actionSlot = key == -897646382 ? 0 : 1;
                int keyCode;
                if ((keyCode = commandBarIds[actionSlot] >> 0 & 0xff) == 29) {
                    requestMode(lastMode);
                    return;
                }
                if (keyCode >= 0 && keyCode < 32) {
                    applyModeTrigger(currentMode, keyCode);
                    return;
                }
                break;
            }
            case 8:
            // Keys 8 and 53 fire the action of soft key slot 1.
            case 53: {
                keyConsumed = true;
                int keyCode;
                if ((keyCode = commandBarIds[1] >> 0 & 0xff) >= 0 && keyCode < 32) {
                    applyModeTrigger(currentMode, keyCode);
                    return;
                }
                break;
            }
            default: {
                String message = "Dialog not handling Key Event: " + key;
                break;
            }
        }
    }

    /**
     * Leaves ending the application to the midlet.
     */
    private static void quitGame() {
        midlet.terminate();
    }

    // Busy-waits until the frame period (less the given slack) has passed since frameStart.
    private static long waitFrame(long frameStart, long startDelay) {
        long elapsed;
        // Thread.yield gives other threads the processor while the loop spins. With framePeriodMs 50
        // and startDelay 5 it waits until 45 ms have passed and returns about -5, which is how far
        // the frame ended before the full period.
        while ((elapsed = System.currentTimeMillis() - frameStart) < framePeriodMs - startDelay) {
            Thread.yield();
        }
        return elapsed - framePeriodMs;
    }

    /**
     * Called after the menu highlight moves.
     */
    private static void markDirty() {
        dirty = true;
    }

    /**
     * Stores size, image slots and four shade bytes from lookupByte table 9, then builds the atlas
     * only when tileCount is positive. perRow must be positive in that case or the row count
     * divides by zero.
     */
    private static void initTileCache(byte tileSize, byte imageCount, int tileCount, byte perRow) {
        images = new Image[imageCount];
        tileDim = tileSize;
        cursorState = perRow;
        tileShades = new byte[4];
        for (int index = 0; index < tileShades.length; index++) {
            tileShades[index] = readPropertyByte(9, index);
        }
        if (tileCount > 0) {
            // Rounds up: 10 tiles at 4 per row gives 9 / 4 + 1 = 3 rows, so the sheet is 4 by 3
            // tiles.
            int rows = (tileCount - 1) / cursorState + 1;
            // A single tile-sized scratch image, with Nokia DirectGraphics views on it and on the
            // sheet for drawing.
            manipulatedTiles = Image.createImage(tileDim, tileDim);
            backgroundImage2 = Image.createImage(perRow * tileDim, rows * tileDim);
            tileGraphics = backgroundImage2.getGraphics();
            directGraphics = DirectUtils.getDirectGraphics(manipulatedTiles.getGraphics());
            directSheet = DirectUtils.getDirectGraphics(tileGraphics);
            drawnTiles = new int[tileCount];
            currentTile = -1;
            drawnCount = 0;
            hasTileAtlas = true;
            return;
        }
        // Without an atlas, prepareTileSet returns at once and no tiles are cached.
        hasTileAtlas = false;
    }

    /**
     * Loads resource "/i" plus the id at most once and keeps it in images. The try also covers the
     * array access, so an unallocated array or an id out of range is caught and logged like a
     * missing resource.
     */
    public static void loadImage(int id) {
        try {
            if (images[id] == null) {
                new StringBuffer().append("GraphicsManager_loadImage(").append(id).append(") ").toString();
                images[id] = Image.createImage(new StringBuffer().append("/i").append(id).toString());
                new StringBuffer().append("GraphicsManager_loadImage(").append(id).append(") ").toString();
            }
            return;
        } catch (Throwable e) {
            // Remember which images failed to load.
            logBuffer = new StringBuffer().append(logBuffer).append(id).append(",").toString();
            return;
        }
    }

    /**
     * Even when release is false, releasing the active tile set drops the selection, so the next
     * prepareTileSet rebuilds its cache.
     */
    public static void releaseImage(int id, boolean release) {
        new StringBuffer().append("releasing image ").append(id).toString();
        if (release) {
            new StringBuffer().append("GraphicsManager_releaseImage(").append(id).append(") ").toString();
            images[id] = null;
            System.gc();
            new StringBuffer().append("GraphicsManager_releaseImage(").append(id).append(") ").toString();
        }
        if (id == currentTile) {
            currentTile = -1;
        }
    }

    /**
     * Throws if the image was never loaded or has been released.
     */
    private static int getImageHeight(int id) {
        return images[id].getHeight();
    }

    /**
     * Rebuilds over the whole tiles array unless the set is already active and the caller allows
     * skipping.
     */
    public static void useTileSet(int tileSet, int[] tiles, boolean skipIfCurrent) {
        if (skipIfCurrent && tileSet == currentTile) {
            return;
        }
        reloadTileSet(tileSet, tiles, 0, tiles.length);
    }

    /**
     * Clearing currentTile before preparing is what stops prepareTileSet calling back here again,
     * because its reload branch needs currentTile to be 0 or more. Old cache entries stay in the
     * array but are ignored once the count is zero.
     */
    private static void reloadTileSet(int tileSet, int[] tiles, int offset, int count) {
        drawnCount = 0;
        currentTile = -1;
        prepareTileSet(tileSet, tiles, offset, count);
    }

    /**
     * Prepares entries offset..offset+count-1 of tiles for a tile set; a set that differs from the
     * active one forces a reload over that same range.
     */
    private static void prepareTileSet(int tileSet, int[] tiles, int offset, int count) {
        if (!hasTileAtlas) {
            return;
        }
        // A negative set means the active one; if none is active the value stays negative and
        // images[tileSet] throws.
        if (tileSet < 0) {
            if (currentTile >= 0) {
                tileSet = currentTile;
            }
        } else if (currentTile >= 0 && tileSet != currentTile) {
            reloadTileSet(tileSet, tiles, offset, count);
            return;
        }
        currentTile = tileSet;
        activeTile = images[tileSet];
        activeTileAlt = images[tileSet];
        // Sets 17 to 20 draw their alternate from the image four ids later, tileShades.length, so
        // set 18 uses image 22.
        if (tileSet >= 17 && tileSet <= 20) {
            activeTileAlt = images[tileSet + tileShades.length];
        }
        // Cache every transformed tile of the set that is not cached yet.
        for (int index = offset; index < offset + count; index++) {
            int tile;
            // Zero entries are skipped. Matching is done on the masked value, so 0x003005 and
            // 0x003001 both reduce to 0x003000 and share one cache entry; only values with a bit
            // of 0xc03000 set are cached.
            if (tiles[index] != 0 && ((tile = tiles[index] & 0xff3fc0) & 0xc03000) != 0) {
                int found = 0;
                // A linear scan of the entries cached so far, which runs once for each tile in the
                // range.
                for (int cached = 0; cached < drawnCount; cached++) {
                    if (drawnTiles[cached] == tile) {
                        found = 1;
                    }
                }
                if (found == 0) {
                    drawManipulatedTile(tile);
                }
            }
        }
    }

    /*
     * Draws tiles, images and text, and loads and wraps the message strings of the game, all through
     * static state. Every draw goes to backBuffer when it is set and to screenGraphics otherwise. Draw
     * routines save and restore the clip around their own clipping. Tile ids pack a base tile, a
     * rotation, an overlay tile and a mirror code. Transformed tiles can be pre-drawn into numbered
     * slots and later blitted from backgroundImage2. Strings come from one text resource:
     * loadStringRange fills labelTexts and the stringOffsets that getString reads. setMessage then
     * splits a string into lines whose start indices go into lineStarts.
     */


    /**
     * Rendering engine: tiles, pixel fonts and message strings.
     */

    public static short highlight;
    public static short focusIndex;
    public static short columnCount;
    public static int textLineHeight;
    public static int layoutFlags;
    public static byte currentScreen2;

    /**
     * Side length used for transformed drawing: it is the clip size of flipped tiles, the mirror
     * offset of flipped sources and the wrap period of the scrolling highlight pattern.
     */
    public static short cellSize;

    // Data from the font
    private static int currentCharSet;
    /**
     * Image id of the font image of the selected character set, read from property row 0.
     */
    private static int currentFontIndex;
    /**
     * One packed int per glyph, indexed charSet + glyph * dataIndexB; drawPixelChar reads source x
     * from bits 0-7, source y from bits 8-15, width from bits 16-20, height from bits 21-25 and
     * vertical offset from bits 26-31.
     */
    private static int[] glyphData;
    /**
     * Number of glyphs in each character set, read from the font resource.
     */
    private static int glyphRows;
    /**
     * Per-character-set maxima filled by scanGlyphSamples.
     */
    private static byte[] frameData;
    private static byte[] frameMask;

    /**
     * Width of the widest glyph of each character set, filled by scanGlyphSamples.
     */
    public static byte[] glyphPeak;
    /**
     * Per character set, the largest height found in bits 21-25 of its glyphs.
     */
    public static byte[] glyphBase;

    /** Text chunks holding the loaded strings. */
    public static String[] labelTexts;
    /**
     * When non-zero, loadStringRange first loads the same range again with this count cleared and
     * keeps those offsets.
     */
    public static byte labelCount;

    /** Number of lines of the current message. */
    public static int messageLineCount;

	/**
	 * drawWrappedText draws nothing and returns 0 when messageIndex plus messageStartIndex reaches
	 * this value.
	 */
	public static int maxLength = 155;

    /** Defines the current bar that is used for the title text (-1 when not visible). */
    public static byte activeSlot = -1;

    private static int[][] dataTable;

    /** Line height used for vertical text alignment. */
    public static int barHeight;

    /**
     * Color set on the target graphics before each substring is drawn.
     */
    public static int fontColor;

    /**
     * Draws a rotated and/or mirrored tile, with its overlay tile, into the manipulated tiles buffer.
     *
     * @param pTileId id of tile.
     * @return newTileId id of manipulated tile.
     */
    private static int drawManipulatedTile(final int pTileId) {
        // bits 22-23: mirror, bits 16-21: overlay tile, bits 12-13: rotation, bits 6-11: base tile
        final int rotation = ((pTileId >> 12) & 3);
        // tile mirror code (0=no mirror, 1=horizontal, 2=vertical, 3=horizontal+vertical mirror)
        final int mirror = ((pTileId >> 22) & 3);

        new StringBuffer().append("Exceeded alloted manipulated tiles buffer size: ").append(drawnCount).toString();
        // drawTileCell later finds this slot by comparing drawnTiles entries with the masked tile
        // id.
        drawnTiles[drawnCount] = pTileId;

        // tileX is the base tile from bits 6-11 and tileY the overlay tile from bits 16-21, where
        // 63 means no overlay; e.g. id 0x0510C0 gives base 3, rotation 1, overlay 5, mirror 0.
        final int tileX = ((pTileId >> 6) & 0x3f);
        int tileY = ((pTileId >> 16) & 0x3f);

        // For tilesets 17 to 20 the overlay index is moved down by that tileset's tileShades entry;
        // currentTile holds the tileset id here.
        if ((currentTile >= 17) && (currentTile <= 20) && (tileY != 63)) {
            tileY -= tileShades[currentTile - 17];
        }

        // newRot starts as the stored rotation and newMir stays 0, so a tile without a mirror code
        // is copied into its slot untransformed.
        int newRot = rotation;
        int newMir = 0; // default to the non-transformed (unaltered) tile

        // Tiles are found in a grid of tileDim squares; e.g. width 128 and tileDim 16 give 8 per
        // row, so tileX 11 sits at column 3, row 1, offsets 48 and 16.
        final int tilesPerRow = activeTile.getWidth() / tileDim;
        int imgOffX = ((tileX % tilesPerRow) * tileDim);
        int imgOffY = ((tileX / tilesPerRow) * tileDim);
        int drawOffX;
        int drawOffY;

        // apply transformations to tile if needed
        if ((tileY != 63) && (mirror != 0)) {
            // Each case maps rotation r to r XOR mirror (mirror 1 swaps 0/1 and 2/3, mirror 2
            // swaps 0/2 and 1/3, mirror 3 reverses 0..3). newMir becomes the DirectGraphics flip
            // flag for the slot copy: 8192 horizontal, 16384 vertical, 24576 both.
            switch (mirror) {
                case 1: // tile needs horizontal mirroring
                    switch (rotation) {
                        case 0:
                            newRot = 1;
                            break;
                        case 1:
                            newRot = 0;
                            break;
                        case 2:
                            newRot = 3;
                            break;
                        case 3:
                            newRot = 2;
                            break;
                        default:
                            break;
                    }
                    newMir = DirectGraphics.FLIP_HORIZONTAL;
                    break;
                case 2: // tile needs vertical mirroring
                    switch (rotation) {
                        case 0:
                            newRot = 2;
                            break;
                        case 1:
                            newRot = 3;
                            break;
                        case 2:
                            newRot = 0;
                            break;
                        case 3:
                            newRot = 1;
                            break;
                        default:
                            break;
                    }
                    newMir = DirectGraphics.FLIP_VERTICAL;
                    break;
                case 3: // tile needs vertical and horizontal mirroring
                    switch (rotation) {
                        case 0:
                            newRot = 3;
                            break;
                        case 1:
                            newRot = 2;
                            break;
                        case 2:
                            newRot = 1;
                            break;
                        case 3:
                            newRot = 0;
                            break;
                        default:
                            break;
                    }
                    newMir = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
                    break;
                default:
                    newMir = mirror;
                    break;
            }
        }

        // The rotation code is turned into a DirectGraphics flip flag. Because the whole tileset
        // is drawn flipped, the tile's source offset is mirrored to size - offset - cellSize; e.g.
        // width 128, imgOffX 48 and cellSize 16 give 64.
        switch (newRot) {
            case 1: // horizontal flip
                newRot = DirectGraphics.FLIP_HORIZONTAL;
                imgOffX = (short) ((activeTile.getWidth() - imgOffX) - cellSize);
                break;
            case 2: // vertical flip
                newRot = DirectGraphics.FLIP_VERTICAL;
                imgOffY = (short) ((activeTile.getHeight() - imgOffY) - cellSize);
                break;
            case 3: // horizontal and vertical flip
                newRot = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
                imgOffX = (short) ((activeTile.getWidth() - imgOffX) - cellSize);
                imgOffY = (short) ((activeTile.getHeight() - imgOffY) - cellSize);
                break;
            default: // normal tile-copy, no flipping
                break;
        }

        // draw base tile
        directGraphics.drawImage(activeTile, (short) -imgOffX, (short) -imgOffY, Graphics.TOP | Graphics.LEFT,
                newRot);
        // blend overlay tile on top, untransformed
        if (tileY != 63) {
            // The overlay tile uses the same grid as the base tile and is drawn with no transform,
            // so only the base tile takes the rotation.
            drawOffX = ((tileY % tilesPerRow) * tileDim);
            drawOffY = ((tileY / tilesPerRow) * tileDim);

            directGraphics.drawImage(activeTileAlt, (short) -drawOffX, (short) -drawOffY, Graphics.TOP | Graphics.LEFT,
                    0);
        }

        // copy modded tile into its slot of the manipulated tiles buffer
        drawOffX = (((drawnCount % cursorState) * tileDim));
        // Slot column is drawnCount % cursorState and slot row is drawnCount / cursorState; e.g.
        // cursorState 8 and drawnCount 10 give pixel offsets 2 * tileDim and 1 * tileDim.
        drawOffY = (((drawnCount / cursorState) * tileDim));

        // Draws manipulatedTiles at the slot position through directSheet, applying the mirror
        // flag chosen above.
        directSheet.drawImage(manipulatedTiles, drawOffX, drawOffY, Graphics.TOP | Graphics.LEFT, newMir);

        // increment count
        return drawnCount++;
    }


    /**
     * Draws a tile with its overlay tile.
     *
     * @param pImageId imageId of the tileset
     * @param pTileId drawing tile id
     * @param pXPos x position in output buffer
     * @param pYPos y position in output buffer
     */
    private static void drawTileCell(int pImageId, final int pTileId, final int pXPos, final int pYPos) {
        // 0xC03000 tests the rotation bits 12-13 and the mirror bits 22-23. Only with a tile atlas
        // are such tiles taken from the pre-drawn slots. The key 0xFF3FC0 keeps the base,
        // rotation, overlay and mirror fields.
        if (hasTileAtlas && ((pTileId & 0xC03000) != 0)) {
            // This tile has transformation flags: use the manipulated tile buffer
            final int key = pTileId & 0xFF3FC0;

            // Linear search through the filled slots; index stays -1 when no slot holds this key.
            short index = -1;
            for (short k = 0; k < drawnCount; k++) {
                if (drawnTiles[k] == key) {
                    index = k;
                    break;
                }
            }

            // Image id -1 selects backgroundImage2, the index is a slot number, and transform 0 is
            // passed because the slot already holds the transformed tile with its overlay.
            blitTile(-1, index, pXPos, pYPos, 0);
            return;
        }
        // base tile
        blitTile(pImageId, ((pTileId >> 6) & 0x3f), pXPos, pYPos, (pTileId >> 12) & 3);

        // Overlay tile index from bits 16-21.
        int topIndex = (pTileId >> 16) & 0x3f;

        // tilesets 17 to 20 take their overlay tiles from a shifted tileset
        if ((pImageId >= 17) && (pImageId <= 20)) {
            // The overlay of tilesets 17 to 20 is shifted by their tileShades entry and read from a
            // tileset tileShades.length ids higher; e.g. 4 entries map tileset 18 to 22.
            if (topIndex != 63) {
                topIndex -= tileShades[pImageId - 17];
            }
            pImageId += tileShades.length;
        }

        // 63 means no overlay tile
        if (topIndex != 63) {
            // The overlay is drawn with the mirror bits 22-23 as its transform code, while the
            // base tile used the rotation bits.
            blitTile(pImageId, topIndex, pXPos, pYPos, (pTileId >> 22) & 3);
        }
    }


    /**
     * Cuts a tile from the tileset and draws into the current graphics.
     *
     * @param pImgId imageId in tileset image array (negative for the manipulated tiles buffer)
     * @param pTileId id of tile
     * @param pXPos x destination
     * @param pYPos y destination
     * @param trans transform code
     */
    private static void blitTile(final int pImgId, final int pTileId, final int pXPos, final int pYPos, final int trans) {
        Image imgTiles;
        // Same target rule as every draw routine here: the back buffer when present, else the
        // screen.
        final Graphics g = (backBuffer != null) ? backBuffer : screenGraphics;

        // backup graphic attributes
        final int ox = g.getClipX();
        // The clip is saved so that it can be put back after clipping to a single tile.
        final int oy = g.getClipY();
        final int ow = g.getClipWidth();
        final int oh = g.getClipHeight();

        // empty tile
        if ((pTileId == 0x3F) && (pImgId >= 0)) {
            // Tile index 63 in a real tileset draws a solid black tileDim square instead of image
            // data.
            g.setColor(0);
            g.fillRect(pXPos, pYPos, tileDim, tileDim);

            g.setClip(ox, oy, ow, oh);

            return; // nothing more to do
        }
        // get the tileset
        if (hasTileAtlas && (pImgId < 0)) {
            // use manipulated tiles
            imgTiles = backgroundImage2;
        } else {
            new StringBuffer().append("Called to blit tiles with an invalid imageId: ").append(pImgId).toString();
            // use tileset from an image
            imgTiles = images[pImgId];
        }
        // Any failure while drawing is swallowed; the clip is still restored after the block.
        try {
            // clip to the tile and draw the tileset shifted so that the tile lands at the destination

            final int ti = imgTiles.getWidth() / tileDim;

            // Source position of the tile in the tileset grid, with tiles per row given by image
            // width / tileDim.
            final short sx = (short) ((pTileId % ti) * tileDim);
            final short sy = (short) ((pTileId / ti) * tileDim);
            // The whole tileset is drawn shifted by destination minus source, so that under the
            // tile-sized clip only the wanted tile shows; e.g. pXPos 32 and sx 48 draw the image
            // at x -16.
            short sAdjX = (short) (pXPos - sx);
            short sAdjY = (short) (pYPos - sy);

            if (trans != 0) {
                int flipTrans = trans;
                switch (trans) {
                    // Horizontal flip: in the flipped image the tile sits at width - sx -
                    // cellSize; e.g. width 128, sx 48 and cellSize 16 put it at 64, so the image
                    // is drawn at pXPos - 64.
                    case 1:
                        flipTrans = DirectGraphics.FLIP_HORIZONTAL;
                        sAdjX = (short) (pXPos - ((imgTiles.getWidth() - sx) - cellSize));
                        break;
                    // Vertical flip: the same mirroring applied to the y offset.
                    case 2:
                        flipTrans = DirectGraphics.FLIP_VERTICAL;
                        sAdjY = (short) (pYPos - ((imgTiles.getHeight() - sy) - cellSize));
                        break;
                    // Both axes: the x and y offsets are both mirrored.
                    case 3:
                        flipTrans = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
                        sAdjX = (short) (pXPos - ((imgTiles.getWidth() - sx) - cellSize));
                        sAdjY = (short) (pYPos - ((imgTiles.getHeight() - sy) - cellSize));
                        break;
                    default:
                        break;
                }

                // Transformed tiles are clipped to cellSize squares, untransformed ones to tileDim
                // squares.
                g.setClip(pXPos, pYPos, cellSize, cellSize);
                // perform transformation
                final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.drawImage(imgTiles, sAdjX, sAdjY, Graphics.TOP | Graphics.LEFT, flipTrans);
            } else {
                g.setClip(pXPos, pYPos, tileDim, tileDim);
                g.drawImage(imgTiles, sAdjX, sAdjY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Throwable th) {
            /* ignore error */
        }
        // restore graphic attributes
        g.setClip(ox, oy, ow, oh);
    }

    /**
     * Blit a simple image onto the screen.
     *
     * @param pImgId id of image to use
     * @param pXPos x-pos on screen
     * @param pYPos y-pos on screen
     * @param pAnchor the anchor of the image
     */
    private static void drawImageAt(final int pImgId, final int pXPos, final int pYPos, final int pAnchor) {
        // A bad image id or a missing image is ignored and nothing is drawn.
        try {
            final Graphics g = (backBuffer != null) ? backBuffer : screenGraphics;
            g.drawImage(images[pImgId], pXPos, pYPos, pAnchor);
        } catch (Throwable th) {
            /* ignore it for now */
        }
    }


    /**
     * Draws a part of an image, optionally flipped.
     *
     * @param pImageResId id of image
     * @param pSrcX position of source in the bigger image
     * @param pSrcY position of source in the bigger image
     * @param pWidth source image width
     * @param pHeight source image height
     * @param pAnchorX sub-image anchor position
     * @param pAnchorY sub-image anchor position
     * @param pDstX destination of flipped image
     * @param pDstY destination of flipped image
     * @param pFlipX flip X-axis
     * @param pFlipY flip Y-axis
     */
    public static void drawFlippedImage(final int pImageResId, final int pSrcX, final int pSrcY, final int pWidth,
                                        final int pHeight, final int pAnchorX, final int pAnchorY, final int pDstX, final int pDstY, final boolean pFlipX,
                                        final boolean pFlipY) {
        // sx and sy may be rewritten below to the mirrored source position.
        int sx = pSrcX;
        int sy = pSrcY;
        int flipTrans = 0;
        final Image imgTiles = images[pImageResId];

        // backup graphic attributes
        final Graphics g = (backBuffer != null) ? backBuffer : screenGraphics;
        final int ox = g.getClipX();
        final int oy = g.getClipY();
        final int ow = g.getClipWidth();
        final int oh = g.getClipHeight();

        // get transformation flags
        try {
            // For a horizontal flip the source x is mirrored within the image; e.g. width 100,
            // pSrcX 10 and pWidth 20 give 70.
            if (pFlipX) {
                flipTrans = DirectGraphics.FLIP_HORIZONTAL;
                sx = (short) ((imgTiles.getWidth() - sx) - pWidth);
            }
        } catch (Throwable th) {
            /* ignore */
        }
        try {
            if (pFlipY) {
                // 0x4000 is the vertical flip flag; it is OR-ed so that both flips together give
                // 24576.
                flipTrans |= DirectGraphics.FLIP_VERTICAL;
                sy = (short) ((imgTiles.getHeight() - sy) - pHeight);
            }
        } catch (Throwable th) {
            /* ignore */
        }

        // source image offsets
        final short srcX = (short) (sx + pAnchorX);
        final short srcY = (short) (sy + pAnchorY);

        // Image origin is chosen so that sAdjX + sx = pDstX - pAnchorX, which puts the region's
        // top-left at the destination minus the anchor.
        final short sAdjX = (short) (pDstX - srcX);
        final short sAdjY = (short) (pDstY - srcY);

        // get current clip area
        final int newOx = g.getClipX();
        // newOw and newOh hold the right and bottom edges of the clip, not its width and height.
        final int newOy = g.getClipY();
        final int newOw = newOx + g.getClipWidth();
        final int newOh = newOy + g.getClipHeight();

        // skip if the target area is outside the clip
        if (((sAdjX + sx) >= newOw) || ((sAdjY + sy) >= newOh) || (((sAdjX + sx) + pWidth) < newOx)
                || (((sAdjY + sy) + pHeight) < newOy)) {
            // Returns when the region lies wholly outside the current clip; the clip has not been
            // changed yet, so nothing needs restoring.
            return;
        }

        // clipRect intersects with the current clip, so only the source region is drawn and it
        // never spills past the old clip.
        g.clipRect(sAdjX + sx, sAdjY + sy, pWidth, pHeight);

        try {
            // perform transformation
            final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(imgTiles, sAdjX, sAdjY, Graphics.TOP | Graphics.LEFT, flipTrans);
            g.setClip(ox, oy, ow, oh);
        } catch (Throwable th) {
            /* ignore the problem */
        }
    }

    // paint routines
    // ---------------------------------------------------------------------------------------------------

    private static void initLayout(final int pScreenWidth) {
        layoutWidth = pScreenWidth;
        // Integer math; e.g. a width of 240 gives a height of 90.
        layoutHeight = layoutWidth * 3 / 8;

        dataIndexA = 3; // width of a space character

        // The glyph tables are loaded once the layout size is set.
        loadGlyphs();
    }

    private static void loadGlyphs() {
        try {
            // Positions the resource reader on resource 5, which the following readByte, readShort
            // and readInt calls consume in order: set count, glyph count, then the glyph ints.
            seekResource(5);
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            glyphRows = 189;

            dataIndexB = readByte();
            glyphRows = readShort();
            // All per-set arrays are sized by the set count, so they must exist before
            // scanGlyphSamples fills them.
            glyphData = new int[dataIndexB * glyphRows];

            frameData = new byte[dataIndexB];
            frameMask = new byte[dataIndexB];

            glyphPeak = new byte[dataIndexB]; // widest glyph
            glyphBase = new byte[dataIndexB]; // highest glyph

            scanGlyphSamples();

            // load the font images
            for (int i = 0; i < 4; i++) {
                // Loads the four font images whose ids are the row-0 properties 0 to 3; any
                // exception in this method leaves later tables unset.
                loadImage((int) readPropertyByte(0, i));
            }
        } catch (Exception ex) {
            // bad luck
        }
    }

    private static void scanGlyphSamples() {
        // Glyphs are read set by set, all glyphs of set 0 first, but stored interleaved by set at
        // index i + j * dataIndexB.
        for (int i = 0; i < dataIndexB; i++) {
            for (int j = 0; j < glyphRows; j++) {
                try {
                    glyphData[i + (j * dataIndexB)] = readInt();
                    // Width comes from bits 16-20, height from bits 21-25 and the signed vertical
                    // offset from bits 26-31 of the packed glyph.
                    final int sample = glyphData[i + (j * dataIndexB)] >>> 16 & 0x1F; // width
                    final int hi = glyphData[i + (j * dataIndexB)] >>> 21 & 0x1F; // height
                    int offsetY = (glyphData[i + (j * dataIndexB)] >>> 26 & 0x3F);

                    if (offsetY > 0x1F) {
                        // treat as a signed value
                        offsetY -= (1 << 6);
                    }

                    // Running maxima per character set; a set with no readable glyph keeps 0.
                    if (sample > glyphPeak[i]) {
                        glyphPeak[i] = (byte) sample;
                    }

                    if (hi > glyphBase[i]) {
                        glyphBase[i] = (byte) hi;
                    }

                    if (offsetY > frameData[i]) {
                        frameData[i] = (byte) offsetY;

                    }
                    if ((hi - offsetY) > frameMask[i]) {
                        frameMask[i] = (byte) (hi - offsetY);
                    }
                } catch (Exception ignore) {
                    // skip unreadable glyph
                }
            }
        }
    }

    /**
     * Returns the width of the widest glyph of the current character set.
     */
    public static int getMaxGlyphWidth() {
        // The index is the set chosen by selectCharSet.
        return glyphPeak[currentCharSet];
    }

    /**
     * Returns the height of the highest glyph of the current character set.
     */
    public static int getMaxGlyphHeight() {
        return glyphBase[currentCharSet];
    }

    private static int getGlyphSample(final int pCharSet, final int pChar) {
        // Same interleaved layout that scanGlyphSamples writes.
        return glyphData[pCharSet + (pChar * dataIndexB)];
    }

    private static void drawPixelSubstring(final String pText, final int pPixelOffX, final int pPixelOffY, final int pOffset,
                                           final int pLength) {
        DebugLog.debug("pChar==" + pText.substring(pOffset, pOffset + pLength) + "pX==" + pPixelOffX);

        // Same target rule as the tile routines.
        final Graphics g = (backBuffer != null) ? backBuffer : screenGraphics;

        g.setColor(fontColor);

        // Text is drawn with the platform's small plain monospace font at the already anchored
        // top-left position.
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(pText.substring(pOffset, pOffset + pLength), pPixelOffX, pPixelOffY, Graphics.TOP | Graphics.LEFT);
    }

    private static int substringWidth(final String pText, final int pOffset, final int pLength) {
        DebugLog.debug("ft.substringWidth(" + pText + "," + pOffset + "," + pLength + ");=="
                + font.substringWidth(pText, pOffset, pLength));
        // Widths come from font, which drawPixelText and calculateLineBreaks use for alignment
        // and wrapping.
        return font.substringWidth(pText, pOffset, pLength);
    }

    public static void selectCharSet(final int pCharSet) {
        // The font image id is the row-0 property of the set. Switching sets always turns the
        // highlight off.
        currentFontIndex = readPropertyByte(0, pCharSet);
        currentCharSet = pCharSet;
        bufferLen = 0;
    }

    /**
     * Draws a single character of a pixel font, with highlight if one is active.
     *
     * @param pCharSet character set
     * @param pChar the character
     * @param pX x position
     * @param pY y position
     * @return the horizontal advance
     */
    private static int drawPixelChar(final int pCharSet, final char pChar, final int pX, final int pY) {
        // A space only advances by dataIndexA (3 after initLayout) and draws nothing.
        if (pChar == ' ') {
            return dataIndexA;
        }

        // Only the low byte of the character counts. Glyph index is code - 33 up to '~', so '!'
        // gives 0 and 'A' gives 32. Above '~' another 34 is subtracted, so code 192 gives 125.
        short i = (short) ((pChar & 0xFF) - 32 - 1);
        if (pChar > '~') {
            i -= 34;
        }
        final int rawData = getGlyphSample(pCharSet, i);
        // Bits 26-31 raise the glyph above pY by that many pixels.
        final int pixelOffY = pY - (((rawData >>> 26) & 0x3F /* 2^6-1 */));
        final int width = ((rawData >>> 16) & 0x1F /* 2^5-1 */);
        final int height = ((rawData >>> 21) & 0x1F /* 2^5-1 */);
        // Source position of the glyph in its font image.
        final int offX = ((rawData >>> 0) & 0xFF /* 2^8-1 */);
        final int offY = ((rawData >>> 8) & 0xFF /* 2^8-1 */);

        // highlight the character if needed
        if (bufferLen > 0) {
            // backup graphic attributes
            final Graphics g = screenGraphics;
            // The clip is saved because the highlight is clipped to the glyph box.
            final int ox = g.getClipX();
            final int oy = g.getClipY();
            final int ow = g.getClipWidth();
            final int oh = g.getClipHeight();

            // clipRect limits the highlight fill or pattern to the glyph rectangle.
            g.clipRect(pX, pixelOffY, width, height);

            if (bufferLen == 1) {
                // solid color highlight
                g.setColor(0x91DEF8);

                g.fillRect(pX, pixelOffY, width, height);
            } else {
                // scrolling highlight pattern
                final int n = pixelOffY - bufferIndex;
                // The pattern image is drawn bufferIndex pixels above the glyph top and shifted
                // left by one pixel on odd offsets.
                drawImageAt(bufferLen, pX - (bufferIndex % 2), n, Graphics.TOP | Graphics.LEFT);
                // A second copy covers the glyph when one cellSize-tall copy ends above its
                // bottom; e.g. pixelOffY 100, height 10, bufferIndex 5 and cellSize 8 give n 95,
                // and 103 < 110 adds a copy at 103.
                if (n + cellSize < pixelOffY + height) {
                    drawImageAt(bufferLen, pX, n + cellSize, Graphics.TOP | Graphics.LEFT);
                }
                // The offset advances once per highlighted glyph and wraps at cellSize, so the
                // pattern scrolls along a string and between frames.
                if (++bufferIndex >= cellSize) {
                    bufferIndex = 0;
                }
            }

            // restore graphic attributes
            g.setClip(ox, oy, ow, oh);
        }

        // The glyph is cut from the current font image through drawFlippedImage without flipping.
        drawFlippedImage(currentFontIndex, offX, offY, width, height, 0, 0, pX, pixelOffY, false, false);

        // The advance is the glyph width plus one pixel of spacing.
        return width + 1;
    }

    // PUBLIC

    public static void drawChar(final char c, final int pX, final int pY) {
        // The set passed on is the row-4 property of the current set, not currentCharSet itself.
        drawPixelChar(readPropertyByte(4, currentCharSet), c, pX, pY);
    }

    /**
     * Draws a string at the given location.
     *
     * @param pChar text to be drawn
     * @param pX destination x
     * @param pY destination y
     * @param pAnchor the anchor
     */
    public static void drawString(final String pChar, final int pX, final int pY, final int pAnchor) {
        // An offset of -1 makes drawPixelText use the whole string.
        drawPixelText(pChar, pX, pY, pAnchor, -1, -1);
    }

    /**
     * Draws a part of a string at the given location.
     *
     * @param text the text
     * @param directionVector offset of the first character
     * @param width number of characters
     * @param pXPos destination x
     * @param pYPos destination y
     * @param pAnchor the anchor
     */
    private static void drawAlignedString(final String text, final int directionVector, final int width, final int pXPos, final int pYPos,
                                          final int pAnchor) {
        // The offset and length arguments are passed on in drawPixelText's order.
        drawPixelText(text, pXPos, pYPos, pAnchor, directionVector, width);
    }

    private static void drawPixelText(final String pChar, final int pX, final int pY, final int pAnchor, final int pParsChar,
                                      final int pLen) {
        DebugLog.debug("PixelFontManager_pixelDrawString offset=" + pParsChar + ";len=" + pLen);

        // initialize local variables used to calc text placement
        int x = pX;
        int y = pY;
        int offset = pParsChar;
        int len = pLen;

        // A negative offset means the whole string, and pLen is then ignored.
        if (offset < 0) {
            offset = 0;
            len = pChar.length();
        }

        // The length is clamped to the end of the string; e.g. "HELLO" with offset 3 and length 5
        // draws "LO".
        if ((offset + len) > pChar.length()) {
            len = pChar.length() - offset;
        }

        // Horizontal anchors are resolved here by shifting x: half the measured width for HCENTER,
        // the full width for RIGHT, so the final draw is always TOP|LEFT.
        if ((pAnchor & Graphics.HCENTER) > 0) {
            x -= (substringWidth(pChar, offset, len) / 2);
        } else if ((pAnchor & Graphics.RIGHT) > 0) {
            x -= substringWidth(pChar, offset, len);
        }

        // adjust Y-Axis unless anchored at the baseline
        if ((pAnchor & Graphics.BASELINE) <= 0) {
            // Without BASELINE, VCENTER moves y up by half of barHeight and BOTTOM moves it up
            // by barHeight.
            if ((pAnchor & Graphics.VCENTER) > 0) {
                y -= barHeight / 2;
            } else if ((pAnchor & Graphics.BOTTOM) > 0) {
                y -= barHeight;
            }
        }

        DebugLog.debug("TextManager_paintString(" + pChar + "," + x + "," + y + "," + offset + "," + len);

        drawPixelSubstring(pChar, x, y, offset, len);
    }

    private static void clearSpaceIndices() {
        // The first maxLength entries are set to -1, which ends the line counting in
        // calculateLineBreaks; lineStarts needs at least maxLength entries.
        itemTotal = 0;
        for (int i = 0; i < maxLength; i++) {
            lineStarts[i] = -1;
        }
    }

    /**
     * Loads the string resource.
     */
    private static void loadTextResource() {
        // The resource text is read at most once and kept in textResource.
        if (textResource == null) {
            final InputStream stream = openResource("/txt1");
            textResource = ResourceReader.getInstance().readText(stream);
            // A close failure is reported with code 3, and the text already read is kept.
            try {
                stream.close();
            } catch (Exception ex) {
                ErrorLog.reportError((byte) 3, "unable to load string resource file: " + ex);
            }
        }
    }

    /**
     * Returns the string with each '#' replaced by the given parameter.
     *
     * @param pParIndex string id
     * @param pChachedParameter the parameter
     * @return the built string
     */
    private static String buildStringPart(final int pParIndex, final int pChachedParameter) {
        final String text = getString(pParIndex);
        final StringBuffer sb = new StringBuffer();

        int start = 0;

        // Every '#' is replaced by the parameter; e.g. "Got # coins" with 5 gives "Got 5 coins".
        int end = text.indexOf('#');

        while (end >= start) {
            sb.append(text.substring(start, end)).append(String.valueOf(pChachedParameter));
            start = end + 1;
            end = text.indexOf('#', start);
        }
        // The tail after the last '#' is appended. Without any '#' indexOf gives -1, the loop
        // never runs and the text is returned unchanged.
        sb.append(text.substring(start, text.length()));
        final String returnValue = sb.toString();
        return returnValue;
    }

    /**
     * Clear the text chunks and indices.
     */
    private static void resetStringTables() {
        // All chunks are cleared, so findStringChunk stops at chunk 0.
        for (int i = 0; i < labelTexts.length; i++) {
            labelTexts[i] = null;
        }
        // String ids 0 to 182 get -1, which marks them as not loaded; stringOffsets must hold at least
        // 183 entries.
        for (int i = 0; i <= 182; i++) {
            stringOffsets[i] = -1;
        }
    }

    /**
     * Chooses the language of the texts and loads all of its strings.
     */
    private static void setTextMode(byte language) {
        labelCount = language;
        resetStringTables();
        loadStringRange(0, 181);
    }

    /**
     * Load the strings with the given index range.
     *
     * @param pFrom first string id
     * @param pTo last string id
     * @return true if load was successful
     */
    private static boolean loadStringRange(int pFrom, int pTo) {
        new StringBuffer().append(": ").append(pFrom).append(" ").append(pTo).toString();

        short[] englishOffsets = null;
        // With labelCount non-zero the same range is first loaded with the count cleared. That
        // offsets array is kept as englishOffsets, and the earlier field references and count are
        // put back.
        if (labelCount != 0) {
            // load the base text first, then restore the original buffers
            final byte oldStringCount = labelCount;
            final String[] old1 = labelTexts;
            final short[] old2 = stringOffsets;
            new String();

            labelCount = 0;
            loadStringRange(pFrom, pTo);
            new StringBuffer().append("done loading: ").append(labelTexts[0].length()).append(" ").append(stringOffsets.length)
                    .toString();
            englishOffsets = stringOffsets;
            stringOffsets = old2;
            labelTexts = old1;
            labelCount = oldStringCount;
        }

        // Makes sure the resource text is loaded; if it is still null the length call below throws
        // and the method returns false.
        if (textResource == null) {
            loadTextResource();
        }

        try {
            int offsetGameText = 0; // this is the offset for the start of this string when loaded
            short length = 0; // the length of current string being loaded

            textResource.length();
            // Every string of the range is appended to chunk 0, and offsets are positions in that
            // chunk.
            labelTexts[0] = new String();

            // skip the header; each string is enclosed in '$' and '&'
            short sptr = 4;
            // The scan starts after a 4-character header. Each string starts after the next '$'
            // and ends before the following '&', e.g. "$Hi&$Yo&" yields "Hi" then "Yo". Strings
            // before pFrom are walked but not copied.
            for (int i = 0; i <= pTo; i++) {
                sptr = (short) (textResource.indexOf("$", sptr) + 1);
                length = (short) (textResource.indexOf("&", sptr) - sptr);

                // Offsets count only copied strings; e.g. pFrom 0 with "Hi" and "Yo" gives
                // stringOffsets[0] = 0 and stringOffsets[1] = 2, with an end offset of 4.
                if (i >= pFrom) {
                    // copy this string into the text chunk
                    if (length == 0 && englishOffsets != null) {
                        DebugLog.debug("Unexcepted thing occured!" + "strlen==" + length + "englishGameText=" + englishOffsets);
                    } else {
                        labelTexts[0] = labelTexts[0].concat(textResource.substring(sptr, sptr + length));
                    }

                    stringOffsets[i] = (short) offsetGameText;
                    offsetGameText += length;
                }
            }

            // set the end offset of the last string
            if (stringOffsets[pTo + 1] == -1) {
                // The end offset is written only into an entry that is still -1, so
                // resetStringTables must have run; stringOffsets needs room for pTo + 1.
                stringOffsets[pTo + 1] = (short) offsetGameText;
            }

            // log each loaded string
            for (int i = pFrom; i <= pTo; i++) {
                // Logs every loaded string id from pFrom to pTo at debug level 1.
                DebugLog.printAtLevel(1, i + "==" + labelTexts[0].substring(stringOffsets[i], stringOffsets[i + 1]));
            }
        } catch (Exception ex) {
            // Any failure is reported with code 19, and false tells the caller the range was not
            // loaded.
            ErrorLog.reportError((byte) 19, "ERROR: unable to load strings: " + ex.toString());
            return false;
        }

        new StringBuffer().append(": ").append(pFrom).append(" ").append(pTo).toString();
        return true;
    }

    /**
     * Return the chunk id which holds the text at the given offset.
     *
     * @param pOffset text offset
     * @return chunk id, or -1 if none
     */
    private static int findStringChunk(final int pOffset) {
        // Chunk lengths are summed until the offset falls inside one; e.g. lengths 100 and 50 put
        // offset 120 in chunk 1. Offset 150, or a null chunk reached first, gives -1.
        int chunkTextSize = 0;
        int textChunkId;
        for (textChunkId = 0; textChunkId < labelTexts.length; textChunkId++) {
            if (labelTexts[textChunkId] != null) {
                chunkTextSize += labelTexts[textChunkId].length();
                if (pOffset < chunkTextSize) {
                    return textChunkId;
                }
            } else {
                break;
            }
        }
        return -1;
    }

    /**
     * Return the first text offset for given ChunkId.
     *
     * @param chunk chunk id
     * @return text offset
     */
    private static int getStringChunkOffset(final int chunk) {
        // Sum of the lengths of all chunks before the given one; chunk 0 starts at 0.
        int result = 0;
        for (int j = 0; j < chunk;) {
            result += labelTexts[j++].length();
        }
        return result;
    }

    /**
     * Access to the string table, used to get first char of string.
     *
     * @param pIndex string id
     * @return The first character in the string.
     */
    private static char getFirstChar(final int pIndex) {
        // An empty string makes charAt throw.
        return getString(pIndex).charAt(0);
    }

    /**
     * Access to the string table.
     *
     * @param pIndex string id
     * @return the string
     */
    public static String getString(final int pIndex) {
        if (pIndex == 27) {
            DebugLog.debug("");
        }
        if (pIndex == 31) {
            DebugLog.debug("");
        }
        // stringOffsets[pIndex] is used both to pick the chunk and directly as the substring start
        // inside it.
        int textPart = findStringChunk(stringOffsets[pIndex]);
        int chunkOffset = getStringChunkOffset(textPart);
        short index = stringOffsets[pIndex];
        // The length is the gap to the next string's offset.
        int len = stringOffsets[pIndex + 1] - index;

        // When the next offset is -1 or not after this one, the string runs to the chunk end; e.g.
        // offset 10 in a 30-character chunk 0 gives length 20.
        if (len <= 0) {
            // no end offset known: take the rest of the chunk
            len = (chunkOffset + labelTexts[textPart].length()) - index;
        }

        return labelTexts[textPart].substring(index, index + len);
    }

    public static void loadMessageString(final int pStringId, final int pScreenWidth, final int pMarginWidth,
                                         final boolean pUseIcon, final int pParameter, final byte pManualBreaks) {
        new StringBuffer().append("LOADING MESSAGE STRING:").append(pStringId).toString();
        DebugLog.printAtLevel(1, "pStringId==" + pStringId + "pParameter==" + pParameter);
        String tmpString;
        // A parameter of -1 means no '#' substitution.
        if (pParameter == -1) {
            tmpString = getString(pStringId);
        } else {
            tmpString = buildStringPart(pStringId, pParameter);
        }
        // The resolved text is then wrapped into lines for the current width.
        setMessage(tmpString, pScreenWidth, pMarginWidth, pUseIcon, (byte) pManualBreaks);
    }

    /**
     * Load a message string into the text engine and split it into lines.
     *
     * @param pString to process
     * @param pScreenWidth available screen width
     * @param pMarginWidth left and right margin
     * @param pUseIcon whether the first character is an icon
     * @param pManualBreaks passed on to the line break calculation
     */
    private static void setMessage(final String pString, final int pScreenWidth, final int pMarginWidth,
                                   final boolean pUseIcon, final byte pManualBreaks) {
        new StringBuffer().append("MessageStrings_loadMessageString: pString=").append(pString).append(" pScreenWidth=")
                .append(pScreenWidth).append(" pMaginWidth=").append(pMarginWidth).append(" pUseIcon=").append(pUseIcon)
                .toString();
        // Line width is the screen minus both margins; e.g. 176 - 2 * 8 = 160.
        wrapWidth = (short) (pScreenWidth - (pMarginWidth * 2));
        currentMessage = pString;
        if (pUseIcon) {
            // With an icon, the first character is the icon key and offsetForKey narrows the width
            // for it.
            wrapWidth = (short) offsetForKey(pString.charAt(0), wrapWidth);
        }

        // narrow the text if a bar is visible
        if (activeSlot != -1) {
            // A visible title bar takes bannerHeight plus one margin; e.g. 160 - (20 + 8) = 132.
            wrapWidth = (short) (wrapWidth - (bannerHeight + pMarginWidth));
        }

        // The line-start entries must be cleared before wrapping so that unused entries read -1.
        clearSpaceIndices();

        // Start index 1 skips the icon character. The result is the line count stored in
        // messageLineCount.
        messageLineCount = calculateLineBreaks(currentMessage, wrapWidth, pUseIcon ? 1 : 0, pManualBreaks);
    }

    /**
     * Splits a string into lines by pixel width and stores the line start indices.
     *
     * @param pString the text
     * @param pMaxWidth maximum line width in pixels
     * @param pStart index of the first character
     * @param pIndex manual break setting (only logged)
     * @return number of lines
     */
    private static int calculateLineBreaks(
            final String pString,
            final int pMaxWidth,
            final int pStart,
            final int pIndex) {
        DebugLog.debug("MessageStrings_calculateStringLineBreaks(" + pString + "," + pMaxWidth + "," + pStart + "," + pIndex
                + " )");

        int i = pStart;
        int lineStart = pStart;

        // New line starts are written from itemTotal onward.
        int j = itemTotal;
        DebugLog.debug("gSpaceIndecesArray.length==" + lineStarts.length);

        // For start 0 or 1 the first line begins at the start index; for any later start it begins
        // one character earlier.
        if ((i == 0) || (i == 1)) {
            lineStarts[j] = (short) i;
        } else {
            lineStarts[j] = (short) (i - 1);
        }
        // Wrapping is per character, not at spaces. When chars lineStart..i-1 reach pMaxWidth, the
        // character that overflowed starts the next line. E.g. if "ABC" of "ABCDE" is too wide at
        // i = 3, entry 2 is recorded and lineStart becomes 2; the i-- followed by i++ leaves i at
        // 3.
        while (i < pString.length()) {
            // wrap if text reaches the maximum width
            if (pMaxWidth <= substringWidth(pString, lineStart, i - lineStart)) {
                j += 1;
                lineStarts[j] = (short) (i - 1);
                i--;
                // retry from one char before
                lineStart = i;
            }
            i++;
        }

        // Walks the entries up to the first -1 and logs each one.
        int lineCount = 0;

        while (lineStarts[lineCount] != -1) {
            DebugLog.debug("gSpaceIndecesArray[" + lineCount + "]=" + lineStarts[lineCount]);
            lineCount++;
        }

        DebugLog.debug("lines=" + (j - itemTotal + 1));
        // One line plus one per recorded break; e.g. a single break returns 2.
        return j - itemTotal + 1;
    }

    /*
     * Loads packed binary resources into memory and reads them through one stream whose byte position
     * is tracked. It draws screen layouts described by instruction bytes (rectangles, images, menus, a
     * soft key bar and scrolling areas), with positions scaled as percentages of the screen size. It
     * wraps message text over lines using a table of line start indices, and it steps scripted actors
     * through behaviour tables. seekResource must run before the read helpers, because it positions
     * dataStream and sets readPosition and sectionEnd, which every helper keeps in step.
     * loadLayoutData must run before drawLayout, and loadBehaviors before loadActors, because the
     * later methods index tables that the earlier ones allocate.
     */



    /**
     * All engine state is static, so these methods share one resource stream, one layout instruction
     * buffer and one set of actor tables.
     */

	public static short bannerOffset;
	public static int healthPoints;

	public static short gaugeValue;

	/**
	 * The first line of the message page shown; a line marked with '*' is drawn only at this
	 * index, and on any other index it makes drawWrappedText stop.
	 */
	public static byte messageTopLine;

	/**
	 * Read position in {@link #sectionTypes}.
	 */
	public static int dataPos;

	/**
	 * Labels of the options in the current menu.
	 */
	public static String[] menuLabels;

	/**
	 * The last recorded action ID of any actor.
	 */
	private static int lastActionId;

    /**
     * Start index of each loaded type's block in actorQueue, indexed by type id.
     */
    private static short[] flagTable;

    /**
     * Next free slot in actorQueue; the loader advances it as it writes.
     */
    private static short flagCursor;

    /**
     * For each animation id, its first entry in unitSpeed; the next id's entry, or
     * unitSpeed.length for the last id, ends the range.
     */
    public static short animFrameTable[];
	/**
	 * Once true, drawMenuPanel reuses headerText and menuLabels; it must be reset to false for the
	 * labels to be rebuilt.
	 */
	public static boolean menuBuilt;

	/**
	 * Soft key bar area.
	 */
	public static int barWidth;
	/**
	 * The soft key bar is cleared as a band barWidth wide and barHeight + 2 pixels tall that ends
	 * at barBottom.
	 */
	public static int barBottom;

	/**
	 * Draws message lines through drawWrappedText with drawing enabled and returns the vertical
	 * space they took, which is lineHeight for each line handled.
	 */
	private static int drawText(
			final String msg,
			final int msgIndex,
			final int startIndex,
			final int x,
			final int y,
			final int areaHeight,
			final int lineHeight, // spacing between
			final int fontType,
			final int minY)
	{
		return drawWrappedText(
				msg,
				msgIndex,
				startIndex,
				x,
				y,
				areaHeight,
				lineHeight,
				fontType,
				minY,
				true);
	}

	/**
	 * Walks the lines of one message from messageStartIndex to the last line that fits in
	 * areaHeight, taking each line's character range from lineStarts at messageIndex + line,
	 * and draws the visible lines at y, y + lineHeight and so on. It returns lineHeight times the
	 * number of lines handled before the end marker, a stopping '*' line or the last line of the
	 * area. Passing drawLine false therefore measures a message's height without drawing it.
	 */
	private static int drawWrappedText(
			final String message,
			final int messageIndex,
			final int messageStartIndex,
			final int x,
			int y, // <- changes
			final int areaHeight,
			final int lineHeight,
			final int fontType,
			final int minY,
			final boolean drawLine)
	{
		new StringBuffer()
				.append("printMessageLine( ")
				.append(message)
				.append(", ")
				.append(messageIndex)
				.append(", ")
				.append(messageStartIndex)
				.append(" ")
				.append(x)
				.append(", ")
				.append(y)
				.append(", ")
				.append(areaHeight)
				.append(", ")
				.append(lineHeight)
				.append(", ")
				.append(fontType)
				.append(", ")
				.append(minY)
				.append(" )").toString();
		DebugLog.debug(new StringBuffer()
				.append("printMessageLine( ")
				.append(message)
				.append(", ")
				.append(messageIndex)
				.append(", ")
				.append(messageStartIndex)
				.append(", ")
				.append(x)
				.append(", ")
				.append(y)
				.append(", ")
				.append(areaHeight)
				.append(", ")
				.append(lineHeight)
				.append(", ")
				.append(fontType)
				.append(", ")
				.append(minY)
				.append(", ")
				.append(drawLine)
				.append(" )")
				.toString());
		// Guards the combined table index; past this limit the method returns 0 without reading
		// lineStarts.
		if (messageIndex + messageStartIndex >= maxLength) {
			return 0;
		}

		int length;
		// Anchor passed to drawAlignedString: fontType 1 aligns right, fontType 2 centres, and
		// any other value aligns left.
		int anchor = Graphics.TOP | Graphics.LEFT;
		int startIndex;
		int endLine = messageStartIndex
				+ areaHeight / lineHeight
				- 1;
		int spaceUsage = 0;

		switch (fontType) {
		case 1:
			anchor = Graphics.TOP | Graphics.RIGHT;
			break;
		case 2:
			anchor = Graphics.TOP | Graphics.HCENTER;
			break;
		}
		for (int line = messageStartIndex; line <= endLine; line++) {
			startIndex = AnimationEngine.lineStarts[messageIndex
					+ line];
			DebugLog.debug(new StringBuffer().append("startIndex=")
					.append(startIndex).toString());
			if (startIndex == -1) {

				break;
			}
			// The entry after a line start gives where that line ends, so the table must hold an
			// entry after every start that is not -1.
			final short endIndex =
					AnimationEngine.lineStarts[messageIndex + line + 1];
			DebugLog.debug(new StringBuffer().append("next=")
					.append(endIndex).toString());
			if (endIndex != -1) {
				length = endIndex - startIndex;
			}
			else {
				// The last line of a message, followed by -1, runs to the end of the string.
				length = message.length() - startIndex;
			}

			new StringBuffer()
					.append("startIndex: ")
					.append(startIndex)
					.append(", length: ")
					.append(length)
					.toString();

			// lines starting with '*' are only drawn on the bonus line
			if (message.charAt(startIndex) == '*') {

				// A marked line is drawn only when its index equals messageTopLine; on any other index
				// the loop stops, so no later line of the message is drawn or counted.
				if (line - messageTopLine != 0) {

					break;
				}
				// Drops the marker and the character after it from the drawn text.
				length -= 2;
				startIndex += 2;
			}
			new StringBuffer()
					.append("drawing string ")
					.append(message)
					.append(" length ")
					.append(length)
					.append(" at ")
					.append(y)
					.toString();

			// Empty lines, and lines whose y is not greater than minY - lineHeight, are not drawn,
			// yet they still move y down and count toward the returned height. With minY 40 and
			// lineHeight 20, only lines at y greater than 20 are drawn, so starting y above minY
			// hides the first lines while the later ones keep their places.
			if (y > minY - lineHeight
					&& length != 0 && drawLine) {
				DebugLog.debug(
						new StringBuffer().append("drawing string( ")
								.append(message)
								.append(", ")
								.append(startIndex)
								.append(", ")
								.append(length)
								.append(", ")
								.append(x)
								.append(", ")
								.append(y)
								.append(" , ")
								.append(anchor)
								.append(")")
								.toString());
				//draw sub messages
				drawAlignedString(
						message,
						startIndex,
						length,
						x,
						y,
						anchor);
			}

			spaceUsage += lineHeight;
			y += lineHeight;
		}
		return spaceUsage;
	}

	/**
	 * Returns the contents of a file as an input stream.
	 *
	 * @param name the name of the file to open
	 * @return an input stream from the file
	 */
	private static InputStream openResource(String name)
	{
		return midlet.getClass().getResourceAsStream(name);
	}

	/**
	 * Loads the specified file from the archive file.
	 *
	 * @param index the index of the file to load
	 * @return a stream over the contents of the file, or {@code null} on failure
	 */
	private static DataInputStream loadResourceFile(int index)
	{
		try
		{
			System.gc();
			InputStream inputStream;
			byte[] data = null;
			// Each file is read from the application's resources once; later calls wrap the cached
			// bytes in a new stream.
			if (packedSections[index] == null)
			{
				final String packedResource = resourceNames[index];
				new StringBuffer()
						.append("########## LOADING RESOURCE FILE: ")
						.append(packedResource).toString();
				inputStream = midlet.getClass()
						.getResourceAsStream(packedResource);
				// The file starts with a 4-byte big-endian length of the data that follows; bytes
				// 00 00 01 00 give 256. This header is not stored in the cached array, so section
				// offsets count from the first byte after it.
				int temp = inputStream.read() << 24 |
						inputStream.read() << 16 |
						inputStream.read() << 8 |
						inputStream.read() << 0;
				data = new byte[temp];
				new DataInputStream(inputStream).readFully(data);
				inputStream.close();
				packedSections[index] = data;
			}
			else
			{
				data = packedSections[index];
			}
			final ByteArrayInputStream byteStream =
					new ByteArrayInputStream(data);
			System.gc();
			// A ByteArrayInputStream built from an array has its mark at the start, so
			// seekResourceFile can rewind it with reset instead of loading the file again.
			return new DataInputStream(byteStream);
		}
		catch (Throwable e)
		{
			// Any failure, including a missing resource, yields null, and seekResourceFile stores
			// that null as dataStream.
			return null;
		}
	}

	/**
	 * Loads the specified file from the archive file, or if it has already been
	 * loaded, skips to the beginning of the file.
	 *
	 * @param index the index of the file to load
	 * @throws Exception if an error is encountered
	 */
	private static void seekResourceFile(int index) throws Exception
	{
		// Loads a new stream only when another file is requested; for the open file, rewinding the
		// in-memory stream to offset 0 is enough.
		if (dataStream == null || index != currentResourceFile)
			dataStream = loadResourceFile(index);
		else
			dataStream.reset();
		// readPosition must match the stream's real offset, because seekResource skips by the
		// difference between the two.
		readPosition = 0;
		currentResourceFile = index;
	}

	/**
	 * Returns the big-endian short stored at {@code pos} in {@code data}.
	 */
	private static short readShortAt(int pos, final byte[] data)
	{
		// Each byte is masked before shifting so the sign of the low byte does not spread; bytes
		// 0x12 and 0x34 at pos give 0x1234.
		return (short)((data[pos++] & 0xff) << 8 | (data[pos] & 0xff) << 0);
	}

	/**
	 * Finds or opens the file referred to in {@code code}.
	 *
	 * @param code bits 10-15 select the file, bits 0-9 the section in it
	 * @throws Exception if an error is encountered
	 */
	public static void seekResource(final int code) throws Exception
	{
		// Code 9 selects file 0, section 9; code 0x0C05 selects file 3, section 5.
		final int fileIndex		= (code >> 10) & 0x3f;
		final int resourceIndex	= (code >>  0) & 0x3ff;

		DebugLog.printAtLevel(2,
				new StringBuffer().append(
					"pResourceCode==")
					.append(resourceIndex)
					.append("||")
					.append(
					"resourceFileIndex==")
					.append(fileIndex).toString());
		// A file's offset table is read once, from the start of the file: a count byte followed by
		// that many ints, each the starting byte of a section.
		if(charTable[fileIndex]==null)
		{
			seekResourceFile(fileIndex);
			final byte sectionCount;
			new StringBuffer()
					.append("########### numResourceSections:")
					.append(sectionCount = readByte()).toString();
			charTable[fileIndex] = new int[sectionCount];

			for (int s = 0; s < sectionCount; s ++)
			{
				charTable[fileIndex][s] = readInt();
			}
		}

		// The stream only moves forward, so a different file, or a target behind the current
		// position, needs a rewind to offset 0 first.
		if(currentResourceFile != fileIndex ||
						charTable[fileIndex][resourceIndex] < readPosition)
			seekResourceFile(fileIndex);

		// Skips forward from the current offset to the start of the section.
		dataStream.skip(charTable[fileIndex][resourceIndex] - readPosition);
		readPosition = charTable[fileIndex][resourceIndex];

		// A section ends where the next one starts, so resourceIndex must be less than the table
		// length minus one; the last entry serves only as an end.
		sectionEnd = charTable[fileIndex][resourceIndex + 1];
	}

	/**
	 * Skips a specified quantity of bytes in the data stream.
	 *
	 * @param n the quantity of bytes to be consumed
	 * @throws an {@code Exception} if an error is encountered
	 */
	public static void skipBytes(int n) throws Exception
	{
		// readPosition grows by n whatever skip actually reports.
		readPosition += n;
		dataStream.skip(n);
	}
	/**
	 * Returns the next byte in the data stream.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static byte readByte() throws Exception
	{
		// Each read helper advances readPosition by the bytes it consumes, so that seekResource
		// can work out how far to skip.
		readPosition++;
		return dataStream.readByte();
	}

	/**
	 * Returns the next byte in the data stream (as a short).
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	private static short readUnsignedByte() throws Exception
	{
		readPosition++;
		return (short) dataStream.readUnsignedByte();
	}

	/**
	 * Returns the next boolean in the data stream.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static boolean readBoolean() throws Exception
	{
		readPosition++;
		return dataStream.readBoolean();
	}

	/**
	 * Returns the next short in the data stream.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static short readShort() throws Exception
	{
		readPosition += 2;
		return dataStream.readShort();
	}

	/**
	 * Returns the next int in the data stream.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static int readInt() throws Exception
	{
		readPosition += 4;
		return dataStream.readInt();
	}

	/**
	 * Returns the next array of bytes in the data stream.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static byte[] readByteArray() throws Exception
	{
		// readShort counts the 2-byte length prefix, and the data bytes are counted after the
		// read.
		final byte[] modelFrameChangeTypes = new byte[readShort()];
		dataStream.read(modelFrameChangeTypes);
		readPosition += modelFrameChangeTypes.length;
		return modelFrameChangeTypes;
	}

	/**
	 * Returns an array of shorts, preceded by a short with the length.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static short[] readShortArray() throws Exception
	{
		short[] tmp;
		// tmp is assigned before tmp.length is evaluated, because Java evaluates arguments from
		// left to right.
		readShorts(tmp = new short[readShort()], tmp.length);
		return tmp;
	}

	/**
	 * Returns an array of ints, preceded by a short with the length.
	 */
	public static int[] readIntArray() throws Exception
	{
		final int[] modelFrameBytes = new int[readShort()];

		for (int i = 0; i < modelFrameBytes.length; i ++)
			modelFrameBytes[i] = dataStream.readInt();

		// Elements are read straight from dataStream, so readPosition is advanced once, by 4 bytes
		// per element.
		readPosition += modelFrameBytes.length * 4;
		return modelFrameBytes;
	}

	/**
	 * Fills an array of shorts with values read from the {@code dataStream}.
	 */
	private static void readShorts(short[] data, int n) throws Exception
	{
		for (int i = 0; i < n; i ++)
			data[i] = dataStream.readShort();
		readPosition += n * 2;
	}

	/**
	 * Loads the UI layout data (colours, layout offsets and layout
	 * instructions) from resource 9.
	 */
	private static void loadLayoutData()
	{
		headerText = null;
		// drawMenu indexes menuItems at each of these six slots, so menuItems needs at least six
		// entries.
		menuLabels = new String[6];

		try
		{
			// Code 9 is file 0, section 9: two int arrays, then layout bytes up to sectionEnd.
			seekResource(9);
			colorTable = readIntArray();
			sectionSizes = readIntArray();
			// Whatever remains of the section after the two arrays becomes the layout instruction
			// buffer.
			sectionTypes = new byte[sectionEnd - readPosition];

			for (int i = 0; readPosition < sectionEnd; i ++)
				sectionTypes[i] = readByte();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Draws the layout with the given index.
	 */
	private static void drawLayout(final int offset)
	{
		// sectionSizes maps a layout index to its start in sectionTypes. A layout is a count byte
		// followed by items, each made of hOffset, vOffset and a type byte, then the bytes that
		// the type's helper reads while advancing dataPos. Each helper must read exactly its own
		// bytes for the next item to parse.
		dataPos = (int)sectionSizes[offset];

		// go through the elements of the section
		for(int numberOfSectionItems=(int)sectionTypes[dataPos++],
						currentSectionItem=0;
				currentSectionItem<numberOfSectionItems;
				currentSectionItem++)
		{
			final byte hOffset = sectionTypes[dataPos++];
			DebugLog.printAtLevel(17,
					new StringBuffer().append(
					"hOffset_UILayout_data[").append(dataPos).append(
					"]==")
					.append(sectionTypes[dataPos - 1]).toString());

			final byte vOffset = sectionTypes[dataPos++];
			DebugLog.printAtLevel(17,
					new StringBuffer().append(
					"vOffset_UILayout_data[").append(dataPos).append(
					"]==")
					.append(sectionTypes[dataPos - 1]).toString());
			final byte componentType = sectionTypes[dataPos++];
			DebugLog.printAtLevel(17,
					new StringBuffer().append(
					"componentType_UILayout_data[").append(dataPos).append(
					"]==")
					.append(sectionTypes[dataPos - 1]).toString());

			// Types 0, 1, 3, 4 and 5 are handled here; any other type, including 2, goes to
			// drawCustomComponent with its offsets.
			switch(componentType) {
				case 0:
					drawRect(hOffset, vOffset);
					break;
				case 1:
					drawImage2(hOffset, vOffset);
					break;
				case 3:
					drawMenu(hOffset, vOffset);
					break;
				case 4:
					// Once a scroll area has appeared in this layout, a later soft key bar item is
					// not drawn.
					if(!scrollAreaShown)
						drawSoftKeyBar();
					break;
				case 5:
					// The flag stays set for the remaining items of this layout and is cleared
					// when the layout ends.
					scrollAreaShown=true;
					drawScrollArea(vOffset);
					break;
				default:
					dispatchCommand(componentType, hOffset, vOffset);
					break;
			} //end switch
		}//end for
		scrollAreaShown=false;
	}

	/**
	 * Reads width, horizontal alignment, a skipped vertical alignment, speed and id. It scales the
	 * y position by screenHeight2 and the width by screenWidth as percentages and passes them to
	 * drawScrollingText. Alignment codes 0, 1 and 4 become 0, 1 and 2; other codes pass through
	 * unchanged. With screenHeight2 320, screenWidth 240, vOffset 25 and width 50, y is 80 and the
	 * width is 120.
	 */
	private static void drawScrollArea(final int vOffset) {

		final byte width = sectionTypes[dataPos++];
		final byte halign = sectionTypes[dataPos++];
		dataPos++;                 //skip vertical alignment
		final byte speed = sectionTypes[dataPos++];
		final byte id = sectionTypes[dataPos++];
		final int scaledY = screenHeight2 * vOffset/100;
		final int scaledWidth = screenWidth*width/100;
		byte alignment = halign;

		switch (halign) {
			case 0:
				alignment=0;
				break;
			case 1:
				alignment=1;
				break;
			case 4:
				alignment=2;
				break;
			default:
				new StringBuffer().append("Undefined scrolling alignment: ")
						.append(halign).toString();
				break;
		}
		drawScrollingText(alignment,scaledY,scaledWidth,id,speed);

	}

	/**
	 * Wraps string stringId, with parameter in place of '#' (-1 for none), to the board width and
	 * scrolls it back to its first line.
	 */
	private static void prepareScrollingText(int stringId, int parameter) {
		loadMessageString(stringId, screenWidth, 8, false, parameter, (byte) 0);
		offsetY = 0;
		scrollPos = 0;
	}

	/**
	 * Draws the text that prepareScrollingText wrapped, offsetY pixels into it, in character set
	 * id between y and the soft key bar. The text is scrollable when it is taller than that band,
	 * and speed is the fastest step the keys may give it.
	 */
	private static void drawScrollingText(byte alignment, int y, int width, byte id, byte speed) {
		final Graphics g = screenGraphics;
		final int areaHeight = barBottom - barHeight - 2 - y;
		final int textHeight = messageLineCount * textLineHeight;
		maxScroll = speed;
		isScrollable = textHeight > areaHeight;
		offsetY = Math.max(0, Math.min(offsetY, textHeight - areaHeight));
		int x = screenWidth / 2;
		if (alignment == 0) {
			x = (screenWidth - width) / 2;
		} else if (alignment == 1) {
			x = (screenWidth + width) / 2;
		}
		selectCharSet(id);
		g.setClip(clipX, y, screenWidth, areaHeight);
		drawText(currentMessage, 0, offsetY / textLineHeight, clipX + x, y - offsetY % textLineHeight,
				areaHeight + textLineHeight, textLineHeight, alignment, y);
		g.setClip(0, 0, barWidth, barBottom);
	}

	/**
	 * Fills the board with one colour.
	 */
	public static void fillScreen(int colour) {
		screenGraphics.setColor(colour);
		screenGraphics.fillRect(clipX, clipY, screenWidth, screenHeight2);
	}

	/**
	 * Draws a filled rectangle per instructions in {@code UILayout_data}.
	 */
	private static void drawRect(final int hOffset, final int vOffset)
	{
		// Reads a colour index and then width and height percentages; with screenWidth 240,
		// hOffset 10 and width 50, the rectangle starts at x 24 and is 120 pixels wide.
		byte colorIndex;
		byte widthInPixels;
		byte heightInPixels;
		final Graphics gfx = screenGraphics;
		final int x, y, width, height;

		colorIndex = sectionTypes[dataPos++];
		widthInPixels = sectionTypes[dataPos++];
		heightInPixels = sectionTypes[dataPos++];
		x = screenWidth * hOffset / 100;
		y = screenHeight2 * vOffset / 100;
		width = screenWidth * widthInPixels / 100;
		height = screenHeight2 * heightInPixels / 100;

		// colorIndex indexes the colorTable filled by loadLayoutData.
		gfx.setColor(colorTable[colorIndex]);
		gfx.fillRect(x, y, width, height);
	}

	/**
	 * Draws an image per instructions in {@code UILayout_data}.
	 */
	private static void drawImage2(final int hOffset, final int vOffset)
	{
		// Reads an image code and two alignment codes; an unknown code adds no anchor bits, so the
		// combined anchor may lack its horizontal or vertical part.
		final byte imageCode;
		final int hAlign, vAlign;

		imageCode = sectionTypes[dataPos++];
		hAlign = horizontalAlignFlag(sectionTypes[dataPos++]);
		vAlign = verticalAlignFlag(sectionTypes[dataPos++]);

		drawImageAt(
				imageCode,
				screenWidth * hOffset / 100,
				screenHeight2 * vOffset / 100,
				hAlign | vAlign);
	}

	/**
	 * Reads a font id and a separation percentage, clears the bar band, and draws two labels with
	 * their bottoms at screenHeight2 - 1. The label of commandBarIds[1] is drawn left-aligned at
	 * separation percent of the width, and the label of commandBarIds[0] right-aligned at the mirrored
	 * position. With screenWidth 240 and separation 5, the labels sit at x 12 and x 228.
	 */
	private static void drawSoftKeyBar(){
		final byte fontID;
		int   separation, leftOffset, rightOffset;
		int labelIndex1, labelIndex2;

		fontID = sectionTypes[dataPos++];
		separation = sectionTypes[dataPos++];
		leftOffset =screenWidth*separation/100;
		rightOffset =screenWidth*(100-separation)/100;

		selectCharSet((int)fontID);
		fontColor = 0xB6DFED;
		// Label string indices are bits 8-15 of the soft key codes, so 0x1203 gives 0x12; a label
		// index of 182 or more is not drawn.
		labelIndex1 = commandBarIds[0] >> 8 & 0xff;
		labelIndex2 = commandBarIds[1] >> 8 & 0xff;

		//clear the soft key bar
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, barBottom-barHeight-2,
				barWidth, barHeight + 2);

		fontColor=0xDDDDDD;
		// draw soft keys texts
		if (labelIndex2 >= 0 && labelIndex2 < 182)
			drawString(getString(labelIndex2),
					leftOffset, screenHeight2 - 1,
					Graphics.BOTTOM | Graphics.LEFT);
		if (labelIndex1 >= 0 && labelIndex1 < 182)
			drawString(getString(labelIndex1),
					rightOffset, screenHeight2 - 1,
					Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draw a menu according to {@code UILayout_data}.
	 */
	private static void drawMenu(final int hOffset, final int vOffset)
	{
		// Reads seven bytes: horizontal alignment, the gap from title to first option, the gap
		// between options, one skipped byte, option font, highlighted font and title font. Labels
		// and the title are looked up only while menuBuilt is false and are then kept, so changes
		// to menuItems or menuTitleId show only after menuBuilt is cleared.
		final int x, hAlign;
		int y;

		hAlign = horizontalAlignFlag(sectionTypes[dataPos++]);
		//gap between the title and the first option
		final byte option_space = sectionTypes[dataPos++];
		//gap between options
		final byte line_space = sectionTypes[dataPos++];
		dataPos++;
		final byte option_font = sectionTypes[dataPos++];
		final byte highlighted_font = sectionTypes[dataPos++];
		final byte heading_font = sectionTypes[dataPos++];

		x = screenWidth * hOffset / 100;
		y = screenHeight2 * vOffset / 100;

		if (!menuBuilt)
		{
			// menuTitleId -2 drops the title.
			if(menuTitleId==-2)
				headerText = null;
			for (int i=0; i < menuLabels.length; i ++)
			{
				// Option code -2 marks an empty slot.
				if (menuItems[i] == -2)
				{
					menuLabels[i] = null;
				}
			}
			// An option code equal to this constant in slot 3 becomes an empty slot; because
			// drawMenuItems stops at the first null label, the options after it are hidden too.
			if (menuItems[3] == 0x601C)
			{
				menuItems[3] = -2;
				menuLabels[3] = null;
			}
			for (int i=0; i < menuItems.length; i ++)
			{
				DebugLog.printAtLevel(4,
						new StringBuffer()
								.append("ApplicationLogic.menuOptions[")
								.append(i)
								.append("]==")
								.append(menuItems[i]).toString());
			}

			for (int i=0; i < menuLabels.length; i ++)
			{
				DebugLog.printAtLevel(4,
						new StringBuffer()
								.append("menu_options[")
								.append(i)
								.append("]==")
								.append(menuLabels[i])
								.toString());
			}
			// Fills labels up to the first empty slot, taking each label from bits 8-15 of the
			// option code, so option 0x1203 uses string 0x12. The loop is skipped once menuTitleId is
			// -3, which keeps the labels from an earlier build.
			for (int i=0; i < menuLabels.length && menuItems[i]!=-2
					&& menuTitleId!=-3;i++){
				final int labelId = menuItems[i]>>8&0xff;
				menuLabels[i]=getString(labelId);
				headerText=  getString(menuTitleId);
				// For one specific title with menuItemCount 4, slot 3 gets an empty label, so it is
				// drawn blank but still takes up a line.
				if(headerText.equals("设置")&& menuItemCount==4)
				{
					isSettingsMenu=true;
					menuLabels[3]="";
				}
				else
				{
					isSettingsMenu=false;
				}
			}
			// The title is looked up once, and menuTitleId is set to -3 so that later builds keep it.
			if(menuTitleId!=-2 && menuTitleId!=-3) {

				headerText=  getString(menuTitleId);
				menuTitleId=-3;
			}
			menuBuilt = true;
		}
		// Moves the menu up 5 pixels for one specific title.
		if("主菜单".equals(headerText))
				y = y-5;
		drawMenuItems(x, y, headerText, menuLabels,
				heading_font, option_font, highlighted_font,
				option_space, line_space, hAlign);
	}

	/**
	 * Draws the header centred on centerX at y, then the options from y + option_space, each
	 * line_space below the last, stopping at the first null label. The option at highlightedOption
	 * uses the highlighted font in white. With y 40, option_space 30 and line_space 20, the
	 * options land at 70, 90 and 110.
	 */
	private static void drawMenuItems(
			int x, int y, String header, String[] options,
			int menuTitle_font, int option_font, int highlighted_font,
			int option_space, int line_space, int hAlignFlag)
	{
		int i;
		int startingY = y;

		// clipRect intersects with the current clip, so drawing stays within the screen area.
		screenGraphics.clipRect(0, 0, screenWidth, screenHeight2);
		screenGraphics.setColor(0xffffff);

		selectCharSet(menuTitle_font);

		if (header != null)
		{
			fontColor=0xAABB00;
			drawString(header, centerX, startingY, Graphics.TOP | Graphics.HCENTER);
		}
		y += option_space;
		for (i = 0; i < options.length; i ++)
		{
			if(options[i]==null){
				break;
			}
			if (i == highlightedOption)
			{
				selectCharSet(highlighted_font);
				//white color
				fontColor=0xffffff;
				options[i].length();
			}
			else
			{
				fontColor=0xB6DFED;
				selectCharSet(option_font);
			}

			drawString(options[i], x, y,
					Graphics.TOP | hAlignFlag);

			y += line_space;
		}
	}

	/**
	 * Maps layout code 2, 3 or 4 to the TOP, BOTTOM or VCENTER anchor; any other code gives 0.
	 */
	private static int verticalAlignFlag(int titGaName)
	{
		int align;
		align = 0;
		switch (titGaName)
		{
			case 2:
				align = Graphics.TOP;
				break;
			case 3:
				align = Graphics.BOTTOM;
				break;
			case 4:
				align = Graphics.VCENTER;
				break;
			default:
				new StringBuffer().append("bad vAlign alignment ").append(titGaName).toString();
				break;
		}
		return align;
	}

	/**
	 * Maps layout code 0, 1 or 4 to the LEFT, RIGHT or HCENTER anchor; any other code gives 0. The
	 * scroll area uses the same three codes.
	 */
	private static int horizontalAlignFlag(int titGaName)
	{
		int align = 0;
		switch (titGaName)
		{
			case 0:
				align = Graphics.LEFT;
				break;
			case 1:
				align = Graphics.RIGHT;
				break;
			case 4:
				align = Graphics.HCENTER;
				break;
			default:
				new StringBuffer().append("bad hAlign alignment ").append(titGaName).toString();
		}
		return align;
	}

	/**
	 * Steps every actor's behaviour script once, returning false when the last action fired in
	 * this pass was 1. An actor state packs a type bit (bit 31) and a behaviour index (bits
	 * 16-30). A behaviour entry packs an animation number plus one (bits 0-9) and a signed 10-bit
	 * action (bits 22-31). An actor fires its action when its timer is 0. It advances to its next
	 * behaviour once its animation ends, once the previous pass's last fired action equals the
	 * magnitude of its negative action, or otherwise on the next pass.
	 */
	private static boolean updateActors()
	{
		int prevLastAction, actorData, actionId, animId,
		behaviourData, delay, nextBehavior;
		boolean advance;

		if (unitsVisible)
		{
			for (int actor = 0; actor < actorCount; actor ++)
			{
				actorTimers[actor] ++;
			}

			return true;
		}

		// The flag is set before the pass and stays set only if no actor advances and every actor
		// that stays in place has a negative action; with no actors, it stays set.
		unitsVisible = true;
		// Waiting actors compare against the last action fired in the previous pass.
		prevLastAction = lastActionId;
		lastActionId = 0;

		for (int actor = 0; actor < actorCount; actor ++)
		{
			actorData = actorStates[actor];
			nextBehavior = 0;
			advance = false;

			final int sid = (actorData >>> 31 & 1);
			int bid = actorData >>> 16 & 0x7fff;

			behaviourData = behaviorTable[bid];
			// A value of 0 in bits 0-9 yields animId -1, meaning no animation.
			animId = (behaviourData >>> 0 & 0x3ff) - 1;
			// The sign extension below turns the field value 0x3FF into -1 and 0x3FE into -2.
			actionId = behaviourData >>> 22 & 0x3ff;

			// sign-extend the 10-bit action id
			if ((actionId & 0x200) != 0)
				actionId |= 0xfffffc00;

			// A timer of 0 means the actor has just entered this behaviour: a positive action
			// fires now, and the actor does not advance in this pass.
			if (actorTimers[actor] == 0)
			{
				new StringBuffer().append("Checking actor ")
						.append(actor).append(", waitingForEvent=")
						.append(unitsVisible).append(" animId=").append(animId)
						.append(", actionId=").append(actionId).toString();
				if (actionId > 0)
				{
					// Actions above 36 show message actionId - 36, so action 40 shows message 4;
					// actions from 1 to 36 run a script trigger.
					if (actionId > 36)
					{
						new StringBuffer().append("script actor ").append(actor)
								.append(" showing msg ").append(actionId - 36).
								toString();
						DialogScreen.showMessage(actionId - 36, -1);
					}
					else if (actionId < 99)
					{
						new StringBuffer().append("script actor ").append(actor)
								.append(" firing ").append(actionId).toString();
						DialogScreen.runScriptTrigger(actionId);

						unitsVisible = gridHeight != -1;
					}
					else
					{
						new StringBuffer().append("script actor ").append(actor)
								.append(" processing application event ")
								.append(actionId).toString();
					}
					// Only the last actor to fire in the pass is remembered.
					lastActionId = actionId;
				}
			}
			else if (actionId < 0)
			{
				// An actor with action -5 advances in the pass after one whose last fired action
				// was 5.
				if (prevLastAction == actionId * -1)
				{
					advance = true;
					new StringBuffer().append("script actor ").append(actor)
							.append(" done waiting for ").append(actionId * -1).
							toString();
				}
				else
				{
					new StringBuffer().append("script actor ").append(actor)
							.append(" waiting on ").append(actionId * -1).
							toString();
				}
			}
			else if (sid == 0 && animId != -1)
			{
				// The animation's frame count is the gap to the next animation's start in
				// animFrameTable, or, for the last animation, the table length minus its start.
				// With a table starting 0, 4, animation 0 has 4 frames, so the actor advances once
				// its timer reaches 3.
				if (actorTimers[actor] >= ((animId + 1 != animFrameTable.length ? animFrameTable[animId + 1]: animFrameTable.length) - animFrameTable[animId]) - 1)
				{
					advance = true;
					new StringBuffer().append("script actor ").append(actor)
							.append(" transitioning out").toString();
				}
			}
			else
			{
				// Type-1 actors, and type-0 actors without an animation, advance in the pass after
				// they fire their action.
				advance = true;
			}
			if (advance)
			{
				if (sid == 0)
				{
					// Type 0 keeps bit 30 and the low two bytes and moves to the next behaviour
					// index.
					int delayIndex = actorData >>> 8 & 0xff & 0xff;
					int sidFlag = actorData >>> 30 & 1;
					int state = actorData >>> 0 & 0xff & 0xff;
					bid ++;

					nextBehavior = (state & 0xff) << 0 |
							(delayIndex & 0xff) << 8 |
							(bid & 0x7fff) << 16 |
							(sidFlag & 0x1) << 30;
				}
				else
				{
					// Besides the type bit and the next index, type 1 keeps only bits 0-1.
					delay = actorData >>> 0 & 0x3;
					bid ++;
					nextBehavior = (sid & 1) << 31 | (bid & 0x7fff) << 16
							| (delay & 0x3) << 0;
				}
				// Resetting the timer makes the new behaviour's action fire in the next pass, and
				// clearing the flag lets that pass run.
				actorStates[actor] = nextBehavior;
				actorTimers[actor] = 0;
				unitsVisible = false;
			}
			else
			{
				actorTimers[actor] ++;
				unitsVisible = unitsVisible && actionId < 0;
			}
		}
		return lastActionId != 1;
	}

	/**
	 * Allocates the behaviour and actor tables and reads the offsets of the
	 * actor data of each level from resource 19, once.
	 */
	private static void loadBehaviors()
	{

		try
		{
			// A non-null behaviour table means the tables exist, so the read is skipped from then
			// on.
			behaviorsLoaded = behaviorTable != null;

			if (!behaviorsLoaded)
			{
				seekResource(19);

				// Section 19 starts with a behaviour count byte, an actor count byte and a short
				// count of level offsets.
				byte actSCount = readByte();
				byte actTCount = readByte();
				short atOffCount = readShort();

				behaviorTable = new int[actSCount];
				actorStates = new int[actTCount];
				actorTimers = new int[actTCount];
				actorOffsets = new short[atOffCount];

				short cursor = 0;

				for (int i = 0; i < atOffCount; i ++)
				{
					// Offsets are stored as deltas and summed, so deltas 10 and 6 give 10 and 16.
					cursor += readShort();
					actorOffsets[i] = cursor;
				}

				behaviorsLoaded = true;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Resets the actor tables and loads the actors and behaviours of the given
	 * level from resource 7.
	 */
	public static void loadActors(byte behaviorId)
	{
		int behaviors;

		try
		{
			seekResource(7);

			// Skips the data of earlier levels one byte at a time: with offsets 10 and 16, level 2
			// skips 16 bytes and level 0 skips none.
			if (behaviorId > 0)
			{
				for (int i = 0; i < actorOffsets[behaviorId - 1]; i ++)
				{
					readByte();
				}
			}
			// Clears the tables so that entries beyond this level's counts are 0.
			for (int i = 0; i < behaviorTable.length; i ++)
			{
				behaviorTable[i] = 0;
			}
			for (int i = 0; i < actorStates.length; i ++)
			{
				actorStates[i] = 0;
				actorTimers[i] = 0;
			}

			// Resets the last action and the wait flag, so the first updateActors pass fires each
			// actor's first action.
			lastActionId = 0;
			unitsVisible = false;

			// The counts read here must not exceed the table sizes set by loadBehaviors. Any
			// failure, including tables not yet allocated, is caught and leaves the tables partly
			// filled.
			actorCount = readShort();

			for (int i = 0; i < actorCount; i ++)
			{
				actorStates[i] = readInt();
			}

			behaviors = readShort();

			for (int i = 0; i < behaviors; i ++)
			{
				behaviorTable[i] = readInt();
			}
			new StringBuffer().append("Loaded ").append(actorCount)
					.append(" actor(s) and ").append(behaviors)
					.append(" behavior(s)").toString();
		}
		catch (Throwable e)
		{
		}
	}

	private static void ensureFlagTable()
	{
		if (flagTable == null) {
			// Size 79, covering indices 0 to 78.
			flagTable = new short[78 + 1];
		}
	}

	private static void resetFlags()
	{
		// ensureFlagTable must have run first.
		for (int i = 0; i < flagTable.length; i ++)
		{
			flagTable[i] = -2;
		}
		actorQueue = null;
		flagCursor = 0;
	}

	/**
	 * Sets every byte to its index.
	 */
	private static void initFlagTable()
	{
		final byte[] flagBytes = new byte[78 + 1];

		// Each entry i holds i, for i from 0 to 78; the array is then passed to loadAnimations.
		for (int i = 0; i < flagBytes.length; i++) {
			flagBytes[i] = (byte)i;
		}
		loadAnimations(flagBytes);
	}

    /*
     * Reads packed tables from numbered sections of a resource stream and decodes their bit fields
     * wherever they are used. Animation data goes into actorQueue as per-type offset headers followed
     * by frame words; drawAnimation walks the frame, piece and rectangle tables to blit each piece.
     * Modes run command lists from cellGrid: requestMode only records a target, and changeMode later
     * runs the old mode's exit trigger, loads the new mode's config and runs its entry trigger.
     * updateActorState picks a transition for one actor, runs its event sequences and then calls
     * stepActor to refresh the sprite. The random helpers read a shuffled 256-byte table through a
     * rolling cursor, so initRandomTable and shuffleRandomTable must run before them.
     */


    // Loads the animation, state and mode tables from the resource stream, provides the
    // random-number helpers, and drives the mode and state changes of the actors. These members
    // are declared elsewhere in this class and are used by the code here:
    //   public static void seekResource(int count) throws Exception
    //   public static void skipBytes(int count) throws Exception
    //   public static byte readByte() throws Exception
    //   private static short readUnsignedByte() throws Exception
    //   public static short readShort() throws Exception
    //   public static int readInt() throws Exception
    //   public static byte[] readByteArray() throws Exception
    //   public static short[] readShortArray() throws Exception
    //   public static int[] readIntArray() throws Exception
    //   private static short readShortAt(int index, byte[] data)
    //   private static void resetFlags()
    //   private static void markDirty()
    //   private static void applyModeParameter(short a, short b)
    //   private static boolean runAction(short code)
    //   private static void drawFlippedImage(int a, int b, int c, int d, int e, int f, int g, int h, int i, boolean j, boolean k)


    public static int blockCount;

    public static int iconSize;

    public static int paddingSmall;

    public static int hudBottom;

    public static int offsetX;

    public static Graphics graphics;

    public static long elapsedTime;

    public static short keyState;

    public static int areaX;

    public static int areaY;

    public static int areaWidth;

    public static int areaHeight;

    public static int areaMode;

    public static int progress;

    /**
     * Default upper bound for progress; nothing here changes it.
     */
    public static int progressMax = 155;

    /**
     * Frame ids in play order; each one indexes unitTimer and unitType.
     */
    private static short[] unitSpeed;

    private static byte[] unitStance;

    public static boolean weaponReady;

    public static short lastDirX;

    public static short lastDirY;

    public static short spawnX;

    public static short spawnY;

    public static short cameraX;

    public static short cameraY;

    /**
     * Set by loadTransform when an id has a stance pair; loadTransform never clears it, so it
     * stays true after the first such id.
     */
    public static boolean spawnAllowed;

    /**
     * Holds every byte value -128..127 exactly once in shuffled order; all random helpers read
     * from it.
     */
    public static byte[] mapCories;

    /**
     * Rolling read cursor into mapCories; it is seeded from the clock and advanced by one on every
     * draw.
     */
    public static int colOffset;

    /**
     * Next free slot in optionMax while loading.
     */
    private static short optionStep;

    /**
     * Holds the next state for the actor being updated; events run during the update can see it.
     */
    public static int cursorMoves;

    /**
     * Reset at the start of each update and set when the state or type changes.
     */
    public static boolean ruleActive;

    /**
     * Runs two passes over stream section 4. The first pass only counts how many ints actorQueue
     * needs; the second fills it. Both rely on animsToLoad being ascending, because each skip is
     * measured from the end of the last block read to the next type's start.
     */
    private static void loadAnimations(byte[] animsToLoad) {
        try {
            // Section 4 starts with the shared frame table and then each type's start position.
            seekResource(4);
            unitFrame = readIntArray();
            short[] startPos = readShortArray();
            readShort();
            resetFlags();
            int animToLoad = 0;
            short startPos2 = 0;
            short[][] animO = new short[animsToLoad.length][];
            // Each type needs one int per offset entry plus every frame word. Entries of -2 have
            // no data and keep -2 as a marker.
            for(int a = 0; a < animsToLoad.length; a++) {
                byte unitType = animsToLoad[a];
                skipBytes((short) (startPos[unitType] - startPos2));
                short[] offsets = readShortArray();
                readShort();
                animToLoad += offsets.length;
                int offsetIdx = 0;
                for(int b = 0; b < offsets.length; b++) {
                    if(offsets[b] == -2) continue;
                    short size = readShort();
                    animToLoad += size;
                    skipBytes((short) (size * 4));
                    // Turns the entry into an offset relative to the type's frame data. Sizes 3
                    // and 5 give offsets 0 and 3.
                    offsets[b] = (short) offsetIdx;
                    offsetIdx += size;
                }
                // After the last type there is no next start, so the skip base is left unchanged.
                if(unitType != startPos.length - 1) startPos2 = startPos[unitType + 1];
                animO[a] = offsets;
                new StringBuffer().append("animsToLoad now: ").append(animToLoad).toString();
            }
            // Sized from the first pass, so the second pass must read exactly the same entries or
            // writes will run past the end.
            actorQueue = new int[animToLoad];
            // Rewinds the stream and rereads the leading tables just to reach the same position
            // again.
            seekResource(4);
            readIntArray();
            readShortArray();
            readShort();
            short startPos3 = 0;
            for(int i = 0; i < animsToLoad.length; i++) {
                byte type = animsToLoad[i];
                skipBytes((short) (startPos[type] - startPos3));
                // Records where this type's block begins before its header is copied in.
                flagTable[type] = flagCursor;
                short[] animData = animO[i];
                for(int a = 0; a < animData.length; a++) {
                    actorQueue[flagCursor++] = animData[a];
                }
                // Rereads the offset array only to move past it; the relative offsets were already
                // copied from the first pass.
                readShortArray();
                readShort();
                for(int a = 0; a < animData.length; a++) {
                    if(animData[a] == -2) continue;
                    short size2 = readShort();
                    for(int c = 0; c < size2; c++)
                        actorQueue[flagCursor++] = readInt();
                }
                if(type != startPos.length - 1) startPos3 = startPos[type + 1];
            }
        } catch(Exception e) {}
    }

    /**
     * With animated set, resets energy and reloads the sprite from the actor's frame word. The low
     * 16 bits become spriteId, and when startAnimation is set bits 16-23 become the frame timer.
     * Without animated it only counts energy up.
     */
    public static void stepActor(DialogScreen d, boolean animated, boolean startAnimation) {
        if(animated) {
            d.energy = 0;
            // Kind -2 or kind2 -1 means there is nothing to look up, so the sprite is cleared.
            if(d.kind == -2 || d.kind2 == -1) {
                d.spriteId = -1;
                return;
            }
            int animData = lookupFrame(d);
            d.spriteId = (short) (animData & 0xffff);
            if(d.spriteId == 0xffff) d.spriteId = -1;
            if(startAnimation) d.timer = (byte) ((animData >>> 16) & 0xff);
        } else d.energy++;
    }

    /**
     * Finds the type's block through flagTable and the animation's offset from the block header,
     * then reads the frame word 32 entries past that base plus the state. For example, 0x80000005
     * with currentAction 2 returns unitFrame[7].
     */
    private static int lookupFrame(DialogScreen d) {
        int modelOffset = flagTable[d.kind2];
        int animBaseIdx = modelOffset + actorQueue[modelOffset + d.kind];
        int dataIdx = animBaseIdx + 32 + d.state;
        int frameIdx = actorQueue[dataIdx];
        // A set top bit marks an index into the shared frame table.
        if(frameIdx != -1 && (frameIdx & 0x80000000) != 0) {
            frameIdx &= 0x7fffffff;
            frameIdx += d.currentAction;
            frameIdx = unitFrame[frameIdx];
        }
        return frameIdx;
    }

    private static void loadAnimationData() {
        // Loads only once; later calls return at once.
        if(animFrameTable != null) return;
        try {
            // Section 2 holds every table drawAnimation reads, in this order.
            seekResource(2);
            animFrameTable = readShortArray();
            unitSpeed = readShortArray();
            unitType = readByteArray();
            unitTimer = readIntArray();
            unitDamage = readIntArray();
            unitArmor = readIntArray();
            int size;
            unitLevel = new int[size = (int) readShort()];
            for(int i = 0; i < size; i++) {
                // Packs three bytes into 4+8+8 bits: sheet id, y and x.
                unitLevel[i] |= (int) ((int) readByte() & 15) << 16;
                unitLevel[i] |= (int) ((int) readByte() & 255) << 8;
                unitLevel[i] |= (int) ((int) readByte() & 255) << 0;
            }
            unitExp = readShortArray();
            rowOffset = (int) readShort();
            // Four shorts per row, each read from a signed byte.
            unitGoal = new short[rowOffset * 4];
            for(int i = 0; i < rowOffset; i++) {
                unitGoal[i * 4 + 0] = (short) readByte();
                unitGoal[i * 4 + 1] = (short) readByte();
                unitGoal[i * 4 + 2] = (short) readByte();
                unitGoal[i * 4 + 3] = (short) readByte();
            }
            unitStance = readByteArray();
        } catch(Exception e) {}
    }

    /**
     * Plays animation animationId at frame frameIdx, drawing each piece relative to (drawX,
     * drawY). With flipped set the whole frame is mirrored. Returns the frame id that was drawn.
     */
    public static final int drawAnimation(int animationId, int frameIdx, short drawX, short drawY, boolean flipped, int palette) {
        new StringBuffer().append("Animations_blit: Source animationId out of bounds: ").append(animationId).toString();
        int numFrames = (animationId + 1 != animFrameTable.length) ? (int) animFrameTable[animationId + 1] : unitSpeed.length;
        int startOffset = animFrameTable[animationId];
        // Wraps the frame index within the animation's range. With start 10, end 14 and frameIdx
        // 9, 9 % 4 = 1 selects unitSpeed[11].
        frameIdx = frameIdx % (numFrames - startOffset);
        int frameOffset = unitTimer[unitSpeed[startOffset + frameIdx]];
        int delX = (int) (frameOffset >>> 0) & 255;
        // Sign-extends the byte, so 0xF0 becomes -16.
        if((delX & 0x80) == 0x80) delX = delX | 0xffffff00;
        int delY = (int) ((int) (frameOffset >>> 8) & 255);
        if((delY & 0x80) == 0x80) delY = delY | 0xffffff00;
        int nPieces = (int) ((int) (frameOffset >> 16) & 65535);
        int spriteSheetId = 0;
        byte nP = unitType[unitSpeed[startOffset + frameIdx]];
        // Pieces before index currentScreen2 are skipped.
        for(int i = (int) currentScreen2; i < nP; i++) {
            int pieceOffset = unitDamage[nPieces + i];
            int pieceDelX = (int) (pieceOffset >>> 0) & 255;
            if((pieceDelX & 0x80) == 0x80) pieceDelX = pieceDelX | 0xffffff00;
            int pieceDelY = (int) ((int) (pieceOffset >>> 8) & 255);
            if((pieceDelY & 0x80) == 0x80) pieceDelY = pieceDelY | 0xffffff00;
            int pieceTransform = (int) ((int) (pieceOffset >>> 25) & 3);
            int pieceSheetId = (int) ((int) (pieceOffset >>> 16) & 511);
            int pieceBounds = unitArmor[pieceSheetId];
            int pieceBounds2 = unitLevel[pieceSheetId];
            int srcX = (int) (pieceBounds >>> 0) & 511;
            int srcY = (int) ((int) (pieceBounds >>> 9) & 511);
            int srcW = (int) ((int) (pieceBounds >>> 18) & 127);
            int srcH = (int) ((int) (pieceBounds >>> 25) & 127);
            int pieceX = (int) (pieceBounds2 >>> 0) & 255;
            if((pieceX & 0x80) == 0x80) pieceX = pieceX | 0xffffff00;
            int pieceY = (int) ((int) (pieceBounds2 >>> 8) & 255);
            if((pieceY & 0x80) == 0x80) pieceY = pieceY | 0xffffff00;
            spriteSheetId = (int) ((int) (pieceBounds2 >>> 16) & 15);
            // Flip code 1 mirrors horizontally, 2 vertically and 3 both.
            boolean pFlipH = ((pieceTransform == 1) || (pieceTransform == 3));
            boolean pFlipV = ((pieceTransform == 2) || (pieceTransform == 3));
            int x = 0;
            int y = 0;
            if(pFlipH)
                x = ((srcW - pieceX) - pieceDelX) - delX;
            else
                x = (pieceX - pieceDelX) - delX;
            if(pFlipV)
                y = ((srcH - pieceY) - pieceDelY) - delY;
            else
                y = (pieceY - pieceDelY) - delY;
            // Mirroring the whole frame moves the draw x by srcW - 2x and toggles the piece's
            // horizontal flip.
            drawFlippedImage(DialogScreen.adjustCode(palette, spriteSheetId), srcX, srcY, srcW, srcH, (int) x, (int) y, drawX - (flipped ? srcW - 2 * x : 0), drawY, flipped ^ pFlipH, pFlipV);
        }
        return (int) unitSpeed[startOffset + frameIdx];
    }

    /**
     * Decodes the packed entry for id into spawn, direction and camera values. weaponReady is
     * cleared first and set only when the id has a goal row.
     */
    public static void loadTransform(final int id) {
        weaponReady = false;
        int wId = -1;
        if(id >= 0 && id < unitExp.length) {
            // Stored 1-based, so 0 yields -1 and skips the copy.
            if((wId = (unitExp[id] >> 0 & 255) - 1) >= 0) {
                weaponReady = true;
                spawnX = unitGoal[wId * 4 + 0];
                spawnY = unitGoal[wId * 4 + 1];
                lastDirX = unitGoal[wId * 4 + 2];
                lastDirY = unitGoal[wId * 4 + 3];
            }
            if((wId = (unitExp[id] >> 8 & 63) - 1) >= 0) {
                spawnAllowed = true;
                cameraX = (short) unitStance[wId * 2];
                cameraY = (short) unitStance[wId * 2 + 1];
            }
        }
    }

    private static void initRandomTable() {
        // Only allocates the table; shuffleRandomTable must fill it before any draw.
        mapCories = new byte[256];
        colOffset = (int) (System.currentTimeMillis() % 256);
    }

    /**
     * Fills the table with -128..127 in order, then makes 1000 random swaps. Java's % keeps the
     * sign, so each index lies in 1..255 and slot 0 keeps -128. random must be set before this
     * runs.
     */
    private static void shuffleRandomTable() {
        int idx = 0;
        for(int i = -128; i < 128; ++i)
            mapCories[idx++] = (byte) i;
        for(int i = 0; i < 1000; ++i) {
            int a = 128 + random.nextInt() % 128;
            int b = 128 + random.nextInt() % 128;
            final byte temp = mapCories[a];
            mapCories[a] = mapCories[b];
            mapCories[b] = temp;
        }
    }

    /**
     * Returns 0 for p == 0 and otherwise a value in 0..p-1. For example, entry -100 becomes 28,
     * and 28 % 10 = 8. Each call consumes one table entry.
     */
    public static int randomInt(int p) {
        if(p == 0)
            return 0;
        int result = ((int) 128 + mapCories[(offsetX + colOffset++) % 256]) % p;
        return result;
    }

    /**
     * Returns true when the shifted table entry is even.
     */
    private static boolean nextRandomBool() {
        if(((int) 128 + mapCories[(offsetX + colOffset++) % 256]) % 2 == 0)
            return true;
        return false;
    }

    /**
     * Ignores offsetX, unlike randomInt, and reads at colOffset alone.
     */
    private static int nextSeededInt(int seed) {
        return ((int) 128 + mapCories[colOffset++ % 256]) % seed;
    }

    /**
     * Keeps the entry's sign, so the result lies in -(seed-1)..seed-1.
     */
    private static byte nextRandomByte(int seed) {
        return (byte) (mapCories[colOffset++ % 256] % seed);
    }

    /**
     * Reads section 10 in this order. cellGrid gets one row per trigger type, and each row has one
     * short per mode.
     */
    private static void loadModeTable() {
        try {
            new StringBuffer().append("ApplicationFramework_load ...mOffset:").append(readPosition).toString();
            seekResource(10);
            new StringBuffer().append("ApplicationFramework_load ...mOffset:").append(readPosition).toString();
            cellScores = readIntArray();
            cellCount = cellScores.length;
            new StringBuffer().append("numModes=").append(cellCount).toString();
            cellMinX = readShort();
            new StringBuffer().append("minCommandParam1=").append(cellMinX).toString();
            cellMinY = readShort();
            new StringBuffer().append("minCommandParam2=").append(cellMinY).toString();
            cellHeights = readShortArray();
            cellFlag = readByte();
            cellGrid = new short[cellFlag][];
            for(int i = 0; i < (byte) cellFlag; i++) {
                short[] dat = new short[cellCount];
                for(int j = 0; j < cellCount; j++)
                    dat[j] = readShort();
                cellGrid[i] = dat;
            }
            cellOrder = readShortArray();
            new StringBuffer().append("offets are ").append(cellOrder.length).toString();
            cellKind = readByteArray();
            new StringBuffer().append("modeConfigs are ").append(cellKind.length).toString();
        } catch(Exception e) {}
    }

    /**
     * Starts the mode machine in mode 0 with no previous mode and runs mode 0's entry trigger
     * (type 0). It must run after loadModeTable.
     */
    private static void initModes() {
        midlet.delegate = true;
        currentScreen.repaintAll = true;
        currentScreen.backBuffer = null;
        System.gc();
        lastMode = -2;
        currentMode = 0;
        menuItems = new short[6];
        menuItemCount = -2;
        commandBarIds = new short[2];
        applyModeTrigger(currentMode, 0);
    }

    /**
     * Runs the command list stored for this mode and trigger type. Returns false when none is
     * stored; otherwise returns true, even when an action stopped the list early.
     */
    private static boolean applyModeTrigger(int modeID, int triggerType) {
        new StringBuffer().append("Invalid mode: ").append(modeID).toString();
        new StringBuffer().append("Invalid mode trigger: ").append(triggerType).toString();
        short configPos = cellGrid[triggerType][modeID];
        // Any stored value above zero has bit 15 clear, so a list holds at most seven commands.
        if(configPos <= 0) return false;
        int numSubCommands = (int) ((int) (configPos >> 12) & 15);
        // 0x3005 means three commands starting at cellHeights[4].
        int commandPos = (int) ((int) (configPos >> 0) & 4095) - 1;
        boolean continueProcessing = true;
        for(int idx = 0; continueProcessing && (idx < numSubCommands); ++idx) {
            short command1 = 0;
            short command2 = 0;
            short commandData = cellHeights[commandPos + idx];
            byte commandType = (byte) ((int) (commandData >> 14) & 3);
            switch(commandType) {
            case 2:
                // Type 2 carries two parameters: 10 bits plus cellMinX and 4 bits plus cellMinY.
                command1 = (short) ((int) ((int) (commandData >> 0) & 1023) + cellMinX);
                command2 = (short) ((int) ((int) (commandData >> 10) & 15) + cellMinY);
                break;
            case 0:
            case 1:
            case 3:
                command1 = (short) ((int) ((int) (commandData >> 0) & 16383) + cellMinX);
                break;
            }
            switch(commandType) {
            case 1:
                requestMode(command1);
                break;
            case 3:
                // An action that returns false skips the rest of the list.
                continueProcessing = runAction(command1);
                break;
            case 2:
                // The second parameter is passed first.
                applyModeParameter(command2, command1);
                break;
            case 0:
                break;
            }
        }
        return true;
    }

    /**
     * Only records the target; the switch happens in a later changeMode call.
     */
    public static void requestMode(int modeID) {
        pendingMode = modeID;
    }

    /**
     * Switches to the mode at once instead of at the next frame.
     */
    public static void enterMode2(int modeID) {
        requestMode(modeID);
        changeMode();
    }

    /**
     * Sets the numbered engine variable that a mode command (type 2) names.
     */
    private static void applyModeParameter(short id, short value) {
        switch (id) {
            case 0:
                maxHealth = value;
                break;
            case 1:
                fieldRow = value;
                break;
            case 2:
                bonusScore = value;
                break;
            case 3:
                pendingX = value;
                break;
            case 4:
                pendingY = value;
                break;
            case 5:
                pendingZ = value;
                break;
            case 6:
                saveSlot = (byte) value;
                break;
            case 7:
                difficulty = value;
                break;
            default:
                break;
        }
    }

    /**
     * Applies a pending mode request in this order: old mode's exit trigger (type 1), new config,
     * then new mode's entry trigger (type 0). The target is read before the exit trigger runs, so
     * a request made by that trigger stays pending until the next call.
     */
    private static void changeMode() {
        if(currentMode == pendingMode)
            return;
        int oldMode = currentMode;
        int newMode = pendingMode;
        applyModeTrigger(oldMode, 1);
        // Mode 49 returns to the previous mode, which becomes the pending target as well, unless
        // the exit trigger asked for another.
        if(newMode == 49) {
            newMode = lastMode;
            if(pendingMode == 49)
                pendingMode = newMode;
        }
        else
            lastMode = currentMode;
        loadModeConfig(newMode);
        currentMode = newMode;
        applyModeTrigger(currentMode, 0);
        markDirty();
    }

    /**
     * Resets both command bar ids to -2, takes the label fields from cellScores, then runs the
     * mode's config commands from cellKind. Command 0 sets the width and the menu items; command 1
     * sets the two command bar ids. Any other command byte reads no payload.
     */
    private static void loadModeConfig(int modeID) {
        commandBarIds[0] = (short) -2;
        commandBarIds[1] = (short) -2;
        keyHandler = (int) ((int) (cellScores[modeID] >> 24) & 15);
        layoutId = (int) ((int) (cellScores[modeID] >> 0) & 255);
        final int cfgPos = cellOrder[modeID];
        // With no config, the menu keeps its previous items.
        if(cfgPos == -2) return;
        int subCmdPos = cfgPos;
        final byte numSubCommands = cellKind[subCmdPos++];
        new StringBuffer().append("numSubConfigs is ").append(numSubCommands).toString();
        for(int i = 0; i < numSubCommands; i++) {
            byte command = cellKind[subCmdPos++];
            switch(command) {
            case 0:
                highlightedOption = 0;
                menuTitleId = (short) readShortAt(subCmdPos, cellKind);
                subCmdPos += 2;
                // Must not exceed six, the size of menuItems.
                menuItemCount = (int) cellKind[subCmdPos++];
                for(int h = 0; h < menuItems.length; h++)
                    menuItems[h] = (short) -2;
                for(int h = 0; h < (int) (menuItemCount); h++) {
                    menuItems[h] = (short) readShortAt(subCmdPos, cellKind);
                    subCmdPos += 2;
                }
                menuBuilt = false;
                break;
            case 1:
                commandBarIds[0] = (short) readShortAt(subCmdPos, cellKind);
                subCmdPos += 2;
                commandBarIds[1] = (short) readShortAt(subCmdPos, cellKind);
                subCmdPos += 2;
                break;
            }
        }
    }

    /**
     * Packs row into the high byte and col into the low byte, so row 2, col 5 gives 0x0205.
     */
    private static void setSubEntry(int menuIdx, int row, int col) {
        menuItems[menuIdx] = (short) (((short) (row & 255) << 8) | ((short) (col & 255) << 0));
    }

    private static void initStateHeaderSize() {
        ruleCount = 6;
    }

    /**
     * Marks every type as unloaded and drops the state and trigger pools so loadStates can rebuild
     * them.
     */
    private static void clearStateTables() {
        for(int i = 0; i < optionKeys.length; i++)
            optionKeys[i] = (short) -2;
        optionMax = null;
        optionMin = null;
        optionSel = (short) 0;
        optionStep = (short) 0;
    }

    /**
     * Loads all 32 state types, ids 0..31.
     */
    private static void initStates() {
        final byte[] temp = new byte[32];
        for(int i = 0; i < temp.length; i++)
            temp[i] = (byte) i;
        loadStates(temp);
    }

    /**
     * On the first call, reads the 6-byte header of all 32 types from section 3 into optionValues.
     * Each call then sizes the pools for the requested types, rewinds and fills them. statesToLoad
     * must be ascending, since each skip is measured from the next start of the last type read.
     */
    private static void loadStates(byte[] statesToLoad) {
        try {
            if(optionValues == null) {
                seekResource(3);
                ruleIds = readShortArray();
                ruleData = readByteArray();
                new StringBuffer().append("mTriggerOffsets.length=").append(ruleIds.length).toString();
                new StringBuffer().append("mTriggerSequences.length=").append(ruleData.length).toString();
                final short[] startPos = readShortArray();
                readShort();
                optionValues = new int[32];
                optionKeys = new short[32];
                for(int i = 0; i < 32; ++i) {
                    // Skips the rest of the previous type's block after its 6-byte header.
                    if(i != 0) skipBytes((short) (startPos[i] - startPos[i - 1] - ruleCount));
                    byte ptrVar = readByte();
                    int numTriggerOffsets = (int) readUnsignedByte();
                    int stateOffset = (int) readShort();
                    int numMoves = (int) readShort();
                    // Packed header: bits 0-7, 8-15, 16-24 and 25-31.
                    optionValues[i] = (((int) ptrVar & 255) << 0);
                    optionValues[i] |= (((int) numTriggerOffsets & 255) << 8);
                    optionValues[i] |= (((int) stateOffset & 511) << 16);
                    optionValues[i] |= (((int) numMoves & 127) << 25);
                }
            }
            clearStateTables();
            int nStates = 0;
            int nTransitions = 0;
            for(int i = 0; i < statesToLoad.length; i++) {
                byte type = statesToLoad[i];
                int triggerOffset = optionValues[type];
                int numMoves = (int) (triggerOffset >> 25) & 127;
                int numStates = (int) (triggerOffset >> 16) & 511;
                nStates += numMoves;
                nTransitions += numStates;
            }
            optionMax = new int[nStates];
            optionMin = new int[nTransitions];
            new StringBuffer().append("states to load: ").append(nStates).toString();
            new StringBuffer().append("numTransitionsToLoad: ").append(nTransitions).toString();
            // Rewinds and skips both arrays, each read as a 2-byte length followed by its data.
            seekResource(3);
            skipBytes((short) (2 + ruleIds.length * 2));
            skipBytes((short) (2 + ruleData.length));
            final short[] startPos = readShortArray();
            readShort();
            short startPos2 = 0;
            for(int i = 0; i < statesToLoad.length; i++) {
                byte type = statesToLoad[i];
                optionKeys[type] = optionStep;
                // Adds ruleCount to pass over the header already held in optionValues.
                skipBytes((short) (startPos[type] - startPos2 + ruleCount));
                new StringBuffer().append("loading: ").append(type).append(" stateOff:").append(optionStep).append(" trsns:").append(optionSel).toString();
                int triggerOffet = optionValues[type];
                int numMoves = (int) ((int) (triggerOffet >> 25) & 127);
                for(int m = 0; m < numMoves; m++) {
                    byte ptrVar = readByte();
                    int moveType = (int) readUnsignedByte();
                    int numTriggers = (int) readShort();
                    // Frame time uses only the low 4 bits of the byte.
                    optionMax[optionStep++] = (int) (((int) ptrVar & 15) << 0);
                    optionMax[optionStep - 1] |= ((int) ((int) moveType & 255) << 9);
                    optionMax[optionStep - 1] |= (int) (((int) numTriggers & 31) << 4);
                    optionMax[optionStep - 1] |= (int) (((int) optionSel & 32767) << 17);
                    for(int j = 0; j < numTriggers; j++) {
                        optionMin[optionSel++] = readInt();
                    }
                }
                if(type < 31) startPos2 = startPos[type + 1];
            }
        } catch(Exception e) {}
    }

    /**
     * Tests the current state's triggers in stored order and returns the first one that matches,
     * or -2 when none does. A match on npc.action skips checkTrigger, so that trigger's timer is
     * not touched.
     */
    private static int findTransition(DialogScreen npc) {
        int stateDataIdx = optionMax[optionKeys[npc.kind] + npc.state];
        int moveOffset = (int) (stateDataIdx >> 17) & 32767;
        int numTriggers = (int) (stateDataIdx >> 4) & 31;
        int keysStatus = (int) npc.action;
        for(int i = 0; i < numTriggers; i++) {
            final int motion = (int) ((int) (optionMin[i + moveOffset] >> 16) & 255);
            if((keysStatus == motion) || checkTrigger(npc, motion))
                return optionMin[i + moveOffset];
        }
        return -2;
    }

    /**
     * Condition 0 is true once the timer has run out; with timer 3, successive calls give false,
     * false, true. Condition 2 is true only while the timer is still running after it is
     * decremented, giving true, true, false. Condition 1 is always true, and other codes go to
     * DialogScreen.checkCondition.
     */
    private static boolean checkTrigger(DialogScreen npc, int motion) {
        switch(motion) {
        case 0:
            if(npc.timer > 0) {
                npc.timer--;
                if(npc.timer == 0) {
                    return (0 == 0);
                }
                if(motion == 0)
                    return false;
                return (motion == 2);
            }
            return (motion == 0);
        case 1:
            return true;
        case 2:
            if(npc.timer > 0) {
                npc.timer--;
                if(npc.timer == 0) {
                    return (2 == 0);
                }
                if(motion == 0)
                    return false;
                return (motion == 2);
            }
            return (motion == 0);
        }
        return DialogScreen.checkCondition(npc, motion);
    }

    /**
     * Advances one actor by one tick. It chooses the next state, applies the state's frame time,
     * runs the type entry event and then the state event, refreshes the sprite and redraws when
     * something changed.
     */
    public static void updateActorState(DialogScreen npc) {
        DialogScreen.player = npc;
        cursorMoves = (int) npc.state;
        boolean posChanged = false;
        boolean statusChanged = false;
        boolean stateTransitioned = false;
        int selectedMove = -2;
        ruleActive = false;
        // State -1 means the actor is entering its type, so it starts in that type's initial
        // state.
        if(npc.state == -1) {
            stateTransitioned = true;
            cursorMoves = (int) ((int) (optionValues[npc.kind] >> 0) & 255);
        } else {
            DialogScreen.stepPlayer();
            selectedMove = findTransition(npc);
            // The pending action is consumed whether or not a trigger matched.
            npc.action = -2;
            if(selectedMove != -2) {
                cursorMoves = (int) ((int) (selectedMove >> 8) & 255);
                int triggerSequenceOffset = (int) ((int) (selectedMove >> 0) & 255);
                byte oldType = npc.kind;
                applyStateEvent(npc, triggerSequenceOffset);
                // An event may change npc.kind; that counts as entering a new type.
                stateTransitioned = (oldType != npc.kind);
                statusChanged = true;
            }
        }
        // Uses |= because events run above may already have set ruleActive.
        ruleActive |= (cursorMoves != npc.state) || stateTransitioned;
        boolean animFinished = false;
        if(ruleActive) {
            npc.state = (byte) cursorMoves;
            int animTime = optionMax[optionKeys[npc.kind] + npc.state];
            int timeOfCurrentFrame = (int) (animTime >> 0) & 15;
            // Frame time 15 means there is no fixed time, so stepActor takes the timer from the
            // frame word instead.
            if(timeOfCurrentFrame == 15)
                timeOfCurrentFrame = -1;
            if(timeOfCurrentFrame == -1) {
                animFinished = true;
            } else {
                npc.timer = timeOfCurrentFrame;
            }
            DialogScreen.clearSkills(npc);
        }
        // Runs after npc.state is set, so the entry event sees the new state, and before the
        // state's own event.
        if(stateTransitioned)
            applyStateEvent(npc, optionValues[npc.kind] >> 8 & 255);
        if(ruleActive)
            applyStateEvent(npc, optionMax[optionKeys[npc.kind] + npc.state] >> 9 & 255);
        stepActor(npc, ruleActive, animFinished);
        npc.owner = null;
        if(ruleActive || statusChanged)
            DialogScreen.renderObject(npc);
    }

    /**
     * Offsets are 1-based and 0 means no event; otherwise ruleIds maps the offset to a start
     * position in ruleData.
     */
    private static void applyStateEvent(DialogScreen npc, int sequenceOffset) {
        short triggerSequence = -1;
        if(sequenceOffset < 1)
            return;
        triggerSequence = ruleIds[sequenceOffset - 1];
        DialogScreen.execute(npc, ruleData, triggerSequence);
    }

    /*
     * Holds the game's shared static state and several subsystems that run off it: a packed property
     * table read from a resource, the screen and board layout, a small timed sound-request machine,
     * high-score insertion, and a dispatcher for numbered actions. initGame sets everything up in a
     * fixed order. It derives the screen centre from the canvas size and lays out the board from that
     * centre. It then sets the store sizes and the bounds that depend on the layout, loads the data
     * stores, configures the sound queue, and finally allocates the entry and score arrays.
     * readProperty works only after loadDataStores has filled bitMasks, propertyIndex, objectData and
     * dataStores. On the sound side, requestSound and requestDefaultSound record a wanted sound in
     * currentSound. advanceSoundQueue then moves it through pending, staged and played states using
     * soundDeadline and pendingSoundTime as clocks. Each enqueueSound call hands its entry straight to
     * dequeueSound.
     */



    /**
     * Everything here is static, so every caller shares a single copy of the layout, sound and score
     * state.
     */


    private static final byte MAX_SOUND_EFFECTS = 3;
    /**
     * bitMasks has one entry per bit width from 0 to 32, so a width can index it directly.
     */
    private static final int DD_BIT_MASK_COUNT = 33;
    private static final int DD_DEAFULT_BIT_MASK_SIZE = 32;
    /**
     * Resource index that loadDataStores seeks to before it reads the property table.
     */
    private static final int DD_NUM_PROPERTIES_CONFIGS = 8;
    private static final int DD_BITS_MASK = 31;
    /**
     * Two-bit type codes for stores. A code of 3 matches no case in the switches, so that store
     * stays null and nothing is read for it.
     */
    private static final int DD_DATA_STORE_TYPE_BYTES = 0;
    private static final int DD_DATA_STORE_TYPE_SHORTS = 1;
    private static final int DD_DATA_STORE_TYPE_INTS = 2;
    private static final int DD_DATA_STORE_TYPE_MASK = 3;
    private static final int DD_DATA_STORE_TYPES_PER_BYTE = 4;
    private static final int DD_DATA_STORE_TYPE_SIZE_BITS = 2;
    /**
     * A property config int is laid out as follows: bits 0-4 hold the shift, bits 5-9 the width,
     * bits 10-15 the store id, and bits 16-31 a signed 16-bit minimum value.
     */
    private static final int DD_OFFSET_SHIFT = 16;
    private static final int DD_OFFSET_MASK = 65535;
    private static final int DD_BITS_SHIFT = 5;
    private static final int DD_DATA_STORE_GROUP_ID_SHIFT = 10;
    private static final int DD_DATA_STORE_GROUP_ID_MASK = 63;
    /**
     * Right edge of the board, centerX plus half of screenWidth. With the values from initLayout
     * on a 176-pixel-wide canvas, this comes to 176.
     */
    public static short boardRight;
    public static short playLeft;
    public static short extraWidth;
    public static short extraHeight;
    public static short gridColumns;
    public static short gridRows;
    public static int cellCols;
    public static int lineGap;
    public static int colorIndex;
    public static int arrowWidth;
    public static int arrowHeight;
    public static int offsetY;
    public static int fieldRow;
    /**
     * Record id of each save slot, indexed by saveSlot - 1; -1 marks a slot with no record yet.
     */
    public static byte[] slotRecordIds;
    /**
     * Per-slot table kept in record 1 alongside slotRecordIds: whether the slot holds a save, its
     * difficulty, DialogScreen.getSecondsLeft() at save time, and DialogScreen.elapsed truncated
     * to a byte.
     */
    public static boolean[] entryValid;
    public static byte[] difficultyModes;
    public static int[] entryScores;
    public static byte[] entryCounts;
    /**
     * Three by three grid of int pairs, persisted after the slot table; first run fills each pair
     * with 5999 and 0.
     */
    public static int[][][] difficultyTables;
    public static int menuCount;
    public static boolean englishOnly;
    public static int pendingZ;
    public static boolean firstRun2;
    private static byte defaultSound;
    /**
     * When this is 0, advanceSoundQueue starts the requested sound on its first pass instead of
     * waiting one retry delay first.
     */
    private static long soundDelayMs;
    private static int soundRepeat;
    /**
     * Sound that has been started and is waiting for pendingSoundTime before its play step, or -1
     * when there is none.
     */
    private static byte pendingSound;
    /**
     * Time at which the pending sound gets its play step. The value 0 means no timer is running,
     * and -1 means hold with no timeout.
     */
    private static long pendingSoundTime;
    /**
     * advanceSoundQueue does nothing until the clock passes this time.
     */
    private static long soundDeadline;
    /**
     * Sound staged by promotePending, waiting for playPending to send its play step. The value -1
     * means none.
     */
    private static byte battleState;
    /**
     * Sound whose load startLoad last began. While this is set, advanceSoundQueue consults
     * canAdvance before doing anything else.
     */
    private static byte battleMode;
    /**
     * Stack of sound ids waiting to be loaded. battleSize counts the entries, and
     * advanceSoundQueue pops from the top.
     */
    private static byte[] queuedSounds;
    private static int battleSize;
    /**
     * Immediate queue of (id, step flag) pairs. Its capacity is battleResult, which initQueue sets
     * to 9.
     */
    private static byte[] queuedSoundFlags;
    private static byte[] queuedSoundIds;
    /**
     * Set after a start step was sent on a first pass. The next pass then takes the branch that
     * moves the sound to pending.
     */
    private static boolean battleWon;
    private static boolean battleOver;
    public static byte activeSound;
    /**
     * Rotated by rotateOrderList so that the most recently activated id sits at index 0.
     */
    public static int[] orderList;
    public static int lastRemovedId;
    public static int zoneBottom;

    /**
     * Reads the property system from the resource stream in one fixed order. That order is the
     * table of property configs, a store count, the packed type bytes, and then each store in id
     * order. The resource must be laid out the same way.
     */
    private static void loadDataStores() {
        // Any exception ends loading without a report. Stores read so far stay in place, and the
        // rest stay null.
        try {
            bitMasks = new int[DD_BIT_MASK_COUNT];

            int mask = 0;
            // The loop stores the mask before adding bit i, so bitMasks[i] is (1 << i) - 1. At i =
            // 32 the mask has already gained bit 31, so bitMasks[32] is all ones (-1). The last
            // shift, 1 << 32, is 1 << 0 in Java and changes nothing.
            for (int i = 0; i <= DD_DEAFULT_BIT_MASK_SIZE; i++) {
                bitMasks[i] = mask;
                mask |= (1 << i);
            }

            seekResource(DD_NUM_PROPERTIES_CONFIGS);
            propertyIndex = readIntArray();

            int numDataStores = readByte();
            dataStores = new Object[numDataStores];


            // The type array must hold at least numDataStores / 4 bytes, rounded up.
            objectData = readByteArray();

            new StringBuffer().append("Properties config size=").append(propertyIndex.length).toString();
            new StringBuffer().append("numDataStores=").append(numDataStores).toString();
            new StringBuffer().append("dataStoreSizeArray.length=").append(objectData.length).toString();

            // For example, store 5 reads bits 2-3 of objectData[1]. The signed byte is shifted
            // arithmetically, but the & 3 keeps only those two bits.
            for (int i = 0; i < numDataStores; i++) {

                // each byte packs the 2-bit element types of four data stores
                int dataStoreType = AnimationEngine.objectData[i / DD_DATA_STORE_TYPES_PER_BYTE]
                        >> (DD_DATA_STORE_TYPE_SIZE_BITS * (i % DD_DATA_STORE_TYPES_PER_BYTE))
                        & DD_DATA_STORE_TYPE_MASK;

                switch (dataStoreType) {
                    case DD_DATA_STORE_TYPE_BYTES: {
                        byte[] bytes = readByteArray();
                        dataStores[i] = bytes;

                        new StringBuffer().append("loading byte data store id=").append(i).append(", array size=")
                                .append(bytes.length).toString();
                        break;
                    }
                    case DD_DATA_STORE_TYPE_SHORTS: {
                        short[] shorts = readShortArray();
                        dataStores[i] = shorts;

                        new StringBuffer().append("loading short data store id=").append(i).append(", array size=")
                                .append(shorts.length).toString();
                        break;
                    }
                    case DD_DATA_STORE_TYPE_INTS: {
                        int[] ints = readIntArray();
                        dataStores[i] = ints;

                        new StringBuffer().append("loading int data store id=").append(i).append(", array size=")
                                .append(ints.length).toString();
                        break;
                    }

                }
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Decodes the config for propertyId, reads element elementId of its store, and returns minimum
     * + ((element >> shift) & bitMasks[width]). For example, take store 2 holding bytes, width 3,
     * shift 4, minimum 5, and element 0x70. The element shifted by 4 is 7, 7 & 7 is 7, and the
     * result is 12. elementId must be within the store's length.
     */
    public static int readProperty(int propertyId, int elementId) {
        int conf = propertyIndex[propertyId];

        int dataStoreGroupId = (conf >> DD_DATA_STORE_GROUP_ID_SHIFT) & DD_DATA_STORE_GROUP_ID_MASK;
        int width = (conf >> DD_BITS_SHIFT) & DD_BITS_MASK;
        int shift = (conf) & DD_BITS_MASK;
        // The short cast makes the top 16 bits a signed minimum, so 0xFFFF reads as -1.
        int val = (short) ((conf >> DD_OFFSET_SHIFT) & DD_OFFSET_MASK);

        new StringBuffer().append("sourceId=").append(dataStoreGroupId).toString();
        new StringBuffer().append("bitWidth=").append(width).toString();
        new StringBuffer().append("bitShift=").append(shift).toString();
        new StringBuffer().append("minimumValue=").append(val).toString();

        int dataStoreType = objectData[dataStoreGroupId / DD_DATA_STORE_TYPES_PER_BYTE]
                >> (DD_DATA_STORE_TYPE_SIZE_BITS * (dataStoreGroupId % DD_DATA_STORE_TYPES_PER_BYTE))
                & DD_DATA_STORE_TYPE_MASK;

        switch (dataStoreType) {
            case DD_DATA_STORE_TYPE_BYTES: {
                // In Java, >> binds tighter than &, so the element is shifted first and then
                // masked to width bits.
                val += ((byte[]) dataStores[dataStoreGroupId])[elementId] >> shift & bitMasks[width];
                break;
            }
            case DD_DATA_STORE_TYPE_SHORTS: {
                val += ((short[]) dataStores[dataStoreGroupId])[elementId] >> shift & bitMasks[width];
                break;
            }
            case DD_DATA_STORE_TYPE_INTS: {
                val += ((int[]) dataStores[dataStoreGroupId])[elementId] >> shift & bitMasks[width];
                break;
            }

        }

        new StringBuffer().append("property value=").append(val).toString();

        return val;
    }

    /**
     * Keeps only the low 8 bits of the property, so 300 becomes 44.
     */
    public static byte readPropertyByte(int propertyId, int elementId) {
        return ((byte) readProperty(propertyId, elementId));
    }

    public static boolean readPropertyFlag(int propertyId, int elementId) {
        return (readProperty(propertyId, elementId) != 0);
    }

    /**
     * Uses centerX and centerY, so initGame must set them before calling this. The board is
     * centred on them. For a 176x208 canvas, clipX and clipY are 0 and the far edges are 176 and
     * 208.
     */
    private static void initLayout() {
        cellCols = 125;
        lineGap = 6;
        barHeight = fontHeight + 2;
        blockCount = 15;
        gridColumns = 11;
        gridRows = 13;
        cellSize = 16;
        screenWidth = (short) (gridColumns * cellSize);
        screenHeight2 = (short) (gridRows * cellSize);
        clipX = (short) (centerX - screenWidth / 2);
        clipY = (short) (centerY - screenHeight2 / 2);

        boardRight = (short) (centerX + screenWidth / 2);
        boardBottom = (short) (centerY + screenHeight2 / 2);
        bannerHeight = 35;
        textLineHeight = 20;
        iconSize = 8;
        paddingSmall = 2;
        colorIndex = 8;
        arrowWidth = 5;
        arrowHeight = 4;
        // Sits 20 pixels above the vertical centre. For example, centerY 104 gives 84.
        layoutFlags = centerY - 20;
    }

    /**
     * Sets the sizes that initGame later uses for orderList and the entry arrays. It then derives
     * bounds from the layout, so it must run after initLayout.
     */
    private static void initStore() {

        entryTotal = 3;
        menuCount = 4;
        recordStoreName = "POSDB";
        computeBounds();
    }

    /**
     * Sets the play area from the board. playHeight is the board's right edge (clipX + 176).
     * playWidth is the board's bottom minus 10, since 5 * 16 / 8 is 10. With boardBottom at 208,
     * playWidth is 198 and playTop is 22.
     */
    private static void computeBounds() {

        playBottom = screenWidth;
        playRight = playBottom;
        playLeft = clipX;
        playHeight = (short) (playLeft + playBottom);
        playWidth = (short) (boardBottom - 5 * cellSize / 8);
        playTop = (short) (playWidth - playRight);
    }


    /**
     * Allocates the sound tables and stores the timing parameters. initGame passes id 1 as the
     * default sound, 500 ms delays, and a divisor of 8. Every loadDelays entry starts at 0, so
     * startLoad skips each id until a positive delay is stored for it.
     */
    private static void initQueue(byte soundId, int posX, int posY, int timerMs) {
        battleResult = 9;
        battleWon = false;
        battleOver = false;
        loadDelays = new int[MAX_SOUND_EFFECTS];
        queuedSounds = new byte[MAX_SOUND_EFFECTS];
        loadLocks = new Object[MAX_SOUND_EFFECTS];
        // Both arrays of the immediate queue get battleResult (9) slots. enqueueSound throws once
        // a tenth entry would be needed.
        queuedSoundFlags = new byte[battleResult];
        queuedSoundIds = new byte[battleResult];

        defaultSound = soundId;
        battleX = posX;
        battleY = posY;
        battleTimer = timerMs;

        resetState();
    }

    /**
     * Returns every sound state to idle. Ids become -1, timers become 0, and the immediate queue
     * is marked empty with battleScore -1. The repeat count goes back to 1.
     */
    private static void resetState() {
        currentSound = -1;
        soundDelayMs = 0L;
        soundRepeat = 0;
        pendingSound = -1;
        passengerCount = 1;
        battleScore = -1;
        battleSize = 0;
        pendingSoundTime = 0L;

        soundDeadline = 0L;
        battleState = -1;
        battleStep = -1;
        battleMode = -1;
    }

    /**
     * After this, advanceSoundQueue waits battleY ms before its next pass.
     */
    private static void scheduleCheck() {
        soundDeadline = System.currentTimeMillis() + battleY;
    }

    /**
     * Begins loading a sound at most once. It marks the sound in loadLocks, sends steps 0, 1 and 2
     * through the immediate queue, and sets a wait of loadDelays[id] / battleTimer ms. For
     * example, a delay of 4000 with a divisor of 8 gives 500 ms.
     */
    private static void startLoad(byte soundId) {
        // Ids that are already locked, or that have no positive delay, are skipped. This also
        // covers ids marked -1 after a failed load.
        if (loadLocks[soundId] != null || loadDelays[soundId] <= 0) {
            return;
        }

        Object thread = new Object();
        try {
            loadLocks[soundId] = thread;
            enqueueSound(soundId, (byte) 0);
            System.out.println("111111111111111111111");
            enqueueSound(soundId, (byte) 1);
            System.out.println("222222222222222222222222222");
            enqueueSound(soundId, (byte) 2);

            System.out.println("333333333333333333333");

            soundDeadline = System.currentTimeMillis() + loadDelays[soundId] / battleTimer;
            // Recording the id makes advanceSoundQueue consult canAdvance once the deadline
            // passes.
            battleMode = soundId;
        } catch (Exception ex) {
            // Marks the failure so the guard above refuses this id from now on. It also drops the
            // sound as the current request.
            loadDelays[soundId] = -1;
            if (currentSound == soundId) {
                currentSound = -1;
            }
        }
    }

    /**
     * Always reports ready, so action 7 always reloads settings.
     */
    private static boolean isReady() {
        return true;
    }

    /**
     * Moves the pending sound into the staging slot and plays it, but only when nothing is staged
     * yet.
     */
    private static void promotePending() {
        if (pendingSound < 0) {
            return;
        }

        // A pending sound that was never locked by startLoad is dropped here. battleState is then
        // left unchanged, and playPending returns early.
        if (loadLocks[pendingSound] == null) {
            pendingSound = -1;
            battleStep = -1;
        }

        if (battleState == -1) {
            battleState = pendingSound;
            pendingSound = -1;
            battleStep = -1;
            playPending();
        }
    }

    private static void resetPlayback() {
        battleScore = -1;
        resetState();
    }

    /**
     * Sends the play step (flag 4) for the staged sound, but only if its load was started. It then
     * waits battleY ms and clears the staging slot and pending timer. If enqueueSound throws, the
     * staging stays as it was and the next call tries again.
     */
    private static void playPending() {
        if (battleState < 0) {
            return;
        }

        if (loadLocks[battleState] == null) {
            return;
        }

        try {
            byte soundId = battleState;
            enqueueSound(soundId, (byte) 4);
            DebugLog.printAtLevel(16, "ccccccccccccccccccccccc");
            scheduleCheck();
            battleState = -1;
            pendingSoundTime = 0L;
        } catch (Exception ex) {
        }
    }

    /**
     * Makes soundId the current request with repeat repeats. It does nothing when play is false or
     * repeat is 0, or when the sound is already pending without being staged, or when it is
     * already current.
     */
    private static void requestSound(byte soundId, boolean play, int repeat) {
        if (play && repeat != 0) {
            if (soundId == pendingSound && soundId != battleState) {
                return;
            }
            if (soundId == currentSound) {
                return;
            }
            // The equal case returned just above, so this always clears battleOver.
            battleOver &= currentSound == soundId;
            battleWon = false;
            currentSound = soundId;
            soundDelayMs = 0L;
            passengerCount = repeat;
            // The interval between repeats comes from the sound's load-delay entry.
            soundRepeat = loadDelays[currentSound];
            pendingSoundTime = 0L;
        }
    }

    /**
     * Always requests defaultSound. soundId serves only as the element id for properties 3 (delay)
     * and 2 (repeat interval).
     */
    public static void requestDefaultSound(byte soundId, boolean play) {
        if (play) {

            battleOver = battleOver & (currentSound == defaultSound);
            battleWon = false;
            currentSound = defaultSound;
            // The product is computed in int before it is widened to long. For example, a property
            // value of 2 gives 200000, and values above 21474 overflow.
            soundDelayMs = readProperty(3, soundId) * 100000;
            soundRepeat = readProperty(2, soundId);
            passengerCount = 1;
            pendingSoundTime = 0L;
        }
    }

    /**
     * Runs one step of the sound state machine on each call. The steps are: drain the immediate
     * queue, wait for the deadline, finish a load, start the next stacked load, fire a timed play,
     * then start the current request. Any exception is swallowed, so a failing step simply repeats
     * on a later call.
     */
    private static void advanceSoundQueue() {
        try {
            boolean sentPlay = false;
            // Entries still in the immediate queue take the whole step. One is drained, and
            // nothing else happens on this call.
            if (battleScore >= 0) {

                dequeueSound();
                DebugLog.printAtLevel(16, "ssssssssssssssssssssssss");
                return;
            }

            if (System.currentTimeMillis() < soundDeadline) {
                return;
            }

            if (battleMode != -1) {
                // canAdvance always returns true, so the load marker is simply cleared. The 500 ms
                // retry below applies only if canAdvance changes.
                if (!canAdvance()) {

                    soundDeadline = System.currentTimeMillis() + battleX;
                    return;
                }

                battleMode = -1;
            }

            // New loads start only when nothing is staged or pending. queuedSounds is popped from
            // the top, so the last sound pushed loads first.
            if ((battleSize > 0) && (battleState == -1) && (pendingSound == -1)) {

                startLoad(queuedSounds[(--battleSize)]);
                return;
            }

            // When the pending timer expires, the play step goes out. If another sound has been
            // requested in the meantime, the next pass waits one retry delay before starting it.
            if ((pendingSoundTime > 0L) && (System.currentTimeMillis() > pendingSoundTime)) {
                pendingSoundTime = 0L;
                if (pendingSound != -1) {
                    enqueueSound(pendingSound, (byte) 4);
                    sentPlay = true;
                    DebugLog.printAtLevel(16, "xxxxxxxxxxxxxxxxxxxx");
                    battleStep = pendingSound;
                    pendingSound = -1;

                    if (battleStep != currentSound) {
                        soundDeadline = System.currentTimeMillis() + battleX;
                        return;
                    }
                }
            }

            // A pending timer of -1 holds the queue with no timeout.
            if (pendingSoundTime == -1L) {
                return;
            }

            if (currentSound == -1) {
                return;
            }

            // A different pending sound must be staged and played before the current request can
            // be served. A pending sound that matches the request is treated as already sent.
            if (pendingSound != -1) {
                if (currentSound != pendingSound) {

                    promotePending();
                    return;
                }

                battleStep = pendingSound;
                pendingSound = -1;
            }

            if (!canStart()) {
                return;
            }

            // The start can go out at once in three cases: the sound was the last one sent, it has
            // no delay, or this is the second pass. It then becomes pending, with a timer of
            // soundRepeat * passengerCount ms. For example, 500 * 2 gives 1000 ms. A negative
            // repeat count gives -1, which means hold.
            if ((currentSound == battleStep) || (soundDelayMs == 0L) || (battleWon)) {
                battleWon = false;

                try {
                    enqueueSound(currentSound, (byte) 3);
                } catch (Exception ex) {
                }

                pendingSound = currentSound;
                battleStep = currentSound;
                currentSound = -1;
                pendingSoundTime = (passengerCount < 0 ? -1L : System.currentTimeMillis() + soundRepeat * passengerCount);
            } else {


                // On the first pass, the start is sent unless a play step already went out on this
                // call. The code then waits one retry delay and sets battleWon, so the next pass
                // completes the move to pending.
                battleStep = currentSound;

                if (sentPlay == false) {

                    enqueueSound(currentSound, (byte) 3);
                    DebugLog.printAtLevel(16, "zzzzzzzzzzzzzzzz");
                }

                soundDeadline = System.currentTimeMillis() + battleX;
                battleWon = true;
            }
        } catch (Exception jex) {
        }
    }

    /**
     * Gives the pending sound priority over the current request, and returns -1 when neither is
     * set.
     */
    private static int currentSoundId() {
        return pendingSound != -1 ? pendingSound : currentSound != -1 ? currentSound : -1;
    }

    /**
     * Always true, so a finished load never blocks advanceSoundQueue.
     */
    private static boolean canAdvance() {
        return true;
    }

    /**
     * Always true, so advanceSoundQueue never stops at this check.
     */
    private static boolean canStart() {
        return true;
    }

    /**
     * Appends the (id, flag) pair and drains the front entry at once. Starting from an empty
     * queue, it ends empty again. Flags 0 to 2 come from startLoad, 3 from a start and 4 from a
     * play. dequeueSound reads only the id.
     */
    private static void enqueueSound(byte soundId, byte flags) throws Exception {
        battleScore++;
        queuedSoundIds[battleScore] = soundId;
        queuedSoundFlags[battleScore] = flags;
        dequeueSound();

        DebugLog.printAtLevel(16, "sdddddddddddddddd");
    }

    /**
     * Reads the named resource into soundData until it ends or the buffer is full, and copies the
     * bytes read into an array of exactly that length. It builds a Sound in format 1, the tone
     * format of com.nokia.mid.sound.Sound. The resource must fit in the buffer it is given. The
     * stream is closed whether or not the Sound is built.
     */
    private static Sound loadSound(MIDlet m, String name, byte[] soundData) throws Exception {
        DebugLog.printAtLevel(5, "jjjjjjjjjjjjjjjjjjjjjjjj");
        DataInputStream in = new DataInputStream(m.getClass().getResourceAsStream(name));
        DebugLog.printAtLevel(5, "hhhhhhhhhhhhhhhhhhhh");
        try {
            int length = 0;
            for (int n; (n = in.read(soundData, length, soundData.length - length)) > 0; length += n) {
            }
            byte[] trimmed = new byte[length];
            System.arraycopy(soundData, 0, trimmed, 0, trimmed.length);
            return new Sound(trimmed, Sound.FORMAT_TONE);
        } finally {
            in.close();
        }
    }

    /**
     * Loads /bg.ott into slot 0 the first time it is asked, whatever soundId is, unless the id is
     * -2. It returns 1 only when that load throws. It returns 0 in every other case, including
     * when nothing is loaded.
     */
    private static int loadBackgroundSound(int soundId, boolean play) {
        DebugLog.printAtLevel(5, "SoundManager_loadOtt");
        if ((play) && (soundId != -2)) {
            DebugLog.printAtLevel(5, "ssssssssssssssssssssss");
            if (soundClips[0] == null) {
                DebugLog.printAtLevel(5, "qqqqqqqqqqqqqqqqqqqqqqqqq");
                String sSoundName = null;

                sSoundName = "/bg.ott";
                try {
                    DebugLog.printAtLevel(5, "sSoundName==" + sSoundName);
                    // The 5000-byte buffer limits how much of the file one load can take.
                    byte[] data = new byte[5000];
                    DebugLog.printAtLevel(5, "111");
                    soundClips[0] = loadSound(EngineMIDlet.instance, sSoundName, data);
                    DebugLog.printAtLevel(5, "playlist[0]==" + soundClips[0]);
                } catch (Exception jex) {
                    DebugLog.printAtLevel(5, "awercccccccccccccccccc==" + jex.getMessage());
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Only slot 0 is ever stopped, whichever sound is active.
     */
    private static void stopSound() {
        if (soundClips[0] != null) {
            soundClips[0].stop();
        }
    }

    /**
     * Ignores its arguments and always plays sound id 0.
     */
    private static void playSoundAt(byte soundDataByIndex, boolean play, int repeat) {
        playSound(defaultSoundId(), play);
    }

    private static byte defaultSoundId() {
        return 0x00;
    }

    /**
     * Loads on demand and plays once. It first stops slot 0 when switching to a different sound,
     * or while soundOn is set. The on-demand load fills only slot 0, so any other id needs its
     * clip already in soundClips.
     */
    private static void playSound(byte soundId, boolean play) {
        if ((play) && (soundId != -2)) {
            if (soundClips[soundId] == null) {

                DebugLog.printAtLevel(5, "fffffffffffff");

                loadBackgroundSound(soundId, play);
            }
            if ((activeSound != soundId) || (soundOn)) {

                DebugLog.printAtLevel(16, "aaaaaaaaaaaa");
                stopSound();
            }

            DebugLog.printAtLevel(5, "144343434343434");
            soundClips[soundId].play(1);
            activeSound = soundId;
        }
    }

    /**
     * Removes the front entry by shifting the rest one slot left. Only id 1 causes playback: it
     * loads and plays slot 0. For example, ids [1, 2] with battleScore 1 play slot 0 and leave [2]
     * with battleScore 0. Callers call this only when the queue holds at least one entry.
     */
    private static void dequeueSound() throws Exception {

        byte soundId = queuedSoundIds[0];

        DebugLog.printAtLevel(5, "aaaawwwwwwwwwrrrrrrrrrrrrrrrrrrrrrrrrrr==" + soundId);
        if (soundId == 1) {

            DebugLog.printAtLevel(16, "--------------------");
            loadBackgroundSound(soundId, true);

            playSoundAt(soundId, true, 1);
        }

        // Clearing slot 0 first matters only when it is the sole entry. Otherwise the shift below
        // overwrites it.
        queuedSoundIds[0] = -1;
        queuedSoundFlags[0] = -1;
        for (int i = 1; i <= battleScore; i++) {
            queuedSoundIds[(i - 1)] = queuedSoundIds[i];
            queuedSoundFlags[(i - 1)] = queuedSoundFlags[i];
        }
        battleScore -= 1;
    }

    /**
     * Runs once at start-up. It needs currentScreen and midlet to be set first, because the canvas size
     * and the application properties are read from them.
     */
    private static void initGame() {
        canvasWidth = currentScreen.width;
        screenHeight = currentScreen.height;
        // The centre must be known before initLayout, which centres the board on it.
        centerX = (short) (canvasWidth / 2);
        centerY = (short) (screenHeight / 2);

        zoneTop = 0;
        zoneBottom = 0;
        zoneRight = 0;
        zoneLeft = 0;
        firstRun2 = true;
        backBuffer = null;
        random = new Random();
        initRandomTable();
        labelTexts = new String[10];
        initLayout();
        initStore();
        initState();
        shuffleRandomTable();

        // The property stores load after layout and state setup. initQueue comes later, so sound
        // tables exist only after this point.
        loadDataStores();
        setupParticles(20, 50);
        loadLayoutData();
        initTileCache((byte) cellSize, (byte) 35, 91, (byte) 1);
        configureView(13);
        initQueue((byte) 1, 500, 500, 8);
        framePeriodMs = 50;

        readQuickLaunchProperties();

        // Sized from initStore's counts: 3 entries and 4 menu slots. There are 3 difficulties,
        // each with 3 ranks of (score, elapsed).
        orderList = new int[menuCount];
        slotRecordIds = new byte[entryTotal];
        entryValid = new boolean[entryTotal];
        difficultyModes = new byte[entryTotal];
        entryScores = new int[entryTotal];
        entryCounts = new byte[entryTotal];
        difficultyTables = new int[3][3][2];
    }

    // Reads the MIDlet properties MIDlet-QuickLaunch and MIDlet-EnglishOnly.
    private static void readQuickLaunchProperties() {
        // A missing or non-numeric property makes parseInt throw. The catch then leaves quickLaunch
        // as it was.
        try {
            quickLaunch = Integer.parseInt(midlet.getAppProperty("MIDlet-QuickLaunch"));
        } catch (Exception e) {
        }
        try {
            // Only the exact value 1 turns on englishOnly. Anything else leaves it false, or
            // unchanged if parsing fails.
            englishOnly = Integer.parseInt(midlet.getAppProperty("MIDlet-EnglishOnly")) == 1;
        } catch (Exception e) {
        }
    }

    /**
     * Returns flags and counters to their start values. labelCount of -1 marks "not chosen yet",
     * which action 7 tests.
     */
    private static void initState() {
        resetState2();


        currentScreen2 = 0;
        soundOn = true;
        continuing = true;
        hintsOn = true;

        labelCount = -1;
        saveSlot = 0;
        shakeX = 0;
        shakeY = 0;
        messageTopLine = 0;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * On each tick, a waiting sound is promoted and the dialog timer is paused. Modes 5 and 9 are
     * switched to mode 4. It always returns true.
     */
    private static boolean processTick() {
        promotePending();
        DialogScreen.pauseTimer();
        if (currentMode == 5 || currentMode == 9) {
            enterMode2(4);
        }
        return true;
    }

    /**
     * Computes a score in which lower is better, and inserts it into the top three for the current
     * difficulty. For example, difficulty 2 with 100 seconds left and elapsed 5 gives 2400 - 100 +
     * (7 - 5) * 180 = 2660. difficulty must be 1 to 3, because di indexes difficultyTables.
     */
    public static void computeScore() {
        int cnt = DialogScreen.elapsed;
        int di = (difficulty - 1);
        int sc = 0;
        switch (difficulty) {
            case 1:
                sc = 3000;
                break;
            case 2:
                sc = 2400;
                break;
            case 3:
                sc = 1800;
                break;
        }

        int single = 0;
        switch (difficulty) {
            case 1:
                single = 6;
                break;
            case 2:
                single = 7;
                break;
            case 3:
                single = 8;
                break;
        }

        new StringBuffer().append(" x ").append(formatTime(180));

        int score = (sc - DialogScreen.getSecondsRemaining() + (single - DialogScreen.elapsed) * 180);

        // insert into the sorted top-three table of this difficulty
        for (int j = 0; j < 3; j++) {
            // A rank is taken when the new score is lower, or when the slot holds 0. A stored
            // score of 0 therefore always counts as empty.
            if (score < difficultyTables[di][j][0] || difficultyTables[di][j][0] == 0) {
                // Shifts the lower ranks down one place and drops the old third. Settings are
                // saved once, and only when a rank is taken.
                for (int sd = 2; sd > j; sd--) {
                    difficultyTables[di][sd][0] = difficultyTables[di][sd - 1][0];
                    difficultyTables[di][sd][1] = difficultyTables[di][sd - 1][1];
                }
                difficultyTables[di][j][0] = score;
                difficultyTables[di][j][1] = cnt;
                saveSettings();
                break;
            }
        }
    }

    /**
     * Runs one numbered action. It returns false after handing control to requestMode, or while a
     * wait condition is unmet. Otherwise it returns true, including for ids with no case.
     */
    private static boolean runAction(short actionId) {
        switch (actionId) {
            case 0:
                deadline = (System.currentTimeMillis() + GameCanvas.defaultDelay);
                break;

            case 1:
                loadImage(maxHealth);
                break;

            case 2:
                if (quickLaunch == 1) {
                    requestMode(48);
                    return false;
                }

                break;

            case 3:
                // currentTime is a field that this method never updates, so the wait ends only
                // once other code advances it past the deadline set by action 0 or 15.
                if (currentTime >= deadline) {
                    return true;
                }
                return false;

            case 4:
                quitGame();
                break;

            case 6:
                markDirty();
                break;

            case 7:
                // Reloads settings and returns the menu flags to their start values. englishOnly
                // forces labelCount to 0, which skips the -1 branch. The sound queue is then
                // stepped once.
                if (isReady()) {
                    loadSettings();
                    continuing = true;
                    soundOn = true;
                    if (englishOnly) {
                        labelCount = 0;
                    }
                    if (labelCount == -1) {

                        labelCount = 0;

                        enterMode2(34);
                    } else {
                        setTextMode(labelCount);
                        enterMode2(2);
                    }
                }
                advanceSoundQueue();
                break;

            case 8:
                // maxHealth serves as the element id for the default sound's properties. Playback
                // is requested only when it is 27 or 28.
                requestDefaultSound((byte) maxHealth, maxHealth == 28 | maxHealth == 27);
                break;

            case 9:
                continuing = true;
                break;

            case 10:
                soundOn = true;
                break;

            case 11:
                saveSettings();
                break;

            case 12:
                saveIfNeeded();
                break;

            case 13:
                continuing = false;
                break;

            case 14:
                soundOn = false;
                break;

            case 15:
                deadline = (System.currentTimeMillis() + GameCanvas.defaultDelay);
                break;

            case 16:
                // A step of 0 is replaced by -1, so pendingX always moves. The result is pendingX
                // as a percentage of screenHeight2. For example, pendingX 104 of 208 gives 50, and
                // the wait ends once that falls to pendingZ or below.
                if (pendingY == 0) {
                    pendingY = -1;
                }

                pendingX += pendingY;
                int v = pendingX * 100 / screenHeight2;
                if (v <= pendingZ) {
                    return true;
                }
                return false;

            case 17:
                wasInterrupted = false;
                break;

            case 18:
                wasInterrupted = true;
                break;

            case 19:
                resetLoadProgress();
                break;

            case 20:
                // Before initGame allocates entryValid, this action does nothing.
                if (entryValid == null) {
                    break;
                }

                if ((entryValid[0]) || (entryValid[1]) || (entryValid[2])) {
                    requestMode(6);
                    return false;
                }

                break;

            case 21:
                resetPlayback();
                break;

            case 22:
                try {
                    seekResource(2048);
                } catch (Exception e) {
                }
                break;

            case 23:
                // saveSlot must be 1 to 3 here and in action 41. The value 0 set by initState
                // would index -1.
                return entryValid[(saveSlot - 1)];

            case 24:
                if (!englishOnly) {
                    setSubEntry(menuItemCount++, 96, 28);
                }

                break;

            case 25:
                if (soundOn) {
                    highlightedOption = 0;
                } else {
                    highlightedOption = 1;
                }
                break;

            case 26:
                if (hintsOn) {
                    highlightedOption = 0;
                } else {
                    highlightedOption = 1;
                }
                break;

            case 27:
                hintsOn = true;
                break;

            case 28:
                hintsOn = false;
                break;

            case 29:
                resetSaveData();
                break;

            case 30:
                prepareScrollingText(fieldRow, bonusScore);
                break;

            case 31:
                offsetY += scrollPos;
                break;

            case 32:
                DialogScreen.resumeTimer();
                break;

            case 33:
                DebugLog.printAtLevel(10, "AAAAAAAAAAAAAA");
                loadStringRange(0, 181);
                enterMode2(2);
                break;

            case 34:
                setTextMode((byte) highlightedOption);
                break;

            case 36:
                // Once autoSave is done, load progress and the gauge are reset and control passes
                // to mode 4. Otherwise the level is loaded.
                if (wasInterrupted) {
                    resetLoadProgress();

                    gaugeValue = 0;
                    requestMode(4);
                    return false;
                }
                loadLevel2();
                break;

            case 37:
                // The wait ends when the gauge passes 100, which also resets it to 0 for the next
                // use.
                if (gaugeValue > 100) {
                    gaugeValue = 0;
                    return true;
                }
                return false;

            case 38:
                DialogScreen.enabled = true;
                break;

            case 39:
                DialogScreen.resumeTimer();
                break;

            case 40:
                DialogScreen.updateState();
                break;

            case 41:
                if (entryValid[(saveSlot - 1)]) {
                    requestMode(44);
                    return false;
                }

                break;

            case 42:
                saveGameToSlot();
                break;

            case 43:
                readQuickLaunchProperties();
                break;

            case 44:
                setTextMode((byte) 0);
                break;

            default:
                break;
        }

        return true;
    }

    /*
     * Saves and restores game progress in a record store, draws the paged message box, and keeps the
     * viewport's scroll offsets within the map. Game saves and the settings record are written and
     * read as fixed-order DataOutput/DataInput streams, so each loader must consume fields in exactly
     * the order its writer produced them. Record 1 holds flags, a per-slot table and score tables;
     * each save slot has its own record, whose id is kept in slotRecordIds. Level loading is split into
     * steps keyed by gaugeValue, and each call advances it by 5. All state is static and shared with
     * DialogScreen.
     */


    /**
     * Every field and method is static, so these values act as globals shared by the save, load,
     * drawing and scrolling code below.
     */

    public static short[] shortTable;
    public static int frameIndex;
    public static int layoutValue;
    public static int[] intTable;
    private static short[][] shortGrid;
    private static Object[] objectTable;
    public static int auxValue;
    public static int auxOffset;
    public static int auxIndex;
    public static boolean continuing;
    public static boolean inMenu;
    public static int effectLimit;

    // Restores a saved game from the given record.
    private static void loadSaveSlot(int slot) {
        new StringBuffer().append("getSaveData( ").append(slot).append(" )").toString();
        byte[] data;
        // A null read leaves every game field as it was, so the caller keeps whatever level state
        // it already had.
        if ((data = readRecordStore(slot)) == null) {
            return;
        }
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(byteIn);
        try {
            // Reads must follow the write order in saveGameToSlot field for field; a single
            // skipped or extra read shifts every later value.
            DialogScreen.elapsed = dataIn.readInt();
            difficulty = (byte) dataIn.readInt();
            DialogScreen.companion.centerX = dataIn.readInt();
            DialogScreen.companion.bottom = dataIn.readInt();
            DialogScreen.companion.shownHealth = dataIn.readInt();
            // Kept until the end, because the parent is looked up among items, which are only
            // restored further down.
            int parentAnchor = dataIn.readInt();
            // The level is loaded for the zone holding the saved centerX/bottom before the
            // companion's top-left position is derived by subtracting zoneLeft and zoneTop.
            DialogScreen.loadLevel(DialogScreen.getLevelFile(),
                    DialogScreen.findZoneAt(DialogScreen.companion.centerX, DialogScreen.companion.bottom));
            DialogScreen.companion.posX = DialogScreen.companion.centerX - zoneLeft;
            DialogScreen.companion.posY = DialogScreen.companion.bottom - zoneTop;
            DialogScreen.player2 = DialogScreen.companion;
            DialogScreen.findZoneAt(DialogScreen.companion.centerX, DialogScreen.companion.bottom);
            DialogScreen.excludeB.shownHealth = 100;
            // These four ints mirror bossLevel, getTimeLimit(), getSecondsLeft() and waterLevel as
            // saved; both bounds take the saved waterLevel.
            DialogScreen.bossLevel = dataIn.readInt() == 1;
            int timerA = dataIn.readInt();
            int timerB = dataIn.readInt();
            DialogScreen.waterTarget = DialogScreen.waterLevel = dataIn.readInt();
            DialogScreen.startTimer(timerA, timerB);
            DialogScreen.activeCount = 0;
            // Always exactly eight enemy records of two ints and two bytes each; posX and posY
            // both -1 mark an empty slot, which gets kind2 -1 and is not counted.
            for (int i = 0; i < 8; i++) {
                int posX = dataIn.readInt();
                int posY = dataIn.readInt();
                byte kindByte = dataIn.readByte();
                byte carryByte = dataIn.readByte();
                DialogScreen actor;
                (actor = DialogScreen.enemies[i]).posX = posX;
                actor.posY = posY;
                if (posX == -1 && posY == -1) {
                    actor.kind2 = -1;
                } else {
                    // An occupied slot is reset and spawned first, and only then given its saved
                    // kind2, zero offsets and state -1, so that spawnSprite does not see the
                    // restored kind.
                    actor.resetState();
                    DialogScreen.initActorPosition(actor);
                    actor.kind2 = kindByte;
                    actor.offsetX = 0;
                    actor.offsetY = 0;
                    actor.state = -1;
                    actor.kind = 1;
                    DialogScreen.activeCount++;
                }
                actor.carryType = carryByte;
            }
            short zoneCount = dataIn.readShort();
            // The outer zone array is reused when its length already matches, but every inner
            // block is always reallocated to the saved size.
            if (DialogScreen.mapData == null || DialogScreen.mapData.length != zoneCount) {
                DialogScreen.mapData = new byte[zoneCount][][];
            }
            for (int i = 0; i < zoneCount; i++) {
                short subCount = dataIn.readShort();
                DialogScreen.mapData[i] = new byte[subCount][];
                for (int j = 0; j < subCount; j++) {
                    short blockLen = dataIn.readShort();
                    DialogScreen.mapData[i][j] = new byte[blockLen];
                    dataIn.read(DialogScreen.mapData[i][j]);
                }
            }
            // Only the zone holding player2 is expanded into actorPool; for kind2 22 with state 1,
            // the actor is moved to -1 coordinates, given sprite 280 and state 2.
            int mapIndex = DialogScreen.findZoneIndex(DialogScreen.player2);
            for (int i = 0; i < DialogScreen.mapData[mapIndex].length; i++) {
                DialogScreen.deserializeActor(DialogScreen.actorPool[i], DialogScreen.mapData[mapIndex][i]);
                if (DialogScreen.actorPool[i].kind2 == 22 && DialogScreen.actorPool[i].state == 1) {
                    DialogScreen.actorPool[i].posX = -1;
                    DialogScreen.actorPool[i].posY = -1;
                    DialogScreen.actorPool[i].centerX = -1;
                    DialogScreen.actorPool[i].bottom = -1;
                    DialogScreen.actorPool[i].spriteId = 280;
                    DialogScreen.actorPool[i].state = 2;
                }
            }
            short itemCount = dataIn.readShort();
            // Each blob goes into the first items slot whose kind2 is -1; when none is free, the
            // blob has been read but is not used.
            for (int i = 0; i < itemCount; i++) {
                short entryLen;
                byte[] blob = new byte[entryLen = dataIn.readShort()];
                dataIn.read(blob);
                for (int j = 0; j < DialogScreen.items.length; j++) {
                    DialogScreen actor2;
                    if ((actor2 = DialogScreen.items[j]).kind2 == -1) {
                        DialogScreen.deserializeActor(actor2, blob);
                        break;
                    }
                }
            }
            for (int i = 0; i < DialogScreen.lanes.length; i++) {
                DialogScreen.lanes[i] = dataIn.readShort();
            }
            for (int i = 0; i < DialogScreen.triggered.length; i++) {
                DialogScreen.triggered[i] = dataIn.readByte() == 1;
            }
            short nameLen = dataIn.readShort();
            // The array is replaced only on a length mismatch; the read then fills it from the
            // stream.
            if (DialogScreen.areaVisited.length != nameLen) {
                DialogScreen.areaVisited = new byte[nameLen];
            }
            dataIn.read(DialogScreen.areaVisited);
            // -2 marks a companion with no parent actor
            if (parentAnchor != -2) {
                // The parent is the item whose anchor equals the saved one; kind2 14, 15, 16 and
                // 17 give actions 1, 4, 2 and 3, and any other kind leaves currentAction as it
                // was.
                for (int i = 0; i < DialogScreen.items.length; i++) {
                    if (parentAnchor == DialogScreen.items[i].anchor) {
                        DialogScreen.companion.parent = DialogScreen.items[i];
                        switch (DialogScreen.companion.parent.kind2) {
                            case 14:
                                DialogScreen.companion.currentAction = 1;
                                break;
                            case 15:
                                DialogScreen.companion.currentAction = 4;
                                break;
                            case 16:
                                DialogScreen.companion.currentAction = 2;
                                break;
                            case 17:
                                DialogScreen.companion.currentAction = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                }
            }
            DialogScreen.inMenu = false;
        } catch (Exception e) {}
        try {
            dataIn.close();
            byteIn.close();
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Writes the game state in the order loadSaveSlot reads it, stores it in this slot's record,
     * and then refreshes the slot table in record 1.
     */
    private static void saveGameToSlot() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeInt(DialogScreen.elapsed);
            dataOut.writeInt(difficulty);
            dataOut.writeInt(DialogScreen.companion.centerX);
            dataOut.writeInt(DialogScreen.companion.bottom);
            dataOut.writeInt(DialogScreen.companion.shownHealth);
            // -2 stands for no parent, which is the value loadSaveSlot tests for.
            dataOut.writeInt(DialogScreen.companion.parent != null ? DialogScreen.companion.parent.anchor : -2);
            dataOut.writeInt(DialogScreen.bossLevel ? 1 : 0);
            dataOut.writeInt(DialogScreen.getTimeLimit());
            dataOut.writeInt(DialogScreen.getSecondsRemaining());
            dataOut.writeInt(DialogScreen.waterLevel);
            // Empty enemy slots write -1 in all four fields; occupied ones store centerX and
            // bottom divided by cellSize, so centerX 96 with cellSize 16 is written as 6.
            int[] xs = new int[8];
            int[] ys = new int[8];
            byte[] kinds = new byte[8];
            byte[] carries = new byte[8];
            for (int i = 0; i < DialogScreen.enemies.length; i++) {
                if (DialogScreen.enemies[i].kind2 == -1) {
                    xs[i] = -1;
                    ys[i] = -1;
                    kinds[i] = -1;
                    carries[i] = -1;
                } else {
                    xs[i] = DialogScreen.enemies[i].centerX / cellSize;
                    ys[i] = DialogScreen.enemies[i].bottom / cellSize;
                    kinds[i] = DialogScreen.enemies[i].kind2;
                    carries[i] = DialogScreen.enemies[i].carryType;
                }
            }
            for (int i = 0; i < 8; i++) {
                dataOut.writeInt(xs[i]);
                dataOut.writeInt(ys[i]);
                dataOut.writeByte(kinds[i]);
                dataOut.writeByte(carries[i]);
            }
            // Every level of the map data is prefixed with its length as a short, so that the
            // reader can size its arrays before filling them.
            dataOut.writeShort(DialogScreen.mapData.length);
            for (int i = 0; i < DialogScreen.mapData.length; i++) {
                dataOut.writeShort(DialogScreen.mapData[i].length);
                for (int j = 0; j < DialogScreen.mapData[i].length; j++) {
                    dataOut.writeShort(DialogScreen.mapData[i][j].length);
                    dataOut.write(DialogScreen.mapData[i][j]);
                }
            }
            // Active items are counted first because the reader needs the count before the blobs.
            short activeItems = 0;
            for (int i = 0; i < DialogScreen.items.length; i++) {
                if (DialogScreen.items[i].kind2 != -1) {
                    activeItems++;
                }
            }
            dataOut.writeShort(activeItems);
            for (int i = 0; i < DialogScreen.items.length; i++) {
                if (DialogScreen.items[i].kind2 != -1) {
                    byte[] serialized = DialogScreen.serializeActor(DialogScreen.items[i]);
                    dataOut.writeShort(serialized.length);
                    dataOut.write(serialized);
                }
            }
            for (int i = 0; i < DialogScreen.lanes.length; i++) {
                dataOut.writeShort(DialogScreen.lanes[i]);
            }
            for (int i = 0; i < DialogScreen.triggered.length; i++) {
                dataOut.writeByte(DialogScreen.triggered[i] ? 1 : 0);
            }
            dataOut.writeShort(DialogScreen.areaVisited.length);
            dataOut.write(DialogScreen.areaVisited);
        } catch (Exception e) {}
        // The slot's existing record id is passed in and the id that comes back is stored, so a
        // slot that had -1 receives its new record id here.
        slotRecordIds[saveSlot - 1] = (byte) writeRecordStore(slotRecordIds[saveSlot - 1], byteOut.toByteArray(), recordStoreName);
        try {
            dataOut.close();
            byteOut.close();
        } catch (Exception e) {}
        System.gc();
        // The slot table is updated only after the record write and is persisted at once through
        // saveSettings, so record 1 stays in step with the save.
        entryValid[saveSlot - 1] = true;
        difficultyModes[saveSlot - 1] = (byte) difficulty;
        entryScores[saveSlot - 1] = DialogScreen.getSecondsRemaining();
        entryCounts[saveSlot - 1] = (byte) DialogScreen.elapsed;
        saveSettings();
    }

    // Saves the game into its slot when a game has a slot.
    private static void saveIfNeeded() {
        if (saveSlot > 0) {
            saveGameToSlot();
        }
    }

    /**
     * Returns the record with the given id from the named store, or null when it is absent.
     */
    private static byte[] readRecordStore(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            try {
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the record with the given id, or adds a new one when there is none; returns the id
     * the data was written under.
     */
    private static int writeRecordStore(int id, byte[] data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (id > 0 && id < store.getNextRecordID()) {
                    store.setRecord(id, data, 0, data.length);
                } else {
                    id = store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            ErrorLog.reportError((byte) 3, "unable to write record " + id + ": " + e);
        }
        return id;
    }

    // Settings and the slot table live in record 1.
    private static void saveSettings() {
        // Layout: two booleans, labelCount, the raw slotRecordIds bytes, then entryTotal entries of
        // boolean, byte, int, byte, then nine int pairs. loadSettings reads the same sequence.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeBoolean(soundOn);
            dataOut.writeBoolean(hintsOn);
            dataOut.writeByte(labelCount);
            dataOut.write(slotRecordIds);
            for (int i = 0; i < entryTotal; i++) {
                dataOut.writeBoolean(entryValid[i]);
                dataOut.writeByte(difficultyModes[i]);
                dataOut.writeInt(entryScores[i]);
                dataOut.writeByte(entryCounts[i]);
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    dataOut.writeInt(difficultyTables[i][j][0]);
                    dataOut.writeInt(difficultyTables[i][j][1]);
                }
            }
        } catch (Exception e) {}
        writeRecordStore(1, byteOut.toByteArray(), recordStoreName);
        try {
            dataOut.close();
            byteOut.close();
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Fills the flags, slot table and score tables from record 1, or on first run sets defaults
     * and writes them straight back.
     */
    private static void loadSettings() {
        byte[] data;
        // With no record 1, every slot is marked empty and each table pair is set to 5999 and 0;
        // saving immediately means the next start finds the record.
        if ((data = readRecordStore(1)) == null) {
            soundOn = true;
            hintsOn = true;
            labelCount = -1;
            for (int i = 0; i < entryTotal; i++) {
                slotRecordIds[i] = -1;
                entryValid[i] = false;
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    difficultyTables[i][j][0] = 5999;
                    difficultyTables[i][j][1] = 0;
                }
            }
            saveSettings();
            return;
        }
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(byteIn);
        try {
            soundOn = dataIn.readBoolean();
            hintsOn = dataIn.readBoolean();
            labelCount = dataIn.readByte();
            // This fills the whole array, so its length must equal the length written by
            // saveSettings.
            dataIn.read(slotRecordIds);
            for (int i = 0; i < entryTotal; i++) {
                entryValid[i] = dataIn.readBoolean();
                difficultyModes[i] = dataIn.readByte();
                entryScores[i] = dataIn.readInt();
                entryCounts[i] = dataIn.readByte();
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    difficultyTables[i][j][0] = dataIn.readInt();
                    difficultyTables[i][j][1] = dataIn.readInt();
                }
            }
        } catch (Exception e) {}
        try {
            dataIn.close();
            byteIn.close();
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Clears the slot table, zeroes both values of every table pair (unlike the 5999 used on first
     * run), deletes the whole record store, and recreates record 1 from the cleared state.
     */
    private static void resetSaveData() {
        try {
            for (int i = 0; i < entryTotal; i++) {
                slotRecordIds[i] = -1;
                entryValid[i] = false;
                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        difficultyTables[j][k][0] = 0;
                        difficultyTables[j][k][1] = 0;
                    }
                }
            }
            // Deleting the store also removes every slot record, which is why slotRecordIds is reset
            // to -1 beforehand.
            RecordStore.deleteRecordStore(recordStoreName);
            System.gc();
            saveSettings();
            return;
        } catch (Exception e) {
            // Any failure, including one from the delete, is reported with code 3; fields already
            // cleared stay cleared.
            ErrorLog.reportError((byte) 3,
                    new StringBuffer().append("unable to reset save data: ").append(e.toString()).toString());
            return;
        }
    }

    /**
     * With hasIcon, the first character of currentMessage selects an icon. A match draws that icon
     * at (x, y + 2), clears flags and shifts the text 25 pixels right; a character with no match
     * draws no icon and leaves the position unchanged.
     */
    public static void drawMessageBox(int x, int y, int flags, boolean hasIcon, int lineCount) {
        String message = currentMessage;
        if (hasIcon) {
            int iconId = -1;
            switch (currentMessage.charAt(0)) {
                case 67:
                    iconId = 294;
                    break;
                case 68:
                    iconId = 296;
                    break;
                case 74:
                    iconId = 364;
                    break;
                case 77:
                    iconId = 365;
                    break;
                case 78:
                    iconId = 366;
                    break;
                case 82:
                    iconId = 367;
                    break;
                case 88:
                    iconId = 363;
                    break;
            }
            if (iconId != -1) {
                drawAnimation(iconId, 0, (short) x, (short) (y + 2), false, -1);
                flags = 0;
                x += 25;
            }
        }
        new StringBuffer().append("gMessage: ").append(message).append(" xOffset: ").append(x)
                .append(" currentMessageLine: ").append(messageTopLine).append(" yOffset: ").append(y).toString();
        DebugLog.debug(new StringBuffer().append("gMessage: ").append(message).append(" xOffset: ").append(x)
                .append(" lineCount: ").append(lineCount).append(" yOffset: ").append(y).append("TEXT_SPACING_Y=")
                .append(textLineHeight).toString());
        int drawn;
        // Text starts at line messageTopLine within a window lineCount * textLineHeight high; a result of 0
        // resets messageTopLine to 0 and clears DialogScreen.enabled.
        if ((drawn = drawText(message, 0, messageTopLine, x, y, lineCount * textLineHeight, textLineHeight, flags, y)) == 0) {
            messageTopLine = 0;
            DialogScreen.enabled = false;
            return;
        }
        // More lines follow: draw the "continue" arrow
        if (messageTopLine + lineCount < messageLineCount) {
            int arrowX = x + wrapWidth - arrowWidth;
            int arrowY = y + lineCount * textLineHeight;
            screenGraphics.setColor(13027014);
            screenGraphics.drawLine(arrowX, arrowY, arrowX + arrowWidth, arrowY);
            screenGraphics.drawLine(arrowX, arrowY, arrowX + arrowWidth / 2, arrowY + arrowHeight);
            screenGraphics.drawLine(arrowX + arrowWidth, arrowY, arrowX + arrowWidth / 2, arrowY + arrowHeight);
        }
    }

    /**
     * Returns offset reduced by 25 for the seven icon codes used in drawMessageBox and for the
     * seven codes 32 above them, matching the 25-pixel icon shift; any other key returns offset
     * unchanged.
     */
    public static int offsetForKey(char key, int offset) {
        switch (key) {
            case 67:
            case 68:
            case 74:
            case 77:
            case 78:
            case 82:
            case 88:
            case 99:
            case 100:
            case 106:
            case 109:
            case 110:
            case 114:
            case 120:
                offset -= 25;
                break;
        }
        return offset;
    }

    /**
     * The low three bits give a slot from 1 to 7, mapped to id 16 + slot. A slot of 0, or an id
     * already active, changes nothing and returns false. Otherwise the id moves to the front and
     * earlier entries shift back by one. Example: {17, 18, 19} with value 3 gives id 19 and
     * becomes {19, 17, 18}, returning false with lastRemovedId 0. If the id was not in the list,
     * the last entry falls off, lastRemovedId holds it and the method returns true.
     */
    public static boolean rotateOrderList(int value) {
        byte slot;
        if ((slot = (byte) (value >> 0 & 7)) == 0) {
            return false;
        }
        byte newActive = (byte) (17 + (slot - 1));
        if (DialogScreen.activeSlot != newActive) {
            DialogScreen.activeSlot = newActive;
            int carry = orderList[0];
            orderList[0] = newActive;
            for (int j = 1; j < orderList.length; j++) {
                if (orderList[j] == newActive) {
                    orderList[j] = carry;
                    lastRemovedId = 0;
                    return false;
                }
                int temp = orderList[j];
                orderList[j] = carry;
                carry = temp;
                lastRemovedId = temp;
            }
            return true;
        }
        return false;
    }

    /**
     * Modes 2 and 4 resize the view height, and modes 3 and 4 resize its width, to 11 cells
     * centred on the screen. The old rectangle is painted black first. computeBounds runs at most
     * once per call.
     */
    public static void setScrollTarget(int x, int y, int mode) {
        int resized = 0;
        if ((mode == 2 || mode == 4) && playHeight != 11 * cellSize) {
            computeBounds();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(playLeft, playTop, playWidth, playHeight);
            int half = screenHeight2 / 2;
            playHeight = (short) (11 * cellSize);
            playTop = (short) (half - playHeight / 2);
            playBottom = (short) (playTop + playHeight);
            resized = 1;
        }
        if ((mode == 3 || mode == 4) && playWidth != 11 * cellSize) {
            if (resized == 0) {
                computeBounds();
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(playLeft, playTop, playWidth, playHeight);
            int half = screenWidth / 2;
            playWidth = (short) (11 * cellSize);
            playLeft = (short) (half - playWidth / 2);
            playRight = (short) (playLeft + playWidth);
            resized = 1;
        }
        // Any resize forces a full repopulate; modes 2 to 4 without a resize only update the
        // offsets.
        if (resized != 0) {
            mode = 1;
        }
        int cx = playLeft + playWidth / 2;
        int cy = playTop + playHeight / 2;
        // Offsets centre the view on (x, y) and are clamped to the map. With cellSize 16,
        // playWidth 176 and zoneCols 40, effectIndex ranges from 0 to 464; x 100 with
        // playLeft 0 gives 100 - 88 = 12.
        effectIndex = x - cx;
        effectLimit = y - cy;
        if (effectIndex < 0) {
            effectIndex = 0;
        } else if (effectIndex > DialogScreen.zoneCols * cellSize - playWidth) {
            effectIndex = DialogScreen.zoneCols * cellSize - playWidth;
        }
        if (effectLimit < 0) {
            effectLimit = 0;
        } else if (effectLimit > DialogScreen.zoneRows * cellSize - playHeight) {
            effectLimit = DialogScreen.zoneRows * cellSize - playHeight;
        }
        switch (mode) {
            case 0:
                // Both buffer calls take the vertical offset first and the horizontal one second.
                scrollBuffer(effectLimit, effectIndex);
                return;
            case 1:
                repopulateBuffer(effectLimit, effectIndex);
                break;
        }
    }

    /**
     * keyConsumed is set before loadActors runs, and exitRequested is set after it.
     */
    public static void triggerCutscene2(byte id) {
        new StringBuffer().append("triggerCutscene( ").append(id).append(" )").toString();
        keyConsumed = true;
        loadActors(id);
        DialogScreen.exitRequested = true;
    }

    public static void clearPendingTrigger() {
        // gridHeight is set to -1 before updateActors runs, and that call's result becomes the
        // exit request.
        gridHeight = -1;
        DialogScreen.exitRequested = updateActors();
    }

    public static void startLevelTransition(byte id) {
        // Runs only when hintsOn is set, or when property 11 of id is 163. Loading difficulty
        // 3 clears hintsOn, which leaves only the 163 case. The 163 case sets kind 22 actors
        // to state 1, saves the room and enters mode 41; every other case enters mode 40.
        frameIndex = readProperty(11, id);
        if (hintsOn || frameIndex == 163) {
            DialogScreen.pauseTimer();
            keyConsumed = true;
            currentMessage = getString(frameIndex);
            if (frameIndex == 163) {
                for (int i = 0; i < DialogScreen.actorPool.length; i++) {
                    if (DialogScreen.actorPool[i].kind2 != -1 && DialogScreen.actorPool[i].kind == 22) {
                        DialogScreen.actorPool[i].state = 1;
                    }
                }
                DialogScreen.saveRoom(DialogScreen.actorPool, DialogScreen.levelIndex);
                enterMode2(41);
                return;
            }
            enterMode2(40);
        }
    }

    public static void showTitleScreen() {
        frameIndex = 170;
        currentMessage = getString(frameIndex);
        enterMode2(5);
    }

    /**
     * Sizes the buffer in whole cells, so 176 by 176 pixels at cellSize 16 gives 11 by 11; it
     * always returns false.
     */
    private static boolean centerPanel() {
        initBuffer(playWidth / cellSize, playHeight / cellSize);
        return false;
    }

    // Runs one loading step per call; gaugeValue is the progress in percent.
    private static boolean loadLevel2() {
        // A gaugeValue with no case, such as 20 or 30, only advances by 5. Starting from the 0 set
        // by resetLoadProgress, the twenty-first call runs case 100 and leaves 105.
        new StringBuffer().append("loadLevel(").append(gaugeValue).append("%) ").toString();
        try {
            switch (gaugeValue) {
                case 5:
                    DialogScreen.initLevel(cellSize);
                    DialogScreen.resetOffsets();
                    DialogScreen.initForceBuffer();
                    DialogScreen.spawnedEnemies = 0;
                    DialogScreen.clearSprites();
                    DialogScreen.clearSeenFlags();
                    DialogScreen.bossLevel = false;
                    DialogScreen.altActive = false;
                    DialogScreen.directional = false;
                    initStateHeaderSize();
                    ensureFlagTable();
                    DialogScreen.resetArrays();
                    for (int i = 0; i < DialogScreen.triggered.length; i++) {
                        DialogScreen.triggered[i] = false;
                    }
                    loadAnimationData();
                    initStates();
                    initFlagTable();
                    break;
                case 10:
                    loadImage(14);
                    loadImage(34);
                    // orderList is seeded with 17 to 20 as far as its length allows, and each
                    // entry loads a matching image pair: 17 with 21, 18 with 22, and so on.
                    orderList[0] = 17;
                    loadImage(17);
                    loadImage(21);
                    if (orderList.length >= 2) {
                        orderList[1] = 18;
                        loadImage(18);
                        loadImage(22);
                    }
                    if (orderList.length >= 3) {
                        orderList[2] = 19;
                        loadImage(19);
                        loadImage(23);
                    }
                    if (orderList.length >= 4) {
                        orderList[3] = 20;
                        loadImage(20);
                        loadImage(24);
                    }
                    break;
                case 15:
                    for (int i = 0; i <= 13; i++) {
                        loadImage(i);
                    }
                    loadImage(16);
                    DialogScreen.resetLevel(difficulty);
                    break;
                case 25:
                    if (!inMenu && !continuing) {
                    }
                    break;
                case 35:
                    loadImage(15);
                    int duration = 0;
                    // The time limit is 3000, 2400 or 1800 for difficulty 1, 2 or 3, and 0 for any
                    // other value.
                    switch (difficulty) {
                        case 1:
                            duration = 3000;
                            break;
                        case 2:
                            duration = 2400;
                            break;
                        case 3:
                            hintsOn = false;
                            duration = 1800;
                            break;
                    }
                    DialogScreen.setTimeLimit(duration);
                    break;
                case 40:
                    if (inMenu) {
                        continuing = false;
                        DialogScreen.loadMetadata(0);
                        DialogScreen.loadLevel(0,
                                DialogScreen.findZoneAt(DialogScreen.player2.centerX, DialogScreen.player2.bottom));
                    } else {
                        DialogScreen.loadMetadata(2);
                        // A saved slot is restored only in fast mode and only if the slot table
                        // marks it valid; the difficulty then comes from the slot table, replacing
                        // the value loadSaveSlot read.
                        if (continuing && entryValid[saveSlot - 1]) {
                            DialogScreen.clearSprites();
                            loadSaveSlot(slotRecordIds[saveSlot - 1]);
                            difficulty = difficultyModes[saveSlot - 1];
                            new StringBuffer().append("Loading game from saved data... Difficulty:")
                                    .append(difficulty).toString();
                        } else {
                            new StringBuffer().append("Loading game from level data... Difficulty:")
                                    .append(difficulty).toString();
                            DialogScreen.loadLevel(DialogScreen.getLevelFile(),
                                    DialogScreen.findZoneAt(DialogScreen.player2.centerX, DialogScreen.player2.bottom));
                        }
                        // Setting activeSlot to 20 first means a tile whose low bits give slot 4
                        // causes no rotation.
                        DialogScreen.activeSlot = 20;
                        rotateOrderList(DialogScreen.getTile(0, 0));
                    }
                    break;
                case 60:
                    loadBehaviors();
                    break;
                case 80:
                    if (inMenu) {
                        DialogScreen.subState = 4;
                        triggerCutscene2((byte) 20);
                        DialogScreen.conorActive = true;
                    }
                    break;
                case 95:
                    if (!inMenu) {
                        setWorldPosition(DialogScreen.player2.posX, DialogScreen.player2.posY);
                    }
                    break;
                case 100:
                    if (DialogScreen.bossLevel) {
                        DialogScreen.excludeB.state = 26;
                        DialogScreen.excludeB.spriteId = -1;
                        updateActorState(DialogScreen.excludeB);
                    }
                    break;
            }
        } catch (OutOfMemoryError e) {
            gaugeValue = 100;
            return false;
        }
        System.gc();
        gaugeValue += 5;
        return true;
    }

    private static void resetLoadProgress() {
        // Setting the gauge to 0 makes the next loadLevel2 call begin again with the first step.
        gaugeValue = 0;
    }

    public static int toScreenX(int x) {
        int result;
        // World x becomes a screen x by removing the scroll offset and shakeX, then adding the
        // view's left edge: playLeft 8, effectIndex 12 and shakeX 0 map x 100 to 96.
        return result = playLeft + (x - (effectIndex + shakeX));
    }

    /*
     * Renders a scrolling tile playfield, data-driven overlay widgets and line-streak particles, all
     * through static state shared with DialogScreen. The tile map is cached in an off-screen image
     * that is used as a wrap-around ring buffer. scrollBuffer moves the ring origin and redraws only
     * the column or row that comes into view, falling back to repopulateBuffer when a move is larger
     * than one cell, and drawTiledImage copies the four wrapped quadrants to the screen. Overlay
     * widgets come from a byte stream: dispatchCommand picks a drawer by code, and each drawer
     * consumes its own parameters from sectionTypes starting at dataPos. Particles live in parallel
     * fixed-point arrays that allocateParticles must create before the update, respawn and draw steps
     * run.
     */

    /**
     * All members are static, so every caller shares one engine; the drawing helpers read
     * screenGraphics and the layout fields directly instead of taking parameters.
     */

	private static Object[] objectCache;
	/**
	 * While non-zero, drawStackedBars keeps the previous pendingY and ignores its command's
	 * vertical position.
	 */
	public static int bufferWidth;
	public static int bufferHeight;
	public static int[] particleColor;
	public static byte[] particleDeltaX;
	public static byte[] particleDeltaY;
    /**
     * Per-system bounding box as left, top, right and bottom (pathXs, pathYs, pathLengths,
     * pathTimes), kept in the mapped space of questCount and shopCount before toScreenX or
     * toScreenY is applied.
     */
    public static int[] pathXs;
	public static int[] pathYs;
	public static int[] pathTimes;
	public static boolean horizontalMode;
	public static byte bossState;
	public static byte bossLevel;
	public static byte[] bossData;
	public static byte bossSpeed;
	public static byte bossRange;
	public static int bossCount;
	public static byte bossAnim;
	public static byte baseLife;
	public static byte splitChance;
	public static byte baseSpeedX;
	public static int colorNormal;
	public static int colorBright;
	public static int chestCount;
	public static int doorCount;
    /**
     * Per direction bit, the sign that computeBoxBounds uses to choose which side of the box
     * grows; a sign of zero counts as negative there.
     */
    public static byte[] dirXSign;
	public static byte[] dirYSign;
	public static boolean[] bounceFlags;
	public static int fixedPointScale;

	/**
	 * Example: playTop 20, position 100, effectLimit 90 and shakeY 0 give 20 + (100 - 90) =
	 * 30.
	 */
	public static int toScreenY(int position) {
		return playTop + (position - (effectLimit + shakeY));
	}

	/**
	 * The buffer is one cell wider and two cells taller than requested, so a partly scrolled view
	 * still has a spare column and row. The image is created only once; later calls just reset the
	 * effect timers. Example: cols 10, rows 8 and cellSize 16 give 176x160 pixels, so 11 columns
	 * and 10 rows.
	 */
	private static void initBuffer(int cols, int rows) {
		effectActive = false;
		effectPower = 500;
		effectStart = 0;
		effectKind = 0;

		if (backgroundImage == null) {
			bufferRows = bufferCols = 0;

			bufferWidth = (cols + 1) * cellSize;
			bufferHeight = (rows + 2) * cellSize;

			bufferRows = bufferHeight/cellSize;
			bufferCols = bufferWidth/cellSize;

			backgroundImage = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = backgroundImage.getGraphics();
		}
	}

	/**
	 * The position is stored first because drawTiles and setScrollTarget run after it and may read
	 * effectX/effectY.
	 */
	public static void setWorldPosition(int worldX, int worldY) {
		effectX = worldX;
		effectY = worldY;
		useTileSet(DialogScreen.activeSlot, DialogScreen.frameIds, false);
		setScrollTarget(effectX, effectY, 1);
	}

	/**
	 * Redraws every buffer cell from the tile map, starting at the cell that holds the new
	 * position, and resets the ring origin to the sub-cell remainder. Example: cellSize 16 and
	 * newX 37 give start column 2 and effectWidth 5.
	 */
	private static void repopulateBuffer(int newY, int newX) {
		int cellX = newX / cellSize;
		int cellY = newY / cellSize;

		for (int y = 0; y < bufferRows; y++) {
			for (int x = 0; x < bufferCols; x++) {
				int tileX = x + cellX;
				int tileY = y + cellY;
				int tile = DialogScreen.getTile(tileY, tileX);
				backBuffer = bufferGraphics;
				drawTileCell(DialogScreen.activeSlot, tile, x * cellSize, y * cellSize);
				backBuffer = null;
			}
		}

		effectWidth = newX % cellSize;
		effectHeight = newY % cellSize;

		effectX = newX;
		effectY = newY;
	}

	/**
	 * The buffer wraps at (effectWidth, effectHeight), so it is drawn in four pieces. Each piece
	 * first sets the requested clip, then narrows it to one quadrant and draws the whole image
	 * offset so the right buffer part lands there. Example: bufferWidth 176, effectWidth 40 and
	 * cellSize 16 give rightW 136 and leftW 24, which is 160 visible pixels, one cell less than
	 * the buffer.
	 */
	public static void drawTiledImage(int x1, int x2, int y1, int y2) {
		int rightW = bufferWidth - effectWidth;
		int bottomH = bufferHeight - effectHeight;
		int leftW = effectWidth - cellSize;
		int topH = effectHeight - cellSize;

		int clipW = x2 - x1;
		int clipH = y2 - y1;

		// Shortens the clip so the tiles stop 2 pixels above the bar that ends at barBottom.
		if (y1+clipH + barHeight > barBottom) {
			clipH = barBottom - y1 - barHeight - 2;
		}

		screenGraphics.setClip(x1, y1, clipW, clipH);
		screenGraphics.clipRect(playLeft - shakeX, playTop - shakeY, rightW, bottomH);
		screenGraphics.drawImage(backgroundImage, playLeft - effectWidth - shakeX, playTop - effectHeight - shakeY, Graphics.LEFT|Graphics.TOP);

		screenGraphics.setClip(x1, y1, clipW, clipH);
		screenGraphics.clipRect(playLeft + rightW - shakeX, playTop - shakeY, leftW, bottomH);
		screenGraphics.drawImage(backgroundImage, playLeft + rightW - shakeX, playTop - effectHeight - shakeY, Graphics.LEFT|Graphics.TOP);

		screenGraphics.setClip(x1, y1, clipW, clipH);
		screenGraphics.clipRect(playLeft - shakeX, playTop + bottomH - shakeY, rightW, topH);
		screenGraphics.drawImage(backgroundImage, playLeft - effectWidth - shakeX, playTop + bottomH - shakeY, Graphics.LEFT|Graphics.TOP);

		screenGraphics.setClip(x1, y1, clipW, clipH);
		screenGraphics.clipRect(playLeft + rightW - shakeX, playTop + bottomH - shakeY, leftW, topH);
		screenGraphics.drawImage(backgroundImage, playLeft + rightW - shakeX, playTop + bottomH - shakeY, Graphics.LEFT|Graphics.TOP);

		// Restores the clip to the play area for the drawing that follows.
		screenGraphics.setClip(playLeft, playTop, playWidth, playHeight);
	}

	/**
	 * Moves the ring origin to a new world position and redraws only the cells that come into
	 * view. A move of more than one cell on either axis repaints everything instead.
	 */
	private static void scrollBuffer(int newY, int newX) {
		if (newY == effectY && newX == effectX) {
			return;
		}

		if (effectX != newX) {
			if (java.lang.Math.abs(newX - effectX) > cellSize) {
				// the message is built but not output
				StringBuffer sb = new StringBuffer();
				sb.append("Horizontal scroll overflow. Repopulating buffer! world_X: ");
				sb.append(effectX);
				sb.append(", scroll_left");
				sb.append(newX);
				repopulateBuffer(newY, newX);
				return;
			}
		}
		if (effectY != newY) {
			if (java.lang.Math.abs(newY - effectY) > cellSize) {
				repopulateBuffer(newY, newX);
				return;
			}
		}

		// Adding the buffer size before the modulo keeps the offset non-negative when the move is
		// negative.
		effectWidth += (newX - effectX) + bufferWidth;
		effectWidth %= bufferWidth;
		effectHeight += (newY - effectY) + bufferHeight;
		effectHeight %= bufferHeight;

		// Number of cell boundaries crossed on each axis; after the overflow checks above, each is
		// -1, 0 or 1.
		int diffX = (newX / cellSize) - (effectX / cellSize);
		int diffY = (newY / cellSize) - (effectY / cellSize);

		effectX = newX;
		effectY = newY;

		int leftCol, rightCol, horizCellX = -1, horizCellY = -1;
		int vertRow, topRow;

		leftCol = (effectWidth / cellSize);
		// The column just before the origin in wrap order holds the rightmost visible tiles.
		// Example: with 11 columns, origin 0 gives rightCol 10. vertRow is found the same way for
		// the bottom row.
		rightCol = ((-1 + leftCol) + bufferCols) % bufferCols;
		topRow = (effectHeight / cellSize);
		vertRow = ((-1 + topRow) + bufferRows) % bufferRows;

		// (diffY + 1) * 4 + diffX selects which buffer column and row must be redrawn
		switch (((diffY + 1) * 4) + (diffX)) {
		case 3:
			horizCellX = leftCol;
			break;
		case 7:
			horizCellX = leftCol;
			horizCellY = vertRow;
			break;
		case 5:
			horizCellX = rightCol;
			break;
		case 1:
			horizCellX = rightCol;
			horizCellY = topRow;
			break;
		case -1:
			horizCellX = leftCol;
			horizCellY = topRow;
			break;
		case 9:
			horizCellX = rightCol;
			horizCellY = vertRow;
			break;
		case 8:
			horizCellX = -2;
			horizCellY = vertRow;
			break;
		case 0:
			horizCellX = -2;
			horizCellY = topRow;
			break;
		}

		backBuffer = bufferGraphics;

		if (horizCellX >= 0) {
			int tileX = 0;
			// Converts the buffer column into its distance from the origin, wrapping around, to
			// find the matching map column.
			if (leftCol <= horizCellX) {
				tileX = (horizCellX - leftCol);
			} else {
				tileX = (horizCellX + bufferCols - leftCol);
			}

			for (int y = 0; y < bufferRows; y++) {
				// Map rows at or past DialogScreen.zoneRows are skipped, so their cells keep their
				// old contents.
				if ((effectY / cellSize) + y < DialogScreen.zoneRows) {
					int tile = DialogScreen.getTile((effectY / cellSize) + y, (effectX / cellSize) + tileX);
					drawTileCell(DialogScreen.activeSlot, tile, horizCellX * cellSize, ((y + topRow) % bufferRows) * cellSize);
				}
			}
		}

		// On diagonal moves the shared corner cell is drawn by both loops.
		if (horizCellY >= 0) {
			int tileY = 0;
			if (topRow <= horizCellY) {
				tileY = ((effectY / cellSize) + (horizCellY - topRow));
			} else {
				tileY = ((effectY / cellSize) + (horizCellY + bufferRows - topRow));
			}

			for (int x = 0; x < bufferCols; x++) {
				if (tileY < DialogScreen.zoneRows) {
					int tile = DialogScreen.getTile(tileY, (effectX / cellSize) + x);
					drawTileCell(DialogScreen.activeSlot, tile, ((x + leftCol) % bufferCols) * cellSize, horizCellY * cellSize);
				}
			}
		}

		backBuffer = null;
	}

	/**
	 * Draws the floor strips. The top row is made of three 2-pixel-tall variants chosen in turn
	 * from a random start, and the rows below are filled cell by cell down to screenHeight2.
	 */
	public static void animateStrips() {
		boolean repositionFloor = false;
		int stripOffset = Math.abs(random.nextInt() % 3);
		int scroll = toScreenY(DialogScreen.waterLevel - zoneTop);
		int stripKind = cellSize;

		// effectKind runs 1, 2, 1, 2 and so on; each time it wraps from 2, stripKind is 0 for that
		// call instead of cellSize.
		if (DialogScreen.stripsEmpty) {
			if (effectKind == 2) {
				stripKind = effectKind = 0;
			}
			effectKind++;
		}

		// The strips are held at one cell above the top edge; when held here, or when waterLevel
		// is not past waterTarget, they bob by one pixel.
		if (scroll < -cellSize) {
			scroll = -cellSize;
			repositionFloor = true;
		}

		if (repositionFloor || DialogScreen.waterLevel <= DialogScreen.waterTarget) {
			// effectActive flips every effectPower milliseconds (500 after initBuffer), so the
			// added pixel appears and disappears in turn.
			if (effectStart <= System.currentTimeMillis()) {
				effectStart = System.currentTimeMillis() + effectPower;
				effectActive = !effectActive;
			}

			if (effectActive) {
				scroll++;
			}
		}

		for (int x = 0; x < screenWidth; x += (cellSize * 2)) {
			drawFlippedImage(16, (stripOffset * (cellSize * 2)),
					stripKind, (cellSize * 2) , 2,
					0, 0, x, scroll, false, false);
			if (++stripOffset > 2) {
				stripOffset = 0;
			}
		}

		for (int y = scroll; y < screenHeight2; y += cellSize) {
			if (y < (screenHeight2 + cellSize)) {
				drawFlippedImage(16, (cellSize * 6),
						stripKind, (screenWidth), cellSize,
						0, 0, 0, y, false, false);
			}
		}
	}

	/**
	 * f1 and f2 are horizontal and vertical positions in percent of the screen. Codes other than 6
	 * to 10 do nothing and consume no bytes.
	 */
	private static void dispatchCommand(int code, int f1, int f2) {
		switch (code) {
		case 8:
			drawIconRow(f1, f2);
			break;
		case 6:
			drawStatsPanel(f2);
			break;
		case 7:
			drawMenuPanel(f1, f2);
			break;
		case 10:
			drawGradientBar(f1, f2);
			break;
		case 9:
			drawStackedBars(f1, f2);
			break;
		}
	}

	/**
	 * Reads two colorTable indexes, then width and height in percent, and draws one horizontal
	 * line per pixel row while stepping each channel linearly. h must be at least 1, because it is
	 * the divisor for the channel step.
	 */
	private static void drawGradientBar(int f1, int f2) {
		byte colorStart = sectionTypes[dataPos++];
		byte colorEnd = sectionTypes[dataPos++];
		byte width = sectionTypes[dataPos++];
		byte height = sectionTypes[dataPos++];

		Graphics g = screenGraphics;
		int x = (screenWidth * f1) / 100;
		int y = (screenHeight2 * f2) / 100;
		int w = (screenWidth * width) / 100;
		int h = (screenHeight2 * height) / 100;
		int ca = colorTable[colorStart];
		int cb = colorTable[colorEnd];
		// colour channels are interpolated in fixed point scaled by 1000000
		int r1 = ((ca >>> 16) & 0xff) * 1000000;
		int g1 = ((ca >>> 8) & 0xff) * 1000000;
		int b1 = ((ca >>> 0) & 0xff) * 1000000;
		int r2 = ((cb >>> 16) & 0xff) * 1000000;
		int g2 = ((cb >>> 8) & 0xff) * 1000000;
		int b2 = ((cb >>> 0) & 0xff) * 1000000;
		final int steps = h;
		int dr = (r2 - r1) / steps;
		int dg = (g2 - g1) / steps;
		int db = (b2 - b1) / steps;

		for (int i = 0, c_r = r1, c_g = g1, c_b = b1; i < h; c_r += dr, c_g += dg, c_b += db) {
			g.setColor((((c_r / 1000000) << 16) + ((c_g / 1000000) << 8) + (((c_b / 1000000) << 0))));
			g.drawLine(x, y + i, x + w, y + (i++));
		}
	}

	/**
	 * Reads two image ids and two alignment bytes, then draws typeB with typeA stacked directly
	 * below it by typeB's height.
	 */
	private static void drawStackedBars(int f1, int f2) {
		byte typeA = sectionTypes[dataPos++];
		byte typeB = sectionTypes[dataPos++];
		int flags = horizontalAlignFlag(sectionTypes[dataPos++])
				| verticalAlignFlag(sectionTypes[dataPos++]);

		if (pendingY == 0) {
			pendingX = f2;
		}

		int x = (screenWidth * f1) / 100;
		int y = (screenHeight2 * pendingX) / 100;

		drawImageAt(typeB, x, y, flags);
		drawImageAt(typeA, x, y + getImageHeight(typeB), flags);
	}

	/**
	 * Of its five bytes, only the first (box style) and the fourth (message id) are used. Style 4
	 * becomes 2, and all other values pass through unchanged.
	 */
	private static void drawIconRow(int f1, int f2) {
		byte stringId = sectionTypes[dataPos++];
		dataPos++;
		dataPos++;
		byte stringId2 = sectionTypes[dataPos++];
		dataPos++;

		int x = (f1 * screenWidth) / 100;
		int y = (f2 * screenHeight2) / 100;

		switch (stringId) {
		case 0:
			stringId = 0;
			break;
		case 0x4:
			stringId = 2;
			break;
		case 1:
			stringId = 1;
			break;
		default:
			break;
		}

		loadMessageString(frameIndex, playWidth, 4, false, 0, stringId2);

		drawMessageBox(x, y, stringId, false, colorIndex);
	}

	/**
	 * Reads five bytes: vertical gap, row gap and character set are used, the other two are
	 * skipped. currentMode must be 28, 29 or 30; any other mode leaves diffIndex 0, and indexing
	 * difficultyTables with -1 then throws.
	 */
	private static void drawStatsPanel(int f2) {
		dataPos++;
		byte vertGap = sectionTypes[dataPos++];
		byte gap = sectionTypes[dataPos++];
		dataPos++;
		byte stringId = sectionTypes[dataPos++];

		int y = (screenHeight2 * f2) / 100;
		int difficulty = 0;
		int diffIndex = 0;
		StringBuffer str = new StringBuffer();

		switch (currentMode) {
		case 28:
			diffIndex = 1;
			str.append(getString(49));
			difficulty = 6;
			break;
		case 29:
			diffIndex = 2;
			str.append(getString(50));
			difficulty = 7;
			break;
		case 30:
			diffIndex = 3;
			str.append(getString(51));
			difficulty = 8;
			break;
		}

		// The title is centred. The header and three result rows follow, starting two vertical
		// gaps lower and one row gap apart.
		int x = screenWidth / 2;

		selectCharSet(stringId);

		drawString(str.toString(), x, y, Graphics.TOP|Graphics.HCENTER);

		x = gap;
		// Despite its name, this holds the right margin x used for right-aligned text.
		int font = screenWidth - gap;
		y += (vertGap * 2);

		drawString(getString(172), x, y, Graphics.TOP|Graphics.LEFT);
		drawString(getString(171), font, y, Graphics.TOP|Graphics.RIGHT);

		for (int i = 0; i < 3; i++) {
			y += gap;
			drawString(formatTime(difficultyTables[diffIndex - 1][i][0]), x, y, Graphics.TOP|Graphics.LEFT);
			StringBuffer sb = new StringBuffer();
			// Each row shows a time from column 0 and a count from column 1 over the mode's total
			// (6, 7 or 8).
			sb.append(Integer.toString(difficultyTables[diffIndex - 1][i][1])).append("/").append(difficulty);

			drawString(sb.toString(), font - gap, y, Graphics.TOP|Graphics.RIGHT);
		}

	}

	/**
	 * Reads seven bytes: alignment, gap, width, one skipped, character set, a flag byte and font
	 * flags. It then draws the cached save-entry labels below a header.
	 */
	private static void drawMenuPanel(int f1, int f2) {
		int flags1 = horizontalAlignFlag(sectionTypes[dataPos++]);
		byte gap = sectionTypes[dataPos++];
		byte width = sectionTypes[dataPos++];
		dataPos++;
		byte stringId = sectionTypes[dataPos++];
		byte flags2 = sectionTypes[dataPos++];
		byte fontFlags = sectionTypes[dataPos++];

		int x = (screenWidth * f1) / 100;
		int y = (screenHeight2 * f2) / 100;
		int amount = 0;

		if (!menuBuilt) {
			headerText = getString(105);

			// All labels are cleared first, so slots at or beyond entryTotal are passed to
			// drawMenuItems as null.
			for (int i = 0; i < menuLabels.length; i++) {
				menuLabels[i] = null;
			}

			for (int i = 0; i < entryTotal; i++) {
				StringBuffer sb = new StringBuffer();
				// Each valid entry reads as its mode name, formatted time and count/total, where
				// modes 1 to 3 map to totals 6 to 8; an invalid entry shows string 106.
				if (!entryValid[i]) {
					sb.append(getString(106));
				} else {
					byte count = entryCounts[i];
					int score = entryScores[i];
					int difficultyString = -1;

					switch (difficultyModes[i]) {
					case 1:
						difficultyString = 49;
						amount = 6;
						break;
					case 2:
						difficultyString = 50;
						amount = 7;
						break;

					case 3:
						difficultyString = 51;
						amount = 8;
						break;

					default:
						ErrorLog.reportError((byte) 3, (new StringBuffer()).append("invalid difficulty mode: ").append(difficultyModes[i]).toString());
						break;
					}

					sb.append(getString(difficultyString));
					sb.append(" ");
					sb.append(formatTime(score));
					sb.append(" ");
					sb.append(Integer.toString(count));
					sb.append("/").append(amount);

				}

				menuLabels[i] = sb.toString();
			}

			menuBuilt = true;
		}

		drawMenuItems(x, y, headerText, menuLabels, fontFlags, stringId, flags2,
				gap, width, flags1);
	}

	/**
	 * Updates the particle slots from doorCount to doorCount + slotCount - 1. A slot respawns when
	 * its life runs out, or when bossCount is non-zero and the particle is moving down at or below
	 * bossCount. At most bossLevel respawns happen per call; the other expired slots are set to -1
	 * so they are not drawn.
	 */
	private static void updateParticles(int x, int y, int xSign) {
		int xOff = x;
		int yOff = y;
		int temp;
		int xVel;
		int yVel;

		int i = 0;
		for (int j = doorCount; j < doorCount + slotCount; j++) {
			particleLife[j]--;

			if (particleLife[j] < 0 || bossCount != 0 && particleVelY[j] >= 0 && particlePosY[j] >= bossCount) {
				if (i++ < bossLevel) {
					temp = randomInt(3);
					int mask = 0;

					switch (temp) {
					case 1:
						particleColor[j] = colorBright;
						break;

					case 2:
						particleColor[j] = chestCount;
						break;

					default:
						particleColor[j] = colorNormal;
						break;
					}

					byte dir = bossData[nextSeededInt(bossSpeed)];

					int h = bossRange + randomInt(bossTimer);
					xVel = nextSeededInt(256);
					yVel = nextSeededInt(256);

					// Making the two weights differ also keeps len above zero when both are 0,
					// since xVel becomes 1.
					if (xVel == yVel) {
						xVel = (xVel + 1) % 256;
					}

					// In directions flagged in bounceFlags, the horizontal weight is made the
					// larger one.
					if (bounceFlags[dir] && xVel < yVel) {
						temp = xVel;
						xVel = yVel;
						yVel = temp;
					}

					// len normalises both the streak and the velocity. Example: xVel 60, yVel 20,
					// len 80 and streak 8 give deltaX 6 and deltaY 2; with h 10, the velocities
					// are 600/80 = 7 and 200/80 = 2, each signed by the direction tables.
					int len = xVel + yVel;

					mask = (byte) (baseSpeedX + randomInt(speedJitter));
					particleDeltaX[j] = (byte) (((mask * xVel) / len) * xSign);
					particleDeltaY[j] = (byte) ((mask * yVel) / len);
					xVel *= (h * dirXSign[dir]);
					yVel *= (h * dirYSign[dir]);

					particleVelX[j] = (xVel * xSign) / len;
					particleVelY[j] = yVel / len;
					// Random jitter, offset and delta are in pixels and scaled to fixed point
					// here, which shifts the start by one streak length.
					particlePosX[j] = (randomInt(bossPhase) + xOff + (int) particleDeltaX[j]) * fixedPointScale;
					particlePosY[j] = (randomInt(bossState) + yOff + (int) particleDeltaY[j]) * fixedPointScale;
					particleLife[j] = (byte) (baseLife + randomInt(lifeJitter));
				} else {
					particleLife[j] = -1;
				}
			} else {
				// bossAnim acts as a constant vertical acceleration. With splitChance n, about n
				// in 10 frames move the particle along only one randomly chosen axis.
				particleVelY[j] += bossAnim;
				if (splitChance > 0 && nextSeededInt(10) < splitChance) {
					if (nextRandomBool()) {
						particlePosY[j] += particleVelY[j];
					} else {
						particlePosX[j] += particleVelX[j];
					}
				} else {
					particlePosX[j] += particleVelX[j];
					particlePosY[j] += particleVelY[j];
				}
			}
		}
	}

	/**
	 * Moves particles along one axis toward boundaryValue: positive playerRank means increasing
	 * coordinates, otherwise decreasing. A particle with zero velocity on that axis, or one that
	 * has passed the boundary, is respawned, so slots zeroed by clearParticles respawn on the
	 * first call.
	 */
	private static void respawnParticles() {
		int xOff = (playerRank > 0) ? 1 : -1;
		boolean dead = false;

		for (int i = firstParticle; i < enemyRange; i++) {
			int v;
			int pos = horizontalMode ? particlePosX[i] : particlePosY[i];
			dead = horizontalMode ? particleVelX[i] != 0 : particleVelY[i] != 0;

			if (dead && (xOff == -1 && pos >= boundaryValue
					|| xOff == 1 && pos <= boundaryValue)) {
				particlePosY[i] += particleVelY[i];
				particlePosX[i] += particleVelX[i];
			} else {
				int t = randomInt(3);

				switch (t) {
				default:
					particleColor[i] = colorA;
					break;

				case 1:
					particleColor[i] = colorB;
					break;

				case 2:
					particleColor[i] = colorC;
					break;
				}

				if (horizontalMode) {
					if (enemyFlags > 0) {
						particlePosY[i] = enemyTimer + nextRandomByte((enemyFlags / 2) + 1);
					} else {
						particlePosY[i] = enemyTimer;
					}
					// The streak delta points against the travel direction, so the line trails
					// behind the head. The start is moved back by that delta, and the speed is
					// playerRank plus a random amount in the travel direction.
					particleDeltaX[i] = (byte) ((minSpeed + (randomInt(playerAlign))) * xOff * -1);
					particleDeltaY[i] = 0;
					v = xOff * nextSeededInt(enemyAnim + 1);
					particlePosX[i] = enemySpeed + (v - particleDeltaX[i]) * fixedPointScale;
					particleVelX[i] = (playerRank + xOff * nextSeededInt(playerMood + 1)) * fixedPointScale;
				} else {
					// Same as the horizontal case with the axes swapped.
					if (enemyAnim > 0) {
						particlePosX[i] = enemySpeed + nextRandomByte((enemyAnim / 2) + 1);
					} else {
						particlePosX[i] = enemySpeed;
					}
					particleDeltaX[i] = 0;
					particleDeltaY[i] = (byte) ((minSpeed + (randomInt(playerAlign))) * xOff * -1);
					v = xOff * nextSeededInt(enemyFlags + 1);
					particlePosY[i] = enemyTimer + (v - particleDeltaY[i]) * fixedPointScale;
					particleVelY[i] = (playerRank + xOff * nextSeededInt(playerMood + 1)) * fixedPointScale;
				}

				// A life of 1 makes drawParticles draw the slot.
				particleLife[i] = 1;
			}
		}
	}

	/**
	 * Each particle with non-negative life is drawn as a line from its pixel position, offset by
	 * gameSpeed and gameFrame, to that point plus its delta. Example: posX 1234 with scale 10
	 * gives pixel 123.
	 */
	private static void drawParticles(int start, int end) {
		for (int i = start; i < end; i++) {
			if (particleLife[i] >= 0) {
				screenGraphics.setColor(particleColor[i]);
				int particleX = gameSpeed + particlePosX[i] / fixedPointScale;
				int particleY = gameFrame + particlePosY[i] / fixedPointScale;
				screenGraphics.drawLine(particleX, particleY, particleX + particleDeltaX[i],
						particleY + particleDeltaY[i]);
			}
		}
	}

	/**
	 * Must run before any other particle method, because it creates the arrays they index.
	 */
	private static void allocateParticles(int maxParticles, int enemyCount) {
		particlePosX = new int[maxParticles];
		particlePosY = new int[maxParticles];
		particleVelX = new int[maxParticles];
		particleVelY = new int[maxParticles];
		particleColor = new int[maxParticles];
		particleLife = new byte[maxParticles];
		particleDeltaX = new byte[maxParticles];
		particleDeltaY = new byte[maxParticles];
		pathXs = new int[enemyCount];
		pathYs = new int[enemyCount];
		pathLengths = new int[enemyCount];
		pathTimes = new int[enemyCount];

		// bossData starts all zero, so until it is written, every respawn in updateParticles uses
		// direction 0.
		bossData = new byte[8];
		// Directions come in pairs per quadrant: 0-1 are (+x,-y), 2-3 are (+x,+y), 4-5 are (-x,+y)
		// and 6-7 are (-x,-y). In each pair, the entry flagged in bounceFlags favours the
		// horizontal component.
		dirXSign = new byte[8];
		dirXSign[0] = 1;
		dirXSign[1] = 1;
		dirXSign[2] = 1;
		dirXSign[3] = 1;
		dirXSign[4] = -1;
		dirXSign[5] = -1;
		dirXSign[6] = -1;
		dirXSign[7] = -1;

		dirYSign = new byte[8];
		dirYSign[0] = -1;
		dirYSign[1] = -1;
		dirYSign[2] = 1;
		dirYSign[3] = 1;
		dirYSign[4] = 1;
		dirYSign[5] = 1;
		dirYSign[6] = -1;
		dirYSign[7] = -1;

		bounceFlags = new boolean[8];
		bounceFlags[0] = false;
		bounceFlags[1] = true;
		bounceFlags[2] = true;
		bounceFlags[3] = false;
		bounceFlags[4] = false;
		bounceFlags[5] = true;
		bounceFlags[6] = true;
		bounceFlags[7] = false;

		// Positions and velocities are kept in tenths of a pixel.
		fixedPointScale = 10;
	}

	/**
	 * Zeroes every field in the range, including velocity, which makes respawnParticles
	 * reinitialise those slots.
	 */
	private static void clearParticles(int start, int end) {
		for (int i = start; i < end; i++) {
			particlePosX[i] = 0;
			particlePosY[i] = 0;
			particleVelX[i] = 0;
			particleVelY[i] = 0;
			particleColor[i] = 0;
			particleLife[i] = 0;
			particleDeltaX[i] = 0;
			particleDeltaY[i] = 0;
		}
	}

    /*
     * Runs pattern-driven effect systems and a layer of drifting sparkles, all through static state.
     * setupParticles reads a pattern offset table and pattern bytes from a resource and sizes the
     * per-system arrays. allocateSystem claims a slot and loadPattern resolves the pattern's effect
     * entries; startSystem then fixes origin and destination from DialogScreen anchors and precomputes a
     * bounding box. Each frame, drawSystem culls that box against the view, and advanceSystem decodes
     * every effect into shared static fields that emitTrail or applyStrike read at once.
     * setupParticles must run before any other call.
     */

    /**
     * Every member is static, so there is one shared engine; per-system arrays are indexed by the slot
     * number that allocateSystem returns, and particle indices for slot s run from s * portalCount up
     * to (s + 1) * portalCount.
     */

    public static int directional;
    public static byte playerTeam;
    public static boolean[] portalActive;
    /**
     * Per-system tick counter; -1 marks a free slot for findFreeSlot, 0 is set by loadPattern, and
     * advanceSystem adds one per drawn frame.
     */
    public static short[] portalTargets;
    /**
     * Per-system lifetime in ticks taken from the pattern header; isExpired treats zero or less as
     * never ending.
     */
    public static byte[] npcKinds;
    /**
     * npcX/npcY hold each system's origin and npcHp/npcTarget its destination, as written by
     * storePositions.
     */
    public static int[] npcX;
    public static int[] npcY;
    public static int[] npcHp;
    public static int[] npcTarget;
    /**
     * Anchor byte from the pattern header: bits 0-2 select the start anchor and bits 4-6 the end
     * anchor.
     */
    public static byte[] npcStates;
    public static int shopStock;
    /**
     * textPages holds each effect's kind byte (bits 0-5 kind, bit 6 flip, -1 unused), and
     * textOffsets the index in textColors where its parameters begin.
     */
    private static byte[][] textPages;
    private static short[][] textOffsets;
    private static byte[] textWidths;
    /**
     * Start offset in textColors of each pattern's header, indexed by pattern number.
     */
    private static short[] textLengths;
    private static byte[] textColors;
    private static int textLineCount;
    /**
     * Sparkle slots: cacheKeys is x (-1 means the slot is free), cacheTimes is y and cacheHits is
     * size 1 to 3.
     */
    private static int[] cacheKeys;
    private static int[] cacheTimes;
    private static int[] cacheHits;

    /**
     * Gives the sparkle layer count free slots and loads the pixel font for the board width.
     */
    private static void configureView(int count) {
        cacheKeys = new int[count];
        cacheTimes = new int[count];
        cacheHits = new int[count];
        for (int i = 0; i < count; i++) {
            cacheKeys[i] = -1;
        }
        initLayout(screenWidth);
    }

    /**
     * The three reads after seekResource(6) are sequential, so their order must match the resource
     * layout: offset table, max effects per pattern, then pattern bytes. Pattern coordinates use a
     * 16-unit grid and a 176 x 208 reference area that mapX and mapY rescale to the screen.
     */
    private static void setupParticles(int systems, int particles) {
        try {
            textLineCount = 16;
            barWidth = 176;
            barBottom = 208;
            leverCount = systems;
            portalCount = particles;
            (new StringBuffer()).append("ParticleSystem_load: MAX_PARTICLE_SYSTEMS=").append(systems).append(", MAX_PARTICLES_PER_SYSTEM=").append(particles).toString();
            // The particle pool gets systems * particles entries, so system s owns the block
            // starting at s * particles.
            allocateParticles(systems * particles, systems);
            portalActive = new boolean[leverCount];
            portalTargets = new short[leverCount];
            npcKinds = new byte[leverCount];
            npcX = new int[leverCount];
            npcY = new int[leverCount];
            npcHp = new int[leverCount];
            npcTarget = new int[leverCount];
            npcStates = new byte[leverCount];

            int i;
            // Every slot starts free; findFreeSlot looks for -1.
            for(i = 0; i < portalTargets.length; ++i) {
                portalTargets[i] = -1;
            }

            seekResource(6);
            textLengths = readShortArray();
            (new StringBuffer()).append("Patterns Loaded: ").append(textLengths.length).toString();
            i = readByte();
            (new StringBuffer()).append("Max Effects Per Pattern: ").append(i).toString();
            // The effect arrays are allocated on the first call only; a later call keeps the sizes
            // from that first call.
            if (textOffsets == null) {
                textOffsets = new short[leverCount][i];
                textPages = new byte[leverCount][i];
                textWidths = new byte[leverCount];
            }

            textColors = readByteArray();
            (new StringBuffer()).append("Pattern Data Bytes Loaded: ").append(textColors.length).toString();
        } catch (Exception e) {
        }

    }

    /**
     * findFreeSlot returns the first slot whose tick is -1, or slot 0 when every slot is busy, so
     * slot 0 is then taken over. With portalCount 20 and slot 2, particles 40 to 59 are cleared.
     * Effect entries are reset to -1 before loadPattern fills them, and loadPattern's tick of 0
     * marks the slot as in use.
     */
    public static int allocateSystem(int pattern) {
        int slot = 0;
        clearParticles((slot = findFreeSlot()) * portalCount, (slot + 1) * portalCount);

        for(int j = 0; j < textOffsets[slot].length; ++j) {
            textOffsets[slot][j] = -1;
            textPages[slot][j] = -1;
        }

        textWidths[slot] = 0;
        loadPattern(slot, pattern);
        return slot;
    }

    /**
     * The pattern header is three bytes (anchor byte, lifetime, effect count), followed by two
     * bytes per effect. The effect count must not exceed the max-effects size read by
     * setupParticles, because textPages and textOffsets have that many columns.
     */
    public static void loadPattern(int system, int pattern) {
        int offset = textLengths[pattern];
        npcStates[system] = textColors[offset + 0];
        (new StringBuffer()).append("origDest = ").append(npcStates[system]).toString();
        npcKinds[system] = textColors[offset + 1];
        portalTargets[system] = 0;
        textWidths[system] = textColors[offset + 2];
        offset += 3;

        // each effect entry is a big-endian offset relative to its own position
        for(int k = 0; k < textWidths[system]; ++k) {
            short packed;
            // Example: with offset 100 and k = 1, the bytes at 105 and 106 are 0x00 and 0x0A, so
            // packed is 10 and target is 115; the kind byte is read at 115 and the parameters
            // start at 116.
            short target = (short)((packed = (short)((255 & textColors[offset + k * 2]) << 8 | 255 & textColors[offset + k * 2 + 1])) + (offset + k * 2));
            textPages[system][k] = textColors[target];
            textOffsets[system][k] = (short)(target + 1);
        }

    }

    /**
     * Tick starts at 0 and grows by one per advanceSystem call, so a lifetime of 30 reports expiry
     * once 31 frames have been advanced.
     */
    public static boolean isExpired(int system) {
        return npcKinds[system] > 0 && portalTargets[system] > npcKinds[system];
    }

    /**
     * Setting the tick to -1 returns the slot to findFreeSlot; the system's particle block is
     * cleared as well.
     */
    public static void resetSystem(int system) {
        portalTargets[system] = -1;
        clearParticles(system * portalCount, (system + 1) * portalCount);
    }

    /**
     * computeBounds decodes the loaded effect entries, so loadPattern must have run for this slot
     * before positions are stored.
     */
    private static void storePositions(int system, int origX, int origY, int destX, int destY, boolean active) {
        npcX[system] = origX;
        npcY[system] = origY;
        npcHp[system] = destX;
        npcTarget[system] = destY;
        portalActive[system] = active;
        (new StringBuffer()).append("Instance ").append(system).append(" location orig=").append(npcX[system]).append(",").append(npcY[system]).append(" dest=").append(npcHp[system]).append(",").append(npcTarget[system]).toString();
        computeBounds(system);
    }

    public static void startSystem(int system, DialogScreen source, DialogScreen target, boolean active) {
        // Example: an anchor byte of 0x21 gives start anchor 1 (hit-box bottom) and end anchor 2
        // (hit-box centre).
        byte startAnchor = (byte)(npcStates[system] >>> 0 & 7);
        byte endAnchor = (byte)(npcStates[system] >>> 4 & 7);
        // A null target puts both ends on the source object.
        if (target == null) {
            target = source;
        }

        storePositions(system, anchorX(startAnchor, source), anchorY(startAnchor, source), anchorX(endAnchor, target), anchorY(endAnchor, target), active);
    }

    public static void drawSystem(int system) {
        // The box is moved to screen space by the same shift for its far corner, so its width and
        // height stay as computed.
        int screenX = toScreenX(pathXs[system]);
        int screenY = toScreenY(pathYs[system]);
        int right = pathLengths[system] + screenX - pathXs[system];
        int bottom = pathTimes[system] + screenY - pathYs[system];
        // Systems whose box lies wholly outside the view rectangle (focusIndex, highlight,
        // columnCount by bannerOffset) are neither drawn nor advanced, so their tick stands still
        // while culled.
        if (right >= focusIndex && bottom >= highlight && screenX <= focusIndex + columnCount && screenY <= highlight + bannerOffset) {
            int clipX = screenGraphics.getClipX();
            int clipY = screenGraphics.getClipY();
            int clipWidth = screenGraphics.getClipWidth();
            int clipHeight = screenGraphics.getClipHeight();
            // The caller's clip is saved and restored around the draw so that effects cannot draw
            // outside the view and the caller's later drawing is unaffected.
            screenGraphics.setClip(focusIndex, highlight, columnCount, bannerOffset);
            advanceSystem(system);
            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Anchor 2 uses the horizontal centre of the hit box; every other anchor keeps posX.
     */
    private static int anchorX(byte anchor, DialogScreen obj) {
        int x = obj.posX;
        switch(anchor) {
            case 2:
                x = (obj.hitLeft + obj.hitRight) / 2;
        }

        return x;
    }

    /**
     * Anchor 0 is the hit-box top, 1 the bottom and 2 the vertical centre; any other value keeps
     * posY.
     */
    private static int anchorY(byte anchor, DialogScreen obj) {
        int y = obj.posY;
        switch(anchor) {
            case 0:
                y = obj.hitTop;
                break;
            case 1:
                y = obj.hitBottom;
                break;
            case 2:
                y = (obj.hitTop + obj.hitBottom) / 2;
        }

        return y;
    }

    private static int findFreeSlot() {
        for(int i = 0; i < portalTargets.length; ++i) {
            if (portalTargets[i] == -1) {
                return i;
            }
        }

        return 0;
    }

    // scales a pattern value by cellSize / textLineCount, rounded
    private static int toGrid(int value) {
        // Example: with cellSize 24, a value of 10 gives (240 + 8) / 16 = 15.
        return (value * cellSize + textLineCount / 2) / textLineCount;
    }

    /**
     * Scales x about the centre of the 176-wide reference to boardRight. With boardRight 240, 0 maps
     * to 120 - 120 = 0; 176 gives delta -88, scaled (-21120 + 88) / 176 = -119 after integer
     * division, and a result of 239.
     */
    private static int mapX(int value) {
        int scaled = ((barWidth / 2 - value) * boardRight + barWidth / 2) / barWidth;
        return boardRight / 2 - scaled;
    }

    /**
     * Same centred scaling as mapX, from the 208-high reference to boardBottom; the rounding term is
     * added before division truncates toward zero, so equal distances above and below the centre
     * can round differently.
     */
    private static int mapY(int value) {
        int scaled = ((barBottom / 2 - value) * boardBottom + barBottom / 2) / barBottom;
        return boardBottom / 2 - scaled;
    }

    private static void advanceSystem(int system) {
        // Effects address particles from the first index of this system's block.
        doorCount = system * portalCount;
        int pos;
        // An entry of -1 in the first column means no pattern is loaded, and the effects are
        // skipped; the tick is still advanced.
        if (textPages[system][0] != -1) {
            for(int i = 0; i < textWidths[system]; ++i) {
                byte kind = (byte)(textPages[system][i] & 63);
                boolean flip = (textPages[system][i] & 64) != 0;
                pos = textOffsets[system][i];
                if (flip) {
                    // With flip set, the effect runs from destination back to origin and
                    // questState is the opposite of the unflipped case. Each entry reads three
                    // signed bytes (start x offset, y offset, end x offset), mirrors the x offsets
                    // by questState and then skips one byte.
                    questState = (byte)(npcHp[system] <= npcX[system] && (npcHp[system] != npcX[system] || !portalActive[system]) ? -1 : 1);
                    questCount = mapX(npcHp[system] + textColors[pos++] * questState);
                    shopCount = mapY(npcTarget[system] + textColors[pos++]);
                    shopStock = mapX(npcX[system] + textColors[pos++] * questState);
                    ++pos;
                } else {
                    // questState is +1 when the destination x is left of the origin, or equal to
                    // it with portalActive false, and -1 otherwise. Example: origin 50,
                    // destination 100 gives -1, so an x offset of 10 maps from 40.
                    questState = (byte)(npcHp[system] <= npcX[system] && (npcHp[system] != npcX[system] || !portalActive[system]) ? 1 : -1);
                    questCount = mapX(npcX[system] + textColors[pos++] * questState);
                    shopCount = mapY(npcY[system] + textColors[pos++]);
                    shopStock = mapX(npcHp[system] + textColors[pos++] * questState);
                    ++pos;
                }

                // gameSpeed and gameFrame hold the shift from mapped space to screen space at the
                // effect's start point.
                gameSpeed = toScreenX(questCount) - questCount;
                gameFrame = toScreenY(shopCount) - shopCount;
                shopPrice = portalTargets[system];
                runEffect(kind, pos, portalTargets[system]);
            }
        }

        // The tick wraps to 0 at the largest short instead of overflowing.
        if (portalTargets[system] == 32767) {
            portalTargets[system] = 0;
        } else {
            ++portalTargets[system];
        }

    }

    /**
     * Uses the same decoding as advanceSystem but builds the bounding box instead of drawing; the
     * first effect sets the box and each later one (i > 0) merges into it. The tick is left
     * unchanged.
     */
    private static void computeBounds(int system) {
        int pos;
        if (textPages[system][0] != -1) {
            for(int i = 0; i < textWidths[system]; ++i) {
                byte kind = (byte)(textPages[system][i] & 63);
                boolean flip = (textPages[system][i] & 64) != 0;
                pos = textOffsets[system][i];
                if (flip) {
                    questState = (byte)(npcHp[system] <= npcX[system] && (npcHp[system] != npcX[system] || !portalActive[system]) ? -1 : 1);
                    questCount = mapX(npcHp[system] + textColors[pos++] * questState);
                    shopCount = mapY(npcTarget[system] + textColors[pos++]);
                    shopStock = mapX(npcX[system] + textColors[pos++] * questState);
                    ++pos;
                } else {
                    questState = (byte)(npcHp[system] <= npcX[system] && (npcHp[system] != npcX[system] || !portalActive[system]) ? 1 : -1);
                    questCount = mapX(npcX[system] + textColors[pos++] * questState);
                    shopCount = mapY(npcY[system] + textColors[pos++]);
                    shopStock = mapX(npcHp[system] + textColors[pos++] * questState);
                    ++pos;
                }

                gameSpeed = toScreenX(questCount) - questCount;
                gameFrame = toScreenY(shopCount) - shopCount;
                shopPrice = portalTargets[system];
                applyBoundsType(system, kind, pos, i > 0);
            }

            (new StringBuffer()).append("Calculated bounds for system #").append(system).append(": left=").append(pathXs[system]).append(", top=").append(pathYs[system]).append(", right=").append(pathLengths[system]).append(", bottom=").append(pathTimes[system]).toString();
        }
    }

    /**
     * Only kinds 2 (trail) and 4 (strike) draw anything; the parameter positions they return are
     * not used here.
     */
    private static void runEffect(byte kind, int pos, int target) {
        switch(kind) {
            case 0:
                return;
            case 2:
                emitTrail(pos, target);
                break;
            case 4:
                applyStrike(pos);
        }

    }

    /**
     * Unless extend is set, the box is zeroed before dispatch, so kinds other than 2 and 4 leave a
     * zero box for this system; with extend set they leave the box of the earlier effects.
     */
    private static void applyBoundsType(int system, byte kind, int pos, boolean extend) {
        if (!extend) {
            pathXs[system] = 0;
            pathYs[system] = 0;
            pathLengths[system] = 0;
            pathTimes[system] = 0;
        }
        switch(kind) {
            case 0:
                return;
            case 2:
                computeSpanBounds(system, pos, extend);
                return;
            case 4:
                computeBoxBounds(system, pos, extend);
                break;
            default:
                break;
        }
    }

    /**
     * With extend false the box is overwritten; with extend true it grows to the union of the old
     * and new boxes.
     */
    private static void extendBounds(int system, int minX, int maxX, int minY, int maxY, boolean extend) {
        if (extend) {
            pathXs[system] = Math.min(minX, pathXs[system]);
            pathLengths[system] = Math.max(maxX, pathLengths[system]);
            pathYs[system] = Math.min(minY, pathYs[system]);
            pathTimes[system] = Math.max(maxY, pathTimes[system]);
        } else {
            pathXs[system] = minX;
            pathLengths[system] = maxX;
            pathYs[system] = minY;
            pathTimes[system] = maxY;
        }

    }

    /**
     * A nonzero first byte selects horizontal mode. The whole record is 25 bytes: this flag,
     * twelve single bytes and three 4-byte values.
     */
    private static int readHeader(int pos) {
        horizontalMode = textColors[pos++] != 0;
        return readParams(pos);
    }

    private static int readParams(int pos) {
        playerIndex = textColors[pos++];
        playerTeam = textColors[pos++];
        playerRole = (byte)toGrid(textColors[pos++]);
        playerClass = (byte)toGrid(textColors[pos++]);
        playerGold = (byte)toGrid(textColors[pos++]);
        // A negative length byte means the span from start x to end x in the effect's direction,
        // e.g. (40 - 100) * -1 = 60.
        if (playerGold < 0) {
            playerGold = (shopStock - questCount) * questState;
        }

        playerLevel = (byte)toGrid(textColors[pos++]);
        playerRank = (byte)toGrid(textColors[pos++]);
        playerMood = (byte)toGrid(textColors[pos++]);
        // firstParticle and playerStatus stay raw, as particle indices relative to the system's
        // block; emitTrail adds doorCount to them.
        firstParticle = (short)textColors[pos++];
        playerStatus = textColors[pos++];
        minSpeed = (byte)toGrid(textColors[pos++]);
        playerAlign = (byte)toGrid(textColors[pos++]);
        // little-endian 32-bit values
        colorA = textColors[pos++] & 255 | (textColors[pos++] & 255) << 8 | (textColors[pos++] & 255) << 16 | (textColors[pos++] & 255) << 24;
        colorB = textColors[pos++] & 255 | (textColors[pos++] & 255) << 8 | (textColors[pos++] & 255) << 16 | (textColors[pos++] & 255) << 24;
        colorC = textColors[pos++] & 255 | (textColors[pos++] & 255) << 8 | (textColors[pos++] & 255) << 16 | (textColors[pos++] & 255) << 24;
        return pos;
    }

    /**
     * Reads a 26-byte record: fourteen single bytes and three little-endian 32-bit values, with
     * sizes scaled by toGrid.
     */
    private static int readFrameParams(int pos) {
        bossPhase = (byte)toGrid(textColors[pos++]);
        bossState = (byte)toGrid(textColors[pos++]);
        bossMode = textColors[pos++];
        bossSpeed = 0;

        // collect the indices of the set direction bits
        for(byte bit = 0; bit < 8; ++bit) {
            if ((bossMode >> bit & 1) != 0) {
                bossData[bossSpeed++] = bit;
            }
        }

        bossRange = (byte)toGrid(textColors[pos++]);
        bossTimer = (byte)toGrid(textColors[pos++]);
        bossCount = toGrid(textColors[pos++]);
        bossAnim = textColors[pos++];
        baseLife = textColors[pos++];
        lifeJitter = textColors[pos++];
        slotCount = textColors[pos++];
        bossLevel = textColors[pos++];
        splitChance = (byte)toGrid(textColors[pos++]);
        baseSpeedX = (byte)toGrid(textColors[pos++]);
        speedJitter = (byte)toGrid(textColors[pos++]);
        colorNormal = textColors[pos++] & 255 | (textColors[pos++] & 255) << 8 | (textColors[pos++] & 255) << 16 | (textColors[pos++] & 255) << 24;
        colorBright = textColors[pos++] & 255 | (textColors[pos++] & 255) << 8 | (textColors[pos++] & 255) << 16 | (textColors[pos++] & 255) << 24;
        chestCount = textColors[pos++] & 255 | (textColors[pos++] & 255) << 8 | (textColors[pos++] & 255) << 16 | (textColors[pos++] & 255) << 24;
        return pos;
    }

    private static int emitTrail(int pos, int target) {
        pos = readHeader(pos);
        // Particles from firstParticle to playerStatus are split into playerTeam groups. Example:
        // first 0, status 20, team 4, index 1 and tick 2 give a step of 5 and a count of 20 / 4 +
        // 1 = 6. Group k then ends at (byte)(15 + k), capped at 20. From tick playerTeam onward,
        // or with index 0, a single group covers the whole range.
        int step = (playerStatus - firstParticle) / playerTeam;
        int count = target >= playerTeam || playerIndex == 0 ? 1 : (playerStatus - firstParticle) / (playerIndex * playerTeam) + 1;
        short start = firstParticle;
        // In horizontal mode the rank sign is multiplied by questState for the loop and multiplied
        // again afterwards, which restores it because questState is +1 or -1.
        if (horizontalMode) {
            playerRank *= questState;
        }

        for(int k = 0; k < count; ++k) {
            // Horizontal trails start at the effect x with y jittered over playerClass / 2 + 1,
            // and their boundary lies along x; vertical trails jitter x over playerRole / 2 + 1
            // and set their boundary along y.
            if (horizontalMode) {
                enemySpeed = questCount;
                enemyTimer = shopCount + nextRandomByte(playerClass / 2 + 1);
                enemyAnim = playerRole;
                enemyFlags = 0;
                boundaryValue = questCount + (playerRank > 0 ? 1 : -1) * (playerGold - randomInt(playerLevel));
            } else {
                enemySpeed = questCount + nextRandomByte(playerRole / 2 + 1);
                enemyTimer = shopCount;
                enemyAnim = 0;
                enemyFlags = playerClass;
                boundaryValue = shopCount + (playerRank > 0 ? 1 : -1) * (playerGold - randomInt(playerLevel));
            }

            if (playerIndex > 0 && target < playerTeam) {
                enemyRange = (short)((byte)(start + k * playerIndex + (target + 1) * step));
            } else {
                enemyRange = (short)playerStatus;
            }

            if (enemyRange > playerStatus) {
                enemyRange = (short)playerStatus;
            }

            // respawnParticles works on absolute indices, so both ends are shifted by doorCount.
            // firstParticle then becomes the relative end, so the next group starts where this one
            // ended.
            firstParticle += doorCount;
            enemyRange += doorCount;
            // Positions and speeds are converted to fixed point by fixedPointScale before the
            // particles are respawned.
            enemySpeed *= fixedPointScale;
            enemyTimer *= fixedPointScale;
            enemyAnim *= fixedPointScale;
            enemyFlags *= fixedPointScale;
            boundaryValue *= fixedPointScale;
            respawnParticles();
            firstParticle = (short)(enemyRange - doorCount);
        }

        if (horizontalMode) {
            playerRank *= questState;
        }

        // After the loop enemyRange still holds the absolute end of the last group, so the draw
        // covers from the original start to that end.
        firstParticle = start;
        drawParticles(firstParticle + doorCount, enemyRange);
        return pos;
    }

    /**
     * Uses the same geometry as emitTrail without the random parts: a horizontal span runs
     * playerGold along x in the rank's direction with a half-thickness of playerClass / 2 + 1 in
     * y. Example: x 50, direction -1 and length 30 give 20..50 after the swap.
     */
    private static void computeSpanBounds(int system, int pos, boolean extend) {
        readHeader(pos);
        int dir = playerRank;
        if (horizontalMode) {
            dir *= questState;
        }

        int x0;
        int x1;
        int y0;
        int y1;
        if (horizontalMode) {
            x0 = questCount;
            x1 = questCount + (dir > 0 ? 1 : -1) * playerGold;
            y0 = shopCount - (playerClass / 2 + 1);
            y1 = shopCount + (playerClass / 2 + 1);
        } else {
            x0 = questCount - (playerRole / 2 + 1);
            x1 = questCount + (playerRole / 2 + 1);
            y0 = shopCount;
            y1 = shopCount + (dir > 0 ? 1 : -1) * playerGold;
        }

        int tmp;
        // Ends are swapped so that min is never greater than max when they reach extendBounds.
        if (x0 > x1) {
            tmp = x1;
            x1 = x0;
            x0 = tmp;
        }

        if (y0 > y1) {
            tmp = y1;
            y1 = y0;
            y0 = tmp;
        }

        extendBounds(system, x0, x1, y0, y1, extend);
    }

    private static int applyStrike(int pos) {
        pos = readFrameParams(pos);
        // A nonzero bossCount becomes an absolute y (start y plus offset) in fixed point.
        if (bossCount != 0) {
            bossCount = (bossCount + shopCount) * fixedPointScale;
        }

        // A zero bossLevel is replaced by slotCount only on the system's first tick.
        if (bossLevel == 0 && shopPrice == 0) {
            bossLevel = slotCount;
        }

        updateParticles(questCount, shopCount, questState);
        // The draw covers slotCount particles from the start of this system's block.
        drawParticles(doorCount, doorCount + slotCount);
        return pos;
    }

    private static void computeBoxBounds(int system, int pos, boolean extend) {
        readFrameParams(pos);
        int minDx = 0;
        int maxDx = 0;
        int minDy = 0;
        int maxDy = 0;
        // The particle count is capped by the system lifetime. Reach is the larger start offset
        // plus count * (bossRange + bossTimer) / fixedPointScale; e.g. 4, 2, 10, 3, 1 and a scale
        // of 8 give 4 + 40 / 8 = 9.
        int count = Math.min(baseLife + lifeJitter, npcKinds[system]);
        int reach = Math.max(bossPhase, bossState) + count * (bossRange + bossTimer) / fixedPointScale;

        // Each set direction bit pushes the box out by reach on the side given by that bit's
        // signs.
        for(byte bit = 0; bit < 8; ++bit) {
            if ((bossMode >> bit & 1) != 0) {
                if (dirXSign[bit] > 0) {
                    maxDx = Math.max(maxDx, reach);
                } else {
                    minDx = Math.min(minDx, -reach);
                }

                if (dirYSign[bit] > 0) {
                    maxDy = Math.max(maxDy, reach);
                } else {
                    minDy = Math.min(minDy, -reach);
                }
            }
        }

        int left = minDx + questCount;
        int right = maxDx + questCount;
        int top = minDy + shopCount;
        int bottom = maxDy + shopCount;
        // Here bossCount is the toGrid value just read, not the fixed-point value applyStrike
        // builds, and when nonzero it sets the bottom directly.
        if (bossCount != 0) {
            bottom = shopCount + bossCount;
        }

        int tmp;
        if (left > right) {
            tmp = right;
            right = left;
            left = tmp;
        }

        if (top > bottom) {
            tmp = bottom;
            bottom = top;
            top = tmp;
        }

        extendBounds(system, left, right, top, bottom, extend);
    }

    private static void spawnSparkle() {
        // A sparkle appears on about 4 calls in 10 (remainders 0 to 3 of 0 to 9), at a random x,
        // with y at screenHeight2 and size 1 to 3. It takes the first free slot, and none is added
        // when all slots are busy.
        int x = Math.abs(random.nextInt()) % screenWidth;
        if (Math.abs(random.nextInt()) % 10 <= 3) {
            for(int slot = 0; slot < cacheTimes.length; ++slot) {
                if (cacheKeys[slot] == -1) {
                    cacheKeys[slot] = x;
                    cacheTimes[slot] = screenHeight2;
                    cacheHits[slot] = 1 + Math.abs(random.nextInt()) % 3;
                    break;
                }
            }
        }

    }

    private static void updateSparkles() {
        for(int i = 0; i < cacheTimes.length; ++i) {
            if (cacheKeys[i] != -1) {
                // The remainder of a signed int by 3 is -2 to 2, so x wanders both ways while y
                // rises by 3 per call.
                int drift = random.nextInt() % 3;
                cacheKeys[i] += drift;
                cacheTimes[i] -= 3;
                // At y 60 or less the slot is freed; at 90 or less the size drops to 1; at 120 or
                // less it is capped at 2.
                if (cacheTimes[i] <= 60) {
                    cacheKeys[i] = -1;
                    cacheTimes[i] = -1;
                } else if (cacheTimes[i] <= 90) {
                    cacheHits[i] = 1;
                } else if (cacheTimes[i] <= 120 && cacheHits[i] > 1) {
                    cacheHits[i] = 2;
                }

                if (cacheTimes[i] != -1) {
                    // Sparkles of size 2 or more are drawn as two half arcs in different colours
                    // (upper half then lower half); size 1 is a single pixel.
                    if (cacheHits[i] > 1) {
                        screenGraphics.setColor(11068159);
                        screenGraphics.drawArc(cacheKeys[i], cacheTimes[i], cacheHits[i], cacheHits[i], 0, 180);
                        screenGraphics.setColor(24186);
                        screenGraphics.drawArc(cacheKeys[i], cacheTimes[i], cacheHits[i], cacheHits[i], 0, -180);
                    } else {
                        screenGraphics.setColor(24186);
                        screenGraphics.fillRect(cacheKeys[i], cacheTimes[i], 1, 1);
                    }
                }
            }
        }

    }
}
