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


def png(width, height, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    def chunk(kind, data):
        return be("I", len(data)) + kind + data + be("I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", be("IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------------------------------------
# Strings (/txt1): string i is the i-th $...&; ids 0-181.
STRINGS = {
    1: "Poseidon", 2: "Main menu", 3: "Menu", 4: "Select", 5: "Next", 6: "Back", 7: "Pause",
    8: "Play", 9: "Continue", 10: "Settings", 11: "Help", 12: "High scores", 13: "Exit",
    14: "Language", 15: "English", 16: "Sound", 17: "Hints", 18: "On", 19: "Off",
    20: "Reset saves", 21: "Yes", 22: "No", 23: "Delete all saves and scores?", 25: "About",
    26: "Poseidon, a game for Nokia phones. Version 1.0.",
    24: "Use the arrow keys to move, climb and swim, and the fire key to act. The left soft key"
        " opens the menu. The right soft key pauses the game and shows the map of the rooms you"
        " have seen. Reach the end of each level before the clock runs out: the less time you"
        " take, the better your score.",
    49: "Easy", 50: "Normal", 51: "Hard", 96: "Language", 105: "Save slots", 106: "Empty",
    108: "Skip", 111: "Resume", 112: "Time", 163: "Loading", 170: "The game was interrupted.",
    171: "Rooms", 172: "Time",
}


def txt1():
    return ("TXT1" + "".join("$%s&" % STRINGS.get(i, "-") for i in range(182))).encode("utf-8")


# ---------------------------------------------------------------------------------------------
# Section 8: properties. Each property has a short store of its own; a value is stored less the
# property's minimum, read back with width 16 and shift 0.
PROPERTIES = {
    0: [34, 34, 34, 34],      # font image per character set
    9: [0, 0, 0, 0],          # overlay shift of tile sets 17-20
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


SOUND_TUNE, TEXT_ID, TEXT_PARAMETER = 0, 1, 2  # applyModeParameter's variables


def item(label, trigger):
    return (label << 8) | trigger


# mode: (key handler, layout, title, [menu items], (right soft key, left soft key), {trigger: list})
SELECT, BACK = item(4, 13), item(6, 29)
MODES = {
    0: (DIALOG, 0, None, None, None, {0: [act(0)], 2: [act(2), act(3), act(7), param(SOUND_TUNE, 28), act(8)]}),
    # quick launch: no splash wait
    48: (DIALOG, 0, None, None, None, {0: [act(43), act(7), param(SOUND_TUNE, 28), act(8)]}),
    2: (MENU, 1, 2, [item(8, 3), item(10, 4), item(11, 5), item(12, 6), item(13, 7)], (SELECT, item(13, 7)),
        {3: [mode(9)], 4: [mode(10)], 5: [mode(20)], 6: [mode(28)], 7: [act(4)]}),
    9: (MENU, 1, 8, [item(6, 3)], (SELECT, BACK), {3: [mode(2)]}),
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
            config += [0] + list(be("hb", title, len(items))) + [b for i in items for b in be("h", i)]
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
    sections[8] = properties()
    sections[9] = layouts()
    sections[10] = mode_table()
    return packed(sections)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"m": m_file(), "txt1": txt1(), "b": png(64, 32, (30, 60, 120)), "bg.ott": ott()}
    for i in range(35):
        files["i%d" % i] = png(16, 16, ((i * 53) % 256, (i * 97) % 256, (i * 31) % 256))
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
