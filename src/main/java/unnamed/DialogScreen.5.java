/*
 * Holds per-actor state (position, hit box, timers, skill flags) next to level and grid state that
 * every actor shares, and decides whether a numbered condition holds for one actor. canUseSkill
 * first picks an input mode and a shadow flag from which actor it was given, then switches on the
 * id. Many cases mix that mode with tile, grid or neighbour lookups, and when a target spot is
 * found they pass its packed position to setFlagBits, so the answer depends on that call too.
 * Because the statics are shared, a check on one actor reads grid cursors and bounds set
 * elsewhere. clearSkills and resetCompanionState reset actor flags and the player's parent link.
 */
package unnamed;

public final class DialogScreen {

    public static boolean enabled;
    public static int tileSize;
    public static DialogScreen player;

    /**
     * Read by cases 95, 96 and 111, which test the parent's state and kind; resetCompanionState
     * writes the player's values into it and then sets it to null.
     */
    public DialogScreen parent;
    public byte kind;
    public int timer;
    public byte state;
    public byte action;
    public byte kind2;
    public boolean facingRight;
    public int currentAction;
    public int energy;
    public int posX;
    public int posY;
    public int halfWidth;
    public int centerY;
    public int bottom;
    public int angle;
    /**
     * Tested against several thresholds: above 10 in case 52, above 0 in cases 53, 55 and 77, and
     * at most 0 in case 65.
     */
    public int bounceTimer;
    public boolean falling;
    /**
     * Packed pair read with unpackX and unpackY in case 104; both halves count in tiles and are
     * multiplied by tileSize there.
     */
    public int homeOffset;
    public int boundTop;
    public int anchorBottom;
    public int hitTop;
    public int hitLeft;
    public int hitBottom;
    public int hitRight;
    public int blockTimer;

    public static int[] levelData;
    public static byte[] levelWidth;
    private static byte lastStep;
    public static short[] keyStates;
    public static byte[] mapBytes;
    private static int[] rowTable;
    public static boolean[] stageFlags;
    public static int checkpointCol;
    public static int checkpointRow;
    public static long targetPosition;
    public static boolean frozen;
    public static int[] levelFlags;
    /**
     * Case 34 compares the in-tile offset of hitLeft against minOffset when facing right, and the
     * offset of hitRight against maxOffset when facing left.
     */
    private static int minOffset;
    private static int maxOffset;
    public static DialogScreen player2;
    public static DialogScreen companion;
    public static DialogScreen[] enemies;
    public static DialogScreen[] actorPool;
    public static boolean hidden;
    public static int columnOffset;
    public static int anchorOffset;
    public static int gridGapB;
    public static int cursorIndex;
    public static int focusIndex;
    /**
     * Grid cells as bit fields. The low byte is a tile code, bits 12 to 19 index actorPool and
     * bits 20 to 23 give a cell kind; cases 39, 69 and 88 mask these parts.
     */
    public static int[] cellData;
    public static int firstRow;
    public static int firstCol;
    public static int currentRow;
    public static int phase;
    public static int subState;
    public static int levelIndex;
    public static int boundRight;
    public static boolean altActive;
    public static boolean solidMode;
    public static DialogScreen excludeB;
    /**
     * Mode used by every actor other than player2 outside a cutscene and the companion while
     * altActive.
     */
    private static int defaultMode;
    private static boolean shadowHeld;
    public static boolean inCutscene;

    public int holdTime;
    public int holdCount;
    public long delay;
    public byte attackState;
    public long elapsed2;
    public boolean attacking;
    public boolean draining;
    public boolean dying;
    public boolean hidden2;
    public boolean hasSupport;
    public DialogScreen carried;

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
    public static boolean canUseSkill(DialogScreen actor, int skillId) {
        int mode1;
        boolean shadow;
        // player2 outside a cutscene reads the live phase and menu flag. The companion under
        // altActive always gets mode 0 and no shadow. Any other actor uses defaultMode, with
        // shadow set when shadowHeld is on or the menu is open.
        if (actor == player2 && !inCutscene) {
            mode1 = phase;
            shadow = AnimationEngine.menuOpen;
        } else if (altActive && companion == actor) {
            mode1 = 0;
            shadow = false;
        } else {
            mode1 = defaultMode;
            shadow = (shadowHeld || AnimationEngine.menuOpen);
        }
        boolean flag = false;
        // flag is true when the mode agrees with the facing: mode 2 while facing right, or mode 5
        // while facing left. Case 12 tests the opposite pairing.
        if (mode1 == 2 && actor.facingRight || mode1 == 5 && !actor.facingRight) {
            flag = true;
        }

        int col, row;

        // Most cases return at once. Only case 11, and case 10 once its 75 percent check passes,
        // break out to the final flag-and-support test; unknown ids return false.
        switch (skillId) {
            case 1:
                return true;

            case 3:
                // Fails only when holdCount and holdTime are both positive; a zero or negative
                // value in either passes.
                return !(actor.holdCount > 0 && actor.holdTime > 0);

            case 7:
                return canReachPercent(0);

            case 8:
                return canReachPercent(15);

            case 9:
                return (!isSlopeType(actor.currentAction) && flag && actor.kind2 == 0
                        && findSpecialAbove(actor.hitBottom) != null);

            case 10:
                if (!canReachPercent(75)) {
                    return false;
                }
                break;

            case 11:
                break;

            case 12:
                return (mode1 == 2 && !actor.facingRight || mode1 == 5 && actor.facingRight);

            case 13:
                return (mode1 == 1 && setFlagBits(getSlopeTarget((byte) 5)));

            case 14:
                return (mode1 == 6 && setFlagBits(getSlopeTarget((byte) 6)));

            case 15:
                return (mode1 == 1 && !isSlopeType(actor.currentAction) && findSolidLane(0));

            case 16:
                return (mode1 == 6 && !isSlopeType(actor.currentAction) && boundRight - tileSize / 2 > actor.bottom && findSolidLane(1));

            case 17:
                return !actor.hasSupport;

            case 18:
                return (mode1 == 1 && !isSlopeType(actor.currentAction) && setFlagBits(findFreeSpace(actor.facingRight, 3, 3)));

            case 35:
            case 19:
                // Passes in mode 1 for the companion, or for excludeB while it is attacking. For
                // id 35 excludeB may also use modes 2 or 5. The actor must not be on a slope, and
                // a free two-by-two space ahead must be accepted by setFlagBits.
                return ((mode1 == 1 && (actor == companion || actor == excludeB && excludeB.attacking) || actor == excludeB && skillId == 35 && (mode1 == 2 || mode1 == 5)) && (!isSlopeType(actor.currentAction)) && setFlagBits(findFreeSpace(actor.facingRight, 2, 2)));

            case 20:
                return ((mode1 == 1 || mode1 == 2 || mode1 == 5) && setFlagBits(findFreeSpace(actor.facingRight, 1, 1)));

            case 21:
                // Checks the tile row just above hitTop under both the right and left hit edges;
                // either one having tile type 1 fails the check.
                return (mode1 == 1
                        && getTileType(actor.hitTop / tileSize - 1, actor.hitRight / tileSize) != 1
                        && getTileType(actor.hitTop / tileSize - 1, actor.hitLeft / tileSize) != 1);

            case 22:
                DialogScreen neighbor;
                return (mode1 == 8 && actor.currentAction == 4
                        && (neighbor = findActiveNeighbor()) != null
                        && neighbor.kind2 == 20 && neighbor.state == 0);

            case 23:
                return ((mode1 == 8 || mode1 == 6) && actor.kind2 != 1 && findMatchingCell() != null);

            case 24:
                return (mode1 == 6 && isSlopeDirection(actor.currentAction));

            case 25:
                if (mode1 != 6) {
                    return false;
                }
                // A negative clamp means no gap was found, so setFlagBits is skipped and the
                // result is false.
                int clamp = clampToGap(actor.posX, actor.posY, tileSize * 2, tileSize);
                return clamp >= 0 ? setFlagBits(packPosition(clamp, actor.posY)) : false;

            case 26:
                return (mode1 == 8 && findCarrier(levelFlags) != null);

            case 27:
                return (mode1 == 8 && isSlopeDirection(actor.currentAction));

            case 28:
                return (mode1 == 8 && findByKind(12) != null);

            case 30:
                return ((subState != 5 && subState != 4) && objectsOverlap(actor, player2));

            case 31:
                return (flag && (actor.facingRight ? actor.angle > 0 : actor.angle < 0));

            case 32:
                return setFlagBits(getHorizontalJump((byte) 5));

            case 33:
                return setFlagBits(getHorizontalJump((byte) 6));

            case 34:
                // The in-tile offset comes from the edge on the side away from the facing. For
                // example, with tileSize 16 and facing right, hitLeft 35 gives 3, which must be
                // below minOffset.
                return ((mode1 == 1 || mode1 == 2 || mode1 == 5) && setFlagBits(findFreeSpace(actor.facingRight, 1, 1)) && (actor.facingRight ? actor.hitLeft % tileSize < minOffset : actor.hitRight % tileSize > maxOffset));

            case 36:
                return flag && shadow && actor.hasSupport;

            case 37:
                return actor.angle == 0;

            case 38:
                return mode1 == 0;

            case 39:
                int pos = focusIndex + columnOffset;
                // Distance from the actor to the tile edge it faces. With tileSize 16, facing left
                // and hitRight 40, it is 16 - 8 = 8, which passes because 8 <= 8.
                int offset = (actor.facingRight ? actor.hitLeft % tileSize : tileSize - actor.hitRight % tileSize);
                // The cell must have no bits set under 0x40000FFF, which takes in the low tile
                // fields and bit 30.
                return ((cellData[pos] & 0x40000FFF) == 0 && offset <= tileSize / 2);

            case 40:
                return actor.hasSupport;

            case 41:
                return setFlagBits(getVerticalJump());

            case 42:
                return flag;

            case 43:
                return (mode1 == 6 || !isMidCell(actor.hitTop));

            case 44:
                return mode1 == 6;

            case 45:
                return mode1 == 1;

            case 46:
                return canReachPercent(30);

            case 47:
                return isTopRowClear(1);

            case 48:
                return (!isSlopeType(actor.currentAction)
                        && ((actor == companion && setFlagBits(findFreeSpace(companion.facingRight, 3, 3)))
                        || (actor == excludeB && setFlagBits(findFreeSpace(excludeB.facingRight, 1, 1)))));

            case 49:
                return canReachPercent(30);

            case 50:
                return actor.energy > 24;

            case 51:
                return isMidCell(actor.hitTop);

            case 52:
                return actor.bounceTimer > 10;

            case 53:
                return actor.bounceTimer > 0;

            case 54:
                return actor.blockTimer != 0;

            case 55:
                return actor.bounceTimer > 0;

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
                    checkpointRow = row - 1;
                    checkpointCol = col;
                    return true;
                }
                return false;

            case 59:
                col = actor.posX / tileSize;
                row = actor.hitBottom / tileSize;
                // The row must lie inside the level height, which is the current level's
                // levelWidth entry times 11 (held as a short).
                if (row < (short) (levelWidth[levelIndex] * 11) && getTileType(row, col) == 1) {
                    checkpointRow = row - 1;
                    checkpointCol = col;
                    return true;
                }
                return false;

            case 60:
                return canReachPercent(0) && setFlagBits(getStepTarget());

            case 61:
                return mode1 == 6 && setFlagBits(getStepTarget());

            case 62:
                // Inverted check: only when the 45 percent test fails is the actor's foot position
                // stored through setFlagBits, and the result is then always true.
                if (!canReachPercent(45)) {
                    setFlagBits(packPosition(actor.posX, actor.hitBottom));
                    return true;
                }
                return false;

            case 63:
                return flag;

            case 64:
                return (mode1 == 1 && actor == companion && !isSlopeType(actor.currentAction) && setFlagBits(findFreeSpace(actor.facingRight, 4, 4)));

            case 65:
                return actor.bounceTimer <= 0;

            case 66:
                return actor.delay <= 0L && actor.elapsed2 == 0L;

            case 67:
                return (flag && canReachPercent(0));

            case 68:
                if (mode1 != 1) {
                    return false;
                }
                if (canReachPercent(32)) {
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
                if (mode1 == 1 && mode1 == 6) {
                    int cell = cursorIndex + columnOffset;
                    // The cell qualifies when its low byte is 1, 7 or 5, or when it has a bit in
                    // 0x30000000 together with bit 30.
                    if (currentRow >= gridGapB - 2 && isTopRowClear(3)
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
                return (mode1 == 1 && canReachPercent(0));

            case 71:
                return (mode1 == 6 && canReachPercent(0));

            case 72:
                // Each attackState value accepts two modes: state 1 takes modes 5 or 1, and state
                // 2 takes modes 2 or 1.
                return ((actor.attackState == 1 && (mode1 == 5 || mode1 == 1)) || (actor.attackState == 2 && (mode1 == 2 || mode1 == 1)));

            case 73:
                return (currentRow >= gridGapB && ((actor.attackState == 3 && (mode1 == 5 || mode1 == 6)) || (actor.attackState == 4 && (mode1 == 2 || mode1 == 6))));

            case 74:
            case 76:
                return ((actor.attackState == 1 && (mode1 == 2 || mode1 == 6)) || (actor.attackState == 2 && (mode1 == 5 || mode1 == 6)) || (actor.attackState == 3 && (mode1 == 2 || mode1 == 1)) || (actor.attackState == 4 && (mode1 == 5 || mode1 == 1)));

            case 75:
                return setFlagBits(getSnapTarget());

            case 77:
                return (actor.bounceTimer > 0 && currentRow < gridGapB);

            case 78:
                return (mode1 == 1 && isTopRowClear(1));

            case 79:
                return ((mode1 == 2 || mode1 == 5) && setFlagBits(getBestRoute(true)));

            case 80:
                // A carried actor blocks this case only while it has a nonzero angle or bounce
                // timer.
                return (!isSlopeType(actor.currentAction) && mode1 == 6 && (actor.carried == null || actor.carried.angle == 0
                        && actor.carried.bounceTimer == 0) && setFlagBits(getBestRoute(false)));

            case 81:
                return isOffScreen(actor);

            case 82:
                return canReachPercent(0);

            case 83:
                boolean flipped = false;
                int edge;
                // Looks for an edge target on the facing side first. If none is found (a result of
                // 0), it tries the other side and remembers the flip.
                if ((edge = findEdgeTarget(actor.posX, actor.posY, actor.facingRight, true)) == 0) {
                    flipped = true;
                    edge = findEdgeTarget(actor.posX, actor.posY, !actor.facingRight, true);
                }
                if (edge != 0) {
                    short x = unpackX(edge);
                    short y = unpackY(edge);
                    // The step direction comes from the facing XOR the flip. For example, facing
                    // right with no flip gives dir -1, so the target lies two pixels left of the
                    // edge.
                    int dir = actor.facingRight ^ flipped ? -1 : 1;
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
                return boundRight <= actor.bottom;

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
                return boundRight <= player2.bottom;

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
                return actor.hasSupport;

            case 104:
                // Integer division by 2 makes this true whenever each axis differs by -1, 0 or 1.
                // The home point is halfWidth and centerY plus homeOffset in tiles; a difference
                // of 2 gives 1 and fails.
                return (actor.posX - (actor.halfWidth
                        + unpackX(actor.homeOffset) * tileSize))
                        / 2 == 0 && (actor.posY - (actor.centerY
                        + unpackY(actor.homeOffset) * tileSize))
                        / 2 == 0;
            case 105:
                return (actor.halfWidth - actor.posX) / 2 == 0
                        && (actor.centerY - actor.posY) / 2 == 0;

            case 106:
                // The sum of bottom and boundTop must stay under boundRight, and the actor must
                // also overlap player2.
                return (actor.bottom + actor.boundTop < boundRight && objectsOverlap(actor, player2));

            case 107:
                return actor.bottom + actor.anchorBottom <= boundRight;

            case 111:
                return (actor.parent != null
                        && (actor.parent.state == 1 && actor.parent.kind == 7
                        || actor.parent.state == 2 && actor.parent.kind == 12));

            case 114:
                return actor.hasSupport;

            default:
                return false;
        }
        // Reached only by cases 10 and 11.
        return flag && actor.hasSupport;
    }

    /**
     * Needs player.parent to be non-null. It receives the player's position, or -1,-1 while the
     * companion is attacking, plus the opposite facing, and is then detached.
     */
    private static void resetCompanionState() {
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
        player.parent.facingRight = !player.facingRight;
        player.parent = null;
        player.currentAction = 0;
        player.active = true;
    }
}
