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
package unnamed;
import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wb.poseidon.game.EngineMIDlet;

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
public final class AnimationEngine extends TimerTask {

    public static short cursorX;

    public static short cursorY;

    public static short barGap;

    public static short barRight;

    public static int hudTop;

    public static int blockCount;

    public static int layoutFlags;

    public static int iconSize;

    public static int paddingSmall;

    public static int hudBottom;

    public static Random random;

    public static int offsetX;

    private static byte cursorState;

    public static byte currentScreen2;

    public static Graphics graphics;

    public static long startTime;

    public static long elapsedTime;

    public static short keyState;

    public static int currentMode;

    public static int lastMode;

    public static int horizontalOffset;

    public static int areaX;

    public static int areaY;

    public static int areaWidth;

    public static int areaHeight;

    public static int areaMode;

    /**
     * Holds only the glyph data assigned outside the code shown; nothing here reads it.
     */
    public static byte[] glyphPeak;

    private static boolean isSettingsMenu = false;

    public static EngineMIDlet midlet;

    public static GameCanvas currentScreen;

    public static Timer timer;

    public static TimerTask gameTask;

    public static int extraCount;

    public static final String[] resourceNames = { "/m", "/lmd", "/l01" };

    private static Image[] images;

    private static DirectGraphics directGraphics;

    public static int progress;

    /**
     * Default upper bound for progress; nothing here changes it.
     */
    public static int progressMax = 155;

    public static int readPosition;

    /**
     * One flat int pool for every loaded type: a per-type offset header followed by that type's
     * frame words. flagTable[type] gives where each type's block starts.
     */
    private static int[] actorQueue;

    /**
     * Shared frame table, reached from lookupFrame when a frame word has its top bit set.
     */
    private static int[] unitFrame;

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
     * Frame ids in play order; each one indexes unitTimer and unitType.
     */
    private static short[] unitSpeed;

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

    private static byte[] unitStance;

    /**
     * Four shorts per row, read as signed bytes; loadTransform copies them to spawnX, spawnY,
     * lastDirX and lastDirY.
     */
    private static short[] unitGoal;

    /**
     * Number of four-short rows in unitGoal.
     */
    public static int rowOffset;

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

    public static int rightCmdLabelIdx;

    public static int labelOffset;

    public static short horizontalWidth;

    /**
     * Fixed at six slots, so a mode config can list at most six items; unused slots hold -2.
     */
    public static short[] menuItems;

    /**
     * -2 until a mode config sets a menu.
     */
    public static int numMenuItems;

    public static short[] commandBarIds;

    public static boolean menuBuilt;

    /**
     * Pending target mode; changeMode switches to it when it differs from currentMode.
     */
    public static int hintCount;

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

    /**
     * Next free slot in optionMax while loading.
     */
    private static short optionStep;

    /**
     * Bytes in each type's header: one byte, one unsigned byte and two shorts make 6.
     */
    private static int ruleCount;

    /**
     * 1-based event offsets map to start positions in ruleData.
     */
    private static short[] ruleIds;

    public static byte[] ruleData;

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
        numMenuItems = -2;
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
        hintCount = modeID;
    }

    /**
     * Applies a pending mode request in this order: old mode's exit trigger (type 1), new config,
     * then new mode's entry trigger (type 0). The target is read before the exit trigger runs, so
     * a request made by that trigger stays pending until the next call.
     */
    private static void changeMode() {
        if(currentMode == hintCount)
            return;
        int oldMode = currentMode;
        int newMode = hintCount;
        applyModeTrigger(oldMode, 1);
        // Mode 49 returns to the previous mode.
        if(newMode == 49)
            newMode = lastMode;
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
        rightCmdLabelIdx = (int) ((int) (cellScores[modeID] >> 24) & 15);
        labelOffset = (int) ((int) (cellScores[modeID] >> 0) & 255);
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
                horizontalOffset = 0;
                horizontalWidth = (short) readShortAt(subCmdPos, cellKind);
                subCmdPos += 2;
                // Must not exceed six, the size of menuItems.
                numMenuItems = (int) cellKind[subCmdPos++];
                for(int h = 0; h < menuItems.length; h++)
                    menuItems[h] = (short) -2;
                for(int h = 0; h < (int) (numMenuItems); h++) {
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
     * DialogScreen.canUseSkill.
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
        return DialogScreen.canUseSkill(npc, motion);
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

}
