/*
 * Holds one game object's state as instance fields (position, sprite-relative box, world hit box,
 * motion offsets, flags), plus a static area shared by all objects: the current room's tile grid,
 * sprite lookup tables and per-room level data. loadMetadata sizes the per-room arrays and reads
 * each room's cell entries. loadLevel clears the grid, then either passes saved records from
 * mapData to readBlock or reads object offsets through Engine. saveRoom stores packObject records
 * back into mapData. Movement goes through traceMove, which writes the allowed step into the
 * static deltaX/deltaY, so moves must run one object at a time.
 */
package unnamed;

public final class DialogScreen
{
    public static boolean enabled;
    public static int tileSize;
    public static DialogScreen
            player;
    public int anchor;
    public DialogScreen parent;
    public byte kind; 
    public int timer;  
    public byte state; 
    public byte action;	
    public DialogScreen owner;	

    public byte kind2; 
    public boolean facingRight;
    public int currentAction; 
    public short spriteId;
    public int energy;
    /**
     * Object origin. Every move adds the same delta to posX/posY and to centerX/bottom, so the two
     * pairs stay a fixed distance apart.
     */
    public int posX;
    public int posY;
    public int halfWidth;
    public int bounceTimer;
    public int centerX;
    public int bottom;
    /**
     * Per-frame motion. stepPlayer adds it to the move request, sets it to zero when blocked on
     * that axis, and caps offsetY at 16.
     */
    public int offsetX;
    public int offsetY;
    public boolean dead;
    public boolean falling;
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
     * World-space hit box, worked out by updateBounds as the relative box plus posX/posY. Both
     * overlap tests compare these fields.
     */
    public int hitTop;	
    public int hitLeft;
    public int hitBottom;
    public int hitRight;
    public int worldTop;
    public int worldBottom;
    /**
     * When set, moves skip traceMove entirely and are applied in full.
     */
    public boolean hidden;
    /**
     * Holds the collision bits returned by the last traceMove, or 0 for a hidden object.
     */
    public int blockTimer;
    /**
     * Parallel per-room arrays with one entry per room, allocated in loadMetadata.
     */
    public static int[] cellRow;
    public static int[] cellCol; 
    public static byte[] cellWidth; 
    public static byte[] cellHeight;
    public static byte activeSlot;
    /**
     * Width of the tile grid; cursorIndex2 is its height. Tile reads and bounds checks use both.
     */
    public static short lastX;
    public static short cursorIndex2;
    /**
     * Value getTile returns for any coordinate outside the grid.
     */
    private static byte mode;
    /**
     * Tile grid of 33*33 = 1089 ints, stored column-major at x * cursorIndex2 + y.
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
    public static boolean[] roomFlags;
    public static int difficulty;
    public static int flashX;
    public static int flashY;
    public static boolean blinkClock;
    public static long timeLeftMs;
    public static int timeLimit;
    public static boolean checkSprite;
    public static long lastTickMs;
    private static int secondaryActorIndex;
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
    private static int scrollX;
    private static int scrollY;
    private static int scrollStep;
    private static boolean scrollLocked;
    private static boolean scrollDirty;

    public static int[] levelFlags;
    public static int cycleLength;
    private static int minOffset;
    private static int maxOffset;
    public static DialogScreen player2;
    public static DialogScreen companion;
    public static DialogScreen[] enemies;
    public static DialogScreen[] actorPool;
    public static DialogScreen[] items;
    public static boolean frozen;
    private static boolean[] cleared;

    public static int columnOffset;
    public static int gridCols;
    public static int anchorOffset;
    public static int gridGapB;
    public static int cursorIndex;


    public static int clearance;


    public static int actorFrontIndex;
    public static int actorBackIndex;

    public static int actorTopRow;
    public static int actorBottomRow;
    public static int actorLeftCol;

    public static int cameraX2;

    public static int floorRow;
    public static int columnStep;
    public static int[] cellData;
    public static int currentRow;
    public static int phase;
    public static int subState;
    public static int animTick;
    public static int elapsed;
    public static int currentRoom;
    public static int phase2;
    public static int activeCount;

    public static int levelIndex;

    public static int boundLeft;
    public static int boundRight;

    public static int dirFlag;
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

    public static int scale;
    public static int scaleStep;
    public static boolean levelExit;
    public static boolean levelEntered;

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
    public static boolean bossSpawned;
    public static boolean overlayVisible;
    private static boolean sequenceMatched;
    private static int sequenceIndex;
    private static int sequencePos;
    private static int sequenceTimer;
    /**
     * Each row is a key list that ends in -2. In the third row, -3 entries sit between the keys.
     */
    private static int[][] keySequences = {{keyCode(29, 72), keyCode(29, 28), keyCode(5, 28), keyCode(5, 47), keyCode(29, 72), -2},
            {keyCode(31, 6), keyCode(31, 6), -2},
            {keyCode(17, 28), keyCode(27, 28), -3, keyCode(22, 22), -3, keyCode(9, 28), -3, keyCode(17, 28), -2},
            {keyCode(7, 9), keyCode(14, 9), -2}, {keyCode(14, 9), keyCode(7, 9), -2}};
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

    public static byte[] areaVisited;
    private static byte bufferValue;
    private static byte[] bufferBytes = new byte[29];
    public int spawnX;
    public int spawnY;
    public long delay;
    public byte subtype;
    public int hitPoints;
    public long timestamp;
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
            Engine.seekResource(1024);
            short levelPtrs[] = Engine.readShortArray();
            Engine.readShort();
            // The pointer table gives the level's byte offset; skipping it lands on that level's
            // room count.
            Engine.skipBytes(levelPtrs[fileOffset]);
            short rooms = Engine.readShort();


            cellCol = new int[rooms];
            cellRow = new int[rooms];
            cellWidth = new byte[rooms];
            cellHeight = new byte[rooms];


            initCollisionMask(rooms);
            // The existing mapData is kept only in Engine.fastMode and only when it holds more
            // rooms than this level needs. That keeps saved room state across reloads; in every
            // other case each room starts with an empty record list.
            if(mapData == null || !Engine.fastMode || mapData.length<=rooms) {
                mapData = new byte[rooms][][];

                for (int i = 0; i < rooms; i++) {
                    mapData[i] = new byte[0][];
                }
            }

            // Each room entry is read as column, row, width, height, in that order, and then
            // loadFlag(i) runs.
            for(int i=0; i<rooms; i++) {
                cellCol[i] = Engine.readInt() ;
                cellRow[i] = Engine.readInt();
                cellWidth[i] = Engine.readByte();
                cellHeight[i] = Engine.readByte();
                loadFlag(i);
            }

            // Each offset section is handed to loadActorState in turn.
            short offsetSections = Engine.readShort();
            for (int i=0; i<offsetSections; i++)
            {
                int offset = Engine.readInt();

                loadActorState(offset);
            }



            // The two tile index tables come last in the metadata block.
            baseTiles = Engine.readShortArray(); // get the index table for base tiles
            new StringBuffer().append("Loading index table for base tiles ").append(baseTiles.length).toString();
            mapCells = Engine.readByteArray(); // get the index table for over tiles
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
            Engine.seekResource(2048);
            short levelPtrs[] = Engine.readShortArray();
            Engine.readShort();
            Engine.skipBytes(levelPtrs[fileOffset]);
            roomOffsets = Engine.readIntArray();
            Engine.readInt();
            if (room > -1) {
                new StringBuffer().append("room offset:").append(roomOffsets[room]).append(" #of rooms ").append(roomOffsets.length).toString();
                Engine.skipBytes(roomOffsets[room]);
            }
            short preset = Engine.readShort();

            loadPalette(preset);
            short objectCount = Engine.readShort();

            // Saved records are used only when the room has some and the level is not fileOffset
            // 1; level 1 always reads its objects fresh.
            if (mapData[roomN].length != 0 && fileOffset != 1) {
                //write objects from ram

                for (int i = 0; i < (mapData[roomN].length ); i++) {
                    readBlock(mapData[roomN][i]);

                }

            } else {
                //write objects from ROM
                for (int i = 0; i < (objectCount); i++) {
                    int offset = Engine.readInt();
                    loadActorState(offset);
                }

            }

            linkParents();

            loadTileData();
        } catch (Exception exception) {
        }
        System.gc();
    }


    /**
     * Returns the raw tile at column x, row y. Example: with cursorIndex2 = 20, tile (3,5) is
     * frameIds[65].
     */
    public static int getTile(int x, int y)
    {
        if (x < lastX && y < cursorIndex2 && x >= 0 && y >= 0)
        {
            // An x above 176 is reduced by 176 before indexing.
            if (x > 176)
                x -= 176;
            return frameIds[x * cursorIndex2 + y];
        } else
        {
            return mode;
        }
    }

    private static boolean isInBounds(int i, int j)
    {
        if (i >= 0 && i < lastX && j >= 0 && j < cursorIndex2)
            return true;
        return false;
    }

    /**
     * Returns bits 3 to 5 of the tile, so a tile value of 44 gives (44 >> 3) & 7 = 5. Outside the
     * grid it returns 0, not mode.
     */
    private static byte getTileType(int x, int y)
    {
        if (x >= 0 && x < lastX && y >= 0 && y < cursorIndex2)
        {
            if (x > 176)
                x -= 176;
            return (byte)(frameIds[x * cursorIndex2 + y] >> 3 & 7);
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
                mapData[rom][i] = packObject(objs[i]);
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
        // A zero move returns before deltaX/deltaY are written, so callers keep whatever delta the
        // previous move left there.
        if (moveX == 0 && moveY == 0) return 0;

        int targetX = w1.posX + moveX;
        int targetY = w1.posY + moveY;
        int hit = 0;
        boolean moved = false;
        int startX = w1.posX;
        int endX = targetX;
        int startY = w1.posY;
        int endY = targetY;
        // When the move is steep, x and y are swapped so the loop always steps one unit along the
        // longer axis. The lastX/lastY below are locals that shadow the static grid width.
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
            x += stepX;
            error += errorStep;
            if(2 * error > dx)
            {
                lastY = y;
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

        deltaX = 0;
        deltaY = 0;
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
            Engine.loadTransform(w.spriteId);
            if(Engine.weaponReady) applyAnchor(w, Engine.lastDirX, Engine.lastDirY, Engine.spawnX, Engine.spawnY);
            else clearAnchor(w);
            if(Engine.spawnAllowed) applyMoveLimit(w, Engine.cameraX, Engine.cameraY);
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
        if(w.facingRight)//flipped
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
            w.offsetX = (w.facingRight ? -1 : 1) * i;
            w.dead = false;
        }
        if(w.falling)
        {
            w.offsetY = j;
            w.falling = false;
        }
    }


}
