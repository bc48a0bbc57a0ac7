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
package unnamed;

/**
 * Instances carry a pixel hitbox and state flags; the statics hold the shared actor collections
 * and a collision grid that is reused for whichever actor is being processed.
 */
public final class DialogScreen {
    public static boolean isBossStage;
    public static int tileSize;
    public static DialogScreen player;
    /**
     * Pool actors of kind 26 are left out of the grid stamps.
     */
    public byte kind;
    public int timer;
    public byte state;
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
    public boolean facingRight;
    public int energy;
    public int posX;
    public int posY;
    public int halfWidth;
    public int bounceTimer;
    /**
     * Checked against AnimationEngine's animStep..animFrame and cameraRef..hitCount ranges to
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
    /**
     * Hitbox edges in pixels, inclusive on every side: the alignment tests add one to hitRight and
     * hitBottom, so a box from 32 to 47 spans exactly one 16-pixel tile.
     */
    public int hitTop;
    public int hitLeft;
    public int hitBottom;
    public int hitRight;
    /**
     * Compared with boundRight by the force rules, with worldBottom + 1 used as the exclusive
     * lower edge.
     */
    public int worldTop;
    public int worldBottom;
    private static byte mode;
    public static short[] keyStates;
    public static boolean[] triggered;
    /**
     * Four force slots shared by every computeForces call. The same array is returned each time,
     * so a caller must read it before the next call.
     */
    private static int[] blockerMap;
    public static boolean[] blocked;
    public static int secondaryActorIndex;
    public static int cycleLength;
    public static DialogScreen companion;
    /**
     * The type codes packed into grid cells are 3 for enemies, 4 for actorPool, 5 for items, 1 for
     * companion and 2 for excludeB; resolveActorRef decodes them back to these collections.
     */
    public static DialogScreen[] enemies;
    public static DialogScreen[] actorPool;
    public static DialogScreen[] items;
    /**
     * Grid width in cells, used as the row stride of cellData.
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
    /**
     * Tile coordinates of cellData[0]: cell i maps to row firstRow + i / columnOffset and column
     * firstCol + i % columnOffset.
     */
    public static int firstRow;
    public static int firstCol;
    public static int currentRow;
    /**
     * Pixel level that worldTop and worldBottom + 1 are compared against in the force rules and in
     * currentRow.
     */
    public static int boundRight;
    public static DialogScreen excludeB;
    /**
     * applyRepulsion scans the first ten entries unconditionally, so the array needs at least ten.
     */
    public static DialogScreen[] activeSlots;
    public byte attackState;
    public boolean attacking;
    public boolean draining;
    public boolean dying;
    public boolean hidden2;
    /**
     * Decides which of two high bits an actor's stamp carries. Cells stamped by an actor that is
     * not alive are protected from later stamps, and scanNeighborContacts only considers pool
     * actors that are not alive.
     */
    public boolean alive;
    public boolean active;
    /**
     * Results of the ground search, reset near the end of each computeActorGeometry call.
     */
    public boolean onPlatform;
    public DialogScreen carried;
    public boolean linked;

    // Fills the collision grid around the actor and looks for the cell it stands on.
    private static void computeActorGeometry(DialogScreen actor) {
        // The grid's top row sits gridGapB rows above the row of the bottom pixel, and its left
        // column sits anchorOffset columns left of the centre column. With tileSize 16, hitLeft
        // 32, hitRight 47, hitBottom 63, gridGapB 2 and anchorOffset 1: firstRow = 3 - 2 = 1 and
        // firstCol = 79 / 32 - 1 = 1, so the actor is at grid column 1, row 2.
        firstRow = (actor.hitBottom / tileSize) - gridGapB;
        firstCol = ((actor.hitLeft + actor.hitRight) / (2 * tileSize)) - anchorOffset;
        currentRow = ((boundRight - (actor.worldTop - actor.hitTop)) / tileSize) - firstRow;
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
        if (actor.facingRight) {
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
                if (actor != item && item.active && item.centerX >= AnimationEngine.animStep && item.centerX <= AnimationEngine.animFrame && item.bottom >= AnimationEngine.cameraRef && item.bottom <= AnimationEngine.hitCount) {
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
                if (actor != nme && nme.active && nme.centerX >= AnimationEngine.animStep && nme.centerX <= AnimationEngine.animFrame && nme.bottom >= AnimationEngine.cameraRef && nme.bottom <= AnimationEngine.hitCount) {
                    applyContactFlags(actor, regTop, regBottom, regLeft, regRight, i, nme, 3);
                }
            }
        }
        if (actor != companion && companion.centerX >= AnimationEngine.animStep && companion.centerX <= AnimationEngine.animFrame && companion.bottom >= AnimationEngine.cameraRef && companion.bottom <= AnimationEngine.hitCount) {
            applyContactFlags(actor, regTop, regBottom, regLeft, regRight, cycleLength, companion, 1);
        }
        if (actor != excludeB && excludeB.centerX >= AnimationEngine.animStep && excludeB.centerX <= AnimationEngine.animFrame && excludeB.bottom >= AnimationEngine.cameraRef && excludeB.bottom <= AnimationEngine.hitCount) {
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
     * when it has the 0x200 mark and its low byte is 1, 3, 4, 5 or 7. Because 0x200 is set only
     * when the hitbox bottom is tile-aligned, an actor whose bottom edge is not flush with a tile
     * boundary gets no tile support here.
     */
    private static boolean isSolidFlags(int data) {
        return (data & 0x52400000) == 1379926016 || ((data & 0x200) != 0 && (((data >> 0) & 255) == 1 || ((data >> 0) & 255) == 3 || ((data >> 0) & 255) == 4 || ((data >> 0) & 255) == 5 || ((data >> 0) & 255) == 7));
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
     * Kinds 0, 1 and 3 may be held near boundRight; kind 2 never is. moveStep is the percentage of
     * the actor's height, from worldTop to worldBottom + 1, that may pass boundRight before slot 1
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
                        if (adv < boundRight) {
                            blockerMap[1] = 4;
                        }
                    } else {
                        if (!canReachPercent(30)) {
                            blockerMap[1] = 4;
                        }
                        contained = true;
                    }
                }
                // offsetX is halved and negated into slot 2, using the full negation when halving
                // gives 0 (offsetX 1 gives -1). Slot 3 starts at -4 and subtracts half of any
                // offsetY above 1, so offsetY 6 gives -7.
                if (de.hidden2 && canReachPercent(30)) {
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
                if (!platformID && MAX > boundRight) {
                    blockerMap[3] = (-de.offsetY) / 2;
                }
                break;
        }
        if (!contained || MAX <= boundRight) {
            return;
        }
        // Example with worldTop 100, worldBottom 139 and moveStep 75: at boundRight 120, amount 20
        // is below move 30 and nothing is added. At boundRight 105, amount 35 exceeds 30 by 5, so
        // slot 1 gets -2 (half, rounded toward zero). An excess of 2 or less is removed in full.
        int amount = Math.abs(MAX - (adv >= boundRight ? adv : boundRight));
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
                if (cater.worldBottom + 1 < boundRight) {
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
                            blockerMap[0] = shard.facingRight ? blockerMap[0] + (-startPos) : blockerMap[0] + startPos;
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
                            blockerMap[0] = shard.facingRight ? blockerMap[0] + (-weight) : blockerMap[0] + weight;
                            break;
                    }
                }
            }
        }
    }

    /**
     * For kinds 0 and 1 while hidden2 is set with a nonzero offsetX, slot 0 gets 2 against
     * offsetX's sign. For offsetX 1 the check below replaces -2 with -1.
     */
    private static void applyBounceForce(DialogScreen actor) {
        switch (actor.kind2) {
            case 0:
            case 1:
                if (!actor.hidden2 || Math.abs(actor.offsetX) <= 0) {
                    return;
                }
                blockerMap[0] = (actor.offsetX > 0 ? -1 : 1) * 2;
                if (Math.abs(actor.offsetX) + blockerMap[0] < 0) {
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
}
