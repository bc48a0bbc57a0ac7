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
package unnamed;

import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import wb.poseidon.game.EngineMIDlet;

/**
 * Everything here is static, so every caller shares a single copy of the layout, sound and score
 * state.
 */
public final class AnimationEngine extends TimerTask {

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
     * Set to the canvas width by initGame. Despite its name, it holds no cursor position.
     */
    public static short cursorX;
    public static short screenHeight;
    /**
     * Left edge of the board, centred horizontally: centerX minus half of screenWidth.
     */
    public static short clipX;
    public static short clipY;
    /**
     * Right edge of the board, centerX plus half of screenWidth. With the values from initLayout
     * on a 176-pixel-wide canvas, this comes to 176.
     */
    public static short cellWidth;
    public static short cellHeight2;
    /**
     * Board size in pixels, gridColumns times cellSize. With 11 columns of 16 pixels this is 176.
     * The 13 rows make screenHeight2 208.
     */
    public static short screenWidth;
    public static short screenHeight2;
    public static short centerX;
    public static short centerY;
    public static short barGap;
    public static short animPhase;
    public static short barWidth2;
    public static short barHeight2;
    public static short barTop;
    public static short barRight;
    public static short extraWidth;
    public static short extraHeight;
    public static short gridColumns;
    public static short gridRows;
    public static int cellCols;
    public static int lineGap;
    public static String recordStoreName;
    public static short bannerHeight;
    public static int barHeight;
    public static int blockCount;
    public static int layoutFlags;
    public static int hudTop;
    public static int iconSize;
    public static int paddingSmall;
    public static int colorIndex;
    public static int arrowWidth;
    public static int arrowHeight;
    public static Graphics backBuffer;
    public static boolean firstRun;
    public static boolean menuVisible;
    public static boolean actorsReady;
    public static boolean autoSaveDone;
    public static int offsetX;
    public static int offsetY;
    public static Random random;
    public static byte currentScreen2;
    public static boolean dirty;
    public static int lastEvent;
    public static long startTime;
    public static short cellSize;
    public static long deadline;
    public static long currentTime;
    public static int highlightedOption;
    public static int scrollPos;
    public static boolean isScrollable;
    public static short gaugeValue;
    public static int fieldRow;
    public static int bonusScore;
    public static int maxHealth;
    public static int difficulty;
    public static int baseDamage;
    public static int bonusDamage;
    public static EngineMIDlet midlet;
    public static GameCanvas engine;
    public static Timer timer;
    public static TimerTask gameTask;
    public static int extraCount;
    public static Image backgroundImage2;
    private static byte dataIndexA;
    private static byte dataIndexB;
    private static byte bufferIndex = 0;
    /**
     * Fields below this point are filled by initGame, by its helpers, or by code that runs later.
     */
    public static short[] animationFrames;
    public static String[] labelTexts;
    public static byte labelCount;
    public static byte bonusTier;
    private static int[][] charTable;
    public static DataInputStream dataStream;
    public static int currentResourceFile;
    private static byte[][] packedSections;
    public static int dataPos;
    public static int gridHeight;
    public static int rowOffset;
    public static int colOffset;
    public static int lastKeyCode;
    public static int currentMode;
    public static int dialogIndex;
    public static int hintCount;
    public static int cursorMoves;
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
    public static byte[] itemTypes;
    public static boolean[] entryValid;
    public static byte[] difficultyModes;
    public static int[] entryScores;
    public static byte[] entryCounts;
    /**
     * Indexed as [difficulty - 1][rank 0-2][0 = score, 1 = elapsed count]. A score of 0 marks an
     * empty rank.
     */
    public static int[][][] difficultyTables;
    public static int menuCount;
    public static boolean englishOnly;
    public static int entryTotal;
    public static byte currentItem;
    public static int pendingX;
    public static int pendingY;
    public static int pendingZ;
    public static boolean firstRun2;
    public static int lastUpdateTime;
    public static int frameCounter;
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
    private static byte defaultSound;
    /**
     * Sound currently requested, or -1 when there is none. requestSound and requestDefaultSound
     * set it, and advanceSoundQueue consumes it.
     */
    private static byte currentSound;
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
    public static int passengerCount;
    /**
     * Retry delay in ms that advanceSoundQueue waits between passes. initGame sets it to 500.
     */
    private static int battleX;
    /**
     * Delay in ms that scheduleCheck adds after a play step is sent.
     */
    private static int battleY;
    /**
     * Divisor that turns a load delay into a wait. startLoad waits loadDelays[id] / battleTimer
     * ms.
     */
    private static int battleTimer;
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
     * Last sound sent a start or play step. advanceSoundQueue compares it with currentSound to
     * decide whether a start may go out at once.
     */
    private static byte battleStep;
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
     * Index of the last entry in the immediate queue. The value -1 means the queue is empty.
     */
    private static int battleScore;
    private static byte battleResult;
    /**
     * Set after a start step was sent on a first pass. The next pass then takes the branch that
     * moves the sound to pending.
     */
    private static boolean battleWon;
    private static boolean battleOver;
    /**
     * Loaded clips by id. Only slot 0 is filled in this class, from the bg.ott resource.
     */
    public static Sound[] soundClips;
    public static byte activeSound;
    public static int[] orderList;
    public static int lastRemovedId;
    public static int cameraRef;
    public static int hitCount;
    public static int animFrame;
    public static int animStep;
    public static int baseHeight;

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
        barHeight = baseHeight + 2;
        blockCount = 15;
        gridColumns = 11;
        gridRows = 13;
        cellSize = 16;
        screenWidth = (short) (gridColumns * cellSize);
        screenHeight2 = (short) (gridRows * cellSize);
        clipX = (short) (centerX - screenWidth / 2);
        clipY = (short) (centerY - screenHeight2 / 2);

        cellWidth = (short) (centerX + screenWidth / 2);
        cellHeight2 = (short) (centerY + screenHeight2 / 2);
        bannerHeight = 35;
        hudTop = 20;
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
     * Places a bar relative to the board. barHeight2 is the board's right edge (clipX + 176).
     * barWidth2 is the board's bottom minus 10, since 5 * 16 / 8 is 10. With cellHeight2 at 208,
     * barWidth2 is 198 and barGap is 22.
     */
    private static void computeBounds() {

        barTop = screenWidth;
        barRight = barTop;
        animPhase = clipX;
        barHeight2 = (short) (animPhase + barTop);
        barWidth2 = (short) (cellHeight2 - 5 * cellSize / 8);
        barGap = (short) (barWidth2 - barRight);
    }


    /**
     * Allocates the sound tables and stores the timing parameters. initGame passes id 2 as the
     * default sound, 500 ms delays, and a divisor of 8. Every loadDelays entry starts at 0, so
     * startLoad skips each id until a positive delay is stored for it.
     */
    private static void initQueue(byte soundId, int posX, int posY, int timerMs) {
        battleResult = 9;
        battleWon = false;
        battleOver = false;
        loadDelays = new int[MAX_SOUND_EFFECTS];
        queuedSounds = new byte[MAX_SOUND_EFFECTS];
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
     * Reads the named resource with one read into soundData and copies the bytes that read
     * returned into an array of exactly that length. It builds a Sound in format 1, the tone
     * format of com.nokia.mid.sound.Sound. The resource must fit in the buffer it is given.
     */
    private static Sound loadSound(MIDlet m, String name, byte[] soundData) throws Exception {
        DebugLog.printAtLevel(5, "jjjjjjjjjjjjjjjjjjjjjjjj");
        DataInputStream in = new DataInputStream(m.getClass().getResourceAsStream(name));
        DebugLog.printAtLevel(5, "hhhhhhhhhhhhhhhhhhhh");
        int length = in.read(soundData);
        byte[] trimmed = new byte[length];
        System.arraycopy(soundData, 0, trimmed, 0, trimmed.length);
        Sound s = new Sound(trimmed, 1);
        in.close();
        return s;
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
     * or while firstRun is set. The on-demand load fills only slot 0, so any other id needs its
     * clip already in soundClips.
     */
    private static void playSound(byte soundId, boolean play) {
        if ((play) && (soundId != -2)) {
            if (soundClips[soundId] == null) {

                DebugLog.printAtLevel(5, "fffffffffffff");

                loadBackgroundSound(soundId, play);
            }
            if ((activeSound != soundId) || (firstRun)) {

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
     * Runs once at start-up. It needs engine and midlet to be set first, because the canvas size
     * and the application properties are read from them.
     */
    private static void initGame() {
        cursorX = (short) engine.width;
        screenHeight = (short) engine.height;
        // The centre must be known before initLayout, which centres the board on it.
        centerX = (short) (cursorX / 2);
        centerY = (short) (screenHeight / 2);

        cameraRef = 0;
        hitCount = 0;
        animFrame = 0;
        animStep = 0;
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
        setupGrid(20, 50);
        loadLayoutData();
        initTiles((byte) cellSize, (byte) 35, 91, (byte) 1);
        configureView(13);
        initQueue((byte) 2, 500, 500, 8);

        // A missing or non-numeric property makes parseInt throw. The catch then leaves extraCount
        // as it was.
        try {
            extraCount = Integer.parseInt(midlet.getAppProperty("MIDlet-QuickLaunch"));
        } catch (Exception e) {
        }
        try {
            // Only the exact value 1 turns on englishOnly. Anything else leaves it false, or
            // unchanged if parsing fails.
            englishOnly = Integer.parseInt(midlet.getAppProperty("MIDlet-EnglishOnly")) == 1;
        } catch (Exception e) {
        }

        // Sized from initStore's counts: 3 entries and 4 menu slots. There are 3 difficulties,
        // each with 3 ranks of (score, elapsed).
        orderList = new int[menuCount];
        itemTypes = new byte[entryTotal];
        entryValid = new boolean[entryTotal];
        difficultyModes = new byte[entryTotal];
        entryScores = new int[entryTotal];
        entryCounts = new byte[entryTotal];
        difficultyTables = new int[3][3][2];
    }

    /**
     * Returns flags and counters to their start values. labelCount of -1 marks "not chosen yet",
     * which action 7 tests.
     */
    private static void initState() {
        resetState2();


        currentScreen2 = 0;
        firstRun = true;
        menuVisible = true;
        actorsReady = true;

        labelCount = -1;
        currentItem = 0;
        baseDamage = 0;
        bonusDamage = 0;
        bonusTier = 0;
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

        int score = (sc - DialogScreen.getSecondsLeft() + (single - DialogScreen.elapsed) * 180);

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
                if (extraCount == 1) {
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
                    menuVisible = true;
                    firstRun = true;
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
                menuVisible = true;
                break;

            case 10:
                firstRun = true;
                break;

            case 11:
                saveSettings();
                break;

            case 12:
                saveIfNeeded();
                break;

            case 13:
                menuVisible = false;
                break;

            case 14:
                firstRun = false;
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
                autoSaveDone = false;
                break;

            case 18:
                autoSaveDone = true;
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
                // currentItem must be 1 to 3 here and in action 41. The value 0 set by initState
                // would index -1.
                return entryValid[(currentItem - 1)];

            case 24:
                if (!englishOnly) {
                    setSubEntry(dialogIndex++, 96, 28);
                }

                break;

            case 25:
                if (firstRun) {
                    highlightedOption = 0;
                } else {
                    highlightedOption = 1;
                }
                break;

            case 26:
                if (actorsReady) {
                    highlightedOption = 0;
                } else {
                    highlightedOption = 1;
                }
                break;

            case 27:
                actorsReady = true;
                break;

            case 28:
                actorsReady = false;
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
                if (autoSaveDone) {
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
                if (entryValid[(currentItem - 1)]) {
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
}
