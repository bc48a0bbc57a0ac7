/*
 * Renders a scrolling tile playfield, data-driven overlay widgets and line-streak particles, all
 * through static state shared with DialogScreen. The tile map is cached in an off-screen image
 * that is used as a wrap-around ring buffer. scrollBuffer moves the ring origin and redraws only
 * the column or row that comes into view, falling back to repopulateBuffer when a move is larger
 * than one cell, and drawTiledImage copies the four wrapped quadrants to the screen. Overlay
 * widgets come from a byte stream: dispatchCommand picks a drawer by code, and each drawer
 * consumes its own parameters from sectionTypes starting at dataPos. Particles live in parallel
 * fixed-point arrays that allocateParticles must create before the update, respawn and draw steps
 * run.
 */
package unnamed;
import java.util.Random;
import java.util.TimerTask;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so every caller shares one engine; the drawing helpers read
 * screenGraphics and the layout fields directly instead of taking parameters.
 */
public final class AnimationEngine extends TimerTask {

	public static short cursorX;
	public static short cursorY;
	public static short screenWidth;
	public static short screenHeight2;
	public static short centerX;
	public static short centerY;
	public static short barGap;
	public static short animPhase;
	public static short barTop;
	public static short barRight;
	public static short barWidth2;
	public static short barHeight2;
	public static short bannerHeight;
	public static int blockCount;
	public static int colorIndex;
	public static Graphics screenGraphics;
	/**
	 * Set to bufferGraphics only around drawTileCell calls in repopulateBuffer and scrollBuffer,
	 * and reset to null right after, so tile draws reach the ring buffer only during those passes.
	 */
	public static Graphics backBuffer;
	public static Random random;
	public static Image backgroundImage;
	public static Graphics bufferGraphics;
	public static long frameTimestamp;
	public static boolean holdEnabled;
	public static short cellSize;
	public static int currentMode;
	public static int baseDamage;
	public static int bonusDamage;
	public static final String[] resourceNames = { "/m", "/lmd", "/l01" };
	private static Image[] loadedImages;
	public static int frameIndex;
	public static int[] colorTable;
	/**
	 * Parameter stream for overlay widgets; dataPos is its read cursor. Each drawer advances
	 * dataPos by a fixed count (4, 5 or 7 bytes), so a layout mismatch shifts every later read.
	 */
	public static byte[] sectionTypes;
	public static int dataPos;
	public static String headerText;
	public static String[] menuLabels;
	/**
	 * Once true, drawMenuPanel reuses headerText and menuLabels; it must be reset to false for the
	 * labels to be rebuilt.
	 */
	public static boolean menuBuilt;
	private static Object[] objectCache;
	public static boolean[] entryValid;
	public static byte[] difficultyModes;
	public static int[] entryScores;
	public static byte[] entryCounts;
	public static int[][][] difficultyTables;
	public static int entryTotal;
	public static int pendingY;
	/**
	 * While non-zero, drawStackedBars keeps the previous pendingY and ignores its command's
	 * vertical position.
	 */
	public static int pendingYHold;
	public static int cameraRef;
	public static int hitCount;
	public static int bufferRows;
	public static int bufferCols;
	/**
	 * effectX/effectY hold the world pixel position shown at the buffer's visible origin;
	 * effectWidth/effectHeight hold where that origin sits inside the ring buffer image, in
	 * pixels.
	 */
	public static int effectX;
	public static int effectY;
	public static int effectWidth;
	public static int effectHeight;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int effectLimit;
	public static boolean effectActive;
	public static short effectPower;
	public static long effectStart;
	/**
	 * Advanced by animateStrips while DialogScreen.stripsEmpty is set, cycling through 1 and 2.
	 */
	public static byte effectKind;
	public static int gameSpeed;
	public static int gameFrame;
	/**
	 * Parallel particle arrays indexed by slot. Positions and velocities are in fixed point (times
	 * fixedPointScale), deltas are the streak length in whole pixels, and a negative life stops a
	 * slot from being drawn.
	 */
	public static int[] particlePosX;
	public static int[] particlePosY;
	public static int[] particleVelX;
	public static int[] particleVelY;
	public static int[] particleColor;
	public static byte[] particleLife;
	public static byte[] particleDeltaX;
	public static byte[] particleDeltaY;
	public static int[] pathXs;
	public static int[] pathYs;
	public static int[] pathLengths;
	public static int[] pathTimes;
	public static boolean horizontalMode;
	public static byte playerRank;
	public static byte playerMood;
	public static short firstParticle;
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
	 * Eight-direction sign tables indexed by the value taken from bossData, so those values must
	 * lie in 0..7.
	 */
	public static byte[] dirXSign;
	public static byte[] dirYSign;
	public static boolean[] bounceFlags;
	public static int fixedPointScale;
	public static int barBottom;
	public static int barHeight;

	/**
	 * Example: barGap 20, position 100, effectLimit 90 and bonusDamage 0 give 20 + (100 - 90) =
	 * 30.
	 */
	public static int scrollOffsetFor(int position) {
		return barGap + (position - (effectLimit + bonusDamage));
	}

	/**
	 * The buffer is one cell wider and two cells taller than requested, so a partly scrolled view
	 * still has a spare column and row. The image is created only once; later calls just reset the
	 * effect timers. Example: cols 10, rows 8 and cellSize 16 give 176x160 pixels, so 11 columns
	 * and 10 rows.
	 */
	private static void initBuffer(int cols, int rows) {
		effectActive = false;
		effectPower = 500;
		effectStart = 0;
		effectKind = 0;

		if (backgroundImage == null) {
			bufferRows = bufferCols = 0;

			bufferWidth = (cols + 1) * cellSize;
			bufferHeight = (rows + 2) * cellSize;

			bufferRows = bufferHeight/cellSize;
			bufferCols = bufferWidth/cellSize;

			backgroundImage = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = backgroundImage.getGraphics();
		}
	}

	/**
	 * The position is stored first because drawTiles and setScrollTarget run after it and may read
	 * effectX/effectY.
	 */
	public static void setWorldPosition(int worldX, int worldY) {
		effectX = worldX;
		effectY = worldY;
		drawTiles(DialogScreen.activeSlot, DialogScreen.frameIds, false);
		setScrollTarget(effectX, effectY, 1);
	}

	/**
	 * Redraws every buffer cell from the tile map, starting at the cell that holds the new
	 * position, and resets the ring origin to the sub-cell remainder. Example: cellSize 16 and
	 * newX 37 give start column 2 and effectWidth 5.
	 */
	private static void repopulateBuffer(int newY, int newX) {
		int cellX = newX / cellSize;
		int cellY = newY / cellSize;

		for (int y = 0; y < bufferRows; y++) {
			for (int x = 0; x < bufferCols; x++) {
				int tileX = x + cellX;
				int tileY = y + cellY;
				int tile = DialogScreen.getTile(tileY, tileX);
				backBuffer = bufferGraphics;
				drawTileCell(DialogScreen.activeSlot, tile, x * cellSize, y * cellSize);
				backBuffer = null;
			}
		}

		effectWidth = newX % cellSize;
		effectHeight = newY % cellSize;

		effectX = newX;
		effectY = newY;
	}

	/**
	 * The buffer wraps at (effectWidth, effectHeight), so it is drawn in four pieces. Each piece
	 * first sets the requested clip, then narrows it to one quadrant and draws the whole image
	 * offset so the right buffer part lands there. Example: bufferWidth 176, effectWidth 40 and
	 * cellSize 16 give rightW 136 and leftW 24, which is 160 visible pixels, one cell less than
	 * the buffer.
	 */
	public static void drawTiledImage(int x1, int x2, int y1, int y2) {
		int rightW = bufferWidth - effectWidth;
		int bottomH = bufferHeight - effectHeight;
		int leftW = effectWidth - cellSize;
		int topH = effectHeight - cellSize;

		int clipW = x2 - x1;
		int clipH = y2 - y1;

		// Shortens the clip so the tiles stop 2 pixels above the bar that ends at barBottom.
		if (y1+clipH + barHeight > barBottom) {
			clipH = barBottom - y1 - barHeight - 2;
		}

		screenGraphics.setClip(x1, y1, clipW, clipH);
		screenGraphics.clipRect(animPhase - baseDamage, barGap - bonusDamage, rightW, bottomH);
		screenGraphics.drawImage(backgroundImage, animPhase - effectWidth - baseDamage, barGap - effectHeight - bonusDamage, Graphics.LEFT|Graphics.TOP);

		screenGraphics.setClip(x1, y1, clipW, clipH);
		screenGraphics.clipRect(animPhase + rightW - baseDamage, barGap - bonusDamage, leftW, bottomH);
		screenGraphics.drawImage(backgroundImage, animPhase + rightW - baseDamage, barGap - effectHeight - bonusDamage, Graphics.LEFT|Graphics.TOP);

		screenGraphics.setClip(x1, y1, clipW, clipH);
		screenGraphics.clipRect(animPhase - baseDamage, barGap + bottomH - bonusDamage, rightW, topH);
		screenGraphics.drawImage(backgroundImage, animPhase - effectWidth - baseDamage, barGap + bottomH - bonusDamage, Graphics.LEFT|Graphics.TOP);

		screenGraphics.setClip(x1, y1, clipW, clipH);
		screenGraphics.clipRect(animPhase + rightW - baseDamage, barGap + bottomH - bonusDamage, leftW, topH);
		screenGraphics.drawImage(backgroundImage, animPhase + rightW - baseDamage, barGap + bottomH - bonusDamage, Graphics.LEFT|Graphics.TOP);

		// Restores the clip to the play area for the drawing that follows.
		screenGraphics.setClip(animPhase, barGap, barWidth2, barHeight2);
	}

	/**
	 * Moves the ring origin to a new world position and redraws only the cells that come into
	 * view. A move of more than one cell on either axis repaints everything instead.
	 */
	private static void scrollBuffer(int newY, int newX) {
		if (newY == effectY && newX == effectX) {
			return;
		}

		if (effectX != newX) {
			if (java.lang.Math.abs(newX - effectX) > cellSize) {
				// the message is built but not output
				StringBuffer sb = new StringBuffer();
				sb.append("Horizontal scroll overflow. Repopulating buffer! world_X: ");
				sb.append(effectX);
				sb.append(", scroll_left");
				sb.append(newX);
				repopulateBuffer(newY, newX);
				return;
			}
		}
		if (effectY != newY) {
			if (java.lang.Math.abs(newY - effectY) > cellSize) {
				repopulateBuffer(newY, newX);
				return;
			}
		}

		// Adding the buffer size before the modulo keeps the offset non-negative when the move is
		// negative.
		effectWidth += (newX - effectX) + bufferWidth;
		effectWidth %= bufferWidth;
		effectHeight += (newY - effectY) + bufferHeight;
		effectHeight %= bufferHeight;

		// Number of cell boundaries crossed on each axis; after the overflow checks above, each is
		// -1, 0 or 1.
		int diffX = (newX / cellSize) - (effectX / cellSize);
		int diffY = (newY / cellSize) - (effectY / cellSize);

		effectX = newX;
		effectY = newY;

		int leftCol, rightCol, horizCellX = -1, horizCellY = -1;
		int vertRow, topRow;

		leftCol = (effectWidth / cellSize);
		// The column just before the origin in wrap order holds the rightmost visible tiles.
		// Example: with 11 columns, origin 0 gives rightCol 10. vertRow is found the same way for
		// the bottom row.
		rightCol = ((-1 + leftCol) + bufferCols) % bufferCols;
		topRow = (effectHeight / cellSize);
		vertRow = ((-1 + topRow) + bufferRows) % bufferRows;

		// (diffY + 1) * 4 + diffX selects which buffer column and row must be redrawn
		switch (((diffY + 1) * 4) + (diffX)) {
		case 3:
			horizCellX = leftCol;
			break;
		case 7:
			horizCellX = leftCol;
			horizCellY = vertRow;
			break;
		case 5:
			horizCellX = rightCol;
			break;
		case 1:
			horizCellX = rightCol;
			horizCellY = topRow;
			break;
		case -1:
			horizCellX = leftCol;
			horizCellY = topRow;
			break;
		case 9:
			horizCellX = rightCol;
			horizCellY = vertRow;
			break;
		case 8:
			horizCellX = -2;
			horizCellY = vertRow;
			break;
		case 0:
			horizCellX = -2;
			horizCellY = topRow;
			break;
		}

		backBuffer = bufferGraphics;

		if (horizCellX >= 0) {
			int tileX = 0;
			// Converts the buffer column into its distance from the origin, wrapping around, to
			// find the matching map column.
			if (leftCol <= horizCellX) {
				tileX = (horizCellX - leftCol);
			} else {
				tileX = (horizCellX + bufferCols - leftCol);
			}

			for (int y = 0; y < bufferRows; y++) {
				// Map rows at or past DialogScreen.lastX are skipped, so their cells keep their
				// old contents.
				if ((effectY / cellSize) + y < DialogScreen.lastX) {
					int tile = DialogScreen.getTile((effectY / cellSize) + y, (effectX / cellSize) + tileX);
					drawTileCell(DialogScreen.activeSlot, tile, horizCellX * cellSize, ((y + topRow) % bufferRows) * cellSize);
				}
			}
		}

		// On diagonal moves the shared corner cell is drawn by both loops.
		if (horizCellY >= 0) {
			int tileY = 0;
			if (topRow <= horizCellY) {
				tileY = ((effectY / cellSize) + (horizCellY - topRow));
			} else {
				tileY = ((effectY / cellSize) + (horizCellY + bufferRows - topRow));
			}

			for (int x = 0; x < bufferCols; x++) {
				if ((int) tileY < DialogScreen.lastX) {
					int tile = DialogScreen.getTile((int) tileY, (effectX / cellSize) + x);
					drawTileCell(DialogScreen.activeSlot, tile, ((x + leftCol) % bufferCols) * cellSize, horizCellY * cellSize);
				}
			}
		}

		backBuffer = null;
	}

	/**
	 * Draws the floor strips. The top row is made of three 2-pixel-tall variants chosen in turn
	 * from a random start, and the rows below are filled cell by cell down to screenHeight2.
	 */
	public static void animateStrips() {
		boolean repositionFloor = false;
		int stripOffset = Math.abs(random.nextInt() % 3);
		int scroll = scrollOffsetFor(DialogScreen.boundRight - cameraRef);
		int stripKind = cellSize;

		// effectKind runs 1, 2, 1, 2 and so on; each time it wraps from 2, stripKind is 0 for that
		// call instead of cellSize.
		if (DialogScreen.stripsEmpty) {
			if (effectKind == 2) {
				stripKind = effectKind = 0;
			}
			effectKind++;
		}

		// The strips are held at one cell above the top edge; when held here, or when boundRight
		// is not past boundLeft, they bob by one pixel.
		if (scroll < -cellSize) {
			scroll = -cellSize;
			repositionFloor = true;
		}

		if (repositionFloor || DialogScreen.boundRight <= DialogScreen.boundLeft) {
			// effectActive flips every effectPower milliseconds (500 after initBuffer), so the
			// added pixel appears and disappears in turn.
			if (effectStart <= System.currentTimeMillis()) {
				effectStart = System.currentTimeMillis() + effectPower;
				effectActive = !effectActive;
			}

			if (effectActive) {
				scroll++;
			}
		}

		for (int x = 0; x < screenWidth; x += (cellSize * 2)) {
			drawFlippedImage(16, (stripOffset * (cellSize * 2)),
					stripKind, (cellSize * 2) , 2,
					0, 0, x, scroll, false, false);
			if (++stripOffset > 2) {
				stripOffset = 0;
			}
		}

		for (int y = scroll; y < screenHeight2; y += cellSize) {
			if (y < (screenHeight2 + cellSize)) {
				drawFlippedImage(16, (cellSize * 6),
						stripKind, (screenWidth), cellSize,
						0, 0, 0, y, false, false);
			}
		}
	}

	/**
	 * f1 and f2 are horizontal and vertical positions in percent of the screen. Codes other than 6
	 * to 10 do nothing and consume no bytes.
	 */
	private static void dispatchCommand(int code, int f1, int f2) {
		switch (code) {
		case 8:
			drawIconRow(f1, f2);
			break;
		case 6:
			drawStatsPanel(f2);
			break;
		case 7:
			drawMenuPanel(f1, f2);
			break;
		case 10:
			drawGradientBar(f1, f2);
			break;
		case 9:
			drawStackedBars(f1, f2);
			break;
		}
	}

	/**
	 * Reads two colorTable indexes, then width and height in percent, and draws one horizontal
	 * line per pixel row while stepping each channel linearly. h must be at least 1, because it is
	 * the divisor for the channel step.
	 */
	private static void drawGradientBar(int f1, int f2) {
		byte colorStart = sectionTypes[dataPos++];
		byte colorEnd = sectionTypes[dataPos++];
		byte width = sectionTypes[dataPos++];
		byte height = sectionTypes[dataPos++];

		Graphics g = screenGraphics;
		int x = (screenWidth * f1) / 100;
		int y = (screenHeight2 * f2) / 100;
		int w = (screenWidth * width) / 100;
		int h = (screenHeight2 * height) / 100;
		int ca = colorTable[colorStart];
		int cb = colorTable[colorEnd];
		// colour channels are interpolated in fixed point scaled by 1000000
		int r1 = ((ca >>> 16) & 0xff) * 1000000;
		int g1 = ((ca >>> 8) & 0xff) * 1000000;
		int b1 = ((ca >>> 0) & 0xff) * 1000000;
		int r2 = ((cb >>> 16) & 0xff) * 1000000;
		int g2 = ((cb >>> 8) & 0xff) * 1000000;
		int b2 = ((cb >>> 0) & 0xff) * 1000000;
		final int steps = h;
		int dr = (r2 - r1) / steps;
		int dg = (g2 - g1) / steps;
		int db = (b2 - b1) / steps;

		for (int i = 0, c_r = r1, c_g = g1, c_b = b1; i < h; c_r += dr, c_g += dg, c_b += db) {
			g.setColor((((c_r / 1000000) << 16) + ((c_g / 1000000) << 8) + (((c_b / 1000000) << 0))));
			g.drawLine(x, y + i, x + w, y + (i++));
		}
	}

	/**
	 * Reads two image ids and two alignment bytes, then draws typeB with typeA stacked directly
	 * below it by typeB's height.
	 */
	private static void drawStackedBars(int f1, int f2) {
		byte typeA = sectionTypes[dataPos++];
		byte typeB = sectionTypes[dataPos++];
		int flags = horizontalAlignFlag(sectionTypes[dataPos++])
				| verticalAlignFlag(sectionTypes[dataPos++]);

		if (pendingYHold == 0) {
			pendingY = f2;
		}

		int x = (screenWidth * f1) / 100;
		int y = (screenHeight2 * pendingY) / 100;

		drawImageAt(typeB, x, y, flags);
		drawImageAt(typeA, x, y + getImageHeight(typeB), flags);
	}

	/**
	 * Of its five bytes, only the first (box style) and the fourth (message id) are used. Style 4
	 * becomes 2, and all other values pass through unchanged.
	 */
	private static void drawIconRow(int f1, int f2) {
		byte stringId = sectionTypes[dataPos++];
		dataPos++;
		dataPos++;
		byte stringId2 = sectionTypes[dataPos++];
		dataPos++;

		int x = (f1 * screenWidth) / 100;
		int y = (f2 * screenHeight2) / 100;

		switch (stringId) {
		case 0:
			stringId = 0;
			break;
		case 0x4:
			stringId = 2;
			break;
		case 1:
			stringId = 1;
			break;
		default:
			break;
		}

		loadMessageString(frameIndex, barWidth2, 4, false, 0, stringId2);

		drawMessageBox(x, y, stringId, false, colorIndex);
	}

	/**
	 * Reads five bytes: vertical gap, row gap and character set are used, the other two are
	 * skipped. currentMode must be 28, 29 or 30; any other mode leaves diffIndex 0, and indexing
	 * difficultyTables with -1 then throws.
	 */
	private static void drawStatsPanel(int f2) {
		dataPos++;
		byte vertGap = sectionTypes[dataPos++];
		byte gap = sectionTypes[dataPos++];
		dataPos++;
		byte stringId = sectionTypes[dataPos++];

		int y = (screenHeight2 * f2) / 100;
		int difficulty = 0;
		int diffIndex = 0;
		StringBuffer str = new StringBuffer();

		switch (currentMode) {
		case 28:
			diffIndex = 1;
			str.append(getString(49));
			difficulty = 6;
			break;
		case 29:
			diffIndex = 2;
			str.append(getString(50));
			difficulty = 7;
			break;
		case 30:
			diffIndex = 3;
			str.append(getString(51));
			difficulty = 8;
			break;
		}

		// The title is centred. The header and three result rows follow, starting two vertical
		// gaps lower and one row gap apart.
		int x = screenWidth / 2;

		selectCharSet(stringId);

		drawString(str.toString(), x, y, Graphics.TOP|Graphics.HCENTER);

		x = gap;
		// Despite its name, this holds the right margin x used for right-aligned text.
		int font = screenWidth - gap;
		y += (vertGap * 2);

		drawString(getString(172), x, y, Graphics.TOP|Graphics.LEFT);
		drawString(getString(171), font, y, Graphics.TOP|Graphics.RIGHT);

		for (int i = 0; i < 3; i++) {
			y += gap;
			drawString(formatTime(difficultyTables[diffIndex - 1][i][0]), x, y, Graphics.TOP|Graphics.LEFT);
			StringBuffer sb = new StringBuffer();
			// Each row shows a time from column 0 and a count from column 1 over the mode's total
			// (6, 7 or 8).
			sb.append(Integer.toString(difficultyTables[diffIndex - 1][i][1])).append("/").append(difficulty);

			drawString(sb.toString(), font - gap, y, Graphics.TOP|Graphics.RIGHT);
		}

	}

	/**
	 * Reads seven bytes: alignment, gap, width, one skipped, character set, a flag byte and font
	 * flags. It then draws the cached save-entry labels below a header.
	 */
	private static void drawMenuPanel(int f1, int f2) {
		int flags1 = horizontalAlignFlag(sectionTypes[dataPos++]);
		byte gap = sectionTypes[dataPos++];
		byte width = sectionTypes[dataPos++];
		dataPos++;
		byte stringId = sectionTypes[dataPos++];
		byte flags2 = sectionTypes[dataPos++];
		byte fontFlags = sectionTypes[dataPos++];

		int x = (screenWidth * f1) / 100;
		int y = (screenHeight2 * f2) / 100;
		int amount = 0;

		if (!menuBuilt) {
			headerText = getString(105);

			// All labels are cleared first, so slots at or beyond entryTotal are passed to
			// drawMenuItems as null.
			for (int i = 0; i < menuLabels.length; i++) {
				menuLabels[i] = null;
			}

			for (int i = 0; i < entryTotal; i++) {
				StringBuffer sb = new StringBuffer();
				// Each valid entry reads as its mode name, formatted time and count/total, where
				// modes 1 to 3 map to totals 6 to 8; an invalid entry shows string 106.
				if (!entryValid[i]) {
					sb.append(getString(106));
				} else {
					byte count = entryCounts[i];
					int score = entryScores[i];
					int difficultyString = -1;

					switch (difficultyModes[i]) {
					case 1:
						difficultyString = 49;
						amount = 6;
						break;
					case 2:
						difficultyString = 50;
						amount = 7;
						break;

					case 3:
						difficultyString = 51;
						amount = 8;
						break;

					default:
						ErrorLog.reportError((byte) 3, (new StringBuffer()).append("invalid difficulty mode: ").append(difficultyModes[i]).toString());
						break;
					}

					sb.append(getString(difficultyString));
					sb.append(" ");
					sb.append(formatTime(score));
					sb.append(" ");
					sb.append(Integer.toString(count));
					sb.append("/").append(amount);

				}

				menuLabels[i] = sb.toString();
			}

			menuBuilt = true;
		}

		drawMenuItems(x, y, headerText, menuLabels, fontFlags, stringId, flags2,
				gap, width, flags1);
	}

	/**
	 * Updates the particle slots from doorCount to doorCount + slotCount - 1. A slot respawns when
	 * its life runs out, or when bossCount is non-zero and the particle is moving down at or below
	 * bossCount. At most bossLevel respawns happen per call; the other expired slots are set to -1
	 * so they are not drawn.
	 */
	private static void updateParticles(int x, int y, int xSign) {
		int xOff = x;
		int yOff = y;
		int temp;
		int xVel;
		int yVel;

		int i = 0;
		for (int j = doorCount; j < doorCount + slotCount; j++) {
			particleLife[j]--;

			if (particleLife[j] < 0 || bossCount != 0 && particleVelY[j] >= 0 && particlePosY[j] >= bossCount) {
				if (i++ < bossLevel) {
					temp = randomInt(3);
					int mask = 0;

					switch (temp) {
					case 1:
						particleColor[j] = colorBright;
						break;

					case 2:
						particleColor[j] = chestCount;
						break;

					default:
						particleColor[j] = colorNormal;
						break;
					}

					byte dir = bossData[nextSeededInt(bossSpeed)];

					int h = bossRange + randomInt(bossTimer);
					xVel = nextSeededInt(256);
					yVel = nextSeededInt(256);

					// Making the two weights differ also keeps len above zero when both are 0,
					// since xVel becomes 1.
					if (xVel == yVel) {
						xVel = (xVel + 1) % 256;
					}

					// In directions flagged in bounceFlags, the horizontal weight is made the
					// larger one.
					if (bounceFlags[dir] && xVel < yVel) {
						temp = xVel;
						xVel = yVel;
						yVel = temp;
					}

					// len normalises both the streak and the velocity. Example: xVel 60, yVel 20,
					// len 80 and streak 8 give deltaX 6 and deltaY 2; with h 10, the velocities
					// are 600/80 = 7 and 200/80 = 2, each signed by the direction tables.
					int len = xVel + yVel;

					mask = (byte) (baseSpeedX + randomInt(speedJitter));
					particleDeltaX[j] = (byte) (((mask * xVel) / len) * xSign);
					particleDeltaY[j] = (byte) ((mask * yVel) / len);
					xVel *= (h * dirXSign[dir]);
					yVel *= (h * dirYSign[dir]);

					particleVelX[j] = (xVel * xSign) / len;
					particleVelY[j] = yVel / len;
					// Random jitter, offset and delta are in pixels and scaled to fixed point
					// here, which shifts the start by one streak length.
					particlePosX[j] = (randomInt(bossPhase) + xOff + (int) particleDeltaX[j]) * fixedPointScale;
					particlePosY[j] = (randomInt(bossState) + yOff + (int) particleDeltaY[j]) * fixedPointScale;
					particleLife[j] = (byte) (baseLife + randomInt(lifeJitter));
				} else {
					particleLife[j] = -1;
				}
			} else {
				// bossAnim acts as a constant vertical acceleration. With splitChance n, about n
				// in 10 frames move the particle along only one randomly chosen axis.
				particleVelY[j] += bossAnim;
				if (splitChance > 0 && nextSeededInt(10) < splitChance) {
					if (nextRandomBool()) {
						particlePosY[j] += particleVelY[j];
					} else {
						particlePosX[j] += particleVelX[j];
					}
				} else {
					particlePosX[j] += particleVelX[j];
					particlePosY[j] += particleVelY[j];
				}
			}
		}
	}

	/**
	 * Moves particles along one axis toward boundaryValue: positive playerRank means increasing
	 * coordinates, otherwise decreasing. A particle with zero velocity on that axis, or one that
	 * has passed the boundary, is respawned, so slots zeroed by clearParticles respawn on the
	 * first call.
	 */
	private static void respawnParticles() {
		int xOff = (playerRank > 0) ? 1 : -1;
		boolean dead = false;

		for (int i = firstParticle; i < enemyRange; i++) {
			int v;
			int pos = horizontalMode ? particlePosX[i] : particlePosY[i];
			dead = horizontalMode ? particleVelX[i] != 0 : particleVelY[i] != 0;

			if (dead && (xOff == -1 && pos >= boundaryValue
					|| xOff == 1 && pos <= boundaryValue)) {
				particlePosY[i] += particleVelY[i];
				particlePosX[i] += particleVelX[i];
			} else {
				int t = randomInt(3);

				switch (t) {
				default:
					particleColor[i] = colorA;
					break;

				case 1:
					particleColor[i] = colorB;
					break;

				case 2:
					particleColor[i] = colorC;
					break;
				}

				if (horizontalMode) {
					if (enemyFlags > 0) {
						particlePosY[i] = enemyTimer + nextRandomByte((enemyFlags / 2) + 1);
					} else {
						particlePosY[i] = enemyTimer;
					}
					// The streak delta points against the travel direction, so the line trails
					// behind the head. The start is moved back by that delta, and the speed is
					// playerRank plus a random amount in the travel direction.
					particleDeltaX[i] = (byte) ((minSpeed + (randomInt(playerAlign))) * xOff * -1);
					particleDeltaY[i] = 0;
					v = xOff * nextSeededInt(enemyAnim + 1);
					particlePosX[i] = enemySpeed + (v - particleDeltaX[i]) * fixedPointScale;
					particleVelX[i] = (playerRank + xOff * nextSeededInt(playerMood + 1)) * fixedPointScale;
				} else {
					// Same as the horizontal case with the axes swapped.
					if (enemyAnim > 0) {
						particlePosX[i] = enemySpeed + nextRandomByte((enemyAnim / 2) + 1);
					} else {
						particlePosX[i] = enemySpeed;
					}
					particleDeltaX[i] = 0;
					particleDeltaY[i] = (byte) ((minSpeed + (randomInt(playerAlign))) * xOff * -1);
					v = xOff * nextSeededInt(enemyFlags + 1);
					particlePosY[i] = enemyTimer + (v - particleDeltaY[i]) * fixedPointScale;
					particleVelY[i] = (playerRank + xOff * nextSeededInt(playerMood + 1)) * fixedPointScale;
				}

				// A life of 1 makes drawParticles draw the slot.
				particleLife[i] = 1;
			}
		}
	}

	/**
	 * Each particle with non-negative life is drawn as a line from its pixel position, offset by
	 * gameSpeed and gameFrame, to that point plus its delta. Example: posX 1234 with scale 10
	 * gives pixel 123.
	 */
	private static void drawParticles(int start, int end) {
		for (int i = start; i < end; i++) {
			if (particleLife[i] >= 0) {
				screenGraphics.setColor(particleColor[i]);
				int particleX = gameSpeed + particlePosX[i] / fixedPointScale;
				int particleY = gameFrame + particlePosY[i] / fixedPointScale;
				screenGraphics.drawLine(particleX, particleY, particleX + particleDeltaX[i],
						particleY + particleDeltaY[i]);
			}
		}
	}

	/**
	 * Must run before any other particle method, because it creates the arrays they index.
	 */
	private static void allocateParticles(int maxParticles, int enemyCount) {
		particlePosX = new int[maxParticles];
		particlePosY = new int[maxParticles];
		particleVelX = new int[maxParticles];
		particleVelY = new int[maxParticles];
		particleColor = new int[maxParticles];
		particleLife = new byte[maxParticles];
		particleDeltaX = new byte[maxParticles];
		particleDeltaY = new byte[maxParticles];
		pathXs = new int[enemyCount];
		pathYs = new int[enemyCount];
		pathLengths = new int[enemyCount];
		pathTimes = new int[enemyCount];

		// bossData starts all zero, so until it is written, every respawn in updateParticles uses
		// direction 0.
		bossData = new byte[8];
		// Directions come in pairs per quadrant: 0-1 are (+x,-y), 2-3 are (+x,+y), 4-5 are (-x,+y)
		// and 6-7 are (-x,-y). In each pair, the entry flagged in bounceFlags favours the
		// horizontal component.
		dirXSign = new byte[8];
		dirXSign[0] = 1;
		dirXSign[1] = 1;
		dirXSign[2] = 1;
		dirXSign[3] = 1;
		dirXSign[4] = -1;
		dirXSign[5] = -1;
		dirXSign[6] = -1;
		dirXSign[7] = -1;

		dirYSign = new byte[8];
		dirYSign[0] = -1;
		dirYSign[1] = -1;
		dirYSign[2] = 1;
		dirYSign[3] = 1;
		dirYSign[4] = 1;
		dirYSign[5] = 1;
		dirYSign[6] = -1;
		dirYSign[7] = -1;

		bounceFlags = new boolean[8];
		bounceFlags[0] = false;
		bounceFlags[1] = true;
		bounceFlags[2] = true;
		bounceFlags[3] = false;
		bounceFlags[4] = false;
		bounceFlags[5] = true;
		bounceFlags[6] = true;
		bounceFlags[7] = false;

		// Positions and velocities are kept in tenths of a pixel.
		fixedPointScale = 10;
	}

	/**
	 * Zeroes every field in the range, including velocity, which makes respawnParticles
	 * reinitialise those slots.
	 */
	private static void clearParticles(int start, int end) {
		for (int i = start; i < end; i++) {
			particlePosX[i] = 0;
			particlePosY[i] = 0;
			particleVelX[i] = 0;
			particleVelY[i] = 0;
			particleColor[i] = 0;
			particleLife[i] = 0;
			particleDeltaX[i] = 0;
			particleDeltaY[i] = 0;
		}
	}

}
