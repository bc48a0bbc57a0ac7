/*
 * A timer-driven game engine that keeps nearly all game, input, text, resource and graphics state
 * in static fields, with each scheduled instance of the class acting as one timer task. startGame
 * loads the mode table and game data, creates the Timer and schedules a task whose run method
 * enters runTickLoop. Key presses pass through a small state machine: onPressStart and onPressEnd
 * record presses, prepareInputState and advanceInputState move the state on, and dispatchKey sends
 * the key to a handler chosen by lastKeyCode. The tile cache is built by initTileCache and then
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

public final class AnimationEngine extends TimerTask {
    /**
     * Set elsewhere; when true, the next menu key removes one entry from the menu by decrementing
     * dialogIndex, once, before handling the key.
     */
    private static boolean isSettingsMenu = false;
    private static boolean isPaused       = false;
    public static short cursorX;
    public static short screenHeight;
    public static short clipX;
    public static short clipY;
    public static short cursorY;
    public static short screenWidth;
    public static short screenHeight2;
    public static short centerX;
    public static short centerY;
    public static short barGap;
    public static short barTop;
    public static short barRight;
    public static short barWidth2;
    public static short barHeight2;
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
    public static int elapsedMs;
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
    public static Graphics screenGraphics;
    public static Graphics backBuffer;
    public static boolean firstRun;
    public static boolean menuVisible;
    public static boolean actorsReady;
    public static boolean autoSaveDone;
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
    public static boolean cutsceneActive;
    /**
     * Window in milliseconds for a repeated press of the same key; resetState2 sets it to 600.
     */
    public static long frameTimestamp;
    public static boolean menuOpen;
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
    public static int cursorSlot;
    public static int dialogCount;
    public static int scrollTop;
    public static int scrollLines;
    public static int scrollStep;
    public static int scrollPos;
    public static boolean isScrollable;
    public static short dialogFlags;
    public static int bonusScore;
    public static int maxHealth;
    public static int difficulty;
    public static int baseDamage;
    public static int bonusDamage;
    public static int bonusArmor;
    public static String errorMessage = null;
    public static EngineMIDlet midlet;
    public static GameCanvas currentScreen;
    public static Timer timer;
    public static TimerTask gameTask;
    public static String logBuffer = "";
    public static int extraCount;
    /**
     * One entry per resource file; packedSections is sized from this array, so its length fixes
     * the number of sections that can be held.
     */
    public static final String[] resourceNames = {"/m", "/lmd", "/l01"};
    private static Image[] images;
    private static byte tilesPerRow;
    private static byte[] tileShades;
    private static boolean hasTileAtlas;
    private static Image manipulatedTiles;
    public static Image tileSheet;
    private static int[] cachedTiles;
    /**
     * -2 before initTileCache runs, -1 once an atlas exists but no tile set is selected, otherwise
     * the image id of the active tile set.
     */
    private static int currentTile = -2;
    private static int cachedTileCount;
    private static Graphics tileGraphics;
    private static DirectGraphics directGraphics;
    private static DirectGraphics directSheet;
    private static Image activeTile;
    private static Image activeTileAlt;
    public static byte tileDim;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutOffsetX;
    private static int layoutOffsetY;
    private static byte dataIndexA;
    private static int[] dataOffsets;
    private static int dataCount;
    private static byte[] dataBytes;
    private static byte[] dataFlags;
    private static byte dataIndexB;
    public static byte[] sharedData;
    public static byte[] sharedFlags;
    private static int bufferLen = 0;
    private static byte bufferIndex = 0;
    public static String currentMessage;
    public static short[] itemIds;
    public static short itemTotal;
    public static short itemCursor;
    public static short[] stringOffsets;
    public static String[] strings;
    public static byte language;
    public static int textLength;
    public static byte textMode;
    /**
     * Static initializers run in textual order, so this is already 155 when the static block sizes
     * itemIds from it.
     */
    public static int itemCapacity = 155;
    public static int itemLimit = 55;
    public static int itemIndex;
    public static byte selectedItem = -1;
    private static int[][] resourceTables;
    public static int readPosition;
    public static int sectionEnd;
    public static DataInputStream dataStream;
    public static int currentResourceFile;
    private static byte[][] packedSections;
    public static int[] colorTable;
    public static int[] sectionSizes;
    public static byte[] sectionTypes;
    public static int sectionCount;
    public static String headerText;
    public static String[] headerLines;
    public static int gridHeight;
    private static int[] behaviorTable;
    private static int[] actorStates;
    private static int[] actorTimers;
    private static short[] actorOffsets;
    private static int actorCount;
    private static int actorLimit;
    private static boolean behaviorsLoaded;
    private static boolean unitsVisible;
    private static int[] actorQueue;
    private static int[] unitFrame;
    private static short[] unitOffsets;
    private static short unitCount;
    public static short[] unitIds;
    private static short[] unitPaths;
    private static int[] unitTimer;
    private static byte[] unitType;
    private static int[] unitDamage;
    private static int[] unitArmor;
    private static int[] unitLevel;
    private static short[] unitExp;
    private static byte[] unitFlags;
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
    public static int rowOffset;
    private static int[] cellScores;
    private static int cellCount;
    private static byte cellFlag;
    private static short cellMinX;
    private static short cellMinY;
    private static short[] cellHeights;
    private static short[][] cellGrid;
    private static short[] cellOrder;
    private static byte[] cellKind;
    /**
     * Selects the key handler in dispatchKey: 0 and 3 dialog, 1 menu, 2 scrolling view, 4 MapData.
     */
    public static int lastKeyCode;
    public static int repeatCount;
    public static short menuSel;
    public static short[] menuItems;
    public static int dialogIndex;
    /**
     * Each entry holds an action code in its low byte; slot 0 belongs to one soft key and slot 1
     * to the other, and slot 1 is also used for keys 8 and 53.
     */
    public static short[] softKeyActions;
    public static boolean hintVisible;
    public static int hintCount;
    private static int[] optionValues;
    private static short[] optionKeys;
    private static int[] optionMax;
    private static int[] optionMin;
    private static short optionSel;
    private static short optionTop;
    private static int optionCur;
    private static short[] ruleIds;
    public static byte[] ruleData;
    public static int ruleCount;
    public static boolean rulesLoaded;
    private static int[] bitMasks;
    private static int[] propertyIndex;
    private static Object[] dataStores;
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
    public static byte currentItem;
    public static int lastUpdateTime;
    public static int frameCounter;
    public static int tickCount;
    public static boolean tickPaused;
    public static int passengerCount;
    public static int passengerLimit;
    private static Object[] loadLocks;
    private static int[] loadDelays;
    private static byte loadStage;
    private static byte loadStep;
    private static long battleEnd;
    private static int battleTimer;
    private static byte battleStep;
    public static int battleScore;
    private static int battleX;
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
    public static Sound[] sounds;
    public static byte currentSound;
    public static int[] soundLengths;
    public static int soundVolume;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int cameraRef;
    public static int cameraTarget;
    public static int animFrame;
    public static int animStep;
    public static short[] animSequence;
    private static int effectCount;
    public static int bufferRows;
    public static int bufferCols;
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
    public static byte effectKind;
    public static int gameSpeed;
    public static int gameFrame;
    public static int[] particlePosX;
    public static int[] particlePosY;
    public static int[] particleVelX;
    public static int[] particleVelY;
    public static int[] pathLengths;
    public static byte[] particleLife;
    public static byte[] particleType;
    public static byte[] particleColor;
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
    public static byte questState;
    public static int questCount;
    public static int shopCount;
    public static int shopIndex;
    public static int shopPrice;
    private static byte[][] shopItems;
    private static short[][] shopPrices;
    private static byte[] shopStock;
    private static short[] shopIds;
    private static byte[] shopFlags;
    private static int shopTotal;
    public static int pendingX;
    public static int pendingY;
    private static int slotCount;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotValue;
    private static Font font;
    public static int fontHeight;
    public static int textColor;

    static {
        // Runs after all field initializers above, so itemCapacity and resourceNames already hold
        // their values here.
        itemIds = new short[itemCapacity];
        itemTotal = 0;
        stringOffsets = new short[183];
        // One table per resource file, matching the three names in resourceNames.
        resourceTables = new int[3][];
        currentResourceFile = -1;
        packedSections = new byte[resourceNames.length][];
        sounds = new Sound[1];
        currentSound = -1;
        effectCount = 0;
        slotCount = 4;
        slotX = new int[slotCount];
        slotY = new int[slotCount];
        slotValue = new int[slotCount];
        // MIDP constants: proportional face, plain style, small size; the height is cached so text
        // layout need not ask the font again.
        font = Font.getFont(32, 0, 8);
        font.charWidth('\u9648');
        fontHeight = font.getHeight();
        textColor = 11984877;
    }

    /**
     * startScheduled also creates a new instance whenever it is passed no task, so this helper
     * construction and settings setup repeat for every such task and not only at start.
     */
    public AnimationEngine() {
        new EngineHelper(EngineMIDlet.instance);
        font.charWidth('\u9648');
        Settings.init(17);
        Settings.set(5, "55555555555555555");
    }

    /**
     * Called on the Timer thread; timer.schedule with a single delay runs a task once, so a
     * further tick needs a new task to be scheduled.
     */
    public final void run() {
        runTickLoop();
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
        rescheduleDelay(elapsedMs);
        scheduleTask(new AnimationEngine());
        deadline = deadlineMs;
        resetState3();
    }

    /**
     * Schedules only when no task is pending, so repeated calls never stack several ticks on the
     * timer.
     */
    public static void scheduleTask(TimerTask task) {
        autoSaveDone = false;
        if (gameTask == null) {
            startScheduled(task);
        }
    }

    /**
     * Records that the engine stopped by setting autoSaveDone and cutsceneActive, runs one
     * processTick, and cancels the pending task only if that tick returns true.
     */
    public static void pauseGame() {
        if (currentMode == 38) {
            enterMode2(33);
        }
        advanceInputState();
        cutsceneActive = true;
        autoSaveDone = true;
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
        cutsceneActive = false;
        frameTimestamp = 600L;
        menuOpen = false;
        deadline = 0L;
        timerDelay = 0L;
        currentTime = 0L;
        currentMode = 0;
        dialogCount = 0;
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
        if (lastEvent == key && currentTime - startTime < frameTimestamp) {
            menuOpen = true;
            pendingKey = lastEvent;
            frameTime = currentTime;
            cutsceneActive = false;
            return;
        }
        // A different key starts a fresh press and clears holdEnabled. Pressing the same key
        // outside the window changes only inputState, so frameTime keeps the earlier press time.
        if (pendingKey != key) {
            cutsceneActive = false;
            pendingKey = key;
            frameTime = currentTime;
            menuOpen = false;
            holdEnabled = false;
        }
    }

    /**
     * Handlers fire only on release and only when holdEnabled is set. advanceInputState runs after
     * every handler, so a key handled here moves the input state on by one step.
     */
    private static void dispatchKey(int key) {
        switch (lastKeyCode) {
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
                MapData.handleEvent(key);
                break;
            default:
                logUnhandledKeyPress();
                break;
        }
        advanceInputState();
    }

    /**
     * After a repeat press, startTime and lastEvent stay unchanged, so a third press within the
     * window is measured from the first press.
     */
    public static void onPressEnd(int key) {
        if (!menuOpen) {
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
        // cutsceneActive, which the key handlers set after acting, hides the pending key so one
        // press is not acted on again.
        if (cutsceneActive) {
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
                    cutsceneActive = true;
                    break;
                case 5:
                case 6:
                    scrollPos++;
                    if (scrollPos > maxScroll) {
                        scrollPos = maxScroll;
                    }
                    cutsceneActive = true;
                    break;
                default:
                    break;
            }
        } else {
            // When the view cannot scroll, the keys jump straight to an end instead of stepping.
            switch (key) {
                case 1:
                case 2:
                    scrollPos = maxScroll;
                    break;
                case 5:
                case 6:
                    scrollPos = -maxScroll;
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
                // The mask leaves 0..255: 29 asks for a mode change to cursorSlot, 0..31 goes to
                // applyModeTrigger for the current mode, and other values do nothing.
                if ((keyCode = softKeyActions[actionSlot] >> 0 & 0xff) == 29) {
                    requestMode(cursorSlot);
                } else if (keyCode != -2 && keyCode >= 0 && keyCode < 32) {
                    applyModeTrigger(currentMode, keyCode);
                }
                cutsceneActive = true;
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
        cutsceneActive = true;
        if (isSettingsMenu) {
            dialogIndex--;
            isSettingsMenu = false;
        }
        int slot = 0;
        switch (key) {
            case -897646383:
            case -897646382: {
                int actionSlot = key == -897646382 ? 0 : 1;
                int keyCode;
                // Action 13 triggers the currently highlighted menu entry.
                if ((keyCode = softKeyActions[actionSlot] >> 0 & 0xff) == 13) {
                    // The highlighted entry is menuItems[dialogCount], and its low byte is the
                    // trigger it fires.
                    int value = menuItems[dialogCount] >> 0 & 0xff;
                    applyModeTrigger(currentMode, value);
                    return;
                }
                if (keyCode == 29) {
                    requestMode(cursorSlot);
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
                // The highlight wraps within 0..dialogIndex-1: with four entries, moving up from 0
                // gives 3.
                if (--dialogCount < 0) {
                    dialogCount = dialogIndex - 1;
                }
                markDirty();
                return;
            case 5:
            case 6:
                // Moving down from entry 3 of four wraps to 0.
                if (++dialogCount >= dialogIndex) {
                    dialogCount = 0;
                }
                markDirty();
                break;
            case 8: {
                int keyCode;
                // The low byte of an entry is never negative, so any entry up to 31 fires and
                // higher values are ignored.
                if ((keyCode = menuItems[dialogCount] >> 0 & 0xff) >= 0 && keyCode < 32) {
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
                cutsceneActive = true;
                int actionSlot = key == -897646382 ? 0 : 1;
                int keyCode;
                if ((keyCode = softKeyActions[actionSlot] >> 0 & 0xff) == 29) {
                    requestMode(cursorSlot);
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
                cutsceneActive = true;
                int keyCode;
                if ((keyCode = softKeyActions[1] >> 0 & 0xff) >= 0 && keyCode < 32) {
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
        // Thread.yield gives other threads the processor while the loop spins. With elapsedMs 50
        // and startDelay 5 it waits until 45 ms have passed and returns about -5, which is how far
        // the frame ended before the full period.
        while ((elapsed = System.currentTimeMillis() - frameStart) < elapsedMs - startDelay) {
            Thread.yield();
        }
        return elapsed - elapsedMs;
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
        tilesPerRow = perRow;
        tileShades = new byte[4];
        for (int index = 0; index < tileShades.length; index++) {
            tileShades[index] = lookupByte(9, index);
        }
        if (tileCount > 0) {
            // Rounds up: 10 tiles at 4 per row gives 9 / 4 + 1 = 3 rows, so the sheet is 4 by 3
            // tiles.
            int rows = (tileCount - 1) / tilesPerRow + 1;
            // A single tile-sized scratch image, with Nokia DirectGraphics views on it and on the
            // sheet for drawing.
            manipulatedTiles = Image.createImage(tileDim, tileDim);
            tileSheet = Image.createImage(perRow * tileDim, rows * tileDim);
            tileGraphics = tileSheet.getGraphics();
            directGraphics = DirectUtils.getDirectGraphics(manipulatedTiles.getGraphics());
            directSheet = DirectUtils.getDirectGraphics(tileGraphics);
            cachedTiles = new int[tileCount];
            currentTile = -1;
            cachedTileCount = 0;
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
        cachedTileCount = 0;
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
                for (int cached = 0; cached < cachedTileCount; cached++) {
                    if (cachedTiles[cached] == tile) {
                        found = 1;
                    }
                }
                if (found == 0) {
                    cacheTile(tile);
                }
            }
        }
    }
}
