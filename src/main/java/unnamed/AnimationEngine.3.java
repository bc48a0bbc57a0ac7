/*
 * Loads packed binary resources into memory and reads them through one stream whose byte position
 * is tracked. It draws screen layouts described by instruction bytes (rectangles, images, menus, a
 * soft key bar and scrolling areas), with positions scaled as percentages of the screen size. It
 * wraps message text over lines using a table of line start indices, and it steps scripted actors
 * through behaviour tables. seekResource must run before the read helpers, because it positions
 * dataStream and sets readPosition and sectionEnd, which every helper keeps in step.
 * loadLayoutData must run before drawLayout, and loadBehaviors before loadActors, because the
 * later methods index tables that the earlier ones allocate.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wb.poseidon.game.EngineMIDlet;

/**
 * All engine state is static, so these methods share one resource stream, one layout instruction
 * buffer and one set of actor tables.
 */
public final class AnimationEngine extends TimerTask {

	private static boolean isSettingsMenu=false;

	/**
	 * Set while a layout draws a scrolling text area; suppresses the soft key
	 * bar.
	 */
	private static boolean isPaused=false;

	public static short cursorX;
	public static short cursorY;

	/**
	 * Layout instructions give positions and sizes as percentages: horizontal values are scaled by
	 * screenWidth and vertical ones by screenHeight2, so a value of 50 means half the screen in
	 * that direction.
	 */
	public static short screenWidth;
	public static short screenHeight2;
	/**
	 * drawMenuItems centres the menu header on centerX.
	 */
	public static short centerX;
	public static short centerY;

	public static short focusIndex;
	public static short columnCount;
	public static short bannerOffset;
	public static short bannerHeight;
	public static int hudTop;
	public static int layoutFlags;
	public static int healthPoints;
	/**
	 * Every drawing call in this code goes to this Graphics; drawMenuItems narrows its clip to the
	 * screen size.
	 */
	public static Graphics screenGraphics;
	public static boolean actorsReady;

	public static Random random;

	public static Image backgroundImage;

	public static long startTime;

	public static long frameTime;

	public static short cellSize;

	/**
	 * The selected option when drawing a menu.
	 */
	public static int highlightedOption;

	public static short gaugeValue;

	public static String errorMessage = null;

	/**
	 * The MIDlet.
	 */
	public static EngineMIDlet midlet;

	public static GameCanvas currentScreen;

	public static Timer timer;

	public static TimerTask gameTask;

	/**
	 * The resource files that data is loaded from.
	 */
	public static final String[] resourceNames =
			{"/m", "/lmd", "/l01"};

	/**
	 * Start indices of the lines of the text messages; -1 ends a message.
	 */
	public static short[] animationFrames;

	/**
	 * The line index within a message at which lines marked with '*' are drawn; a marked line on
	 * any other index makes drawWrappedText stop.
	 */
	public static byte bonusTier;

	/**
	 * drawWrappedText draws nothing and returns 0 when messageIndex plus messageStartIndex reaches
	 * this value.
	 */
	public static int maxLength = 155;

	/**
	 * Section offsets of each resource file, read on first access.
	 */
	private static int[][] charTable;

	/**
	 * Current position on file (in bytes).
	 */
	public static int readPosition;

	/**
	 * Ending location in file of current section of file being read.
	 */
	public static int sectionEnd;

	/**
	 * Stream over the currently opened resource file.
	 */
	public static DataInputStream dataStream;

	/**
	 * The index of the currently-opened file.
	 */
	public static int currentResourceFile;

	/**
	 * Cached contents of each resource file.
	 */
	private static byte[][] packedSections;

	/**
	 * Colours used by the layouts.
	 */
	public static int[] colorTable;

	/**
	 * Offsets of the layouts in {@link #sectionTypes}.
	 */
	public static int[] sectionSizes;

	/**
	 * Drawing instructions for the layouts.
	 */
	public static byte[] sectionTypes;

	/**
	 * Read position in {@link #sectionTypes}.
	 */
	public static int dataPos;

	/**
	 * The title of the current menu.
	 */
	public static String headerText;

	/**
	 * Labels of the options in the current menu.
	 */
	public static String[] menuLabels;

	/**
	 * updateActors compares this against -1 after firing a script trigger.
	 */
	public static int gridHeight;

	/**
	 * Actor behavior script index table.
	 */
	private static int[] behaviorTable;

	/**
	 * Packed state of each actor.
	 */
	private static int[] actorStates;

	/**
	 * The number of frames each actor has waited since the last step.
	 */
	private static int[] actorTimers;

	/**
	 * Cumulative byte offsets of the actor data of each level.
	 */
	private static short[] actorOffsets;

	/**
	 * Number of actors read by loadActors; updateActors steps only the first actorCount entries of
	 * actorStates and actorTimers.
	 */
	private static int actorCount;

	/**
	 * The last recorded action ID of any actor.
	 */
	private static int lastActionId;

	/**
	 * Whether the behaviour and actor tables have been allocated.
	 */
	private static boolean behaviorsLoaded;

	/**
	 * Set while the actors wait for an event; while set, an update only
	 * advances the actor timers.
	 */
	private static boolean unitsVisible;

	private static int[] actorQueue;

	/**
	 * Has 79 entries, allocated once by ensureFlagTable and set to -2 by resetFlags.
	 */
	private static short[] flagTable;
	private static short flagCursor;

	/**
	 * Frame start indices of each animation.
	 */
	public static short[] animFrameTable;

	/**
	 * String index of the current menu's title; -2 clears it, -3 means it has
	 * been read.
	 */
	public static short menuSel;

	/**
	 * The options in the current menu. Index zero corresponds to the top option
	 * in the menu.
	 */
	public static short[] menuItems;

	/**
	 * drawMenu checks for the value 4, together with the menu header, to blank the label in slot
	 * 3.
	 */
	public static int appState;

	/**
	 * Soft key codes; bits 8-15 hold the label string indices.
	 */
	public static short[] iconCodes;

	/**
	 * Whether the menu labels have been built from {@link #menuItems}.
	 */
	public static boolean menuBuilt;

	/**
	 * Soft key bar area.
	 */
	public static int barWidth;
	/**
	 * The soft key bar is cleared as a band barWidth wide and barHeight + 2 pixels tall that ends
	 * at barBottom.
	 */
	public static int barBottom;
	public static int barHeight;

	/**
	 * The font colour.
	 */
	public static int fontColor;

	/**
	 * Draws message lines through drawWrappedText with drawing enabled and returns the vertical
	 * space they took, which is lineHeight for each line handled.
	 */
	private static int drawText(
			final String msg,
			final int msgIndex,
			final int startIndex,
			final int x,
			final int y,
			final int areaHeight,
			final int lineHeight, // spacing between
			final int fontType,
			final int minY)
	{
		return drawWrappedText(
				msg,
				msgIndex,
				startIndex,
				x,
				y,
				areaHeight,
				lineHeight,
				fontType,
				minY,
				true);
	}

	/**
	 * Walks the lines of one message from messageStartIndex to the last line that fits in
	 * areaHeight, taking each line's character range from animationFrames at messageIndex + line,
	 * and draws the visible lines at y, y + lineHeight and so on. It returns lineHeight times the
	 * number of lines handled before the end marker, a stopping '*' line or the last line of the
	 * area. Passing drawLine false therefore measures a message's height without drawing it.
	 */
	private static int drawWrappedText(
			final String message,
			final int messageIndex,
			final int messageStartIndex,
			final int x,
			int y, // <- changes
			final int areaHeight,
			final int lineHeight,
			final int fontType,
			final int minY,
			final boolean drawLine)
	{
		new StringBuffer()
				.append("printMessageLine( ")
				.append(message)
				.append(", ")
				.append(messageIndex)
				.append(", ")
				.append(messageStartIndex)
				.append(" ")
				.append(x)
				.append(", ")
				.append(y)
				.append(", ")
				.append(areaHeight)
				.append(", ")
				.append(lineHeight)
				.append(", ")
				.append(fontType)
				.append(", ")
				.append(minY)
				.append(" )").toString();
		DebugLog.debug(new StringBuffer()
				.append("printMessageLine( ")
				.append(message)
				.append(", ")
				.append(messageIndex)
				.append(", ")
				.append(messageStartIndex)
				.append(", ")
				.append(x)
				.append(", ")
				.append(y)
				.append(", ")
				.append(areaHeight)
				.append(", ")
				.append(lineHeight)
				.append(", ")
				.append(fontType)
				.append(", ")
				.append(minY)
				.append(", ")
				.append(drawLine)
				.append(" )")
				.toString());
		// Guards the combined table index; past this limit the method returns 0 without reading
		// animationFrames.
		if (messageIndex + messageStartIndex >= maxLength) {
			return 0;
		}

		int length;
		// Size value passed to drawAlignedString: fontType 1 gives 24, fontType 2 gives 17, and
		// any other value keeps 20.
		int fontly = 20; //set the font size for drawing
		int startIndex;
		int endLine = messageStartIndex
				+ areaHeight / lineHeight
				- 1;
		int spaceUsage = 0;

		switch (fontType) {
		case 1:
			fontly = 24;
			break;
		case 2:
			fontly = 17;
			break;
		}
		for (int line = messageStartIndex; line <= endLine; line++) {
			startIndex = AnimationEngine.animationFrames[messageIndex
					+ line];
			DebugLog.debug(new StringBuffer().append("startIndex=")
					.append(startIndex).toString());
			if (startIndex == -1) {

				break;
			}
			// The entry after a line start gives where that line ends, so the table must hold an
			// entry after every start that is not -1.
			final short endIndex =
					AnimationEngine.animationFrames[messageIndex + line + 1];
			DebugLog.debug(new StringBuffer().append("next=")
					.append(endIndex).toString());
			if (endIndex != -1) {
				length = endIndex - startIndex;
			}
			else {
				// The last line of a message, followed by -1, runs to the end of the string.
				length = message.length() - startIndex;
			}

			new StringBuffer()
					.append("startIndex: ")
					.append(startIndex)
					.append(", length: ")
					.append(length)
					.toString();

			// lines starting with '*' are only drawn on the bonus line
			if (message.charAt(startIndex) == '*') {

				// A marked line is drawn only when its index equals bonusTier; on any other index
				// the loop stops, so no later line of the message is drawn or counted.
				if (line - bonusTier != 0) {

					break;
				}
				// Drops the marker and the character after it from the drawn text.
				length -= 2;
				startIndex += 2;
			}
			new StringBuffer()
					.append("drawing string ")
					.append(message)
					.append(" length ")
					.append(length)
					.append(" at ")
					.append(y)
					.toString();

			// Empty lines, and lines whose y is not greater than minY - lineHeight, are not drawn,
			// yet they still move y down and count toward the returned height. With minY 40 and
			// lineHeight 20, only lines at y greater than 20 are drawn, so starting y above minY
			// hides the first lines while the later ones keep their places.
			if (y > minY - lineHeight
					&& length != 0 && drawLine) {
				DebugLog.debug(
						new StringBuffer().append("drawing string( ")
								.append(message)
								.append(", ")
								.append(startIndex)
								.append(", ")
								.append(length)
								.append(", ")
								.append(x)
								.append(", ")
								.append(y)
								.append(" , ")
								.append(fontly)
								.append(")")
								.toString());
				//draw sub messages
				drawAlignedString(
						message,
						startIndex,
						length,
						x,
						y,
						fontly);
			}

			spaceUsage += lineHeight;
			y += lineHeight;
		}
		return spaceUsage;
	}

	/**
	 * Returns the contents of a file as an input stream.
	 *
	 * @param name the name of the file to open
	 * @return an input stream from the file
	 */
	private static InputStream openResource(String name)
	{
		return midlet.getClass().getResourceAsStream(name);
	}

	/**
	 * Loads the specified file from the archive file.
	 *
	 * @param index the index of the file to load
	 * @return a stream over the contents of the file, or {@code null} on failure
	 */
	private static DataInputStream loadResourceFile(int index)
	{
		try
		{
			System.gc();
			InputStream inputStream;
			byte[] data = null;
			// Each file is read from the application's resources once; later calls wrap the cached
			// bytes in a new stream.
			if (packedSections[index] == null)
			{
				final String packedResource = resourceNames[index];
				new StringBuffer()
						.append("########## LOADING RESOURCE FILE: ")
						.append(packedResource).toString();
				inputStream = midlet.getClass()
						.getResourceAsStream(packedResource);
				// The file starts with a 4-byte big-endian length of the data that follows; bytes
				// 00 00 01 00 give 256. This header is not stored in the cached array, so section
				// offsets count from the first byte after it.
				int temp = inputStream.read() << 24 |
						inputStream.read() << 16 |
						inputStream.read() << 8 |
						inputStream.read() << 0;
				data = new byte[temp];
				inputStream.read(data);
				inputStream.close();
				packedSections[index] = data;
			}
			else
			{
				data = packedSections[index];
			}
			final ByteArrayInputStream byteStream =
					new ByteArrayInputStream(data);
			System.gc();
			// A ByteArrayInputStream built from an array has its mark at the start, so
			// seekResourceFile can rewind it with reset instead of loading the file again.
			return new DataInputStream(byteStream);
		}
		catch (Throwable e)
		{
			// Any failure, including a missing resource, yields null, and seekResourceFile stores
			// that null as dataStream.
			return null;
		}
	}

	/**
	 * Loads the specified file from the archive file, or if it has already been
	 * loaded, skips to the beginning of the file.
	 *
	 * @param index the index of the file to load
	 * @throws Exception if an error is encountered
	 */
	private static void seekResourceFile(int index) throws Exception
	{
		// Loads a new stream only when another file is requested; for the open file, rewinding the
		// in-memory stream to offset 0 is enough.
		if (dataStream == null || index != currentResourceFile)
			dataStream = loadResourceFile(index);
		else
			dataStream.reset();
		// readPosition must match the stream's real offset, because seekResource skips by the
		// difference between the two.
		readPosition = 0;
		currentResourceFile = index;
	}

	/**
	 * Returns the big-endian short stored at {@code pos} in {@code data}.
	 */
	private static short readShortAt(int pos, final byte[] data)
	{
		// Each byte is masked before shifting so the sign of the low byte does not spread; bytes
		// 0x12 and 0x34 at pos give 0x1234.
		return (short)((data[pos++] & 0xff) << 8 | (data[pos] & 0xff) << 0);
	}

	/**
	 * Finds or opens the file referred to in {@code code}.
	 *
	 * @param code bits 10-15 select the file, bits 0-9 the section in it
	 * @throws Exception if an error is encountered
	 */
	public static void seekResource(final int code) throws Exception
	{
		// Code 9 selects file 0, section 9; code 0x0C05 selects file 3, section 5.
		final int fileIndex		= (code >> 10) & 0x3f;
		final int resourceIndex	= (code >>  0) & 0x3ff;

		DebugLog.printAtLevel(2,
				new StringBuffer().append(
					"pResourceCode==")
					.append(resourceIndex)
					.append("||")
					.append(
					"resourceFileIndex==")
					.append(fileIndex).toString());
		// A file's offset table is read once, from the start of the file: a count byte followed by
		// that many ints, each the starting byte of a section.
		if(charTable[fileIndex]==null)
		{
			seekResourceFile(fileIndex);
			final byte sectionCount;
			new StringBuffer()
					.append("########### numResourceSections:")
					.append(sectionCount = readByte()).toString();
			charTable[fileIndex] = new int[sectionCount];

			for (int s = 0; s < sectionCount; s ++)
			{
				charTable[fileIndex][s] = readInt();
			}
		}

		// The stream only moves forward, so a different file, or a target behind the current
		// position, needs a rewind to offset 0 first.
		if(currentResourceFile != fileIndex ||
						charTable[fileIndex][resourceIndex] < readPosition)
			seekResourceFile(fileIndex);

		// Skips forward from the current offset to the start of the section.
		dataStream.skip(charTable[fileIndex][resourceIndex] - readPosition);
		readPosition = charTable[fileIndex][resourceIndex];

		// A section ends where the next one starts, so resourceIndex must be less than the table
		// length minus one; the last entry serves only as an end.
		sectionEnd = charTable[fileIndex][resourceIndex + 1];
	}

	/**
	 * Skips a specified quantity of bytes in the data stream.
	 *
	 * @param n the quantity of bytes to be consumed
	 * @throws an {@code Exception} if an error is encountered
	 */
	public static void skipBytes(int n) throws Exception
	{
		// readPosition grows by n whatever skip actually reports.
		readPosition += n;
		dataStream.skip(n);
	}
	/**
	 * Returns the next byte in the data stream.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static byte readByte() throws Exception
	{
		// Each read helper advances readPosition by the bytes it consumes, so that seekResource
		// can work out how far to skip.
		readPosition++;
		return dataStream.readByte();
	}

	/**
	 * Returns the next byte in the data stream (as a short).
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	private static short readUnsignedByte() throws Exception
	{
		readPosition++;
		return (short) dataStream.readUnsignedByte();
	}

	/**
	 * Returns the next boolean in the data stream.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static boolean readBoolean() throws Exception
	{
		readPosition++;
		return dataStream.readBoolean();
	}

	/**
	 * Returns the next short in the data stream.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static short readShort() throws Exception
	{
		readPosition += 2;
		return dataStream.readShort();
	}

	/**
	 * Returns the next int in the data stream.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static int readInt() throws Exception
	{
		readPosition += 4;
		return dataStream.readInt();
	}

	/**
	 * Returns the next array of bytes in the data stream.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static byte[] readByteArray() throws Exception
	{
		// readShort counts the 2-byte length prefix, and the data bytes are counted after the
		// read.
		final byte[] modelFrameChangeTypes = new byte[readShort()];
		dataStream.read(modelFrameChangeTypes);
		readPosition += modelFrameChangeTypes.length;
		return modelFrameChangeTypes;
	}

	/**
	 * Returns an array of shorts, preceded by a short with the length.
	 *
	 * @throws an {@code IOException} if an error is encountered
	 */
	public static short[] readShortArray() throws Exception
	{
		short[] tmp;
		// tmp is assigned before tmp.length is evaluated, because Java evaluates arguments from
		// left to right.
		readShorts(tmp = new short[readShort()], tmp.length);
		return tmp;
	}

	/**
	 * Returns an array of ints, preceded by a short with the length.
	 */
	public static int[] readIntArray() throws Exception
	{
		final int[] modelFrameBytes = new int[readShort()];

		for (int i = 0; i < modelFrameBytes.length; i ++)
			modelFrameBytes[i] = dataStream.readInt();

		// Elements are read straight from dataStream, so readPosition is advanced once, by 4 bytes
		// per element.
		readPosition += modelFrameBytes.length * 4;
		return modelFrameBytes;
	}

	/**
	 * Fills an array of shorts with values read from the {@code dataStream}.
	 */
	private static void readShorts(short[] data, int n) throws Exception
	{
		for (int i = 0; i < n; i ++)
			data[i] = dataStream.readShort();
		readPosition += n * 2;
	}

	/**
	 * Loads the UI layout data (colours, layout offsets and layout
	 * instructions) from resource 9.
	 */
	private static void loadLayoutData()
	{
		headerText = null;
		// drawMenu indexes menuItems at each of these six slots, so menuItems needs at least six
		// entries.
		menuLabels = new String[6];

		try
		{
			// Code 9 is file 0, section 9: two int arrays, then layout bytes up to sectionEnd.
			seekResource(9);
			colorTable = readIntArray();
			sectionSizes = readIntArray();
			// Whatever remains of the section after the two arrays becomes the layout instruction
			// buffer.
			sectionTypes = new byte[sectionEnd - readPosition];

			for (int i = 0; readPosition < sectionEnd; i ++)
				sectionTypes[i] = readByte();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Draws the layout with the given index.
	 */
	private static void drawLayout(final int offset)
	{
		// sectionSizes maps a layout index to its start in sectionTypes. A layout is a count byte
		// followed by items, each made of hOffset, vOffset and a type byte, then the bytes that
		// the type's helper reads while advancing dataPos. Each helper must read exactly its own
		// bytes for the next item to parse.
		dataPos = (int)sectionSizes[offset];

		// go through the elements of the section
		for(int numberOfSectionItems=(int)sectionTypes[dataPos++],
						currentSectionItem=0;
				currentSectionItem<numberOfSectionItems;
				currentSectionItem++)
		{
			final byte hOffset = sectionTypes[dataPos++];
			DebugLog.printAtLevel(17,
					new StringBuffer().append(
					"hOffset_UILayout_data[").append(dataPos).append(
					"]==")
					.append(sectionTypes[dataPos - 1]).toString());

			final byte vOffset = sectionTypes[dataPos++];
			DebugLog.printAtLevel(17,
					new StringBuffer().append(
					"vOffset_UILayout_data[").append(dataPos).append(
					"]==")
					.append(sectionTypes[dataPos - 1]).toString());
			final byte componentType = sectionTypes[dataPos++];
			DebugLog.printAtLevel(17,
					new StringBuffer().append(
					"componentType_UILayout_data[").append(dataPos).append(
					"]==")
					.append(sectionTypes[dataPos - 1]).toString());

			// Types 0, 1, 3, 4 and 5 are handled here; any other type, including 2, goes to
			// drawCustomComponent with its offsets.
			switch(componentType) {
				case 0:
					drawRect(hOffset, vOffset);
					break;
				case 1:
					drawImage2(hOffset, vOffset);
					break;
				case 3:
					drawMenu(hOffset, vOffset);
					break;
				case 4:
					// Once a scroll area has appeared in this layout, a later soft key bar item is
					// not drawn.
					if(!isPaused)
						drawSoftKeyBar();
					break;
				case 5:
					// The flag stays set for the remaining items of this layout and is cleared
					// when the layout ends.
					isPaused=true;
					drawScrollArea(vOffset);
					break;
				default:
					drawCustomComponent(componentType, hOffset, vOffset);
					break;
			} //end switch
		}//end for
		isPaused=false;
	}

	/**
	 * Reads width, horizontal alignment, a skipped vertical alignment, speed and id. It scales the
	 * y position and the width by screenHeight2 as percentages and passes them to
	 * drawScrollingText. Alignment codes 0, 1 and 4 become 0, 1 and 2; other codes pass through
	 * unchanged. With screenHeight2 320, vOffset 25 and width 50, y is 80 and the width is 160.
	 */
	private static void drawScrollArea(final int vOffset) {

		final byte width = sectionTypes[dataPos++];
		final byte halign = sectionTypes[dataPos++];
		dataPos++;                 //skip vertical alignment
		final byte speed = sectionTypes[dataPos++];
		final byte id = sectionTypes[dataPos++];
		final int scaledY = screenHeight2 * vOffset/100;
		final int scaledWidth = screenHeight2*width/100;
		byte alignment = halign;

		switch (halign) {
			case 0:
				alignment=0;
				break;
			case 1:
				alignment=1;
				break;
			case 4:
				alignment=2;
				break;
			default:
				new StringBuffer().append("Undefined scrolling alignment: ")
						.append(halign).toString();
				break;
		}
		drawScrollingText(alignment,scaledY,scaledWidth,id,speed);

	}

	/**
	 * Draws a filled rectangle per instructions in {@code UILayout_data}.
	 */
	private static void drawRect(final int hOffset, final int vOffset)
	{
		// Reads a colour index and then width and height percentages; with screenWidth 240,
		// hOffset 10 and width 50, the rectangle starts at x 24 and is 120 pixels wide.
		byte colorIndex;
		byte widthInPixels;
		byte heightInPixels;
		final Graphics gfx = screenGraphics;
		final int x, y, width, height;

		colorIndex = sectionTypes[dataPos++];
		widthInPixels = sectionTypes[dataPos++];
		heightInPixels = sectionTypes[dataPos++];
		x = screenWidth * hOffset / 100;
		y = screenHeight2 * vOffset / 100;
		width = screenWidth * widthInPixels / 100;
		height = screenHeight2 * heightInPixels / 100;

		// colorIndex indexes the colorTable filled by loadLayoutData.
		gfx.setColor(colorTable[colorIndex]);
		gfx.fillRect(x, y, width, height);
	}

	/**
	 * Draws an image per instructions in {@code UILayout_data}.
	 */
	private static void drawImage2(final int hOffset, final int vOffset)
	{
		// Reads an image code and two alignment codes; an unknown code adds no anchor bits, so the
		// combined anchor may lack its horizontal or vertical part.
		final byte imageCode;
		final int hAlign, vAlign;

		imageCode = sectionTypes[dataPos++];
		hAlign = horizontalAlignFlag(sectionTypes[dataPos++]);
		vAlign = verticalAlignFlag(sectionTypes[dataPos++]);

		drawImageAt(
				imageCode,
				screenWidth * hOffset / 100,
				screenHeight2 * vOffset / 100,
				hAlign | vAlign);
	}

	/**
	 * Reads a font id and a separation percentage, clears the bar band, and draws two labels with
	 * their bottoms at screenHeight2 - 1. The label of iconCodes[1] is drawn left-aligned at
	 * separation percent of the width, and the label of iconCodes[0] right-aligned at the mirrored
	 * position. With screenWidth 240 and separation 5, the labels sit at x 12 and x 228.
	 */
	private static void drawSoftKeyBar(){
		final byte fontID;
		int   separation, leftOffset, rightOffset;
		int labelIndex1, labelIndex2;

		fontID = sectionTypes[dataPos++];
		separation = sectionTypes[dataPos++];
		leftOffset =screenWidth*separation/100;
		rightOffset =screenWidth*(100-separation)/100;

		selectCharSet((int)fontID);
		fontColor = 0xB6DFED;
		// Label string indices are bits 8-15 of the soft key codes, so 0x1203 gives 0x12; a label
		// index of 182 or more is not drawn.
		labelIndex1 = iconCodes[0] >> 8 & 0xff;
		labelIndex2 = iconCodes[1] >> 8 & 0xff;

		//clear the soft key bar
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, barBottom-barHeight-2,
				barWidth, barHeight + 2);

		fontColor=0xDDDDDD;
		// draw soft keys texts
		if (labelIndex2 >= 0 && labelIndex2 < 182)
			drawString(getString(labelIndex2),
					leftOffset, screenHeight2 - 1,
					Graphics.BOTTOM | Graphics.LEFT);
		if (labelIndex1 >= 0 && labelIndex1 < 182)
			drawString(getString(labelIndex1),
					rightOffset, screenHeight2 - 1,
					Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draw a menu according to {@code UILayout_data}.
	 */
	private static void drawMenu(final int hOffset, final int vOffset)
	{
		// Reads seven bytes: horizontal alignment, the gap from title to first option, the gap
		// between options, one skipped byte, option font, highlighted font and title font. Labels
		// and the title are looked up only while menuBuilt is false and are then kept, so changes
		// to menuItems or menuSel show only after menuBuilt is cleared.
		final int x, hAlign;
		int y;

		hAlign = horizontalAlignFlag(sectionTypes[dataPos++]);
		//gap between the title and the first option
		final byte option_space = sectionTypes[dataPos++];
		//gap between options
		final byte line_space = sectionTypes[dataPos++];
		dataPos++;
		final byte option_font = sectionTypes[dataPos++];
		final byte highlighted_font = sectionTypes[dataPos++];
		final byte heading_font = sectionTypes[dataPos++];

		x = screenWidth * hOffset / 100;
		y = screenHeight2 * vOffset / 100;

		if (!menuBuilt)
		{
			// menuSel -2 drops the title.
			if(menuSel==-2)
				headerText = null;
			for (int i=0; i < menuLabels.length; i ++)
			{
				// Option code -2 marks an empty slot.
				if (menuItems[i] == -2)
				{
					menuLabels[i] = null;
				}
			}
			// An option code equal to this constant in slot 3 becomes an empty slot; because
			// drawMenuItems stops at the first null label, the options after it are hidden too.
			if (menuItems[3] == 0x601C)
			{
				menuItems[3] = -2;
				menuLabels[3] = null;
			}
			for (int i=0; i < menuItems.length; i ++)
			{
				DebugLog.printAtLevel(4,
						new StringBuffer()
								.append("ApplicationLogic.menuOptions[")
								.append(i)
								.append("]==")
								.append(menuItems[i]).toString());
			}

			for (int i=0; i < menuLabels.length; i ++)
			{
				DebugLog.printAtLevel(4,
						new StringBuffer()
								.append("menu_options[")
								.append(i)
								.append("]==")
								.append(menuLabels[i])
								.toString());
			}
			// Fills labels up to the first empty slot, taking each label from bits 8-15 of the
			// option code, so option 0x1203 uses string 0x12. The loop is skipped once menuSel is
			// -3, which keeps the labels from an earlier build.
			for (int i=0; i < menuLabels.length && menuItems[i]!=-2
					&& menuSel!=-3;i++){
				final int labelId = menuItems[i]>>8&0xff;
				menuLabels[i]=getString(labelId);
				headerText=  getString(menuSel);
				// For one specific title with appState 4, slot 3 gets an empty label, so it is
				// drawn blank but still takes up a line.
				if(headerText.equals("设置")&& appState==4)
				{
					isSettingsMenu=true;
					menuLabels[3]="";
				}
				else
				{
					isSettingsMenu=false;
				}
			}
			// The title is looked up once, and menuSel is set to -3 so that later builds keep it.
			if(menuSel!=-2 && menuSel!=-3) {

				headerText=  getString(menuSel);
				menuSel=-3;
			}
			menuBuilt = true;
		}
		// Moves the menu up 5 pixels for one specific title.
		if(headerText.equals("主菜单"))
				y = y-5;
		drawMenuItems(x, y, headerText, menuLabels,
				heading_font, option_font, highlighted_font,
				option_space, line_space, hAlign);
	}

	/**
	 * Draws the header centred on centerX at y, then the options from y + option_space, each
	 * line_space below the last, stopping at the first null label. The option at highlightedOption
	 * uses the highlighted font in white. With y 40, option_space 30 and line_space 20, the
	 * options land at 70, 90 and 110.
	 */
	private static void drawMenuItems(
			int x, int y, String header, String[] options,
			int menuTitle_font, int option_font, int highlighted_font,
			int option_space, int line_space, int hAlignFlag)
	{
		int i;
		int startingY = y;

		// clipRect intersects with the current clip, so drawing stays within the screen area.
		screenGraphics.clipRect(0, 0, screenWidth, screenHeight2);
		screenGraphics.setColor(0xffffff);

		selectCharSet(menuTitle_font);

		if (header != null)
		{
			fontColor=0xAABB00;
			drawString(header, centerX, startingY, Graphics.TOP | Graphics.HCENTER);
		}
		y += option_space;
		for (i = 0; i < options.length; i ++)
		{
			if(options[i]==null){
				break;
			}
			if (i == highlightedOption)
			{
				selectCharSet(highlighted_font);
				//white color
				fontColor=0xffffff;
				options[i].length();
			}
			else
			{
				fontColor=0xB6DFED;
				selectCharSet(option_font);
			}

			drawString(options[i], x, y,
					Graphics.TOP | hAlignFlag);

			y += line_space;
		}
	}

	/**
	 * Maps layout code 2, 3 or 4 to the TOP, BOTTOM or VCENTER anchor; any other code gives 0.
	 */
	private static int verticalAlignFlag(int titGaName)
	{
		int align;
		align = 0;
		switch (titGaName)
		{
			case 2:
				align = Graphics.TOP;
				break;
			case 3:
				align = Graphics.BOTTOM;
				break;
			case 4:
				align = Graphics.VCENTER;
				break;
			default:
				new StringBuffer().append("bad vAlign alignment ").append(titGaName).toString();
				break;
		}
		return align;
	}

	/**
	 * Maps layout code 0, 1 or 4 to the LEFT, RIGHT or HCENTER anchor; any other code gives 0. The
	 * scroll area uses the same three codes.
	 */
	private static int horizontalAlignFlag(int titGaName)
	{
		int align = 0;
		switch (titGaName)
		{
			case 0:
				align = Graphics.LEFT;
				break;
			case 1:
				align = Graphics.RIGHT;
				break;
			case 4:
				align = Graphics.HCENTER;
				break;
			default:
				new StringBuffer().append("bad hAlign alignment ").append(titGaName).toString();
		}
		return align;
	}

	/**
	 * Steps every actor's behaviour script once, returning false when the last action fired in
	 * this pass was 1. An actor state packs a type bit (bit 31) and a behaviour index (bits
	 * 16-30). A behaviour entry packs an animation number plus one (bits 0-9) and a signed 10-bit
	 * action (bits 22-31). An actor fires its action when its timer is 0. It advances to its next
	 * behaviour once its animation ends, once the previous pass's last fired action equals the
	 * magnitude of its negative action, or otherwise on the next pass.
	 */
	private static boolean updateActors()
	{
		int prevLastAction, actorData, actionId, animId,
		behaviourData, delay, nextBehavior;
		boolean advance;

		if (unitsVisible)
		{
			for (int actor = 0; actor < actorCount; actor ++)
			{
				actorTimers[actor] ++;
			}

			return true;
		}

		// The flag is set before the pass and stays set only if no actor advances and every actor
		// that stays in place has a negative action; with no actors, it stays set.
		unitsVisible = true;
		// Waiting actors compare against the last action fired in the previous pass.
		prevLastAction = lastActionId;
		lastActionId = 0;

		for (int actor = 0; actor < actorCount; actor ++)
		{
			actorData = actorStates[actor];
			nextBehavior = 0;
			advance = false;

			final int sid = (actorData >>> 31 & 1);
			int bid = actorData >>> 16 & 0x7fff;

			behaviourData = behaviorTable[bid];
			// A value of 0 in bits 0-9 yields animId -1, meaning no animation.
			animId = (behaviourData >>> 0 & 0x3ff) - 1;
			// The sign extension below turns the field value 0x3FF into -1 and 0x3FE into -2.
			actionId = behaviourData >>> 22 & 0x3ff;

			// sign-extend the 10-bit action id
			if ((actionId & 0x200) != 0)
				actionId |= 0xfffffc00;

			// A timer of 0 means the actor has just entered this behaviour: a positive action
			// fires now, and the actor does not advance in this pass.
			if (actorTimers[actor] == 0)
			{
				new StringBuffer().append("Checking actor ")
						.append(actor).append(", waitingForEvent=")
						.append(unitsVisible).append(" animId=").append(animId)
						.append(", actionId=").append(actionId).toString();
				if (actionId > 0)
				{
					// Actions above 36 show message actionId - 36, so action 40 shows message 4;
					// actions from 1 to 36 run a script trigger.
					if (actionId > 36)
					{
						new StringBuffer().append("script actor ").append(actor)
								.append(" showing msg ").append(actionId - 36).
								toString();
						DialogScreen.showMessage(actionId - 36, -1);
					}
					else if (actionId < 99)
					{
						new StringBuffer().append("script actor ").append(actor)
								.append(" firing ").append(actionId).toString();
						DialogScreen.runScriptTrigger(actionId);

						unitsVisible = gridHeight != -1;
					}
					else
					{
						new StringBuffer().append("script actor ").append(actor)
								.append(" processing application event ")
								.append(actionId).toString();
					}
					// Only the last actor to fire in the pass is remembered.
					lastActionId = actionId;
				}
			}
			else if (actionId < 0)
			{
				// An actor with action -5 advances in the pass after one whose last fired action
				// was 5.
				if (prevLastAction == actionId * -1)
				{
					advance = true;
					new StringBuffer().append("script actor ").append(actor)
							.append(" done waiting for ").append(actionId * -1).
							toString();
				}
				else
				{
					new StringBuffer().append("script actor ").append(actor)
							.append(" waiting on ").append(actionId * -1).
							toString();
				}
			}
			else if (sid == 0 && animId != -1)
			{
				// The animation's frame count is the gap to the next animation's start in
				// animFrameTable, or, for the last animation, the table length minus its start.
				// With a table starting 0, 4, animation 0 has 4 frames, so the actor advances once
				// its timer reaches 3.
				if (actorTimers[actor] >= ((animId + 1 != animFrameTable.length ? animFrameTable[animId + 1]: animFrameTable.length) - animFrameTable[animId]) - 1)
				{
					advance = true;
					new StringBuffer().append("script actor ").append(actor)
							.append(" transitioning out").toString();
				}
			}
			else
			{
				// Type-1 actors, and type-0 actors without an animation, advance in the pass after
				// they fire their action.
				advance = true;
			}
			if (advance)
			{
				if (sid == 0)
				{
					// Type 0 keeps bit 30 and the low two bytes and moves to the next behaviour
					// index.
					int delayIndex = actorData >>> 8 & 0xff & 0xff;
					int sidFlag = actorData >>> 30 & 1;
					int state = actorData >>> 0 & 0xff & 0xff;
					bid ++;

					nextBehavior = (state & 0xff) << 0 |
							(delayIndex & 0xff) << 8 |
							(bid & 0x7fff) << 16 |
							(sidFlag & 0x1) << 30;
				}
				else
				{
					// Besides the type bit and the next index, type 1 keeps only bits 0-1.
					delay = actorData >>> 0 & 0x3;
					bid ++;
					nextBehavior = (sid & 1) << 31 | (bid & 0x7fff) << 16
							| (delay & 0x3) << 0;
				}
				// Resetting the timer makes the new behaviour's action fire in the next pass, and
				// clearing the flag lets that pass run.
				actorStates[actor] = nextBehavior;
				actorTimers[actor] = 0;
				unitsVisible = false;
			}
			else
			{
				actorTimers[actor] ++;
				unitsVisible = unitsVisible && actionId < 0;
			}
		}
		return lastActionId != 1;
	}

	/**
	 * Allocates the behaviour and actor tables and reads the offsets of the
	 * actor data of each level from resource 19, once.
	 */
	private static void loadBehaviors()
	{

		try
		{
			// A non-null behaviour table means the tables exist, so the read is skipped from then
			// on.
			behaviorsLoaded = behaviorTable != null;

			if (!behaviorsLoaded)
			{
				seekResource(19);

				// Section 19 starts with a behaviour count byte, an actor count byte and a short
				// count of level offsets.
				byte actSCount = readByte();
				byte actTCount = readByte();
				short atOffCount = readShort();

				behaviorTable = new int[actSCount];
				actorStates = new int[actTCount];
				actorTimers = new int[actTCount];
				actorOffsets = new short[atOffCount];

				short cursor = 0;

				for (int i = 0; i < atOffCount; i ++)
				{
					// Offsets are stored as deltas and summed, so deltas 10 and 6 give 10 and 16.
					cursor += readShort();
					actorOffsets[i] = cursor;
				}

				behaviorsLoaded = true;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Resets the actor tables and loads the actors and behaviours of the given
	 * level from resource 7.
	 */
	private static void loadActors(byte behaviorId)
	{
		int behaviors;

		try
		{
			seekResource(7);

			// Skips the data of earlier levels one byte at a time: with offsets 10 and 16, level 2
			// skips 16 bytes and level 0 skips none.
			if (behaviorId > 0)
			{
				for (int i = 0; i < actorOffsets[behaviorId - 1]; i ++)
				{
					readByte();
				}
			}
			// Clears the tables so that entries beyond this level's counts are 0.
			for (int i = 0; i < behaviorTable.length; i ++)
			{
				behaviorTable[i] = 0;
			}
			for (int i = 0; i < actorStates.length; i ++)
			{
				actorStates[i] = 0;
				actorTimers[i] = 0;
			}

			// Resets the last action and the wait flag, so the first updateActors pass fires each
			// actor's first action.
			lastActionId = 0;
			unitsVisible = false;

			// The counts read here must not exceed the table sizes set by loadBehaviors. Any
			// failure, including tables not yet allocated, is caught and leaves the tables partly
			// filled.
			actorCount = readShort();

			for (int i = 0; i < actorCount; i ++)
			{
				actorStates[i] = readInt();
			}

			behaviors = readShort();

			for (int i = 0; i < behaviors; i ++)
			{
				behaviorTable[i] = readInt();
			}
			new StringBuffer().append("Loaded ").append(actorCount)
					.append(" actor(s) and ").append(behaviors)
					.append(" behavior(s)").toString();
		}
		catch (Throwable e)
		{
		}
	}

	private static void ensureFlagTable()
	{
		if (flagTable == null) {
			// Size 79, covering indices 0 to 78.
			flagTable = new short[78 + 1];
		}
	}

	private static void resetFlags()
	{
		// ensureFlagTable must have run first.
		for (int i = 0; i < flagTable.length; i ++)
		{
			flagTable[i] = -2;
		}
		actorQueue = null;
		flagCursor = 0;
	}

	/**
	 * Sets every byte to its index.
	 */
	private static void initFlagTable()
	{
		final byte[] flagBytes = new byte[78 + 1];

		// Each entry i holds i, for i from 0 to 78; the array is then passed to loadAnimations.
		for (int i = 0; i < flagBytes.length; i++) {
			flagBytes[i] = (byte)i;
		}
		loadAnimations(flagBytes);
	}
}
