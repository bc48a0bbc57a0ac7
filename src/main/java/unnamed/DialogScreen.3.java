/*
 * Answers tile-grid questions about the static player actor and runs a countdown timer, along with
 * a few routines that read level tables through Engine. Grid queries read cellData, addressed as
 * column + row * columnOffset relative to firstCol/firstRow, plus cached player cells such as
 * playerRow, footCell and frontCell, so those statics must be set before any query runs. A found
 * position comes back as one int from packPosition, and 0 means nothing was found. Long results
 * put a slope type or flag above bit 32. The timer only counts down after setTimeLimit and then
 * resumeTimer, with updateTimer called once per tick.
 */
package unnamed;

public final class DialogScreen {
    public static boolean enabled;
    public static int tileSize;
    public static DialogScreen player;
    public DialogScreen parent;
    public byte kind;
    public int health;
    public byte state;
    public byte typeId;
    public boolean facingLeft;
    public int energy;
    public int timer;
    public int x;
    public int y;
    public int frame;
    public int gridY;
    public int gridX;
    public int velocityX;
    public int velocityY;
    public boolean visible;
    public int parentId;
    public int boxTop;
    public int boxLeft;
    public int boxBottom;
    public int boxRight;
    public int top;
    public int left;
    public int bottom;
    public int right;
    public boolean removed;
    public static int[] tileAttributes;
    public static byte[] roomHeights;
    public static short frameCount;
    private static byte loadPhase;
    public static int[] frameIds;
    public static short[] entryPacked;
    public static short[] entryValues;
    public static short[] entryIds;
    public static short[] entryExtras;
    public static byte[] entryFlags;
    public static short[] frameLowWords;
    public static byte[] frameHighBytes;
    private static int[] tileBuffer;
    public static boolean[] switchStates;
    public static int ladderColumn;
    public static int ladderRow;
    public static boolean ladderOnRight;
    /**
     * Lowered by updateTimer by wall-clock time elapsed and clamped to 0 once it runs out.
     */
    public static long timeRemainingMillis;
    /**
     * A value of -1 turns the timer off: resumeTimer and updateTimer both return at once.
     */
    public static int timeLimit;
    public static boolean timerPaused;
    /**
     * Baseline for the next elapsed-time subtraction, reset by resumeTimer and by every
     * updateTimer call.
     */
    public static long lastTickMillis;
    private static int lastWarningSecond;
    private static int lastDisplayedSecond;
    /**
     * Makes onTimeUp fire once per setTimeLimit call, even if updateTimer keeps running at zero.
     */
    private static boolean timeUpHandled;
    public static DialogScreen carriedActor;
    public static DialogScreen[] actorPool;
    public static DialogScreen[] activeActors;
    public static DialogScreen[] allActors;
    public static boolean levelLoaded;
    /**
     * Row stride of cellData, and also the column count that scanHorizontal uses as its right-hand
     * limit.
     */
    public static int columnOffset;
    /**
     * Row count of the grid, used as scanVertical's downward limit.
     */
    public static int gridRows;
    public static int playerColumn;
    public static int playerRow;
    /**
     * footCell - columnOffset gives the cell directly above it, as findDropTarget uses.
     */
    public static int footCell;
    public static int frontCell;
    public static int backCell;
    public static int headRow;
    public static int frontColumn;
    public static int backColumn;
    public static int actorFrontIndex;
    public static int standColumn;
    /**
     * Added to a column or cell index to move one column, as findLedge and findSlopeNearby do.
     */
    public static int facingStep;
    /**
     * The low byte holds a tile type compared against 0 to 7, and higher bits are tested with
     * masks such as 0x40000fff.
     */
    public static int[] cellData;
    /**
     * World tile row of grid row 0, so world row = grid row + firstRow; firstCol does the same for
     * columns.
     */
    public static int firstRow;
    public static int firstCol;
    public static int lowestRow;
    public static int currentRoom;
    public static int waterLevel;
    public static boolean climbing;
    /**
     * findLedge skips this actor and carriedActor when they sit on a candidate ledge.
     */
    public static DialogScreen ignoredActor;
    /**
     * A locked actor is never returned by findLiftActor.
     */
    public boolean locked;
    /**
     * findGrabbableActor returns only actors with this set.
     */
    public boolean grabbable;

    private static void readSwitchState(int index) throws Exception {
        // Reads one boolean from the Engine stream, so calls must match the stream order, and
        // index must lie within switchStates.
        switchStates[index] = Engine.readBoolean();
    }

    // Resolves each active actor's parent reference from its parent id.
    private static void linkParents() throws Exception {
        for (int i = 0; i < activeActors.length; i++) {
            // A typeId of -1 marks an unused slot, which is skipped here and in the other actor
            // searches.
            if (activeActors[i].typeId != -1) {
                // Cleared first so that an actor whose kind has bit 7 set, or whose parentId
                // matches no one, ends up with no parent.
                activeActors[i].parent = null;
                if (!Engine.isBitSet(7, activeActors[i].kind)) {
                    // The inner loop does not break, so when several actors share an id the last
                    // match in the array wins.
                    for (int j = 0; j < activeActors.length; j++) {
                        if (activeActors[i].parentId == activeActors[j].id) {
                            activeActors[i].parent = activeActors[j];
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
            int low = (packed = Engine.readShort()) & 0x1ff;
            // The 0xff and 0xffff masks stop sign extension of the signed byte and short, so the
            // id is high byte << 16 plus low word. frameIds must hold at least count entries.
            int frameId = (frameHighBytes[packed >> 9 & 0x7f] & 0xff) << 16 | frameLowWords[low] & 0xffff;
            frameIds[i] = frameId;
        }
    }

    private static void loadEntryTable() throws Exception {
        // The count comes from the stream, so all five entry arrays must already hold at least
        // count elements.
        short count = Engine.readShort();
        for (int i = 0; i < count; i++) {
            entryIds[i] = Engine.readShort();
            entryValues[i] = Engine.readShort();
            byte low = Engine.readByte();
            byte high = Engine.readByte();
            // The two bytes combine as high * 64 + low; for example, high 3 and low 5 store 197.
            entryPacked[i] = (short) (high << 6 | low);
            entryExtras[i] = Engine.readShort();
            entryFlags[i] = Engine.readByte();
        }
    }

    private static void readBlock(byte[] data) throws Exception {
        int header = Engine.readInt();
        Engine.readInt();
        // When the low 7 bits of the first int equal 44, one extra byte comes before the body and
        // is skipped. The second int is always read and dropped.
        if ((header >> 0 & 0x7f) == 44) {
            Engine.readByte();
        }
        readBlockBody(data);
    }

    /**
     * Returns a packed position one pixel inside the edge the player would step off toward, or 0
     * when the edge is too far or the cells beyond it are blocked.
     */
    private static int findEdgeTarget(int fromPixelX, int fromPixelY, boolean leftward, boolean checkOverlap) {
        int direction = leftward ? -1 : 1;
        DialogScreen actor = actorAtTile(actorFrontIndex);
        int pixelX;
        int cellRef;
        // An actor in the front cell supplies its own side as the edge. Otherwise the tile column
        // under fromPixelX is used, or standColumn when the cell below that column is empty.
        if (actor != null) {
            int hitEdge = leftward ? actor.left : actor.right;
            cellRef = hitEdge / tileSize - firstCol + direction + columnOffset * playerRow;
            pixelX = hitEdge + direction;
        } else {
            int col = fromPixelX / tileSize - firstCol;
            // 1073745919 is the same mask, 0x40000fff, that the other cell tests use.
            if ((cellData[col + (playerRow + 1) * columnOffset] & 1073745919) == 0) {
                col = standColumn;
            }
            pixelX = (firstCol + col) * tileSize + (leftward ? 1 : tileSize - 1);
            cellRef = col + direction + columnOffset * playerRow;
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
        int limit = step > 0 ? gridRows : -1;
        for (; ; ) {
            int cellIndex = col + row * columnOffset;

            if ((cellData[cellIndex] >> 0 & 255) != 1 && (cellData[cellIndex] >> 0 & 255) != 7
                    && (cellData[cellIndex] >> 0 & 255) != 5
                    && (cellData[cellIndex] & 1073741824) == 0) {
                // Running off the grid also ends the walk, and the return below then yields the
                // grid's own boundary: (gridRows + firstRow) * tileSize going down, or firstRow *
                // tileSize going up.
                if ((row += step) != limit) {
                    continue;
                }
            } else {
                DialogScreen actor = actorAtTile(cellIndex);
                if (actor != null) {

                    if (step > 0) {
                        return actor.top;
                    } else {
                        return actor.bottom;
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
            if ((neighbour = tileTypeAt(row - 1, col - 1)) == 3 || neighbour == 4) {
                return 2;
            }
            byte lowerLeft;
            if ((lowerLeft = tileTypeAt(row - 1, col + 1)) == 3 || lowerLeft == 4) {
                return 1;
            }
            byte right;
            if ((right = tileTypeAt(row, col + 1)) == 5 || right == 0) {
                return 2;
            }
            byte left;
            if ((left = tileTypeAt(row, col - 1)) == 5 || left == 0) {
                return 1;
            }
        } else if (tileType == 6) {
            byte neighbour;
            if ((neighbour = tileTypeAt(row + 1, col - 1)) == 3 || neighbour == 4) {
                return 4;
            }
            byte lowerRight;
            if ((lowerRight = tileTypeAt(row + 1, col + 1)) == 3 || lowerRight == 4) {
                return 3;
            }
            byte right;
            if ((right = tileTypeAt(row, col + 1)) == 5 || right == 0) {
                return 3;
            }
            byte left;
            if ((left = tileTypeAt(row, col - 1)) == 5 || left == 0) {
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
                        return actor.left;
                    } else {
                        return actor.right;
                    }
                }
            }
            return (col + firstCol) * tileSize + (step > 0 ? 0 : tileSize);
        }
    }

    // True when the given number of rows above the player's head are empty or passable.
    private static boolean isHeadroomClear(int rows) {
        // Tests rows headRow - 1 up to headRow - rows in the player's column. Each masked cell
        // must be exactly 0 or 2, and rows of 0 returns true.
        for (int i = 1; i <= rows; i++) {
            if (((cellData[playerColumn + (headRow - i) * columnOffset] & 0x40000fff) == 0 ? 1 : 0) == 0
                    && ((cellData[playerColumn + (headRow - i) * columnOffset] & 0x40000fff) == 2 ? 1 : 0) == 0) {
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
        if (player.baseY + (player.bottom - player.top) * percent / 100 >= waterLevel) {
            return true;
        }
        return false;
    }

    private static DialogScreen findGrabbableActor() {
        DialogScreen actor;
        // Candidate cells in order: the front column on the player's row, the same column one row
        // up, then frontCell. A non-grabbable actor found when frontColumn equals playerColumn
        // leads to one more try two columns to the right.
        if ((actor = actorAtTile(frontColumn + playerRow * columnOffset)) == null || !actor.grabbable) {
            actor = actorAtTile(frontColumn + (playerRow - 1) * columnOffset);
        }
        if (actor == null || !actor.grabbable) {
            actor = actorAtTile(frontCell);
        }
        if (actor != null && !actor.grabbable && frontColumn == playerColumn) {
            actor = actorAtTile(frontColumn + 2 + playerRow * columnOffset);
        }
        if (actor != null && actor.grabbable) {
            return actor;
        }
        return null;
    }

    private static DialogScreen findLiftActor(int y) {
        int cell;
        // The front cell must have bit 28 set and bits 20 to 23 equal to 4. An actor is then
        // expected at frontCell, since its box is read straight away.
        if ((((cell = cellData[frontCell]) & 0x10000000) != 0 ? 1 : 0) != 0 && (cell >> 20 & 0xf) == 4) {
            DialogScreen actor;
            // The actor's height in whole tiles: with top 32, bottom 63 and tileSize 16, 31 / 16 +
            // 1 gives 2.
            int heightInTiles = ((actor = actorAtTile(frontCell)).bottom - actor.top) / tileSize + 1;
            // The cell that many rows above frontCell must have bits 12 to 23 clear. The actor's
            // bottom must also share a tile row with y.
            if ((cellData[frontCell - heightInTiles * columnOffset] >> 12 & 0xfff) == 0
                    && actor.bottom / tileSize == y / tileSize && !actor.locked) {
                return actor;
            }
        }
        return null;
    }

    // Looks for a ledge in front of the player between the given row offsets and returns its packed position.
    private static int findLedge(boolean leftward, int fromRow, int toRow) {
        // Offsets run from fromRow to toRow, with cell rowOffset - 1 rows above frontCell. Offsets
        // that would look below lowestRow are skipped.
        for (int rowOffset = fromRow; rowOffset <= toRow; rowOffset++) {
            if (lowestRow >= playerRow - rowOffset - 1) {
                int cell = frontCell - columnOffset * (rowOffset - 1);
                if ((cellData[cell] & 0x40000fff) != 0) {
                    int behind = cell - facingStep;
                    // When the cell equals its behind neighbour exactly, both move one column
                    // further back, so the test applies to the next cell instead.
                    if (cellData[cell] == cellData[behind]) {
                        cell -= facingStep;
                        behind -= facingStep;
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
                        if ((actor = actorAtTile(cell)) != carriedActor && actor != ignoredActor) {
                            int ledgeX;
                            int ledgeY;
                            if (actor != null) {
                                ledgeX = leftward ? actor.right - 1 : actor.left + 1;
                                ledgeY = actor.top - 1;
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
            return findEdgeTarget(player.x, player.y, player.facingLeft, true);
        }
        int ahead;
        if ((ahead = findEdgeTarget(player.x, player.y, player.facingLeft, false)) != 0) {
            return 0x100000000L | ahead;
        }
        int behind;
        if ((behind = findEdgeTarget(player.x, player.y, !player.facingLeft, false)) != 0) {
            return behind;
        }
        return 0L;
    }

    private static int findStandPosition() {
        int fittedX;
        // Needs lowestRow below the player's row and a gap at least two tiles wide that can be
        // centred on x, probed a quarter tile below player.y.
        if (lowestRow < playerRow
                && (fittedX = fitHorizontally(player.x, player.y + tileSize / 4, tileSize * 2, tileSize)) >= 0) {
            return packPosition(fittedX, player.y + tileSize / 4);
        }
        return 0;
    }

    private static boolean isOnHalfTile(int y) {
        // True when y lies in the upper half of its tile and the head cell is type 6; with
        // tileSize 16, y % 16 of 8 qualifies and 9 does not.
        if (y % tileSize <= tileSize / 2 && (cellData[headRow * columnOffset + playerColumn] >> 0 & 0xff) == 6) {
            return true;
        }
        return false;
    }

    // Checks the player's left, right and centre columns for a ladder tile and records where it was found.
    private static boolean findLadder(int rowOffset) {
        boolean found = false;
        // Tile coordinates here come straight from pixels, without subtracting firstRow or
        // firstCol. ladderRow is the player's row, not the row probed with rowOffset.
        int row = player.y / tileSize;
        int leftColumn = player.left / tileSize;
        byte leftType;
        if ((leftType = tileTypeAt(row + rowOffset, leftColumn)) == 2 || leftType == 7) {
            found = true;
            ladderRow = row;
            ladderColumn = leftColumn;
            ladderOnRight = false;
        }
        int rightColumn = player.right / tileSize;
        byte rightType;
        // The left, right and centre hits are checked in that order, and each overwrites the last,
        // so a centre hit decides the ladder fields.
        if ((rightType = tileTypeAt(row + rowOffset, rightColumn)) == 2 || rightType == 7) {
            found = true;
            ladderRow = row;
            ladderColumn = rightColumn;
            ladderOnRight = true;
        }
        int centerColumn = player.x / tileSize;
        byte centerType;
        if ((centerType = tileTypeAt(row + rowOffset, centerColumn)) == 2 || centerType == 7) {
            found = true;
            ladderRow = row;
            ladderColumn = centerColumn;
            ladderOnRight = player.facingLeft;
        }
        return found;
    }

    private static boolean isOffScreen(DialogScreen actor) {
        int boundLeft = actor.x + actor.boxLeft;
        int boundRight = actor.x + actor.boxRight;
        int boundTop = actor.y + actor.boxTop;
        int boundBottom = actor.y + actor.boxBottom;
        // On screen only when the actor's grid cell lies inside Engine's min/max grid range and
        // its box, mapped to screen coordinates, overlaps the screen widened by two tiles on each
        // side.
        if (Engine.minGridX <= actor.gridX && Engine.maxGridX >= actor.gridX && Engine.minGridY <= actor.gridY
                && Engine.maxGridY >= actor.gridY && Engine.toScreenX(boundRight) >= Engine.screenLeft - 2 * tileSize
                && Engine.toScreenX(boundLeft) <= Engine.screenRight + 2 * tileSize
                && Engine.toScreenY(boundBottom) >= Engine.screenTop - 2 * tileSize
                && Engine.toScreenY(boundTop) <= Engine.screenBottom + 2 * tileSize) {
            return false;
        }
        return true;
    }

    private static DialogScreen findTouchingActorOfTypes(int[] typeIds) {
        // Returns the first actor in array order that overlaps the player and whose typeId appears
        // in typeIds; the player itself never matches.
        for (int i = 0; i < activeActors.length; i++) {
            if (activeActors[i].typeId != -1) {
                DialogScreen actor = activeActors[i];
                int found = 0;
                for (int j = 0; j < typeIds.length; j++) {
                    if (actor.typeId == typeIds[j]) {
                        found = 1;
                        break;
                    }
                }
                if (found != 0 && player != actor && overlaps(player, actor)) {
                    return actor;
                }
            }
        }
        return null;
    }

    private static DialogScreen findTouchingActorOfKind(int kind) {
        // Same search as findTouchingActorOfTypes, matching on kind instead of typeId.
        for (int i = 0; i < activeActors.length; i++) {
            if (activeActors[i].typeId != -1) {
                DialogScreen actor = activeActors[i];
                if (player != actor && actor.kind == kind && overlaps(player, actor)) {
                    return actor;
                }
            }
        }
        return null;
    }

    private static DialogScreen findTouchingRoomActor() {
        Object o = null;
        DialogScreen[] candidates = allActors;
        // Searches allActors rather than activeActors and skips unused slots, type 28, actors
        // outside currentRoom and the player's own parent.
        for (int i = 0; i < candidates.length; i++) {
            DialogScreen actor;
            if (candidates[i].typeId != -1 && candidates[i].typeId != 28
                    && roomOf(actor = candidates[i]) == currentRoom && player.parent != actor
                    && overlaps(player, actor)) {
                return actor;
            }
        }
        return null;
    }

    // High word: slope type (bit 4 set when it runs against the facing); low word: packed surface position.
    private static long findSlopeUnderFoot() {
        // Applies only when the foot cell is type 3. Resolving as type 6 yields 3, 4 or 0.
        if ((cellData[footCell] >> 0 & 0xff) == 3) {
            int flag = 0;
            int spare = 0;
            byte slope;
            // Bit 4 is set when the slope is 4 and the player faces right, or 3 and faces left.
            if ((slope = resolveSlopeType((byte) 6, playerRow + firstRow, playerColumn + firstCol)) == 4
                    && !player.facingLeft || slope == 3 && player.facingLeft) {
                flag = 16;
            }
            int centerX;
            // The surface height is sampled at the box centre; with left 10 and right 22 that is x
            // 16.
            int surfaceY = slopeSurfaceY(centerX = (player.left + player.right) / 2, player.bottom, slope);
            return (long) (slope | flag) << 32 | packPosition(centerX, surfaceY);
        }
        return 0L;
    }

    private static long findSlopeAhead(byte tileType) {
        if (tileType == 6 && lowestRow <= playerRow + 1) {
            return 0L;
        }
        int found = 0;
        boolean leftward;
        // Direction follows velocityX, or facing when velocityX is zero. The front column and cell
        // are used when moving the way the player faces, and the back ones otherwise.
        int column = (leftward = player.velocityX == 0 ? player.facingLeft : player.velocityX < 0) == player.facingLeft
                ? frontColumn : backColumn;
        int cell = leftward == player.facingLeft ? frontCell : backCell;
        int spare = 0;
        int bottomY = player.bottom;
        // For type 5, the chosen column on the player's row must be type 3, giving type 2 when
        // moving left and 1 when moving right.
        if (tileType == 5) {
            if ((cellData[playerRow * columnOffset + column] >> 0 & 0xff) == 3) {
                tileType = leftward ? (byte) 2 : (byte) 1;
                found = 1;
            }
        } else {
            int belowType;
            // For type 6, the chosen column one row down must be type 3 or 4 and the cell below
            // the chosen cell empty. This gives 4 moving left or 3 moving right, sampled one tile
            // lower.
            if (tileType == 6 && ((belowType = cellData[(playerRow + 1) * columnOffset + column] >> 0 & 0xff) == 3
                    || belowType == 4) && (cellData[cell + columnOffset] >> 0 & 0xff) == 0) {
                tileType = leftward ? (byte) 4 : (byte) 3;
                bottomY += tileSize;
                found = 1;
            }
        }
        if (found != 0) {
            int edgeX;
            int sampleX = edgeX = leftward ? player.left : player.right;
            // The high word is the resolved type; the low word packs the box's leading edge and
            // the surface height there.
            return (long) tileType << 32 | packPosition(edgeX, slopeSurfaceY(sampleX, bottomY, tileType));
        }
        return 0L;
    }

    private static int findDropTarget() {
        // Gives nothing when the player stands on the top row with moveDirection 1 or 2, or on the
        // room's bottom row with moveDirection 3 or 4.
        if (player.bottom / tileSize == 0 && (player.moveDirection == 2 || player.moveDirection == 1)) {
            return 0;
        }
        // The room's bottom row is its height times 11; a height of 2 gives row 22.
        short roomBottom = (short) (roomHeights[currentRoom] * 11);
        if (player.bottom / tileSize == roomBottom && (player.moveDirection == 4 || player.moveDirection == 3)) {
            return 0;
        }
        int aboveFoot = footCell - columnOffset;
        // Slope tiles of type 3 or 4 in the foot cell or the cell above it rule out a drop.
        if ((cellData[footCell] >> 0 & 0xff) != 4 && (cellData[footCell] >> 0 & 0xff) != 3
                && (cellData[aboveFoot] >> 0 & 0xff) != 4 && (cellData[aboveFoot] >> 0 & 0xff) != 3) {
            int spare = 0;
            int targetY;
            // With tileSize 16, firstRow 0 and playerRow 4, an empty foot cell targets y 79, the
            // last pixel of the row below. A solid one targets 63, the pixel just above the
            // player's row.
            if ((cellData[footCell] & 0x40000fff) == 0) {
                targetY = (firstRow + playerRow + 1) * tileSize - 1;
            } else {
                targetY = (firstRow + playerRow) * tileSize - 1;
            }
            return packPosition(player.x, targetY);
        }
        return 0;
    }

    private static long findSlopeNearby(byte tileType) {
        int flag = 0;
        if (tileType == 6 && lowestRow <= playerRow + 1) {
            return 0L;
        }
        int row = playerRow;
        int column = playerColumn;
        int spare = 0;
        int bottomY = player.bottom;
        // For type 6 the search moves one row down and samples the surface one tile lower.
        if (tileType == 6) {
            row++;
            bottomY += tileSize;
        }
        int cell = column + row * columnOffset;
        int slopeFound;
        // Checks the player's own column first, then the neighbour one facingStep away, for tile
        // type 3 or 4.
        if ((slopeFound = (cellData[cell] >> 0 & 0xff) != 4 && (cellData[cell] >> 0 & 0xff) != 3 ? 0 : 1) == 0) {
            int nextCell = (column += facingStep) + row * columnOffset;
            slopeFound = (cellData[nextCell] >> 0 & 0xff) != 4 && (cellData[nextCell] >> 0 & 0xff) != 3 ? 0 : 1;
        }
        if (slopeFound != 0) {
            byte slope = resolveSlopeType(tileType, firstRow + row, firstCol + column);
            int edgeX;
            // In the player's own column the player's x is used; in a neighbouring column, the
            // point one pixel inside that tile's edge nearest the player.
            if (column == playerColumn) {
                edgeX = player.x;
            } else {
                int tileX;
                edgeX = (tileX = (column + firstCol) * tileSize) + (column < playerColumn ? tileSize - 1 : 1);
            }
            // Unlike findSlopeUnderFoot, bit 4 of the high word is always set here.
            return (long) (slope | 0x10) << 32 | packPosition(edgeX, slopeSurfaceY(edgeX, bottomY, slope));
        }
        return 0L;
    }

    public static void setTimeLimit(int seconds) {
        timeLimit = seconds;
        // The product is computed in int before widening, so more than 2147483 seconds wraps. A
        // limit of -1 leaves the timer off.
        timeRemainingMillis = seconds * 1000;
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
        return (int) (timeRemainingMillis / 1000L);
    }

    public static void resumeTimer() {
        if (timeLimit == -1) {
            return;
        }
        // Restarting the baseline keeps time spent paused out of the next subtraction.
        lastTickMillis = System.currentTimeMillis();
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
            timeRemainingMillis -= currentTimeMillis - lastTickMillis;
            if (timeRemainingMillis <= 0L && !timeUpHandled) {
                timeRemainingMillis = 0L;
                timeUpHandled = true;
                onTimeUp();
            }
        }
        lastTickMillis = currentTimeMillis;
    }
}
