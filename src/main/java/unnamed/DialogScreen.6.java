/*
 * Interprets per-actor byte scripts: each opcode changes an actor's position, offsets, facing or
 * flags, or hands work to other actors, sounds, effects and cutscenes through AnimationEngine.
 * Actors and most shared game state are static fields of this class, so one actor's opcode can
 * redirect player2, companion, excludeB or pool members by writing their action byte. flagBits,
 * stored through setFlagBits, carries a packed position in its low 32 bits that applyPosition
 * reads, and an attack word in its high 32 bits that opcode 7 reads. A separate routine draws a
 * colour-interpolated bar under a message box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen {

	public static boolean enabled;

	/**
	 * Pixel size of one tile; opcodes 8, 40, 41, 46 and 47 use it to turn tile coordinates into
	 * pixel positions.
	 */
	public static int tileSize;

	public DialogScreen parent;
	public byte kind;
	public int timer;
	public byte state;
	/**
	 * Pending action code written by other actors' opcodes (84, 92, 93, 4 and others); execute
	 * itself never reads it.
	 */
	public byte action;
	public DialogScreen owner;
	public byte kind2;
	public boolean facingRight;
	/**
	 * Chooses the branch taken by opcodes 24 and 25; opcode 23 sets it on player2 from a cell's
	 * kind2, and opcode 102 folds it down.
	 */
	public int currentAction;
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
	public boolean falling;
	/**
	 * Holds packed tile coordinates for opcodes 79, 85 and 95, and a bit index for opcode 101.
	 */
	public int angle;
	public int boundTop;
	public int anchorBottom;
	public byte anchorFlags;
	public int hitBottom;
	public boolean hidden;
	/**
	 * After moveBy in opcode 95, masked to decide whether riders or the actor in the way receive
	 * action 4.
	 */
	public int blockTimer;

	public int climbTicks;

	public int floatTicks;

	/**
	 * Diagonal direction 1 to 4 read by setVelocityFromDirection; any other value means no
	 * movement.
	 */
	public byte attackState;

	/**
	 * Effect slot handle, -1 when none; playEffect allocates it and opcode 2 releases it and sets
	 * it back to -1.
	 */
	public int actionIndex;

	/**
	 * Set to animTick + 20 by opcodes 3, 39 and 45; opcodes 69 and 72 only redirect player2 while
	 * this is zero.
	 */
	public long elapsed2;

	public boolean attacking;

	public boolean draining;

	public boolean dying;

	public boolean hidden2;

	public boolean alive;

	public boolean active;

	public boolean crouched;

	public DialogScreen carried;

	public boolean linked;

	/**
	 * Chooses the cutscene in opcode 55 and the cleared entry in opcode 57, so it must be a valid
	 * index there.
	 */
	public byte carryType;

	public static byte[][][] mapData;
	public static short[] deltaTable;
	public static int[] areaCounts;
	public static boolean[] blocked;
	public static int difficulty;
	public static int flashX;
	public static int flashY;
	public static boolean blinkClock;
	public static long timeLeftMs;
	private static int drawLayer;
	public static int[] levelFlags;
	public static DialogScreen player2;
	public static DialogScreen companion;
	/**
	 * Scanned by opcode 108; an entry with kind2 of -1 is skipped, which is the value opcode 57
	 * writes.
	 */
	public static DialogScreen[] actorPool;
	private static boolean[] cleared;
	public static int actorTopRow;
	public static int phase;
	public static int subState;
	public static int animTick;
	public static int elapsed;
	public static int boundLeft;
	public static int boundRight;
	public static int scrollX;
	public static int dirFlag;
	public static boolean inMenu;
	public static boolean directional;
	public static DialogScreen excludeB;
	public static boolean levelComplete;
	/**
	 * Only the first 10 entries are used, by opcodes 90 and 91.
	 */
	public static DialogScreen[] activeSlots;
	/**
	 * Low 32 bits: packed position for applyPosition; high 32 bits: attack word for opcode 7,
	 * whose lowest bit opcodes 54 and 63 test as 4294967296L.
	 */
	private static long flagBits;
	private static int delayFrames;
	private static boolean blocking;
	private static byte bufferValue;
	/**
	 * Records the effect id for each allocated effect slot, so slot indices must stay below 29.
	 */
	private static byte[] bufferBytes = new byte[29];

	// Runs the actor's script from the given offset; a negative byte ends it.
	public static void execute(DialogScreen actor, byte[] script, int pc) {
		// Execution ends only at a negative byte or an early return in opcodes 25 and 79, so every
		// script must end with a negative byte.
		while(script[pc] >= 0) {
			byte factor;
			// Opcodes with no case here, such as 37, 44, 48, 56, 58, 100 and 111, do nothing but
			// advance pc.
			switch(script[pc] & 255) {
			case 0:
				actor.offsetX = 0;
				break;
			case 1:
				actor.offsetY = 0;
				break;
			case 2:
				if(actor.actionIndex >= 0) {
					AnimationEngine.releaseSlot(actor.actionIndex);
					actor.actionIndex = -1;
				}
				break;
			case 3:
				// Lowers floatTicks by a property looked up from the owner's kind; owner must be
				// set or this throws NullPointerException.
				factor = AnimationEngine.readPropertyByte(6, actor.owner.kind);
				actor.floatTicks -= factor * 100 / 100;
				actor.elapsed2 = (long)(animTick + 20);
				break;
			case 4:
				if(actor.offsetX > 0) {
					actor.facingRight = false;
				} else if(actor.offsetX < 0) {
					actor.facingRight = true;
				}
				break;
			case 5:
				actor.dead = true;
				break;
			case 6:
				// Bit 1 when facing right, 4 otherwise; the actor found above hitBottom then gets
				// action 84 with this actor as owner.
				actor.anchorFlags = actor.facingRight?(byte)1:(byte)4;
				DialogScreen target;
				(target = findSpecialAbove(actor.hitBottom)).action = 84;
				target.owner = actor;
				break;
			case 7:
				actor.hidden = true;
				// The high word's low 3 bits become attackState; if bit 4 is set, states 2 and 4
				// face right and all others face left.
				int packed = (int)(flagBits >> 32);
				actor.attackState = (byte)(packed & 7);
				if((packed & 16) != 0) {
					switch(actor.attackState) {
					case 2:
					case 4:
						actor.facingRight = true;
						break;
					default:
						actor.facingRight = false;
					}
				}

				// Offsets are cleared first so the actor rests at the position applyPosition sets.
				actor.offsetX = 0;
				actor.offsetY = 0;
				applyPosition(actor);
				break;
			case 8:
			case 40:
				actor.hidden = true;
				// Centres the actor in column difficulty and puts it on row flashX's bottom pixel
				// plus flashY; with tileSize 16, difficulty 3, flashX 2 and flashY 0 this gives
				// (56, 47).
				actor.posX = (difficulty * tileSize + tileSize / 2);
				actor.posY = (flashX * tileSize + (tileSize - 1) + flashY);
				actor.facingRight = blinkClock;
				break;
			case 9:
				actor.offsetY += 4;
				break;
			case 10:
				if(actor == player2) {
					AnimationEngine.cutsceneActive = true;
				}
				break;
			case 11:
				int[] kind = new int[]{10, 11, 12};
				DialogScreen carrier;
				(carrier = findCarrier(kind)).action = 92;
				break;
			case 12:
			case 14:
			case 18:
			case 20:
			case 34:
			case 61:
			case 64:
			case 80:
			case 86:
			case 87:
			case 92:
				// The sound id comes from property table 10, indexed by the opcode value itself.
				AnimationEngine.enqueueSound(AnimationEngine.readPropertyByte(10, script[pc]), AnimationEngine.firstRun);
				break;
			case 13:
				applyPosition(actor);
				break;
			case 15:
				actor.facingRight = !actor.facingRight;
				break;
			case 16:
				if(actor == companion) {
					AnimationEngine.enqueueSound((byte)4, AnimationEngine.firstRun);
				}

				if(actor == excludeB) {
					AnimationEngine.enqueueSound((byte)5, AnimationEngine.firstRun);
				}
				break;
			case 17:
				if(actor.parent != null) {
					clearPending();
				}
				break;
			case 19:
				AnimationEngine.showTitleScreen();
				break;
			case 21:
				DialogScreen found;
				(found = findByKind(12)).action = 94;
				break;
			case 22:
				actor.anchorFlags = 24;
				break;
			case 23:
				// Links this actor to the matching cell; cell kind2 14 to 17 maps to player2
				// actions 1, 4, 2 and 3, any other kind leaves player2 unchanged.
				DialogScreen cell = findMatchingCell();
				if(actor.parent != null) {
					clearPending();
				}

				actor.parent = cell;
				switch(cell.kind2) {
				case 14:
					player2.currentAction = 1;
					break;
				case 15:
					player2.currentAction = 4;
					break;
				case 16:
					player2.currentAction = 2;
					break;
				case 17:
					player2.currentAction = 3;
				}

				cell.action = 93;
				break;
			case 24:
				switch(actor.currentAction) {
				case 2:
					playEffect(actor, 7, actor.facingRight);
					AnimationEngine.enqueueSound((byte)6, AnimationEngine.firstRun);
				}
				break;
			case 25:
				DialogScreen neighbor;
				// Returning here ends the whole script, so opcodes after 25 are skipped when no
				// neighbour exists.
				if((neighbor = findActiveNeighbor()) == null) {
					return;
				}

				switch(actor.currentAction) {
				case 1:
					if(neighbor.kind2 == 3) {
						neighbor.action = 85;
					} else if(neighbor.kind2 == 20) {
						neighbor.action = 98;
					}
					break;
				case 2:
					if(neighbor.kind == 3) {
						neighbor.action = 86;
					}
					break;
				case 4:
					if(neighbor.kind2 == 21 && neighbor.state == 1) {
						neighbor.action = 97;
					} else if(neighbor.kind2 == 20) {
						neighbor.action = 98;
					}
				}
				break;
			case 26:
				// Opcodes 26 and 28 set bit 8 plus a side bit chosen by facing, in opposite
				// senses; opcode 32 only ORs in the side bit.
				actor.anchorFlags = 8;
				actor.anchorFlags = (byte)(actor.anchorFlags | (actor.facingRight?1:4));
				break;
			case 27:
				actor.dying = true;
				break;
			case 28:
				actor.anchorFlags = 8;
				actor.anchorFlags = (byte)(actor.anchorFlags | (actor.facingRight?4:1));
				break;
			case 29:
				actor.hidden = true;
				break;
			case 30:
				actor.hidden = false;
				break;
			case 31:
				if(actor.kind2 != 1) {
					actor.offsetY = 4;
				}
				actor.hidden = false;
				break;
			case 32:
				actor.anchorFlags = (byte)(actor.anchorFlags | (actor.facingRight?4:1));
				break;
			case 33:
			case 68:
			case 71:
			case 73:
			case 75:
			case 88:
			case 93:
			case 94:
			case 98:
			case 106:
			case 109:
				playEffect(actor, AnimationEngine.readPropertyByte(12, script[pc]), actor.facingRight);
				break;
			case 35:
				actor.anchorFlags = 18;
				break;
			case 36:
				actor.falling = true;
				break;
			case 38:
				actor.hidden2 = true;
				break;
			case 39:
				int heavyBonus = 0;
				actor.floatTicks -= 50;
				actor.elapsed2 = (long)(animTick + 20);
				break;
			case 41:
				actor.hidden = false;
				actor.offsetY = 0;
				actor.offsetX = 0;
				actor.posX = (difficulty * tileSize + tileSize / 2);
				actor.posY = (flashX * tileSize + (tileSize - 1));
				break;
			case 42:
				actor.attacking = true;
				break;
			case 43:
				actor.draining = true;
				break;
			case 45:
				int lightBonus = 0;
				actor.floatTicks -= 15;
				actor.elapsed2 = (long)(animTick + 20);
				break;
			case 46:
				actor.offsetY = -(tileSize / 3);
				break;
			case 47:
				actor.offsetY = tileSize / 3;
				break;
			// Falls through into 49, so 50 also unhides the actor and clears attackState.
			case 50:
				actor.offsetX = 0;
				actor.offsetY = 0;
				applyPosition(actor);
			case 49:
				actor.hidden = false;
				actor.attackState = 0;
				break;
			case 51:
				setVelocityFromDirection(actor);
				break;
			case 52:
				if(actor == player2 && (phase == 1 || phase == 6)) {
					AnimationEngine.cutsceneActive = true;
				}
				break;
			case 53:
				// Mirrors the diagonal, swapping 1 with 4 and 2 with 3; any other state stops the
				// actor, and facing flips in every case.
				switch(actor.attackState) {
				case 1:
					actor.attackState = 4;
					break;
				case 2:
					actor.attackState = 3;
					break;
				case 3:
					actor.attackState = 2;
					break;
				case 4:
					actor.attackState = 1;
					break;
				default:
					actor.offsetX = 0;
					actor.offsetY = 0;
				}

				actor.facingRight = !actor.facingRight;
				break;
			case 54:
				if((flagBits & 4294967296L) != 0L) {
					actor.facingRight = !actor.facingRight;
				}
				break;
			case 55:
				// Counts the event, moves subState to 3 and starts the cutscene for carryType,
				// with 19 for any unlisted type.
				++elapsed;
				byte cutscene = 0;
				switch(actor.carryType) {
				case 1:
					cutscene = 18;
					break;
				case 2:
					cutscene = 16;
					break;
				case 3:
					cutscene = 17;
					break;
				case 4:
					cutscene = 15;
					break;
				case 5:
					cutscene = 25;
					break;
				default:
					cutscene = 19;
				}

				subState = 3;
				AnimationEngine.triggerCutscene2((byte)cutscene);
				break;
			case 57:
				byte carry = actor.carryType;
				cleared[carry] = true;
				// kind2 of -1 marks the actor as free, and coordinates of -1 move it off the map.
				actor.kind2 = -1;
				actor.centerX = -1;
				actor.bottom = -1;
				actor.posX = -1;
				actor.posY = -1;
				break;
			case 59:
				actor.facingRight = actor.owner.facingRight;
				break;
			case 60:
				actor.alive = true;
				break;
			case 62:
				actor.offsetX = actor.owner.offsetX;
				break;
			case 63:
				applyPosition(actor);
				if((flagBits & 4294967296L) != 0L) {
					actor.facingRight = !actor.facingRight;
				}

				if(!actor.facingRight) {
					// A left-facing actor is shifted one pixel left of the placed point.
					--actor.posX;
				}

				actor.dead = true;
				actor.falling = true;
				actor.hidden = true;
				break;
			case 65:
				actor.active = false;
				break;
			case 66:
				actor.alive = false;
				break;
			case 67:
				actor.crouched = true;
				break;
			case 69:
				if(player2.elapsed2 == 0L) {
					player2.action = 5;
					player2.owner = actor;
				}

				playEffect(actor, AnimationEngine.readPropertyByte(12, script[pc]), actor.facingRight);
				break;
			case 70:
				actor.energy = AnimationEngine.randomInt(10);
				break;
			case 72:
				if(player2.elapsed2 == 0L) {
					player2.action = 6;
					player2.owner = actor;
				}
				break;
			case 74:
				// Opcodes 74 and 76 set and clear inMenu only once boundRight is at or above this
				// actor's bottom.
				if(boundRight <= actor.bottom) {
					inMenu = true;
				}
				break;
			case 76:
				if(boundRight <= actor.bottom) {
					inMenu = false;
				}
				break;
			case 77:
				player2.climbTicks = 0;
				player2.floatTicks = 0;
				break;
			case 78:
				AnimationEngine.enqueueSound((byte)14, AnimationEngine.firstRun);
				break;
			case 79:
				// With a parent, the parent gets action 89 and the script ends; with no parent and
				// angle of 0 or less it also ends; otherwise control falls into 85.
				if(actor.parent != null) {
					actor.parent.action = 89;
					return;
				}

				if(actor.angle <= 0) {
					return;
				}
			case 85:
				short tileX = unpackX(actor.angle);
				short tileY = unpackY(actor.angle);
				// The row goes first, the column second.
				triggerTile(tileY, tileX);
				break;
			case 81:
				if(actor.parent != null) {
					actor.parent.action = 103;
				}
				break;
			case 82:
				if(actor.parent != null) {
					actor.parent.action = 101;
				}
				break;
			case 83:
				if(actor.parent != null) {
					actor.parent.action = 100;
				}
				break;
			case 84:
				if(actor.parent != null) {
					actor.parent.action = 102;
				}
				break;
			case 89:
				AnimationEngine.enqueueSound((byte)7, AnimationEngine.firstRun);
				// Caps the refill at 100: climbTicks 30 gives 80 and climbTicks 70 gives 100;
				// excludeB copies the value.
				companion.floatTicks = Math.min(player2.climbTicks + 50, 100);
				excludeB.floatTicks = companion.floatTicks;
				break;
			case 90:
				// Removes only the first entry holding this actor.
				for(int slot = 0; slot < 10; ++slot) {
					if(activeSlots[slot] == actor) {
						activeSlots[slot] = null;
						break;
					}
				}
				break;
			case 91:
				// Fills the first entry that is empty or already holds this actor; if all 10 hold
				// others, nothing changes.
				for(int slot = 0; slot < 10; ++slot) {
					if(activeSlots[slot] == null || activeSlots[slot] == actor) {
						activeSlots[slot] = actor;
						break;
					}
				}
				break;
			case 95:
				// State 1 moves along the angle's sign and any other state moves against it, 2
				// pixels per axis; with dx -3, dy 0 and state 1 this gives moveX -2, moveY 0.
				factor = actor.state == 1?(byte)1:-1;
				short dx = unpackX(actor.angle);
				byte step;
				if(dx == 0) {
					step = 0;
				} else {
					step = dx < 0?(byte)-2:2;
				}

				int moveX = step * factor;
				short dy = unpackY(actor.angle);
				if(dy == 0) {
					step = 0;
				} else {
					step = dy < 0?(byte)-2:2;
				}

				int moveY = step * factor;
				// Linked riders move by the same delta first, and a rider that gets blocked
				// receives action 4.
				if(companion.linked && companion.carried == actor) {
					moveBy(companion, moveX, moveY);
					if((companion.blockTimer & 16777472) != 0) {
						companion.action = 4;
					}
				}

				if(excludeB.linked && excludeB.carried == actor) {
					moveBy(excludeB, moveX, moveY);
					if((excludeB.blockTimer & 16777472) != 0) {
						excludeB.action = 4;
					}
				}

				moveBy(actor, moveX, moveY);
				// bits 12..23 of the block state hold the index of the actor in the way
				if((actor.blockTimer & 33554944) != 0 && (actor.blockTimer & ~4095) != 0) {
					int refIndex = actor.blockTimer >> 12 & 4095;
					DialogScreen ref;
					if((ref = resolveActorRef(refIndex)) != null) {
						ref.action = 4;
					}
				}
				break;
			case 96:
				// Saves the current position into halfWidth and bounceTimer.
				actor.halfWidth = actor.posX;
				actor.bounceTimer = actor.posY;
				break;
			case 97:
				switch(actor.kind2) {
				case 25:
					// Sets the vertical bounds relative to the actor's bottom, together with the
					// scroll step that opcode 103 applies and the boundRight value that opcode 104
					// snaps to.
					boundLeft = actor.bottom + actor.boundTop;
					boundRight = actor.bottom + actor.anchorBottom;
					dirFlag = 1;
					scrollX = 8;
				}
				break;
			case 99:
				companion.floatTicks = 100;
				excludeB.floatTicks = 100;
				AnimationEngine.startLevelTransition((byte)1);
				break;
			case 101:
				// Angle 3 ORs in 8; an angle of 8 or more loses its bit when narrowed to byte.
				bufferValue |= 1 << actor.angle;
				AnimationEngine.startLevelTransition((byte)15);
				break;
			case 102:
				actor.anchorFlags = 2;
				// 0 and 1 go to 0, 2 goes to 1, and 3 to 8 go to 2 or 3 by parity (4 gives 2, 5
				// gives 3); other values stay.
				switch(actor.currentAction) {
				case 0:
				case 1:
					actor.currentAction = 0;
					break;
				case 2:
					actor.currentAction = 1;
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					actor.currentAction = 2 + actor.currentAction % 2;
				}
				break;
			case 103:
				actor.offsetY = -scrollX;
				break;
			case 104:
				actor.offsetY = 0;
				actor.bottom = boundRight;
				// Stores bottom in world terms and posY relative to cameraRef.
				actor.posY = boundRight - AnimationEngine.cameraRef;
				break;
			case 105:
				levelComplete = true;
				break;
			case 107:
				AnimationEngine.startEffect(actor.actionIndex, actor, actor, actor.facingRight);
				break;
			case 108:
				// Broadcasts action 108 to every pool actor of kind2 39 or 40.
				for(int idx = 0; idx < actorPool.length; ++idx) {
					if(actorPool[idx].kind2 != -1) {
						DialogScreen other;
						if((other = actorPool[idx]).kind2 == 39 || other.kind2 == 40) {
							other.action = 108;
						}
					}
				}
				break;
			case 110:
				directional = true;
				break;
			case 112:
				delayFrames = 7;
				break;
			case 113:
				player2 = companion;
				break;
			case 114:
				blocking = false;
				break;
			}

			++pc;
		}

	}

	private static void applyPosition(DialogScreen actor) {
		// Does nothing while flagBits is zero; centerX and bottom shift by the same delta as posX
		// and posY, so a move from posX 10 to 40 adds 30 to centerX.
		if(flagBits != 0L) {
			int packed = (int)(flagBits & 4294967295L);
			int oldX = actor.posX;
			int oldY = actor.posY;
			actor.posX = unpackX(packed);
			actor.posY = unpackY(packed);
			actor.centerX += actor.posX - oldX;
			actor.bottom += actor.posY - oldY;
		}
	}

	private static void playEffect(DialogScreen actor, int effectId, boolean facingRight) {
		// The first call allocates a slot and records the effect id; later calls reuse the slot
		// with the new id; the effect starts either way.
		if(actor.actionIndex == -1) {
			actor.actionIndex = AnimationEngine.allocateEffect(effectId);
			bufferBytes[actor.actionIndex] = (byte)effectId;
		} else {
			AnimationEngine.updateEffect(actor.actionIndex, effectId);
		}

		AnimationEngine.startEffect(actor.actionIndex, actor, actor, facingRight);
	}

	private static void drawGradeintBar(Graphics g, int messageId, int dstY, int numLines, int messageArg, int fromColor, int toColor, boolean highlighted, boolean framed) {
		// channels are kept scaled by 1000000 so the per-line steps stay precise
		int fromR = fromColor >>> 16 & 255;
		int fromG = fromColor >>> 8 & 255;
		int fromB = fromColor >>> 0 & 255;
		int toR = toColor >>> 16 & 255;
		int toG = toColor >>> 8 & 255;
		int toB = toColor >>> 0 & 255;
		fromR *= 1000000;
		fromG *= 1000000;
		fromB *= 1000000;
		toR *= 1000000;
		toG *= 1000000;
		toB *= 1000000;
		int lines = numLines;
		// Steps are truncated integer divisions, and numLines must not be zero; red 0 to 255 over
		// 10 lines steps by 25500000, so the last line gets 229.
		int stepR = (toR - fromR) / lines;
		int stepG = (toG - fromG) / lines;
		int stepB = (toB - fromB) / lines;
		DebugLog.log(3, new StringBuffer().append("dstY==").append(dstY).append(";numLines==").append(lines).toString());
		int y = dstY;
		int green = fromG;

		int red;
		// Green advances in the loop update, red and blue in the body, and blue accumulates in
		// fromB itself; lines dstY through dstY + lines - 1 are drawn.
		for(red = fromR; y < dstY + lines; green += stepG) {
			g.setColor(red / 1000000 << 16 | green / 1000000 << 8 | fromB / 1000000 << 0);
			g.drawLine(AnimationEngine.clipX, y, AnimationEngine.menuWidth, y);
			red += stepR;
			fromB += stepB;
			++y;
		}

		// Draws two 2-pixel strips, one at the top edge and one just below the last line.
		if(framed) {
			g.setColor(4377);
			g.fillRect(AnimationEngine.clipX, dstY, AnimationEngine.screenWidth, 2);
			g.fillRect(AnimationEngine.clipX, dstY + lines, AnimationEngine.screenWidth, 2);
		}

		// Drawn last so the message box sits over the bar.
		AnimationEngine.drawMessageBox(messageId, dstY, messageArg, highlighted, drawLayer);
	}

	/**
	 * Zero is refused and leaves the previous value in place; the result tells whether the bits
	 * were stored.
	 */
	private static boolean setFlagBits(long bits) {
		if(bits != 0L) {
			flagBits = bits;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Speed is 6, or 4 for kind2 1; states 1 to 4 give offset signs (+,-), (-,-), (+,+) and (-,+),
	 * and any other state stops the actor.
	 */
	private static void setVelocityFromDirection(DialogScreen actor) {
		byte speed = 6;
		if(actor.kind2 == 1) {
			speed = 4;
		}

		switch(actor.attackState) {
		case 1:
			actor.offsetX = speed;
			actor.offsetY = -speed;
			break;
		case 2:
			actor.offsetX = -speed;
			actor.offsetY = -speed;
			break;
		case 3:
			actor.offsetX = speed;
			actor.offsetY = speed;
			break;
		case 4:
			actor.offsetX = -speed;
			actor.offsetY = speed;
			break;
		default:
			actor.offsetX = 0;
			actor.offsetY = 0;
		}

	}

}
