/*
 * Runs pattern-driven effect systems and a layer of drifting sparkles, all through static state.
 * setupParticles reads a pattern offset table and pattern bytes from a resource and sizes the
 * per-system arrays. allocateSystem claims a slot and loadPattern resolves the pattern's effect
 * entries; startSystem then fixes origin and destination from MapData anchors and precomputes a
 * bounding box. Each frame, drawSystem culls that box against the view, and advanceSystem decodes
 * every effect into shared static fields that emitTrail or applyStrike read at once.
 * setupParticles must run before any other call.
 */
package unnamed;
import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one shared engine; per-system arrays are indexed by the slot
 * number that allocateSystem returns, and particle indices for slot s run from s * portalCount up
 * to (s + 1) * portalCount.
 */
public final class AnimationEngine extends TimerTask {
    public static short cursorX;
    public static short menuWidth;
    public static short cursorY;
    public static short screenWidth;
    public static short screenHeight2;
    public static short animPhase;
    public static short barRight;
    public static short barWidth2;
    public static short barHeight2;
    public static short highlight;
    public static short focusIndex;
    public static short columnCount;
    public static short bannerOffset;
    public static int layoutFlags;
    public static int directional;
    public static Graphics screenGraphics;
    public static int offsetX;
    public static int offsetY;
    public static Random random;
    public static int inputState;
    public static int pendingKey;
    public static int lastEvent;
    public static long startTime;
    public static int heldKey;
    public static long frameTimestamp;
    public static short cellSize;
    public static long deadline;
    public static long timerDelay;
    public static int currentMode;
    public static short gaugeValue;
    public static GameCanvas currentScreen;
    public static Timer timer;
    public static String logBuffer = "";
    public static final String[] resourceNames = new String[]{"/m", "/lmd", "/l01"};
    private static Image[] pageImages;
    private static DirectGraphics directSheet;
    public static byte tileDim;
    public static byte[] glyphBase;
    public static int hitCount;
    public static int animFrame;
    public static int animStep;
    public static int gameSpeed;
    public static int gameFrame;
    /**
     * Per-system bounding box as left, top, right and bottom (pathXs, pathYs, pathLengths,
     * pathTimes), kept in the mapped space of questCount and shopCount before toScreenX or
     * scrollOffsetFor is applied.
     */
    public static int[] pathXs;
    public static int[] pathYs;
    public static int[] pathLengths;
    public static int[] pathTimes;
    public static byte playerIndex;
    public static byte playerTeam;
    public static boolean horizontalMode;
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
    public static byte bossPhase;
    public static byte bossState;
    public static byte bossLevel;
    public static byte bossMode;
    public static byte[] bossData;
    public static byte bossSpeed;
    public static byte bossRange;
    public static byte bossTimer;
    public static int bossCount;
    public static byte bossAnim;
    public static byte baseLife;
    public static byte lifeJitter;
    public static byte slotCount;
    public static byte splitChance;
    public static byte baseSpeedX;
    public static byte speedJitter;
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
    public static int fixedPointScale;
    /**
     * leverCount is the number of systems, portalCount the particles per system, and doorCount the
     * first particle index of the system being processed.
     */
    public static int leverCount;
    public static int portalCount;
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
    /**
     * questState is the direction sign (+1 or -1) of the effect being decoded; questCount,
     * shopCount and shopStock are its mapped start x, start y and end x.
     */
    public static byte questState;
    public static int questCount;
    public static int shopCount;
    public static int shopStock;
    public static int shopPrice;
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
    public static int barWidth;
    public static int barBottom;
    /**
     * Sparkle slots: cacheKeys is x (-1 means the slot is free), cacheTimes is y and cacheHits is
     * size 1 to 3.
     */
    private static int[] cacheKeys;
    private static int[] cacheTimes;
    private static int[] cacheHits;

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

    public static void startSystem(int system, MapData source, MapData target, boolean active) {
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
        int screenY = scrollOffsetFor(pathYs[system]);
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
    private static int anchorX(byte anchor, MapData obj) {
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
    private static int anchorY(byte anchor, MapData obj) {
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
     * Scales x about the centre of the 176-wide reference to menuWidth. With menuWidth 240, 0 maps
     * to 120 - 120 = 0; 176 gives delta -88, scaled (-21120 + 88) / 176 = -119 after integer
     * division, and a result of 239.
     */
    private static int mapX(int value) {
        int delta;
        int scaled = ((delta = barWidth / 2 - value) * menuWidth + barWidth / 2) / barWidth;
        return menuWidth / 2 - scaled;
    }

    /**
     * Same centred scaling as mapX, from the 208-high reference to cursorY; the rounding term is
     * added before division truncates toward zero, so equal distances above and below the centre
     * can round differently.
     */
    private static int mapY(int value) {
        int delta;
        int scaled = ((delta = barBottom / 2 - value) * cursorY + barBottom / 2) / barBottom;
        return cursorY / 2 - scaled;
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
                gameFrame = scrollOffsetFor(shopCount) - shopCount;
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
                gameFrame = scrollOffsetFor(shopCount) - shopCount;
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
     * The box is zeroed before dispatch, so kinds other than 2 and 4 leave a zero box for this
     * system.
     */
    private static void applyBoundsType(int system, byte kind, int pos, boolean extend) {
        pathXs[system] = 0;
        pathYs[system] = 0;
        pathLengths[system] = 0;
        pathTimes[system] = 0;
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
        // 1 = 6. Group k then ends at (byte)(15 + k), capped at 20. From tick playerTeam onward a
        // single group covers the whole range.
        int step = (playerStatus - firstParticle) / playerTeam;
        int count = target >= playerTeam ? 1 : (playerStatus - firstParticle) / (playerIndex * playerTeam) + 1;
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
                boundaryValue = questCount + questState * (playerRank > 0 ? 1 : -1) * (playerGold - randomInt(playerLevel));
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
