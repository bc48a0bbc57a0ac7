/*
 * Holds one game object's state as instance fields (position, sprite-relative box, world hit box,
 * motion offsets, flags), plus a static area shared by all objects: the current room's tile grid,
 * sprite lookup tables and per-room level data. loadMetadata sizes the per-room arrays and reads
 * each room's cell entries. loadLevel clears the grid, then either passes saved records from
 * mapData to readBlock or reads object offsets through AnimationEngine. saveRoom stores packObject records
 * back into mapData. Movement goes through traceMove, which writes the allowed step into the
 * static deltaX/deltaY, so moves must run one object at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class DialogScreen
{
    public static boolean enabled;

	/**
	 * Pixel size of one tile; opcodes 8, 40, 41, 46 and 47 use it to turn tile coordinates into
	 * pixel positions.
	 */
	public static int tileSize;
    public static DialogScreen
            player;
    public int anchor;

    /**
     * Read by cases 95, 96 and 111, which test the parent's state and kind; dropHeldItem
     * writes the player's values into it and then sets it to null.
     */
    public DialogScreen parent;
    /**
     * Pool actors of kind 26 are left out of the grid stamps.
     */
    public byte kind; 
    public int timer;  
    public byte state;
	/**
	 * Pending action code written by other actors' opcodes (84, 92, 93, 4 and others); execute
	 * itself never reads it.
	 */
	public byte action;
   /**
    * Actor fields below are per instance; the static fields interleaved with them are shared by
    * the whole level.
    */
   public DialogScreen owner;
    /**
     * The value -1 marks an unused slot in items, actorPool and enemies. A carrier of kind 27
     * makes the carried actor linked, and an actor of kind 27 also checks the companion in
     * scanNeighborContacts; other values choose the force rules.
     */
    public byte kind2;
    /**
     * Decides which hitbox side counts as the front, and makes the ground search try the column to
     * the left first (columnStep -1).
     */
    public boolean facingLeft;
	/**
	 * Chooses the branch taken by opcodes 24 and 25; opcode 23 sets it on player2 from a cell's
	 * kind2, and opcode 102 folds it down.
	 */
	public int currentAction; 
    public short spriteId;
    public int energy;
    /**
     * Object origin. Every move adds the same delta to posX/posY and to centerX/bottom, so the two
     * pairs stay a fixed distance apart.
     */
    public int posX;
    public int posY;
    public int homeX;
    /**
     * With homeX, the position that opcode 96 saves; resetState sets both to -1.
     */
    public int homeY;
    /**
     * Checked against AnimationEngine's zoneLeft..zoneRight and zoneTop..zoneBottom ranges to
     * decide whether items, enemies, companion and excludeB take part in contacts.
     */
    public int centerX;
    public int bottom;
    /**
     * The ground search tries its second side only while offsetY is 0, and type 7 tiles block only
     * while offsetY is 0 or more; both offsets also feed the force rules.
     */
    public int offsetX;
    public int offsetY;
    public boolean dead;
    public boolean falling;
	/**
	 * Holds packed tile coordinates for opcodes 79, 85 and 95, and a bit index for opcode 101.
	 */
	public int angle; 
    /**
     * boundTop, anchorLeft, anchorBottom and anchorRight form a box relative to posX/posY.
     * applyAnchor sets it from the sprite transform and clearAnchor zeroes it.
     */
    public int boundTop; 
    public int anchorLeft;
    public int anchorBottom;
    public int anchorRight;
    /**
     * Bit set read once by applyAnchor and then reset to 0. Each bit chooses which edge or centre
     * of the old box the new box is aligned to.
     */
    public byte anchorFlags;
    /**
     * Hitbox edges in pixels, inclusive on every side: the alignment tests add one to hitRight and
     * hitBottom, so a box from 32 to 47 spans exactly one 16-pixel tile.
     */
    public int hitTop;	
    public int hitLeft;
    public int hitBottom;
    public int hitRight;
    /**
     * Compared with waterLevel by the force rules, with worldBottom + 1 used as the exclusive
     * lower edge.
     */
    public int worldTop;
    public int worldBottom;
    /**
     * When set, moves skip traceMove entirely and are applied in full.
     */
    public boolean hidden;
	/**
	 * After moveBy in opcode 95, masked to decide whether riders or the actor in the way receive
	 * action 4.
	 */
	public int blockTimer;
  /**
   * cellRow, cellCol, cellWidth and cellHeight are parallel per-area arrays sharing one index with
   * areaVisited and blocked. The map divides cellRow and cellCol by 11 but multiplies cellWidth
   * and cellHeight directly, so positions are stored in units eleven times finer than sizes.
   */
  public static int[] cellRow;
    public static int[] cellCol; 
    public static byte[] cellWidth; 
    public static byte[] cellHeight;
    public static byte activeSlot;
    /**
     * Height of the tile grid in rows; zoneCols is its width. Tile reads and bounds checks use both.
     */
    public static short zoneRows;
    public static short zoneCols;
    /**
     * Value getTile returns for any coordinate outside the grid.
     */
    private static byte mode;
    /**
     * Tile grid of 33*33 = 1089 ints, stored row by row at row * zoneCols + column.
     */
    public static int[] frameIds;
    private static int[] roomOffsets;
    /**
     * Saved object records, indexed by room and then by object. An empty inner array means the
     * room has no saved state, so loadLevel reads it from the resource instead.
     */
    public static byte[][][] mapData;
    /**
     * Three parallel 21-entry tables: keyStates, spriteCodes and spriteY. A keyStates value of -1
     * ends the scan in findSprite and the flag helpers, and bit 15 of a keyStates entry is a flag.
     */
    public static short[] keyStates;
    public static short[] spriteCodes;
    public static short[] spriteY;
    public static short[] deltaTable;
    public static byte[] objectSubtypes;
    /**
     * Set of used values in which 0 marks a free slot, so 0 itself cannot be recorded. cells below
     * works the same way.
     */
    public static int[] lanes;
    public static int[] cells;
    public static boolean[] triggered;
    public static short[] baseTiles;
    public static byte[] mapCells;
    /**
     * Output of traceMove and of the move helpers: the displacement actually applied in the last
     * move.
     */
    public static int deltaX;
    public static int deltaY;

    /**
     * Four force accumulators that stepPlayer fills. Entries 0 and 1 go into this frame's move,
     * and entries 2 and 3 go into offsetX/offsetY.
     */
    public static int[] areaCounts;
    private static int[] savedOffsets;
    public static boolean[] blocked;
    public static int flashY;
   /**
    * Countdown in milliseconds set by startTimer; drawClock shows it as whole seconds and draws a
    * minus sign when it goes negative.
    */
   public static long timeLeftMs;
   /**
    * Total time in seconds; -1 hides the clock. The time-linked water mode divides by it, so it
    * must be non-zero there.
    */
   public static int timeLimit;
    public static boolean timerPaused;
    /**
     * Baseline for the next elapsed-time subtraction, reset by resumeTimer and by every
     * updateTimer call.
     */
    public static long lastTickMs;
    public static int secondaryActorIndex;
    private static int spawnTimer;
    private static boolean spawnPending;
    public static int healthX;
    public static int healthY;
    public static int barX;
    public static int barY;
    public static int bonusX;
    public static int energyY;
    public static int hintY;
    public static int labelY;
    public static int infoY;
    public static int panelX;
    public static int noticeY;
    public static int reserved;
    public static int barHeightA;
    public static int barHeightB;
    public static int barHeightC;
    public static int barHeightD;
   /**
    * Per-frame step subtracted from waterLevel, clamped to plus or minus tileSize and never 0 once
    * computed.
    */
   public static int waterStep;
    private static int scrollY;
    private static int scrollStep;
    private static boolean scrollLocked;
    private static boolean scrollDirty;

    public static int[] levelFlags;
    public static int cycleLength;
    /**
     * Case 34 compares the in-tile offset of hitLeft against minOffset when facing right, and the
     * offset of hitRight against maxOffset when facing left.
     */
    private static int minOffset;
    private static int maxOffset;
    /**
     * Reassigned by spawn kinds 0 and 41 and by triggers 16, 20 to 24, 27, 32 and 35, so any code
     * using it sees whichever actor was chosen last.
     */
    public static DialogScreen player2;
    public static DialogScreen companion;
    /**
     * The type codes packed into grid cells are 3 for enemies, 4 for actorPool, 5 for items, 1 for
     * companion and 2 for excludeB; resolveActorRef decodes them back to these collections.
     */
    public static DialogScreen[] enemies;
	/**
	 * Scanned by opcode 108; an entry with kind2 of -1 is skipped, which is the value opcode 57
	 * writes.
	 */
	public static DialogScreen[] actorPool;
    public static DialogScreen[] items;
    public static boolean frozen;
    /**
     * Recreated with six false entries by every initLevel call. Each entry gates one actor kind in
     * spawnFromCode, so those kinds stay absent until their entry is set.
     */
    private static boolean[] cleared;
    /**
     * Row stride of cellData, and also the column count that scanHorizontal uses as its right-hand
     * limit.
     */
    public static int columnOffset;
    /**
     * Number of grid rows; it bounds the row below the actor and the stamped pixel region.
     */
    public static int gridCols;
    /**
     * Grid column that holds the actor's horizontal centre; the ground search starts here.
     */
    public static int anchorOffset;
    /**
     * Grid row that holds the actor's bottom pixel.
     */
    public static int gridGapB;
    public static int cursorIndex;
    /**
     * Pixel gap below which applyContactFlags marks an actor as near, even if the strips just
     * outside the sides do not touch it.
     */
    public static int clearance;
    /**
     * Outputs of computeActorGeometry relative to firstRow and firstCol. The front and back
     * indices are flat cellData indices one column beyond the hitbox on the actor's bottom row.
     */
    public static int actorFrontIndex;
    public static int actorBackIndex;

    public static int actorTopRow;
    public static int actorBottomRow;
    public static int actorLeftCol;
    /**
     * Set to defaults by computeActorGeometry and overwritten by tryStandOn with the flat index of
     * the supporting cell and the column it was found in.
     */
    public static int cameraX2;

    public static int floorRow;
    public static int columnStep;
    /**
     * Row-major grid. The low byte holds the tile type, bits 0x100 to 0x800 hold side marks, bits
     * 12 to 23 hold a packed actor reference, and higher bits hold contact flags.
     */
    public static int[] cellData;
    public static int waterRow;
    /**
     * Last event stored by handleEvent. It is written only when input is not locked and, in
     * subStates 3 to 5, only when no message is showing and nothing is blocking.
     */
    public static int inputEvent;
   /**
    * Selects the branch updateState runs; triggers and cutscenes change it between frames.
    */
   public static int subState;
    public static int animTick;
    public static int elapsed;
    /**
     * Used by spawn kind 73 as a count of optional enemies still allowed. Each optional enemy
     * spawned decrements it, and none spawn while it is 0 or less.
     */
    public static int enemyBudget;
    /**
     * Index of the next enemies slot that spawnFromCode fills. It only grows until initLevel sets
     * it back to zero.
     */
    public static int spawnedEnemies;
    /**
     * Counts every kind-73 code seen, whether or not it spawned an enemy.
     */
    public static int activeCount;

    public static int levelIndex;
   /**
    * Target value that waterLevel moves toward, set in pixels by water triggers (getSpriteSize
    * times tileSize).
    */
   public static int waterTarget;
   /**
    * Current value, moved by waterStep per frame toward waterTarget, or computed from the remaining
    * time when floodTimer is -1.
    */
   public static int waterLevel;
   /**
    * Positive means move over that many seconds, 0 means snap at once, -1 means follow the
    * countdown.
    */
   public static int floodTimer;
    public static int boundTopRow;
    public static int boundBottomRow;
    public static int boundStep;
    public static boolean inMenu;
    public static boolean altActive;
    public static boolean directional;

    public static boolean heroFaceRight;

    public static DialogScreen excludeB;

    private static int shadowKey;
    private static boolean shadowHeld;
    private static int lastShadowKey;
    private static boolean lastShadowHeld;
    public static boolean bossLevel;

    public static int levelFile;
    public static int scaleStep;
    public static boolean levelExit;
    public static boolean levelEntered;
    /**
     * applyRepulsion scans the first ten entries unconditionally, so the array needs at least ten.
     */
    public static DialogScreen[] activeSlots;
    private static boolean hudVisible;


    public static boolean heroActive;

    private static long lastInputTime;
    private static int inputX;
    private static int inputY;
    private static int inputDX;
    private static int inputDY;
    private static int inputHold;
    private static boolean inputLocked = false;
    private static boolean inputRepeat = false;
   private static boolean bossSpawned = false;
   private static boolean overlayVisible = false;
    private static boolean sequenceMatched;
    private static int sequenceIndex;
    private static int sequencePos;
    private static int sequenceTimer;
    /**
     * Each row is a camera path: packed tile positions that end in -2. In the third row, -3 entries
     * sit between them.
     */
    private static int[][] cameraPaths = {{packPosition(29, 72), packPosition(29, 28), packPosition(5, 28), packPosition(5, 47), packPosition(29, 72), -2},
            {packPosition(31, 6), packPosition(31, 6), -2},
            {packPosition(17, 28), packPosition(27, 28), -3, packPosition(22, 22), -3, packPosition(9, 28), -3, packPosition(17, 28), -2},
            {packPosition(7, 9), packPosition(14, 9), -2}, {packPosition(14, 9), packPosition(7, 9), -2}};
    private static int sequenceStep = 1;
    private static int sequenceKey;
    private static boolean cheatActive;
    private static boolean cheatUsed;
    private static int[] padKeys = new int[4];
    private static int[] padStates = new int[4];
    private static int[] softKeys = new int[2];
    private static int[] softKeyStates = new int[2];
    private static boolean softLeftDown = false;
    private static boolean softRightDown = false;
    private static boolean keysEnabled = true;
    private static boolean[] padPressed = new boolean[4];
    public static int exitX;
    public static int exitY;
    public static int exitRoom;
    public static boolean exitRequested;

    public static int mouseState;
    public static long saveTime;
  /**
   * A value of 1 marks an area as visited; it is then shown on the map and its enemies and items
   * get markers.
   */
  public static byte[] areaVisited;
    private static byte bufferValue;
	/**
	 * Records the effect id for each allocated effect slot, so slot indices must stay below 29.
	 */
	private static byte[] bufferBytes = new byte[29];
    public int spawnX;
    public int spawnY;
   /**
    * Air meter kept between 0 and 240 by updateAir; resetState fills it to 240.
    */
   public long air;
    public byte subtype;
    public int hitPoints;
    public long timestamp;
    /**
     * Decides which of two high bits an actor's stamp carries. Cells stamped by an actor that is
     * not alive are protected from later stamps, and scanNeighborContacts only considers pool
     * actors that are not alive.
     */
    public boolean alive;
    public boolean solid;
    public boolean pushable;
    public boolean climbable;
    public boolean onGround;
    public boolean active;
    public boolean collected;
    public boolean paused;
    public DialogScreen  carried;
    public boolean linked;

	/**
	 * Chooses the cutscene in opcode 55 and the cleared entry in opcode 57, so it must be a valid
	 * index there.
	 */
	public byte carryType;
    private static int bufferOffset;
    private static int bufferLength;
    private static int bufferCursor = 0;

    /**
     * Allocates the tables the first time it runs and clears them on every later call, so the same
     * arrays are reused across loads.
     */
    public static void resetArrays()
    {
        if (frameIds == null)
        {
            frameIds = new int[(int) (33 * 33)];
            keyStates = new short[21];
            spriteCodes = new short[21];
            spriteY = new short[21];
            objectSubtypes = new byte[21];
            deltaTable = new short[21];
            lanes = new int[48];
            cells = new int[24];
            triggered = new boolean[27];
        } else
        {
            // Sets keyStates to -1 so that sprite lookups stop at the first entry rather than
            // matching stale data.
            for (int j = 0; j < 21; j++)
            {
                keyStates[j] = -1;
                spriteCodes[j] = 0;
                spriteY[j] = 0;
                objectSubtypes[j] = 0;
                deltaTable[j] = 0;
            }

            for (int j = 0; j < 48; j++)
                lanes[j] = 0;

            for (int j = 0; j < 24; j++)
                cells[j] = 0;

            for (int j = 0; j < 1089; j++)
                frameIds[j] = 0;

        }
    }

    /**
     * Fills the per-room tables for level fileOffset from the resource at 1024. The values must be
     * taken in the exact order they appear, because every read follows on from the one before. Any
     * exception ends the reads and is discarded, so later arrays keep their earlier contents.
     */
    public static void loadMetadata(int fileOffset)
    {
        try
        {

            new StringBuffer().append("Loading Metadata for fileOffset ").append(fileOffset).toString();
            levelFile = fileOffset;
            AnimationEngine.seekResource(1024);
            short levelPtrs[] = AnimationEngine.readShortArray();
            AnimationEngine.readShort();
            // The pointer table gives the level's byte offset; skipping it lands on that level's
            // room count.
            AnimationEngine.skipBytes(levelPtrs[fileOffset]);
            short rooms = AnimationEngine.readShort();


            cellCol = new int[rooms];
            cellRow = new int[rooms];
            cellWidth = new byte[rooms];
            cellHeight = new byte[rooms];


            initCollisionMask(rooms);
            // The existing mapData is kept only while AnimationEngine.continuing is set and it holds more
            // rooms than this level needs. That keeps saved room state across reloads; in every
            // other case each room starts with an empty record list.
            if(mapData == null || !AnimationEngine.continuing || mapData.length<=rooms) {
                mapData = new byte[rooms][][];

                for (int i = 0; i < rooms; i++) {
                    mapData[i] = new byte[0][];
                }
            }

            // Each room entry is read as column, row, width, height, in that order, and then
            // loadFlag(i) runs.
            for(int i=0; i<rooms; i++) {
                cellCol[i] = AnimationEngine.readInt() ;
                cellRow[i] = AnimationEngine.readInt();
                cellWidth[i] = AnimationEngine.readByte();
                cellHeight[i] = AnimationEngine.readByte();
                readSwitchState(i);
            }

            // Each offset section is handed to loadActorState in turn.
            short offsetSections = AnimationEngine.readShort();
            for (int i=0; i<offsetSections; i++)
            {
                int offset = AnimationEngine.readInt();

                loadActorState(offset);
            }



            // The two tile index tables come last in the metadata block.
            baseTiles = AnimationEngine.readShortArray(); // get the index table for base tiles
            new StringBuffer().append("Loading index table for base tiles ").append(baseTiles.length).toString();
            mapCells = AnimationEngine.readByteArray(); // get the index table for over tiles
            new StringBuffer().append("Loading index table for over tiles ").append(mapCells.length).toString();
        }
        catch(Exception e){}


    }

    /**
     * Builds room `room` of level fileOffset from the resource at 2048. A room of -1 skips no room
     * offset and reads from where the offset table ends. The grid is wiped first, linkParents and
     * loadTileData run after the objects are in place, and an exception drops the rest of the
     * load.
     */
    public static void loadLevel(int fileOffset, int room) {
        int roomN = room;

        try {
            // Clears all 1089 grid cells so nothing from the previous room is left.
            for (int i = 0; i < 1089; i++) {
                frameIds[i] = 0;
            }

            new StringBuffer().append("Level_levelDef ").append(2048).append(", room ").append(room).append(", fileOffset ").append(0).toString();
            AnimationEngine.seekResource(2048);
            short levelPtrs[] = AnimationEngine.readShortArray();
            AnimationEngine.readShort();
            AnimationEngine.skipBytes(levelPtrs[fileOffset]);
            roomOffsets = AnimationEngine.readIntArray();
            AnimationEngine.readInt();
            if (room > -1) {
                new StringBuffer().append("room offset:").append(roomOffsets[room]).append(" #of rooms ").append(roomOffsets.length).toString();
                AnimationEngine.skipBytes(roomOffsets[room]);
            }
            short preset = AnimationEngine.readShort();

            loadFrameIndex(preset);
            short objectCount = AnimationEngine.readShort();

            // Saved records are used only when the room has some and the level is not fileOffset
            // 1; level 1 always reads its objects fresh.
            if (roomN > -1 && mapData[roomN].length != 0 && fileOffset != 1) {
                //write objects from ram

                for (int i = 0; i < (mapData[roomN].length ); i++) {
                    readBlock(mapData[roomN][i]);

                }

            } else {
                //write objects from ROM
                for (int i = 0; i < (objectCount); i++) {
                    int offset = AnimationEngine.readInt();
                    loadActorState(offset);
                }

            }

            linkParents();

            loadEntryTable();
        } catch (Exception exception) {
        }
        System.gc();
    }


    /**
     * Returns the raw tile at row x, column y. Example: with zoneCols = 20, tile (3,5) is
     * frameIds[65].
     */
    public static int getTile(int x, int y)
    {
        if (x < zoneRows && y < zoneCols && x >= 0 && y >= 0)
        {
            // An x above 176 is reduced by 176 before indexing.
            if (x > 176)
                x -= 176;
            return frameIds[x * zoneCols + y];
        } else
        {
            return mode;
        }
    }

    private static boolean isInBounds(int i, int j)
    {
        if (i >= 0 && i < zoneRows && j >= 0 && j < zoneCols)
            return true;
        return false;
    }

    /**
     * Returns bits 3 to 5 of the tile, so a tile value of 44 gives (44 >> 3) & 7 = 5. Outside the
     * grid it returns 0, not mode.
     */
    private static byte getTileType(int x, int y)
    {
        if (x >= 0 && x < zoneRows && y >= 0 && y < zoneCols)
        {
            if (x > 176)
                x -= 176;
            return (byte)(frameIds[x * zoneCols + y] >> 3 & 7);
        } else
        {
            return 0;
        }
    }

    /**
     * Note the argument order: i is compared with spriteY and j with spriteCodes. The returned
     * keyStates value may carry the bit-15 flag, which makes it negative.
     */
    private static short findSprite(int i, int j)
    {
        for (int k = 0; k < keyStates.length && keyStates[k] != -1; k++)
        {
            if (spriteCodes[k] == j && spriteY[k] == i)
                return keyStates[k];
        }

        return -1;
    }

    /**
     * Sets bit 15 on every matching entry until the -1 terminator. The compound assignment casts
     * back to short, so 5 becomes -32763.
     */
    private static void setSpriteFlag(int sprDef, int val)
    {
        int k = 0;
        do
        {
            if (k >= keyStates.length || keyStates[k] == -1)
                return;
            if (spriteCodes[k] == val && spriteY[k] == sprDef)
                keyStates[k] |= 0xffff8000;
            k++;
        } while (true);
    }

    /**
     * Masks with 0x7fff, which undoes setSpriteFlag; -32763 returns to 5.
     */
    private static void clearSpriteFlag(int sprDef, int val)
    {
        int k = 0;
        do
        {
            if (k >= keyStates.length || keyStates[k] == -1)
                return;
            if (spriteCodes[k] == val && spriteY[k] == sprDef)
                keyStates[k] &= 0x7fff;
            k++;
        } while (true);
    }

    /**
     * The short is sign-extended to int, but masking with & 1 after >>> 15 still isolates bit 15.
     */
    private static boolean isSpriteFlagged(short sprixe)
    {
        int flag = 0;
        flag = sprixe >>> 15 & 1;
        if (flag == 1)
            return true;
        return false;
    }

    /**
     * Unlike findSprite, this scans the whole table and ignores the -1 terminator.
     */
    private static int indexOfSprite(int sprDef, int val)
    {
        for (int k = 0; k < keyStates.length; k++)
            if (spriteCodes[k] == val && spriteY[k] == sprDef)
                return k;

        return -1;
    }

    private static int getSpriteSize(int i)
    {
        return deltaTable[i];
    }

    private static int getObjectSubtype(int i)
    {
        return objectSubtypes[i];
    }

    private static boolean hasUsedValue(int val)
    {
        for (int j = 0; j < lanes.length; j++)
            if (lanes[j] == val)
                return true;

        return false;
    }

    /**
     * Fills the first zero slot. When the table is full, the value is dropped without notice.
     */
    private static void addUsedValue(int val)
    {
        for (int j = 0; j < lanes.length; j++)
            if (lanes[j] == 0)
            {
                lanes[j] = val;
                return;
            }

    }

    private static boolean hasUsedSlot(int val)
    {
        for (int j = 0; j < cells.length; j++)
            if (cells[j] == val)
                return true;

        return false;
    }

    private static void addUsedSlot(int val)
    {
        for (int j = 0; j < cells.length; j++)
            if (cells[j] == 0)
            {
                cells[j] = val;
                return;
            }

    }

    /**
     * Rebuilds mapData[room] from the objects whose kind2 is not -1, using one packObject record
     * per object, and then passes all of mapData to trimOversizedZones.
     */
    public static void saveRoom(DialogScreen objs[], int room)
    {
        int rom = room;
        //count how many objects we are saving
        int x = 0;
        for (int i = 0; i < objs.length; i++) {
            if (objs[i].kind2 != -1) x++;
        }


        new StringBuffer().append("saving ").append(x).append(" objects in room ").append(rom).toString();

        mapData[rom] = new byte[x][];
        x = 0;

        for(int i=0; i<objs.length; i++) {

            if(objs[i].kind2 != -1) {
                // An object of kind2 22 in state 1 is stored as state 2, with position fields set
                // to -1 and spriteId set to 280.
                if ((objs[i].kind2 == 22)&&(objs[i].state == 1)) {
                    //a destroyed enemy has been saved, revert it back to normal (without killing the ememy)
                    objs[i].posX = -1; objs[i].posY = -1;
                    objs[i].centerX = -1; objs[i].bottom = -1;
                    objs[i].spriteId = 280;
                    objs[i].state=2;
                }
                mapData[rom][x++] = serializeActor(objs[i]);
            }
        }

        trimOversizedZones(mapData);

    }
    
    /**
     * Replaces the accumulator with a new zeroed array of four entries.
     */
    public static void resetOffsets()
    {
        areaCounts = new int[4];
    }

    // Steps along the move line (Bresenham) until a collision is found;
    // leaves the allowed movement in deltaX/deltaY and returns the collision bits.
    private static int traceMove(DialogScreen w1, int moveX, int moveY)
    {
        // A zero move returns at once with a zero delta.
        if (moveX == 0 && moveY == 0) {
            deltaX = 0;
            deltaY = 0;
            return 0;
        }

        int targetX = w1.posX + moveX;
        int targetY = w1.posY + moveY;
        int hit = 0;
        boolean moved = false;
        int startX = w1.posX;
        int endX = targetX;
        int startY = w1.posY;
        int endY = targetY;
        // When the move is steep, x and y are swapped so the loop always steps one unit along the
        // longer axis.
        boolean steep = Math.abs(endY - startY) > Math.abs(endX - startX);

        if(steep)
        {
            int swap = startX;
            startX = startY;
            startY = swap;
            swap = endY;
            endY = endX;
            endX = swap;
        }
        int dx = Math.abs(endX - startX);
        int dy = Math.abs(endY - startY);
        int error = 0;
        int errorStep = dy;
        int x = startX;
        int y = startY;
        int stepX = startX < endX ? 1 : -1;
        int stepY = startY < endY ? 1 : -1;
        int curX = x;
        int curY = y;
        int lastX = startX;
        int lastY = startY;

        if(steep)
        {
            curX = y;
            curY = x;
        }
        // Example for move (4,2): dx = 4 and errorStep = 2, so y steps on the 2nd and 4th x steps,
        // giving offsets (1,0) (2,1) (3,1) (4,2).
        while(x != endX)
        {
            moved = true;
            lastX = x;
            lastY = y;
            x += stepX;
            error += errorStep;
            if(2 * error > dx)
            {
                y += stepY;
                error -= dx;
            }
            curX = x;
            curY = y;
            int originX = startX;
            int originY = startY;
            if(steep)
            {
                curX = y;
                curY = x;
                originX = startY;
                originY = startX;
            }
            // The offset from the start is added to the current hit box, so collisions are tested
            // at each candidate position without moving the object.
            int offX = curX - originX;
            int offY = curY - originY;
            int left = w1.hitLeft + offX;
            int top = w1.hitTop + offY;
            int right = w1.hitRight + offX;
            // The first nonzero set of collision bits stops the walk, and lastX/lastY keep the
            // position before the blocking step.
            if((hit = collectCollisionBits(w1, top, left, w1.hitBottom + offY, right, moveX, moveY)) != 0) break;
        }

        int originX = startX;
        int originY = startY;
        // Swaps the saved position back into real x/y order after a steep walk.
        if(steep)
        {
            originX = startY;
            originY = startX;
            int swap = lastX;
            lastX = lastY;
            lastY = swap;
        }
        // With no collision, the object takes the full end point. With a collision on the first
        // step, lastX/lastY are still the start, so the delta is 0.
        if(hit == 0 && moved)
        {
            lastX = curX;
            lastY = curY;
        }
        deltaX = lastX - originX;
        deltaY = lastY - originY;

        return hit;
    }
    /**
     * worldTop and worldBottom are measured from the bottom field, not from posY.
     */
    private static void updateBounds(DialogScreen w1)
    {
        w1.hitTop = w1.posY + w1.boundTop;
        w1.hitLeft = w1.posX + w1.anchorLeft;
        w1.hitBottom = w1.posY + w1.anchorBottom;
        w1.hitRight = w1.posX + w1.anchorRight;
        w1.worldTop = w1.bottom + w1.boundTop;
        w1.worldBottom = w1.bottom + w1.anchorBottom;
    }


    /**
     * Moves the player for one frame. It requires areaCounts to have been allocated by
     * resetOffsets. Forces are summed, the move is traced, the delta is applied, and the speed is
     * then adjusted on any axis that hit something.
     */
    public static void stepPlayer()
    {
        areaCounts[0] = 0;
        areaCounts[1] = 0;
        areaCounts[2] = 0;
        areaCounts[3] = 0;

        //move yerself
        if(!player.hidden)
        {
            // Adds up computeForces for indices 0 to 4. A hidden player gets no forces, so only
            // its stored offsets move it.
            for(int i = 0; i < 5; i++)
            {
                int ai[] = computeForces(i, player);
                areaCounts[0] += ai[0];
                areaCounts[1] += ai[1];
                areaCounts[2] += ai[2];
                areaCounts[3] += ai[3];
            }

        }
        int j1 = player.offsetX + areaCounts[0];
        int k1 = player.offsetY + areaCounts[1];

        if(player.hidden)
        {
            deltaX = j1;
            deltaY = k1;
            player.blockTimer = 0;
        } else {
            int flag2 = traceMove(player,j1, k1);
            player.blockTimer = flag2;

        }

        player.posX += deltaX;
        player.posY += deltaY;
        player.centerX += deltaX;
        player.bottom += deltaY;
        player.offsetX += areaCounts[2];
        player.offsetY += areaCounts[3];
        // When a blocking bit is set for the direction the speed points in, that speed is set to
        // zero. Example: offsetX > 0 together with any bit of 0x8000800 clears offsetX.
        if((player.blockTimer & 0x8000800) != 0 && player.offsetX > 0 || (player.blockTimer & 0x4000400) != 0 && player.offsetX < 0)
            player.offsetX = 0;
        if((player.blockTimer & 0x2000200) != 0 && player.offsetY > 0 || (player.blockTimer & 0x1000100) != 0 && player.offsetY < 0)
            player.offsetY = 0;
        updateBounds(player);
        // The cap is applied after the move. Example: offsetY 14 plus an areaCounts[3] of 4 gives
        // 18, which is clamped to 16 for the next frame.
        if(player.offsetY > 16)
            player.offsetY = 16;

        computeActorGeometry(player);
    }


    /**
     * Same collision-limited move as stepPlayer, with no forces and no speed changes.
     */
    private static void moveBy(DialogScreen w1, int j, int k)
    {
        if(w1.hidden)
        {
            deltaX = j;
            deltaY = k;
            w1.blockTimer = 0;
        } else
        {
            int l = traceMove(w1, j, k);
            w1.blockTimer = l;
        }
        w1.posX += deltaX;
        w1.posY += deltaY;
        w1.centerX += deltaX;
        w1.bottom += deltaY;
        updateBounds(w1);
    }


    /**
     * Refreshes the object's relative box from its sprite's transform and then recomputes the
     * world hit box. A negative spriteId clears the box.
     */
    public static void renderObject(DialogScreen w)
    {

        if(w.spriteId >= 0)
        {
            AnimationEngine.loadTransform(w.spriteId);
            if(AnimationEngine.weaponReady) applyAnchor(w, AnimationEngine.lastDirX, AnimationEngine.lastDirY, AnimationEngine.spawnX, AnimationEngine.spawnY);
            else clearAnchor(w);
            if(AnimationEngine.spawnAllowed) applyMoveLimit(w, AnimationEngine.cameraX, AnimationEngine.cameraY);
        } else
        {
            clearAnchor(w);

        }
        updateBounds(w);
    }


    /**
     * Edges are inclusive, so boxes that only touch still count as overlapping.
     */
    private static boolean boxesOverlap(int top1, int left1, int bottom1, int right1, int top2, int left2, int bottom2, int right2)
    {
        if(right1 >= left2 && left1 <= right2 && top1 <= bottom2 && bottom1 >= top2)
            return true;
        else
            return false;
    }

    private static boolean objectsOverlap(DialogScreen w, DialogScreen w1)
    {
        if(w.hitRight >= w1.hitLeft && w.hitLeft <= w1.hitRight && w.hitTop <= w1.hitBottom && w.hitBottom >= w1.hitTop)
            return true;
        else
            return false;
    }

    /**
     * Swaps in a new relative box and can shift the object so that one edge or centre of the new
     * box stays where the old one was.
     */
    private static void applyAnchor(DialogScreen w, short boxX, short boxY, short boxWidth, short boxHeight)
    {
        int left = boxX;
        int right = boxX + boxWidth;
        // When facing right, the box is mirrored about the origin: boxX 2 with width 6 gives left
        // -8 and right -2.
        if(w.facingLeft)//flipped
        {
            left = right * -1;
            right = boxX * -1;
        }
        int top = boxY;
        int bottom = boxY + boxHeight;
        // Flags on the same axis override one another in order, so bit 4 replaces bit 1 and bit
        // 0x10 replaces both.
        if(w.anchorFlags != 0)
        {
            int shiftX = 0;
            int shiftY = 0;
            if((w.anchorFlags & 1) != 0)
                shiftX = w.anchorLeft - left;
            if((w.anchorFlags & 2) != 0)
                shiftY = w.boundTop - top;
            if((w.anchorFlags & 4) != 0)
                shiftX = w.anchorRight - right;
            if((w.anchorFlags & 8) != 0)
                shiftY = w.anchorBottom - bottom;
            // Centres the boxes. Example: an old span of -4..4 and a new span of 2..10 give a
            // shift of (0 - 12) / 2 = -6.
            if((w.anchorFlags & 0x10) != 0)
                shiftX = ((w.anchorLeft + w.anchorRight) - left - right) / 2;
            if((w.anchorFlags & 0x20) != 0)
                shiftY = ((w.boundTop + w.anchorBottom) - top - bottom) / 2;
            // traceMove is called with the shift, but its return value is not used. deltaX/deltaY
            // are then overwritten with the full shift.
            traceMove(w,shiftX, shiftY);
            deltaX = shiftX;
            deltaY = shiftY;
            w.posX += deltaX;
            w.posY += deltaY;
            w.centerX += deltaX;
            w.bottom += deltaY;
        }
        w.anchorLeft = left;
        w.anchorRight = right;
        w.boundTop = top;
        w.anchorBottom = bottom;
        // Clearing the flags means an alignment is applied once per request.
        w.anchorFlags = 0;
    }

    private static void clearAnchor(DialogScreen w)
    {
        w.anchorLeft = 0;
        w.anchorRight = 0;
        w.boundTop = 0;
        w.anchorBottom = 0;
        w.anchorFlags = 0;
    }

    /**
     * dead and falling act as one-shot requests. Each one sets a speed (offsetX = i, negated when
     * facing right; offsetY = j) and is then cleared.
     */
    private static void applyMoveLimit(DialogScreen w, int i, int j)
    {
        if(w.dead)
        {
            w.offsetX = (w.facingLeft ? -1 : 1) * i;
            w.dead = false;
        }
        if(w.falling)
        {
            w.offsetY = j;
            w.falling = false;
        }
    }

    /*
     * Builds a small tile grid around one actor for collision and movement, and works out per-step
     * force values for actors. computeActorGeometry fills cellData from the level tiles and marks
     * which neighbouring tiles touch the hitbox sides. It then stamps the hitboxes of nearby items,
     * pool actors, enemies, companion and excludeB into the cells, and searches for a cell the actor
     * can stand on. Shared statics (the grid size, firstRow and firstCol, cameraX2 and floorRow) carry
     * results between these steps and out to callers. collectCollisionBits reports which sides of a
     * moving box meet blocking tiles or pool actors. computeForces fills the shared four-slot
     * blockerMap, which initForceBuffer must allocate first.
     */

    /**
     * Instances carry a pixel hitbox and state flags; the statics hold the shared actor collections
     * and a collision grid that is reused for whichever actor is being processed.
     */

    public static boolean isBossStage;
    /**
     * Four force slots shared by every computeForces call. The same array is returned each time,
     * so a caller must read it before the next call.
     */
    private static int[] blockerMap;
    /**
     * Tile coordinates of cellData[0]: cell i maps to row firstRow + i / columnOffset and column
     * firstCol + i % columnOffset.
     */
    public static int firstRow;
    public static int firstCol;

	/**
	 * Diagonal direction 1 to 4 read by setVelocityFromDirection; any other value means no
	 * movement.
	 */
	public byte attackState;
    public boolean attacking;
    public boolean draining;
    public boolean dying;
    public boolean hidden2;
    /**
     * Results of the ground search, reset near the end of each computeActorGeometry call.
     */
    public boolean onPlatform;

    // Fills the collision grid around the actor and looks for the cell it stands on.
    private static void computeActorGeometry(DialogScreen actor) {
        // The grid's top row sits gridGapB rows above the row of the bottom pixel, and its left
        // column sits anchorOffset columns left of the centre column. With tileSize 16, hitLeft
        // 32, hitRight 47, hitBottom 63, gridGapB 2 and anchorOffset 1: firstRow = 3 - 2 = 1 and
        // firstCol = 79 / 32 - 1 = 1, so the actor is at grid column 1, row 2.
        firstRow = (actor.hitBottom / tileSize) - gridGapB;
        firstCol = ((actor.hitLeft + actor.hitRight) / (2 * tileSize)) - anchorOffset;
        waterRow = ((waterLevel - (actor.worldTop - actor.hitTop)) / tileSize) - firstRow;
        actorTopRow = (actor.hitTop / tileSize) - firstRow;
        // These defaults stay in place when no supporting cell is found.
        cameraX2 = cursorIndex + columnOffset;
        floorRow = anchorOffset;
        // Grid columns of the hitbox's left and right edges.
        int leftCol = (actor.hitLeft / tileSize) - firstCol;
        int rightCol = (actor.hitRight / tileSize) - firstCol;
        // Facing right puts the front one column left of the hitbox and searches with columnStep
        // -1; facing left mirrors this. actorBottomRow receives the front hitbox column and
        // actorLeftCol the back one.
        if (actor.facingLeft) {
            actorFrontIndex = ((gridGapB * columnOffset) + (actor.hitLeft / tileSize)) - firstCol;
            actorFrontIndex--;
            actorBackIndex = ((gridGapB * columnOffset) + (actor.hitRight / tileSize)) - firstCol;
            actorBackIndex++;
            actorBottomRow = leftCol;
            actorLeftCol = rightCol;
            columnStep = -1;
        } else {
            actorBackIndex = ((gridGapB * columnOffset) + (actor.hitLeft / tileSize)) - firstCol;
            actorBackIndex--;
            actorFrontIndex = ((gridGapB * columnOffset) + (actor.hitRight / tileSize)) - firstCol;
            actorFrontIndex++;
            actorLeftCol = leftCol;
            actorBottomRow = rightCol;
            columnStep = 1;
        }
        new StringBuffer().append("exceeded phyTree limits for actor geometry: phyTree_actorTopRow=").append(actorTopRow).toString();
        new StringBuffer().append("exceeded phyTree limits for actor geometry: phyTree_actorFrontIndex=").append(actorFrontIndex).toString();
        new StringBuffer().append("exceeded phyTree limits for actor geometry: phyTree_actorBackIndex=").append(actorBackIndex).toString();
        // Cells for which isInBounds fails get type 1, which counts as both blocking and support,
        // so the edge of the level acts as a wall and a floor.
        for (int i = 0; i < cellData.length; i++) {
            int r = firstRow + (i / columnOffset);
            int c = firstCol + (i % columnOffset);
            if (!isInBounds(r, c)) {
                cellData[i] = 1;
            } else {
                cellData[i] = getTileType(r, c);
            }
        }
        // A side touches the next tile only when the hitbox edge lies exactly on a tile boundary.
        // For example, with tileSize 16, hitRight 47 gives 48 % 16 == 0, so column rightCol + 1 is
        // tested.
        boolean leftAligned = actor.hitLeft % tileSize == 0;
        boolean rightAligned = (actor.hitRight + 1) % tileSize == 0;
        boolean topAligned = actor.hitTop % tileSize == 0;
        boolean bottomAligned = (actor.hitBottom + 1) % tileSize == 0;
        int p1 = actorTopRow;
        int p2 = gridGapB;
        // The leftCol > 0 style guards keep the neighbour inside the grid. Blocking cells from the
        // actor's top row to its bottom row get 0x400 on the left and 0x800 on the right.
        if (leftAligned && leftCol > 0) {
            int col = leftCol - 1;
            for (int row = p1; row <= p2; row++) {
                if (isBlockingKind(cellData[(row * columnOffset) + col], actor)) {
                    cellData[(row * columnOffset) + col] = cellData[(row * columnOffset) + col] | 0x400;
                }
            }
        }
        if (rightAligned && rightCol < columnOffset - 1) {
            int col2 = rightCol + 1;
            for (int row = p1; row <= p2; row++) {
                if (isBlockingKind(cellData[(row * columnOffset) + col2], actor)) {
                    cellData[(row * columnOffset) + col2] = cellData[(row * columnOffset) + col2] | 0x800;
                }
            }
        }
        // Blocking cells in the row just above the hitbox columns get 0x100.
        if (topAligned && p1 > 0) {
            int row = p1 - 1;
            for (int col = leftCol; col <= rightCol; col++) {
                if (isBlockingKind(cellData[(row * columnOffset) + col], actor)) {
                    cellData[(row * columnOffset) + col] = cellData[(row * columnOffset) + col] | 0x100;
                }
            }
        }
        // The row below also accepts the support types 3, 4 and 6, so the actor can stand on tiles
        // that do not block sideways. The 0x200 mark is what lets isSolidFlags accept these cells
        // later.
        if (bottomAligned && p2 < gridCols - 1) {
            int row2 = p2 + 1;
            for (int col = leftCol; col <= rightCol; col++) {
                if (isBlockingKind(cellData[(row2 * columnOffset) + col], actor) || isSupportKind(cellData[(row2 * columnOffset) + col])) {
                    cellData[(row2 * columnOffset) + col] = cellData[(row2 * columnOffset) + col] | 0x200;
                }
            }
        }
        // Pixel rectangle covered by the grid, used to skip actors that lie wholly outside it.
        int regTop = firstRow * tileSize;
        int regBottom = regTop + (gridCols * tileSize);
        int regLeft = firstCol * tileSize;
        int regRight = regLeft + (columnOffset * tileSize);
        // Stamps are applied in the order items, pool actors, enemies, companion, excludeB. A
        // later stamp replaces an earlier one in a shared cell unless that cell holds an earlier
        // stamp from an actor that is not alive.
        for (int i = 0; i < items.length; i++) {
            if (items[i].kind2 != -1) {
                DialogScreen item = items[i];
                // Items and enemies count only when centerX and bottom lie inside
                // AnimationEngine's ranges; pool actors skip this range test.
                if (actor != item && item.active && item.centerX >= AnimationEngine.zoneLeft && item.centerX <= AnimationEngine.zoneRight && item.bottom >= AnimationEngine.zoneTop && item.bottom <= AnimationEngine.zoneBottom) {
                    applyContactFlags(actor, regTop, regBottom, regLeft, regRight, i, item, 5);
                }
            }
        }
        for (int i = 0; i < actorPool.length; i++) {
            if (actorPool[i].kind2 != -1 && actor != actorPool[i] && actorPool[i].active && actorPool[i].kind != 26) {
                applyContactFlags(actor, regTop, regBottom, regLeft, regRight, i, actorPool[i], 4);
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].kind2 != -1) {
                DialogScreen nme = enemies[i];
                if (actor != nme && nme.active && nme.centerX >= AnimationEngine.zoneLeft && nme.centerX <= AnimationEngine.zoneRight && nme.bottom >= AnimationEngine.zoneTop && nme.bottom <= AnimationEngine.zoneBottom) {
                    applyContactFlags(actor, regTop, regBottom, regLeft, regRight, i, nme, 3);
                }
            }
        }
        if (actor != companion && companion.centerX >= AnimationEngine.zoneLeft && companion.centerX <= AnimationEngine.zoneRight && companion.bottom >= AnimationEngine.zoneTop && companion.bottom <= AnimationEngine.zoneBottom) {
            applyContactFlags(actor, regTop, regBottom, regLeft, regRight, cycleLength, companion, 1);
        }
        if (actor != excludeB && excludeB.centerX >= AnimationEngine.zoneLeft && excludeB.centerX <= AnimationEngine.zoneRight && excludeB.bottom >= AnimationEngine.zoneTop && excludeB.bottom <= AnimationEngine.zoneBottom) {
            applyContactFlags(actor, regTop, regBottom, regLeft, regRight, secondaryActorIndex, excludeB, 2);
        }
        // These are reset before the search so that a failed search leaves the actor unsupported.
        // The blocking tests above still read linked as it was left by the previous call.
        actor.onPlatform = false;
        actor.carried = null;
        actor.linked = false;
        // search for ground, spreading out from the anchor column
        if (!tryStandOn(actor, anchorOffset)) {
            // Alternates sides up to columnOffset / 2 columns away, trying the columnStep side
            // first and the other side only while offsetY is 0. Example with columnOffset 5,
            // anchorOffset 2, facing right and offsetY 0: columns 2, 1, 3, 0, 4.
            for (int step = 1; step <= columnOffset / 2; step++) {
                if (tryStandOn(actor, anchorOffset + (step * columnStep))) {
                    return;
                }
                if (actor.offsetY == 0 && tryStandOn(actor, anchorOffset - (step * columnStep))) {
                    return;
                }
            }
        }
    }

    /**
     * Tests grid column idx on the actor's bottom row. With attackState 0 the cell below must pass
     * isSolidFlags; otherwise the bottom-row cell itself must hold type 3 or 4. On success it
     * records the support, and when the cell below matches the fixed pattern, the actor stamped
     * there becomes carried.
     */
    private static boolean tryStandOn(DialogScreen nme, int idx) {
        // prevIdx is the flat index of column idx on row gridGapB; adding columnOffset moves one
        // row down.
        int prevIdx = idx + (gridGapB * columnOffset);
        int support = cellData[prevIdx + columnOffset];
        if ((nme.attackState == 0 && isSolidFlags(support)) || (nme.attackState != 0 && isPlatformFlags(cellData[prevIdx]))) {
            nme.onPlatform = true;
            if ((support & 0x52400000) == 1379926016) {
                nme.carried = actorAtTile(prevIdx + columnOffset);
                // A carrier of kind2 27 sets linked, which makes isBlockingKind stop treating type
                // 1 as blocking on later calls.
                nme.linked = nme.carried.kind2 == 27;
            }
            cameraX2 = prevIdx + columnOffset;
            floorRow = idx;
            return true;
        }
        return false;
    }

    /**
     * A cell is solid when it matches the same fixed pattern tryStandOn uses for a carrier, or
     * when it has the 0x200 mark and its low byte is 1, 3, 4, 5, 6 or 7. Because 0x200 is set only
     * when the hitbox bottom is tile-aligned, an actor whose bottom edge is not flush with a tile
     * boundary gets no tile support here.
     */
    private static boolean isSolidFlags(int data) {
        return (data & 0x52400000) == 1379926016 || ((data & 0x200) != 0 && (((data >> 0) & 255) == 1 || ((data >> 0) & 255) == 3 || ((data >> 0) & 255) == 4 || ((data >> 0) & 255) == 5 || ((data >> 0) & 255) == 6 || ((data >> 0) & 255) == 7));
    }

    /**
     * Only the low byte counts, so a cell of type 3 or 4 supports the actor without any side mark.
     */
    private static boolean isPlatformFlags(int data) {
        return ((data >> 0) & 255) == 3 || ((data >> 0) & 255) == 4;
    }

    /**
     * Stamps another actor's hitbox into the grid cells it covers; nme is the actor being
     * processed and actor is the one being stamped. The four box parameters receive the grid's
     * top, bottom, left and right in that order and are passed on as top, left, bottom, right.
     */
    private static void applyContactFlags(DialogScreen nme, int fL, int fR, int fT, int fB, int idx, DialogScreen actor, int type) {
        if (boxesOverlap(fL, fT, fR, fB, actor.hitTop, actor.hitLeft, actor.hitBottom, actor.hitRight)) {
            // The covered tiles are clipped to the grid's rows and columns before indexing.
            int startRow = Math.max(actor.hitTop / tileSize, firstRow);
            int endRow = Math.min(actor.hitBottom / tileSize, firstRow + gridCols - 1);
            int startCol = Math.max(actor.hitLeft / tileSize, firstCol);
            int endCol = Math.min(actor.hitRight / tileSize, firstCol + columnOffset - 1);
            // Same layout that actorAtTile reads back: index in bits 12 to 19 and type code in
            // bits 20 to 23. An idx above 255 loses its high bits.
            int flags = ((idx & 0xff) << 12) | ((type & 15) << 20);
            // Alive actors set the sign bit; others set 0x40000000, which protects their cells
            // from later stamps.
            if (actor.alive) {
                flags |= Integer.MIN_VALUE;
            } else {
                flags |= 0x40000000;
            }
            // Each of these tests checks the one-pixel strip just outside one side of nme: above,
            // left, right, then below.
            if (boxesOverlap(nme.hitTop - 1, nme.hitLeft, nme.hitTop - 1, nme.hitRight, actor.hitTop, actor.hitLeft, actor.hitBottom, actor.hitRight)) {
                flags |= 285212672;
            }
            if (boxesOverlap(nme.hitTop, nme.hitLeft - 1, nme.hitBottom, nme.hitLeft - 1, actor.hitTop, actor.hitLeft, actor.hitBottom, actor.hitRight)) {
                flags |= 335544320;
            }
            if (boxesOverlap(nme.hitTop, nme.hitRight + 1, nme.hitBottom, nme.hitRight + 1, actor.hitTop, actor.hitLeft, actor.hitBottom, actor.hitRight)) {
                flags |= 402653184;
            }
            if (boxesOverlap(nme.hitBottom + 1, nme.hitLeft, nme.hitBottom + 1, nme.hitRight, actor.hitTop, actor.hitLeft, actor.hitBottom, actor.hitRight)) {
                flags |= 301989888;
            }
            // Every side bit above falls inside this mask, so the clearance tests run only when no
            // strip touches. Example with clearance 4, nme.hitLeft 40 and actor.hitRight 37: the
            // gap 3 < 4 sets the first bit. Negative gaps also pass.
            if ((flags & 251658240) == 0) {
                if (nme.hitLeft - actor.hitRight < clearance) {
                    flags |= 603979776;
                }
                if (nme.hitTop - actor.hitBottom < clearance) {
                    flags |= 553648128;
                }
                if (actor.hitLeft - nme.hitRight < clearance) {
                    flags |= 671088640;
                }
                if (actor.hitTop - nme.hitBottom < clearance) {
                    flags |= 570425344;
                }
            }
            for (int r = startRow; r <= endRow; r++) {
                for (int c = startCol; c <= endCol; c++) {
                    int index = ((r - firstRow) * columnOffset) + (c - firstCol);
                    // Masking with 4095 keeps the tile type and side marks from
                    // computeActorGeometry and replaces any earlier actor stamp.
                    if ((cellData[index] & 0x40000000) == 0) {
                        cellData[index] = cellData[index] & 4095;
                        cellData[index] = cellData[index] | flags;
                    }
                }
            }
        }
    }

    /**
     * Reads bits 12 to 23 of a cell; a value of zero means no stamp and gives null.
     */
    private static DialogScreen actorAtTile(int tileRef) {
        int actor;
        if ((actor = ((cellData[tileRef] >> 12) & 0xfff)) != 0) {
            return resolveActorRef(actor);
        }
        return null;
    }

    /**
     * Reverses the packing in applyContactFlags and scanNeighborContacts: the low byte is the
     * index and bits 8 to 11 are the type code. For example, 1024 | 3 gives actorPool[3]. Unknown
     * type codes give null.
     */
    private static DialogScreen resolveActorRef(int entityRef) {
        int index = entityRef & 255;
        int type = (entityRef >> 8) & 15;
        switch (type) {
            case 1:
                return companion;
            case 2:
                return excludeB;
            case 3:
                return enemies[index];
            case 4:
                return actorPool[index];
            case 5:
                return items[index];
            default:
                return null;
        }
    }

    /**
     * Compares the whole cell value, so a cell that already carries side marks or a stamp matches
     * no case. Type 1 blocks unless the actor is linked, 5 always blocks, and 7 blocks only while
     * offsetY is 0 or more.
     */
    private static boolean isBlockingKind(int kind, DialogScreen actor) {
        switch (kind) {
            case 1:
                return !actor.linked;
            case 5:
                return true;
            case 7:
                return actor.offsetY >= 0;
            default:
                return false;
        }
    }

    /**
     * Types that can be stood on, whatever the actor: the blocking types 1 and 5 plus 3, 4 and 6.
     */
    private static boolean isSupportKind(int kind) {
        switch (kind) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    /**
     * Takes the box's top, left, bottom and right in pixels, followed by horizontal and vertical
     * movement. Tile hits land in the low 12 bits and actor contacts in bits 12 and up, so the OR
     * keeps both.
     */
    private static int collectCollisionBits(DialogScreen actor, int deck, int face, int left, int right, int replacement, int prev) {
        return buildTileFlags(deck, face, left, right, replacement, prev, actor) | scanNeighborContacts(actor, deck, face, left, right, replacement, prev);
    }

    /**
     * Must run before computeForces, which writes into this array without allocating it.
     */
    public static void initForceBuffer() {
        blockerMap = new int[4];
    }

    /**
     * Clears the four slots, then lets one rule fill them: 0 is gravity, 2 bounce, 3 horizontal
     * and 4 repulsion; any other code returns all zeros. The rules put offsetX or posX values in
     * slots 0 and 2, and offsetY or height-based values in slots 1 and 3.
     */
    private static int[] computeForces(int adv, DialogScreen disc) {
        blockerMap[0] = 0;
        blockerMap[1] = 0;
        blockerMap[2] = 0;
        blockerMap[3] = 0;
        switch (adv) {
            case 0:
                applyGravity(disc);
                break;
            case 2:
                applyBounceForce(disc);
                break;
            case 3:
                applyHorizontalForces(disc);
                break;
            case 4:
                applyRepulsion(disc);
                break;
        }
        return blockerMap;
    }

    /**
     * Scans only the tile line the box is moving into: the right column when winded > 0, the left
     * column when it is < 0, the bottom row when recovered > 0 and the top row when it is < 0.
     * Scans are inset by one pixel, so with tileSize 16, top 16 and bottom 47 only rows 1 and 2
     * are scanned, and diagonal tiles are ignored.
     */
    private static int buildTileFlags(int top, int left, int bottom, int right, int winded, int recovered, DialogScreen disc) {
        int inner = 0;
        boolean isPlatform = false;
        boolean isTopPlatform = false;
        boolean isBottomPlatform = false;
        boolean isRightPlatform = false;
        int lastRow = (top + 1) / tileSize;
        int lastCol = (left + 1) / tileSize;
        int startRow = (bottom - 1) / tileSize;
        int startColumn = (right - 1) / tileSize;
        int midRow = top / tileSize;
        int midCol = left / tileSize;
        int endRow = bottom / tileSize;
        int endCol = right / tileSize;
        int data = 0;
        if (winded > 0) {
            for (int row = lastRow; row <= startRow; row++) {
                int temp = getTileType(row, endCol);
                if (isBlockingKind(temp, disc)) {
                    isBottomPlatform = true;
                    // data keeps the blocking tile type while all hits agree and becomes 255 once
                    // two different types are hit.
                    if (data == 0 || data == temp) {
                        data = temp;
                    } else {
                        data = 255;
                    }
                }
            }
        }
        if (winded < 0) {
            for (int row = lastRow; row <= startRow; row++) {
                int temp2 = getTileType(row, midCol);
                if (isBlockingKind(temp2, disc)) {
                    isPlatform = true;
                    if (data == 0 || data == temp2) {
                        data = temp2;
                    } else {
                        data = 255;
                    }
                }
            }
        }
        if (recovered > 0) {
            for (int col = lastCol; col <= startColumn; col++) {
                int temp3 = getTileType(endRow, col);
                if (isBlockingKind(temp3, disc)) {
                    isRightPlatform = true;
                    if (data == 0 || data == temp3) {
                        data = temp3;
                    } else {
                        data = 255;
                    }
                }
            }
        }
        if (recovered < 0) {
            for (int col = lastCol; col <= startColumn; col++) {
                int temp4 = getTileType(midRow, col);
                if (isBlockingKind(temp4, disc)) {
                    isTopPlatform = true;
                    if (data == 0 || data == temp4) {
                        data = temp4;
                    } else {
                        data = 255;
                    }
                }
            }
        }
        // These side bits match computeActorGeometry's marks: 0x100 top, 0x200 bottom, 0x400 left
        // and 0x800 right.
        if (isTopPlatform) {
            inner = 256;
        }
        if (isRightPlatform) {
            inner |= 0x200;
        }
        if (isPlatform) {
            inner |= 0x400;
        }
        if (isBottomPlatform) {
            inner |= 0x800;
        }
        return inner | ((data & 255) << 0);
    }

    /**
     * Kinds 0, 1 and 3 may be held near waterLevel; kind 2 never is. moveStep is the percentage of
     * the actor's height, from worldTop to worldBottom + 1, that may pass waterLevel before slot 1
     * pushes back.
     */
    private static void applyHorizontalForces(DialogScreen de) {
        int adv = de.worldTop;
        int MAX = de.worldBottom + 1;
        boolean contained = false;
        int moveStep = 100;
        boolean platformID = de.onPlatform;
        switch (de.kind2) {
            case 0:
            case 1:
                moveStep = 75;
                if (de.attacking) {
                    if (de.draining) {
                        if (adv < waterLevel) {
                            blockerMap[1] = 4;
                        }
                    } else {
                        if (!isSubmerged(30)) {
                            blockerMap[1] = 4;
                        }
                        contained = true;
                    }
                }
                // offsetX is halved and negated into slot 2, using the full negation when halving
                // gives 0 (offsetX 1 gives -1). Slot 3 starts at -4 and subtracts half of any
                // offsetY above 1, so offsetY 6 gives -7.
                if (de.hidden2 && isSubmerged(30)) {
                    if (de.offsetX != 0) {
                        blockerMap[2] = (-de.offsetX) / 2;
                        if (blockerMap[2] == 0) {
                            blockerMap[2] = -de.offsetX;
                        }
                    }
                    blockerMap[3] = -4;
                    if (de.offsetY > 1) {
                        blockerMap[3] = blockerMap[3] - (de.offsetY / 2);
                    }
                }
                break;
            case 2:
                contained = false;
                break;
            case 3:
                contained = true;
                moveStep = 40;
                if (!platformID && MAX > waterLevel) {
                    blockerMap[3] = (-de.offsetY) / 2;
                }
                break;
        }
        if (!contained || MAX <= waterLevel) {
            return;
        }
        // Example with worldTop 100, worldBottom 139 and moveStep 75: at waterLevel 120, amount 20
        // is below move 30 and nothing is added. At waterLevel 105, amount 35 exceeds 30 by 5, so
        // slot 1 gets -2 (half, rounded toward zero). An excess of 2 or less is removed in full.
        int amount = Math.abs(MAX - (adv >= waterLevel ? adv : waterLevel));
        int move = (MAX - adv) * moveStep / 100;
        if (amount >= move) {
            if (Math.abs(amount - move) <= 2) {
                blockerMap[1] = blockerMap[1] + (-(amount - move));
            } else {
                blockerMap[1] = blockerMap[1] + ((-(amount - move)) / 2);
            }
        }
    }

    /**
     * Slot 3 gets 4 unless the actor is supported or its kind turns gravity off. Kind 27 never
     * gets it; kinds 2, 3 and 73 to 78 always do; other kinds do not while dying or attacking.
     */
    private static void applyGravity(DialogScreen cater) {
        boolean applies = true;
        switch (cater.kind2) {
            case 2:
                applies = true;
                break;
            case 3:
                if (cater.worldBottom + 1 < waterLevel) {
                    applies = true;
                }
                break;
            case 27:
                applies = false;
                break;
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
                break;
            default:
                if (cater.dying || cater.attacking) {
                    applies = false;
                }
                break;
        }
        if (applies && !cater.onPlatform) {
            blockerMap[3] = 4;
        }
    }

    /**
     * Sums pushes from every overlapping entry among the first ten activeSlots, subtracting when
     * the pusher faces right and adding otherwise.
     */
    private static void applyRepulsion(DialogScreen nme) {
        if (!nme.dying) {
            for (int i = 0; i < 10; i++) {
                DialogScreen shard = activeSlots[i];
                if (shard != null && nme != shard && objectsOverlap(nme, shard)) {
                    int startPos = 0;
                    switch (shard.kind2) {
                        case 25:
                            // Kind 25 pushes hardest near a point 2 tiles right of its posX, and
                            // never less than 1. Example with tileSize 16, shard.posX 100 and
                            // nme.posX 120: 32 - 12 = 20.
                            startPos = (2 * tileSize) - Math.abs(nme.posX - (shard.posX + (2 * tileSize)));
                            if (startPos <= 0) {
                                startPos = 1;
                            }
                            blockerMap[0] = shard.facingLeft ? blockerMap[0] + (-startPos) : blockerMap[0] + startPos;
                            break;
                        case 26:
                            // Kind 26 uses half of what remains of 4 tiles after the distance, at
                            // least 1, doubled and reversed in state 4. Example with tileSize 16
                            // and distance 24: (64 - 24) / 2 = 20, or -40 in state 4.
                            int pos = (4 * tileSize) - Math.abs(nme.posX - shard.posX);
                            int pos2 = pos / 2;
                            if (pos2 <= 0) {
                                pos2 = 1;
                            }
                            int weight = pos2 * (shard.state == 4 ? -2 : 1);
                            blockerMap[0] = shard.facingLeft ? blockerMap[0] + (-weight) : blockerMap[0] + weight;
                            break;
                    }
                }
            }
        }
    }

    /**
     * For kinds 0 and 1 while hidden2 is set with a nonzero offsetX, slot 0 gets 2 against
     * offsetX's sign. For offsetX 1 or -1 the check below replaces it with -offsetX.
     */
    private static void applyBounceForce(DialogScreen actor) {
        switch (actor.kind2) {
            case 0:
            case 1:
                if (!actor.hidden2 || Math.abs(actor.offsetX) <= 0) {
                    return;
                }
                blockerMap[0] = (actor.offsetX > 0 ? -1 : 1) * 2;
                if (Math.abs(actor.offsetX) < Math.abs(blockerMap[0])) {
                    blockerMap[0] = -actor.offsetX;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns the contact flags of the first active, not-alive pool actor that touches a leading
     * edge, packed with type code 4 (1024 | i). Only kind 27 also checks the companion, packed
     * with type 1 (256 | cycleLength). A result of zero means no contact.
     */
    private static int scanNeighborContacts(DialogScreen actor, int left, int top, int right, int bottom, int replacement, int prev) {
        for (int i = 0; i < actorPool.length; i++) {
            if (actorPool[i].kind2 != -1) {
                DialogScreen trigger = actorPool[i];
                if (actor != trigger && !trigger.alive && trigger.active) {
                    int data = buildContactFlags(trigger, 1024 | i, left, top, right, bottom, replacement, prev);
                    if (data != 0) {
                        return data;
                    }
                }
            }
        }
        if (actor.kind2 == 27) {
            int data2 = buildContactFlags(companion, 256 | cycleLength, left, top, right, bottom, replacement, prev);
            if (data2 != 0) {
                return data2;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Takes the box's top, left, bottom and right, then horizontal and vertical movement. For each
     * direction of movement it tests the one-pixel edge line on that side against the candidate's
     * hitbox and puts the reference in bits 12 to 23. The side bits are 0x8000000 right, 0x4000000
     * left, 0x2000000 bottom and 0x1000000 top.
     */
    private static int buildContactFlags(DialogScreen candidate, int disc, int lift, int right, int drop, int deck, int left, int end) {
        boolean isTopPlatform = false;
        boolean isPlatform = false;
        boolean isRightPlatform = false;
        boolean isBottomPlatform = false;
        int data = 0;
        if (left > 0 && boxesOverlap(lift, deck, drop, deck, candidate.hitTop, candidate.hitLeft, candidate.hitBottom, candidate.hitRight)) {
            isPlatform = true;
            data = disc;
        }
        if (left < 0 && boxesOverlap(lift, right, drop, right, candidate.hitTop, candidate.hitLeft, candidate.hitBottom, candidate.hitRight)) {
            isTopPlatform = true;
            if (data == 0 || data == disc) {
                data = disc;
            } else {
                data = 255;
            }
        }
        if (end > 0 && boxesOverlap(drop, right, drop, deck, candidate.hitTop, candidate.hitLeft, candidate.hitBottom, candidate.hitRight)) {
            isBottomPlatform = true;
            if (data == 0 || data == disc) {
                data = disc;
            } else {
                data = 255;
            }
        }
        if (end < 0 && boxesOverlap(lift, right, lift, deck, candidate.hitTop, candidate.hitLeft, candidate.hitBottom, candidate.hitRight)) {
            isRightPlatform = true;
            if (data == 0 || data == disc) {
                data = disc;
            } else {
                data = 255;
            }
        }
        int inner = (data & 0xfff) << 12;
        if (isTopPlatform) {
            inner |= 0x4000000;
        }
        if (isPlatform) {
            inner |= 0x8000000;
        }
        if (isRightPlatform) {
            inner |= 0x1000000;
        }
        if (isBottomPlatform) {
            inner |= 0x2000000;
        }
        return inner;
    }

    /**
     * Replaces blocked with a new all-false array of the given size.
     */
    private static void initCollisionMask(int size) {
        blocked = new boolean[size];
    }

    /**
     * Reads an int first, then one extra byte only for kinds whose low 7 bits equal 44; this read
     * order decides how the following stream data lines up. aux stays 0 for all other kinds.
     */
    private static void loadActorState(int kindWord) throws Exception {
        int readInt = AnimationEngine.readInt();
        byte aux = 0;
        if ((kindWord & 127) == 44) {
            aux = AnimationEngine.readByte();
        }
        spawnFromCode(kindWord, aux, readInt);
    }

    /*
     * Answers tile-grid questions about the static player actor and runs a countdown timer, along with
     * a few routines that read level tables through AnimationEngine. Grid queries read cellData, addressed as
     * column + row * columnOffset relative to firstCol/firstRow, plus cached player cells such as
     * gridGapB, cursorIndex and actorFrontIndex, so those statics must be set before any query runs. A found
     * position comes back as one int from packPosition, and 0 means nothing was found. Long results
     * put a slope type or flag above bit 32. The timer only counts down after setTimeLimit and then
     * resumeTimer, with updateTimer called once per tick.
     */

    public int health;
    public int frame;
    public boolean visible;
    public boolean removed;
    public static int[] tileAttributes;
    public static short frameCount;
    private static byte loadPhase;
    private static int[] tileBuffer;
    public static int ladderColumn;
    public static int ladderRow;
    public static boolean ladderOnRight;
    private static int lastWarningSecond;
    private static int lastDisplayedSecond;
    /**
     * Makes onTimeUp fire once per setTimeLimit call, even if updateTimer keeps running at zero.
     */
    private static boolean timeUpHandled;
    public static boolean levelLoaded;
    /**
     * While set, animateStrips cycles the strip effect through its kinds.
     */
    public static boolean stripsEmpty;
    public static boolean climbing;
    /**
     * A locked actor is never returned by findLiftActor.
     */
    public boolean locked;
    /**
     * findGrabbableActor returns only actors with this set; opcode 67 sets it.
     */
    public boolean grabbable;

    private static void readSwitchState(int index) throws Exception {
        // Reads one boolean from the AnimationEngine stream, so calls must match the stream order, and
        // index must lie within blocked.
        blocked[index] = AnimationEngine.readBoolean();
    }

    // Resolves each active actor's parent reference from its parent id.
    private static void linkParents() throws Exception {
        for (int i = 0; i < actorPool.length; i++) {
            // A typeId of -1 marks an unused slot, which is skipped here and in the other actor
            // searches.
            if (actorPool[i].kind2 != -1) {
                // Cleared first so that an actor whose kind has bit 7 set, or whose parentId
                // matches no one, ends up with no parent.
                actorPool[i].parent = null;
                if (!AnimationEngine.isBitSet(7, actorPool[i].kind)) {
                    // The inner loop does not break, so when several actors share an id the last
                    // match in the array wins.
                    for (int j = 0; j < actorPool.length; j++) {
                        if (actorPool[i].angle == actorPool[j].anchor) {
                            actorPool[i].parent = actorPool[j];
                        }
                    }
                }
            }
        }
    }

    // Each frame id combines a high byte and a low word picked by a packed 16-bit index.
    private static void loadFrameIndex(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            short packed;
            // The 16-bit value splits into a 9-bit low-word index and a 7-bit high-byte index; for
            // example, 0x0A05 gives low index 5 and high index 5. The 0x7f mask drops the sign
            // bits that a negative short carries into the shift.
            int low = (packed = AnimationEngine.readShort()) & 0x1ff;
            // The 0xff and 0xffff masks stop sign extension of the signed byte and short, so the
            // id is high byte << 16 plus low word. frameIds must hold at least count entries.
            int frameId = (mapCells[packed >> 9 & 0x7f] & 0xff) << 16 | baseTiles[low] & 0xffff;
            frameIds[i] = frameId;
        }
    }

    private static void loadEntryTable() throws Exception {
        // The count comes from the stream, so all five entry arrays must already hold at least
        // count elements.
        short count = AnimationEngine.readShort();
        for (int i = 0; i < count; i++) {
            spriteY[i] = AnimationEngine.readShort();
            spriteCodes[i] = AnimationEngine.readShort();
            byte low = AnimationEngine.readByte();
            byte high = AnimationEngine.readByte();
            // The two bytes combine as high * 64 + low; for example, high 3 and low 5 store 197.
            keyStates[i] = (short) (high << 6 | low);
            deltaTable[i] = AnimationEngine.readShort();
            objectSubtypes[i] = AnimationEngine.readByte();
        }
    }

    private static void readBlock(byte[] data) throws Exception {
        int header = AnimationEngine.readInt();
        AnimationEngine.readInt();
        // When the low 7 bits of the first int equal 44, one extra byte comes before the body and
        // is skipped. The second int is always read and dropped.
        if ((header >> 0 & 0x7f) == 44) {
            AnimationEngine.readByte();
        }
        loadIntoFreeActor(data);
    }

    /**
     * Returns a packed position one pixel inside the edge the player would step off toward, or 0
     * when the edge is too far or the cells beyond it are blocked.
     */
    private static int findEdgeTarget(int fromPixelX, int fromPixelY, boolean leftward, boolean checkOverlap) {
        int direction = leftward ? -1 : 1;
        DialogScreen actor = actorAtTile(cameraX2);
        int pixelX;
        int cellRef;
        // An actor in the front cell supplies its own side as the edge. Otherwise the tile column
        // under fromPixelX is used, or floorRow when the cell below that column is empty.
        if (actor != null) {
            int hitEdge = leftward ? actor.hitLeft : actor.hitRight;
            cellRef = hitEdge / tileSize - firstCol + direction + columnOffset * gridGapB;
            pixelX = hitEdge + direction;
        } else {
            int col = fromPixelX / tileSize - firstCol;
            // 1073745919 is the same mask, 0x40000fff, that the other cell tests use.
            if ((cellData[col + (gridGapB + 1) * columnOffset] & 1073745919) == 0) {
                col = floorRow;
            }
            pixelX = (firstCol + col) * tileSize + (leftward ? 1 : tileSize - 1);
            cellRef = col + direction + columnOffset * gridGapB;
        }
        // With checkOverlap, fromPixelX must already lie past the edge in the moving direction;
        // for example, going right with pixelX 31, fromPixelX 33 passes and 31 fails. Without it,
        // the two must lie less than one tile apart.
        if (checkOverlap) {
            if (direction * (fromPixelX - pixelX) <= 0) {
                return 0;
            }
        } else if ((fromPixelX - pixelX) / tileSize != 0) {
            return 0;
        }
        // Both the cell beyond the edge on the player's row and the cell below it must be clear;
        // any set bit aborts with 0.
        for (int j = 0; j <= 1; j++) {
            if ((cellData[cellRef] & 1073745919) != 0) {
                return 0;
            }
            cellRef += columnOffset;
        }
        return packPosition(pixelX, fromPixelY);
    }

    // Shifts x so that a span of the given width fits between the nearest walls, or returns -1.
    private static int fitHorizontally(int x, int y, int width, int offset) {
        int leftWall = scanHorizontal(x, y, -1);
        int rightWall;
        // The span fits only if the gap between the walls that scanHorizontal finds is at least
        // width wide.
        if ((rightWall = scanHorizontal(x, y, 1)) - leftWall >= width) {
            int start;
            // The span starts offset pixels left of x. With walls at 32 and 128, x 40, offset 16
            // and width 32, the start of 24 is pushed right and the result is 48.
            int end = (start = x - offset) + width;
            if (start < leftWall) {
                return x + leftWall - start;
            }
            if (end > rightWall) {
                return x - end + rightWall;
            }
            return x;
        }
        return -1;
    }

    /**
     * Walks rows from y in the step direction until it reaches a tile of type 1, 5 or 7, or one
     * with bit 30 set. It returns the blocker's top when moving down or its bottom when moving up,
     * using an occupying actor's box in place of the tile when there is one.
     */
    private static int scanVertical(int x, int y, int step) {
        int row = y / tileSize - firstRow;
        int col = x / tileSize - firstCol;
        int limit = step > 0 ? gridCols : -1;
        for (; ; ) {
            int cellIndex = col + row * columnOffset;

            if ((cellData[cellIndex] >> 0 & 255) != 1 && (cellData[cellIndex] >> 0 & 255) != 7
                    && (cellData[cellIndex] >> 0 & 255) != 5
                    && (cellData[cellIndex] & 1073741824) == 0) {
                // Running off the grid also ends the walk, and the return below then yields the
                // grid's own boundary: (gridCols + firstRow) * tileSize going down, or firstRow *
                // tileSize going up.
                if ((row += step) != limit) {
                    continue;
                }
            } else {
                DialogScreen actor = actorAtTile(cellIndex);
                if (actor != null) {

                    if (step > 0) {
                        return actor.hitTop;
                    } else {
                        return actor.hitBottom;
                    }
                }
            }
            return (row + firstRow) * tileSize + (step > 0 ? 0 : tileSize);
        }
    }

    /**
     * Types 1 and 4 give a surface that rises toward the right, and types 2 and 3 one that falls.
     * With tileSize 16, y 40 and x 20, type 1 gives 32 + 16 - 4 = 44 and type 2 gives 36. Any
     * other type yields 0.
     */
    private static int slopeSurfaceY(int x, int y, byte slopeType) {
        switch (slopeType) {
            case 1:
            case 4:
                return y / tileSize * tileSize + tileSize - x % tileSize;
            case 2:
            case 3:
                return y / tileSize * tileSize + x % tileSize;
            default:
                {
                    new StringBuffer().append("Unknown slopeType: ").append(slopeType).toString();
                    return 0;
                }
        }
    }

    // Picks the concrete slope orientation from the tiles around (row, col).
    private static byte resolveSlopeType(byte tileType, int row, int col) {
        // Only types 5 and 6 are resolved: 5 becomes 1 or 2 and 6 becomes 3 or 4. Tests run in
        // order, diagonal neighbours of type 3 or 4 first (the row above for 5, the row below for
        // 6), then a right neighbour, then a left neighbour of type 5 or 0. The first match wins,
        // and 0 means no match.
        if (tileType == 5) {
            byte neighbour;
            if ((neighbour = getTileType(row - 1, col - 1)) == 3 || neighbour == 4) {
                return 2;
            }
            byte lowerLeft;
            if ((lowerLeft = getTileType(row - 1, col + 1)) == 3 || lowerLeft == 4) {
                return 1;
            }
            byte right;
            if ((right = getTileType(row, col + 1)) == 5 || right == 0) {
                return 2;
            }
            byte left;
            if ((left = getTileType(row, col - 1)) == 5 || left == 0) {
                return 1;
            }
        } else if (tileType == 6) {
            byte neighbour;
            if ((neighbour = getTileType(row + 1, col - 1)) == 3 || neighbour == 4) {
                return 4;
            }
            byte lowerRight;
            if ((lowerRight = getTileType(row + 1, col + 1)) == 3 || lowerRight == 4) {
                return 3;
            }
            byte right;
            if ((right = getTileType(row, col + 1)) == 5 || right == 0) {
                return 3;
            }
            byte left;
            if ((left = getTileType(row, col - 1)) == 5 || left == 0) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Works like scanVertical along the row: scanning right stops at a blocker's left side, and
     * scanning left stops at its right side. Running off either end returns the grid's horizontal
     * boundary.
     */
    private static int scanHorizontal(int x, int y, int step) {
        int row = y / tileSize - firstRow;
        int col = x / tileSize - firstCol;
        int limit = step > 0 ? columnOffset : -1;
        for (; ; ) {
            int cellIndex = col + row * columnOffset;

            if ((cellData[cellIndex] >> 0 & 255) != 1 && (cellData[cellIndex] >> 0 & 255) != 7
                    && (cellData[cellIndex] >> 0 & 255) != 5
                    && (cellData[cellIndex] & 1073741824) == 0) {
                if ((col += step) != limit) {
                    continue;
                }
            } else {
                DialogScreen actor = actorAtTile(cellIndex);
                if (actor != null) {

                    if (step > 0) {
                        return actor.hitLeft;
                    } else {
                        return actor.hitRight;
                    }
                }
            }
            return (col + firstCol) * tileSize + (step > 0 ? 0 : tileSize);
        }
    }

    // True when the given number of rows above the player's head are empty or passable.
    private static boolean isHeadroomClear(int rows) {
        // Tests rows actorTopRow - 1 up to actorTopRow - rows in the player's column. Each masked cell
        // must be exactly 0 or 2, and rows of 0 returns true.
        for (int i = 1; i <= rows; i++) {
            if (((cellData[anchorOffset + (actorTopRow - i) * columnOffset] & 0x40000fff) == 0 ? 1 : 0) == 0
                    && ((cellData[anchorOffset + (actorTopRow - i) * columnOffset] & 0x40000fff) == 2 ? 1 : 0) == 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSlope(int tileType) {
        // Accepts the four resolved slope types, the same ones slopeSurfaceY handles.
        if (tileType != 1 && tileType != 4 && tileType != 2 && tileType != 3) {
            return false;
        }
        return true;
    }

    private static boolean isSlopeTile(int tileType) {
        if (tileType != 1 && tileType != 4 && tileType != 2 && tileType != 3) {
            return false;
        }
        return true;
    }

    private static boolean isSubmerged(int percent) {
        // Measures percent of the player's box height down from baseY. With a height of 32 and
        // percent 50, the player counts as submerged once baseY + 16 reaches waterLevel.
        if (player.worldTop + (player.hitBottom - player.hitTop) * percent / 100 >= waterLevel) {
            return true;
        }
        return false;
    }

    private static DialogScreen findGrabbableActor() {
        DialogScreen actor;
        // Candidate cells in order: the front column on the player's row, the same column one row
        // up, then actorFrontIndex. A non-grabbable actor found when actorBottomRow equals anchorOffset
        // leads to one more try two columns to the right.
        if ((actor = actorAtTile(actorBottomRow + gridGapB * columnOffset)) == null || !actor.grabbable) {
            actor = actorAtTile(actorBottomRow + (gridGapB - 1) * columnOffset);
        }
        if (actor == null || !actor.grabbable) {
            actor = actorAtTile(actorFrontIndex);
        }
        if (actor != null && !actor.grabbable && actorBottomRow == anchorOffset) {
            actor = actorAtTile(actorBottomRow + 2 + gridGapB * columnOffset);
        }
        if (actor != null && actor.grabbable) {
            return actor;
        }
        return null;
    }

    private static DialogScreen findLiftActor(int y) {
        int cell;
        // The front cell must have bit 28 set and bits 20 to 23 equal to 4. An actor is then
        // expected at actorFrontIndex, since its box is read straight away.
        if ((((cell = cellData[actorFrontIndex]) & 0x10000000) != 0 ? 1 : 0) != 0 && (cell >> 20 & 0xf) == 4) {
            DialogScreen actor;
            // The actor's height in whole tiles: with top 32, bottom 63 and tileSize 16, 31 / 16 +
            // 1 gives 2.
            int heightInTiles = ((actor = actorAtTile(actorFrontIndex)).hitBottom - actor.hitTop) / tileSize + 1;
            // The cell that many rows above actorFrontIndex must have bits 12 to 23 clear. The actor's
            // bottom must also share a tile row with y.
            if ((cellData[actorFrontIndex - heightInTiles * columnOffset] >> 12 & 0xfff) == 0
                    && actor.hitBottom / tileSize == y / tileSize && !actor.locked) {
                return actor;
            }
        }
        return null;
    }

    // Looks for a ledge in front of the player between the given row offsets and returns its packed position.
    private static int findLedge(boolean leftward, int fromRow, int toRow) {
        // Offsets run from fromRow to toRow, with cell rowOffset - 1 rows above actorFrontIndex. Offsets
        // that would look below waterRow are skipped.
        for (int rowOffset = fromRow; rowOffset <= toRow; rowOffset++) {
            if (waterRow >= gridGapB - rowOffset - 1) {
                int cell = actorFrontIndex - columnOffset * (rowOffset - 1);
                if ((cellData[cell] & 0x40000fff) != 0) {
                    int behind = cell - columnStep;
                    // When the cell equals its behind neighbour exactly, both move one column
                    // further back, so the test applies to the next cell instead.
                    if (cellData[cell] == cellData[behind]) {
                        cell -= columnStep;
                        behind -= columnStep;
                    }
                    // A ledge needs an empty cell behind and above it, and the cell itself must be
                    // type 1, 5 or 7, or have bit 28 or 29 set together with bit 30.
                    if ((cellData[behind] & 0x40000fff) == 0 && (cellData[cell - columnOffset] & 0x40000fff) == 0
                            && ((cellData[cell] >> 0 & 0xff) == 1
                            || (cellData[cell] >> 0 & 0xff) == 7 || (cellData[cell] >> 0 & 0xff) == 5
                            || (cellData[cell] & 0x30000000) != 0 && (cellData[cell] & 0x40000000) != 0)) {
                        DialogScreen actor;
                        // The first offset that passes decides the result: a carried or ignored
                        // actor there returns 0 without trying higher offsets.
                        if ((actor = actorAtTile(cell)) != companion && actor != excludeB) {
                            int ledgeX;
                            int ledgeY;
                            if (actor != null) {
                                ledgeX = leftward ? actor.hitRight - 1 : actor.hitLeft + 1;
                                ledgeY = actor.hitTop - 1;
                            } else {
                                // One pixel inside the tile on the side facing the player. With
                                // tileSize 16, firstCol 0 and column 3 moving left, this gives 63;
                                // ledgeY is the pixel row just above the tile.
                                ledgeX = (firstCol + cell % columnOffset) * tileSize + (leftward ? tileSize - 1 : 1);
                                ledgeY = (firstRow + cell / columnOffset) * tileSize - 1;
                            }
                            return packPosition(ledgeX, ledgeY);
                        }
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    // Bit 32 of the result is set when the edge lies in the facing direction.
    private static long findDropEdge(boolean checkOverlap) {
        // With checkOverlap, only the facing direction is tried and bit 32 is never set. Otherwise
        // the facing side is tried first and the opposite side second.
        if (checkOverlap) {
            return findEdgeTarget(player.posX, player.posY, player.facingLeft, true);
        }
        int ahead;
        if ((ahead = findEdgeTarget(player.posX, player.posY, player.facingLeft, false)) != 0) {
            return 0x100000000L | ahead;
        }
        int behind;
        if ((behind = findEdgeTarget(player.posX, player.posY, !player.facingLeft, false)) != 0) {
            return behind;
        }
        return 0L;
    }

    private static int findStandPosition() {
        int fittedX;
        // Needs waterRow below the player's row and a gap at least two tiles wide that can be
        // centred on x, probed a quarter tile below player.posY.
        if (waterRow < gridGapB
                && (fittedX = fitHorizontally(player.posX, player.posY + tileSize / 4, tileSize * 2, tileSize)) >= 0) {
            return packPosition(fittedX, player.posY + tileSize / 4);
        }
        return 0;
    }

    private static boolean isOnHalfTile(int y) {
        // True when y lies in the upper half of its tile and the head cell is type 6; with
        // tileSize 16, y % 16 of 8 qualifies and 9 does not.
        if (y % tileSize <= tileSize / 2 && (cellData[actorTopRow * columnOffset + anchorOffset] >> 0 & 0xff) == 6) {
            return true;
        }
        return false;
    }

    // Checks the player's left, right and centre columns for a ladder tile and records where it was found.
    private static boolean findLadder(int rowOffset) {
        boolean found = false;
        // Tile coordinates here come straight from pixels, without subtracting firstRow or
        // firstCol. ladderRow is the player's row, not the row probed with rowOffset.
        int row = player.posY / tileSize;
        int leftColumn = player.hitLeft / tileSize;
        byte leftType;
        if ((leftType = getTileType(row + rowOffset, leftColumn)) == 2 || leftType == 7) {
            found = true;
            ladderRow = row;
            ladderColumn = leftColumn;
            ladderOnRight = false;
        }
        int rightColumn = player.hitRight / tileSize;
        byte rightType;
        // The left, right and centre hits are checked in that order, and each overwrites the last,
        // so a centre hit decides the ladder fields.
        if ((rightType = getTileType(row + rowOffset, rightColumn)) == 2 || rightType == 7) {
            found = true;
            ladderRow = row;
            ladderColumn = rightColumn;
            ladderOnRight = true;
        }
        int centerColumn = player.posX / tileSize;
        byte centerType;
        if ((centerType = getTileType(row + rowOffset, centerColumn)) == 2 || centerType == 7) {
            found = true;
            ladderRow = row;
            ladderColumn = centerColumn;
            ladderOnRight = player.facingLeft;
        }
        return found;
    }

    private static boolean isOffScreen(DialogScreen actor) {
        int boundLeft = actor.posX + actor.anchorLeft;
        int boundRight = actor.posX + actor.anchorRight;
        int boundTop = actor.posY + actor.boundTop;
        int boundBottom = actor.posY + actor.anchorBottom;
        // On screen only when the actor's grid cell lies inside AnimationEngine's min/max grid range and
        // its box, mapped to screen coordinates, overlaps the screen widened by two tiles on each
        // side.
        if (AnimationEngine.zoneLeft <= actor.centerX && AnimationEngine.zoneRight >= actor.centerX && AnimationEngine.zoneTop <= actor.bottom
                && AnimationEngine.zoneBottom >= actor.bottom && AnimationEngine.toScreenX(boundRight) >= AnimationEngine.playLeft - 2 * tileSize
                && AnimationEngine.toScreenX(boundLeft) <= AnimationEngine.playRight + 2 * tileSize
                && AnimationEngine.toScreenY(boundBottom) >= AnimationEngine.playTop - 2 * tileSize
                && AnimationEngine.toScreenY(boundTop) <= AnimationEngine.playBottom + 2 * tileSize) {
            return false;
        }
        return true;
    }

    private static DialogScreen findTouchingActorOfTypes(int[] typeIds) {
        // Returns the first actor in array order that overlaps the player and whose typeId appears
        // in typeIds; the player itself never matches.
        for (int i = 0; i < actorPool.length; i++) {
            if (actorPool[i].kind2 != -1) {
                DialogScreen actor = actorPool[i];
                int found = 0;
                for (int j = 0; j < typeIds.length; j++) {
                    if (actor.kind2 == typeIds[j]) {
                        found = 1;
                        break;
                    }
                }
                if (found != 0 && player != actor && objectsOverlap(player, actor)) {
                    return actor;
                }
            }
        }
        return null;
    }

    private static DialogScreen findTouchingActorOfKind(int kind) {
        // Same search as findTouchingActorOfTypes, matching on kind instead of typeId.
        for (int i = 0; i < actorPool.length; i++) {
            if (actorPool[i].kind2 != -1) {
                DialogScreen actor = actorPool[i];
                if (player != actor && actor.kind == kind && objectsOverlap(player, actor)) {
                    return actor;
                }
            }
        }
        return null;
    }

    private static DialogScreen findTouchingRoomActor() {
        Object o = null;
        DialogScreen[] candidates = items;
        // Searches items rather than actorPool and skips unused slots, type 28, actors
        // outside levelIndex and the player's own parent.
        for (int i = 0; i < candidates.length; i++) {
            DialogScreen actor;
            if (candidates[i].kind2 != -1 && candidates[i].kind2 != 28
                    && findZoneIndex(actor = candidates[i]) == levelIndex && player.parent != actor
                    && objectsOverlap(player, actor)) {
                return actor;
            }
        }
        return null;
    }

    // High word: slope type (bit 4 set when it runs against the facing); low word: packed surface position.
    private static long findSlopeUnderFoot() {
        // Applies only when the foot cell is type 3. Resolving as type 6 yields 3, 4 or 0.
        if ((cellData[cursorIndex] >> 0 & 0xff) == 3) {
            int flag = 0;
            int spare = 0;
            byte slope;
            // Bit 4 is set when the slope is 4 and the player faces right, or 3 and faces left.
            if ((slope = resolveSlopeType((byte) 6, gridGapB + firstRow, anchorOffset + firstCol)) == 4
                    && !player.facingLeft || slope == 3 && player.facingLeft) {
                flag = 16;
            }
            int centerX;
            // The surface height is sampled at the box centre; with left 10 and right 22 that is x
            // 16.
            int surfaceY = slopeSurfaceY(centerX = (player.hitLeft + player.hitRight) / 2, player.hitBottom, slope);
            return (long) (slope | flag) << 32 | packPosition(centerX, surfaceY);
        }
        return 0L;
    }

    private static long findSlopeAhead(byte tileType) {
        if (tileType == 6 && waterRow <= gridGapB + 1) {
            return 0L;
        }
        int found = 0;
        boolean leftward;
        // Direction follows velocityX, or facing when velocityX is zero. The front column and cell
        // are used when moving the way the player faces, and the back ones otherwise.
        int column = (leftward = player.offsetX == 0 ? player.facingLeft : player.offsetX < 0) == player.facingLeft
                ? actorBottomRow : actorLeftCol;
        int cell = leftward == player.facingLeft ? actorFrontIndex : actorBackIndex;
        int spare = 0;
        int bottomY = player.hitBottom;
        // For type 5, the chosen column on the player's row must be type 3, giving type 2 when
        // moving left and 1 when moving right.
        if (tileType == 5) {
            if ((cellData[gridGapB * columnOffset + column] >> 0 & 0xff) == 3) {
                tileType = leftward ? (byte) 2 : (byte) 1;
                found = 1;
            }
        } else {
            int belowType;
            // For type 6, the chosen column one row down must be type 3 or 4 and the cell below
            // the chosen cell empty. This gives 4 moving left or 3 moving right, sampled one tile
            // lower.
            if (tileType == 6 && ((belowType = cellData[(gridGapB + 1) * columnOffset + column] >> 0 & 0xff) == 3
                    || belowType == 4) && (cellData[cell + columnOffset] >> 0 & 0xff) == 0) {
                tileType = leftward ? (byte) 4 : (byte) 3;
                bottomY += tileSize;
                found = 1;
            }
        }
        if (found != 0) {
            int edgeX;
            int sampleX = edgeX = leftward ? player.hitLeft : player.hitRight;
            // The high word is the resolved type; the low word packs the box's leading edge and
            // the surface height there.
            return (long) tileType << 32 | packPosition(edgeX, slopeSurfaceY(sampleX, bottomY, tileType));
        }
        return 0L;
    }

    private static int findDropTarget() {
        // Gives nothing when the player stands on the top row with moveDirection 1 or 2, or on the
        // room's bottom row with moveDirection 3 or 4.
        if (player.hitBottom / tileSize == 0 && (player.attackState == 2 || player.attackState == 1)) {
            return 0;
        }
        // The room's bottom row is its height times 11; a height of 2 gives row 22.
        short roomBottom = (short) (cellHeight[levelIndex] * 11);
        if (player.hitBottom / tileSize == roomBottom && (player.attackState == 4 || player.attackState == 3)) {
            return 0;
        }
        int aboveFoot = cursorIndex - columnOffset;
        // Slope tiles of type 3 or 4 in the foot cell or the cell above it rule out a drop.
        if ((cellData[cursorIndex] >> 0 & 0xff) != 4 && (cellData[cursorIndex] >> 0 & 0xff) != 3
                && (cellData[aboveFoot] >> 0 & 0xff) != 4 && (cellData[aboveFoot] >> 0 & 0xff) != 3) {
            int spare = 0;
            int targetY;
            // With tileSize 16, firstRow 0 and gridGapB 4, an empty foot cell targets y 79, the
            // last pixel of the row below. A solid one targets 63, the pixel just above the
            // player's row.
            if ((cellData[cursorIndex] & 0x40000fff) == 0) {
                targetY = (firstRow + gridGapB + 1) * tileSize - 1;
            } else {
                targetY = (firstRow + gridGapB) * tileSize - 1;
            }
            return packPosition(player.posX, targetY);
        }
        return 0;
    }

    private static long findSlopeNearby(byte tileType) {
        int flag = 0;
        if (tileType == 6 && waterRow <= gridGapB + 1) {
            return 0L;
        }
        int row = gridGapB;
        int column = anchorOffset;
        int spare = 0;
        int bottomY = player.hitBottom;
        // For type 6 the search moves one row down and samples the surface one tile lower.
        if (tileType == 6) {
            row++;
            bottomY += tileSize;
        }
        int cell = column + row * columnOffset;
        int slopeFound;
        // Checks the player's own column first, then the neighbour one columnStep away, for tile
        // type 3 or 4.
        if ((slopeFound = (cellData[cell] >> 0 & 0xff) != 4 && (cellData[cell] >> 0 & 0xff) != 3 ? 0 : 1) == 0) {
            int nextCell = (column += columnStep) + row * columnOffset;
            slopeFound = (cellData[nextCell] >> 0 & 0xff) != 4 && (cellData[nextCell] >> 0 & 0xff) != 3 ? 0 : 1;
        }
        if (slopeFound != 0) {
            byte slope = resolveSlopeType(tileType, firstRow + row, firstCol + column);
            int edgeX;
            // In the player's own column the player's x is used; in a neighbouring column, the
            // point one pixel inside that tile's edge nearest the player.
            if (column == anchorOffset) {
                edgeX = player.posX;
            } else {
                int tileX;
                edgeX = (tileX = (column + firstCol) * tileSize) + (column < anchorOffset ? tileSize - 1 : 1);
            }
            // Unlike findSlopeUnderFoot, bit 4 of the high word is always set here.
            return (long) (slope | 0x10) << 32 | packPosition(edgeX, slopeSurfaceY(edgeX, bottomY, slope));
        }
        return 0L;
    }

    /**
     * When the clock runs out, the active character loses all its health.
     */
    private static void onTimeUp() {
        player2.shownHealth = 0;
        player2.currentHealth = 0;
    }

    public static void setTimeLimit(int seconds) {
        timeLimit = seconds;
        // The product is computed in int before widening, so more than 2147483 seconds wraps. A
        // limit of -1 leaves the timer off.
        timeLeftMs = seconds * 1000;
        // Resetting these and timeUpHandled lets onTimeUp fire again for the new limit; the
        // countdown still waits for resumeTimer.
        lastWarningSecond = -1;
        lastDisplayedSecond = -1;
        timeUpHandled = false;
    }

    public static int getTimeLimit() {
        return timeLimit;
    }

    public static int getSecondsRemaining() {
        // Truncates, so 1999 ms left reads as 1 second.
        return (int) (timeLeftMs / 1000L);
    }

    public static void resumeTimer() {
        if (timeLimit == -1) {
            return;
        }
        // Restarting the baseline keeps time spent paused out of the next subtraction.
        lastTickMs = System.currentTimeMillis();
        timerPaused = false;
    }

    public static void pauseTimer() {
        timerPaused = true;
    }

    private static void updateTimer() {
        if (timeLimit == -1) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (!timerPaused) {
            // Elapsed wall-clock time since the previous call is subtracted. The baseline below is
            // refreshed even while paused, so pauses never count.
            timeLeftMs -= currentTimeMillis - lastTickMs;
            if (timeLeftMs <= 0L && !timeUpHandled) {
                timeLeftMs = 0L;
                timeUpHandled = true;
                onTimeUp();
            }
        }
        lastTickMs = currentTimeMillis;
    }

    /*
     * Keeps one level running: the per-frame update, the tile triggers that start cutscenes, doors and
     * water changes, and the on-screen countdown clock. Instances are actors such as players, enemies,
     * items and pool objects; nearly all level state is in static fields shared by every method here.
     * updateState branches on subState: 2 loads a new area, 3 and 5 wait out a cutscene, 6 and 7 swap
     * the two characters, and 0 runs the full update. That update moves the actors, steers the camera
     * and calls triggerTile on the player's tile, which may set subState to 3 and start a cutscene.
     * startTimer must set timeLeftMs and timeLimit before drawClock or the water logic can use them.
     */


    /**
     * Instances are actors; the class-wide fields hold the shared level, camera and timer state.
     */

   private static byte currentStage;
   /**
    * drawClock stores the last minute value it drew here, so the minute digits are redrawn only
    * when that value changes.
    */
   private static int hitCount;
   /**
    * drawClock stores the last tens-of-seconds digit it drew here, to skip redrawing that glyph
    * when it has not changed.
    */
   private static int hitIndex;
   private static int maxFrames;
   private static int frameIndex;
   private static boolean finishing;
   private static boolean hintShown;
   public static int actorRow;
   public static int actorCol;
   public static boolean conorFaceRight;
   public static boolean levelComplete;
   public static boolean conorActive;
   /**
    * While above zero, the frame update gives the two shake offsets random values and counts down
    * by one per frame.
    */
   private static int shakeFrames;
   private static int startX;
   private static int startY;
   private static int cameraFocusX;
   private static int cameraFocusY;
   public static boolean inCutscene;
   /**
    * Pause counter for the scripted camera path: -1 means moving, 5 down to 0 means waiting at a
    * -3 marker.
    */
   private static int phaseIndex;
   /**
    * Index of the camera path row in cameraPaths.
    */
   private static int phaseCount;
   /**
    * Position within the current camera path row; 0 means the path has not started.
    */
   private static int phaseStep;
   private static int fadeTimer;
   private static boolean blocking;
   private static boolean spawnBurst;
   private static boolean animating = false;
   private static boolean allowSpawn = true;
   /**
    * One flag per door trigger value 8 to 11, so each door cutscene plays only once.
    */
   private static boolean[] doorsOpened = new boolean[4];

	/**
	 * Effect slot handle, -1 when none; playEffect allocates it and opcode 2 releases it and sets
	 * it back to -1.
	 */
	public int actionIndex;

	/**
	 * Set to animTick + 20 by opcodes 3, 39 and 45; opcodes 69 and 72 only redirect player2 while
	 * this is zero.
	 */
	public long hurtUntilTick;

   // Draws the remaining time as MM:SS, redrawing only the digits that changed unless a full redraw is asked for.
   private static void drawClock(final Graphics graphics, final int n, final int n2, final boolean b) {
      // A limit of -1 means no countdown is shown at all.
      if (DialogScreen.timeLimit == -1) {
         return;
      }
      int hitIndex = 0;
      int i;
      // Whole seconds remaining; a negative count is flipped to positive and a flag is set so a
      // minus sign is drawn before the digits.
      if ((i = (int)(DialogScreen.timeLeftMs / 1000L)) < 0) {
         hitIndex = 1;
         i = -i;
      }
      graphics.setColor(16777215);
      // Minutes and leftover seconds: 125400 ms gives 125 s, so 2 minutes and 5 seconds, drawn as
      // "02:05".
      final int n3 = i / 60;
      final int n4 = i - n3 * 60;
      graphics.setColor(0);
      // Glyph width and height, used as the digit spacing and as the size of the black box drawn
      // under each glyph.
      final int glyphPeak = AnimationEngine.getMaxGlyphWidth();
      final int glyphBase = AnimationEngine.getMaxGlyphHeight();
      if (hitIndex == 1) {
         graphics.setColor(16777215);
         // The minus sign is a short white line just left of the first digit.
         graphics.drawLine(n - 13, n2 - 4, n - 9, n2 - 4);
         graphics.setColor(0);
      }
      if (b || n3 != DialogScreen.hitCount) {
         DialogScreen.hitCount = n3;
         // Each glyph slot is filled in black before a digit is drawn, so the old digit is
         // covered; adding 48 turns a digit value into its character.
         graphics.fillRect(n + 0 * glyphPeak, n2 - glyphBase, glyphPeak * 2, glyphBase);
         AnimationEngine.drawChar((char)(n3 / 10 + 48), n + 0 * glyphPeak, n2);
         AnimationEngine.drawChar((char)(n3 % 10 + 48), n + 1 * glyphPeak, n2);
      }
      // The colon is redrawn together with the tens-of-seconds digit, before the cached value is
      // updated.
      if (b || DialogScreen.hitIndex != n4 / 10) {
         graphics.fillRect(n + 2 * glyphPeak, n2 - glyphBase, glyphPeak, glyphBase);
         AnimationEngine.drawChar(':', n + 2 * glyphPeak, n2);
      }
      // A forced redraw always draws the tens digit; otherwise it is drawn only when it differs
      // from the cached one.
      if (b) {
         DialogScreen.hitIndex = n4 / 10;
         graphics.fillRect(n + 3 * glyphPeak, n2 - glyphBase, glyphPeak, glyphBase);
         AnimationEngine.drawChar((char)(DialogScreen.hitIndex + 48), n + 3 * glyphPeak, n2);
      }
      else if (DialogScreen.hitIndex != n4 / 10) {
         DialogScreen.hitIndex = n4 / 10;
         graphics.fillRect(n + 3 * glyphPeak, n2 - glyphBase, glyphPeak, glyphBase);
         AnimationEngine.drawChar((char)(DialogScreen.hitIndex + 48), n + 3 * glyphPeak, n2);
      }
      // The last seconds digit changes every second, so it is drawn on every call.
      graphics.fillRect(n + 4 * glyphPeak, n2 - glyphBase, glyphPeak, glyphBase);
      AnimationEngine.drawChar((char)(n4 % 10 + 48), n + 4 * glyphPeak, n2);
   }

   public static void startTimer(final int timeLimit, final int n) {
      // Seconds are stored as milliseconds; for example 90 gives 90000.
      DialogScreen.timeLeftMs = n * 1000;
      DialogScreen.timeLimit = timeLimit;
   }

   /**
    * Sets an actor's defaults, with the meter full at 240 and state, action and sprite at their
    * "none" values.
    */
   public final void resetState() {
      this.alive = true;
      this.active = true;
      this.grabbable = false;
      this.hidden = false;
      this.air = 240L;
      this.attacking = false;
      this.draining = false;
      this.hidden2 = false;
      this.dying = false;
      this.attackState = 0;
      this.actionIndex = -1;
      this.carryType = 0;
      this.state = -1;
      this.action = -2;
      this.spriteId = -1;
      this.hurtUntilTick = 0L;
      this.homeX = -1;
      this.homeY = -1;
   }

   private static int lookupLevelB(final int n) {
      return AnimationEngine.toScreenX(n);
   }

   private static int lookupLevelC(final int n) {
      return AnimationEngine.toScreenY(n);
   }

   /**
    * Puts a player back into a standing state with no carried object and no offset, then lets
    * AnimationEngine apply it at once.
    */
   private static void resetPlayer(final DialogScreen dialogScreen) {
      dialogScreen.state = 0;
      dialogScreen.action = 38;
      dialogScreen.attacking = false;
      dialogScreen.onPlatform = true;
      dialogScreen.carried = null;
      dialogScreen.draining = false;
      dialogScreen.hidden2 = false;
      dialogScreen.dying = false;
      dialogScreen.attackState = 0;
      dialogScreen.offsetX = 0;
      dialogScreen.offsetY = 0;
      dialogScreen.timer = 0;
      dialogScreen.hidden = false;
      AnimationEngine.stepActor(dialogScreen, true, false);
   }

   private static void respawnPlayer() {
      // Runs only when the row table value for the player's row is 33 or more; otherwise nothing
      // happens.
      final int getCellRowIndex = findZoneIndex(DialogScreen.player2);
      if (DialogScreen.cellRow[getCellRowIndex] >= 33) {
         // Control goes back to companion, through swapActiveSprite when excludeB is the active
         // actor.
         if (DialogScreen.player2 != DialogScreen.companion) {
            if (DialogScreen.player2 == DialogScreen.excludeB) {
               swapActiveSprite();
            }
            else {
               DialogScreen.player2 = DialogScreen.companion;
            }
         }
         resetPlayer(DialogScreen.companion);
         resetPlayer(DialogScreen.excludeB);
         // World position is set to the centre of tile column 126, on the last pixel row of tile
         // row 26; with tileSize 16 that is x 2024, y 431.
         DialogScreen.player2.centerX = 126 * DialogScreen.tileSize + DialogScreen.tileSize / 2;
         DialogScreen.player2.bottom = 27 * DialogScreen.tileSize - 1;
         // Local coordinates are world coordinates minus the area origin (zoneLeft, zoneTop), as
         // in the rest of the update.
         DialogScreen.player2.posX = DialogScreen.player2.centerX - AnimationEngine.zoneLeft;
         DialogScreen.player2.posY = DialogScreen.player2.bottom - AnimationEngine.zoneTop;
         // Runs the area-load branch at once for the new position, then holds the game in the
         // cutscene-wait state with the overlay shown.
         DialogScreen.subState = 2;
         updateState();
         DialogScreen.subState = 3;
         DialogScreen.overlayVisible = true;
         AnimationEngine.triggerCutscene2((byte)22);
      }
   }

   // Per-frame update, driven by the current sub-state.
   public static void updateState() {
      // Only sub-states 0, 3 and 5 break out to the full update below; the others return once
      // their own step is done.
      switch (DialogScreen.subState) {
         case 7: {
            // Hands control from excludeB back to companion: while altActive, excludeB is set up
            // beside companion, facing the saved direction and in an attack-matching state, then
            // it plays out until it reaches state 26.
            DialogScreen.conorActive = true;
            if (DialogScreen.altActive) {
               new StringBuffer().append("^^^^SUBSTATE_CONOR_OUT first pass ").append(DialogScreen.excludeB).append(" ").append(DialogScreen.companion).toString();
               swapActiveSprite();
               DialogScreen.companion.action = 38;
               AnimationEngine.updateActorState(DialogScreen.companion);
               DialogScreen.excludeB.facingLeft = DialogScreen.conorFaceRight;
               // excludeB's state (27 or 25) depends on whether companion was attacking.
               if (DialogScreen.companion.attacking) {
                  DialogScreen.excludeB.attacking = true;
                  DialogScreen.excludeB.state = 27;
               }
               else {
                  DialogScreen.excludeB.attacking = false;
                  DialogScreen.excludeB.state = 25;
               }
               AnimationEngine.stepActor(DialogScreen.excludeB, true, true);
            }
            AnimationEngine.updateActorState(DialogScreen.excludeB);
            if (DialogScreen.excludeB.state == 26) {
               new StringBuffer().append("^^^^SUBSTATE_CONOR_OUT done ").append(DialogScreen.excludeB).append(" ").append(DialogScreen.companion).toString();
               // State 26 ends the hand-off and returns the game to normal play.
               DialogScreen.subState = 0;
               DialogScreen.exitRequested = false;
               return;
            }
            return;
         }
         case 6: {
            DialogScreen.conorActive = true;
            // Brings excludeB in: when it is in state 26 it is placed hidden at companion's
            // height, half of playWidth ahead in companion's facing direction, with action 29.
            if (DialogScreen.excludeB.state == 26) {
               new StringBuffer().append("^^^^SUBSTATE_CONOR_IN first pass ").append(DialogScreen.excludeB).append(" ").append(DialogScreen.companion).toString();
               DialogScreen.companion.action = 38;
               AnimationEngine.updateActorState(DialogScreen.companion);
               resetPlayer(DialogScreen.excludeB);
               DialogScreen.excludeB.state = 26;
               DialogScreen.excludeB.facingLeft = DialogScreen.companion.facingLeft;
               DialogScreen.excludeB.bottom = DialogScreen.companion.bottom;
               DialogScreen.excludeB.posY = DialogScreen.companion.posY;
               DialogScreen.excludeB.hidden = true;
               if (DialogScreen.excludeB.facingLeft) {
                  DialogScreen.excludeB.posX = DialogScreen.companion.posX + AnimationEngine.playWidth / 2;
               }
               else {
                  DialogScreen.excludeB.posX = DialogScreen.companion.posX - AnimationEngine.playWidth / 2;
               }
               // centerX is rebuilt from the local x so world and local positions agree.
               DialogScreen.excludeB.centerX = DialogScreen.excludeB.posX + AnimationEngine.zoneLeft;
               DialogScreen.excludeB.action = 29;
            }
            AnimationEngine.updateActorState(DialogScreen.excludeB);
            // Control changes only when the two actors' boxes touch.
            if (objectsOverlap(DialogScreen.companion, DialogScreen.excludeB)) {
               new StringBuffer().append("^^^^SUBSTATE_CONOR_IN done ").append(DialogScreen.excludeB).append(" ").append(DialogScreen.companion).toString();
               swapActiveSprite();
               DialogScreen.exitRequested = false;
               DialogScreen.excludeB.hidden = false;
               DialogScreen.subState = 0;
               return;
            }
            return;
         }
         case 4: {
            // clearPendingTrigger may clear exitRequested; only then does this branch leave
            // through mode 9.
            if (DialogScreen.exitRequested && !DialogScreen.enabled && !DialogScreen.blocking) {
               AnimationEngine.clearPendingTrigger();
               if (!DialogScreen.exitRequested) {
                  DialogScreen.animating = false;
                  DialogScreen.allowSpawn = true;
                  AnimationEngine.enterMode2(9);
                  return;
               }
            }
            // Once hintShown, frameIndex counts frames; at maxFrames finishing is set, and from
            // the next frame handleEvent(8) is called every frame.
            if (DialogScreen.hintShown) {
               if (DialogScreen.finishing) {
                  handleEvent(8);
               }
               ++DialogScreen.frameIndex;
               if (DialogScreen.frameIndex >= DialogScreen.maxFrames) {
                  DialogScreen.finishing = true;
                  return;
               }
            }
            return;
         }
         case 3:
         case 5: {
            // During a cutscene the player's tile is checked for a sprite index, which is passed
            // to handleKeyPress; the full update still runs after the switch.
            if (DialogScreen.inCutscene) {
               final int indexOfSprite;
               if ((indexOfSprite = indexOfSprite(DialogScreen.player2.bottom / DialogScreen.tileSize, DialogScreen.player2.centerX / DialogScreen.tileSize)) != -1 && !DialogScreen.enabled) {
                  handleKeyPress(indexOfSprite);
               }
               break;
            }
            // Short-circuit order means fadeTimer counts down only while an exit is asked for and
            // nothing is blocking or locked.
            if (DialogScreen.exitRequested && !DialogScreen.enabled && !DialogScreen.inputLocked && !DialogScreen.blocking && --DialogScreen.fadeTimer <= 0) {
               AnimationEngine.clearPendingTrigger();
               if (!DialogScreen.exitRequested) {
                  resumeTimer();
                  DialogScreen.subState = 0;
                  DialogScreen.overlayVisible = false;
                  // A finished level leaves here at once through mode 25 after the boss trigger,
                  // or mode 24 otherwise.
                  if (DialogScreen.levelComplete) {
                     DialogScreen.levelComplete = false;
                     if (DialogScreen.bossSpawned) {
                        AnimationEngine.enterMode2(25);
                     }
                     else {
                        AnimationEngine.enterMode2(24);
                     }
                     return;
                  }
               }
            }
            break;
         }
         case 0: {
            break;
         }
         case 2: {
            DialogScreen.inMenu = false;
            // Area images 17 to 20 and their partners four ids higher are released before the next
            // area loads.
            if (AnimationEngine.lastRemovedId >= 17 && AnimationEngine.lastRemovedId <= 20) {
               AnimationEngine.releaseImage(AnimationEngine.lastRemovedId, false);
               AnimationEngine.releaseImage(AnimationEngine.lastRemovedId + 3 + 1, false);
            }
            // The current room's actors are saved before the pool is cleared, so the room can be
            // restored later.
            saveRoom(DialogScreen.actorPool, DialogScreen.levelIndex);
            clearSpriteArray(DialogScreen.actorPool);
            for (int i = 0; i < 29; ++i) {
               DialogScreen.bufferBytes[i] = -1;
            }
            new StringBuffer().append("loading new area: primaryPlayer.x=").append(DialogScreen.player2.posX).append(", level file = ").append(getLevelFile()).toString();
            // The zone is found from the player's world position, then the local position is
            // rebuilt from the new area's origin.
            loadLevel(getLevelFile(), findZoneAt(AnimationEngine.zoneLeft + DialogScreen.player2.posX, AnimationEngine.zoneTop + DialogScreen.player2.posY));
            DialogScreen.player2.posX = Math.abs(DialogScreen.player2.centerX - AnimationEngine.zoneLeft);
            DialogScreen.player2.posY = Math.abs(DialogScreen.player2.bottom - AnimationEngine.zoneTop);
            // Hitbox edges are local position plus the actor's anchor offsets, the same rule
            // refreshPlayer and the camera rely on.
            DialogScreen.player2.hitTop = DialogScreen.player2.posY + DialogScreen.player2.boundTop;
            DialogScreen.player2.hitBottom = DialogScreen.player2.posY + DialogScreen.player2.anchorBottom;
            DialogScreen.player2.hitLeft = DialogScreen.player2.posX + DialogScreen.player2.anchorLeft;
            DialogScreen.player2.hitRight = DialogScreen.player2.posX + DialogScreen.player2.anchorRight;
            DialogScreen.player2.action = 38;
            AnimationEngine.rotateOrderList(getTile(0, 0));
            AnimationEngine.loadActors(DialogScreen.activeSlot);
            // The image for the new slot is at activeSlot plus 4, matching the pairs released
            // above.
            AnimationEngine.loadImage(DialogScreen.activeSlot + 3 + 1);
            AnimationEngine.useTileSet(DialogScreen.activeSlot, DialogScreen.frameIds, false);
            // The camera starts on the middle of the player's box, one tile above its bottom edge.
            DialogScreen.cameraFocusX = (DialogScreen.player2.posX + DialogScreen.player2.anchorRight + DialogScreen.player2.posX + DialogScreen.player2.anchorLeft) / 2;
            DialogScreen.cameraFocusY = DialogScreen.player2.posY + DialogScreen.player2.anchorBottom - DialogScreen.tileSize;
            for (int j = 0; j < DialogScreen.actorPool.length; ++j) {
               final DialogScreen dialogScreen;
               // Kind-22 actors in state 1 go back to state 0 when an area is entered.
               if ((dialogScreen = DialogScreen.actorPool[j]).kind2 != -1 && dialogScreen.kind == 22 && dialogScreen.state == 1) {
                  dialogScreen.state = 0;
               }
            }
            AnimationEngine.lastRemovedId = 0;
            AnimationEngine.setScrollTarget(DialogScreen.cameraFocusX, DialogScreen.cameraFocusY, 1);
            DialogScreen.areaVisited[DialogScreen.levelIndex] = 1;
            DialogScreen.subState = 0;
            // An exit asked for during loading sends control to the cutscene-wait branch next
            // frame instead of normal play.
            if (DialogScreen.exitRequested) {
               DialogScreen.subState = 3;
               return;
            }
            return;
         }
         case 1: {
            return;
         }
         default: {
            return;
         }
      }
      // Only normal play (sub-state 0) re-allows spawning; cutscene sub-states 3 and 5 also reach
      // here but leave it unchanged.
      if (DialogScreen.subState == 0) {
         DialogScreen.allowSpawn = true;
      }
      ++DialogScreen.animTick;
      // waterLevel moves only while it is at least one step away from waterTarget, so it cannot
      // overshoot the target.
      if (AnimationEngine.firstRun2 && Math.abs(DialogScreen.waterLevel - DialogScreen.waterTarget) >= Math.abs(DialogScreen.waterStep)) {
         switch (DialogScreen.floodTimer) {
            case -1: {
               DialogScreen.shakeFrames = 1;
               // Level tied to remaining time: timeLeftMs 30000, timeLimit 60, tileSize 16 gives
               // 30000*2816/60000 = 1408, with waterTarget one tile lower.
               DialogScreen.waterLevel = (int)(DialogScreen.timeLeftMs * (176 * DialogScreen.tileSize) / (DialogScreen.timeLimit * 1000));
               DialogScreen.waterTarget = DialogScreen.waterLevel - DialogScreen.tileSize;
               break;
            }
            case 0: {
               DialogScreen.waterLevel = DialogScreen.waterTarget;
               break;
            }
            default: {
               DialogScreen.shakeFrames = 1;
               // Subtracting the step moves waterLevel toward waterTarget, since triggerTile gave
               // waterStep the sign of waterLevel minus waterTarget.
               DialogScreen.waterLevel -= DialogScreen.waterStep;
               break;
            }
         }
      }
      if (DialogScreen.levelComplete) {
         DialogScreen.levelComplete = false;
         if (DialogScreen.bossSpawned) {
            AnimationEngine.enterMode2(25);
            return;
         }
         AnimationEngine.enterMode2(24);
         return;
      }
      else {
         if (DialogScreen.shakeFrames > 0) {
            --DialogScreen.shakeFrames;
            // Random.nextInt can be negative and Java's % keeps the sign, so each value is -1, 0
            // or 1 while shakeFrames lasts.
            AnimationEngine.shakeX = AnimationEngine.random.nextInt() % 2;
            AnimationEngine.shakeY = AnimationEngine.random.nextInt() % 2;
         }
         else {
            AnimationEngine.shakeX = 0;
            AnimationEngine.shakeY = 0;
            // Once the random frames end, a pending spawn burst also ends the blocking state.
            if (DialogScreen.spawnBurst) {
               DialogScreen.blocking = false;
               DialogScreen.spawnBurst = false;
            }
         }
         if (!DialogScreen.frozen) {
            AnimationEngine.updateActorState(DialogScreen.player2);
            if (DialogScreen.altActive) {
               AnimationEngine.updateActorState(DialogScreen.companion);
            }
            // Player kind2 70 or 71 loses one energy per unfrozen frame.
            if (DialogScreen.player2.kind2 == 71 || DialogScreen.player2.kind2 == 70) {
               final DialogScreen player2 = DialogScreen.player2;
               --player2.energy;
            }
         }
         // Leaving the area's world bounds (zoneLeft to zoneRight, zoneTop to zoneBottom) runs the
         // area load right away; returning skips updating the old area's actors.
         if (!DialogScreen.exitRequested && (DialogScreen.player2.centerX < AnimationEngine.zoneLeft || DialogScreen.player2.centerX > AnimationEngine.zoneRight || DialogScreen.player2.bottom < AnimationEngine.zoneTop || DialogScreen.player2.bottom > AnimationEngine.zoneBottom)) {
            DialogScreen.subState = 2;
            DialogScreen.inputEvent= 0;
            updateState();
            return;
         }
         // When the two characters touch, a directional hand-off starts sub-state 7; outside boss
         // levels, in normal play, startLevel is called instead while companion is the active one.
         // startLevel toggles altActive before sub-state 7, whose set-up runs only if altActive is
         // then true, so it must not be called while excludeB is active.
         if (!isOffScreen(DialogScreen.excludeB) && objectsOverlap(DialogScreen.companion, DialogScreen.excludeB)) {
            if (DialogScreen.altActive && DialogScreen.directional) {
               DialogScreen.subState = 7;
            }
            else if (!DialogScreen.altActive && !DialogScreen.bossLevel && DialogScreen.subState == 0) {
               startLevel();
            }
         }
         if ((DialogScreen.companion.state == -1 || DialogScreen.altActive) && DialogScreen.companion.kind2 != -1) {
            AnimationEngine.updateActorState(DialogScreen.companion);
         }
         if (DialogScreen.excludeB.state == -1 && DialogScreen.excludeB.kind2 != -1) {
            AnimationEngine.updateActorState(DialogScreen.excludeB);
         }
         if (DialogScreen.inputLocked) {
            // Camera follows a scripted path of packed tile positions; -3 pauses, -2 ends the path.
            if (DialogScreen.phaseStep == 0) {
               pauseTimer();
               // On the first step the camera jumps to the path's first tile: the column centre
               // and the top of the row.
               DialogScreen.cameraFocusX = unpackX(DialogScreen.cameraPaths[DialogScreen.phaseCount][DialogScreen.phaseStep]) * DialogScreen.tileSize + DialogScreen.tileSize / 2;
               DialogScreen.cameraFocusY = unpackY(DialogScreen.cameraPaths[DialogScreen.phaseCount][DialogScreen.phaseStep]) * DialogScreen.tileSize;
               ++DialogScreen.phaseStep;
            }
            int n;
            if ((n = DialogScreen.cameraPaths[DialogScreen.phaseCount][DialogScreen.phaseStep]) == -3) {
               // At a -3 marker: from -1 the counter is set to 5, then it counts down one per
               // frame; at 0 the marker is skipped and moving resumes the same frame, so a pause
               // lasts about six frames.
               if (DialogScreen.phaseIndex == 0) {
                  ++DialogScreen.phaseStep;
                  n = DialogScreen.cameraPaths[DialogScreen.phaseCount][DialogScreen.phaseStep];
                  DialogScreen.phaseIndex = -1;
               }
               else if (DialogScreen.phaseIndex == -1) {
                  DialogScreen.phaseIndex = 5;
               }
               else {
                  --DialogScreen.phaseIndex;
               }
            }
            if (DialogScreen.phaseIndex == -1) {
               final short x = unpackX(n);
               final short y;
               // The camera moves 16 pixels per frame on each axis toward the target tile, so
               // diagonal moves happen while both axes differ.
               final int n2 = x - DialogScreen.cameraFocusX / DialogScreen.tileSize;
               final int n3 = (y = unpackY(n)) - DialogScreen.cameraFocusY / DialogScreen.tileSize;
               int n4 = 0;
               int n5 = 0;
               if (n2 != 0) {
                  n4 = ((n2 > 0) ? 1 : -1);
               }
               if (n3 != 0) {
                  n5 = ((n3 > 0) ? 1 : -1);
               }
               DialogScreen.cameraFocusX += n4 * 16;
               DialogScreen.cameraFocusY += n5 * 16;
               // Each tile reached advances the path; a following -2 ends it, unlocks input and
               // restarts the timer.
               if (DialogScreen.cameraFocusX / DialogScreen.tileSize == x && DialogScreen.cameraFocusY / DialogScreen.tileSize == y) {
                  ++DialogScreen.phaseStep;
                  if (DialogScreen.cameraPaths[DialogScreen.phaseCount][DialogScreen.phaseStep] == -2) {
                     DialogScreen.inputLocked = false;
                     resumeTimer();
                  }
               }
            }
         }
         else {
            // Outside a scripted path the camera follows the middle of the player's hitbox, one
            // tile above its bottom.
            DialogScreen.cameraFocusX = (DialogScreen.player2.hitRight + DialogScreen.player2.hitLeft) / 2;
            DialogScreen.cameraFocusY = DialogScreen.player2.hitBottom - DialogScreen.tileSize;
         }
         AnimationEngine.setScrollTarget(DialogScreen.cameraFocusX, DialogScreen.cameraFocusY, 0);
         DialogScreen.inputEvent = 0;
         // activeCount counts every live enemy not in state 1, off-screen ones too; only on-screen
         // ones are updated, and not at all while sub-state 3 holds.
         DialogScreen.activeCount = 0;
         for (int k = 0; k < DialogScreen.enemies.length; ++k) {
            final DialogScreen dialogScreen2;
            if (DialogScreen.enemies[k].kind2 != -1 && (dialogScreen2 = DialogScreen.enemies[k]).state != 1) {
               ++DialogScreen.activeCount;
               if (!isOffScreen(dialogScreen2) && DialogScreen.subState != 3) {
                  AnimationEngine.updateActorState(dialogScreen2);
               }
            }
         }
         for (int l = 0; l < DialogScreen.items.length; ++l) {
            final DialogScreen dialogScreen3;
            // Kind-22 items stop updating once getSecondsLeft reports no time left.
            if (DialogScreen.items[l].kind2 != -1 && (DialogScreen.items[l].kind != 22 || getSecondsRemaining() > 0) && !isOffScreen(dialogScreen3 = DialogScreen.items[l])) {
               AnimationEngine.updateActorState(dialogScreen3);
            }
         }
         for (int n6 = 0; n6 < DialogScreen.actorPool.length; ++n6) {
            final DialogScreen dialogScreen4;
            // Kind-25 actors update only in state -1; kind2 8, 9 and 26, or state -1, update even
            // off-screen.
            if ((dialogScreen4 = DialogScreen.actorPool[n6]).kind2 != -1 && (dialogScreen4.kind != 25 || dialogScreen4.state == -1) && (!isOffScreen(dialogScreen4) || dialogScreen4.kind2 == 8 || dialogScreen4.kind2 == 9 || dialogScreen4.kind2 == 26 || dialogScreen4.state == -1)) {
               AnimationEngine.updateActorState(dialogScreen4);
               // Kind2 72 gets a second update each frame, and its energy drops by one but never
               // below 0.
               if (dialogScreen4.kind2 == 72) {
                  AnimationEngine.updateActorState(dialogScreen4);
                  dialogScreen4.energy = Math.max(dialogScreen4.energy - 1, 0);
               }
               // World coordinates are rebuilt from the local position plus the area origin; kind
               // 25 keeps its own.
               if (dialogScreen4.kind != 25) {
                  dialogScreen4.bottom = AnimationEngine.zoneTop + dialogScreen4.posY;
                  dialogScreen4.centerX = AnimationEngine.zoneLeft + dialogScreen4.posX;
               }
            }
         }
         DialogScreen.player2.bottom = AnimationEngine.zoneTop + DialogScreen.player2.posY;
         DialogScreen.player2.centerX = AnimationEngine.zoneLeft + DialogScreen.player2.posX;
         // Tile indices are world bottom and centre divided by tileSize, row first, then column.
         triggerTile(DialogScreen.player2.bottom / DialogScreen.tileSize, DialogScreen.player2.centerX / DialogScreen.tileSize);
         updateTimer();
         // hurtUntilTick is cleared once animTick has passed it.
         if (DialogScreen.player2.hurtUntilTick < DialogScreen.animTick) {
            DialogScreen.player2.hurtUntilTick = 0L;
         }
         // The air meter changes only while enabled is false.
         if (!DialogScreen.enabled) {
            updateAir(DialogScreen.player2);
         }
         stepShownHealth(DialogScreen.player2);
         return;
      }
   }

   // Handles the trigger in the given tile: the low six bits hold the trigger type, the bits above it its argument.
   private static void triggerTile(final int n, final int n2) {
      // Packed trigger: for 520, the low six bits give type 8 and the bits above give argument 8.
      final short findSprite = findSprite(n, n2);
      final int indexOfSprite = indexOfSprite(n, n2);
      final byte value = (byte)(findSprite >>> 6);
      if (findSprite == -1) {
         return;
      }
      switch (findSprite & 0x3F) {
         case 1: {
            // A type-1 trigger fires once per tile, keyed on its packed position; on the first hit
            // it falls through to the type-12 water code.
            if (hasUsedValue(packPosition(n2, n))) {
               break;
            }
            addUsedValue(packPosition(n2, n));
         }
         case 12: {
            // The target is the sprite's size in tiles times tileSize; the subtype gives the
            // seconds or mode for the move.
            DialogScreen.waterTarget = getSpriteSize(indexOfSprite) * DialogScreen.tileSize;
            DialogScreen.floodTimer = getObjectSubtype(indexOfSprite);
            if (DialogScreen.floodTimer > 0) {
               // The gap is split over floodTimer seconds of frames: gap 320, floodTimer 2, framePeriodMs 50
               // gives 20 frames per second and a step of 320/40 = 8.
               DialogScreen.waterStep = (DialogScreen.waterLevel - DialogScreen.waterTarget) / (DialogScreen.floodTimer * (1000 / AnimationEngine.framePeriodMs));
               if (DialogScreen.waterStep < -DialogScreen.tileSize) {
                  DialogScreen.waterStep = -DialogScreen.tileSize;
               }
               if (DialogScreen.waterStep > DialogScreen.tileSize) {
                  DialogScreen.waterStep = DialogScreen.tileSize;
               }
               // A zero step is raised to 1 so the level still changes.
               if (DialogScreen.waterStep == 0) {
                  DialogScreen.waterStep = 1;
               }
               AnimationEngine.requestDefaultSound((byte)16, AnimationEngine.soundOn);
               break;
            }
            // Subtype 0 snaps the level at once; a negative subtype leaves waterStep as it was, and
            // updateState then follows the countdown.
            if (DialogScreen.floodTimer == 0) {
               new StringBuffer().append("Hit snap Water Trigger, setting : desiredWaterLevel=").append(DialogScreen.waterTarget).append(", floodTimer=").append(DialogScreen.floodTimer).toString();
               DialogScreen.waterLevel = DialogScreen.waterTarget;
               break;
            }
            break;
         }
         case 3: {
            break;
         }
         case 8: {
            // Each argument value fires once; the tile row goes into startX and the column into
            // startY.
            if (DialogScreen.triggered[value]) {
               break;
            }
            DialogScreen.triggered[value] = true;
            startX = n;
            startY = n2;
            DialogScreen.conorActive = true;
            boolean b = false;
            // Values 8 to 11 are doors stored in slots 1, 0, 3 and 2; a door already opened skips
            // its cutscene, and the first opening of value 9 also plays sound 1.
            switch (value) {
               case 8: {
                  if (DialogScreen.doorsOpened[1]) {
                     b = true;
                  }
                  DialogScreen.doorsOpened[1] = true;
                  break;
               }
               case 9: {
                  if (DialogScreen.doorsOpened[0]) {
                     b = true;
                  }
                  else {
                     AnimationEngine.requestDefaultSound((byte)1, AnimationEngine.soundOn);
                  }
                  DialogScreen.doorsOpened[0] = true;
                  break;
               }
               case 10: {
                  if (DialogScreen.doorsOpened[3]) {
                     b = true;
                  }
                  DialogScreen.doorsOpened[3] = true;
                  break;
               }
               case 11: {
                  if (DialogScreen.doorsOpened[2]) {
                     b = true;
                  }
                  DialogScreen.doorsOpened[2] = true;
                  break;
               }
            }
            // Only when the door was not open before does the game enter the cutscene wait and
            // start the cutscene.
            if (!b) {
               DialogScreen.subState = 3;
               AnimationEngine.triggerCutscene2(value);
               break;
            }
            break;
         }
         case 7: {
            // Starts a level transition with the argument, once per tile position.
            if (!hasUsedSlot(packPosition(n2, n))) {
               addUsedSlot(packPosition(n2, n));
               AnimationEngine.startLevelTransition((byte)(findSprite >>> 6));
               break;
            }
            break;
         }
         case 6: {
            // End trigger: the tile at row 135, column 86 marks every area cleared and picks
            // ending 3.
            if (!isSpriteFlagged(findSprite)) {
               pauseTimer();
               byte b2;
               if (n == 135 && n2 == 86) {
                  for (int i = 0; i < DialogScreen.cleared.length; ++i) {
                     DialogScreen.cleared[i] = true;
                  }
                  DialogScreen.bossSpawned = true;
                  b2 = 3;
               }
               else if (!DialogScreen.bossLevel) {
                  b2 = 23;
               }
               else if (DialogScreen.elapsed == DialogScreen.spawnedEnemies) {
                  b2 = 3;
               }
               else if (DialogScreen.elapsed * 100 / DialogScreen.spawnedEnemies > 40 && DialogScreen.cleared[4]) {
                  b2 = 2;
               }
               else {
                  b2 = 1;
               }
               AnimationEngine.computeScore();
               DialogScreen.conorActive = true;
               // The tile is flagged so the ending trigger fires once; the score is computed
               // first.
               setSpriteFlag(n, n2);
               DialogScreen.subState = 3;
               AnimationEngine.triggerCutscene2(b2);
               break;
            }
            break;
         }
         case 5: {
            if (!isSpriteFlagged(findSprite)) {
               // Type 5 fires only while altActive, and is flagged only when it fires.
               if (DialogScreen.altActive) {
                  startX = n;
                  startY = n2;
                  DialogScreen.conorActive = true;
                  DialogScreen.subState = 3;
                  setSpriteFlag(n, n2);
                  AnimationEngine.triggerCutscene2((byte)(findSprite >>> 6));
                  break;
               }
               break;
            }
            break;
         }
         case 4: {
            // Type 4 fires once per argument, only in a boss level without altActive; a non-zero
            // sprite size makes excludeB face right for the later hand-off.
            if (!DialogScreen.triggered[value] && DialogScreen.bossLevel && !DialogScreen.altActive) {
               DialogScreen.triggered[value] = true;
               setSpriteFlag(n, n2);
               DialogScreen.directional = false;
               DialogScreen.conorFaceRight = (getSpriteSize(indexOfSprite) != 0);
               DialogScreen.subState = 3;
               AnimationEngine.triggerCutscene2((byte)(findSprite >>> 6));
               break;
            }
            break;
         }
         case 13: {
            break;
         }
         default: {
            break;
         }
      }
   }

   /**
    * While draining, the meter drops by one per frame and is held at 0; otherwise it recovers 10
    * per frame up to 240, so refilling from 0 takes 24 frames.
    */
   private static void updateAir(final DialogScreen dialogScreen) {
      if (dialogScreen.draining) {
         final DialogScreen dialogScreen2 = dialogScreen;
         --dialogScreen2.air;
         if (dialogScreen.air < 0L) {
            dialogScreen.air = 0L;
            return;
         }
      }
      else {
         dialogScreen.air += 10L;
         if (dialogScreen.air > 240L) {
            dialogScreen.air = 240L;
         }
      }
   }

    /*
     * Holds per-actor state (position, hit box, timers, skill flags) next to level and grid state that
     * every actor shares, and decides whether a numbered condition holds for one actor. checkCondition
     * first picks an input mode and a shadow flag from which actor it was given, then switches on the
     * id. Many cases mix that mode with tile, grid or neighbour lookups, and when a target spot is
     * found they pass its packed position to setFlagBits, so the answer depends on that call too.
     * Because the statics are shared, a check on one actor reads grid cursors and bounds set
     * elsewhere. clearSkills and dropHeldItem reset actor flags and the player's parent link.
     */


    public static int[] levelData;
    private static byte lastStep;
    public static byte[] mapBytes;
    private static int[] rowTable;
    public static boolean[] stageFlags;
    public static long targetPosition;
    public static boolean solidMode;
    /**
     * Mode used by every actor other than player2 outside a cutscene and the companion while
     * altActive.
     */
    private static int defaultMode;

    public int shownHealth;
    public int currentHealth;

    /**
     * Only the four skill flags are cleared; timers, hasSupport and carried keep their values.
     */
    public static void clearSkills(DialogScreen actor) {
        actor.draining = false;
        actor.attacking = false;
        actor.hidden2 = false;
        actor.dying = false;
    }

    // Checks whether the condition with the given id holds for the actor.
    public static boolean checkCondition(DialogScreen actor, int skillId) {
        int mode1;
        boolean shadow;
        // player2 outside a cutscene reads the live input event and repeat press. The companion under
        // altActive always gets mode 0 and no shadow. Any other actor uses defaultMode, with
        // shadow set when shadowHeld is on or a key is pressed again.
        if (actor == player2 && !inCutscene) {
            mode1 = inputEvent;
            shadow = AnimationEngine.repeatPress;
        } else if (altActive && companion == actor) {
            mode1 = 0;
            shadow = false;
        } else {
            mode1 = defaultMode;
            shadow = (shadowHeld || AnimationEngine.repeatPress);
        }
        boolean flag = false;
        // flag is true when the mode agrees with the facing: mode 2 while facing right, or mode 5
        // while facing left. Case 12 tests the opposite pairing.
        if (mode1 == 2 && actor.facingLeft || mode1 == 5 && !actor.facingLeft) {
            flag = true;
        }

        int col, row;

        // Most cases return at once. Only case 11, and case 10 once its 75 percent check passes,
        // break out to the final flag-and-support test; unknown ids return false.
        switch (skillId) {
            case 1:
                return true;

            case 3:
                // Fails only when currentHealth and shownHealth are both positive; a zero or negative
                // value in either passes.
                return !(actor.currentHealth > 0 && actor.shownHealth > 0);

            case 7:
                return isSubmerged(0);

            case 8:
                return isSubmerged(15);

            case 9:
                return (!isSlope(actor.currentAction) && flag && actor.kind2 == 0
                        && findLiftActor(actor.hitBottom) != null);

            case 10:
                if (!isSubmerged(75)) {
                    return false;
                }
                break;

            case 11:
                break;

            case 12:
                return (mode1 == 2 && !actor.facingLeft || mode1 == 5 && actor.facingLeft);

            case 13:
                return (mode1 == 1 && setFlagBits(findSlopeNearby((byte) 5)));

            case 14:
                return (mode1 == 6 && setFlagBits(findSlopeNearby((byte) 6)));

            case 15:
                return (mode1 == 1 && !isSlope(actor.currentAction) && findLadder(0));

            case 16:
                return (mode1 == 6 && !isSlope(actor.currentAction) && waterLevel - tileSize / 2 > actor.bottom && findLadder(1));

            case 17:
                return !actor.onPlatform;

            case 18:
                return (mode1 == 1 && !isSlope(actor.currentAction) && setFlagBits(findLedge(actor.facingLeft, 3, 3)));

            case 35:
            case 19:
                // Passes in mode 1 for the companion, or for excludeB while it is attacking. For
                // id 35 excludeB may also use modes 2 or 5. The actor must not be on a slope, and
                // a free two-by-two space ahead must be accepted by setFlagBits.
                return ((mode1 == 1 && (actor == companion || actor == excludeB && excludeB.attacking) || actor == excludeB && skillId == 35 && (mode1 == 2 || mode1 == 5)) && (!isSlope(actor.currentAction)) && setFlagBits(findLedge(actor.facingLeft, 2, 2)));

            case 20:
                return ((mode1 == 1 || mode1 == 2 || mode1 == 5) && setFlagBits(findLedge(actor.facingLeft, 1, 1)));

            case 21:
                // Checks the tile row just above hitTop under both the right and left hit edges;
                // either one having tile type 1 fails the check.
                return (mode1 == 1
                        && getTileType(actor.hitTop / tileSize - 1, actor.hitRight / tileSize) != 1
                        && getTileType(actor.hitTop / tileSize - 1, actor.hitLeft / tileSize) != 1);

            case 22:
                DialogScreen neighbor;
                return (mode1 == 8 && actor.currentAction == 4
                        && (neighbor = findGrabbableActor()) != null
                        && neighbor.kind2 == 20 && neighbor.state == 0);

            case 23:
                return ((mode1 == 8 || mode1 == 6) && actor.kind2 != 1 && findTouchingRoomActor() != null);

            case 24:
                return (mode1 == 6 && isSlopeTile(actor.currentAction));

            case 25:
                if (mode1 != 6) {
                    return false;
                }
                // A negative clamp means no gap was found, so setFlagBits is skipped and the
                // result is false.
                int clamp = fitHorizontally(actor.posX, actor.posY, tileSize * 2, tileSize);
                return clamp >= 0 ? setFlagBits(packPosition(clamp, actor.posY)) : false;

            case 26:
                return (mode1 == 8 && findTouchingActorOfTypes(levelFlags) != null);

            case 27:
                return (mode1 == 8 && isSlopeTile(actor.currentAction));

            case 28:
                return (mode1 == 8 && findTouchingActorOfKind(12) != null);

            case 30:
                return ((subState != 5 && subState != 4) && objectsOverlap(actor, player2));

            case 31:
                return (flag && (actor.facingLeft ? actor.offsetX > 0 : actor.offsetX < 0));

            case 32:
                return setFlagBits(findSlopeAhead((byte) 5));

            case 33:
                return setFlagBits(findSlopeAhead((byte) 6));

            case 34:
                // The in-tile offset comes from the edge on the side away from the facing. For
                // example, with tileSize 16 and facing right, hitLeft 35 gives 3, which must be
                // below minOffset.
                return ((mode1 == 1 || mode1 == 2 || mode1 == 5) && setFlagBits(findLedge(actor.facingLeft, 1, 1)) && (actor.facingLeft ? actor.hitLeft % tileSize < minOffset : actor.hitRight % tileSize > maxOffset));

            case 36:
                return flag && shadow && actor.onPlatform;

            case 37:
                return actor.offsetX == 0;

            case 38:
                return mode1 == 0;

            case 39:
                // The cell below the one in front of the feet (actorFrontIndex, which
                // computeActorGeometry sets for this actor): empty there means an edge ahead.
                int pos = actorFrontIndex + columnOffset;
                // Distance from the actor to the tile edge it faces. With tileSize 16, facing left
                // and hitRight 40, it is 16 - 8 = 8, which passes because 8 <= 8.
                int offset = (actor.facingLeft ? actor.hitLeft % tileSize : tileSize - actor.hitRight % tileSize);
                // The cell must have no bits set under 0x40000FFF, which takes in the low tile
                // fields and bit 30.
                return ((cellData[pos] & 0x40000FFF) == 0 && offset <= tileSize / 2);

            case 40:
                return actor.onPlatform;

            case 41:
                return setFlagBits(findStandPosition());

            case 42:
                return flag;

            case 43:
                return (mode1 == 6 || !isOnHalfTile(actor.hitTop));

            case 44:
                return mode1 == 6;

            case 45:
                return mode1 == 1;

            case 46:
                return isSubmerged(30);

            case 47:
                return isHeadroomClear(1);

            case 48:
                return (!isSlope(actor.currentAction)
                        && ((actor == companion && setFlagBits(findLedge(companion.facingLeft, 3, 3)))
                        || (actor == excludeB && setFlagBits(findLedge(excludeB.facingLeft, 1, 1)))));

            case 49:
                return isSubmerged(30);

            case 50:
                return actor.energy > 24;

            case 51:
                return isOnHalfTile(actor.hitTop);

            case 52:
                return actor.offsetY > 10;

            case 53:
                return actor.offsetY > 0;

            case 54:
                return actor.blockTimer != 0;

            case 55:
                return actor.offsetY > 0;

            case 56:
                return mode1 == 1;

            case 57:
                return mode1 == 6;

            case 58:
                col = actor.posX / tileSize;
                // Row of the hit box's vertical middle. With tileSize 16, hitTop 20 and hitBottom
                // 52 it is (52 - 16) / 16 = 2.
                row = (actor.hitBottom - (actor.hitBottom - actor.hitTop) / 2) / tileSize;
                if (row > 0 && getTileType(row, col) == 7) {
                    // On success the checkpoint is the tile just above the matching one, in the
                    // same column.
                    ladderRow = row - 1;
                    ladderColumn = col;
                    return true;
                }
                return false;

            case 59:
                col = actor.posX / tileSize;
                row = actor.hitBottom / tileSize;
                // The row must lie inside the level height, which is the current level's
                // cellHeight entry times 11 (held as a short).
                if (row < (short) (cellHeight[levelIndex] * 11) && getTileType(row, col) == 1) {
                    ladderRow = row - 1;
                    ladderColumn = col;
                    return true;
                }
                return false;

            case 60:
                return isSubmerged(0) && setFlagBits(findDropTarget());

            case 61:
                return mode1 == 6 && setFlagBits(findDropTarget());

            case 62:
                // Inverted check: only when the 45 percent test fails is the actor's foot position
                // stored through setFlagBits, and the result is then always true.
                if (!isSubmerged(45)) {
                    setFlagBits(packPosition(actor.posX, actor.hitBottom));
                    return true;
                }
                return false;

            case 63:
                return flag;

            case 64:
                return (mode1 == 1 && actor == companion && !isSlope(actor.currentAction) && setFlagBits(findLedge(actor.facingLeft, 4, 4)));

            case 65:
                return actor.offsetY <= 0;

            case 66:
                return actor.air <= 0L && actor.hurtUntilTick == 0L;

            case 67:
                return (flag && isSubmerged(0));

            case 68:
                if (mode1 != 1) {
                    return false;
                }
                if (isSubmerged(32)) {
                    return false;
                }
                // Scans up and down from the actor for the free vertical span, which must be at
                // least three tiles tall.
                int targetY = scanVertical(actor.posX, actor.posY, -1);
                int limitY;
                if ((limitY = scanVertical(actor.posX, actor.posY, 1)) - targetY >= tileSize * 3) {
                    int top;
                    // Shifts a three-tile box that starts one tile above posY so it fits the span.
                    // With tileSize 16, posY 100, targetY 90 and limitY 150, top is 84, which is
                    // below 90, so the stored y is 106.
                    if ((top = actor.posY - tileSize) < targetY) {
                        return setFlagBits(packPosition(actor.posX, actor.posY + (targetY - top)));
                    }
                    int endY;
                    // If the box instead runs past the lower limit, y is moved up by the overrun.
                    // Otherwise posY is stored unchanged.
                    if ((endY = top + tileSize * 3) > limitY) {
                        return setFlagBits(packPosition(actor.posX, actor.posY - (endY - limitY)));
                    }
                    return setFlagBits(packPosition(actor.posX, actor.posY));
                }
                return false;

            case 69:
                if (mode1 == 1 || mode1 == 6) {
                    int cell = cursorIndex + columnOffset;
                    // The cell qualifies when its low byte is 1, 7 or 5, or when it has a bit in
                    // 0x30000000 together with bit 30.
                    if (waterRow >= gridGapB - 2 && isHeadroomClear(3)
                            && ((cellData[cell] >> 0 & 0xFF) == 1
                            || (cellData[cell] >> 0 & 0xFF) == 7
                            || (cellData[cell] >> 0 & 0xFF) == 5
                            || (cellData[cell] & 0x30000000) != 0
                            && (cellData[cell] & 0x40000000) != 0)) {
                        DialogScreen other = actorAtTile(cursorIndex + columnOffset);
                        int leftX = (firstCol + anchorOffset) * tileSize + tileSize / 2;
                        // The target y is just above any actor standing in that cell; with no such
                        // actor it is the last pixel of the row below the grid's gap row.
                        int topY = other != null ? (other.hitTop - 1) : (firstRow + gridGapB + 1) * tileSize - 1;
                        return setFlagBits(packPosition(leftX, topY));
                    }
                    return false;
                }
                return false;

            case 70:
                return (mode1 == 1 && isSubmerged(0));

            case 71:
                return (mode1 == 6 && isSubmerged(0));

            case 72:
                // Each attackState value accepts two modes: state 1 takes modes 5 or 1, and state
                // 2 takes modes 2 or 1.
                return ((actor.attackState == 1 && (mode1 == 5 || mode1 == 1)) || (actor.attackState == 2 && (mode1 == 2 || mode1 == 1)));

            case 73:
                return (waterRow >= gridGapB && ((actor.attackState == 3 && (mode1 == 5 || mode1 == 6)) || (actor.attackState == 4 && (mode1 == 2 || mode1 == 6))));

            case 74:
            case 76:
                return ((actor.attackState == 1 && (mode1 == 2 || mode1 == 6)) || (actor.attackState == 2 && (mode1 == 5 || mode1 == 6)) || (actor.attackState == 3 && (mode1 == 2 || mode1 == 1)) || (actor.attackState == 4 && (mode1 == 5 || mode1 == 1)));

            case 75:
                return setFlagBits(findSlopeUnderFoot());

            case 77:
                return (actor.offsetY > 0 && waterRow < gridGapB);

            case 78:
                return (mode1 == 1 && isHeadroomClear(1));

            case 79:
                return ((mode1 == 2 || mode1 == 5) && setFlagBits(findDropEdge(true)));

            case 80:
                // A carried actor blocks this case only while it has a nonzero angle or bounce
                // timer.
                return (!isSlope(actor.currentAction) && mode1 == 6 && (actor.carried == null || actor.carried.offsetX == 0
                        && actor.carried.offsetY == 0) && setFlagBits(findDropEdge(false)));

            case 81:
                return isOffScreen(actor);

            case 82:
                return isSubmerged(0);

            case 83:
                boolean flipped = false;
                int edge;
                // Looks for an edge target on the facing side first. If none is found (a result of
                // 0), it tries the other side and remembers the flip.
                if ((edge = findEdgeTarget(actor.posX, actor.posY, actor.facingLeft, true)) == 0) {
                    flipped = true;
                    edge = findEdgeTarget(actor.posX, actor.posY, !actor.facingLeft, true);
                }
                if (edge != 0) {
                    short x = unpackX(edge);
                    short y = unpackY(edge);
                    // The step direction comes from the facing XOR the flip. For example, facing
                    // right with no flip gives dir -1, so the target lies two pixels left of the
                    // edge.
                    int dir = actor.facingLeft ^ flipped ? -1 : 1;
                    int left = x + dir * 2;
                    // Scans one tile lower from the actor in that direction and requires at least
                    // 2 * tileSize - 1 pixels of room between the scan result and the target.
                    if (dir * (scanHorizontal(actor.posX, actor.posY + tileSize, dir) - left) >= tileSize * 2 - 1) {
                        int packed = packPosition(left, y);
                        if (flipped) {
                            // bit 32 marks a target found on the side the actor is not facing
                            return setFlagBits(0x100000000L | packed);
                        }
                        return setFlagBits(packed);
                    }
                }
                return false;

            case 87:
                return waterLevel <= actor.bottom;

            case 88:
                // A cell kind of 4 in bits 20 to 23 means bits 12 to 19 hold an actorPool index.
                // The actor passes if its hit box lies within that actor's box, with 2 pixels of
                // slack on each side.
                if ((cellData[cursorIndex] >> 20 & 0xF) == 4) {
                    DialogScreen target = actorPool[cellData[cursorIndex] >> 12 & 0xFF];
                    return (actor.hitLeft >= target.hitLeft - 2
                            && actor.hitRight <= target.hitRight + 2);
                }
                return false;

            case 90:
                return waterLevel <= player2.bottom;

            case 91:
                // Compares the remainder of a random int divided by 100 against 75.
                return AnimationEngine.random.nextInt() % 100 > 75;

            case 95:
                // Parent kinds 7 and 8 both count, in state 1 here and in state 0 for case 96.
                return (actor.parent != null
                        && (actor.parent.state == 1 && actor.parent.kind == 7
                        || actor.parent.state == 1 && actor.parent.kind == 8));

            case 96:
                return (actor.parent != null
                        && (actor.parent.state == 0 && actor.parent.kind == 7
                        || actor.parent.state == 0 && actor.parent.kind == 8));

            case 99:
                return actor.onPlatform;

            case 104:
                // Integer division by 2 makes this true whenever each axis differs by -1, 0 or 1.
                // The home point is homeX and homeY plus angle in tiles; a difference
                // of 2 gives 1 and fails.
                return (actor.posX - (actor.homeX
                        + unpackX(actor.angle) * tileSize))
                        / 2 == 0 && (actor.posY - (actor.homeY
                        + unpackY(actor.angle) * tileSize))
                        / 2 == 0;
            case 105:
                return (actor.homeX - actor.posX) / 2 == 0
                        && (actor.homeY - actor.posY) / 2 == 0;

            case 106:
                // The sum of bottom and boundTop must stay under waterLevel, and the actor must
                // also overlap player2.
                return (actor.bottom + actor.boundTop < waterLevel && objectsOverlap(actor, player2));

            case 107:
                return actor.bottom + actor.anchorBottom <= waterLevel;

            case 111:
                return (actor.parent != null
                        && (actor.parent.state == 1 && actor.parent.kind == 7
                        || actor.parent.state == 2 && actor.parent.kind == 12));

            case 114:
                return actor.onPlatform;

            default:
                return false;
        }
        // Reached only by cases 10 and 11.
        return flag && actor.onPlatform;
    }

    /**
     * Needs player.parent to be non-null. It receives the player's position, or -1,-1 while the
     * companion is attacking, plus the opposite facing, and is then detached.
     */
    private static void dropHeldItem() {
        if (companion.attacking) {
            player.parent.posX = -1;
            player.parent.posY = -1;
        } else {
            player.parent.posX = player.posX;
            player.parent.posY = player.posY;
        }
        player.parent.centerX = player.centerX;
        player.parent.bottom = player.bottom;
        player.parent.spriteId = -1;
        player.parent.state = -1;
        player.parent.facingLeft = !player.facingLeft;
        player.parent = null;
        player.currentAction = 0;
        player.active = true;
    }

    /*
     * Interprets per-actor byte scripts: each opcode changes an actor's position, offsets, facing or
     * flags, or hands work to other actors, sounds, effects and cutscenes through AnimationEngine.
     * Actors and most shared game state are static fields of this class, so one actor's opcode can
     * redirect player2, companion, excludeB or pool members by writing their action byte. flagBits,
     * stored through setFlagBits, carries a packed position in its low 32 bits that applyPosition
     * reads, and an attack word in its high 32 bits that opcode 7 reads. A separate routine draws a
     * colour-interpolated bar under a message box.
     */



	private static int drawLayer;
	/**
	 * Low 32 bits: packed position for applyPosition; high 32 bits: attack word for opcode 7,
	 * whose lowest bit opcodes 54 and 63 test as 4294967296L.
	 */
	private static long flagBits;

	// Runs the actor's script from the given offset; a negative byte ends it.
	public static void execute(DialogScreen actor, byte[] script, int pc) {
		// Execution ends only at a negative byte or an early return in opcodes 25 and 79, so every
		// script must end with a negative byte.
		while(script[pc] >= 0) {
			byte factor;
			// Opcodes with no case here, such as 37, 44, 48, 56, 58, 100 and 111, do nothing but
			// advance pc.
			switch(script[pc] & 255) {
			case 0:
				actor.offsetX = 0;
				break;
			case 1:
				actor.offsetY = 0;
				break;
			case 2:
				if(actor.actionIndex >= 0) {
					AnimationEngine.resetSystem(actor.actionIndex);
					actor.actionIndex = -1;
				}
				break;
			case 3:
				// Lowers currentHealth by a property looked up from the owner's kind; owner must be
				// set or this throws NullPointerException.
				factor = AnimationEngine.readPropertyByte(6, actor.owner.kind);
				actor.currentHealth -= factor * 100 / 100;
				actor.hurtUntilTick = animTick + 20;
				break;
			case 4:
				if(actor.offsetX > 0) {
					actor.facingLeft = false;
				} else if(actor.offsetX < 0) {
					actor.facingLeft = true;
				}
				break;
			case 5:
				actor.dead = true;
				break;
			case 6:
				// Bit 1 when facing right, 4 otherwise; the actor found above hitBottom then gets
				// action 84 with this actor as owner.
				actor.anchorFlags = actor.facingLeft?(byte)1:(byte)4;
				DialogScreen target;
				(target = findLiftActor(actor.hitBottom)).action = 84;
				target.owner = actor;
				break;
			case 7:
				actor.hidden = true;
				// The high word's low 3 bits become attackState; if bit 4 is set, states 2 and 4
				// face right and all others face left.
				int packed = (int)(flagBits >> 32);
				actor.attackState = (byte)(packed & 7);
				if((packed & 16) != 0) {
					switch(actor.attackState) {
					case 2:
					case 4:
						actor.facingLeft = true;
						break;
					default:
						actor.facingLeft = false;
					}
				}

				// Offsets are cleared first so the actor rests at the position applyPosition sets.
				actor.offsetX = 0;
				actor.offsetY = 0;
				applyPosition(actor);
				break;
			case 8:
			case 40:
				actor.hidden = true;
				// Centres the actor in column ladderColumn and puts it on row ladderRow's bottom pixel
				// plus flashY; with tileSize 16, ladderColumn 3, ladderRow 2 and flashY 0 this gives
				// (56, 47).
				actor.posX = (ladderColumn * tileSize + tileSize / 2);
				actor.posY = (ladderRow * tileSize + (tileSize - 1) + flashY);
				actor.facingLeft = ladderOnRight;
				break;
			case 9:
				actor.offsetY += 4;
				break;
			case 10:
				if(actor == player2) {
					AnimationEngine.keyConsumed = true;
				}
				break;
			case 11:
				int[] kind = new int[]{10, 11, 12};
				DialogScreen carrier;
				(carrier = findTouchingActorOfTypes(kind)).action = 92;
				break;
			case 12:
			case 14:
			case 18:
			case 20:
			case 34:
			case 61:
			case 64:
			case 80:
			case 86:
			case 87:
			case 92:
				// The sound id comes from property table 10, indexed by the opcode value itself.
				AnimationEngine.requestDefaultSound(AnimationEngine.readPropertyByte(10, script[pc]), AnimationEngine.soundOn);
				break;
			case 13:
				applyPosition(actor);
				break;
			case 15:
				actor.facingLeft = !actor.facingLeft;
				break;
			case 16:
				if(actor == companion) {
					AnimationEngine.requestDefaultSound((byte)4, AnimationEngine.soundOn);
				}

				if(actor == excludeB) {
					AnimationEngine.requestDefaultSound((byte)5, AnimationEngine.soundOn);
				}
				break;
			case 17:
				if(actor.parent != null) {
					dropHeldItem();
				}
				break;
			case 19:
				AnimationEngine.showTitleScreen();
				break;
			case 21:
				DialogScreen found;
				(found = findTouchingActorOfKind(12)).action = 94;
				break;
			case 22:
				actor.anchorFlags = 24;
				break;
			case 23:
				// Links this actor to the matching cell; cell kind2 14 to 17 maps to player2
				// actions 1, 4, 2 and 3, any other kind leaves player2 unchanged.
				DialogScreen cell = findTouchingRoomActor();
				if(actor.parent != null) {
					dropHeldItem();
				}

				actor.parent = cell;
				switch(cell.kind2) {
				case 14:
					player2.currentAction = 1;
					break;
				case 15:
					player2.currentAction = 4;
					break;
				case 16:
					player2.currentAction = 2;
					break;
				case 17:
					player2.currentAction = 3;
				}

				cell.action = 93;
				break;
			case 24:
				switch(actor.currentAction) {
				case 2:
					playEffect(actor, 7, actor.facingLeft);
					AnimationEngine.requestDefaultSound((byte)6, AnimationEngine.soundOn);
				}
				break;
			case 25:
				DialogScreen neighbor;
				// Returning here ends the whole script, so opcodes after 25 are skipped when no
				// neighbour exists.
				if((neighbor = findGrabbableActor()) == null) {
					return;
				}

				switch(actor.currentAction) {
				case 1:
					if(neighbor.kind2 == 3) {
						neighbor.action = 85;
					} else if(neighbor.kind2 == 20) {
						neighbor.action = 98;
					}
					break;
				case 2:
					if(neighbor.kind == 3) {
						neighbor.action = 86;
					}
					break;
				case 4:
					if(neighbor.kind2 == 21 && neighbor.state == 1) {
						neighbor.action = 97;
					} else if(neighbor.kind2 == 20) {
						neighbor.action = 98;
					}
				}
				break;
			case 26:
				// Opcodes 26 and 28 set bit 8 plus a side bit chosen by facing, in opposite
				// senses; opcode 32 only ORs in the side bit.
				actor.anchorFlags = 8;
				actor.anchorFlags = (byte)(actor.anchorFlags | (actor.facingLeft?1:4));
				break;
			case 27:
				actor.dying = true;
				break;
			case 28:
				actor.anchorFlags = 8;
				actor.anchorFlags = (byte)(actor.anchorFlags | (actor.facingLeft?4:1));
				break;
			case 29:
				actor.hidden = true;
				break;
			case 30:
				actor.hidden = false;
				break;
			case 31:
				if(actor.kind2 != 1) {
					actor.offsetY = 4;
				}
				actor.hidden = false;
				break;
			case 32:
				actor.anchorFlags = (byte)(actor.anchorFlags | (actor.facingLeft?4:1));
				break;
			case 33:
			case 68:
			case 71:
			case 73:
			case 75:
			case 88:
			case 93:
			case 94:
			case 98:
			case 106:
			case 109:
				playEffect(actor, AnimationEngine.readPropertyByte(12, script[pc]), actor.facingLeft);
				break;
			case 35:
				actor.anchorFlags = 18;
				break;
			case 36:
				actor.falling = true;
				break;
			case 38:
				actor.hidden2 = true;
				break;
			case 39:
				int heavyBonus = 0;
				actor.currentHealth -= 50;
				actor.hurtUntilTick = animTick + 20;
				break;
			case 41:
				actor.hidden = false;
				actor.offsetY = 0;
				actor.offsetX = 0;
				actor.posX = (ladderColumn * tileSize + tileSize / 2);
				actor.posY = (ladderRow * tileSize + (tileSize - 1));
				break;
			case 42:
				actor.attacking = true;
				break;
			case 43:
				actor.draining = true;
				break;
			case 45:
				int lightBonus = 0;
				actor.currentHealth -= 15;
				actor.hurtUntilTick = animTick + 20;
				break;
			case 46:
				actor.offsetY = -(tileSize / 3);
				break;
			case 47:
				actor.offsetY = tileSize / 3;
				break;
			// Falls through into 49, so 50 also unhides the actor and clears attackState.
			case 50:
				actor.offsetX = 0;
				actor.offsetY = 0;
				applyPosition(actor);
			case 49:
				actor.hidden = false;
				actor.attackState = 0;
				break;
			case 51:
				setVelocityFromDirection(actor);
				break;
			case 52:
				if(actor == player2 && (inputEvent == 1 || inputEvent == 6)) {
					AnimationEngine.keyConsumed = true;
				}
				break;
			case 53:
				// Mirrors the diagonal, swapping 1 with 4 and 2 with 3; any other state stops the
				// actor, and facing flips in every case.
				switch(actor.attackState) {
				case 1:
					actor.attackState = 4;
					break;
				case 2:
					actor.attackState = 3;
					break;
				case 3:
					actor.attackState = 2;
					break;
				case 4:
					actor.attackState = 1;
					break;
				default:
					actor.offsetX = 0;
					actor.offsetY = 0;
				}

				actor.facingLeft = !actor.facingLeft;
				break;
			case 54:
				if((flagBits & 4294967296L) != 0L) {
					actor.facingLeft = !actor.facingLeft;
				}
				break;
			case 55:
				// Counts the event, moves subState to 3 and starts the cutscene for carryType,
				// with 19 for any unlisted type.
				++elapsed;
				byte cutscene = 0;
				switch(actor.carryType) {
				case 1:
					cutscene = 18;
					break;
				case 2:
					cutscene = 16;
					break;
				case 3:
					cutscene = 17;
					break;
				case 4:
					cutscene = 15;
					break;
				case 5:
					cutscene = 25;
					break;
				default:
					cutscene = 19;
				}

				subState = 3;
				AnimationEngine.triggerCutscene2((byte)cutscene);
				break;
			case 57:
				byte carry = actor.carryType;
				cleared[carry] = true;
				// kind2 of -1 marks the actor as free, and coordinates of -1 move it off the map.
				actor.kind2 = -1;
				actor.centerX = -1;
				actor.bottom = -1;
				actor.posX = -1;
				actor.posY = -1;
				break;
			case 59:
				actor.facingLeft = actor.owner.facingLeft;
				break;
			case 60:
				actor.alive = true;
				break;
			case 62:
				actor.offsetX = actor.owner.offsetX;
				break;
			case 63:
				applyPosition(actor);
				if((flagBits & 4294967296L) != 0L) {
					actor.facingLeft = !actor.facingLeft;
				}

				if(!actor.facingLeft) {
					// A left-facing actor is shifted one pixel left of the placed point.
					--actor.posX;
				}

				actor.dead = true;
				actor.falling = true;
				actor.hidden = true;
				break;
			case 65:
				actor.active = false;
				break;
			case 66:
				actor.alive = false;
				break;
			case 67:
				actor.grabbable = true;
				break;
			case 69:
				if(player2.hurtUntilTick == 0L) {
					player2.action = 5;
					player2.owner = actor;
				}

				playEffect(actor, AnimationEngine.readPropertyByte(12, script[pc]), actor.facingLeft);
				break;
			case 70:
				actor.energy = AnimationEngine.randomInt(10);
				break;
			case 72:
				if(player2.hurtUntilTick == 0L) {
					player2.action = 6;
					player2.owner = actor;
				}
				break;
			case 74:
				// Opcodes 74 and 76 set and clear inMenu only once waterLevel is at or above this
				// actor's bottom.
				if(waterLevel <= actor.bottom) {
					inMenu = true;
				}
				break;
			case 76:
				if(waterLevel <= actor.bottom) {
					inMenu = false;
				}
				break;
			case 77:
				player2.shownHealth = 0;
				player2.currentHealth = 0;
				break;
			case 78:
				AnimationEngine.requestDefaultSound((byte)14, AnimationEngine.soundOn);
				break;
			case 79:
				// With a parent, the parent gets action 89 and the script ends; with no parent and
				// angle of 0 or less it also ends; otherwise control falls into 85.
				if(actor.parent != null) {
					actor.parent.action = 89;
					return;
				}

				if(actor.angle <= 0) {
					return;
				}
			case 85:
				short tileX = unpackX(actor.angle);
				short tileY = unpackY(actor.angle);
				// The row goes first, the column second.
				triggerTile(tileY, tileX);
				break;
			case 81:
				if(actor.parent != null) {
					actor.parent.action = 103;
				}
				break;
			case 82:
				if(actor.parent != null) {
					actor.parent.action = 101;
				}
				break;
			case 83:
				if(actor.parent != null) {
					actor.parent.action = 100;
				}
				break;
			case 84:
				if(actor.parent != null) {
					actor.parent.action = 102;
				}
				break;
			case 89:
				AnimationEngine.requestDefaultSound((byte)7, AnimationEngine.soundOn);
				// Caps the refill at 100: shownHealth 30 gives 80 and shownHealth 70 gives 100;
				// excludeB copies the value.
				companion.currentHealth = Math.min(player2.shownHealth + 50, 100);
				excludeB.currentHealth = companion.currentHealth;
				break;
			case 90:
				// Removes only the first entry holding this actor.
				for(int slot = 0; slot < 10; ++slot) {
					if(activeSlots[slot] == actor) {
						activeSlots[slot] = null;
						break;
					}
				}
				break;
			case 91:
				// Fills the first entry that is empty or already holds this actor; if all 10 hold
				// others, nothing changes.
				for(int slot = 0; slot < 10; ++slot) {
					if(activeSlots[slot] == null || activeSlots[slot] == actor) {
						activeSlots[slot] = actor;
						break;
					}
				}
				break;
			case 95:
				// State 1 moves along the angle's sign and any other state moves against it, 2
				// pixels per axis; with dx -3, dy 0 and state 1 this gives moveX -2, moveY 0.
				factor = actor.state == 1?(byte)1:-1;
				short dx = unpackX(actor.angle);
				byte step;
				if(dx == 0) {
					step = 0;
				} else {
					step = dx < 0?(byte)-2:2;
				}

				int moveX = step * factor;
				short dy = unpackY(actor.angle);
				if(dy == 0) {
					step = 0;
				} else {
					step = dy < 0?(byte)-2:2;
				}

				int moveY = step * factor;
				// Linked riders move by the same delta first, and a rider that gets blocked
				// receives action 4.
				if(companion.linked && companion.carried == actor) {
					moveBy(companion, moveX, moveY);
					if((companion.blockTimer & 16777472) != 0) {
						companion.action = 4;
					}
				}

				if(excludeB.linked && excludeB.carried == actor) {
					moveBy(excludeB, moveX, moveY);
					if((excludeB.blockTimer & 16777472) != 0) {
						excludeB.action = 4;
					}
				}

				moveBy(actor, moveX, moveY);
				// bits 12..23 of the block state hold the index of the actor in the way
				if((actor.blockTimer & 33554944) != 0 && (actor.blockTimer & ~4095) != 0) {
					int refIndex = actor.blockTimer >> 12 & 4095;
					DialogScreen ref;
					if((ref = resolveActorRef(refIndex)) != null) {
						ref.action = 4;
					}
				}
				break;
			case 96:
				// Saves the current position into homeX and homeY.
				actor.homeX = actor.posX;
				actor.homeY = actor.posY;
				break;
			case 97:
				switch(actor.kind2) {
				case 25:
					// Sets the vertical bounds relative to the actor's bottom, together with the
					// scroll step that opcode 103 applies and the waterLevel value that opcode 104
					// snaps to.
					waterTarget = actor.bottom + actor.boundTop;
					waterLevel = actor.bottom + actor.anchorBottom;
					floodTimer = 1;
					waterStep = 8;
				}
				break;
			case 99:
				companion.currentHealth = 100;
				excludeB.currentHealth = 100;
				AnimationEngine.startLevelTransition((byte)1);
				break;
			case 101:
				// Angle 3 ORs in 8; an angle of 8 or more loses its bit when narrowed to byte.
				bufferValue |= 1 << actor.angle;
				AnimationEngine.startLevelTransition((byte)15);
				break;
			case 102:
				actor.anchorFlags = 2;
				// 0 and 1 go to 0, 2 goes to 1, and 3 to 8 go to 2 or 3 by parity (4 gives 2, 5
				// gives 3); other values stay.
				switch(actor.currentAction) {
				case 0:
				case 1:
					actor.currentAction = 0;
					break;
				case 2:
					actor.currentAction = 1;
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					actor.currentAction = 2 + actor.currentAction % 2;
				}
				break;
			case 103:
				actor.offsetY = -waterStep;
				break;
			case 104:
				actor.offsetY = 0;
				actor.bottom = waterLevel;
				// Stores bottom in world terms and posY relative to zoneTop.
				actor.posY = waterLevel - AnimationEngine.zoneTop;
				break;
			case 105:
				levelComplete = true;
				break;
			case 107:
				AnimationEngine.startSystem(actor.actionIndex, actor, actor, actor.facingLeft);
				break;
			case 108:
				// Broadcasts action 108 to every pool actor of kind2 39 or 40.
				for(int idx = 0; idx < actorPool.length; ++idx) {
					if(actorPool[idx].kind2 != -1) {
						DialogScreen other;
						if((other = actorPool[idx]).kind2 == 39 || other.kind2 == 40) {
							other.action = 108;
						}
					}
				}
				break;
			case 110:
				directional = true;
				break;
			case 112:
				shakeFrames = 7;
				break;
			case 113:
				player2 = companion;
				break;
			case 114:
				blocking = false;
				break;
			}

			++pc;
		}

	}

	private static void applyPosition(DialogScreen actor) {
		// Does nothing while flagBits is zero; centerX and bottom shift by the same delta as posX
		// and posY, so a move from posX 10 to 40 adds 30 to centerX.
		if(flagBits != 0L) {
			int packed = (int)(flagBits & 4294967295L);
			int oldX = actor.posX;
			int oldY = actor.posY;
			actor.posX = unpackX(packed);
			actor.posY = unpackY(packed);
			actor.centerX += actor.posX - oldX;
			actor.bottom += actor.posY - oldY;
		}
	}

	private static void playEffect(DialogScreen actor, int effectId, boolean facingLeft) {
		// The first call allocates a slot and records the effect id; later calls reuse the slot
		// with the new id; the effect starts either way.
		if(actor.actionIndex == -1) {
			actor.actionIndex = AnimationEngine.allocateSystem(effectId);
			bufferBytes[actor.actionIndex] = (byte)effectId;
		} else {
			AnimationEngine.loadPattern(actor.actionIndex, effectId);
		}

		AnimationEngine.startSystem(actor.actionIndex, actor, actor, facingLeft);
	}

	private static void drawGradientBar(Graphics g, int messageId, int dstY, int numLines, int messageArg, int fromColor, int toColor, boolean highlighted, boolean framed) {
		// channels are kept scaled by 1000000 so the per-line steps stay precise
		int fromR = fromColor >>> 16 & 255;
		int fromG = fromColor >>> 8 & 255;
		int fromB = fromColor >>> 0 & 255;
		int toR = toColor >>> 16 & 255;
		int toG = toColor >>> 8 & 255;
		int toB = toColor >>> 0 & 255;
		fromR *= 1000000;
		fromG *= 1000000;
		fromB *= 1000000;
		toR *= 1000000;
		toG *= 1000000;
		toB *= 1000000;
		int lines = numLines;
		// Steps are truncated integer divisions, and numLines must not be zero; red 0 to 255 over
		// 10 lines steps by 25500000, so the last line gets 229.
		int stepR = (toR - fromR) / lines;
		int stepG = (toG - fromG) / lines;
		int stepB = (toB - fromB) / lines;
		DebugLog.printAtLevel(3, new StringBuffer().append("dstY==").append(dstY).append(";numLines==").append(lines).toString());
		int y = dstY;
		int green = fromG;

		int red;
		// Green advances in the loop update, red and blue in the body, and blue accumulates in
		// fromB itself; lines dstY through dstY + lines - 1 are drawn.
		for(red = fromR; y < dstY + lines; green += stepG) {
			g.setColor(red / 1000000 << 16 | green / 1000000 << 8 | fromB / 1000000 << 0);
			g.drawLine(AnimationEngine.clipX, y, AnimationEngine.boardRight, y);
			red += stepR;
			fromB += stepB;
			++y;
		}

		// Draws two 2-pixel strips, one at the top edge and one just below the last line.
		if(framed) {
			g.setColor(4377);
			g.fillRect(AnimationEngine.clipX, dstY, AnimationEngine.screenWidth, 2);
			g.fillRect(AnimationEngine.clipX, dstY + lines, AnimationEngine.screenWidth, 2);
		}

		// Drawn last so the message box sits over the bar.
		AnimationEngine.drawMessageBox(messageId, dstY, messageArg, highlighted, drawLayer);
	}

	/**
	 * Zero is refused and leaves the previous value in place; the result tells whether the bits
	 * were stored.
	 */
	private static boolean setFlagBits(long bits) {
		if(bits != 0L) {
			flagBits = bits;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Speed is 6, or 4 for kind2 1; states 1 to 4 give offset signs (+,-), (-,-), (+,+) and (-,+),
	 * and any other state stops the actor.
	 */
	private static void setVelocityFromDirection(DialogScreen actor) {
		byte speed = 6;
		if(actor.kind2 == 1) {
			speed = 4;
		}

		switch(actor.attackState) {
		case 1:
			actor.offsetX = speed;
			actor.offsetY = -speed;
			break;
		case 2:
			actor.offsetX = -speed;
			actor.offsetY = -speed;
			break;
		case 3:
			actor.offsetX = speed;
			actor.offsetY = speed;
			break;
		case 4:
			actor.offsetX = -speed;
			actor.offsetY = speed;
			break;
		default:
			actor.offsetX = 0;
			actor.offsetY = 0;
		}

	}

    /*
     * Draws one frame of the game screen, chosen by the shared static subState: an area map, a black
     * transition screen with a gradient bar, or the play view with items, actors, enemies, a
     * falling-sprite effect and the HUD. Each instance holds one game object's position, hit box,
     * sprite, animation frame and state. The static references and arrays (player2, companion,
     * excludeB, enemies, actorPool, items) hold these objects, and paint reads them on every frame.
     * paint relies on AnimationEngine for frame setup, tiles, animations and strings, and writes the
     * final camera rectangle back into AnimationEngine fields. Most branches end with drawSoftKeys,
     * which clears the bottom strip and draws the two soft-key labels.
     */

  public int value;
  public int top;
  public int velX;
  public int velY;
  public int stateTimer;
  public int counter;
  public int range;
  public static short levelId;
  public static short[] tileData;
  public static byte[] tileFlags;
  private static int[] tempValues;
  public static int scoreValue;
  public static int livesLeft;
  public static int stageIndex;
  public static boolean gameOver;
  public static long startTime;
  public static int barWidth;
  public static int objectCount;
  public static int[] objectIds;
  public static boolean eventPending;
  public static boolean eventDone;
  public static boolean showLevelText;
  public static boolean needsRepaint;
  private static int spawnDelay;
  private static boolean screenBlank = false;
  /**
   * Number of quarter screen heights the case 4 gradient bar is shifted below the screen centre.
   */
  private static int transitionState = 1;
  /**
   * boxX holds four packed positions for the falling sprites and boxY their animation ids. boxW
   * and boxH do the same for two further sprites. All are used only while subState is 5 and
   * animating is set.
   */
  private static int[] boxX = new int[4];
  private static int[] boxY = new int[4];
  private static int[] boxW = new int[2];
  private static int[] boxH = new int[2];
  private static boolean enemyPhase = false;
  private static boolean leftKeyEnabled = true;
  public static int mapTitleX;
  public static int mapTitleY;
  public static int cameraW;
  public static boolean cursorOn;
  public static int blinkPeriod;
  public static long nextBlink;
  private static int dialogX;
  private static int dialogY;

  public static void paint(Graphics g)
  {
    // The frame is begun before the switch, so subState 2 still gets this setup even though it
    // draws nothing else.
    AnimationEngine.selectCharSet(0);
    DebugLog.printAtLevel(6, "subState==" + subState);

    switch (subState) {
    case 1:
      // area map
      AnimationEngine.fillScreen(0);
      AnimationEngine.drawString(AnimationEngine.getString(112).concat(" ") + elapsed, mapTitleX, mapTitleY,
              Graphics.TOP | Graphics.LEFT);

      // The map starts seven cells down and is centred on a width of 22 cells. For example, with
      // cameraW 4 and centerX 120, mapLeft is 120 - 44 = 76.
      int mapTop = cameraW * 7;
      int mapLeft = AnimationEngine.centerX - 22 * cameraW / 2;

      // The first pass draws the outlines one pixel up and to the left of the fills. The fills
      // drawn in the second pass then cover all of each outline except its top and left edges.
      for (int i = 0; i < cellRow.length; i++)
      {
        int tileIdx = AnimationEngine.readProperty(8, i);
        // An area is skipped when its property is -1. Otherwise it is shown when its bit in
        // bufferValue is set or it has been visited.
        if ((tileIdx != -1) && (((bufferValue >> tileIdx & 1) == 1) || (areaVisited[i] == 1))) {
          // The value derived from cellRow is added to mapTop and the value from cellCol to
          // mapLeft, so px is the vertical offset and py the horizontal one.
          int px = cellRow[i] / 11 * cameraW;
          int py = cellCol[i] / 11 * cameraW;
          int tileW = cellWidth[i] * cameraW;
          int tileH = cellHeight[i] * cameraW;

          g.setColor(10393490);
          g.drawRect(mapLeft + py - 1, mapTop + px - 1, tileW, tileH);
        }
      }

      for (int i = 0; i < cellRow.length; i++)
      {
        int tileIdx = AnimationEngine.readProperty(8, i);
        if ((tileIdx != -1) && (((bufferValue >> tileIdx & 1) == 1) || (areaVisited[i] == 1)))
        {
          // boxB is waterLevel in tiles, checked against the area's span from cellRow to cellRow +
          // cellHeight * 11. For example, with cellRow 22, cellHeight 2 and boxB 33, the span is
          // 22..44. The upper (33 - 22) / 11 = 1 cell gets the first colour and the rest gets the
          // second.
          int boxB = waterLevel / tileSize;
          int boxT = cellRow[i];
          int boxTB = cellRow[i] + cellHeight[i] * 11;

          int px = cellRow[i] / 11 * cameraW;
          int py = cellCol[i] / 11 * cameraW;
          int tileW = cellWidth[i] * cameraW;
          int tileH = cellHeight[i] * cameraW;

          // Areas revealed only through bufferValue get one flat colour, whatever waterLevel is.
          if (areaVisited[i] != 1) {
            g.setColor(2569544);

            g.fillRect(mapLeft + py, mapTop + px, tileW, tileH);
          }
          else if ((boxB < boxTB) && (boxB > boxT)) {
            int coloredHeight = (boxB - boxT) / 11 * cameraW;
            int remainingHeight = tileH - coloredHeight;

            g.setColor(5800622);
            g.fillRect(mapLeft + py, mapTop + px, tileW, coloredHeight);

            g.setColor(4085114);
            g.fillRect(mapLeft + py, mapTop + px + coloredHeight, tileW, remainingHeight);
          }
          else if (boxB >= boxTB) {
            g.setColor(5800622);
            g.fillRect(mapLeft + py, mapTop + px, tileW, tileH);
          }
          else if (boxB < boxTB) {
            g.setColor(4085114);
            g.fillRect(mapLeft + py, mapTop + px, tileW, tileH);
          }
        }
      }

      // On difficulty 1, excludeB's cell gets a marker unless showLevelText is set. The marker is
      // a 2-pixel-wide vertical stroke with a 4x2 crossbar.
      if ((!showLevelText) && (AnimationEngine.difficulty == 1))
      {
        // Dividing by tileSize * 11 turns a world coordinate into a map cell.
        int py = excludeB.bottom / (tileSize * 11);
        int px = excludeB.centerX / (tileSize * 11);

        g.setColor(65411);
        g.fillRect(mapLeft + px * cameraW + 3, mapTop + py * cameraW, 2, cameraW);
        g.fillRect(mapLeft + px * cameraW + 2, mapTop + py * cameraW + 2, 4, 2);
      }

      // Toggles the player cursor once every blinkPeriod, measured against
      // AnimationEngine.currentTime.
      if (nextBlink <= AnimationEngine.currentTime) {
        cursorOn = (!cursorOn);
        nextBlink = (AnimationEngine.currentTime + blinkPeriod);
      }
      if (cursorOn) {
        int py = player2.bottom / (tileSize * 11);
        int px = player2.centerX / (tileSize * 11);

        g.setColor(16773632);
        g.drawRect(mapLeft + px * cameraW, mapTop + py * cameraW, cameraW, cameraW);
      }

      // Enemies are marked when active (kind2 not -1) and not in state 1, and only when their area
      // is visited or difficulty is 1.
      for (int i = 0; i < enemies.length; i++) {
        if ((enemies[i].kind2 != -1) && (enemies[i].state != 1)) {
          DialogScreen eo = enemies[i];
          if ((areaVisited[findZoneIndex(eo)] == 1) || (AnimationEngine.difficulty == 1)) {
            int py = eo.bottom / (tileSize * 11);
            int px = eo.centerX / (tileSize * 11);

            g.setColor(65411);

            g.fillRect(mapLeft + px * cameraW + 3, mapTop + py * cameraW, 2, cameraW);

            g.fillRect(mapLeft + px * cameraW + 2, mapTop + py * cameraW + 2, 4, 2);
          }

        }

      }

      // Items of kind2 28 are marked only while getSecondsLeft() is positive, with the same
      // visibility rule as enemies.
      for (int i = 0; i < items.length; i++) {
        if ((items[i].kind2 != -1) && (items[i].kind2 == 28))
        {
          if ((getSecondsRemaining() > 0) && 
            ((areaVisited[findZoneIndex(items[i])] == 1) || (AnimationEngine.difficulty == 1))) {
            int py = items[i].bottom / (tileSize * 11);
            int px = items[i].centerX / (tileSize * 11);

            g.setColor(16777215);
            g.fillRect(mapLeft + px * cameraW + 1, mapTop + py * cameraW + 1, cameraW - 2, cameraW - 2);

            g.setColor(16711680);
            g.fillRect(mapLeft + px * cameraW + 3, mapTop + py * cameraW + 2, 2, 4);

            g.fillRect(mapLeft + px * cameraW + 2, mapTop + py * cameraW + 3, 4, 2);
          }

        }

      }

      DialogScreen.drawSoftKeys(108, 5);
      break;
    case 4:
      // Clears the whole clip area to black. The bar is placed enabled-many quarter screen heights
      // below centre. For example, with screenHeight2 200 and transitionState 1, it sits 50 pixels
      // below centerY.
      g.setClip(AnimationEngine.clipX, AnimationEngine.clipY, AnimationEngine.screenWidth, AnimationEngine.screenHeight2);
      g.setColor(0);
      g.fillRect(AnimationEngine.clipX, AnimationEngine.clipY, AnimationEngine.screenWidth, AnimationEngine.screenHeight2);

      if (enabled) {
        int posY = 0;

        posY = AnimationEngine.centerY + transitionState * (AnimationEngine.screenHeight2 / 4);
        drawGradientBar(g, AnimationEngine.centerX + dialogX, posY + dialogY, 20, 2, 0, 0, false, false);
      }

      // When leftKeyEnabled is false, passing -1 leaves the left label blank.
      if (leftKeyEnabled)
        DialogScreen.drawSoftKeys(6, 7);
      else
        DialogScreen.drawSoftKeys(-1, 7);
      break;
    case 0:
    case 3:
    case 5:
    case 6:
    case 7:
      if (needsRepaint) {
        AnimationEngine.fillScreen(0);
      }

      // The default camera covers the full play strip: playLeft to playRight across, and playTop to
      // playBottom down.
      short cameraX = AnimationEngine.playLeft; short cameraWidth = AnimationEngine.playRight; short cameraY = AnimationEngine.playTop; short cameraHeight = AnimationEngine.playBottom;

      short displayY = AnimationEngine.playTop; boolean isCloned = false;

      int selectedSpriteIndex = findZoneIndex(player2);
      // Spotlight mode applies when the player's area is not blocked and its cellCol times
      // tileSize equals zoneLeft. The whole strip is cleared to black, then the camera shrinks to
      // a square around the player.
      if ((!blocked[selectedSpriteIndex]) && (cellCol[selectedSpriteIndex] * tileSize == AnimationEngine.zoneLeft))
      {
        g.setColor(0);

        isCloned = true;

        g.fillRect(cameraX, cameraY, cameraWidth - cameraX, cameraHeight - cameraY);

        // limit the view to a square around the player
        int spriteWidth;
        // Half the side of the square: 3.5 tiles for action 3, otherwise 2 tiles. With tileSize 16
        // that gives 56 or 32 pixels.
        if (player2.currentAction == 3)
          spriteWidth = tileSize * 7 / 2;
        else {
          spriteWidth = tileSize * 4 / 2;
        }
        // The square is centred on the player's hit box, converted to screen space by lookupLevelB
        // for x and lookupLevelC for y.
        int top = lookupLevelC(player2.hitTop);
        int left = lookupLevelB(player2.hitLeft);
        int bottom = lookupLevelC(player2.hitBottom);
        int right = lookupLevelB(player2.hitRight);

        int objectXCenter = (left + right) / 2;
        int objectYCenter = (top + bottom) / 2;

        cameraX = (short)(objectXCenter - spriteWidth);
        cameraWidth = (short)(objectXCenter + spriteWidth);
        cameraY = (short)(objectYCenter - spriteWidth);
        // Only the bottom is clamped to playBottom, and only displayY to playTop. cameraY stays
        // unclamped so the overlay at the end lines up with the square.
        cameraHeight = (short)Math.min(AnimationEngine.playBottom, (short)(objectYCenter + spriteWidth));
        displayY = (short)Math.max(AnimationEngine.playTop, cameraY);
      }

      AnimationEngine.drawTiledImage(cameraX, cameraWidth, displayY, cameraHeight);
      g.setClip(cameraX, displayY, cameraWidth - cameraX, cameraHeight - displayY);

      // Stores the visible rectangle in AnimationEngine fields, where the later draw calls can
      // read it.
      AnimationEngine.focusIndex = cameraX;
      AnimationEngine.highlight = displayY;
      AnimationEngine.columnCount = (short)(cameraWidth - cameraX);
      AnimationEngine.bannerOffset = (short)(cameraHeight - displayY);

      DialogScreen obj = null;

      // Timed items of kind2 28 are drawn first, so everything after them is layered on top.
      for (int i = 0; i < items.length; i++) {
        if (items[i].kind2 == 28) {
          obj = items[i];
          if ((!isOffScreen(obj)) && (obj.spriteId != -1)) {
            if (getSecondsRemaining() > 0) {
              int px = lookupLevelB(obj.posX);
              int py = lookupLevelC(obj.posY);

              AnimationEngine.drawAnimation(obj.spriteId, obj.energy, (short)px, (short)py, obj.facingLeft, -1);
            }

          }

        }

      }

      // First actor pass: draws only actors whose kind2 is one of the listed values, or whose kind
      // is 25. The second pass draws the remaining ones.
      for (int i = 0; i < actorPool.length; i++) {
        if ((actorPool[i].kind2 != -1) && (!isOffScreen(obj = actorPool[i]))) {
          if ((obj.spriteId == -1) || ((obj.kind2 != 21) && (obj.kind2 != 10) && (obj.kind2 != 18) && (obj.kind2 != 11) && (obj.kind2 != 12) && (obj.kind2 != 19) && (obj.kind2 != 29) && (obj.kind != 25) && (obj.kind2 != 72) && (obj.kind2 != 42) && (obj.kind2 != 44))) continue;
          int px = lookupLevelB(obj.posX);
          int py = lookupLevelC(obj.posY);

          AnimationEngine.drawAnimation(obj.spriteId, obj.energy, (short)px, (short)py, obj.facingLeft, -1);
        }

      }

      // companion and excludeB are drawn beneath the enemies, unless isStaticItem says they belong
      // above the items.
      if ((companion.state != -1) && (!isStaticItem(companion))) {
        drawExitCell();
      }

      if ((excludeB.state != -1) && (!isStaticItem(excludeB))) {
        drawCursorCell();
      }

      // Enemies are hidden while the subState 5 effect is animating. carryType is passed where
      // other objects pass -1.
      if (!animating) {
        for (int i = 0; i < enemies.length; i++) {
          if ((enemies[i].kind2 == -1) || (enemies[i].spriteId == -1) || (isOffScreen(enemies[i]))) continue;
          int px = lookupLevelB(enemies[i].posX);
          int py = lookupLevelC(enemies[i].posY);

          AnimationEngine.drawAnimation(enemies[i].spriteId, enemies[i].energy, (short)px, (short)py, enemies[i].facingLeft, enemies[i].carryType);
        }

      }

      // Second actor pass: draws the kinds the first pass skipped, leaving out kind2 28. It also
      // runs every on-screen actor's pending action, releasing it and resetting actionIndex to -1
      // once it reports done.
      for (int i = 0; i < actorPool.length; i++) {
        if ((actorPool[i].kind2 == -1) || (isOffScreen(obj = actorPool[i])))
          continue;
        if ((obj.spriteId != -1) && (obj.kind2 != 21) && (obj.kind2 != 10) && (obj.kind2 != 18) && (obj.kind2 != 11) && (obj.kind2 != 12) && (obj.kind2 != 19) && (obj.kind2 != 28) && (obj.kind2 != 29) && (obj.kind != 25) && (obj.kind2 != 72) && (obj.kind2 != 42) && (obj.kind2 != 44)) {
          int px = lookupLevelB(obj.posX);
          int py = lookupLevelC(obj.posY);

          AnimationEngine.drawAnimation(obj.spriteId, obj.energy, (short)px, (short)py, obj.facingLeft, -1);
        }
        if (obj.actionIndex >= 0) {
          AnimationEngine.drawSystem(obj.actionIndex);
          if (AnimationEngine.isExpired(obj.actionIndex)) {
            AnimationEngine.resetSystem(obj.actionIndex);
            obj.actionIndex = -1;
          }
        }

      }

      for (int i = 0; i < items.length; i++) {
        if ((items[i].kind2 == -1) || (items[i].kind2 == 28) || (isOffScreen(obj = items[i]))) continue;
        if (obj.spriteId == -1) continue;
        int px = lookupLevelB(obj.posX);
        int py = lookupLevelC(obj.posY);

        AnimationEngine.drawAnimation(obj.spriteId, obj.energy, (short)px, (short)py, obj.facingLeft, -1);
      }

      if ((companion.state != -1) && (isStaticItem(companion))) {
        drawExitCell();
      }

      if ((excludeB.state != -1) && (isStaticItem(excludeB))) {
        drawCursorCell();
      }

      AnimationEngine.animateStrips();

      // The overlay is chosen to match the square's size: 298 for the wider action-3 square, 299
      // otherwise.
      if (isCloned) {
        if (player2.currentAction == 3) {
          AnimationEngine.drawAnimation(298, 0, cameraX, cameraY, false, -1);
        }
        else {
          AnimationEngine.drawAnimation(299, 0, cameraX, cameraY, false, -1);
        }
      }

      if ((subState == 5) && (animating)) {
        int x1 = 0; int y1 = 0;
        int spriteX = 0; int spriteY = 0;

        g.setClip(cameraX, displayY, cameraWidth - cameraX, cameraHeight - displayY);

        // Each of the two sprites moves down one row per frame unless its animation is 325 or 316.
        // On reaching two rows above the bottom (playBottom / tileSize - 2), id 318 or 316 becomes 316
        // and any other becomes 325, which stops its movement.
        if (enemyPhase) {
          for (int i = 0; i < 2; i++) {
            x1 = unpackX(boxW[i]) * tileSize;
            y1 = unpackY(boxW[i]) * tileSize;

            spriteX = AnimationEngine.playLeft + x1 - AnimationEngine.shakeX;
            spriteY = AnimationEngine.playTop + y1 - AnimationEngine.shakeY;

            AnimationEngine.drawAnimation(boxH[i], 0, (short)spriteX, (short)spriteY, false, -1);

            int row = y1 / tileSize;

            if ((boxH[i] != 325) && (boxH[i] != 316))
            {
              row++;
            }
            if (row == AnimationEngine.playBottom / tileSize - 2) {
              if ((boxH[i] == 318) || (boxH[i] == 316)) boxH[i] = 316; else
                boxH[i] = 325;
            }
            y1 = row * tileSize;

            boxW[i] = packPosition(x1 / tileSize, y1 / tileSize);
          }
        }

        // The four sprites fall two tiles per frame, and their row is used as the animation frame.
        // Once past the bottom threshold, a sprite restarts at a random column from 0 to
        // screenWidth / tileSize - 1 and a row from -9 to 0, above the view.
        for (int i = 0; i < 4; i++) {
          x1 = unpackX(boxX[i]) * tileSize;
          y1 = unpackY(boxX[i]) * tileSize;

          spriteX = AnimationEngine.playLeft + x1;
          spriteY = AnimationEngine.playTop + y1;

          AnimationEngine.drawAnimation(boxY[i], Math.abs(y1 / tileSize), (short)spriteX, (short)spriteY, false, -1);

          int row = y1 + 2 * tileSize;

          // restart above the view once below the bottom edge
          if (row > AnimationEngine.playTop + AnimationEngine.playHeight + 8 * tileSize) {
            int column = Math.abs(AnimationEngine.random.nextInt() % (AnimationEngine.screenWidth / tileSize));
            int startRow = -Math.abs(AnimationEngine.random.nextInt() % 10);
            x1 = column * tileSize;
            row = startRow * tileSize;
          }

          boxX[i] = packPosition(x1 / tileSize, row / tileSize);
        }

      }

      // The clip is reset to the full screen so the HUD is not cut to the spotlight square.
      g.setClip(AnimationEngine.clipX, AnimationEngine.clipY, AnimationEngine.screenWidth, AnimationEngine.screenHeight2);
      drawHud(g);

      // screenBlank blacks out everything drawn so far, HUD included. The message bar and soft
      // keys below still draw on top.
      if (screenBlank) {
        g.setClip(AnimationEngine.clipX, AnimationEngine.clipY, AnimationEngine.screenWidth, AnimationEngine.screenHeight2);
        g.setColor(0);
        g.fillRect(AnimationEngine.clipX, AnimationEngine.clipY, AnimationEngine.screenWidth, AnimationEngine.screenHeight2);
      }

      if (enabled == true)
      {
        if (subState != 5) {
          // The sign of the offset for the message's first character sets one flag of the bar. In
          // subState 5 the bar instead sits at a fixed playTop + 8 with that flag forced true.
          int h = AnimationEngine.offsetForKey(AnimationEngine.currentMessage.charAt(0), 0);
          drawGradientBar(g, DialogScreen.barWidth, DialogScreen.barHeightC, DialogScreen.barHeightB - DialogScreen.barHeightA, 0, 1065306, 4130, h < 0, true);
        }
        else
        {
          drawGradientBar(g, DialogScreen.barWidth, AnimationEngine.playTop + 8, DialogScreen.barHeightB - DialogScreen.barHeightA, 0, 1065306, 4130, true, true);
        }

        if (subState == 5)
          DialogScreen.drawSoftKeys(3, 7);
        else
          DialogScreen.drawSoftKeys(3, -1);
      }
      else if (subState != 3) {
        DialogScreen.drawSoftKeys(108, 111);
      }
      else if (!leftKeyEnabled)
        DialogScreen.drawSoftKeys(-1, 7);
      // needsRepaint lasts for one frame: it clears the screen and is passed to drawClock only on the
      // frame after it is set.
      needsRepaint = false;
      break;
    case 2:
    }
  }

  /**
   * Resets the level-text and event flags, swaps the active sprite, then moves to subState 7, one
   * of the play-view states.
   */
  private static void startLevel()
  {
    showLevelText = true;
    eventPending = false;
    eventDone = false;

    swapActiveSprite();
    subState = 7;
  }

  /**
   * Draws excludeB only when it is on screen and has a sprite, and starts its pending action
   * without checking whether it is done.
   */
  private static void drawCursorCell()
  {
    if ((!isOffScreen(excludeB)) && (excludeB.spriteId != -1)) {
      AnimationEngine.drawAnimation(excludeB.spriteId, excludeB.energy, (short)lookupLevelB(excludeB.posX), (short)lookupLevelC(excludeB.posY), excludeB.facingLeft, -1);

      if (excludeB.actionIndex >= 0)
        AnimationEngine.drawSystem(excludeB.actionIndex);
    }
  }

  /**
   * Draws the companion. Sprite ids from 61 to 176 are offset by currentAction, so id 61 with
   * action 2 draws 63.
   */
  private static void drawExitCell()
  {
    if (isOffScreen(companion)) {
      return;
    }
    int spriteID = companion.spriteId;

    if ((spriteID >= 61) && (spriteID <= 176)) {
      spriteID += companion.currentAction;
    }
    AnimationEngine.drawAnimation(spriteID, companion.energy, (short)lookupLevelB(companion.posX), (short)lookupLevelC(companion.posY), companion.facingLeft, -1);

    if (companion.actionIndex >= 0)
      AnimationEngine.drawSystem(companion.actionIndex);
  }

  /**
   * These states move an object's drawing from below the enemies to above the items.
   */
  private static boolean isStaticItem(DialogScreen obj)
  {
    return (obj.state == 10) || (obj.state == 11) || (obj.state == 31) || (obj.state == 45) || (obj.state == 85) || (obj.state == 30);
  }

  /**
   * Draws nothing unless hudVisible is set. In subStates 6 and 7 the bars and icons show only on
   * even animTick values, so they blink; the framed box and the clock are drawn on every frame.
   */
  private static void drawHud(Graphics g)
  {
    if (hudVisible == true)
    {
      int color1 = 0;
      int color2 = 0;
      int x = 0;int y = 0;
      int w = 0;

      boolean dot = (animTick % 2 == 0) || ((subState != 7) && (subState != 6));

      if (dot)
      {
        // Both values are scaled to a 49-pixel bar, so 100 maps to 49. The difference is drawn
        // after health1 in green. When health1 is larger, the difference is drawn in yellow,
        // ending at health1 instead. For example, health1 30 and health2 20 give a 10-pixel yellow
        // piece starting at barX + 20.
        int health1 = player2.shownHealth * 49 / 100;
        int health2 = player2.currentHealth * 49 / 100;
        int drain = Math.abs(health2 - health1);

        color1 = 65280;
        x = barX + health1;
        y = barY;

        if (health1 > health2) {
          x = barX + health1 - drain;
          color1 = 16776960;
        }

        color2 = 70430;

        // air is turned into a percentage of 240 and then scaled to 33 pixels. An air of 120
        // gives 50 percent, a width of 16.
        int timer = (int)(player2.air * 100L / 240L);
        w = 33 * timer / 100;

        g.setColor(70430);
        g.fillRect(barX, barY - 3, 52, 8);

        g.setColor(color2);
        g.fillRect(bonusX, energyY - 3, 36, 8);

        g.setColor(1393501);
        g.drawRect(barX - 1, barY - 2, 51, 5);

        g.setColor(16711680);
        g.fillRect(barX, barY, health1, 2);

        g.setColor(color1);
        g.fillRect(x, y, drain, 2);

        g.setColor(1393501);
        g.drawRect(bonusX - 1, energyY - 2, 35, 5);

        g.setColor(255);
        g.fillRect(bonusX, energyY, w, 2);

        int woldanimIndex = 295;
        int ix = 18;

        // When the active player is the companion, icon 297 is used and the label strip is read
        // from offset 0 instead of 18.
        if (player2 == companion) {
          woldanimIndex = 297;
          ix = 0;
        }

        if (showLevelText) {
          AnimationEngine.drawFlippedImage(34, ix, 0, 18, 21, 0, 0, DialogScreen.labelY, DialogScreen.hintY, false, false);
        }

        AnimationEngine.drawAnimation(woldanimIndex, 0, (short)healthX, (short)healthY, false, -1);
      }

      g.setColor(1065298);
      // The box is sized from glyph metrics to frame five glyphs and is aligned to boardRight.
      g.drawRect(AnimationEngine.boardRight - 6 - (6 + AnimationEngine.getMaxGlyphWidth() * 5), DialogScreen.infoY, 7 + AnimationEngine.getMaxGlyphWidth() * 5, 4 + AnimationEngine.getMaxGlyphHeight());

      drawClock(g, DialogScreen.panelX, DialogScreen.noticeY, needsRepaint);
    }
  }

  /**
   * Blacks out the strip just above barBottom and draws the string for each id given. A negative
   * id leaves that side blank. Labels sit at 5 and 95 percent of the screen width, with anchors 36
   * and 40, equal to the Graphics BOTTOM|LEFT and BOTTOM|RIGHT values.
   */
  public static void drawSoftKeys(int level, int lives)
  {
    int rIndex = 5;
    int lIndex = 95;

    int softKeysY = AnimationEngine.barBottom - AnimationEngine.barHeight - 2;

    int LEFT = AnimationEngine.screenWidth * rIndex / 100;
    int RIGHT = AnimationEngine.screenWidth * lIndex / 100;

    AnimationEngine.screenGraphics.setColor(0);
    AnimationEngine.screenGraphics.fillRect(0, softKeysY, AnimationEngine.barWidth, AnimationEngine.barHeight + 2);

    AnimationEngine.fontColor = 14540253;

    if (level >= 0) {
      AnimationEngine.drawString(AnimationEngine.getString(level), LEFT, AnimationEngine.screenHeight2 - 1, 36);
    }
    if (lives >= 0)
      AnimationEngine.drawString(AnimationEngine.getString(lives), RIGHT, AnimationEngine.screenHeight2 - 1, 40);
  }

    /*
     * Holds both per-actor state (position, action, timers, energy) and a large set of static level
     * state, and drives a level's script and input flow through it. initLevel must run first: it sets
     * tileSize, the HUD layout and the counters, creates companion and excludeB and the fixed-size
     * enemies, items, actorPool and activeSlots pools, then frees every pool slot. spawnFromCode then
     * unpacks level codes into those slots, runScriptTrigger applies scripted events, and handleEvent
     * routes input according to subState. A slot is free when its kind2 is -1, and player2 is
     * reassigned by spawns and triggers as the actor that centerOn and the scroll target act on.
     */

    public static int nextSpawnTime;
    /**
     * Flipped between 1 and -1 each time handleEvent moves the dialog position.
     */
    private static int direction = 1;
    /**
     * Shared by triggers 29 and 31 and never reset, so the pattern each call starts from depends
     * on earlier calls.
     */
    private static int patternIndex = 0;

    /**
     * Routes an input event by subState. In subStates 4 and 5, event -897646382 first closes the
     * message, restores the HUD and calls AnimationEngine.enterMode2(9), then falls into the
     * subState 3 handling with the same event. subStates 0 and 1 form a pause toggle on that
     * event: state 0 pauses and moves to 1, and state 1 resumes and returns to 0. subState 2
     * ignores every event.
     */
    public static void handleEvent(int event) {
        switch(subState) {
        case 4:
        case 5:
            if(event == -897646382) {
                exitRequested = false;
                hudVisible = true;
                needsRepaint = true;
                animating = false;
                DialogScreen.enabled = false;
                AnimationEngine.enterMode2(9);
            }
            // falls through
        case 3:
            // For subStates 4 and 5, enabled was just cleared above, so that event is recorded
            // here unless input is locked or blocking is set.
            if(!DialogScreen.enabled && !inputLocked && !blocking)
                DialogScreen.inputEvent = event;
            switch(event) {
            case -897646382:
                // While allowSpawn is still true, this event does nothing more; triggers 9 and 28
                // clear allowSpawn. After that, it completes the level only once trigger 5 has set
                // activeSlot to 25.
                if(allowSpawn) break;
                if(activeSlot == 25)
                    levelComplete = true;
                break;

            case 8:
            case -897646383:
                // Acts only while a message from showMessage is showing.
                if(!DialogScreen.enabled) break;
                AnimationEngine.keyConsumed = true;
                AnimationEngine.messageTopLine += drawLayer;
                // nextInt() % n keeps the sign of nextInt(), so the offset lies between -(n-1) and
                // n-1. With screenWidth 240, n is 70 and dialogX falls in -69..69. A divisor of
                // zero would throw, so screenWidth/2 must not be 50 and screenHeight2/2 must not
                // be 100.
                dialogX = AnimationEngine.random.nextInt() % ((AnimationEngine.screenWidth / 2) - 50);
                dialogY = AnimationEngine.random.nextInt() % ((AnimationEngine.screenHeight2 / 2) - 100);
                direction = -direction;
                frameIndex = 0;
                finishing = false;
                break;
            }
            break;

        case 1:
            AnimationEngine.keyConsumed = true;
            switch(event) {
            case -897646383:
                AnimationEngine.keyConsumed = true;
                AnimationEngine.requestMode(33);
                break;

            case -897646382:
                // Leaves the paused state that subState 0 entered.
                resumeTimer();
                subState = 0;
                needsRepaint = true;
                break;

            // These events are consumed without effect while paused.
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
                break;
            }
            break;

        case 0:
            if(!inputLocked)
                DialogScreen.inputEvent = event;
            switch(event) {
            case -897646383:
                AnimationEngine.keyConsumed = true;
                pauseTimer();
                needsRepaint = true;
                AnimationEngine.requestMode(33);
                break;

            case -897646382:
                // subState is always 0 in this branch, so only the hold check matters. A hold
                // longer than 1000 ms just ends the hold; with no hold the press pauses and moves
                // to subState 1; a shorter hold calls enableHold.
                if(subState == 0 && AnimationEngine.isHolding() && AnimationEngine.getHoldDuration() > 1000L) {
                    AnimationEngine.disableHold();
                    break;
                }
                if(!AnimationEngine.isHolding()) {
                    AnimationEngine.keyConsumed = true;
                    pauseTimer();
                    subState = 1;
                    needsRepaint = true;
                    AnimationEngine.disableHold();
                } else {
                    AnimationEngine.enableHold();
                }
                break;
            }
            break;

        case 2:
            break;
        }
    }

    /**
     * Toggles altActive, pointing player2 at excludeB when it becomes true and back at companion
     * when it becomes false.
     */
    private static void swapActiveSprite() {
        AnimationEngine.keyConsumed = true;
        needsRepaint = true;
        altActive = !altActive;
        player2 = altActive ? excludeB : companion;
    }

    /**
     * Sets enabled before loading the message. In subStates 3 to 5, handleEvent then stops
     * recording events, and events 8 and -897646383 move the dialog. The width passed is playWidth
     * less 10.
     */
    public static void showMessage(int msgId, int type) {
        enabled = true;
        AnimationEngine.loadMessageString(
            msgId,
            AnimationEngine.playWidth - 10,
            4,
            true,
            type,
        (byte) 0);
    }

    /**
     * Resets all four doorsOpened flags; cleared and areaVisited keep their values.
     */
    public static void clearSeenFlags() {
        for(int idx = 0; idx < doorsOpened.length; idx++)
            doorsOpened[idx] = false;
    }

    /**
     * Loads the zone-0 level data for the zone holding the actor's centerX and bottom. It then
     * rotates the order list by the tile under the actor (row posY / tileSize, column posX /
     * tileSize) and moves the world position to the actor. It needs tileSize from initLevel,
     * because 0 would throw on the division.
     */
    private static void centerOn(DialogScreen actor) {
        loadLevel(
            0,
            findZoneAt(actor.centerX, actor.bottom));
        AnimationEngine.rotateOrderList(
            getTile(actor.posY / DialogScreen.tileSize,
            actor.posX / DialogScreen.tileSize));
        AnimationEngine.setWorldPosition(
            actor.posX,
            actor.posY);
    }

    public static void runScriptTrigger(int trigger) {
        // the message is built but never shown
        new StringBuffer().append("Overlapping script triggers: current=").append(AnimationEngine.gridHeight).append(", requested=").append(trigger).toString();
        // Applies one trigger id and returns. Unknown ids, 26 and 34 do nothing. The subState
        // values set here (3 to 6) change how handleEvent treats input afterwards.
        switch(trigger) {
        case 1:
            AnimationEngine.gridHeight = -1;
            needsRepaint = true;
            return;

        case 2:
            inCutscene = true;
            return;

        case 5:
            // Switches to the subState 3 input flow and rebuilds the scene. It clears every pool,
            // removes both main actors by setting kind2 to -1, and sets both bounds to 4096, where
            // initLevel uses 4160.
            subState = 3;
            clearSprites();
            companion.kind2 = -1;
            excludeB.kind2 = -1;
            waterTarget = 64 * 64;
            waterLevel = 64 * 64;
            loadMetadata(1);
            loadLevel(
                1,
                findZoneAt(0, 0));
            // Slot 25 is also what lets event -897646382 in handleEvent complete the level.
            activeSlot = 25;
            AnimationEngine.releaseImage(AnimationEngine.lastRemovedId, false);
            // The second release targets lastRemovedId + 4.
            AnimationEngine.releaseImage(AnimationEngine.lastRemovedId + 3 + 1, false);
            AnimationEngine.loadImage(activeSlot);
            AnimationEngine.useTileSet(activeSlot, frameIds, false);
            // player2 is not reassigned in this branch, so the scroll target is whichever actor it
            // pointed at before the pools were cleared.
            AnimationEngine.setScrollTarget(
                player2.posX,
                player2.posY,
            1);
            return;

        case 9:
            allowSpawn = false;
            drawSoftKeys(-1, 7);
            return;

        case 10:
            player2.action = 0x6e;
            return;

        case 8:
            fadeTimer = 50;
            return;

        case 6:
            levelComplete = true;
            return;

        case 7:
            player2.action = 0x6d;
            return;

        case 27:
            subState = 5;
            player2 = companion;
            centerOn(player2);
            return;

        case 33:
            fadeTimer = 25;
            player2.action = 0x70;
            return;

        case 18:
            hintShown = true;
            return;

        case 26:
            return;

        case 36:
            startLevel();
            return;

        case 34:
            return;

        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
            subState = 5;
            // readProperty(13, trigger) gives the kind2 to follow. The first active enemy with
            // that kind2 becomes player2; if none matches, player2 keeps its previous target
            // before centerOn runs.
            int targetId = AnimationEngine.readProperty(13, trigger);
            for(int idx = 0; idx < enemies.length; idx++)
                if(enemies[idx].kind2 != -1 && enemies[idx].kind2 == targetId) {
                    player2 = enemies[idx];
                    break;
                }
            centerOn(player2);
            return;

        default:
            return;

        case 25:
            hintShown = false;
            return;

        case 4:
            hudVisible = false;
            needsRepaint = true;
            return;

        case 19:
            subState = 4;
            return;

        case 12:
            // Re-arms the trigger tile (row startX, column startY) that started this cutscene.
            clearSpriteFlag(startX, startY);
            return;

        case 13:
            subState = 6;
            return;

        case 30:
            shakeFrames = 20;
            blocking = true;
            spawnBurst = true;
            animating = true;
            return;

        case 29:
            for(int idx = 0; idx < 4; idx++) {
                // The column lies in 0 .. screenWidth/tileSize - 1 and the row offset in -9..0.
                // For example, screenWidth 176 with tileSize 16 gives columns 0..10.
                int abs = Math.abs(AnimationEngine.random.nextInt() % (AnimationEngine.screenWidth / tileSize));
                int offset = -Math.abs(AnimationEngine.random.nextInt() % 10);
                boxX[idx] = packPosition(abs, offset);
                // An even patternIndex gives 258 and an odd one gives 290. The counter is shared
                // with trigger 31.
                switch(patternIndex++ % 2) {
                default:
                    break;

                case 0:
                    boxY[idx] = 258;
                    break;

                case 1:
                    boxY[idx] = 290;
                    break;
                }
            }
            return;

        case 28:
            allowSpawn = false;
            AnimationEngine.requestDefaultSound((byte) 1, AnimationEngine.soundOn);
            return;

        case 14:
            directional = true;
            return;

        case 17:
            hudVisible = true;
            needsRepaint = true;
            return;

        case 15:
            shakeFrames = 7;
            blocking = true;
            spawnBurst = true;
            return;

        case 16:
            shakeFrames = 14;
            // Every active pool actor of kind 0x1f gets action 0x71 and state 0. If several have
            // kind2 71, the last one in pool order becomes player2.
            for(int idx = 0; idx < actorPool.length; idx++)
                if(actorPool[idx].kind2 != -1 && actorPool[idx].kind == 0x1f) {
                    actorPool[idx].action = 0x71;
                    actorPool[idx].state = 0;
                    if(actorPool[idx].kind2 == 71)
                        player2 = actorPool[idx];
                }
            blocking = true;
            return;

        case 31:
            enemyPhase = true;
            int prev = 0;
            for(int slot = 0; slot < 2; slot++) {
                int abs;
                // keep the two columns at least two tiles apart
                if(Math.abs((abs = Math.abs(AnimationEngine.random.nextInt() % (AnimationEngine.screenWidth / tileSize))) - prev) < 2)
                    abs = prev + 2;
                prev = abs;
                int offset = -Math.abs(AnimationEngine.random.nextInt() % 10);
                boxW[slot] = packPosition(abs, offset);
                // Cycles through four values by patternIndex % 4, continuing from wherever earlier
                // calls of triggers 29 and 31 left the counter.
                switch(patternIndex++ % 4) {
                default:
                    break;

                case 0:
                    boxH[slot] = 326;
                    break;

                case 1:
                    boxH[slot] = 327;
                    break;

                case 2:
                    boxH[slot] = 318;
                    break;

                case 3:
                    boxH[slot] = 319;
                    break;
                }
            }
            return;

        case 32:
            // Locks input, which stops handleEvent from recording events. phaseCount is 3 here and
            // 4 for trigger 35. The last pool actor with kind2 70 becomes player2 with its energy
            // zeroed.
            phaseCount = 3;
            inputLocked = true;
            phaseStep = 0;
            for(int idx = 0; idx < actorPool.length; idx++)
                if(actorPool[idx].kind2 == 70) {
                    player2 = actorPool[idx];
                    player2.energy = 0;
                }
            return;

        case 35:
            phaseCount = 4;
            inputLocked = true;
            phaseStep = 0;
            player2 = companion;
            return;
        }
    }

    /**
     * Codes 7 and 10 both map to 7 + offset, since 10 + offset - 3 is the same. Offset 2 gives 9
     * for either code; every other code is returned unchanged.
     */
    public static int adjustCode(int offset, int code) {
        switch(code) {
        default:
            return code;

        case 7:
            return code + offset;

        case 10:
            return code + offset - 3;
        }
    }

    /**
     * Resets all level state. tileSize must be assigned first because minOffset, maxOffset and
     * clearance derive from it: size 16 gives 4, 12 and 8. Pools and the two main actors are
     * created only on the first call and reused afterwards, and then every pool slot is freed.
     */
    public static void initLevel(int size) {
        tileSize = size;
        dialogX = AnimationEngine.random.nextInt() % ((AnimationEngine.screenWidth / 2) - 50);
        dialogY = AnimationEngine.random.nextInt() % ((AnimationEngine.screenHeight2 / 2) - 100);
        // Evaluates to max(29, 8, 49) + 1 = 50.
        cycleLength = Math.max(Math.max(0x1d, 8), 0x31) + 1;
        minOffset = tileSize / 4;
        maxOffset = tileSize - minOffset;
        phaseIndex = -1;
        phaseStep = 0;
        blocking = false;
        fadeTimer = 0;
        drawLayer = 3;
        inputLocked = false;
        exitRequested = false;
        shakeFrames = 0;
        hudVisible = true;
        needsRepaint = true;
        cleared = new boolean[6];
        levelComplete = false;
        levelExit = false;
        frozen = false;
        columnOffset = 5;
        gridCols = 11;
        anchorOffset = 2;
        gridGapB = 6;
        // 6 * 5 + 2 = 32.
        cursorIndex = (gridGapB * columnOffset) + anchorOffset;
        // Allocated once with 11 * 5 = 55 entries and kept, not cleared, across later calls.
        if(cellData == null)
            cellData = new int[gridCols * columnOffset];
        clearance = tileSize / 2;
        enabled = false;
        elapsed = 0;
        enemyBudget = 0;
        spawnedEnemies = 0;
        activeCount = 0;
        // 65 * 64 = 4160 for both bounds.
        waterTarget = 65 * 64;
        waterLevel = 65 * 64;
        waterStep = 0;
        floodTimer = 0;
        inMenu = false;
        nextSpawnTime = 21;
        // HUD positions are offsets from the engine clip origin. barY, energyY and hintY chain
        // downward from healthY.
        healthX = AnimationEngine.clipX + 8;
        healthY = AnimationEngine.clipY + 7;
        barX = AnimationEngine.clipX + 37;
        bonusX = AnimationEngine.clipX + 37;
        barY = healthY + 3;
        energyY = barY + 7;
        hintY = energyY + 5;
        labelY = barX;
        infoY = AnimationEngine.clipY + 5;
        panelX = AnimationEngine.boardRight - 60;
        noticeY = AnimationEngine.clipY + 16;
        // Integer percentages of the screen size. For example, screenHeight2 320 gives bar heights
        // 192, 288 and 224.
        barWidth = (AnimationEngine.screenWidth * 2) / 100;
        barHeightA = (AnimationEngine.screenHeight2 * 60) / 100;
        barHeightB = (AnimationEngine.screenHeight2 * 90) / 100;
        barHeightC = (AnimationEngine.screenHeight2 * 70) / 100;
        maxFrames = 10;
        frameIndex = 0;
        finishing = false;
        hintShown = false;
        cameraW = 7;
        mapTitleX = AnimationEngine.clipX + 8;
        mapTitleY = AnimationEngine.clipY + 8;
        blinkPeriod = 0x1f4;
        (levelFlags = new int[3])[0] = 0xa;
        levelFlags[1] = 0xb;
        levelFlags[2] = 0xc;
        if(companion == null)
            companion = new DialogScreen();
        // companion's kind2 0 and excludeB's kind2 1 match the spawn kinds that spawnFromCode
        // routes to these two actors.
        companion.resetState();
        companion.energy = 0;
        companion.posX = -1;
        companion.posY = -1;
        companion.offsetX = 0;
        companion.offsetY = 0;
        companion.shownHealth = 100;
        companion.currentHealth = 100;
        companion.air = 240L;
        companion.kind2 = 0;
        companion.spriteId = -1;
        companion.state = -1;
        companion.kind = 0;
        companion.action = -2;
        companion.timer = 0;
        companion.attacking = false;
        if(excludeB == null)
            excludeB = new DialogScreen();
        excludeB.resetState();
        excludeB.energy = 0;
        excludeB.posX = -1;
        excludeB.posY = -1;
        excludeB.offsetX = 0;
        excludeB.offsetY = 0;
        excludeB.shownHealth = 100;
        excludeB.currentHealth = 100;
        excludeB.air = 240L;
        excludeB.kind2 = 1;
        excludeB.spriteId = -1;
        excludeB.state = -1;
        excludeB.kind = 0;
        excludeB.action = -2;
        excludeB.timer = 0;
        excludeB.attacking = false;
        // Pool sizes are 8 enemies, 49 items, 29 pooled actors and 10 active slots. clearSprites
        // below needs these arrays to exist.
        if(enemies == null)
            enemies = new DialogScreen[8];
        if(items == null)
            items = new DialogScreen[49];
        if(actorPool == null)
            actorPool = new DialogScreen[29];
        if(activeSlots == null)
            activeSlots = new DialogScreen[10];
        clearSprites();
        subState = 0;
        // One byte per actor index, 72 entries, all zero.
        areaVisited = new byte[72 * 1];
        bufferValue = 1;
    }

    /**
     * Frees enemies, items and actorPool, but not activeSlots or the two main actors.
     */
    public static void clearSprites() {
        resetSprites(enemies);
        resetSprites(items);
        resetSprites(actorPool);
    }

    private static void clearSpriteArray(DialogScreen[] sprites) {
        resetSprites(sprites);
    }

    /**
     * Fills null slots with new instances. It gives back any engine actor slot an entry holds
     * (actionIndex >= 0) and marks the entry free with kind2 -1.
     */
    public static void resetSprites(DialogScreen[] sprites) {
        for(int idx = 0; idx < sprites.length; idx++) {
            if(sprites[idx] == null)
                sprites[idx] = new DialogScreen();
            if(sprites[idx].actionIndex >= 0) {
                AnimationEngine.resetSystem(sprites[idx].actionIndex);
                sprites[idx].actionIndex = -1;
            }
            sprites[idx].kind2 = -1;
        }
    }

    // code packs kind2 (bits 0-6), kind (bits 7-12), posX (bits 13-20), posY (bits 21-28) and facing (bit 29)
    private static void spawnFromCode(int code, int x, int y) {
        // Dispatches on the seven-bit kind. Items, enemies and the two main actors take their
        // position from the code itself; x and y reach only spawnActor. For example, code
        // 547439050 unpacks to kind2 74, kind 3, posX 10, posY 5, facing right, and becomes an
        // enemy with carryType 4.
        byte kind;
        switch(kind = (byte) (code >> 0 & 0x7f)) {
        default:
            // Kind 24 is skipped at difficulty 3. Other unlisted kinds go to spawnActor.
            if(AnimationEngine.difficulty == 3 && (code >> 0 & 0x7f) == 24)
                break;
            spawnActor(code, x, y);
            break;

        // Kinds 37, 35, 34, 38, 36 and 31 each wait for their own cleared entry: 5, 0, 1, 2, 3 and
        // 4 respectively.
        case 37:
            if(cleared[5]) spawnActor(code, x, y);
            break;

        case 35:
            if(cleared[0]) spawnActor(code, x, y);
            break;

        case 34:
            if(cleared[1]) spawnActor(code, x, y);
            break;

        case 38:
            if(cleared[2]) spawnActor(code, x, y);
            break;

        case 36:
            if(cleared[3]) spawnActor(code, x, y);
            break;

        case 31:
            if(cleared[4]) spawnActor(code, x, y);
            break;

        case 28:
            // Kind 28 falls through to the item kinds only while getSecondsLeft() is positive.
            if(getSecondsRemaining() <= 0) break;
        case 14:
        case 15:
        case 16:
        case 17:
            // Takes the first item slot whose kind2 is -1. When all 49 are taken, the code is
            // dropped.
            for(int i = 0; i < items.length; i++)
                if(items[i].kind2 == -1) {
                    items[i].kind2 = (byte) (code >> 0 & 0x7f);
                    items[i].posX = code >> 13 & 0xff;
                    items[i].posY = code >> 21 & 0xff;
                    items[i].kind = (byte) (code >> 7 & 0x3f);
                    items[i].facingLeft = (byte) (code >> 29 & 1) == 1;
                    items[i].anchor = packPosition(items[i].posX, items[i].posY);
                    items[i].resetState();
                    initActorPosition(items[i]);
                    items[i].spriteId = -1;
                    items[i].state = -1;
                    break;
                }

            break;

        case 41:
            player2 = spawnActor(code, x, y);
            break;

        case 73:
            // Spawns an optional enemy only while enemyBudget is positive. It then needs either a
            // random pass or spawnedEnemies + enemyBudget + activeCount + 1 above 29. The random pass
            // needs abs(nextInt() % 50) below difficulty * 100 / 29: difficulty 2 gives 6, so 6 of
            // the 50 values pass.
            if(enemyBudget > 0 && (Math.abs(AnimationEngine.random.nextInt() % 50) < ((AnimationEngine.difficulty * 100) / 0x1d) || (spawnedEnemies + enemyBudget + activeCount + 1) > 0x1d)) {
                enemies[spawnedEnemies].kind2 = (byte) (code >> 0 & 0x7f);
                enemies[spawnedEnemies].posX = code >> 13 & 0xff;
                enemies[spawnedEnemies].posY = code >> 21 & 0xff;
                enemies[spawnedEnemies].kind = (byte) (code >> 7 & 0x3f);
                enemies[spawnedEnemies].facingLeft = (byte) (code >> 29 & 1) == 1;
                enemies[spawnedEnemies].resetState();
                initActorPosition(enemies[spawnedEnemies]);
                enemies[spawnedEnemies].carryType = 0;
                enemyBudget--;
                spawnedEnemies++;
            }
            activeCount++;
            break;

        case 77:
        case 76:
        case 75:
        case 74:
        case 78:
            // Kinds 74 to 78 always take the next enemy slot. carryType follows the kind: 78 gives
            // 1, 77 gives 2, 75 gives 3, 74 gives 4 and 76 gives 5.
            enemies[spawnedEnemies].kind2 = (byte) (code >> 0 & 0x7f);
            enemies[spawnedEnemies].posX = code >> 13 & 0xff;
            enemies[spawnedEnemies].posY = code >> 21 & 0xff;
            enemies[spawnedEnemies].kind = (byte) (code >> 7 & 0x3f);
            enemies[spawnedEnemies].facingLeft = (byte) (code >> 29 & 1) == 1;
            enemies[spawnedEnemies].resetState();
            initActorPosition(enemies[spawnedEnemies]);
            switch(enemies[spawnedEnemies].kind2) {
            default:
                break;

            case 74:
                enemies[spawnedEnemies].carryType = 4;
                break;

            case 75:
                enemies[spawnedEnemies].carryType = 3;
                break;

            case 76:
                enemies[spawnedEnemies].carryType = 5;
                break;

            case 77:
                enemies[spawnedEnemies].carryType = 2;
                break;

            case 78:
                enemies[spawnedEnemies].carryType = 1;
                break;
            }
            spawnedEnemies++;
            break;

        case 0:
            companion.kind2 = (byte) (code >> 0 & 0x7f);
            companion.posX = code >> 13 & 0xff;
            companion.posY = code >> 21 & 0xff;
            companion.kind = (byte) (code >> 7 & 0x3f);
            companion.facingLeft = (byte) (code >> 29 & 1) == 1;
            // A non-zero frameCounter replaces the position from the code with the one unpacked
            // from frameCounter.
            if(AnimationEngine.frameCounter != 0) {
                companion.posX = unpackX(AnimationEngine.frameCounter);
                companion.posY = unpackY(AnimationEngine.frameCounter);
            }
            companion.state = -1;
            companion.hidden = false;
            companion.shownHealth = 100;
            companion.currentHealth = 100;
            companion.currentAction = 0;
            companion.parent = null;
            companion.air = 240L;
            companion.hurtUntilTick = 0L;
            companion.draining = false;
            companion.attackState = 0;
            player2 = companion;
            initActorPosition(companion);
            findZoneAt(companion.posX, companion.posY);
            // Marks the companion's actor index as visited; that index must fall within the 72
            // entries.
            areaVisited[findZoneIndex(companion)] = 1;
            break;

        case 1:
            excludeB.kind2 = (byte) (code >> 0 & 0x7f);
            excludeB.posX = code >> 13 & 0xff;
            excludeB.posY = code >> 21 & 0xff;
            excludeB.kind = (byte) (code >> 7 & 0x3f);
            excludeB.facingLeft = (byte) (code >> 29 & 1) == 1;
            initActorPosition(excludeB);
            excludeB.state = -1;
            excludeB.hidden = false;
            excludeB.shownHealth = 100;
            excludeB.currentHealth = 100;
            excludeB.currentAction = 0;
            excludeB.parent = null;
            excludeB.air = 240L;
            excludeB.hurtUntilTick = 0L;
            excludeB.draining = false;
            excludeB.attackState = 0;
            findZoneIndex(excludeB);
            break;
        }
    }

    /*
     * Manages a fixed pool of actors on a tile grid split into rectangular zones, and turns actor
     * state into bytes and back. An actor is spawned into the first pool slot whose kind2 is -1,
     * filled from a packed int, then placed in world pixels (centerX, bottom) and in zone-relative
     * pixels (posX, posY). Placement uses the zone tables cellRow, cellCol, cellWidth and cellHeight
     * together with the static tileSize, all of which must be set before any placement or zone lookup.
     * serializeActor and deserializeActor must read and write fields in the same order.
     */


    /**
     * Each instance is one actor. The static fields hold shared level, zone and input state that every
     * method reads or writes directly.
     */


	public static boolean flag;
	public int data;
	public int extra;
	public int aux;

	/**
	 * Returns null when every slot is taken. Example: packed 5 | 2<<7 | 10<<13 | 3<<21 gives type
	 * 5, kind 2, column 10 and row 3. anchor is packed from the tile column and row before
	 * initActorPosition replaces posX and posY with pixel offsets, so this order must stay.
	 */
	private static DialogScreen spawnActor(int packed, int initialAction, int initialAngle) {
		// The packed value holds the type (bits 0-6), kind (bits 7-12), column (bits 13-20),
		// row (bits 21-28) and facing flag (bit 29).
		for (int idx = 0; idx < actorPool.length; ++idx) {
			DialogScreen actor = actorPool[idx];
			if (actor.kind2 == -1) {
				actor.kind2 = (byte)(packed >> 0 & 127);
				actor.posX = packed >> 13 & 255;
				actor.posY = packed >> 21 & 255;
				actor.kind = (byte)(packed >> 7 & 63);
				actor.facingLeft = ((byte)(packed >> 29 & 1) == 1);
				actor.anchor = packPosition(actor.posX, actor.posY);
				actor.resetState();
				initActorPosition(actor);
				actor.spriteId = -1;
				// These are set after resetState and initActorPosition, so they hold whatever
				// those calls did.
				actor.state = -1;
				actor.currentAction = initialAction;
				actor.angle = initialAngle;
				return actor;
			}
		}
		return null;
	}

	public static void initActorPosition(DialogScreen actor) {
		// On entry posX and posY are tile indices. centerX is the middle of the column and bottom
		// is the last pixel row of the tile. With tileSize 16, column 10 and row 3, this gives
		// centerX 168 and bottom 63; kind 2 uses the column's left edge instead, 160.
		actor.centerX = actor.posX * tileSize + tileSize / 2;
		actor.bottom = actor.posY * tileSize + (tileSize - 1);
		if(actor.kind == 2) {
			actor.centerX = actor.posX * tileSize;
		}
		actor.offsetX = 0;
		actor.offsetY = 0;
		int zone = findZoneIndex(actor);
		int rowOffset = cellRow[zone] * tileSize;
		int colOffset = cellCol[zone] * tileSize;
		// Converts world pixels into offsets from the top-left corner of the zone that holds the
		// actor.
		actor.posX = actor.centerX - colOffset;
		actor.posY = actor.bottom - rowOffset;
	    new StringBuffer().append("Adding actor at c: ").append(actor.centerX / tileSize).append(" r: ").append(actor.bottom / tileSize).toString();
	}

	/**
	 * Sets the current zone based on the given ingame x, y co-ordinates and then returns the zone ID,
	 * or -1 if no zone contains them.
	 */
	public static int findZoneAt(int x, int y) {
		for (int zone = 0; zone < cellRow.length; ++zone) {
			// Zone sizes are stored in units of 11 tiles. With cellWidth 2, cellCol 0 and tileSize
			// 16, the zone spans x 0 to 351. Left and top edges are inclusive, right and bottom
			// edges exclusive, and when zones overlap the lowest index wins.
			short height = (short)(cellHeight[zone] * 11);
			short width = (short)(cellWidth[zone] * 11);
			int top = cellRow[zone] * tileSize;
			int bottomEdge = top + height * tileSize;
			int left = cellCol[zone] * tileSize;
			int right = left + width * tileSize;
			if (x >= left && x < right && y >= top && y < bottomEdge) {
				// Only a successful match changes this shared state. The pixel bounds go to
				// AnimationEngine, and zoneRows and zoneCols receive the zone's size in tiles.
				AnimationEngine.zoneTop = top;
				AnimationEngine.zoneBottom = bottomEdge;
				AnimationEngine.zoneRight = right;
				AnimationEngine.zoneLeft = left;
				zoneRows = height;
				zoneCols = width;
				levelIndex = zone;
				return zone;
			}
		}
	    new StringBuffer().append("setZone failed to find a zone at x: ").append(x).append(" y: ").append(y).toString();
		return -1;
	}

	public static int findZoneIndex(DialogScreen actor) {
		// Uses the same bounds test as findZoneAt but changes no state, and tests the actor's
		// centerX and bottom.
		for (int zone = 0; zone < cellRow.length; ++zone) {
			short height = (short)(cellHeight[zone] * 11);
			short width = (short)(cellWidth[zone] * 11);
			int top = cellRow[zone] * tileSize;
			int bottomEdge = top + height * tileSize;
			int left = cellCol[zone] * tileSize;
			int right = left + width * tileSize;
			if (actor.centerX >= left && actor.centerX < right && actor.bottom >= top && actor.bottom < bottomEdge) {
				return zone;
			}
		}
	    new StringBuffer().append("checkZone failed to find a zone: ").append(actor.toString()).toString();
		return -1;
	}

	/**
	* Resets the level state for the given room and clears the actor pool.
	*/
	public static void resetLevel(int room) {
		// When levelExit is set, any room passed in is replaced by 34.
		if (levelExit) {
			room = 34;
		}

	    spawnedEnemies = 0;
	    enemyBudget = room;
	    activeCount = 0;
	    elapsed = 0;
	    // Both bounds start at tile 177 and are moved to lastUpdateTime tiles only when that value
	    // is positive.
	    waterLevel = waterTarget = 177 * tileSize;
	    if (AnimationEngine.lastUpdateTime > 0) {
	    	waterTarget = AnimationEngine.lastUpdateTime * tileSize;
	    	waterLevel = AnimationEngine.lastUpdateTime * tileSize;
	    }
		int idx;
	    for (idx = 0; idx < areaVisited.length; ++idx) {
	    	areaVisited[idx] = (byte) 0;
	    }

		clearSpriteArray(actorPool);
	    subState = 0;
	}

	/**
	 * Converts the supplied actor to a byte array.
	 */
	public static byte[] serializeActor(DialogScreen actor) {
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteOutput);
		// -1 is written when the actor has no action, and deserializeActor then skips the effect
		// replay.
		byte quirk = -1;
	    if(actor.actionIndex>=0) {
	    	quirk=bufferBytes[actor.actionIndex];
	    }
		try {
			// The layout is ten ints, four bytes, six booleans and one short, 52 bytes in all. If
			// a write fails, the error is reported and the bytes written so far are still
			// returned.
			dataOutput.writeInt(actor.anchor);
			dataOutput.writeByte(actor.kind);
			dataOutput.writeInt(actor.centerX);
			dataOutput.writeInt(actor.bottom);
			dataOutput.writeByte(actor.state);
			dataOutput.writeInt(actor.angle);
			dataOutput.writeInt(actor.actionIndex);
			dataOutput.writeBoolean(actor.alive);
			dataOutput.writeBoolean(actor.hidden);
			dataOutput.writeBoolean(actor.facingLeft);
			dataOutput.writeByte(actor.kind2);
			dataOutput.writeShort(actor.spriteId);
			dataOutput.writeInt(actor.anchorLeft);
			dataOutput.writeInt(actor.anchorRight);
			dataOutput.writeInt(actor.boundTop);
			dataOutput.writeInt(actor.anchorBottom);
			dataOutput.writeBoolean(actor.active);
			dataOutput.writeBoolean(actor.dying);
			dataOutput.writeBoolean(actor.grabbable);
			dataOutput.writeByte(quirk);
			// Stores the parent's anchor, or -2 when there is no parent.
			dataOutput.writeInt(actor.parent!=null?actor.parent.anchor:-2);
		} catch (Exception e) {
			ErrorLog.reportError((byte)3, new StringBuffer().append("unable to convert GameLogic object to byte array: ").append(e).toString());
		}

		byte[] bytes = byteOutput.toByteArray();
		try {
			byteOutput.close();
			dataOutput.close();
		} catch (Exception e) {
			ErrorLog.reportError((byte)3, new StringBuffer().append("unable to close output streams: ").append(e).toString());
		}
		return bytes;
	}

	/**
	 * Reads the supplied byte array and stores its state in the supplied actor.
	 */
	public static void deserializeActor(DialogScreen actor, byte[] quirk_state) {
		ByteArrayInputStream byteInput = new ByteArrayInputStream(quirk_state);
		DataInputStream dataInput = new DataInputStream(byteInput);

		try {
			actor.anchor = dataInput.readInt();
			// Fields are read in exactly the order serializeActor writes them. Any change to one
			// method must be mirrored in the other.
			actor.kind = dataInput.readByte();
			actor.centerX = dataInput.readInt();
			actor.bottom = dataInput.readInt();
			actor.state = dataInput.readByte();
			actor.angle = dataInput.readInt();
			actor.actionIndex = dataInput.readInt();
			actor.alive = dataInput.readBoolean();
			actor.hidden = dataInput.readBoolean();
			actor.facingLeft = dataInput.readBoolean();
			actor.kind2 = dataInput.readByte();
			actor.spriteId = dataInput.readShort();
			actor.anchorLeft = dataInput.readInt();
			actor.anchorRight = dataInput.readInt();
			actor.boundTop = dataInput.readInt();
			actor.anchorBottom = dataInput.readInt();
			actor.active = dataInput.readBoolean();
			actor.dying = dataInput.readBoolean();
			actor.grabbable = dataInput.readBoolean();
			// Read here but only used after the position is rebuilt below.
			byte quirky = dataInput.readByte();
			// The parent anchor is skipped.
			dataInput.readInt();

			//Translate world x,y into zone-relative co-ordinates
			int zone = findZoneIndex(actor);
			// posX and posY are not stored, so they are recomputed from centerX and bottom using
			// the zone found for the actor.
			int rowOffset = cellRow[zone] * tileSize;
			int colOffset = cellCol[zone] * tileSize;
			actor.posX = actor.centerX - colOffset;
			actor.posY = actor.bottom - rowOffset;
			actor.offsetX = 0;
			actor.offsetY = 0;
			// The hit box is the zone-relative position plus the stored edge offsets. For example,
			// posX 40 with anchorLeft -8 gives hitLeft 32.
			actor.hitLeft=actor.posX+actor.anchorLeft;
			actor.hitRight=actor.posX+actor.anchorRight;
			actor.hitTop=actor.posY+actor.boundTop;
			actor.hitBottom=actor.posY+actor.anchorBottom;

			//Quirks
			if(quirky>=0) {
				// actionIndex is cleared before playEffect runs, so the stored action is started
				// again rather than kept.
				actor.actionIndex=-1;
				playEffect(actor, quirky, actor.facingLeft);
			}
			dataInput.close();
		} catch (Exception e) {
			// Any exception, such as one from a truncated array, is reported here. The actor keeps
			// whatever fields were read before it.
			ErrorLog.reportError((byte)3, new StringBuffer().append("unable to convert from byte[] to GameLogic: ").append(e).toString());
		}
	}

	/**
	 * Finds a free slot in the actor pool, stores the passed in state there and marks its action as -2.
	 */
	private static void loadIntoFreeActor(byte[] quirk_state) {
		// Only the first free slot is filled. When the pool is full, the state is dropped without
		// a report.
		for(int idx=0; idx<actorPool.length; idx++) {
			if(actorPool[idx].kind2==-1) {
				deserializeActor(actorPool[idx], quirk_state);
				actorPool[idx].action = -2;
				break;
			}
		}
	}

	/**
	 * sectors is indexed in the same way as cellRow, so it must not be longer than cellRow.
	 */
	private static void trimOversizedZones(byte[][][] sectors) {
		for(int codeBase=0; codeBase<sectors.length; codeBase++) {
			int rowOffset=cellRow[codeBase]*tileSize;
			// A zone whose top pixel row lies beyond waterLevel has its sector data replaced by an
			// empty array.
			if(rowOffset>waterLevel) {
			    new StringBuffer().append("trimming room: ").append(codeBase).toString();
				sectors[codeBase]=new byte[0][];
			}
		}
		for(int codeBase=0; codeBase<enemies.length; codeBase++) {
			if(enemies[codeBase].kind2!=-1) {
				int rowOffset=cellRow[findZoneIndex(enemies[codeBase])]*tileSize;
				if(rowOffset>waterLevel) {
					// Enemies standing in such a zone are freed by marking their type -1.
					enemies[codeBase].kind2=-1;
				}
			}
		}
	}
	public static byte[] extraBytes;
    
    private static void handleKeyPress(int button) {
		// Only the low 6 bits of the key state select the action.
		int keyCode=keyStates[button]&63;
		switch(keyCode) {
			case 3:
			case 4:
			case 5:
			case 8:
			case 9:
				shadowHeld=false;
				if(getSpriteSize(button)==1) {
					shadowHeld=true;
				}
				// The sprite size maps to a mode: 1 gives 2, 2 gives 1, 3 gives 5, and 4 or 5 give
				// 6. Any other size keeps the previous mode.
				switch(getSpriteSize(button)) {
					case 1: defaultMode = 2; break;
					case 2: defaultMode = 1; break;
					case 3: defaultMode = 5; break;
					case 4: defaultMode = 6; break;
					case 5: defaultMode = 6; break;
				}
				// The player's offsets are cleared only when both the mode and the held flag
				// differ from the last press.
				if(lastShadowKey!=defaultMode && lastShadowHeld!=shadowHeld) {
					player2.offsetX=0;
					player2.offsetY=0;
				}
				lastShadowKey = defaultMode;
				lastShadowHeld=shadowHeld;
			    new StringBuffer().append("Setting shadowKeyPress=").append(defaultMode).toString();
				break;
			case 10:
				// Code 10 ends the cutscene and returns player2 to kind 0 with zero offsets.
				inCutscene=false;
				player2.offsetX=0;
				player2.offsetY=0;
				player2.kind=0;
				break;
		}
    }
    
	public static int getLevelFile() {
		// A levelFile of 0 means unset, and 2 is returned as the default.
		if(levelFile!=0) {
			return levelFile;
		}
		return 2;
	}
	
	/**
	 * Moves shownHealth toward currentHealth in steps of 5.
	 */
	private static void stepShownHealth(DialogScreen actor) {
		// A null actor is ignored.
		if(actor == null) {
			return;
		}
		if(actor.shownHealth!=actor.currentHealth) {
			// Steps are clamped so the target is never overshot. For example, 0 toward 12 gives 5,
			// 10 and then 12.
			if(actor.currentHealth-actor.shownHealth>0) {
				actor.shownHealth=Math.min(actor.shownHealth+5, actor.currentHealth);
			}else{
				actor.shownHealth=Math.max(actor.shownHealth-5, actor.currentHealth);
			}
		}
	}

	public static int packPosition(int x, int y) {
	      new StringBuffer().append("x not a short: ").append(x).toString();
	      new StringBuffer().append("y not a short: ").append(y).toString();

	      // x fills the high 16 bits and y the low 16 bits, each cut to 16 bits. For example, x 10
	      // and y 3 give 655363.
	      return (x&0xffff) << 16 | (y&0xffff) << 0;
	   }

	   private static short unpackX(int packed) {
	      // The cast to short means a stored value above 32767 comes back negative.
	      return (short)(packed>>>16&65535);
	   }
	   
	   private static short unpackY(int packed) {
	      return (short)(packed>>>0&65535);
	   }
}
