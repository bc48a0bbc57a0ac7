/*
 * Saves and restores game progress in a record store, draws the paged message box, and keeps the
 * viewport's scroll offsets within the map. Game saves and the settings record are written and
 * read as fixed-order DataOutput/DataInput streams, so each loader must consume fields in exactly
 * the order its writer produced them. Record 1 holds flags, a per-slot table and score tables;
 * each save slot has its own record, whose id is kept in itemTypes. Level loading is split into
 * steps keyed by gaugeValue, and each call advances it by 5. All state is static and shared with
 * DialogScreen.
 */
package unnamed;
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimerTask;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Every field and method is static, so these values act as globals shared by the save, load,
 * drawing and scrolling code below.
 */
public final class AnimationEngine extends TimerTask {
    private static boolean isPaused = false;
    public static short cursorX;
    public static short cursorY;
    public static short screenWidth;
    public static short screenHeight2;
    public static short centerX;
    public static short barGap;
    public static short animPhase;
    public static short barTop;
    public static short barRight;
    public static short barWidth2;
    public static short barHeight2;
    public static String recordStoreName;
    public static short bannerHeight;
    public static int hudTop;
    public static int colorIndex;
    public static int arrowWidth;
    public static int arrowHeight;
    public static Graphics screenGraphics;
    public static boolean firstRun;
    public static boolean actorsReady;
    public static Random random;
    public static boolean cutsceneActive;
    public static boolean menuOpen;
    public static boolean inputPaused;
    public static short cellSize;
    public static boolean isScrollable;
    public static short gaugeValue;
    public static int bonusScore;
    public static int difficulty;
    public static int baseDamage;
    private static byte cursorState;
    private static DirectGraphics directGraphics;
    private static DirectGraphics directSheet;
    public static String currentMessage;
    public static short[] shortTable;
    public static short itemLimit;
    public static byte labelCount;
    public static int labelOffset;
    public static byte bonusTier;
    public static int frameIndex;
    public static int layoutValue;
    public static int[] intTable;
    public static int gridHeight;
    private static short[][] shortGrid;
    private static Object[] objectTable;
    /**
     * Record id of each save slot, indexed by currentItem - 1; -1 marks a slot with no record yet.
     */
    public static byte[] itemTypes;
    /**
     * Per-slot table kept in record 1 alongside itemTypes: whether the slot holds a save, its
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
    public static int entryTotal;
    public static byte currentItem;
    public static int auxValue;
    public static int auxOffset;
    public static int auxIndex;
    /**
     * Rotated by rotateOrderList so that the most recently activated id sits at index 0.
     */
    public static int[] orderList;
    public static int lastRemovedId;
    public static boolean fastMode;
    public static boolean inMenu;
    public static int cameraRef;
    public static int animStep;
    public static int effectLimit;
    public static int effectIndex;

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
            DialogScreen.companion.climbTicks = dataIn.readInt();
            // Kept until the end, because the parent is looked up among items, which are only
            // restored further down.
            int parentAnchor = dataIn.readInt();
            // The level is loaded for the zone holding the saved centerX/bottom before the
            // companion's top-left position is derived by subtracting animStep and cameraRef.
            DialogScreen.loadLevel(DialogScreen.getScale(),
                    DialogScreen.findZoneAt(DialogScreen.companion.centerX, DialogScreen.companion.bottom));
            DialogScreen.companion.posX = DialogScreen.companion.centerX - animStep;
            DialogScreen.companion.posY = DialogScreen.companion.bottom - cameraRef;
            DialogScreen.player2 = DialogScreen.companion;
            DialogScreen.findZoneAt(DialogScreen.companion.centerX, DialogScreen.companion.bottom);
            DialogScreen.excludeB.climbTicks = 100;
            // These four ints mirror bossLevel, getTimeLimit(), getSecondsLeft() and boundRight as
            // saved; both bounds take the saved boundRight.
            DialogScreen.bossLevel = dataIn.readInt() == 1;
            int timerA = dataIn.readInt();
            int timerB = dataIn.readInt();
            DialogScreen.boundLeft = DialogScreen.boundRight = dataIn.readInt();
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
                    DialogScreen.spawnSprite(actor);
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
            int mapIndex = DialogScreen.findMapIndex(DialogScreen.player2);
            for (int i = 0; i < DialogScreen.mapData[mapIndex].length; i++) {
                DialogScreen.loadActorFromBlock(DialogScreen.actorPool[i], DialogScreen.mapData[mapIndex][i]);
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
                        DialogScreen.loadActorFromBlock(actor2, blob);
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
            dataOut.writeInt(DialogScreen.companion.climbTicks);
            // -2 stands for no parent, which is the value loadSaveSlot tests for.
            dataOut.writeInt(DialogScreen.companion.parent != null ? DialogScreen.companion.parent.anchor : -2);
            dataOut.writeInt(DialogScreen.bossLevel ? 1 : 0);
            dataOut.writeInt(DialogScreen.getTimeLimit());
            dataOut.writeInt(DialogScreen.getSecondsLeft());
            dataOut.writeInt(DialogScreen.boundRight);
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
        itemTypes[currentItem - 1] = (byte) writeRecordStore(itemTypes[currentItem - 1], byteOut.toByteArray(), recordStoreName);
        try {
            dataOut.close();
            byteOut.close();
        } catch (Exception e) {}
        System.gc();
        // The slot table is updated only after the record write and is persisted at once through
        // saveSettings, so record 1 stays in step with the save.
        entryValid[currentItem - 1] = true;
        difficultyModes[currentItem - 1] = (byte) difficulty;
        entryScores[currentItem - 1] = DialogScreen.getSecondsLeft();
        entryCounts[currentItem - 1] = (byte) DialogScreen.elapsed;
        saveSettings();
    }

    // Settings and the slot table live in record 1.
    private static void saveSettings() {
        // Layout: two booleans, labelCount, the raw itemTypes bytes, then entryTotal entries of
        // boolean, byte, int, byte, then nine int pairs. loadSettings reads the same sequence.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeBoolean(firstRun);
            dataOut.writeBoolean(actorsReady);
            dataOut.writeByte(labelCount);
            dataOut.write(itemTypes);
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
            firstRun = true;
            actorsReady = true;
            labelCount = -1;
            for (int i = 0; i < entryTotal; i++) {
                itemTypes[i] = -1;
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
            firstRun = dataIn.readBoolean();
            actorsReady = dataIn.readBoolean();
            labelCount = dataIn.readByte();
            // This fills the whole array, so its length must equal the length written by
            // saveSettings.
            dataIn.read(itemTypes);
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
                itemTypes[i] = -1;
                entryValid[i] = false;
                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        difficultyTables[j][k][0] = 0;
                        difficultyTables[j][k][1] = 0;
                    }
                }
            }
            // Deleting the store also removes every slot record, which is why itemTypes is reset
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
                .append(" currentMessageLine: ").append(bonusTier).append(" yOffset: ").append(y).toString();
        DebugLog.debug(new StringBuffer().append("gMessage: ").append(message).append(" xOffset: ").append(x)
                .append(" lineCount: ").append(lineCount).append(" yOffset: ").append(y).append("TEXT_SPACING_Y=")
                .append(hudTop).toString());
        int drawn;
        // Text starts at line bonusTier within a window lineCount * hudTop high; a result of 0
        // resets bonusTier to 0 and clears DialogScreen.enabled.
        if ((drawn = drawText(message, 0, bonusTier, x, y, lineCount * hudTop, hudTop, flags, y)) == 0) {
            bonusTier = 0;
            DialogScreen.enabled = false;
            return;
        }
        // More lines follow: draw the "continue" arrow
        if (bonusTier + lineCount < labelOffset) {
            int arrowX = x + itemLimit - arrowWidth;
            int arrowY = y + lineCount * hudTop;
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
        if ((mode == 2 || mode == 4) && barHeight2 != 11 * cellSize) {
            computeBounds();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(animPhase, barGap, barWidth2, barHeight2);
            int half = screenHeight2 / 2;
            barHeight2 = (short) (11 * cellSize);
            barGap = (short) (half - barHeight2 / 2);
            barTop = (short) (barGap + barHeight2);
            resized = 1;
        }
        if ((mode == 3 || mode == 4) && barWidth2 != 11 * cellSize) {
            if (resized == 0) {
                computeBounds();
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(animPhase, barGap, barWidth2, barHeight2);
            int half = screenWidth / 2;
            barWidth2 = (short) (11 * cellSize);
            animPhase = (short) (half - barWidth2 / 2);
            barRight = (short) (animPhase + barWidth2);
            resized = 1;
        }
        // Any resize forces a full repopulate; modes 2 to 4 without a resize only update the
        // offsets.
        if (resized != 0) {
            mode = 1;
        }
        int cx = animPhase + barWidth2 / 2;
        int cy = barGap + barHeight2 / 2;
        // Offsets centre the view on (x, y) and are clamped to the map. With cellSize 16,
        // barWidth2 176 and cursorIndex2 40, effectIndex ranges from 0 to 464; x 100 with
        // animPhase 0 gives 100 - 88 = 12.
        effectIndex = x - cx;
        effectLimit = y - cy;
        if (effectIndex < 0) {
            effectIndex = 0;
        } else if (effectIndex > DialogScreen.cursorIndex2 * cellSize - barWidth2) {
            effectIndex = DialogScreen.cursorIndex2 * cellSize - barWidth2;
        }
        if (effectLimit < 0) {
            effectLimit = 0;
        } else if (effectLimit > DialogScreen.lastX * cellSize - barHeight2) {
            effectLimit = DialogScreen.lastX * cellSize - barHeight2;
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
     * cutsceneActive is set before loadActors runs, and exitRequested is set after it.
     */
    public static void triggerCutscene2(byte id) {
        new StringBuffer().append("triggerCutscene( ").append(id).append(" )").toString();
        cutsceneActive = true;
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
        // Runs only when actorsReady is set, or when property 11 of id is 163. Loading difficulty
        // 3 clears actorsReady, which leaves only the 163 case. The 163 case sets kind 22 actors
        // to state 1, saves the room and enters mode 41; every other case enters mode 40.
        frameIndex = readProperty(11, id);
        if (actorsReady || frameIndex == 163) {
            DialogScreen.pauseTimer();
            cutsceneActive = true;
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
        initBuffer(barWidth2 / cellSize, barHeight2 / cellSize);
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
                    DialogScreen.phase2 = 0;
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
                    if (!inMenu && !fastMode) {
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
                            actorsReady = false;
                            duration = 1800;
                            break;
                    }
                    DialogScreen.setTimeLimit(duration);
                    break;
                case 40:
                    if (inMenu) {
                        fastMode = false;
                        DialogScreen.loadMetadata(0);
                        DialogScreen.loadLevel(0,
                                DialogScreen.findZoneAt(DialogScreen.player2.centerX, DialogScreen.player2.bottom));
                    } else {
                        DialogScreen.loadMetadata(2);
                        // A saved slot is restored only in fast mode and only if the slot table
                        // marks it valid; the difficulty then comes from the slot table, replacing
                        // the value loadSaveSlot read.
                        if (fastMode && entryValid[currentItem - 1]) {
                            DialogScreen.clearSprites();
                            loadSaveSlot(itemTypes[currentItem - 1]);
                            difficulty = difficultyModes[currentItem - 1];
                            new StringBuffer().append("Loading game from saved data... Difficulty:")
                                    .append(difficulty).toString();
                        } else {
                            new StringBuffer().append("Loading game from level data... Difficulty:")
                                    .append(difficulty).toString();
                            DialogScreen.loadLevel(DialogScreen.getScale(),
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
        // World x becomes a screen x by removing the scroll offset and baseDamage, then adding the
        // view's left edge: animPhase 8, effectIndex 12 and baseDamage 0 map x 100 to 96.
        return result = animPhase + (x - (effectIndex + baseDamage));
    }
}
