/*
 * Keeps one level running: the per-frame update, the tile triggers that start cutscenes, doors and
 * water changes, and the on-screen countdown clock. Instances are actors such as players, enemies,
 * items and pool objects; nearly all level state is in static fields shared by every method here.
 * updateState branches on subState: 2 loads a new area, 3 and 5 wait out a cutscene, 6 and 7 swap
 * the two characters, and 0 runs the full update. That update moves the actors, steers the camera
 * and calls triggerTile on the player's tile, which may set subState to 3 and start a cutscene.
 * startTimer must set timeLeftMs and timeLimit before drawClock or the water logic can use them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Instances are actors; the class-wide fields hold the shared level, camera and timer state.
 */
public final class DialogScreen {
   public static boolean enabled;
   public static int tileSize;
   /**
    * Actor fields below are per instance; the static fields interleaved with them are shared by
    * the whole level.
    */
   public DialogScreen owner;
   public byte kind;
   public int timer;
   public byte state;
   public byte action;
   public DialogScreen parent;
   public byte kind2;
   public boolean facingRight;
   public short spriteId;
   public int energy;
   public int posX;
   public int posY;
   public int halfWidth;
   public int bounceTimer;
   public int centerX;
   public int bottom;
   public int offsetX;
   public int offsetY;
   public boolean dead;
   public int angle;
   public int boundTop;
   public int anchorLeft;
   public int anchorBottom;
   public int anchorRight;
   public byte anchorFlags;
   public int hitTop;
   public int hitLeft;
   public int hitBottom;
   public int hitRight;
   public boolean hidden;
   /**
    * Per-row and per-cell level tables read by the tile and sprite lookups.
    */
   public static int[] cellRow;
   public static byte[] mapCells;
   public static byte[] cellWidth;
   public static byte activeSlot;
   public static short cursorIndex2;
   private static byte currentStage;
   public static int[] frameIds;
   public static short[] deltaTable;
   public static boolean[] triggered;
   public static byte[] cellHeight;
   public static int[] areaCounts;
   public static boolean[] blocked;
   public static int flashX;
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
   /**
    * Actor the camera, area bounds and tile triggers follow; it is always either companion or
    * excludeB, or set to companion by respawnPlayer.
    */
   public static DialogScreen player2;
   public static DialogScreen companion;
   public static DialogScreen[] enemies;
   public static DialogScreen[] actorPool;
   public static DialogScreen[] items;
   public static boolean frozen;
   private static boolean[] cleared;
   public static int elapsed;
   public static int cameraX2;
   public static int phase2;
   public static int actorRow;
   public static int actorCol;
   /**
    * Reset to 0 before each area load and after each full frame update.
    */
   public static int phase;
   /**
    * Selects the branch updateState runs; triggers and cutscenes change it between frames.
    */
   public static int subState;
   public static int animTick;
   public static int collectedCount;
   public static int totalCount;
   public static int activeCount;
   public static int levelIndex;
   /**
    * Target value that boundRight moves toward, set in pixels by water triggers (getSpriteSize
    * times tileSize).
    */
   public static int boundLeft;
   /**
    * Current value, moved by scrollX per frame toward boundLeft, or computed from the remaining
    * time when dirFlag is -1.
    */
   public static int boundRight;
   /**
    * Per-frame step subtracted from boundRight, clamped to plus or minus tileSize and never 0 once
    * computed.
    */
   public static int scrollX;
   /**
    * Positive means move over that many seconds, 0 means snap at once, -1 means follow the
    * countdown.
    */
   public static int dirFlag;
   public static boolean inMenu;
   public static boolean altActive;
   public static boolean directional;
   public static boolean conorFaceRight;
   public static DialogScreen excludeB;
   public static boolean bossLevel;
   public static boolean levelComplete;
   public static boolean conorActive;
   /**
    * While above zero, the frame update gives the two damage values random values and counts down
    * by one per frame.
    */
   private static int delayFrames;
   private static int startX;
   private static int startY;
   private static int cameraFocusX;
   private static int cameraFocusY;
   private static boolean bossSpawned = false;
   private static boolean overlayVisible = false;
   public static boolean exitRequested;
   public static boolean inCutscene;
   private static boolean inputLocked;
   /**
    * Pause counter for the scripted camera path: -1 means moving, 5 down to 0 means waiting at a
    * -3 marker.
    */
   private static int phaseIndex;
   /**
    * Index of the camera path row in linkTable.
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
   public static byte[] areaVisited;
   /**
    * Reset to -1 in all 29 slots on every area load.
    */
   private static byte[] bufferBytes = new byte[29];
   /**
    * Stamina-like meter kept between 0 and 240 by drainStamina; resetState fills it to 240.
    */
   public long delay;
   public byte attackState;
   public int actionIndex;
   public long elapsed2;
   public boolean attacking;
   public boolean draining;
   public boolean dying;
   public boolean hidden2;
   public boolean alive;
   public boolean active;
   public boolean crouched;
   public boolean hasSupport;
   public DialogScreen carried;
   public byte carryType;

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
      final int glyphPeak = AnimationEngine.getGlyphPeak();
      final int glyphBase = AnimationEngine.getGlyphBase();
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
      this.crouched = false;
      this.hidden = false;
      this.delay = 240L;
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
      this.elapsed2 = 0L;
      this.halfWidth = -1;
      this.bounceTimer = -1;
   }

   private static int lookupLevelB(final int n) {
      return AnimationEngine.toScreenX(n);
   }

   private static int lookupLevelC(final int n) {
      return AnimationEngine.scrollOffsetFor(n);
   }

   /**
    * Puts a player back into a standing state with no carried object and no offset, then lets
    * AnimationEngine apply it at once.
    */
   private static void resetPlayer(final DialogScreen dialogScreen) {
      dialogScreen.state = 0;
      dialogScreen.action = 38;
      dialogScreen.attacking = false;
      dialogScreen.hasSupport = true;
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
      final int getCellRowIndex = getCellRowIndex(DialogScreen.player2);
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
         // Local coordinates are world coordinates minus the area origin (animStep, cameraRef), as
         // in the rest of the update.
         DialogScreen.player2.posX = DialogScreen.player2.centerX - AnimationEngine.animStep;
         DialogScreen.player2.posY = DialogScreen.player2.bottom - AnimationEngine.cameraRef;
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
               DialogScreen.excludeB.facingRight = DialogScreen.conorFaceRight;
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
            // height, half of barWidth2 ahead in companion's facing direction, with action 29.
            if (DialogScreen.excludeB.state == 26) {
               new StringBuffer().append("^^^^SUBSTATE_CONOR_IN first pass ").append(DialogScreen.excludeB).append(" ").append(DialogScreen.companion).toString();
               DialogScreen.companion.action = 38;
               AnimationEngine.updateActorState(DialogScreen.companion);
               resetPlayer(DialogScreen.excludeB);
               DialogScreen.excludeB.state = 26;
               DialogScreen.excludeB.facingRight = DialogScreen.companion.facingRight;
               DialogScreen.excludeB.bottom = DialogScreen.companion.bottom;
               DialogScreen.excludeB.posY = DialogScreen.companion.posY;
               DialogScreen.excludeB.hidden = true;
               if (DialogScreen.excludeB.facingRight) {
                  DialogScreen.excludeB.posX = DialogScreen.companion.posX + AnimationEngine.barWidth2 / 2;
               }
               else {
                  DialogScreen.excludeB.posX = DialogScreen.companion.posX - AnimationEngine.barWidth2 / 2;
               }
               // centerX is rebuilt from the local x so world and local positions agree.
               DialogScreen.excludeB.centerX = DialogScreen.excludeB.posX + AnimationEngine.animStep;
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
            new StringBuffer().append("loading new area: primaryPlayer.x=").append(DialogScreen.player2.posX).append(", level file = ").append(getScale()).toString();
            // The zone is found from the player's world position, then the local position is
            // rebuilt from the new area's origin.
            loadLevel(getScale(), findZoneAt(AnimationEngine.animStep + DialogScreen.player2.posX, AnimationEngine.cameraRef + DialogScreen.player2.posY));
            DialogScreen.player2.posX = Math.abs(DialogScreen.player2.centerX - AnimationEngine.animStep);
            DialogScreen.player2.posY = Math.abs(DialogScreen.player2.bottom - AnimationEngine.cameraRef);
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
            AnimationEngine.drawTiles(DialogScreen.activeSlot, DialogScreen.frameIds, false);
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
      // boundRight moves only while it is at least one step away from boundLeft, so it cannot
      // overshoot the target.
      if (AnimationEngine.firstRun2 && Math.abs(DialogScreen.boundRight - DialogScreen.boundLeft) >= Math.abs(DialogScreen.scrollX)) {
         switch (DialogScreen.dirFlag) {
            case -1: {
               DialogScreen.delayFrames = 1;
               // Level tied to remaining time: timeLeftMs 30000, timeLimit 60, tileSize 16 gives
               // 30000*2816/60000 = 1408, with boundLeft one tile lower.
               DialogScreen.boundRight = (int)(DialogScreen.timeLeftMs * (176 * DialogScreen.tileSize) / (DialogScreen.timeLimit * 1000));
               DialogScreen.boundLeft = DialogScreen.boundRight - DialogScreen.tileSize;
               break;
            }
            case 0: {
               DialogScreen.boundRight = DialogScreen.boundLeft;
               break;
            }
            default: {
               DialogScreen.delayFrames = 1;
               // Subtracting the step moves boundRight toward boundLeft, since triggerTile gave
               // scrollX the sign of boundRight minus boundLeft.
               DialogScreen.boundRight -= DialogScreen.scrollX;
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
         if (DialogScreen.delayFrames > 0) {
            --DialogScreen.delayFrames;
            // Random.nextInt can be negative and Java's % keeps the sign, so each value is -1, 0
            // or 1 while delayFrames lasts.
            AnimationEngine.baseDamage = AnimationEngine.random.nextInt() % 2;
            AnimationEngine.bonusDamage = AnimationEngine.random.nextInt() % 2;
         }
         else {
            AnimationEngine.baseDamage = 0;
            AnimationEngine.bonusDamage = 0;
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
         // Leaving the area's world bounds (animStep to areaRight, cameraRef to hitCount) runs the
         // area load right away; returning skips updating the old area's actors.
         if (!DialogScreen.exitRequested && (DialogScreen.player2.centerX < AnimationEngine.animStep || DialogScreen.player2.centerX > AnimationEngine.areaRight || DialogScreen.player2.bottom < AnimationEngine.cameraRef || DialogScreen.player2.bottom > AnimationEngine.hitCount)) {
            DialogScreen.subState = 2;
            DialogScreen.phase= 0;
            updateState();
            return;
         }
         // When the two characters touch, a directional hand-off starts sub-state 7; outside boss
         // levels, in normal play, startLevel is called instead.
         if (!isOffScreen(DialogScreen.excludeB) && objectsOverlap(DialogScreen.companion, DialogScreen.excludeB)) {
            if (DialogScreen.altActive && DialogScreen.directional) {
               DialogScreen.subState = 7;
            }
            else if (!DialogScreen.bossLevel && DialogScreen.subState == 0) {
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
               DialogScreen.cameraFocusX = unpackX(DialogScreen.linkTable[DialogScreen.phaseCount][DialogScreen.phaseStep]) * DialogScreen.tileSize + DialogScreen.tileSize / 2;
               DialogScreen.cameraFocusY = unpackY(DialogScreen.linkTable[DialogScreen.phaseCount][DialogScreen.phaseStep]) * DialogScreen.tileSize;
               ++DialogScreen.phaseStep;
            }
            int n;
            if ((n = DialogScreen.linkTable[DialogScreen.phaseCount][DialogScreen.phaseStep]) == -3) {
               // At a -3 marker: from -1 the counter is set to 5, then it counts down one per
               // frame; at 0 the marker is skipped and moving resumes the same frame, so a pause
               // lasts about six frames.
               if (DialogScreen.phaseIndex == 0) {
                  ++DialogScreen.phaseStep;
                  n = DialogScreen.linkTable[DialogScreen.phaseCount][DialogScreen.phaseStep];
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
                  if (DialogScreen.linkTable[DialogScreen.phaseCount][DialogScreen.phaseStep] == -2) {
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
         DialogScreen.phase = 0;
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
            if (DialogScreen.items[l].kind2 != -1 && (DialogScreen.items[l].kind != 22 || getSecondsLeft() > 0) && !isOffScreen(dialogScreen3 = DialogScreen.items[l])) {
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
                  dialogScreen4.bottom = AnimationEngine.cameraRef + dialogScreen4.posY;
                  dialogScreen4.centerX = AnimationEngine.animStep + dialogScreen4.posX;
               }
            }
         }
         DialogScreen.player2.bottom = AnimationEngine.cameraRef + DialogScreen.player2.posY;
         DialogScreen.player2.centerX = AnimationEngine.animStep + DialogScreen.player2.posX;
         // Tile indices are world bottom and centre divided by tileSize, row first, then column.
         triggerTile(DialogScreen.player2.bottom / DialogScreen.tileSize, DialogScreen.player2.centerX / DialogScreen.tileSize);
         updateTimer();
         // elapsed2 is cleared once animTick has passed it.
         if (DialogScreen.player2.elapsed2 < DialogScreen.animTick) {
            DialogScreen.player2.elapsed2 = 0L;
         }
         // The stamina meter changes only while enabled is false.
         if (!DialogScreen.enabled) {
            drainStamina(DialogScreen.player2);
         }
         refreshPlayer(DialogScreen.player2);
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
            DialogScreen.boundLeft = getSpriteSize(indexOfSprite) * DialogScreen.tileSize;
            DialogScreen.dirFlag = getObjectSubtype(indexOfSprite);
            if (DialogScreen.dirFlag > 0) {
               // The gap is split over dirFlag seconds of frames: gap 320, dirFlag 2, elapsedMs 50
               // gives 20 frames per second and a step of 320/40 = 8.
               DialogScreen.scrollX = (DialogScreen.boundRight - DialogScreen.boundLeft) / (DialogScreen.dirFlag * (1000 / AnimationEngine.elapsedMs));
               if (DialogScreen.scrollX < -DialogScreen.tileSize) {
                  DialogScreen.scrollX = -DialogScreen.tileSize;
               }
               if (DialogScreen.scrollX > DialogScreen.tileSize) {
                  DialogScreen.scrollX = DialogScreen.tileSize;
               }
               // A zero step is raised to 1 so the level still changes.
               if (DialogScreen.scrollX == 0) {
                  DialogScreen.scrollX = 1;
               }
               AnimationEngine.enqueueSound((byte)16, AnimationEngine.firstRun);
               break;
            }
            // Subtype 0 snaps the level at once; a negative subtype leaves scrollX as it was, and
            // updateState then follows the countdown.
            if (DialogScreen.dirFlag == 0) {
               new StringBuffer().append("Hit snap Water Trigger, setting : desiredWaterLevel=").append(DialogScreen.boundLeft).append(", floodTimer=").append(DialogScreen.dirFlag).toString();
               DialogScreen.boundRight = DialogScreen.boundLeft;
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
                     AnimationEngine.enqueueSound((byte)1, AnimationEngine.firstRun);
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
               else if (DialogScreen.collectedCount == DialogScreen.totalCount) {
                  b2 = 3;
               }
               else if (DialogScreen.collectedCount * 100 / DialogScreen.totalCount > 40 && DialogScreen.cleared[4]) {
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
   private static void drainStamina(final DialogScreen dialogScreen) {
      if (dialogScreen.draining) {
         final DialogScreen dialogScreen2 = dialogScreen;
         --dialogScreen2.delay;
         if (dialogScreen.delay < 0L) {
            dialogScreen.delay = 0L;
            return;
         }
      }
      else {
         dialogScreen.delay += 10L;
         if (dialogScreen.delay > 240L) {
            dialogScreen.delay = 240L;
         }
      }
   }
}
