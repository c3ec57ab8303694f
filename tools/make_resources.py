#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, in the formats GameScreen's loaders read.

i   header: 51 resource types, 574 shorts (key lists, text groups, sprite ranges, frame slots,
    sound groups and slots, menu pages and items), 157 ints (text offsets, sound offsets,
    durations and sizes)
p   palettes          g0, g1 empty, g2 every sprite frame (blank art: one colour per frame)
s   silent WAV clips  l   the 133 texts          b0  the data blocks
Run from anywhere: python3 tools/make_resources.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def shorts(values):
    return struct.pack('>%dh' % len(values), *values)


def ints(values):
    return struct.pack('>%di' % len(values), *values)


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


# ---------------------------------------------------------------- texts (l)
TEXTS = {
    0: 'Game', 1: 'Menu', 2: 'Yes', 3: 'No', 4: '%1?', 5: 'Select', 6: 'Back', 7: 'Change',
    8: 'Exit', 9: 'Resume', 10: 'On', 11: 'Off',
    12: 'Continue', 13: 'New game', 14: 'Options', 15: 'Help', 16: 'High scores', 17: 'Exit',
    18: 'About', 19: 'Loading', 20: 'Reset high scores', 21: 'Volume', 22: 'Sound on',
    23: 'Vibration', 24: 'Resume', 25: 'Quit to menu', 26: 'Back', 27: 'Yes', 28: 'Continue',
    29: '%1. %2 %3', 30: 'Results', 31: 'High scores', 32: 'Player ', 33: 'No', 34: 'Skip',
    35: 'More games', 36: 'Start', 37: 'Version 1.0', 38: 'Next', 39: 'Normal scores',
    40: 'Fast scores', 41: 'Normal game', 42: 'Fast game', 43: '-', 44: 'Players: %1',
    45: 'Enter name',
    46: 'Pinball\nA pinball table with boss stages for 1 to 8 players.',
    47: 'Help\nKeep the ball on the table with the flippers: touch the left or right half of '
        'the table. Nudge the table with the direction keys or a drag, but not too often, or it '
        'tilts.\nFill the four area gauges to open the gate to the boss stage. In the boss stage '
        'steer the ship with left and right or the pointer; it fires by itself.\nThe right soft '
        'key pauses the game.',
    48: 'More games\nPress select to open the games page.',
    73: 'OK', 74: 'Cancel', 75: 'Level %1', 76: 'Ball %1', 77: 'Final level', 78: 'Extra ball',
    79: 'Long ago the table was built.', 80: 'Now it waits for a player.',
    81: 'Main table', 82: 'Upper table', 83: 'Boss zone', 84: 'Left area', 85: 'Right area',
    86: 'Touch the left or right half to flip', 87: 'Hit the chain segments to fill this gauge',
    88: 'Clear the chain to fill this gauge', 89: 'The chain grows faster now',
    90: 'Destroy the boss', 91: 'Hit the targets to fill the gauge',
    92: 'Main table complete', 93: 'Upper table complete', 94: 'Left area complete',
    95: 'Right area complete', 96: 'Level complete', 97: 'Game complete', 98: 'Hit!',
    99: 'Gate open', 100: 'Bank complete', 101: 'Left ramp', 102: 'Right ramp',
    103: 'Targets relit', 104: 'Set complete', 105: 'Target bonus', 106: 'Lock lit',
    107: 'Multiball', 108: 'Chain cleared', 109: 'Gate 1 open', 110: 'Gate 2 open', 111: 'Tilt',
    112: 'Careful', 113: 'Extra ball', 114: 'Bonus %1', 115: 'Combo %1: %2',
    116: 'Final tally', 117: 'Score %1', 118: 'Balls left %1', 119: 'Total %1',
    131: 'The end', 132: 'The end',
}
for n in range(49, 73):
    TEXTS[n] = '-'
for n in range(120, 131):
    TEXTS[n] = 'Credits %d' % (n - 119)
# group 1 holds the intro texts; group 2 is unloaded when a game starts, and every text past the
# intro is used in the game, so group 2 is empty and group 3 holds them all
TEXT_GROUPS = [0, 79, 81, 81, 133]

# ---------------------------------------------------------------- sounds (s)
SOUND_IDS = [4, 5, 7, 9, 10, 11, 13, 14, 15, 16, 17, 21, 22, 25, 27, 28, 29, 32, 33, 34, 35, 36,
             37, 38, 40, 41, 42, 43, 44]
SOUND_SLOTS = {4: 0, 5: 1, 7: 2, 9: 3, 10: 4, 11: 5, 13: 6, 14: 7, 15: 8, 16: 9}
SAMPLES = 80
WAV = (b'RIFF' + struct.pack('<I', 36 + SAMPLES) + b'WAVEfmt ' +
       struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', SAMPLES) +
       b'\x80' * SAMPLES)

# ---------------------------------------------------------------- frames (p, g2)
# palette 0: entry 0 is transparent; the others are RGB565 colours
COLOURS = [0xFFFF, 0xF800, 0x07E0, 0x001F, 0xFFE0, 0x07FF, 0xF81F, 0x8410, 0xFC00, 0x0010, 0x2104]
DARK_BLUE, DARK_GREY = 10, 11
FRAMES = 166
SIZES = {f: (8, 8) for f in range(FRAMES)}
SIZES.update({0: (64, 24), 1: (48, 16), 2: (48, 16), 3: (64, 32), 4: (64, 32), 5: (16, 16),
              6: (16, 16), 7: (64, 32), 8: (24, 24), 9: (24, 24), 10: (16, 16), 11: (64, 64),
              12: (4, 4), 13: (4, 4), 14: (4, 4), 64: (24, 20), 75: (64, 31)})
for f in range(38, 43):
    SIZES[f] = (32, 32)
for f in range(65, 75):
    SIZES[f] = (6, 10)
for f in range(76, 91):
    SIZES[f] = (6, 8)
COLOUR_OF = {11: DARK_BLUE, 75: DARK_GREY, 8: DARK_GREY, 9: DARK_GREY}
for f in range(38, 43):
    COLOUR_OF[f] = DARK_BLUE
COPIES = set(range(98, 108)) | set(range(121, 127)) | {161}   # drawn mirrored and turned


def frame_record(f):
    w, h = SIZES[f]
    colour = COLOUR_OF.get(f, 1 + f % 9)
    tail = b'\x03\x01\x02\x03' if f in COPIES else b'\x00'
    return struct.pack('>HHB', w, h, 0) + bytes([colour]) * (w * h) + tail


def frame_slots():
    slots, n = [], 0
    for f in range(FRAMES):
        slots.append(n)
        n += 4 if f in COPIES else 1
    return slots, n


# ---------------------------------------------------------------- menus (in i)
# Items: type (1 page, 2 action, 3 game action, 4 toggle, 5 slider), option, state, text id
ITEMS = {
    0: (3, 0, 2, 12),    # Continue, shown once a saved game exists
    1: (1, 4, 0, 13),    # New game -> players page
    2: (1, 7, 0, 14),    # Options
    3: (1, 8, 0, 15),    # Help
    4: (1, 11, 0, 16),   # High scores
    5: (2, 1, 0, 17),    # Exit (asks first)
    6: (1, 3, 0, 18),    # About
    7: (2, 1, 0, 20),    # Reset high scores (asks first)
    8: (5, 0, 0, 21),    # Volume slider
    9: (2, 1, 0, 22),    # Sound on (asked at start)
    10: (4, 1, 0, 23),   # Vibration toggle
    11: (3, 0, 0, 24),   # Resume
    12: (3, 1, 0, 25),   # Quit to menu (asks first)
    13: (2, 0, 0, 26),   # Back
    14: (2, 0, 0, 27),   # Yes
    15: (2, 0, 0, 33),   # No
    16: (1, 6, 0, 35),   # More games -> page 6
    17: (3, 0, 0, 36),   # Start a new game
    18: (1, 5, 0, 38),   # Next -> game mode
    19: (1, 9, 0, 39),   # Normal scores
    20: (1, 10, 0, 40),  # Fast scores
    21: (3, 0, 0, 41),   # Normal game
    22: (3, 0, 2, 42),   # Fast game, hidden until unlocked
}
PAGES = {
    0: [0, -1, 8, 0, 1, 2, 3, 4, 6, 5, -1],   # main menu, with a spare slot for item 16
    2: [0, -1, 4, 11, 2, 3, 12],              # in-game menu
    3: [1, -1, 1, 46],                        # about
    4: [3, -1, 8, 0, 18],                     # players (up to 8), then item 18
    5: [0, -1, 2, 21, 22],                    # game mode
    6: [1, -1, 1, 48],                        # more games
    7: [0, 0, 3, 9, 8, 10],                   # options
    8: [1, -1, 1, 47],                        # help
    9: [1, -1, 2, 0],                         # high scores, normal
    10: [1, -1, 2, 1],                        # high scores, fast
    11: [0, -1, 3, 19, 20, 7],                # high-score tables and reset
}

# ---------------------------------------------------------------- keys (in i)
# key index = MIDP key code + 10: up 9, down 8, left 7, right 6, fire 5, left soft 4, right soft 3;
# '0'..'9' 58..67, '*' 52, '#' 45; 57 is the pointer, 68..73 the taps the code makes; 75 is none
UP, DOWN, LEFT, RIGHT, FIRE, SOFT1, SOFT2 = 9, 8, 7, 6, 5, 4, 3
K = {c: 58 + int(c) for c in '0123456789'}
STAR, HASH, NONE = 52, 45, 75
KEYS = ([UP, K['2'], NONE, DOWN, K['8'], NONE, LEFT, K['4'], K['1'], RIGHT, K['6'], K['3']] +
        [NONE] * 8 +
        [SOFT2, 73, STAR, HASH] +                    # 20: in game, to the menu
        [UP, K['2']] + [DOWN, K['8']] +              # 24: menu up, 26: menu down
        [FIRE, SOFT1, K['5'], 72] +                  # 28: select
        [SOFT2, 73, K['0'], NONE] +                  # 32: back
        [NONE] * 4 +
        [FIRE, K['5'], SOFT1, 72, K['0']] +          # 40: in-game confirm
        [RIGHT, 71] + [LEFT, 70] +                   # 45: right, 47: left
        [NONE, NONE])


def header(texts_offsets, sound_offsets):
    b = bytes(3 if i in SOUND_IDS else 0 for i in range(51))
    t = list(KEYS)
    assert len(t) == 51
    t += TEXT_GROUPS
    t += [0, 0, 0] + [FRAMES_TOTAL] * 7
    t += SLOTS
    t += [6, 45, 0, 6]
    t += [SOUND_SLOTS.get(i, 10) if i in SOUND_IDS else 0 for i in range(51)]
    pages, offsets = [], [0] * 24
    for page_id in sorted(PAGES):
        offsets[page_id] = len(pages)
        pages += PAGES[page_id]
    pages += [0] * (119 - len(pages))
    t += pages + offsets
    for k in range(36):
        t += ITEMS.get(k, (0, 0, 2, 43))
    assert len(t) == 574, len(t)
    v = texts_offsets + sound_offsets
    v += [10 if i in SOUND_IDS else 0 for i in range(51)]
    v += [len(WAV) if i in SOUND_IDS else 0 for i in range(51)]
    assert len(v) == 157
    return b + shorts(t) + ints(v)


SLOTS, FRAMES_TOTAL = frame_slots()


# ---------------------------------------------------------------- data (b0)
def data_block():
    b0 = bytearray(26913)

    def put(offset, data):
        b0[offset:offset + len(data)] = data

    put(62, bytes([6, 6] + list(range(12))))                     # unit groups
    put(76, ints([0] * 10 + [192, 287, 14, 15, 241, 242, 0, 0, 8] * 12))   # units
    put(548, bytes([0] * 10 + [2] * 9))                          # sprite ids
    put(567, shorts([128, 230, 128, 115, 128, 0, 0, 0, 256, 0]))  # area origins
    patterns = [(6401, 1)] + [(16002, 2)] * 13
    patterns[3] = patterns[8] = (6402, 2)
    patterns[4], patterns[5], patterns[6] = (9603, 4), (9603, 2), (9603, 1)
    put(587, ints([v for p in patterns for v in p]))            # animation patterns
    parts = [0, 0, 0, 0, 0, 251, 0, 0, 0, 0]
    for p in range(251):
        x, y = (29, 89) if 178 <= p <= 187 else (344, 89) if 231 <= p <= 240 else (192, 287)
        parts += [37, x, y, 0, 0]
    put(699, shorts(parts))                                     # part table
    points = [(2080, 3712), (4064, 3712), (4064, 5488), (2080, 5488), (2080, 5360), (4064, 5360)]
    m = [len(points)] + [c for p in points for c in p] + [110]
    for node in range(110):
        if node == 1:
            m += [0, 1, 1, 5, 0x0B00, 4]                        # the drain line
        elif node == 13:
            m += [0, 4, 4, 0, 0x0090, 1, 0x0090, 2, 0x0040, 3, 0x0090, 0]   # walls
        else:
            m += [0, 0]
    put(3229, shorts(m))                                        # collision map
    model = [4, -256, 0, -256, 256, 0, -256, 256, 0, 256, -256, 0, 256, 21,
             1, 0, 0, 1, 1, 1, 1, 2, 1, 2, 2, 3, 1, 3, 3, 0, 1, 4, 0, 2, 0]
    put(21517, shorts(model))                                   # wireframe model
    loop = [(232, 287), (220, 259), (192, 247), (164, 259), (152, 287), (164, 315), (192, 327),
            (220, 315)]
    path = [0, 16] * 5 + [c for p in loop + loop for c in p]
    put(26489, shorts(path))                                    # runner path
    put(26645, shorts(path))                                    # enemy path
    put(26801, shorts([v for k in range(14) for v in (15, 0, 132 + 8 * k, 234)]))   # scenery
    return bytes(b0)


def main():
    os.makedirs(OUT, exist_ok=True)
    texts = b''
    offsets = []
    for n in range(133):
        offsets += [len(texts)] * TEXT_GROUPS[:4].count(n)
        texts += utf(TEXTS[n])
    sounds = b''
    sound_offsets = []
    for i in range(51):
        sound_offsets.append(len(sounds))
        if i in SOUND_IDS:
            sounds += WAV
    files = {
        'i': header(offsets, sound_offsets),
        'p': bytes([1, len(COLOURS) + 1]) + struct.pack('>%dH' % len(COLOURS), *COLOURS),
        'g2': b''.join(frame_record(f) for f in range(FRAMES)),
        's': sounds,
        'l': texts,
        'b0': data_block(),
    }
    files['g0'] = files['g1'] = b''   # sprites 0 and 1 own no frames: all are in sprite 2
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
