/*
 * Holds both per-actor state (position, action, timers, energy) and a large set of static level
 * state, and drives a level's script and input flow through it. initLevel must run first: it sets
 * tileSize, the HUD layout and the counters, creates companion and excludeB and the fixed-size
 * enemies, items, actorPool and activeSlots pools, then frees every pool slot. spawnFromCode then
 * unpacks level codes into those slots, runScriptTrigger applies scripted events, and handleEvent
 * routes input according to subState. A slot is free when its kind2 is -1, and player2 is
 * reassigned by spawns and triggers as the actor that centerOn and the scroll target act on.
 */
package unnamed;

public final class DialogScreen {
    public static boolean enabled;
    public static int tileSize;
    public int anchor;
    public DialogScreen parent;
    public byte kind;
    public int timer;
    public byte state;
    public byte action;
    /**
     * Set to -1 to mark a pool slot free. resetSprites does this for every slot, and spawnFromCode
     * claims only item slots still at -1. Spawned actors carry the seven-bit kind from their code,
     * while companion and excludeB use 0 and 1.
     */
    public byte kind2;
    public boolean facingRight;
    public int currentAction;
    public short spriteId;
    public int energy;
    public int posX;
    public int posY;
    public int bounceTimer;
    public int centerX;
    public int bottom;
    public int offsetX;
    public int offsetY;
    public boolean dead;
    public int boundTop;
    public int anchorLeft;
    public int hitTop;
    public boolean hidden;
    public static int[] cellRow;
    public static byte[] cellHeight;
    public static byte activeSlot;
    public static short cursorIndex2;
    public static int[] frameIds;
    public static short[] spriteCodes;
    public static int[] lanes;
    public static int[] cells;
    public static byte[] mapCells;
    public static boolean[] blocked;
    public static int difficulty;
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
    public static int barWidth;
    public static int barHeightA;
    public static int barHeightB;
    public static int barHeightC;
    private static int maxFrames;
    private static int frameIndex;
    private static int drawLayer;
    private static boolean finishing;
    private static boolean hintShown;
    public static int[] levelFlags;
    public static int cycleLength;
    private static int minOffset;
    private static int maxOffset;
    /**
     * Reassigned by spawn kinds 0 and 41 and by triggers 16, 20 to 24, 27, 32 and 35, so any code
     * using it sees whichever actor was chosen last.
     */
    public static DialogScreen player2;
    public static DialogScreen companion;
    public static DialogScreen[] enemies;
    public static DialogScreen[] actorPool;
    public static DialogScreen[] items;
    public static boolean frozen;
    /**
     * Recreated with six false entries by every initLevel call. Each entry gates one actor kind in
     * spawnFromCode, so those kinds stay absent until their entry is set.
     */
    private static boolean[] cleared;
    public static int columnOffset;
    public static int gridCols;
    public static int anchorOffset;
    public static int gridGapB;
    public static int cursorIndex;
    public static int clearance;
    public static int actorBackIndex;
    public static int[] cellData;
    /**
     * Last event stored by handleEvent. It is written only when input is not locked and, in
     * subStates 3 to 5, only when no message is showing and nothing is blocking.
     */
    public static int phase;
    public static int subState;
    public static int elapsed;
    /**
     * Used by spawn kind 73 as a count of optional enemies still allowed. Each optional enemy
     * spawned decrements it, and none spawn while it is 0 or less.
     */
    public static int currentRoom;
    /**
     * Index of the next enemies slot that spawnFromCode fills. It only grows until initLevel sets
     * it back to zero.
     */
    public static int phase2;
    /**
     * Counts every kind-73 code seen, whether or not it spawned an enemy.
     */
    public static int activeCount;
    public static int boundLeft;
    public static int boundRight;
    public static int scrollX;
    public static int dirFlag;
    public static boolean inMenu;
    public static boolean altActive;
    public static boolean directional;
    public static DialogScreen excludeB;
    public static int nextSpawnTime;
    public static boolean levelExit;
    public static boolean levelComplete;
    public static DialogScreen[] activeSlots;
    private static boolean hudVisible;
    public static boolean needsRepaint;
    private static int delayFrames;
    private static int softKeyColor;
    private static int startY;
    public static boolean exitRequested;
    public static boolean inCutscene;
    private static boolean inputLocked;
    private static int phaseIndex;
    private static int phaseCount;
    private static int phaseStep;
    /**
     * Flipped between 1 and -1 each time handleEvent moves the dialog position.
     */
    private static int direction = 1;
    private static int fadeTimer;
    private static boolean blocking;
    private static boolean spawnBurst;
    /**
     * Trigger 29 fills these with four packed random positions and pattern values. boxW and boxH
     * are the two-entry counterparts that trigger 31 fills.
     */
    private static int[] boxX = new int[4];
    private static int[] boxY = new int[4];
    private static int[] boxW = new int[2];
    private static int[] boxH = new int[2];
    private static boolean animating = false;
    private static boolean enemyPhase = false;
    private static boolean allowSpawn = true;
    private static boolean[] doorsOpened = new boolean[4];
    public static int cameraX;
    public static int cameraY;
    public static int cameraW;
    public static int blinkPeriod;
    public static byte[] areaVisited;
    private static byte bufferValue;
    public int climbTicks;
    public int floatTicks;
    public long delay;
    public byte attackState;
    public int actionIndex;
    public long elapsed2;
    public boolean attacking;
    public boolean draining;
    public byte carryType;
    private static int dialogX;
    private static int dialogY;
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
                DialogScreen.phase = event;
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
                AnimationEngine.cutsceneActive = true;
                AnimationEngine.bonusTier += drawLayer;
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
            AnimationEngine.cutsceneActive = true;
            switch(event) {
            case -897646383:
                AnimationEngine.cutsceneActive = true;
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
                DialogScreen.phase = event;
            switch(event) {
            case -897646383:
                AnimationEngine.cutsceneActive = true;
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
                    AnimationEngine.cutsceneActive = true;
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
        AnimationEngine.cutsceneActive = true;
        needsRepaint = true;
        altActive = !altActive;
        player2 = altActive ? excludeB : companion;
    }

    /**
     * Sets enabled before loading the message. In subStates 3 to 5, handleEvent then stops
     * recording events, and events 8 and -897646383 move the dialog. The width passed is barWidth2
     * less 10.
     */
    public static void showMessage(int msgId, int type) {
        enabled = true;
        AnimationEngine.loadMessageString(
            msgId,
            AnimationEngine.barWidth2 - 10,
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
            boundLeft = 64 * 64;
            boundRight = 64 * 64;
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
            AnimationEngine.drawTiles(activeSlot, frameIds, false);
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
            showPrompt(softKeyColor, startY);
            return;

        case 13:
            subState = 6;
            return;

        case 30:
            delayFrames = 20;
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
            AnimationEngine.requestDefaultSound((byte) 1, AnimationEngine.firstRun);
            return;

        case 14:
            directional = true;
            return;

        case 17:
            hudVisible = true;
            needsRepaint = true;
            return;

        case 15:
            delayFrames = 7;
            blocking = true;
            spawnBurst = true;
            return;

        case 16:
            delayFrames = 14;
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
                    abs += 2;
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
        delayFrames = 0;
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
        currentRoom = 0;
        phase2 = 0;
        activeCount = 0;
        // 65 * 64 = 4160 for both bounds.
        boundLeft = 65 * 64;
        boundRight = 65 * 64;
        scrollX = 0;
        dirFlag = 0;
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
        panelX = AnimationEngine.menuWidth - 60;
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
        cameraX = AnimationEngine.clipX + 8;
        cameraY = AnimationEngine.clipY + 8;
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
        companion.climbTicks = 100;
        companion.floatTicks = 100;
        companion.delay = 240L;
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
        excludeB.climbTicks = 100;
        excludeB.floatTicks = 100;
        excludeB.delay = 240L;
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
                AnimationEngine.releaseActorSlot(sprites[idx].actionIndex);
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
            if(getSecondsLeft() <= 0) break;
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
                    items[i].facingRight = (byte) (code >> 29 & 1) == 1;
                    items[i].anchor = packPosition(items[i].posX, items[i].posY);
                    items[i].resetState();
                    initActor(items[i]);
                    items[i].spriteId = -1;
                    items[i].state = -1;
                    break;
                }

            break;

        case 41:
            player2 = spawnActor(code, x, y);
            break;

        case 73:
            // Spawns an optional enemy only while currentRoom is positive. It then needs either a
            // random pass or phase2 + currentRoom + activeCount + 1 above 29. The random pass
            // needs abs(nextInt() % 50) below difficulty * 100 / 29: difficulty 2 gives 6, so 6 of
            // the 50 values pass.
            if(currentRoom > 0 && (Math.abs(AnimationEngine.random.nextInt() % 50) < ((AnimationEngine.difficulty * 100) / 0x1d) || (phase2 + currentRoom + activeCount + 1) > 0x1d)) {
                enemies[phase2].kind2 = (byte) (code >> 0 & 0x7f);
                enemies[phase2].posX = code >> 13 & 0xff;
                enemies[phase2].posY = code >> 21 & 0xff;
                enemies[phase2].kind = (byte) (code >> 7 & 0x3f);
                enemies[phase2].facingRight = (byte) (code >> 29 & 1) == 1;
                enemies[phase2].resetState();
                initActor(enemies[phase2]);
                enemies[phase2].carryType = 0;
                currentRoom--;
                phase2++;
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
            enemies[phase2].kind2 = (byte) (code >> 0 & 0x7f);
            enemies[phase2].posX = code >> 13 & 0xff;
            enemies[phase2].posY = code >> 21 & 0xff;
            enemies[phase2].kind = (byte) (code >> 7 & 0x3f);
            enemies[phase2].facingRight = (byte) (code >> 29 & 1) == 1;
            enemies[phase2].resetState();
            initActor(enemies[phase2]);
            switch(enemies[phase2].kind2) {
            default:
                break;

            case 74:
                enemies[phase2].carryType = 4;
                break;

            case 75:
                enemies[phase2].carryType = 3;
                break;

            case 76:
                enemies[phase2].carryType = 5;
                break;

            case 77:
                enemies[phase2].carryType = 2;
                break;

            case 78:
                enemies[phase2].carryType = 1;
                break;
            }
            phase2++;
            break;

        case 0:
            companion.kind2 = (byte) (code >> 0 & 0x7f);
            companion.posX = code >> 13 & 0xff;
            companion.posY = code >> 21 & 0xff;
            companion.kind = (byte) (code >> 7 & 0x3f);
            companion.facingRight = (byte) (code >> 29 & 1) == 1;
            // A non-zero frameCounter replaces the position from the code with the one unpacked
            // from frameCounter.
            if(AnimationEngine.frameCounter != 0) {
                companion.posX = unpackX(AnimationEngine.frameCounter);
                companion.posY = unpackY(AnimationEngine.frameCounter);
            }
            companion.state = -1;
            companion.hidden = false;
            companion.climbTicks = 100;
            companion.floatTicks = 100;
            companion.currentAction = 0;
            companion.parent = null;
            companion.delay = 240L;
            companion.elapsed2 = 0L;
            companion.draining = false;
            companion.attackState = 0;
            player2 = companion;
            initActor(companion);
            findZoneAt(companion.posX, companion.posY);
            // Marks the companion's actor index as visited; that index must fall within the 72
            // entries.
            areaVisited[indexOfActor(companion)] = 1;
            break;

        case 1:
            excludeB.kind2 = (byte) (code >> 0 & 0x7f);
            excludeB.posX = code >> 13 & 0xff;
            excludeB.posY = code >> 21 & 0xff;
            excludeB.kind = (byte) (code >> 7 & 0x3f);
            excludeB.facingRight = (byte) (code >> 29 & 1) == 1;
            initActor(excludeB);
            excludeB.state = -1;
            excludeB.hidden = false;
            excludeB.climbTicks = 100;
            excludeB.floatTicks = 100;
            excludeB.currentAction = 0;
            excludeB.parent = null;
            excludeB.delay = 240L;
            excludeB.elapsed2 = 0L;
            excludeB.draining = false;
            excludeB.attackState = 0;
            indexOfActor(excludeB);
            break;
        }
    }
}
