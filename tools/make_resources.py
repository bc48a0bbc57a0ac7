#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources in the packed formats the engine reads.

Run from the project root: python3 tools/make_resources.py
/m is the packed resource file (a length, then a section offset table and the sections); /txt1 the
strings; /b and /i0../i34 flat-colour placeholder PNGs; /bg.ott the ringing tone.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def be(fmt, *v):
    return struct.pack(">" + fmt, *v)


def arr(fmt, values):
    """An array as the engine reads it: a short count, then the elements."""
    return be("h", len(values)) + b"".join(be(fmt, v) for v in values)


def packed(sections):
    """A packed resource file: int length, byte S, S int offsets (the last an end marker)."""
    head = 1 + 4 * (len(sections) + 1)
    offsets, pos = [], head
    for s in sections:
        offsets.append(pos)
        pos += len(s)
    offsets.append(pos)
    payload = be("b", len(offsets)) + b"".join(be("i", o) for o in offsets) + b"".join(sections)
    return be("i", len(payload)) + payload


def png(width, height, *colours):
    """Flat colour placeholder art: the image is split into 16-pixel-wide columns that take the
    colours in turn; a colour of four values has an alpha (0 is transparent)."""
    alpha = any(len(c) == 4 for c in colours)
    px = [bytes(c if len(c) == 4 or not alpha else tuple(c) + (255,)) for c in colours]
    row = b"\0" + b"".join(px[(x // 16) % len(px)] for x in range(width))
    def chunk(kind, data):
        return be("I", len(data)) + kind + data + be("I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", be("IIBBBBB", width, height, 8, 6 if alpha else 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------------------------------------
# Strings (/txt1): string i is the i-th $...&; ids 0-181.
STRINGS = {
    1: "Poseidon", 2: "Main menu", 3: "Next", 4: "Select", 5: "Next", 6: "Back", 7: "Skip",
    8: "Play", 9: "Continue", 10: "Settings", 11: "Help", 12: "High scores", 13: "Exit",
    14: "Language", 15: "English", 16: "Sound", 17: "Hints", 18: "On", 19: "Off",
    20: "Reset saves", 21: "Yes", 22: "No", 23: "Delete all saves and scores?", 25: "About",
    26: "Poseidon, a game for Nokia phones. Version 1.0.", 27: "Difficulty", 30: "Overwrite this save?",
    31: "Save",
    24: "Use the arrow keys to move, climb and swim, and the fire key to act. The left soft key"
        " opens the menu. The right soft key pauses the game and shows the map of the rooms you"
        " have seen. Reach the end of each level before the clock runs out: the less time you"
        " take, the better your score.",
    49: "Easy", 50: "Normal", 51: "Hard", 96: "Language", 105: "Save slots", 106: "Empty",
    108: "Menu", 111: "Map", 28: "Resume", 29: "Game menu", 112: "Found", 163: "Checkpoint reached.", 170: "A new way has opened.", 32: "The game was interrupted.",
    171: "Rooms", 172: "Time",
    # A cutscene message (script action 36 + id) starts with a speaker code that is not drawn; a
    # space is none (C, D, J, M, N, R and X draw a portrait).
    113: " An old door, locked for years, opens at your touch. A cold wind blows from the sea"
         " beyond it, and somewhere far below the water is rising.",
    114: "Press up beside a low wall to climb onto it.",   # a transition (hint) message
    115: "Level complete", 116: "Game complete",
    117: " You climb out of the flooded caves. The sea is calm again.",   # the last exit's cutscene
}


def txt1():
    return ("TXT1" + "".join("$%s&" % STRINGS.get(i, "-") for i in range(182))).encode("utf-8")


# ---------------------------------------------------------------------------------------------
# Section 8: properties. Each property has a short store of its own; a value is stored less the
# property's minimum, read back with width 16 and shift 0.
PROPERTIES = {
    0: [26, 26, 26, 26],      # font image per character set
    6: [0, 25, 10],           # health an enemy's bite takes (opcode 3), per enemy kind
    12: [0] * 70,             # effect of opcode 69 (and the other effect opcodes) by opcode
    9: [0, 0, 0, 0],          # overlay shift of tile sets 17-20
    11: [114, 163] + [0] * 62,  # string of each transition tile (type 7) by its arg; scripts read 1, 15
}
NUM_PROPERTIES = 14


def properties():
    confs, stores = [], []
    for p in range(NUM_PROPERTIES):
        values = PROPERTIES.get(p, [0] * 64)
        low = min(values)
        confs.append(((low & 0xffff) << 16) | (p << 10) | (16 << 5))
        stores.append(arr("h", [v - low for v in values]))
    types = [0x55] * ((NUM_PROPERTIES + 3) // 4)  # type 1 (shorts) for every store
    return arr("i", confs) + be("b", NUM_PROPERTIES) + arr("b", [t - 256 if t > 127 else t for t in types]) \
        + b"".join(stores)


# ---------------------------------------------------------------------------------------------
# Section 9: layouts. Items are h%, v%, type, then the type's bytes.
COLOURS = [0x000000, 0x102040, 0x204060]


def rect(h, v, colour, w, hh):
    return [h, v, 0, colour, w, hh]


def menu(h, v):
    # hAlign (4 centre), title-to-options gap, option gap, skipped, option/highlight/title fonts
    return [h, v, 3, 4, 24, 16, 0, 0, 1, 2]


def softkeys():
    return [0, 0, 4, 0, 3]


def scrolling_text():
    # width %, hAlign (4 centre), skipped, speed, character set
    return [0, 8, 5, 90, 4, 0, 3, 0]


def score_table(v):
    # skipped, gap above the rows, row gap, skipped, character set
    return [0, v, 6, 0, 8, 16, 0, 0]


LAYOUTS = [
    [rect(0, 0, 0, 100, 100)],                                   # 0 splash
    [rect(0, 0, 1, 100, 100), menu(50, 20), softkeys()],         # 1 menu
    [rect(0, 0, 2, 100, 100), softkeys(), scrolling_text()],     # 2 scrolling text
    [rect(0, 0, 1, 100, 100), score_table(15), softkeys()],      # 3 score table
    [rect(0, 0, 0, 100, 100)],                                   # 4 loading
    [rect(0, 0, 1, 100, 100), [50, 20, 7, 4, 24, 16, 0, 0, 0, 0], softkeys()],  # 5 save slots
    # 6 message: the box draws string frameIndex (style, skipped, skipped, line breaks, skipped)
    [rect(0, 0, 1, 100, 100), [4, 20, 8, 0, 0, 0, 0, 0], softkeys()],
]


def layouts():
    starts, data = [], []
    for items in LAYOUTS:
        starts.append(len(data))
        data.append(len(items))
        for item in items:
            data.extend(item)
    return arr("i", COLOURS) + arr("i", starts) + bytes(b & 0xff for b in data)


# ---------------------------------------------------------------------------------------------
# Section 10: the mode table. Triggers: 0 entry, 1 exit, 2 every frame; menu items and soft keys
# fire triggers 3-31. Soft key trigger 13 fires the highlighted item, 29 goes back.
NUM_MODES = 50
NUM_TRIGGERS = 32
MENU, DIALOG, TEXT, PLAY = 1, 0, 2, 4


MIN_VALUE = -1  # cellMinX: added to every command's value, so values from -1 fit


def mode(m):  # a command that asks for mode m
    return (1 << 14) | (m - MIN_VALUE)


def act(a):  # a command that runs action a
    return (3 << 14) | (a - MIN_VALUE)


def param(var, value):  # a command that sets engine variable var (applyModeParameter) to value
    return (2 << 14) | (var << 10) | (value - MIN_VALUE)


SOUND_TUNE, TEXT_ID, TEXT_PARAMETER, SLOT, DIFFICULTY = 0, 1, 2, 6, 7  # applyModeParameter's variables


def item(label, trigger):
    return (label << 8) | trigger


# mode: (key handler, layout, title, [menu items], (right soft key, left soft key), {trigger: list})
SELECT, BACK = item(4, 13), item(6, 29)
MODES = {
    0: (DIALOG, 0, None, None, None, {0: [act(0)], 2: [act(2), act(3), act(7), param(SOUND_TUNE, 28), act(8)]}),
    # quick launch: no splash wait
    48: (DIALOG, 0, None, None, None, {0: [act(43), act(7), param(SOUND_TUNE, 28), act(8)]}),
    # actions 9 and 13 turn the continue flag (continuing) on and off; action 20 leads to the saves
    2: (MENU, 1, 2, [item(8, 3), item(9, 8), item(10, 4), item(11, 5), item(12, 6), item(13, 7)],
        (SELECT, item(13, 7)),
        {3: [act(13), mode(7)], 8: [act(20)], 4: [mode(10)], 5: [mode(20)], 6: [mode(28)], 7: [act(4)]}),
    6: (MENU, 5, None, [item(0, 3), item(0, 4), item(0, 5)], (SELECT, BACK),
        {3: [param(SLOT, 1), act(23), act(9), mode(8)], 4: [param(SLOT, 2), act(23), act(9), mode(8)],
         5: [param(SLOT, 3), act(23), act(9), mode(8)]}),
    # saving: a used slot asks first (action 41 -> mode 44)
    35: (MENU, 5, None, [item(0, 3), item(0, 4), item(0, 5)], (SELECT, item(6, 6)),
         {3: [param(SLOT, 1), act(41), act(42), mode(33)], 4: [param(SLOT, 2), act(41), act(42), mode(33)],
          5: [param(SLOT, 3), act(41), act(42), mode(33)], 6: [mode(33)]}),
    44: (MENU, 1, 30, [item(21, 3), item(22, 4)], (SELECT, None), {3: [act(42), mode(33)], 4: [mode(35)]}),
    # a new game: the difficulty, then the loading steps, then play
    7: (MENU, 1, 27, [item(49, 3), item(50, 4), item(51, 5)], (SELECT, BACK),
        {3: [param(DIFFICULTY, 1), param(SLOT, 0), mode(8)], 4: [param(DIFFICULTY, 2), param(SLOT, 0), mode(8)],
         5: [param(DIFFICULTY, 3), param(SLOT, 0), mode(8)]}),
    8: (DIALOG, 4, None, None, None, {0: [act(17), act(19)], 2: [act(36), act(37), mode(38)]}),
    38: (PLAY, 0, None, None, None, {0: [act(32)], 2: [act(40)]}),
    9: (DIALOG, 0, None, None, None, {0: [mode(38)]}),
    33: (MENU, 1, 29, [item(28, 3), item(31, 5), item(2, 4)], (SELECT, item(28, 3)),
         {3: [mode(38)], 5: [mode(35)], 4: [act(12), mode(2)]}),
    4: (MENU, 1, 32, [item(9, 3)], (SELECT, None), {3: [act(17), mode(49)]}),
    # opcode 19 shows message 170 here
    5: (DIALOG, 6, None, None, (item(5, 3), item(5, 3)), {3: [mode(38)]}),
    # Action 24 appends the language item (label 96, trigger 28); drawMenu drops it in slot 3.
    10: (MENU, 1, 10, [item(16, 3), item(17, 4), item(20, 5), item(25, 7)], (SELECT, item(6, 6)),
         {0: [act(24)], 3: [mode(11)], 4: [mode(12)], 5: [mode(13)], 6: [mode(2)], 7: [mode(21)],
          28: [mode(34)]}),
    11: (MENU, 1, 16, [item(18, 3), item(19, 4)], (SELECT, BACK),
         {0: [act(25)], 3: [act(10), act(11), param(SOUND_TUNE, 28), act(8), mode(10)],
          4: [act(14), act(11), act(21), mode(10)]}),
    12: (MENU, 1, 17, [item(18, 3), item(19, 4)], (SELECT, BACK),
         {0: [act(26)], 3: [act(27), act(11), mode(10)], 4: [act(28), act(11), mode(10)]}),
    13: (MENU, 1, 23, [item(21, 3), item(22, 4)], (SELECT, BACK), {3: [act(29), mode(10)], 4: [mode(10)]}),
    20: (TEXT, 2, None, None, (BACK, None),
         {0: [param(TEXT_ID, 24), param(TEXT_PARAMETER, -1), act(30)], 2: [act(31)]}),
    21: (TEXT, 2, None, None, (BACK, None),
         {0: [param(TEXT_ID, 26), param(TEXT_PARAMETER, -1), act(30)], 2: [act(31)]}),
    28: (DIALOG, 3, None, None, (item(5, 3), item(6, 4)), {3: [mode(29)], 4: [mode(2)]}),
    29: (DIALOG, 3, None, None, (item(5, 3), item(6, 4)), {3: [mode(30)], 4: [mode(2)]}),
    30: (DIALOG, 3, None, None, (item(5, 3), item(6, 4)), {3: [mode(28)], 4: [mode(2)]}),
    34: (MENU, 1, 14, [item(15, 3)], (SELECT, None), {0: [act(44)], 3: [act(34), act(11), act(33)]}),
    # a transition tile's message (41: string 163, after the room is saved); FIRE returns to play
    40: (DIALOG, 6, None, None, (item(5, 3), item(5, 3)), {3: [mode(38)]}),
    41: (DIALOG, 6, None, None, (item(5, 3), item(5, 3)), {3: [mode(38)]}),
    # the level is done (25: after the boss level); the score is already in its table
    24: (MENU, 1, 115, [item(12, 3), item(2, 4)], (SELECT, None), {3: [mode(28)], 4: [mode(2)]}),
    25: (MENU, 1, 116, [item(12, 3), item(2, 4)], (SELECT, None), {3: [mode(28)], 4: [mode(2)]}),
}


def mode_table():
    words, commands, grid, configs, offsets = [], [], [[0] * NUM_MODES for _ in range(NUM_TRIGGERS)], [], []
    for m in range(NUM_MODES):
        handler, layout, title, items, keys, lists = MODES.get(m, (DIALOG, 0, None, None, None, {}))
        words.append((handler << 24) | layout)
        for trigger, cmds in lists.items():
            grid[trigger][m] = (len(cmds) << 12) | (len(commands) + 1)
            commands.extend(cmds)
        config = []
        if items is not None:
            config += [0] + list(be("hb", -2 if title is None else title, len(items))) + [b for i in items for b in be("h", i)]
        if keys is not None:
            config += [1] + [b for k in keys for b in be("h", -2 if k is None else k)]
        if config:
            offsets.append(len(configs))
            configs += [(items is not None) + (keys is not None)] + config
        else:
            offsets.append(-2)
    signed = lambda v: v - 65536 if v > 32767 else v
    return (arr("i", words) + be("hh", MIN_VALUE, 0) + arr("h", [signed(c) for c in commands])
            + be("b", NUM_TRIGGERS) + b"".join(be("h", v) for row in grid for v in row)
            + arr("h", offsets) + arr("b", [c - 256 if c > 127 else c for c in configs]))



# ---------------------------------------------------------------------------------------------
# Section 2: animations. Frames are made of pieces, pieces of source rectangles of sprite sheets.
NUM_ANIMATIONS = 330           # the HUD draws 295 and 297, dark rooms 298 and 299
A_TURN, A_JUMP, A_FALL, A_CLIMB, A_HANG, A_LEDGE, A_ENEMY_WALK, A_ENEMY_TURN = range(2, 10)
A_SWIM, A_SWIM_MOVE = 10, 11   # water: afloat or hovering under water, a stroke (2 px a frame)
A_IDLE, A_WALK = 61, 66        # ids 61-176 are drawn + currentAction: 61-65 and 66-70 hold nothing or tool 1-4
ANIMATION_FRAMES = {A_IDLE: [1], A_WALK: [1, 1, 2, 2], A_TURN: [1], A_JUMP: [2], A_FALL: [2],
                    A_CLIMB: [1, 1, 2, 2], A_HANG: [1], A_LEDGE: [2], A_ENEMY_WALK: [3], A_ENEMY_TURN: [3],
                    A_SWIM: [1, 1, 1, 2, 2, 2], A_SWIM_MOVE: [1, 1, 2, 2]}
# The second character (excludeB, kind2 1) is drawn from image 2: animation CONOR + a is player
# animation a with his frames 4 and 5 for the player's 1 and 2, and the same box and speed.
CONOR = 12
CONOR_OF = (A_IDLE, A_WALK, A_TURN, A_JUMP, A_FALL, A_CLIMB, A_HANG, A_LEDGE, A_SWIM, A_SWIM_MOVE)
ANIMATION_FRAMES.update({CONOR + a: [f + 3 for f in ANIMATION_FRAMES[a]] for a in CONOR_OF})
# Items: the tools lying (A_ITEM + the currentAction they give - 1), the timed item, a switch off
# and on; the player standing and walking with tool 1-4 in hand.
A_ITEM, A_TIMED, A_SWITCH, A_BLOCK, A_PLATE = 24, 28, 29, 31, 33
ANIMATION_FRAMES.update({A_TIMED: [10], A_SWITCH: [19], A_SWITCH + 1: [20], A_BLOCK: [21], A_BLOCK + 1: [22],
                         A_PLATE: [23], A_PLATE + 1: [24]})  # a block whole and worked, a plate up and down
for tool in range(4):          # frames 6-9 a tool lying, 11-18 the player A/B holding tool 1-4
    ANIMATION_FRAMES[A_ITEM + tool] = [6 + tool]
    ANIMATION_FRAMES[A_IDLE + 1 + tool] = [11 + 2 * tool]
    ANIMATION_FRAMES[A_WALK + 1 + tool] = [11 + 2 * tool, 11 + 2 * tool, 12 + 2 * tool, 12 + 2 * tool]


def rect_word(x, y, w, h):
    v = x | y << 9 | w << 18 | h << 25
    return v - (1 << 32) if v >= 1 << 31 else v


def animations():
    starts, frames = [], []
    for a in range(NUM_ANIMATIONS):
        starts.append(len(frames))
        frames += ANIMATION_FRAMES.get(a, [0])         # frame 0 is empty
    # frames: empty, player A, player B, enemy, second character A, second character B, tools 1-4
    # and the timed item (one piece each), player A and B each with tool 1-4 in hand (two pieces),
    # a switch off and on, a block whole and worked, a plate up and down
    pieces_per_frame = [0, 1, 1, 1, 1, 1] + [1] * 5 + [2] * 8 + [1] * 6
    frame_words = [0, 0 << 16, 1 << 16, 2 << 16, 3 << 16, 4 << 16] \
        + [p << 16 for p in list(range(5, 10)) + list(range(10, 28, 2)) + list(range(27, 32))]  # first piece in bits 16-31
    in_hand = 6 | (-12 & 255) << 8                     # a held tool: 6 px in front of the centre, 12 up
    piece_words = [0 << 16, 1 << 16, 2 << 16, 3 << 16, 4 << 16] + [r << 16 for r in range(5, 10)] \
        + [w for r in range(5, 9) for body in (0, 1) for w in (body << 16, r << 16 | in_hand)] \
        + [r << 16 for r in range(10, 16)]             # rectangle id in bits 16-24
    rects = [rect_word(0, 0, 16, 32), rect_word(16, 0, 16, 32), rect_word(32, 0, 16, 16),
             rect_word(0, 0, 16, 32), rect_word(16, 0, 16, 32)] \
        + [rect_word(16 * i, 0, 8, 8) for i in range(5)] + [rect_word(0, 0, 6, 14), rect_word(16, 0, 6, 14)] \
        + [rect_word(32, 0, 12, 12), rect_word(32, 0, 12, 4), rect_word(48, 0, 12, 4), rect_word(48, 0, 12, 2)]
    rect_anchors = [(0, 31, 8), (0, 31, 8), (1, 15, 8), (2, 31, 8), (2, 31, 8)] \
        + [(3, 7, 4)] * 5 + [(4, 13, 3)] * 2 \
        + [(4, 11, 6), (4, 3, 6), (4, 3, 6), (4, 1, 6)]  # (sheet, anchor y, anchor x)
    boxes_and_speeds = [0] * (CONOR + A_WALK + 1)      # per animation: box row | speed pair << 8
    for a in (A_IDLE, A_TURN, A_FALL, A_CLIMB, A_HANG, A_LEDGE, A_SWIM):
        boxes_and_speeds[a] = 1
    boxes_and_speeds[A_WALK] = 1 << 8 | 1
    boxes_and_speeds[A_JUMP] = 2 << 8 | 1
    boxes_and_speeds[A_ENEMY_WALK] = 3 << 8 | 2
    boxes_and_speeds[A_ENEMY_TURN] = 2
    boxes_and_speeds[A_SWIM_MOVE] = 4 << 8 | 1
    for a in CONOR_OF:
        boxes_and_speeds[CONOR + a] = boxes_and_speeds[a]
    for a in range(A_ITEM, A_PLATE + 2):
        boxes_and_speeds[a] = 3
    boxes = [(13, 31, -7, -31), (13, 15, -7, -15), (7, 7, -3, -7)]  # (width, height, x, y)
    speeds = [3, 0, 0, -12, 2, 0, 2, 0]                # (vx, vy): walk, jump, enemy walk, swim
    return (arr("h", starts) + arr("h", frames) + arr("b", pieces_per_frame) + arr("i", frame_words)
            + arr("i", piece_words) + arr("i", rects)
            + be("h", len(rect_anchors)) + b"".join(be("bbb", *r) for r in rect_anchors)
            + arr("h", boxes_and_speeds) + be("h", len(boxes)) + b"".join(be("bbbb", *b) for b in boxes)
            + arr("b", speeds))


# Section 3: the actors' state machines. Events are opcode sequences (DialogScreen.execute) ended
# by a negative byte; a transition is condition (checkCondition) << 16 | target state << 8 | event.
EVENTS = [[0], [5], [15, 0], [36], [8, 0], [46], [47], [1], [41], [13, 0, 1], [15]]
E_STOP, E_WALK, E_TURN, E_JUMP, E_GRAB, E_UP, E_DOWN, E_HANG, E_OFF, E_LEDGE, E_FLIP = range(1, 12)
IDLE, WALK, TURN, PUSH, JUMP, FALL, CLIMB_UP, CLIMB_DOWN, HANG, LEDGE, SETTLE = range(11)
# Water. 42 "attacking" is the swimming flag: no gravity, and the water holds the body 70-75% under
# (applyHorizontalForces); 43 "draining" is under water: the head is pushed under and the air
# (air, 240 frames) runs out; 45 takes 15 health, then condition 66 waits 20 frames (hurtUntilTick).
EVENTS += [[42, 0, 1], [42, 5], [15, 0, 42], [42, 43, 0, 1], [42, 43, 46, 0], [42, 43, 47, 0],
           [42, 43, 5, 1], [15, 0, 1, 42, 43], [45, 42, 43, 0, 1]]
E_SWIM, E_SWIM_MOVE, E_SWIM_TURN, E_DIVE, E_DIVE_UP, E_DIVE_DOWN, E_DIVE_MOVE, E_DIVE_TURN, E_DROWN = range(12, 21)
SWIM, SWIM_MOVE, SWIM_TURN, DIVE, DIVE_UP, DIVE_DOWN, DIVE_MOVE, DIVE_TURN, DROWN = range(11, 20)
# Items: take the touched item (dropping a held one), drop, use the tool (25 last: it ends the event
# when nothing grabbable is in front), pull a switch (kind2 10-12), press one (kind 12); each waits
# for a new key press (10). Hurt: lose property 6 of the enemy's kind, knocked its way. An enemy's
# bite, its capture; the timed item's refill.
EVENTS += [[0, 23, 10], [0, 17, 10], [0, 10, 24, 25], [0, 10, 11], [0, 10, 21], [3, 62], [72], [55, 57], [89]]
E_TAKE, E_DROP, E_USE, E_PULL, E_PRESS, E_HURT, E_BITE, E_CAUGHT, E_REFILL = range(21, 30)
HANDS, USE, HURT = range(20, 23)


def to(condition, target, event=0):
    return condition << 16 | target << 8 | event


# conditions: 0 timer over, 12 key against facing, 15/16 ladder up/down, 18/19/20 ledges,
# 37 stopped, 38 no key, 42 key along facing, 53 falling, 56/57 up/down, 58/59 ladder ends,
# 65 landed, 78 up with room above; water: 46 body 70% under, 57 down, 62 body under 55% (out of
# the water), 66 out of air, 67 key along facing / 70 up / 71 down with the head under water;
# messages 5 and 6: an enemy's opcode 69/72 hit the player. Items: 23 fire/down touching an item,
# 24 down holding one, 22/27 fire holding one, 26/28 fire touching a switch
HIT = [to(6, HURT, E_HURT), to(5, HURT, E_HURT)]
HANDS_FREE = [to(23, HANDS, E_TAKE), to(24, HANDS, E_DROP), to(22, USE, E_USE), to(26, USE, E_PULL),
              to(28, USE, E_PRESS), to(27, USE, E_USE)]
PLAYER_STATES = [  # (frame time, event, transitions); to(46, SWIM) enters the water
    (15, E_STOP, HIT + [to(46, SWIM), to(53, FALL)] + HANDS_FREE + [to(15, CLIMB_UP, E_GRAB),
                  to(16, CLIMB_DOWN, E_GRAB), to(19, LEDGE), to(18, LEDGE), to(78, JUMP), to(12, TURN), to(42, WALK)]),
    (15, E_WALK, HIT + [to(46, SWIM), to(53, FALL)] + HANDS_FREE + [to(15, CLIMB_UP, E_GRAB),
                  to(16, CLIMB_DOWN, E_GRAB), to(12, TURN), to(37, PUSH), to(38, IDLE), to(78, JUMP)]),
    (2, E_TURN, [to(0, IDLE)]),
    (15, E_STOP, HIT + [to(46, SWIM), to(53, FALL)] + HANDS_FREE + [to(19, LEDGE), to(18, LEDGE), to(78, JUMP),
                  to(12, TURN), to(38, IDLE)]),
    (15, E_JUMP, HIT + [to(15, CLIMB_UP, E_GRAB), to(20, LEDGE), to(53, FALL)]),
    (15, 0, HIT + [to(46, SWIM), to(15, CLIMB_UP, E_GRAB), to(20, LEDGE), to(65, IDLE)]),
    (15, E_UP, [to(58, SETTLE, E_OFF), to(57, CLIMB_DOWN), to(38, HANG)]),
    (15, E_DOWN, [to(59, SETTLE, E_OFF), to(56, CLIMB_UP), to(38, HANG)]),
    (15, E_HANG, [to(56, CLIMB_UP), to(57, CLIMB_DOWN)]),
    (4, E_LEDGE, [to(0, IDLE)]),
    (2, 0, [to(0, IDLE)]),
    # water: afloat (11-13; up at a ladder climbs out), under water (14-18), out of air (19)
    (15, E_SWIM, [to(62, FALL), to(20, LEDGE), to(15, CLIMB_UP, E_GRAB),
                  to(57, DIVE_DOWN), to(12, SWIM_TURN), to(42, SWIM_MOVE)]),
    (15, E_SWIM_MOVE, [to(62, FALL), to(20, LEDGE), to(15, CLIMB_UP, E_GRAB),
                       to(57, DIVE_DOWN), to(12, SWIM_TURN), to(38, SWIM)]),
    (2, E_SWIM_TURN, [to(0, SWIM)]),
    (15, E_DIVE, [to(66, DROWN), to(62, SWIM), to(12, DIVE_TURN), to(70, DIVE_UP), to(71, DIVE_DOWN),
                  to(67, DIVE_MOVE)]),
    (15, E_DIVE_UP, [to(66, DROWN), to(62, SWIM), to(12, DIVE_TURN), to(71, DIVE_DOWN), to(67, DIVE_MOVE),
                     to(38, DIVE)]),
    (15, E_DIVE_DOWN, [to(66, DROWN), to(62, SWIM), to(12, DIVE_TURN), to(70, DIVE_UP), to(67, DIVE_MOVE),
                       to(38, DIVE)]),
    (15, E_DIVE_MOVE, [to(66, DROWN), to(62, SWIM), to(12, DIVE_TURN), to(70, DIVE_UP), to(71, DIVE_DOWN),
                       to(38, DIVE)]),
    (2, E_DIVE_TURN, [to(0, DIVE)]),
    (4, E_DROWN, [to(0, DIVE)]),
    (4, 0, [to(0, IDLE)]),     # hands: taking or dropping an item
    (4, 0, [to(0, IDLE)]),     # use
    (8, 0, [to(0, IDLE)]),     # hurt
]
# An enemy walks and turns at walls (37) and edges (39); touching the player (30) bites it, then the
# enemy stands dazed and rests (the frame word's timer), and a touch while it rests catches it (55
# counts it and plays its cutscene, 57 removes it). State 1 is never updated. Bite lasts one update,
# so the bitten player reads the enemy's speed (opcode 62) before it stops.
ENEMY_STATES = [(15, E_WALK, [to(30, 3, E_BITE), to(37, 2), to(39, 2)]), (15, 0, []), (0, E_FLIP, [to(0, 0)]),
                (1, 0, [to(0, 4)]), (10, E_STOP, [to(0, 5)]), (15, 0, [to(30, 1, E_CAUGHT), to(0, 0)])]
# A stinger (kind 2) stands still and stings a touching player with an effect (opcode 69), then rests.
STINGER = 2
EVENTS += [[69]]
E_STING = len(EVENTS)
STINGER_STATES = [(15, 0, [to(30, 2, E_STING)]), (15, 0, []), (10, 0, [to(0, 0)])]
ITEM, TIMED = 4, 22            # items' kinds; the clock stops kind 22 (and kind2 28) with it
ITEM_STATES = [(15, 0, [to(93, 1)]), (15, 0, [])]  # lying; taken (message 93). A drop restarts it (state -1)
TIMED_STATES = [(15, 0, [to(30, 1, E_REFILL)]), (15, 0, [])]  # lying; used by a touch
SWITCH = 7                     # a switch (kind2 10-12) is off or on, as conditions 95/96 read a parent of kind 7
SWITCH_STATES = [(15, 0, [to(92, 1)]), (15, 0, [to(92, 0)])]  # message 92: pulled (opcode 11)
# A block (kind2 20) is made grabbable on entry (opcode 67); tool 4 used in front of it (condition
# 22, opcode 25) sends message 98, which works it. A plate (kind 12) is pressed by message 94
# (condition 28, opcode 21) and stays down in state 2, as condition 111 reads a parent of kind 12.
BLOCK, PLATE = 9, 12
EVENTS += [[67]]
E_GRABBABLE = len(EVENTS)
BLOCK_STATES = [(15, 0, [to(98, 1)]), (15, 0, [])]
PLATE_STATES = [(15, 0, [to(94, 2)]), (0, 0, []), (15, 0, [])]
# The second character (excludeB) has kind CONOR_KIND: the player's states 0-19, then the hand-off
# states the code names: subState 7 sets 25 (or 27 while swimming) and waits for 26; subState 6
# places him, in 26, half a screen from the player with message 29 and hands over when they touch.
# He runs in (not yet the player, so 30 "touching the player" stops him) and leaves hidden, through
# walls, until he is off screen (81).
CONOR_KIND = 3
C_OUT, C_AWAY, C_OUT_SWIMMING, C_RUN_IN, C_LEAVE = range(25, 30)
EVENTS += [[29, 5]]
E_LEAVE = len(EVENTS)
CONOR_STATES = PLAYER_STATES[:HURT + 1] + [(0, 0, [])] * (C_OUT - HURT - 1) + [
    (15, 0, [to(1, C_LEAVE)]),
    (15, 0, [to(29, C_RUN_IN)]),
    (15, 0, [to(1, C_LEAVE)]),
    (15, E_WALK, [to(30, IDLE)]),
    (15, E_LEAVE, [to(81, C_AWAY)]),
]
STATE_TABLES = {0: (FALL, 0, PLAYER_STATES), 1: (0, 0, ENEMY_STATES),  # kind: (first state, entry event, states)
                CONOR_KIND: (C_AWAY, 0, CONOR_STATES), STINGER: (0, 0, STINGER_STATES), ITEM: (0, 0, ITEM_STATES), TIMED: (0, 0, TIMED_STATES),
                SWITCH: (0, 0, SWITCH_STATES), BLOCK: (0, E_GRABBABLE, BLOCK_STATES), PLATE: (0, 0, PLATE_STATES)}


def state_table(first, entry, states):
    out = be("bBhh", first, entry, sum(len(t) for _, _, t in states), len(states))
    for time, event, transitions in states:
        out += be("bBh", time, event, len(transitions)) + b"".join(be("i", t) for t in transitions)
    return out


def state_machines():
    event_starts, event_bytes = [], []
    for e in EVENTS:
        event_starts.append(len(event_bytes))
        event_bytes += e + [-1]
    tables = [state_table(*STATE_TABLES.get(k, (0, 0, []))) for k in range(32)]
    starts = [sum(len(t) for t in tables[:k]) for k in range(32)]
    return (arr("h", event_starts) + arr("b", event_bytes) + arr("h", starts)
            + be("h", sum(len(t) for t in tables)) + b"".join(tables))


# Section 4: per kind2, per kind, the animation of each state (-1 none).
PLAYER_ANIMATIONS = [A_IDLE, A_WALK, A_TURN, A_IDLE, A_JUMP, A_FALL, A_CLIMB, A_CLIMB, A_HANG, A_LEDGE, A_IDLE]
PLAYER_ANIMATIONS += [A_SWIM, A_SWIM_MOVE, A_SWIM, A_SWIM, A_SWIM, A_SWIM, A_SWIM_MOVE, A_SWIM, A_SWIM]  # water
PLAYER_ANIMATIONS += [A_LEDGE, A_IDLE, A_FALL]    # hands, use, hurt
CONOR_ANIMATIONS = [CONOR + a for a in PLAYER_ANIMATIONS] + [-1] * (C_OUT - len(PLAYER_ANIMATIONS)) + [
    CONOR + A_WALK, -1, CONOR + A_SWIM_MOVE, CONOR + A_WALK, CONOR + A_WALK]
ENEMY_ANIMATIONS = [A_ENEMY_WALK, -1, A_ENEMY_TURN, A_ENEMY_WALK, A_ENEMY_TURN, A_ENEMY_TURN | 40 << 16]
STATE_ANIMATIONS = {0: {0: PLAYER_ANIMATIONS}, 1: {0: [-1] * len(PLAYER_ANIMATIONS), CONOR_KIND: CONOR_ANIMATIONS},
                    28: {TIMED: [A_TIMED, -1]}, 10: {SWITCH: [A_SWITCH, A_SWITCH + 1]},
                    20: {BLOCK: [A_BLOCK, A_BLOCK + 1]}, 18: {PLATE: [A_PLATE, -1, A_PLATE + 1]}}
STATE_ANIMATIONS.update((kind2, {1: ENEMY_ANIMATIONS}) for kind2 in range(73, 79))
STATE_ANIMATIONS[75][STINGER] = [A_ENEMY_TURN] * 3
STATE_ANIMATIONS.update((kind2, {ITEM: [A_ITEM + tool, -1]}) for tool, kind2 in enumerate((14, 16, 17, 15)))


def state_animations():
    blocks = []
    for kind2 in range(79):
        kinds = STATE_ANIMATIONS.get(kind2, {})
        block = arr("h", [0 if k in kinds else -2 for k in range(32)] if kinds else []) + be("h", 0)
        for k in sorted(kinds):
            block += arr("i", kinds[k])
        blocks.append(block)
    starts = [sum(len(b) for b in blocks[:k]) for k in range(79)]
    return arr("i", []) + arr("h", starts) + be("h", 0) + b"".join(blocks)


# Section 5: glyph rectangles of the font image, 94 glyphs ('!'..'~') per character set.
def glyphs(sets=4, count=94):
    g = [(i % 16) * 4 | (i // 16) * 6 << 8 | 3 << 16 | 5 << 21 | 5 << 26 for i in range(count)]
    return be("bh", sets, count) + b"".join(be("i", v) for _ in range(sets) for v in g)


# Section 6: effect patterns: eight patterns, all the inert one.
def effects():
    return arr("h", [0] * 8) + be("b", 1) + arr("b", [0, 1, 0])


# Sections 19 and 7: cutscene scripts, 26 of them. A script is one timed actor that takes one
# behaviour (action << 22) a pass: an action above 36 shows message action - 36 (FIRE pages it),
# 1 to 36 run a script trigger (1 ends the cutscene, 6 completes the level, 13 brings the second
# character in and hands him the keys, 14 lets touching the player hand them back).
def script(*actions):
    return be("h", 1) + be("I", 0x80000000) + be("h", len(actions)) + b"".join(be("i", a << 22) for a in actions)


S_CONOR_IN, S_CONOR_BACK = 12, 13
SCRIPTS = {8: script(36 + 113, 1),        # door tile arg 8: a message
           S_CONOR_IN: script(13, 1), S_CONOR_BACK: script(14, 1),
           23: script(6, 1),             # the end tile of a level
           3: script(36 + 117, 6, 1)}    # the last exit (the end tile at world row 135, column 86)
BLOCKS = [SCRIPTS.get(k, script(1)) for k in range(26)]   # the others end at once


def scripts():
    return b"".join(BLOCKS)


def script_lengths():
    most = max((len(b) - 8) // 4 for b in BLOCKS)   # behaviours of the longest script
    return be("bbh", most, 1, 26) + b"".join(be("h", len(b)) for b in BLOCKS)


# ---------------------------------------------------------------------------------------------
# /lmd and /l01: the levels. Levels 0 (intro) and 1 (ending) have the rooms of level 2, the game.
SKY, WALL, LADDER, LADDER_TOP = range(4)      # tile kinds: tile index and collision type below
TILE_KINDS = {SKY: (0, 0), WALL: (1, 1), LADDER: (2, 2), LADDER_TOP: (3, 7)}
TILE_SET = 4                                  # tile set 4: images 20 and 24
BASE_TILES = [TILE_SET | coll << 3 | index << 6 for index, coll in (TILE_KINDS[k] for k in range(4))]
OVERLAYS = [63]                               # no overlay


# The rooms lie from world row 133, column 44, so that the tile on which triggerTile ends the game
# (world row 135, column 86) is the last exit, up the ladder beyond the water. Positions below count
# from there.
ROW0, COL0 = 133, 44


def code(kind2, kind, col, row, mirrored=0):
    return kind2 | kind << 7 | (COL0 + col) << 13 | (ROW0 + row) << 21 | mirrored << 29


ROOM_0 = [
    "WWWWWWWWWWWWWWWWWWWWWW",
    "W.....................",
    "W.....................",
    "W.....................",
    "W....WWWTWWW..........",
    "W.......L.............",
    "W.......L.............",
    "W.......L.....WW......",
    "W.......L.....WW......",
    "WWWWWWWWWWWWWWWWWWWWWW",
    "WWWWWWWWWWWWWWWWWWWWWW",
]
ROOM_1 = [
    "WWWWWWWWWWWWWWWWWWWWWW",
    ".....................W",
    ".....................W",
    "................TWWWWW",
    "................L..WWW",
    "................L..WWW",
    "..........WWW...L..WWW",
    ".........WWWWW..L..WWW",
    "........WWWWWWW.L..WWW",
    "WWWWWWWWWWWWWWWWWWWWWW",
    "WWWWWWWWWWWWWWWWWWWWWW",
]
ROOMS = [(COL0, ROW0, 2, 1, True), (COL0 + 22, ROW0, 2, 1, True)]    # (col, row, width, height in 11s, lit)
GAME_ACTORS = [code(0, 0, 3, 8), code(1, CONOR_KIND, 42, 2), code(74, 1, 32, 5),  # player, second character, enemy
               code(16, ITEM, 5, 8), code(28, TIMED, 2, 8), code(15, ITEM, 17, 8),  # tools 2 and 4, the timed health item
               code(75, STINGER, 28, 8)]                                            # a stinger
ROOM_0_OBJECTS = [code(10, SWITCH, 10, 8), code(20, BLOCK, 19, 8), code(18, PLATE, 20, 8)]  # pool actors, saved
# with the room when it is left
# Trigger entries (row, col, type, arg, size, subtype): type 8 plays cutscene `arg` once; type 5 the
# same, only while the second character is the active one; type 1 raises the water, once, to row
# `size` (subtype 0: at once); up the ladder beyond the water, a checkpoint (type 7, arg 1: string 163)
# and the last exit.
ROOM_1_TRIGGERS = [(8, 39, 8, S_CONOR_IN, 0, 0), (8, 37, 5, S_CONOR_BACK, 0, 0), (8, 40, 1, 0, 5, 0),
                   (2, 41, 7, 1, 0, 0), (2, 42, 6, 0, 0, 0)]


def pointer_table(fmt, blocks):
    starts = [sum(len(b) for b in blocks[:k]) for k in range(len(blocks))]
    return arr(fmt, starts) + be(fmt, sum(len(b) for b in blocks)) + b"".join(blocks)


def lmd_level(rooms, actors):
    out = be("h", len(rooms)) + b"".join(be("iibb?", *r) for r in rooms)
    out += be("h", len(actors)) + b"".join(be("ii", c, -1) for c in actors)
    return out + arr("h", BASE_TILES) + arr("b", OVERLAYS)


# Triggers: (row, col, type, arg, size, subtype), at the tile of the player's feet.
DOOR, TRANSITION, END = (3, 6, 8, 8, 0, 0), (8, 11, 7, 0, 0, 0), (8, 13, 6, 0, 0, 0)


def room_record(rows, triggers=(), objects=()):
    kinds = {".": SKY, "W": WALL, "L": LADDER, "T": LADDER_TOP}
    tiles = [kinds[c] for row in rows for c in row]
    out = be("h", len(tiles)) + b"".join(be("h", t) for t in tiles)
    out += be("h", len(objects)) + b"".join(be("ii", c, -1) for c in objects)  # no parent
    return out + be("h", len(triggers)) + b"".join(
        be("hhbbhb", ROW0 + row, COL0 + col, kind, arg, ROW0 + size if kind in (1, 12) else size, subtype)
        for row, col, kind, arg, size, subtype in triggers)


def lmd():
    return pointer_table("h", [lmd_level(ROOMS, [code(0, 0, 3, 8)]), lmd_level(ROOMS, []),
                               lmd_level(ROOMS, GAME_ACTORS)])


def l01():
    level = pointer_table("i", [room_record(ROOM_0, [DOOR, TRANSITION, END], ROOM_0_OBJECTS),
                                room_record(ROOM_1, ROOM_1_TRIGGERS)])
    return pointer_table("h", [level, level, level])

# ---------------------------------------------------------------------------------------------
# /bg.ott: a Smart Messaging ringing tone (basic song, one pattern of notes).
# Notes: (value 0 rest, 1 C .. 12 B; duration 0 whole .. 5 1/32).
TUNE = [(1, 3), (5, 3), (8, 3), (1, 2), (8, 3), (5, 3), (3, 2), (0, 3), (6, 3), (10, 3), (8, 2), (0, 2)]


def ott():
    bits = []
    def put(value, count):
        bits.extend((value >> (count - 1 - i)) & 1 for i in range(count))
    put(2, 8)                       # two commands
    put(0x25, 7); put(0, 1)         # ringing tone programming, filler
    put(0x1d, 7); put(1, 3)         # sound, basic song
    put(0, 4)                       # no title
    put(1, 8)                       # one pattern
    put(0, 3); put(0, 2); put(0, 4)  # pattern header, id 0, no loop
    put(2 + len(TUNE), 8)
    put(2, 3); put(1, 2)            # scale 1
    put(4, 3); put(14, 5)           # tempo 125 bpm
    for value, duration in TUNE:
        put(1, 3); put(value, 4); put(duration, 3); put(0, 2)
    put(0, 8)                       # command end
    bits += [0] * (-len(bits) % 8)
    return bytes(int("".join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))


def m_file():
    sections = [b""] * 20
    sections[2] = animations()
    sections[3] = state_machines()
    sections[4] = state_animations()
    sections[5] = glyphs()
    sections[6] = effects()
    sections[7] = scripts()
    sections[8] = properties()
    sections[9] = layouts()
    sections[10] = mode_table()
    sections[19] = script_lengths()
    return packed(sections)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"m": m_file(), "lmd": packed([lmd()]), "l01": packed([l01()]), "txt1": txt1(),
             "b": png(64, 32, (30, 60, 120)), "bg.ott": ott()}
    for i in range(35):
        files["i%d" % i] = png(16, 16, ((i * 53) % 256, (i * 97) % 256, (i * 31) % 256))
    tiles = [(40, 60, 110), (140, 90, 50), (220, 200, 60), (240, 140, 40)]   # sky, wall, ladder, ladder top
    files.update({
        "i0": png(48, 32, (60, 200, 90)),           # the player: two 16x32 frames
        "i1": png(48, 16, (200, 50, 50)),           # the enemy, at x 32
        "i2": png(32, 32, (230, 150, 40)),          # the second character: two 16x32 frames
        "i3": png(80, 16, (230, 230, 60), (230, 120, 230), (120, 230, 230), (250, 250, 250),
                  (250, 80, 120)),                  # tools 1-4 and the timed item, 16 apart
        "i4": png(64, 16, (150, 150, 150), (60, 230, 60), (150, 90, 40), (90, 90, 200)),  # a switch, a block, a plate
        "i16": png(272, 32, (30, 90, 200, 140)),    # the water strips, see-through
        "i25": png(64, 16, *tiles),                 # the ending's tile set
        "i26": png(64, 36, (230, 230, 230)),        # the font: 3x5 glyphs, 16 a row
        "i34": png(36, 21, (90, 90, 90)),           # the HUD strip
    })
    for slot in range(4):
        files["i%d" % (17 + slot)] = png(64, 16, *tiles)
        files["i%d" % (21 + slot)] = png(64, 16, (0, 0, 0, 0))
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
