/*
 * Draws tiles, images and text, and loads and wraps the message strings of the game, all through
 * static state. Every draw goes to backBuffer when it is set and to screenGraphics otherwise. Draw
 * routines save and restore the clip around their own clipping. Tile ids pack a base tile, a
 * rotation, an overlay tile and a mirror code. Transformed tiles can be pre-drawn into numbered
 * slots and later blitted from backgroundImage2. Strings come from one text resource:
 * loadStringRange fills labelTexts and the itemIds offsets that getString reads. setMessage then
 * splits a string into lines whose start indices go into animationFrames.
 */
package unnamed;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.InputStream;
import java.util.Random;
import java.util.TimerTask;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wb.poseidon.game.EngineMIDlet;

/**
 * Rendering engine: tiles, pixel fonts and message strings.
 */
public final class AnimationEngine extends TimerTask {

    public static short cursorX;
    public static short cursorY;
    public static short screenWidth;
    public static short barWidth2;
    public static short barHeight2;
    public static short highlight;
    public static short focusIndex;
    public static short columnCount;
    public static short bannerHeight;
    public static int hudTop;
    public static int layoutFlags;
    public static Graphics screenGraphics;
    public static Graphics backBuffer;
    public static boolean firstRun;
    public static boolean menuVisible;
    public static Random random;
    public static byte currentScreen2;
    public static long startTime;

    /**
     * Side length used for transformed drawing: it is the clip size of flipped tiles, the mirror
     * offset of flipped sources and the wrap period of the scrolling highlight pattern.
     */
    public static short cellSize;

    /** The loaded string resource text. */
    public static String errorMessage = null;

    /** The underlying midlet instance. */
    public static EngineMIDlet midlet;

    /** Images used for tiles, fonts and highlights. */
    private static Image[] pageImages;

    /** Number of tile slots per row in the manipulated tiles buffer. */
    private static byte cursorState;

    /** Overlay tile index offsets of the tilesets 17 to 20. */
    private static byte[] tileFlags;

    /** Whether rotated or mirrored tiles are taken from the manipulated tiles buffer. */
    private static boolean hasTileAtlas;

    // Modified tiles buffer
    private static Image manipulatedTiles;

    /**
     * Tileset that blitTile reads for negative image ids, where the tile index is a slot number of
     * pre-drawn transformed tiles.
     */
    public static Image backgroundImage2;

    /** Buffer that holds tile IDs to keep track of which one should be in a slot. */
    private static int[] drawnTiles;
    /** Initialization value for current tile (Defaults to -2). */
    private static int currentTile = -2;
    /**
     * Number of filled slots in drawnTiles, and so the index of the next free slot;
     * drawManipulatedTile returns it and then increments it.
     */
    private static int drawnCount;
    /** To write transformations on images. */
    private static DirectGraphics directGraphics;
    /**
     * DirectGraphics that copies a finished transformed tile into its slot, applying a mirror
     * flag.
     */
    private static DirectGraphics directSheet;

    // Full tile set loaded from a file
    private static Image activeTile;
    /**
     * Image that the overlay tile is drawn from in drawManipulatedTile.
     */
    private static Image activeTileAlt;

    /** Dimensions of a tile in pixels. */
    public static byte tileDim;

    /**
     * Set by initLayout; the height is always three eighths of the width, e.g. width 240 gives
     * height 90.
     */
    private static int layoutWidth;
    private static int layoutHeight;

    // Data from the font
    private static int currentCharSet;
    /**
     * Image id of the font image of the selected character set, read from property row 0.
     */
    private static int currentFontIndex;
    /** Width of a space character. */
    private static byte dataIndexA;
    /**
     * One packed int per glyph, indexed charSet + glyph * dataIndexB; drawPixelChar reads source x
     * from bits 0-7, source y from bits 8-15, width from bits 16-20, height from bits 21-25 and
     * vertical offset from bits 26-31.
     */
    private static int[] glyphData;
    /**
     * Number of glyphs in each character set, read from the font resource.
     */
    private static int glyphRows;
    /**
     * Per-character-set maxima filled by scanGlyphSamples.
     */
    private static byte[] frameData;
    private static byte[] frameMask;
    /**
     * Number of character sets; it is also the stride between glyphs of one set in glyphData.
     */
    private static byte dataIndexB;
    /**
     * Per character set, the largest width found in bits 16-20 of its glyphs.
     */
    public static byte[] glyphPeak;
    /**
     * Per character set, the largest height found in bits 21-25 of its glyphs.
     */
    public static byte[] glyphBase;
    /**
     * Highlight mode of drawn characters: 0 for none, 1 for a solid color, else the id of the image used as an
     * animated highlight pattern.
     */
    private static int bufferLen = 0;
    /** Current vertical offset of the animated highlight pattern. */
    private static byte bufferIndex = 0;

    /** The current message that is presented to the user. */
    public static String currentMessage;

    /** Start indices of the message lines; -1 marks unused entries. */
    public static short[] animationFrames;

    /**
     * Index in animationFrames of the first line-start entry of the current message;
     * clearSpaceIndices resets it to 0.
     */
    public static short itemTotal;
    /**
     * Pixel width available for one line of the current message, computed by setMessage.
     */
    public static short itemLimit;

    /** Start offset of each string in the text chunks. */
    private static short[] itemIds;

    /** Text chunks holding the loaded strings. */
    public static String[] labelTexts;
    /**
     * When non-zero, loadStringRange first loads the same range again with this count cleared and
     * keeps those offsets.
     */
    public static byte labelCount;

    /** Number of lines of the current message. */
    public static int labelOffset;

    /** Number of line entries cleared for each message. */
    public static int maxLength = 155;

    /** Defines the current bar that is used for the title text (-1 when not visible). */
    public static byte activeSlot = -1;

    private static int[][] dataTable;

    /**
     * Font whose substringWidth is used to measure text for anchoring and line wrapping.
     */
    public static Font mainFont;

    /** Line height used for vertical text alignment. */
    public static int barHeight;

    /**
     * Color set on the target graphics before each substring is drawn.
     */
    public static int fontColor;

    /**
     * Draws a rotated and/or mirrored tile, with its overlay tile, into the manipulated tiles buffer.
     *
     * @param pTileId id of tile.
     * @return newTileId id of manipulated tile.
     */
    private static int drawManipulatedTile(final int pTileId) {
        // bits 22-23: mirror, bits 16-21: overlay tile, bits 12-13: rotation, bits 6-11: base tile
        final int rotation = ((pTileId >> 12) & 3);
        // tile mirror code (0=no mirror, 1=horizontal, 2=vertical, 3=horizontal+vertical mirror)
        final int mirror = ((pTileId >> 22) & 3);

        new StringBuffer().append("Exceeded alloted manipulated tiles buffer size: ").append(drawnCount).toString();
        // drawTileCell later finds this slot by comparing drawnTiles entries with the masked tile
        // id.
        drawnTiles[drawnCount] = pTileId;

        // tileX is the base tile from bits 6-11 and tileY the overlay tile from bits 16-21, where
        // 63 means no overlay; e.g. id 0x0510C0 gives base 3, rotation 1, overlay 5, mirror 0.
        final int tileX = ((pTileId >> 6) & 0x3f);
        int tileY = ((pTileId >> 16) & 0x3f);

        // For tilesets 17 to 20 the overlay index is moved down by that tileset's tileFlags entry;
        // currentTile holds the tileset id here.
        if ((currentTile >= 17) && (currentTile <= 20) && (tileY != 63)) {
            tileY -= tileFlags[currentTile - 17];
        }

        // newRot starts as the stored rotation and newMir stays 0, so a tile without a mirror code
        // is copied into its slot untransformed.
        int newRot = rotation;
        int newMir = 0; // default to the non-transformed (unaltered) tile

        // Tiles are found in a grid of tileDim squares; e.g. width 128 and tileDim 16 give 8 per
        // row, so tileX 11 sits at column 3, row 1, offsets 48 and 16.
        final int tilesPerRow = activeTile.getWidth() / tileDim;
        int imgOffX = ((tileX % tilesPerRow) * tileDim);
        int imgOffY = ((tileX / tilesPerRow) * tileDim);
        int drawOffX;
        int drawOffY;

        // apply transformations to tile if needed
        if ((tileY != 63) && (mirror != 0)) {
            // Each case maps rotation r to r XOR mirror (mirror 1 swaps 0/1 and 2/3, mirror 2
            // swaps 0/2 and 1/3, mirror 3 reverses 0..3). newMir becomes the DirectGraphics flip
            // flag for the slot copy: 8192 horizontal, 16384 vertical, 24576 both.
            switch (mirror) {
                case 1: // tile needs horizontal mirroring
                    switch (rotation) {
                        case 0:
                            newRot = 1;
                            break;
                        case 1:
                            newRot = 0;
                            break;
                        case 2:
                            newRot = 3;
                            break;
                        case 3:
                            newRot = 2;
                            break;
                        default:
                            break;
                    }
                    newMir = 8192;
                    break;
                case 2: // tile needs vertical mirroring
                    switch (rotation) {
                        case 0:
                            newRot = 2;
                            break;
                        case 1:
                            newRot = 3;
                            break;
                        case 2:
                            newRot = 0;
                            break;
                        case 3:
                            newRot = 1;
                            break;
                        default:
                            break;
                    }
                    newMir = 16384;
                    break;
                case 3: // tile needs vertical and horizontal mirroring
                    switch (rotation) {
                        case 0:
                            newRot = 3;
                            break;
                        case 1:
                            newRot = 2;
                            break;
                        case 2:
                            newRot = 1;
                            break;
                        case 3:
                            newRot = 0;
                            break;
                        default:
                            break;
                    }
                    newMir = 24576;
                    break;
                default:
                    newMir = mirror;
                    break;
            }
        }

        // The rotation code is turned into a DirectGraphics flip flag. Because the whole tileset
        // is drawn flipped, the tile's source offset is mirrored to size - offset - cellSize; e.g.
        // width 128, imgOffX 48 and cellSize 16 give 64.
        switch (newRot) {
            case 1: // horizontal flip
                newRot = 8192;
                imgOffX = (short) ((activeTile.getWidth() - imgOffX) - cellSize);
                break;
            case 2: // vertical flip
                newRot = 16384;
                imgOffY = (short) ((activeTile.getHeight() - imgOffY) - cellSize);
                break;
            case 3: // horizontal and vertical flip
                newRot = 24576;
                imgOffX = (short) ((activeTile.getWidth() - imgOffX) - cellSize);
                imgOffY = (short) ((activeTile.getHeight() - imgOffY) - cellSize);
                break;
            default: // normal tile-copy, no flipping
                break;
        }

        // draw base tile
        directGraphics.drawImage(activeTile, (short) -imgOffX, (short) -imgOffY, Graphics.TOP | Graphics.LEFT,
                newRot);
        // blend overlay tile on top, untransformed
        if (tileY != 63) {
            // The overlay tile uses the same grid as the base tile and is drawn with no transform,
            // so only the base tile takes the rotation.
            drawOffX = ((tileY % tilesPerRow) * tileDim);
            drawOffY = ((tileY / tilesPerRow) * tileDim);

            directGraphics.drawImage(activeTileAlt, (short) -drawOffX, (short) -drawOffY, Graphics.TOP | Graphics.LEFT,
                    0);
        }

        // copy modded tile into its slot of the manipulated tiles buffer
        drawOffX = (((drawnCount % cursorState) * tileDim));
        // Slot column is drawnCount % cursorState and slot row is drawnCount / cursorState; e.g.
        // cursorState 8 and drawnCount 10 give pixel offsets 2 * tileDim and 1 * tileDim.
        drawOffY = (((drawnCount / cursorState) * tileDim));

        // Draws manipulatedTiles at the slot position through directSheet, applying the mirror
        // flag chosen above.
        directSheet.drawImage(manipulatedTiles, drawOffX, drawOffY, Graphics.TOP | Graphics.LEFT, newMir);

        // increment count
        return drawnCount++;
    }


    /**
     * Draws a tile with its overlay tile.
     *
     * @param pImageId imageId of the tileset
     * @param pTileId drawing tile id
     * @param pXPos x position in output buffer
     * @param pYPos y position in output buffer
     */
    private static void drawTileCell(int pImageId, final int pTileId, final int pXPos, final int pYPos) {
        // 0xC03000 tests the rotation bits 12-13 and the mirror bits 22-23. Only with a tile atlas
        // are such tiles taken from the pre-drawn slots. The key 0xFF3FC0 keeps the base,
        // rotation, overlay and mirror fields.
        if (hasTileAtlas && ((pTileId & 0xC03000) != 0)) {
            // This tile has transformation flags: use the manipulated tile buffer
            final int key = pTileId & 0xFF3FC0;

            // Linear search through the filled slots; index stays -1 when no slot holds this key.
            short index = -1;
            for (short k = 0; k < drawnCount; k++) {
                if (drawnTiles[k] == key) {
                    index = k;
                    break;
                }
            }

            // Image id -1 selects backgroundImage2, the index is a slot number, and transform 0 is
            // passed because the slot already holds the transformed tile with its overlay.
            blitTile(-1, index, pXPos, pYPos, 0);
            return;
        }
        // base tile
        blitTile(pImageId, ((pTileId >> 6) & 0x3f), pXPos, pYPos, (pTileId >> 12) & 3);

        // Overlay tile index from bits 16-21.
        int topIndex = (pTileId >> 16) & 0x3f;

        // tilesets 17 to 20 take their overlay tiles from a shifted tileset
        if ((pImageId >= 17) && (pImageId <= 20)) {
            // The overlay of tilesets 17 to 20 is shifted by their tileFlags entry and read from a
            // tileset tileFlags.length ids higher; e.g. 4 entries map tileset 18 to 22.
            if (topIndex != 63) {
                topIndex -= tileFlags[pImageId - 17];
            }
            pImageId += tileFlags.length;
        }

        // 63 means no overlay tile
        if (topIndex != 63) {
            // The overlay is drawn with the mirror bits 22-23 as its transform code, while the
            // base tile used the rotation bits.
            blitTile(pImageId, topIndex, pXPos, pYPos, (pTileId >> 22) & 3);
        }
    }


    /**
     * Cuts a tile from the tileset and draws into the current graphics.
     *
     * @param pImgId imageId in tileset image array (negative for the manipulated tiles buffer)
     * @param pTileId id of tile
     * @param pXPos x destination
     * @param pYPos y destination
     * @param trans transform code
     */
    private static void blitTile(final int pImgId, final int pTileId, final int pXPos, final int pYPos, final int trans) {
        Image imgTiles;
        // Same target rule as every draw routine here: the back buffer when present, else the
        // screen.
        final Graphics g = (backBuffer != null) ? backBuffer : screenGraphics;

        // backup graphic attributes
        final int ox = g.getClipX();
        // The clip is saved so that it can be put back after clipping to a single tile.
        final int oy = g.getClipY();
        final int ow = g.getClipWidth();
        final int oh = g.getClipHeight();

        // empty tile
        if ((pTileId == 0x3F) && (pImgId >= 0)) {
            // Tile index 63 in a real tileset draws a solid black tileDim square instead of image
            // data.
            g.setColor(0);
            g.fillRect(pXPos, pYPos, tileDim, tileDim);

            g.setClip(ox, oy, ow, oh);

            return; // nothing more to do
        }
        // get the tileset
        if (hasTileAtlas && (pImgId < 0)) {
            // use manipulated tiles
            imgTiles = backgroundImage2;
        } else {
            new StringBuffer().append("Called to blit tiles with an invalid imageId: ").append(pImgId).toString();
            // use tileset from an image
            imgTiles = pageImages[pImgId];
        }
        // Any failure while drawing is swallowed; the clip is still restored after the block.
        try {
            // clip to the tile and draw the tileset shifted so that the tile lands at the destination

            final int ti = imgTiles.getWidth() / tileDim;

            // Source position of the tile in the tileset grid, with tiles per row given by image
            // width / tileDim.
            final short sx = (short) ((pTileId % ti) * tileDim);
            final short sy = (short) ((pTileId / ti) * tileDim);
            // The whole tileset is drawn shifted by destination minus source, so that under the
            // tile-sized clip only the wanted tile shows; e.g. pXPos 32 and sx 48 draw the image
            // at x -16.
            short sAdjX = (short) (pXPos - sx);
            short sAdjY = (short) (pYPos - sy);

            if (trans != 0) {
                int flipTrans = trans;
                switch (trans) {
                    // Horizontal flip: in the flipped image the tile sits at width - sx -
                    // cellSize; e.g. width 128, sx 48 and cellSize 16 put it at 64, so the image
                    // is drawn at pXPos - 64.
                    case 1:
                        flipTrans = 8192;
                        sAdjX = (short) (pXPos - ((imgTiles.getWidth() - sx) - cellSize));
                        break;
                    // Vertical flip: the same mirroring applied to the y offset.
                    case 2:
                        flipTrans = 16384;
                        sAdjY = (short) (pYPos - ((imgTiles.getHeight() - sy) - cellSize));
                        break;
                    case 3:
                        flipTrans = 24576;
                        sAdjY = (short) (pYPos - ((imgTiles.getHeight() - sy) - cellSize));
                        break;
                    default:
                        break;
                }

                // Transformed tiles are clipped to cellSize squares, untransformed ones to tileDim
                // squares.
                g.setClip(pXPos, pYPos, cellSize, cellSize);
                // perform transformation
                final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.drawImage(imgTiles, sAdjX, sAdjY, Graphics.TOP | Graphics.LEFT, flipTrans);
            } else {
                g.setClip(pXPos, pYPos, tileDim, tileDim);
                g.drawImage(imgTiles, sAdjX, sAdjY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Throwable th) {
            /* ignore error */
        }
        // restore graphic attributes
        g.setClip(ox, oy, ow, oh);
    }

    /**
     * Blit a simple image onto the screen.
     *
     * @param pImgId id of image to use
     * @param pXPos x-pos on screen
     * @param pYPos y-pos on screen
     * @param pAnchor the anchor of the image
     */
    private static void drawImageAt(final int pImgId, final int pXPos, final int pYPos, final int pAnchor) {
        // A bad image id or a missing image is ignored and nothing is drawn.
        try {
            final Graphics g = (backBuffer != null) ? backBuffer : screenGraphics;
            g.drawImage(pageImages[pImgId], pXPos, pYPos, pAnchor);
        } catch (Throwable th) {
            /* ignore it for now */
        }
    }


    /**
     * Draws a part of an image, optionally flipped.
     *
     * @param pImageResId id of image
     * @param pSrcX position of source in the bigger image
     * @param pSrcY position of source in the bigger image
     * @param pWidth source image width
     * @param pHeight source image height
     * @param pAnchorX sub-image anchor position
     * @param pAnchorY sub-image anchor position
     * @param pDstX destination of flipped image
     * @param pDstY destination of flipped image
     * @param pFlipX flip X-axis
     * @param pFlipY flip Y-axis
     */
    public static void drawFlippedImage(final int pImageResId, final int pSrcX, final int pSrcY, final int pWidth,
                                        final int pHeight, final int pAnchorX, final int pAnchorY, final int pDstX, final int pDstY, final boolean pFlipX,
                                        final boolean pFlipY) {
        // sx and sy may be rewritten below to the mirrored source position.
        int sx = pSrcX;
        int sy = pSrcY;
        int flipTrans = 0;
        final Image imgTiles = pageImages[pImageResId];

        // backup graphic attributes
        final Graphics g = (backBuffer != null) ? backBuffer : screenGraphics;
        final int ox = g.getClipX();
        final int oy = g.getClipY();
        final int ow = g.getClipWidth();
        final int oh = g.getClipHeight();

        // get transformation flags
        try {
            // For a horizontal flip the source x is mirrored within the image; e.g. width 100,
            // pSrcX 10 and pWidth 20 give 70.
            if (pFlipX) {
                flipTrans = 8192;
                sx = (short) ((imgTiles.getWidth() - sx) - pWidth);
            }
        } catch (Throwable th) {
            /* ignore */
        }
        try {
            if (pFlipY) {
                // 0x4000 is the vertical flip flag; it is OR-ed so that both flips together give
                // 24576.
                flipTrans |= 0x4000;
                sy = (short) ((imgTiles.getHeight() - sy) - pHeight);
            }
        } catch (Throwable th) {
            /* ignore */
        }

        // source image offsets
        final short srcX = (short) (sx + pAnchorX);
        final short srcY = (short) (sy + pAnchorY);

        // Image origin is chosen so that sAdjX + sx = pDstX - pAnchorX, which puts the region's
        // top-left at the destination minus the anchor.
        final short sAdjX = (short) (pDstX - srcX);
        final short sAdjY = (short) (pDstY - srcY);

        // get current clip area
        final int newOx = g.getClipX();
        // newOw and newOh hold the right and bottom edges of the clip, not its width and height.
        final int newOy = g.getClipY();
        final int newOw = newOx + g.getClipWidth();
        final int newOh = newOy + g.getClipHeight();

        // skip if the target area is outside the clip
        if (((sAdjX + sx) >= newOw) || ((sAdjY + sy) >= newOh) || (((sAdjX + sx) + pWidth) < newOx)
                || (((sAdjY + sy) + pHeight) < newOy)) {
            // Returns when the region lies wholly outside the current clip; the clip has not been
            // changed yet, so nothing needs restoring.
            return;
        }

        // clipRect intersects with the current clip, so only the source region is drawn and it
        // never spills past the old clip.
        g.clipRect(sAdjX + sx, sAdjY + sy, pWidth, pHeight);

        try {
            // perform transformation
            final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(imgTiles, sAdjX, sAdjY, Graphics.TOP | Graphics.LEFT, flipTrans);
            g.setClip(ox, oy, ow, oh);
        } catch (Throwable th) {
            /* ignore the problem */
        }
    }

    // paint routines
    // ---------------------------------------------------------------------------------------------------

    private static void initLayout(final int pScreenWidth) {
        layoutWidth = pScreenWidth;
        // Integer math; e.g. a width of 240 gives a height of 90.
        layoutHeight = layoutWidth * 3 / 8;

        dataIndexA = 3; // width of a space character

        // The glyph tables are loaded once the layout size is set.
        loadGlyphs();
    }

    private static void loadGlyphs() {
        try {
            // Positions the resource reader on resource 5, which the following readByte, readShort
            // and readInt calls consume in order: set count, glyph count, then the glyph ints.
            seekResource(5);
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);

            glyphRows = 189;

            dataIndexB = readByte();
            glyphRows = readShort();
            // All per-set arrays are sized by the set count, so they must exist before
            // scanGlyphSamples fills them.
            glyphData = new int[dataIndexB * glyphRows];

            frameData = new byte[dataIndexB];
            frameMask = new byte[dataIndexB];

            glyphPeak = new byte[dataIndexB]; // widest glyph
            glyphBase = new byte[dataIndexB]; // highest glyph

            scanGlyphSamples();

            // load the font images
            for (int i = 0; i < 4; i++) {
                // Loads the four font images whose ids are the row-0 properties 0 to 3; any
                // exception in this method leaves later tables unset.
                loadImage((int) readPropertyByte(0, i));
            }
        } catch (Exception ex) {
            // bad luck
        }
    }

    private static void scanGlyphSamples() {
        // Glyphs are read set by set, all glyphs of set 0 first, but stored interleaved by set at
        // index i + j * dataIndexB.
        for (int i = 0; i < dataIndexB; i++) {
            for (int j = 0; j < glyphRows; j++) {
                try {
                    glyphData[i + (j * dataIndexB)] = readInt();
                    // Width comes from bits 16-20 and height from bits 21-25 of the packed glyph.
                    final int sample = glyphData[i + (j * dataIndexB)] >>> 16 & 0x1F; // width
                    final int hi = glyphData[i + (j * dataIndexB)] >>> 21 & 0x1F; // height
                    int offsetY = (glyphData[i + (j * dataIndexB)] >>> 21 & 0x1F);

                    if (offsetY > 0x1F) {
                        // treat as a signed value
                        offsetY -= (1 << 6);
                    }

                    // Running maxima per character set; a set with no readable glyph keeps 0.
                    if (sample > glyphPeak[i]) {
                        glyphPeak[i] = (byte) sample;
                    }

                    if (hi > glyphBase[i]) {
                        glyphBase[i] = (byte) hi;
                    }

                    if (offsetY > frameData[i]) {
                        frameData[i] = (byte) offsetY;

                    }
                    if ((hi - offsetY) > frameMask[i]) {
                        frameMask[i] = (byte) (hi - offsetY);
                    }
                } catch (Exception ignore) {
                    // skip unreadable glyph
                }
            }
        }
    }

    /**
     * Returns the width of the widest glyph of the current character set.
     */
    public static int getGlyphPeak() {
        // The index is the set chosen by selectCharSet.
        return glyphPeak[currentCharSet];
    }

    /**
     * Returns the height of the highest glyph of the current character set.
     */
    public static int getGlyphBase() {
        return glyphBase[currentCharSet];
    }

    private static int getGlyphSample(final int pCharSet, final int pChar) {
        // Same interleaved layout that scanGlyphSamples writes.
        return glyphData[pCharSet + (pChar * dataIndexB)];
    }

    private static void drawPixelSubstring(final String pText, final int pPixelOffX, final int pPixelOffY, final int pOffset,
                                           final int pLength) {
        DebugLog.debug("pChar==" + pText.substring(pOffset, pOffset + pLength) + "pX==" + pPixelOffX);

        // Same target rule as the tile routines.
        final Graphics g = (backBuffer != null) ? backBuffer : screenGraphics;

        g.setColor(fontColor);

        // Text is drawn with the platform's small plain monospace font at the already anchored
        // top-left position.
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, 8));
        g.drawString(pText.substring(pOffset, pOffset + pLength), pPixelOffX, pPixelOffY, Graphics.TOP | Graphics.LEFT);
    }

    private static int substringWidth(final String pText, final int pOffset, final int pLength) {
        DebugLog.debug("ft.substringWidth(" + pText + "," + pOffset + "," + pLength + ");=="
                + mainFont.substringWidth(pText, pOffset, pLength));
        // Widths come from mainFont, which drawPixelText and calculateLineBreaks use for alignment
        // and wrapping.
        return mainFont.substringWidth(pText, pOffset, pLength);
    }

    public static void selectCharSet(final int pCharSet) {
        // The font image id is the row-0 property of the set. Switching sets always turns the
        // highlight off.
        currentFontIndex = readPropertyByte(0, pCharSet);
        currentCharSet = pCharSet;
        bufferLen = 0;
    }

    /**
     * Draws a single character of a pixel font, with highlight if one is active.
     *
     * @param pCharSet character set
     * @param pChar the character
     * @param pX x position
     * @param pY y position
     * @return the horizontal advance
     */
    private static int drawPixelChar(final int pCharSet, final char pChar, final int pX, final int pY) {
        // A space only advances by dataIndexA (3 after initLayout) and draws nothing.
        if (pChar == ' ') {
            return dataIndexA;
        }

        // Only the low byte of the character counts. Glyph index is code - 33 up to '~', so '!'
        // gives 0 and 'A' gives 32. Above '~' another 34 is subtracted, so code 192 gives 125.
        short i = (short) ((pChar & 0xFF) - 32 - 1);
        if (pChar > '~') {
            i -= 34;
        }
        final int rawData = getGlyphSample(pCharSet, i);
        // Bits 26-31 raise the glyph above pY by that many pixels.
        final int pixelOffY = pY - (((rawData >>> 26) & 0x3F /* 2^6-1 */));
        final int width = ((rawData >>> 16) & 0x1F /* 2^5-1 */);
        final int height = ((rawData >>> 21) & 0x1F /* 2^5-1 */);
        // Source position of the glyph in its font image.
        final int offX = ((rawData >>> 0) & 0xFF /* 2^8-1 */);
        final int offY = ((rawData >>> 8) & 0xFF /* 2^8-1 */);

        // highlight the character if needed
        if (bufferLen > 0) {
            // backup graphic attributes
            final Graphics g = screenGraphics;
            // The clip is saved because the highlight is clipped to the glyph box.
            final int ox = g.getClipX();
            final int oy = g.getClipY();
            final int ow = g.getClipWidth();
            final int oh = g.getClipHeight();

            // clipRect limits the highlight fill or pattern to the glyph rectangle.
            g.clipRect(pX, pixelOffY, width, height);

            if (bufferLen == 1) {
                // solid color highlight
                g.setColor(0x91DEF8);

                g.fillRect(pX, pixelOffY, width, height);
            } else {
                // scrolling highlight pattern
                final int n = pixelOffY - bufferIndex;
                // The pattern image is drawn bufferIndex pixels above the glyph top and shifted
                // left by one pixel on odd offsets.
                drawImageAt(bufferLen, pX - (bufferIndex % 2), n, Graphics.TOP | Graphics.LEFT);
                // A second copy covers the glyph when one cellSize-tall copy ends above its
                // bottom; e.g. pixelOffY 100, height 10, bufferIndex 5 and cellSize 8 give n 95,
                // and 103 < 110 adds a copy at 103.
                if (n + cellSize < pixelOffY + height) {
                    drawImageAt(bufferLen, pX, n + cellSize, Graphics.TOP | Graphics.LEFT);
                }
                // The offset advances once per highlighted glyph and wraps at cellSize, so the
                // pattern scrolls along a string and between frames.
                if (++bufferIndex >= cellSize) {
                    bufferIndex = 0;
                }
            }

            // restore graphic attributes
            g.setClip(ox, oy, ow, oh);
        }

        // The glyph is cut from the current font image through drawFlippedImage without flipping.
        drawFlippedImage(currentFontIndex, offX, offY, width, height, 0, 0, pX, pixelOffY, false, false);

        // The advance is the glyph width plus one pixel of spacing.
        return width + 1;
    }

    // PUBLIC

    public static void drawChar(final char c, final int pX, final int pY) {
        // The set passed on is the row-4 property of the current set, not currentCharSet itself.
        drawPixelChar(readPropertyByte(4, currentCharSet), c, pX, pY);
    }

    /**
     * Draws a string at the given location.
     *
     * @param pChar text to be drawn
     * @param pX destination x
     * @param pY destination y
     * @param pAnchor the anchor
     */
    public static void drawString(final String pChar, final int pX, final int pY, final int pAnchor) {
        // An offset of -1 makes drawPixelText use the whole string.
        drawPixelText(pChar, pX, pY, pAnchor, -1, -1);
    }

    /**
     * Draws a part of a string at the given location.
     *
     * @param text the text
     * @param directionVector offset of the first character
     * @param width number of characters
     * @param pXPos destination x
     * @param pYPos destination y
     * @param pAnchor the anchor
     */
    private static void drawAlignedString(final String text, final int directionVector, final int width, final int pXPos, final int pYPos,
                                          final int pAnchor) {
        // The offset and length arguments are passed on in drawPixelText's order.
        drawPixelText(text, pXPos, pYPos, pAnchor, directionVector, width);
    }

    private static void drawPixelText(final String pChar, final int pX, final int pY, final int pAnchor, final int pParsChar,
                                      final int pLen) {
        DebugLog.debug("PixelFontManager_pixelDrawString offset=" + pParsChar + ";len=" + pLen);

        // initialize local variables used to calc text placement
        int x = pX;
        int y = pY;
        int offset = pParsChar;
        int len = pLen;

        // A negative offset means the whole string, and pLen is then ignored.
        if (offset < 0) {
            offset = 0;
            len = pChar.length();
        }

        // The length is clamped to the end of the string; e.g. "HELLO" with offset 3 and length 5
        // draws "LO".
        if ((offset + len) > pChar.length()) {
            len = pChar.length() - offset;
        }

        // Horizontal anchors are resolved here by shifting x: half the measured width for HCENTER,
        // the full width for RIGHT, so the final draw is always TOP|LEFT.
        if ((pAnchor & Graphics.HCENTER) > 0) {
            x -= (substringWidth(pChar, offset, len) / 2);
        } else if ((pAnchor & Graphics.RIGHT) > 0) {
            x -= substringWidth(pChar, offset, len);
        }

        // adjust Y-Axis unless anchored at the baseline
        if ((pAnchor & Graphics.BASELINE) <= 0) {
            // Without BASELINE, VCENTER moves y down by half of barHeight and BOTTOM moves it up
            // by barHeight.
            if ((pAnchor & Graphics.VCENTER) > 0) {
                y += barHeight / 2;
            } else if ((pAnchor & Graphics.BOTTOM) > 0) {
                y -= barHeight;
            }
        }

        DebugLog.debug("TextManager_paintString(" + pChar + "," + x + "," + y + "," + offset + "," + len);

        drawPixelSubstring(pChar, x, y, offset, len);
    }

    private static void clearSpaceIndices() {
        // The first maxLength entries are set to -1, which ends the line counting in
        // calculateLineBreaks; animationFrames needs at least maxLength entries.
        itemTotal = 0;
        for (int i = 0; i < maxLength; i++) {
            animationFrames[i] = -1;
        }
    }

    /**
     * Loads the string resource.
     */
    private static void loadTextResource() {
        // The resource text is read at most once and kept in errorMessage.
        if (errorMessage == null) {
            final InputStream stream = openResource("/txt1");
            errorMessage = ResourceReader.getInstance().readText(stream);
            // A close failure is reported with code 3, and the text already read is kept.
            try {
                stream.close();
            } catch (Exception ex) {
                ErrorLog.reportError((byte) 3, "unable to load string resource file: " + ex);
            }
        }
    }

    /**
     * Returns the string with each '#' replaced by the given parameter.
     *
     * @param pParIndex string id
     * @param pChachedParameter the parameter
     * @return the built string
     */
    private static String buildStringPart(final int pParIndex, final int pChachedParameter) {
        final String text = getString(pParIndex);
        final StringBuffer sb = new StringBuffer();

        int start = 0;

        // Every '#' is replaced by the parameter; e.g. "Got # coins" with 5 gives "Got 5 coins".
        int end = text.indexOf('#');

        while (end >= start) {
            sb.append(text.substring(start, end)).append(String.valueOf(pChachedParameter));
            start = end + 1;
            end = text.indexOf('#', start);
        }
        // The tail after the last '#' is appended. Without any '#' indexOf gives -1, the loop
        // never runs and the text is returned unchanged.
        sb.append(text.substring(start, text.length()));
        final String returnValue = sb.toString();
        return returnValue;
    }

    /**
     * Clear the text chunks and indices.
     */
    private static void resetStringTables() {
        // All chunks are cleared, so findStringChunk stops at chunk 0.
        for (int i = 0; i < labelTexts.length; i++) {
            labelTexts[i] = null;
        }
        // String ids 0 to 182 get -1, which marks them as not loaded; itemIds must hold at least
        // 183 entries.
        for (int i = 0; i <= 182; i++) {
            itemIds[i] = -1;
        }
    }

    /**
     * Load the strings with the given index range.
     *
     * @param pFrom first string id
     * @param pTo last string id
     * @return true if load was successful
     */
    private static boolean loadStringRange(int pFrom, int pTo) {
        new StringBuffer().append(": ").append(pFrom).append(" ").append(pTo).toString();

        short[] englishOffsets = null;
        // With labelCount non-zero the same range is first loaded with the count cleared. That
        // offsets array is kept as englishOffsets, and the earlier field references and count are
        // put back.
        if (labelCount != 0) {
            // load the base text first, then restore the original buffers
            final byte oldStringCount = labelCount;
            final String[] old1 = labelTexts;
            final short[] old2 = itemIds;
            new String();

            labelCount = 0;
            loadStringRange(pFrom, pTo);
            new StringBuffer().append("done loading: ").append(labelTexts[0].length()).append(" ").append(itemIds.length)
                    .toString();
            englishOffsets = itemIds;
            itemIds = old2;
            labelTexts = old1;
            labelCount = oldStringCount;
        }

        // Makes sure the resource text is loaded; if it is still null the length call below throws
        // and the method returns false.
        if (errorMessage == null) {
            loadTextResource();
        }

        try {
            int offsetGameText = 0; // this is the offset for the start of this string when loaded
            short length = 0; // the length of current string being loaded

            errorMessage.length();
            // Every string of the range is appended to chunk 0, and offsets are positions in that
            // chunk.
            labelTexts[0] = new String();

            // skip the header; each string is enclosed in '$' and '&'
            short sptr = 4;
            // The scan starts after a 4-character header. Each string starts after the next '$'
            // and ends before the following '&', e.g. "$Hi&$Yo&" yields "Hi" then "Yo". Strings
            // before pFrom are walked but not copied.
            for (int i = 0; i <= pTo; i++) {
                sptr = (short) (errorMessage.indexOf("$", sptr) + 1);
                length = (short) (errorMessage.indexOf("&", sptr) - sptr);

                // Offsets count only copied strings; e.g. pFrom 0 with "Hi" and "Yo" gives
                // itemIds[0] = 0 and itemIds[1] = 2, with an end offset of 4.
                if (i >= pFrom) {
                    // copy this string into the text chunk
                    if (length == 0 && englishOffsets != null) {
                        DebugLog.debug("Unexcepted thing occured!" + "strlen==" + length + "englishGameText=" + englishOffsets);
                    } else {
                        labelTexts[0] = labelTexts[0].concat(errorMessage.substring(sptr, sptr + length));
                    }

                    itemIds[i] = (short) offsetGameText;
                    offsetGameText += length;
                }
            }

            // set the end offset of the last string
            if (itemIds[pTo + 1] == -1) {
                // The end offset is written only into an entry that is still -1, so
                // resetStringTables must have run; itemIds needs room for pTo + 1.
                itemIds[pTo + 1] = (short) offsetGameText;
            }

            // log each loaded string
            for (int i = 0; i <= pTo; i++) {
                // Logs every loaded string id from 0 to pTo at debug level 1.
                DebugLog.printAtLevel(1, i + "==" + labelTexts[0].substring(itemIds[i], itemIds[i + 1]));
            }
        } catch (Exception ex) {
            // Any failure is reported with code 19, and false tells the caller the range was not
            // loaded.
            ErrorLog.reportError((byte) 19, "ERROR: unable to load strings: " + ex.toString());
            return false;
        }

        new StringBuffer().append(": ").append(pFrom).append(" ").append(pTo).toString();
        return true;
    }

    /**
     * Return the chunk id which holds the text at the given offset.
     *
     * @param pOffset text offset
     * @return chunk id, or -1 if none
     */
    private static int findStringChunk(final int pOffset) {
        // Chunk lengths are summed until the offset falls inside one; e.g. lengths 100 and 50 put
        // offset 120 in chunk 1. Offset 150, or a null chunk reached first, gives -1.
        int chunkTextSize = 0;
        int textChunkId;
        for (textChunkId = 0; textChunkId < labelTexts.length; textChunkId++) {
            if (labelTexts[textChunkId] != null) {
                chunkTextSize += labelTexts[textChunkId].length();
                if (pOffset < chunkTextSize) {
                    return textChunkId;
                }
            } else {
                break;
            }
        }
        return -1;
    }

    /**
     * Return the first text offset for given ChunkId.
     *
     * @param chunk chunk id
     * @return text offset
     */
    private static int getStringChunkOffset(final int chunk) {
        // Sum of the lengths of all chunks before the given one; chunk 0 starts at 0.
        int result = 0;
        for (int j = 0; j < chunk;) {
            result += labelTexts[j++].length();
        }
        return result;
    }

    /**
     * Access to the string table, used to get first char of string.
     *
     * @param pIndex string id
     * @return The first character in the string.
     */
    private static char getFirstChar(final int pIndex) {
        // An empty string makes charAt throw.
        return getString(pIndex).charAt(0);
    }

    /**
     * Access to the string table.
     *
     * @param pIndex string id
     * @return the string
     */
    public static String getString(final int pIndex) {
        if (pIndex == 27) {
            DebugLog.debug("");
        }
        if (pIndex == 31) {
            DebugLog.debug("");
        }
        // itemIds[pIndex] is used both to pick the chunk and directly as the substring start
        // inside it.
        int textPart = findStringChunk(itemIds[pIndex]);
        int chunkOffset = getStringChunkOffset(textPart);
        short index = itemIds[pIndex];
        // The length is the gap to the next string's offset.
        int len = itemIds[pIndex + 1] - index;

        // When the next offset is -1 or not after this one, the string runs to the chunk end; e.g.
        // offset 10 in a 30-character chunk 0 gives length 20.
        if (len <= 0) {
            // no end offset known: take the rest of the chunk
            len = (chunkOffset + labelTexts[textPart].length()) - index;
        }

        return labelTexts[textPart].substring(index, index + len);
    }

    public static void loadMessageString(final int pStringId, final int pScreenWidth, final int pMarginWidth,
                                         final boolean pUseIcon, final int pParameter, final byte pManualBreaks) {
        new StringBuffer().append("LOADING MESSAGE STRING:").append(pStringId).toString();
        DebugLog.printAtLevel(1, "pStringId==" + pStringId + "pParameter==" + pParameter);
        String tmpString;
        // A parameter of -1 means no '#' substitution.
        if (pParameter == -1) {
            tmpString = getString(pStringId);
        } else {
            tmpString = buildStringPart(pStringId, pParameter);
        }
        // The resolved text is then wrapped into lines for the current width.
        setMessage(tmpString, pScreenWidth, pMarginWidth, pUseIcon, (byte) pManualBreaks);
    }

    /**
     * Load a message string into the text engine and split it into lines.
     *
     * @param pString to process
     * @param pScreenWidth available screen width
     * @param pMarginWidth left and right margin
     * @param pUseIcon whether the first character is an icon
     * @param pManualBreaks passed on to the line break calculation
     */
    private static void setMessage(final String pString, final int pScreenWidth, final int pMarginWidth,
                                   final boolean pUseIcon, final byte pManualBreaks) {
        new StringBuffer().append("MessageStrings_loadMessageString: pString=").append(pString).append(" pScreenWidth=")
                .append(pScreenWidth).append(" pMaginWidth=").append(pMarginWidth).append(" pUseIcon=").append(pUseIcon)
                .toString();
        // Line width is the screen minus both margins; e.g. 176 - 2 * 8 = 160.
        itemLimit = (short) (pScreenWidth - (pMarginWidth * 2));
        currentMessage = pString;
        if (pUseIcon) {
            // With an icon, the first character is the icon key and offsetForKey narrows the width
            // for it.
            itemLimit = (short) offsetForKey(pString.charAt(0), itemLimit);
        }

        // narrow the text if a bar is visible
        if (activeSlot != -1) {
            // A visible title bar takes bannerHeight plus one margin; e.g. 160 - (20 + 8) = 132.
            itemLimit = (short) (itemLimit - (bannerHeight + pMarginWidth));
        }

        // The line-start entries must be cleared before wrapping so that unused entries read -1.
        clearSpaceIndices();

        // Start index 1 skips the icon character. The result is the line count stored in
        // labelOffset.
        labelOffset = calculateLineBreaks(currentMessage, itemLimit, pUseIcon ? 1 : 0, pManualBreaks);
    }

    /**
     * Splits a string into lines by pixel width and stores the line start indices.
     *
     * @param pString the text
     * @param pMaxWidth maximum line width in pixels
     * @param pStart index of the first character
     * @param pIndex manual break setting (only logged)
     * @return number of lines
     */
    private static int calculateLineBreaks(
            final String pString,
            final int pMaxWidth,
            final int pStart,
            final int pIndex) {
        DebugLog.debug("MessageStrings_calculateStringLineBreaks(" + pString + "," + pMaxWidth + "," + pStart + "," + pIndex
                + " )");

        int i = pStart;
        int lineStart = pStart;

        // New line starts are written from itemTotal onward.
        int j = itemTotal;
        DebugLog.debug("gSpaceIndecesArray.length==" + animationFrames.length);

        // For start 0 or 1 the first line begins at the start index; for any later start it begins
        // one character earlier.
        if ((i == 0) || (i == 1)) {
            animationFrames[j] = (short) i;
        } else {
            animationFrames[j] = (short) (i - 1);
        }
        // Wrapping is per character, not at spaces. When chars lineStart..i-1 reach pMaxWidth, the
        // character that overflowed starts the next line. E.g. if "ABC" of "ABCDE" is too wide at
        // i = 3, entry 2 is recorded and lineStart becomes 2; the i-- followed by i++ leaves i at
        // 3.
        while (i < pString.length()) {
            // wrap if text reaches the maximum width
            if (pMaxWidth <= substringWidth(pString, lineStart, i - lineStart)) {
                j += 1;
                animationFrames[j] = (short) (i - 1);
                i--;
                // retry from one char before
                lineStart = i;
            }
            i++;
        }

        // Walks the entries up to the first -1 and logs each one.
        int lineCount = 0;

        while (animationFrames[lineCount] != -1) {
            DebugLog.debug("gSpaceIndecesArray[" + lineCount + "]=" + animationFrames[lineCount]);
            lineCount++;
        }

        DebugLog.debug("lines=" + (j - itemTotal + 1));
        // One line plus one per recorded break; e.g. a single break returns 2.
        return j - itemTotal + 1;
    }
}
