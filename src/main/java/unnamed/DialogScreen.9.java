/*
 * Manages a fixed pool of actors on a tile grid split into rectangular zones, and turns actor
 * state into bytes and back. An actor is spawned into the first pool slot whose kind2 is -1,
 * filled from a packed int, then placed in world pixels (centerX, bottom) and in zone-relative
 * pixels (posX, posY). Placement uses the zone tables cellRow, cellCol, cellWidth and cellHeight
 * together with the static tileSize, all of which must be set before any placement or zone lookup.
 * serializeActor and deserializeActor must read and write fields in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Each instance is one actor. The static fields hold shared level, zone and input state that every
 * method reads or writes directly.
 */
public final class DialogScreen {

	public static boolean flag;
	public static int tileSize;

	public int anchor;
	public DialogScreen parent;
	public byte kind;
	public int data;
	public byte state;
	/** Actor type; -1 marks a free slot in the actor pool. */
	public byte kind2;
	public boolean facingRight;
	public int currentAction;
	public short spriteId;
	public int extra;
	public int posX;
	public int posY;
	public int aux;

	public static DialogScreen player2;
	public static DialogScreen[] enemies;
	public static DialogScreen[] actorPool;

	public static byte activeSlot;

	public static int[] cellRow;
	public static int[] cellCol;
	public static byte[] cellWidth;
	public static byte[] cellHeight;

	/**
	 * Returns null when every slot is taken. Example: packed 5 | 2<<7 | 10<<13 | 3<<21 gives type
	 * 5, kind 2, column 10 and row 3. anchor is packed from the tile column and row before
	 * initActorPosition replaces posX and posY with pixel offsets, so this order must stay.
	 */
	private static DialogScreen spawnActor(int packed, int initialAction, int initialAngle) {
		// The packed value holds the type (bits 0-6), kind (bits 7-12), column (bits 13-20),
		// row (bits 21-28) and facing flag (bit 29).
		for (int idx = 0; idx < actorPool.length; ++idx) {
			DialogScreen actor = actorPool[idx];
			if (actor.kind2 == -1) {
				actor.kind2 = (byte)(packed >> 0 & 127);
				actor.posX = packed >> 13 & 255;
				actor.posY = packed >> 21 & 255;
				actor.kind = (byte)(packed >> 7 & 63);
				actor.facingRight = ((byte)(packed >> 29 & 1) == 1);
				actor.anchor = packPosition(actor.posX, actor.posY);
				actor.resetState();
				initActorPosition(actor);
				actor.spriteId = -1;
				// These are set after resetState and initActorPosition, so they hold whatever
				// those calls did.
				actor.state = -1;
				actor.currentAction = initialAction;
				actor.angle = initialAngle;
				return actor;
			}
		}
		return null;
	}

	public static void initActorPosition(DialogScreen actor) {
		// On entry posX and posY are tile indices. centerX is the middle of the column and bottom
		// is the last pixel row of the tile. With tileSize 16, column 10 and row 3, this gives
		// centerX 168 and bottom 63; kind 2 uses the column's left edge instead, 160.
		actor.centerX = actor.posX * tileSize + tileSize / 2;
		actor.bottom = actor.posY * tileSize + (tileSize - 1);
		if(actor.kind == 2) {
			actor.centerX = actor.posX * tileSize;
		}
		actor.offsetX = 0;
		actor.offsetY = 0;
		int zone = findZoneIndex(actor);
		int rowOffset = cellRow[zone] * tileSize;
		int colOffset = cellCol[zone] * tileSize;
		// Converts world pixels into offsets from the top-left corner of the zone that holds the
		// actor.
		actor.posX = actor.centerX - colOffset;
		actor.posY = actor.bottom - rowOffset;
	    new StringBuffer().append("Adding actor at c: ").append(actor.centerX / tileSize).append(" r: ").append(actor.bottom / tileSize).toString();
	}

	/**
	 * Sets the current zone based on the given ingame x, y co-ordinates and then returns the zone ID,
	 * or -1 if no zone contains them.
	 */
	public static int findZoneAt(int x, int y) {
		for (int zone = 0; zone < cellRow.length; ++zone) {
			// Zone sizes are stored in units of 11 tiles. With cellWidth 2, cellCol 0 and tileSize
			// 16, the zone spans x 0 to 351. Left and top edges are inclusive, right and bottom
			// edges exclusive, and when zones overlap the lowest index wins.
			short height = (short)(cellHeight[zone] * 11);
			short width = (short)(cellWidth[zone] * 11);
			int top = cellRow[zone] * tileSize;
			int bottomEdge = top + height * tileSize;
			int left = cellCol[zone] * tileSize;
			int right = left + width * tileSize;
			if (x >= left && x < right && y >= top && y < bottomEdge) {
				// Only a successful match changes this shared state. The pixel bounds go to
				// AnimationEngine, and lastX and cursorIndex2 receive the zone's size in tiles.
				AnimationEngine.cameraRef = top;
				AnimationEngine.hitCount = bottomEdge;
				AnimationEngine.animFrame = right;
				AnimationEngine.animStep = left;
				lastX = height;
				cursorIndex2 = width;
				levelIndex = zone;
				return zone;
			}
		}
	    new StringBuffer().append("setZone failed to find a zone at x: ").append(x).append(" y: ").append(y).toString();
		return -1;
	}

	public static int findZoneIndex(DialogScreen actor) {
		// Uses the same bounds test as findZoneAt but changes no state, and tests the actor's
		// centerX and bottom.
		for (int zone = 0; zone < cellRow.length; ++zone) {
			short height = (short)(cellHeight[zone] * 11);
			short width = (short)(cellWidth[zone] * 11);
			int top = cellRow[zone] * tileSize;
			int bottomEdge = top + height * tileSize;
			int left = cellCol[zone] * tileSize;
			int right = left + width * tileSize;
			if (actor.centerX >= left && actor.centerX < right && actor.bottom >= top && actor.bottom < bottomEdge) {
				return zone;
			}
		}
	    new StringBuffer().append("checkZone failed to find a zone: ").append(actor.toString()).toString();
		return -1;
	}

	/**
	* Resets the level state for the given room and clears the actor pool.
	*/
	public static void resetLevel(int room) {
		// When levelExit is set, any room passed in is replaced by 34.
		if (levelExit) {
			room = 34;
		}

	    phase2 = 0;
	    currentRoom = room;
	    activeCount = 0;
	    elapsed = 0;
	    // Both bounds start at tile 177 and are moved to lastUpdateTime tiles only when that value
	    // is positive.
	    boundRight = boundLeft = 177 * tileSize;
	    if (AnimationEngine.lastUpdateTime > 0) {
	    	boundLeft = AnimationEngine.lastUpdateTime * tileSize;
	    	boundRight = AnimationEngine.lastUpdateTime * tileSize;
	    }
		int idx;
	    for (idx = 0; idx < areaVisited.length; ++idx) {
	    	areaVisited[idx] = (byte) 0;
	    }

		clearSpriteArray(actorPool);
	    subState = 0;
	}

	/** Per-action value written alongside the serialised actor state. */
	private static byte[] bufferBytes = new byte[29];

	/**
	 * Converts the supplied actor to a byte array.
	 */
	public static byte[] serializeActor(DialogScreen actor) {
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteOutput);
		// -1 is written when the actor has no action, and deserializeActor then skips the effect
		// replay.
		byte quirk = -1;
	    if(actor.actionIndex>=0) {
	    	quirk=bufferBytes[actor.actionIndex];
	    }
		try {
			// The layout is ten ints, four bytes, six booleans and one short, 52 bytes in all. If
			// a write fails, the error is reported and the bytes written so far are still
			// returned.
			dataOutput.writeInt(actor.anchor);
			dataOutput.writeByte(actor.kind);
			dataOutput.writeInt(actor.centerX);
			dataOutput.writeInt(actor.bottom);
			dataOutput.writeByte(actor.state);
			dataOutput.writeInt(actor.angle);
			dataOutput.writeInt(actor.actionIndex);
			dataOutput.writeBoolean(actor.alive);
			dataOutput.writeBoolean(actor.hidden);
			dataOutput.writeBoolean(actor.facingRight);
			dataOutput.writeByte(actor.kind2);
			dataOutput.writeShort(actor.spriteId);
			dataOutput.writeInt(actor.anchorLeft);
			dataOutput.writeInt(actor.anchorRight);
			dataOutput.writeInt(actor.boundTop);
			dataOutput.writeInt(actor.anchorBottom);
			dataOutput.writeBoolean(actor.active);
			dataOutput.writeBoolean(actor.dying);
			dataOutput.writeBoolean(actor.crouched);
			dataOutput.writeByte(quirk);
			// Stores the parent's anchor, or -2 when there is no parent.
			dataOutput.writeInt(actor.parent!=null?actor.parent.anchor:-2);
		} catch (Exception e) {
			ErrorLog.reportError((byte)3, new StringBuffer().append("unable to convert GameLogic object to byte array: ").append(e).toString());
		}

		byte[] bytes = byteOutput.toByteArray();
		try {
			byteOutput.close();
			dataOutput.close();
		} catch (Exception e) {
			ErrorLog.reportError((byte)3, new StringBuffer().append("unable to close output streams: ").append(e).toString());
		}
		return bytes;
	}

	/**
	 * Reads the supplied byte array and stores its state in the supplied actor.
	 */
	public static void deserializeActor(DialogScreen actor, byte[] quirk_state) {
		ByteArrayInputStream byteInput = new ByteArrayInputStream(quirk_state);
		DataInputStream dataInput = new DataInputStream(byteInput);

		try {
			actor.anchor = dataInput.readInt();
			// Fields are read in exactly the order serializeActor writes them. Any change to one
			// method must be mirrored in the other.
			actor.kind = dataInput.readByte();
			actor.centerX = dataInput.readInt();
			actor.bottom = dataInput.readInt();
			actor.state = dataInput.readByte();
			actor.angle = dataInput.readInt();
			actor.actionIndex = dataInput.readInt();
			actor.alive = dataInput.readBoolean();
			actor.hidden = dataInput.readBoolean();
			actor.facingRight = dataInput.readBoolean();
			actor.kind2 = dataInput.readByte();
			actor.spriteId = dataInput.readShort();
			actor.anchorLeft = dataInput.readInt();
			actor.anchorRight = dataInput.readInt();
			actor.boundTop = dataInput.readInt();
			actor.anchorBottom = dataInput.readInt();
			actor.active = dataInput.readBoolean();
			actor.dying = dataInput.readBoolean();
			actor.crouched = dataInput.readBoolean();
			// Read here but only used after the position is rebuilt below.
			byte quirky = dataInput.readByte();
			// The parent anchor is skipped.
			dataInput.readInt();

			//Translate world x,y into zone-relative co-ordinates
			int zone = findZoneIndex(actor);
			// posX and posY are not stored, so they are recomputed from centerX and bottom using
			// the zone found for the actor.
			int rowOffset = cellRow[zone] * tileSize;
			int colOffset = cellCol[zone] * tileSize;
			actor.posX = actor.centerX - colOffset;
			actor.posY = actor.bottom - rowOffset;
			actor.offsetX = 0;
			actor.offsetY = 0;
			// The hit box is the zone-relative position plus the stored edge offsets. For example,
			// posX 40 with anchorLeft -8 gives hitLeft 32.
			actor.hitLeft=actor.posX+actor.anchorLeft;
			actor.hitRight=actor.posX+actor.anchorRight;
			actor.hitTop=actor.posY+actor.boundTop;
			actor.hitBottom=actor.posY+actor.anchorBottom;

			//Quirks
			if(quirky>=0) {
				// actionIndex is cleared before playEffect runs, so the stored action is started
				// again rather than kept.
				actor.actionIndex=-1;
				playEffect(actor, quirky, actor.facingRight);
			}
			dataInput.close();
		} catch (Exception e) {
			// Any exception, such as one from a truncated array, is reported here. The actor keeps
			// whatever fields were read before it.
			ErrorLog.reportError((byte)3, new StringBuffer().append("unable to convert from byte[] to GameLogic: ").append(e).toString());
		}
	}

	/**
	 * Finds a free slot in the actor pool, stores the passed in state there and marks its action as -2.
	 */
	private static void loadIntoFreeActor(byte[] quirk_state) {
		// Only the first free slot is filled. When the pool is full, the state is dropped without
		// a report.
		for(int idx=0; idx<actorPool.length; idx++) {
			if(actorPool[idx].kind2==-1) {
				deserializeActor(actorPool[idx], quirk_state);
				actorPool[idx].action = -2;
				break;
			}
		}
	}

	/**
	 * sectors is indexed in the same way as cellRow, so it must not be longer than cellRow.
	 */
	private static void trimOversizedZones(byte[][][] sectors) {
		for(int codeBase=0; codeBase<sectors.length; codeBase++) {
			int rowOffset=cellRow[codeBase]*tileSize;
			// A zone whose top pixel row lies beyond boundRight has its sector data replaced by an
			// empty array.
			if(rowOffset>boundRight) {
			    new StringBuffer().append("trimming room: ").append(codeBase).toString();
				sectors[codeBase]=new byte[0][];
			}
		}
		for(int codeBase=0; codeBase<enemies.length; codeBase++) {
			if(enemies[codeBase].kind2!=-1) {
				int rowOffset=cellRow[findZoneIndex(enemies[codeBase])]*tileSize;
				if(rowOffset>boundRight) {
					// Enemies standing in such a zone are freed by marking their type -1.
					enemies[codeBase].kind2=-1;
				}
			}
		}
	}

	public int offsetX;
	public int offsetY;
	public int angle;
	public int boundTop;
	public int anchorLeft;
	public int anchorBottom;
	public int anchorRight;
	public int hitTop;
	public int hitLeft;
	public int hitBottom;
	public int hitRight;
	public int centerX;
	public int bottom;
	public boolean hidden;
	public static int[] frameIds;
	public static short[] keyStates;
	public static byte[] extraBytes;
	public static boolean[] blocked;
	public static byte[] areaVisited;
	public static short lastX;
	public static short cursorIndex2;
	public static int subState;
	public static int elapsed;
	public static int currentRoom;
	public static int phase2;
	public static int activeCount;
	public static int levelIndex;
	public static int boundLeft;
	public static int boundRight;
	private static int defaultMode;
	private static boolean shadowHeld;
	private static int lastShadowKey;
	private static boolean lastShadowHeld;
	public static int scale;
	public static boolean levelExit;
	public static boolean inCutscene;
	public int climbTicks;
	public int floatTicks;
	public int actionIndex;
    public boolean dying;
    public boolean alive;
    public boolean active;
    public boolean crouched;
    
    private static void handleKeyPress(int button) {
		// Only the low 6 bits of the key state select the action.
		int keyCode=keyStates[button]&63;
		switch(keyCode) {
			case 3:
			case 4:
			case 5:
			case 8:
			case 9:
				shadowHeld=false;
				if(getSpriteSize(button)==1) {
					shadowHeld=true;
				}
				// The sprite size maps to a mode: 1 gives 2, 2 gives 1, 3 gives 5, and 4 or 5 give
				// 6. Any other size keeps the previous mode.
				switch(getSpriteSize(button)) {
					case 1: defaultMode = 2; break;
					case 2: defaultMode = 1; break;
					case 3: defaultMode = 5; break;
					case 4: defaultMode = 6; break;
					case 5: defaultMode = 6; break;
				}
				// The player's offsets are cleared only when both the mode and the held flag
				// differ from the last press.
				if(lastShadowKey!=defaultMode && lastShadowHeld!=shadowHeld) {
					player2.offsetX=0;
					player2.offsetY=0;
				}
				lastShadowKey = defaultMode;
				lastShadowHeld=shadowHeld;
			    new StringBuffer().append("Setting shadowKeyPress=").append(defaultMode).toString();
				break;
			case 10:
				// Code 10 ends the cutscene and returns player2 to kind 0 with zero offsets.
				inCutscene=false;
				player2.offsetX=0;
				player2.offsetY=0;
				player2.kind=0;
				break;
		}
    }
    
	public static int getScale() {
		// A scale of 0 means unset, and 2 is returned as the default.
		if(scale!=0) {
			return scale;
		}
		return 2;
	}
	
	/**
	 * Moves climbTicks toward floatTicks in steps of 5.
	 */
	private static void stepFloatTicks(DialogScreen actor) {
		// A null actor is ignored.
		if(actor == null) {
			return;
		}
		if(actor.climbTicks!=actor.floatTicks) {
			// Steps are clamped so the target is never overshot. For example, 0 toward 12 gives 5,
			// 10 and then 12.
			if(actor.floatTicks-actor.climbTicks>0) {
				actor.climbTicks=Math.min(actor.climbTicks+5, actor.floatTicks);
			}else{
				actor.climbTicks=Math.max(actor.climbTicks-5, actor.floatTicks);
			}
		}
	}

	public static int packPosition(int x, int y) {
	      new StringBuffer().append("x not a short: ").append(x).toString();
	      new StringBuffer().append("y not a short: ").append(y).toString();

	      // x fills the high 16 bits and y the low 16 bits, each cut to 16 bits. For example, x 10
	      // and y 3 give 655363.
	      return (x&0xffff) << 16 | (y&0xffff) << 0;
	   }

	   private static short unpackX(int packed) {
	      // The cast to short means a stored value above 32767 comes back negative.
	      return (short)(packed>>>16&65535);
	   }
	   
	   private static short unpackY(int packed) {
	      return (short)(packed>>>0&65535);
	   }
    
}
