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
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen
{
  public static boolean enabled;
  public static int tileSize;
  public byte kind;
  public int value;
  public byte state;
  public DialogScreen linked;
  public byte kind2;
  public boolean facingRight;
  public int currentAction;
  public short spriteId;
  public int energy;
  public int posX;
  public int posY;
  public int centerY;
  public int centerX;
  public int bottom;
  public int top;
  public int velX;
  public int velY;
  public int stateTimer;
  public int counter;
  public int range;
  public int hitTop;
  public int hitLeft;
  public int hitBottom;
  public int hitRight;
  /**
   * cellRow, cellCol, cellWidth and cellHeight are parallel per-area arrays sharing one index with
   * areaVisited and blocked. The map divides cellRow and cellCol by 11 but multiplies cellWidth
   * and cellHeight directly, so positions are stored in units eleven times finer than sizes.
   */
  public static int[] cellRow;
  public static int[] cellCol;
  public static byte[] cellWidth;
  public static byte[] cellHeight;
  public static short levelId;
  public static short[] tileData;
  public static byte[] tileFlags;
  private static int[] tempValues;
  public static boolean[] blocked;
  public static int scoreValue;
  public static int livesLeft;
  public static int stageIndex;
  public static boolean gameOver;
  public static long startTime;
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
  public static int gradientX;
  public static int barHeightA;
  public static int barHeightB;
  public static int barHeightC;
  public static DialogScreen player2;
  public static DialogScreen companion;
  public static DialogScreen[] enemies;
  public static DialogScreen[] actorPool;
  public static DialogScreen[] items;
  public static int objectCount;
  public static int[] objectIds;
  public static int subState;
  public static int animTick;
  public static int elapsed;
  public static int boundRight;
  public static boolean eventPending;
  public static boolean eventDone;
  public static DialogScreen excludeB;
  private static int spawnX;
  private static int spawnY;
  public static boolean showLevelText;
  private static boolean hudVisible;
  public static boolean altActive;
  private static int spawnTimer;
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
  private static boolean animating = false;
  private static boolean enemyPhase = false;
  private static boolean leftKeyEnabled = true;
  public static int worldTileX;
  public static int worldTileY;
  public static int cellSize;
  public static boolean cursorOn;
  public static int blinkPeriod;
  public static long nextBlink;
  /**
   * A value of 1 marks an area as visited; it is then shown on the map and its enemies and items
   * get markers.
   */
  public static byte[] areaVisited;
  /**
   * Bit n, where n is the area's readProperty(8, i) value, reveals an unvisited area on the map.
   */
  private static byte mapMask;
  public int actionIndex;
  public byte carryType;
  private static int fadeB;
  private static int fadeF;

  public static void paint(Graphics g)
  {
    // The frame is begun before the switch, so subState 2 still gets this setup even though it
    // draws nothing else.
    AnimationEngine.beginFrame(0);
    Debug.log(6, "subState==" + subState);

    switch (subState) {
    case 1:
      // area map
      AnimationEngine.fillScreen(0);
      // Anchor 20 equals the Graphics TOP|LEFT value, so the text hangs from worldTileX,
      // worldTileY.
      AnimationEngine.drawString(AnimationEngine.getString(112).concat(" ") + elapsed, worldTileX, worldTileY, 20);

      // The map starts seven cells down and is centred on a width of 22 cells. For example, with
      // cellSize 4 and centerX 120, mapLeft is 120 - 44 = 76.
      int mapTop = cellSize * 7;
      int mapLeft = AnimationEngine.centerX - 22 * cellSize / 2;

      // The first pass draws the outlines one pixel up and to the left of the fills. The fills
      // drawn in the second pass then cover all of each outline except its top and left edges.
      for (int i = 0; i < cellRow.length; i++)
      {
        int tileIdx = AnimationEngine.readProperty(8, i);
        // An area is skipped when its property is -1. Otherwise it is shown when its bit in
        // mapMask is set or it has been visited.
        if ((tileIdx != -1) && (((mapMask >> tileIdx & 1) == 1) || (areaVisited[i] == 1))) {
          // The value derived from cellRow is added to mapTop and the value from cellCol to
          // mapLeft, so px is the vertical offset and py the horizontal one.
          int px = cellRow[i] / 11 * cellSize;
          int py = cellCol[i] / 11 * cellSize;
          int tileW = cellWidth[i] * cellSize;
          int tileH = cellHeight[i] * cellSize;

          g.setColor(10393490);
          g.drawRect(mapLeft + py - 1, mapTop + px - 1, tileW, tileH);
        }
      }

      for (int i = 0; i < cellRow.length; i++)
      {
        int tileIdx = AnimationEngine.readProperty(8, i);
        if ((tileIdx != -1) && (((mapMask >> tileIdx & 1) == 1) || (areaVisited[i] == 1)))
        {
          // boxB is boundRight in tiles, checked against the area's span from cellRow to cellRow +
          // cellHeight * 11. For example, with cellRow 22, cellHeight 2 and boxB 33, the span is
          // 22..44. The upper (33 - 22) / 11 = 1 cell gets the first colour and the rest gets the
          // second.
          int boxB = boundRight / tileSize;
          int boxT = cellRow[i];
          int boxTB = cellRow[i] + cellHeight[i] * 11;

          int px = cellRow[i] / 11 * cellSize;
          int py = cellCol[i] / 11 * cellSize;
          int tileW = cellWidth[i] * cellSize;
          int tileH = cellHeight[i] * cellSize;

          // Areas revealed only through mapMask get one flat colour, whatever boundRight is.
          if (areaVisited[i] != 1) {
            g.setColor(2569544);

            g.fillRect(mapLeft + py, mapTop + px, tileW, tileH);
          }
          else if ((boxB < boxTB) && (boxB > boxT)) {
            int coloredHeight = (boxB - boxT) / 11 * cellSize;
            int remainingHeight = tileH - coloredHeight;

            g.setColor(5800622);
            g.fillRect(mapLeft + py, mapTop + px, tileW, coloredHeight);

            g.setColor(4085114);
            g.fillRect(mapLeft + py, mapTop + px + coloredHeight, tileW, remainingHeight);
          }
          else if (boxB > boxTB) {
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
        g.fillRect(mapLeft + px * cellSize + 3, mapTop + py * cellSize, 2, cellSize);
        g.fillRect(mapLeft + px * cellSize + 2, mapTop + py * cellSize + 2, 4, 2);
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
        g.drawRect(mapLeft + px * cellSize, mapTop + py * cellSize, cellSize, cellSize);
      }

      // Enemies are marked when active (kind2 not -1) and not in state 1, and only when their area
      // is visited or difficulty is 1.
      for (int i = 0; i < enemies.length; i++) {
        if ((enemies[i].kind2 != -1) && (enemies[i].state != 1)) {
          DialogScreen eo = enemies[i];
          if ((areaVisited[indexOf(eo)] == 1) || (AnimationEngine.difficulty == 1)) {
            int py = eo.bottom / (tileSize * 11);
            int px = eo.centerX / (tileSize * 11);

            g.setColor(65411);

            g.fillRect(mapLeft + px * cellSize + 3, mapTop + py * cellSize, 2, cellSize);

            g.fillRect(mapLeft + px * cellSize + 2, mapTop + py * cellSize + 2, 4, 2);
          }

        }

      }

      // Items of kind2 28 are marked only while getSecondsLeft() is positive, with the same
      // visibility rule as enemies.
      for (int i = 0; i < items.length; i++) {
        if ((items[i].kind2 != -1) && (items[i].kind2 == 28))
        {
          if ((getSecondsLeft() > 0) && 
            ((areaVisited[indexOf(items[i])] == 1) || (AnimationEngine.difficulty == 1))) {
            int py = items[i].bottom / (tileSize * 11);
            int px = items[i].centerX / (tileSize * 11);

            g.setColor(16777215);
            g.fillRect(mapLeft + px * cellSize + 1, mapTop + py * cellSize + 1, cellSize - 2, cellSize - 2);

            g.setColor(16711680);
            g.fillRect(mapLeft + px * cellSize + 3, mapTop + py * cellSize + 2, 2, 4);

            g.fillRect(mapLeft + px * cellSize + 2, mapTop + py * cellSize + 3, 4, 2);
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
        drawGradientBar(g, AnimationEngine.centerX + fadeB, posY + fadeF, 20, 2, 0, 0, false, false);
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
      if (altActive) {
        AnimationEngine.fillScreen(0);
      }

      // The default camera covers the full play strip: animPhase to barRight across, and barGap to
      // barTop down.
      short cameraX = AnimationEngine.animPhase; short cameraWidth = AnimationEngine.barRight; short cameraY = AnimationEngine.barGap; short cameraHeight = AnimationEngine.barTop;

      short displayY = AnimationEngine.barGap; boolean isCloned = false;

      int selectedSpriteIndex = indexOf(player2);
      // Spotlight mode applies when the player's area is not blocked and its cellCol times
      // tileSize equals animStep. The whole strip is cleared to black, then the camera shrinks to
      // a square around the player.
      if ((!blocked[selectedSpriteIndex]) && (cellCol[selectedSpriteIndex] * tileSize == AnimationEngine.animStep))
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
        // Only the bottom is clamped to barTop, and only displayY to barGap. cameraY stays
        // unclamped so the overlay at the end lines up with the square.
        cameraHeight = (short)Math.min(AnimationEngine.barTop, (short)(objectYCenter + spriteWidth));
        displayY = (short)Math.max(AnimationEngine.barGap, cameraY);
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
            if (getSecondsLeft() > 0) {
              int px = lookupLevelB(obj.posX);
              int py = lookupLevelC(obj.posY);

              AnimationEngine.drawAnimation(obj.spriteId, obj.energy, (short)px, (short)py, obj.facingRight, -1);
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

          AnimationEngine.drawAnimation(obj.spriteId, obj.energy, (short)px, (short)py, obj.facingRight, -1);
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

          AnimationEngine.drawAnimation(enemies[i].spriteId, enemies[i].energy, (short)px, (short)py, enemies[i].facingRight, enemies[i].carryType);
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

          AnimationEngine.drawAnimation(obj.spriteId, obj.energy, (short)px, (short)py, obj.facingRight, -1);
        }
        if (obj.actionIndex >= 0) {
          AnimationEngine.startAction(obj.actionIndex);
          if (AnimationEngine.isActionDone(obj.actionIndex)) {
            AnimationEngine.releaseAction(obj.actionIndex);
            obj.actionIndex = -1;
          }
        }

      }

      for (int i = 0; i < items.length; i++) {
        if ((items[i].kind2 == -1) || (items[i].kind2 == 28) || (isOffScreen(obj = items[i]))) continue;
        if (obj.spriteId == -1) continue;
        int px = lookupLevelB(obj.posX);
        int py = lookupLevelC(obj.posY);

        AnimationEngine.drawAnimation(obj.spriteId, obj.energy, (short)px, (short)py, obj.facingRight, -1);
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
        // On reaching two rows above the bottom (barTop / tileSize - 2), id 318 or 316 becomes 316
        // and any other becomes 325, which stops its movement.
        if (enemyPhase) {
          for (int i = 0; i < 2; i++) {
            x1 = unpackX(boxW[i]) * tileSize;
            y1 = unpackY(boxW[i]) * tileSize;

            spriteX = AnimationEngine.animPhase + x1 - AnimationEngine.baseDamage;
            spriteY = AnimationEngine.barGap + y1 - AnimationEngine.bonusDamage;

            AnimationEngine.drawAnimation(boxH[i], 0, (short)spriteX, (short)spriteY, false, -1);

            int row = y1 / tileSize;

            if ((boxH[i] != 325) && (boxH[i] != 316))
            {
              row++;
            }
            if (row == AnimationEngine.barTop / tileSize - 2) {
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

          spriteX = AnimationEngine.animPhase + x1;
          spriteY = AnimationEngine.barGap + y1;

          AnimationEngine.drawAnimation(boxY[i], Math.abs(y1 / tileSize), (short)spriteX, (short)spriteY, false, -1);

          int row = y1 + 2 * tileSize;

          // restart above the view once below the bottom edge
          if (row > AnimationEngine.barGap + AnimationEngine.barHeight2 + 8 * tileSize) {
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
          // subState 5 the bar instead sits at a fixed barGap + 8 with that flag forced true.
          int h = AnimationEngine.offsetForKey(AnimationEngine.currentMessage.charAt(0), 0);
          drawGradientBar(g, DialogScreen.gradientX, DialogScreen.barHeightC, DialogScreen.barHeightB - DialogScreen.barHeightA, 0, 1065306, 4130, h < 0, true);
        }
        else
        {
          drawGradientBar(g, DialogScreen.gradientX, AnimationEngine.barGap + 8, DialogScreen.barHeightB - DialogScreen.barHeightA, 0, 1065306, 4130, true, true);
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
      // altActive lasts for one frame: it clears the screen and is passed to drawClock only on the
      // frame after it is set.
      altActive = false;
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
      AnimationEngine.drawAnimation(excludeB.spriteId, excludeB.energy, (short)lookupLevelB(excludeB.posX), (short)lookupLevelC(excludeB.posY), excludeB.facingRight, -1);

      if (excludeB.actionIndex >= 0)
        AnimationEngine.startAction(excludeB.actionIndex);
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
    AnimationEngine.drawAnimation(spriteID, companion.energy, (short)lookupLevelB(companion.posX), (short)lookupLevelC(companion.posY), companion.facingRight, -1);

    if (companion.actionIndex >= 0)
      AnimationEngine.startAction(companion.actionIndex);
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
        int health1 = player2.climbTicks * 49 / 100;
        int health2 = player2.floatTicks * 49 / 100;
        int drain = Math.abs(health2 - health1);

        color1 = 65280;
        x = barX + health1;
        y = barY;

        if (health1 > health2) {
          x = barX + health1 - drain;
          color1 = 16776960;
        }

        color2 = 70430;

        // delay is turned into a percentage of 240 and then scaled to 33 pixels. A delay of 120
        // gives 50 percent, a width of 16.
        int timer = (int)(player2.delay * 100L / 240L);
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
      // The box is sized from glyph metrics to frame five glyphs and is aligned to menuWidth.
      g.drawRect(AnimationEngine.menuWidth - 6 - (6 + AnimationEngine.getGlyphPeak() * 5), DialogScreen.infoY, 7 + AnimationEngine.getGlyphPeak() * 5, 4 + AnimationEngine.getGlyphBase());

      drawClock(g, DialogScreen.panelX, DialogScreen.noticeY, altActive);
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
}
