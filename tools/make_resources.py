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
              12: (4, 4), 13: (4, 4), 14: (4, 4), 64: (24, 20), 75: (64, 31),
              15: (32, 4), 16: (2, 34), 17: (2, 114), 18: (20, 20), 19: (128, 3), 20: (22, 3),
              21: (12, 12)})   # 15..21: table parts and scenery (flipper, walls, slings, gates)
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

    # The table, in pixels: a 384 x 345 map of five 128 x 115 areas (0 main table at the bottom
    # middle, 1 upper table, 2 boss zone at the top middle, 3 and 4 the top corners). The ball
    # starts in the launch lane at (192, 285); flippers are units 4 (left) and 5 (right).
    put(62, bytes([1, 1, 4, 5] + [0] * 10))                     # unit groups: left 4, right 5
    units = [[192, 287, 61, 62, 249, 250, 0, 0, 8] for u in range(12)]   # spare units: inert
    units[4] = [150, 314, 57, 58, 241, 242, 0, 0, 160]          # left flipper: pivot, nodes, parts
    units[5] = [234, 314, 59, 60, 243, 244, 0, 0, 160]          # right flipper
    put(76, ints([0] * 10 + [v for u in units for v in u]))    # units
    put(548, bytes([0] * 10 + [2] * 9))                          # sprite ids
    put(567, shorts([128, 230, 128, 115, 128, 0, 0, 0, 256, 0]))  # area origins
    patterns = [(6401, 1)] + [(16002, 2)] * 13
    patterns[3] = patterns[8] = (6402, 2)
    patterns[4], patterns[5], patterns[6] = (9603, 4), (9603, 2), (9603, 1)
    put(587, ints([v for p in patterns for v in p]))            # animation patterns
    # parts: frame, x, y, shown; unplaced parts keep frame 37 at (192, 287), hidden
    place = {8: (21, 226, 296), 9: (21, 150, 296), 36: (20, 181, 334), 107: (19, 128, 114),
             241: (15, 150, 318), 242: (15, 150, 304), 243: (15, 202, 318), 244: (15, 202, 304)}
    for k in range(3):
        place[10 + k] = (13, 240, 258 + 9 * k)                  # right bank lamps
        place[13 + k] = (13, 142, 258 + 9 * k)                  # left bank lamps
        place[20 + k] = (14, 251, 256 + 9 * k)                  # right bank targets
        place[23 + k] = (14, 129, 256 + 9 * k)                  # left bank targets
        place[75 + k] = (13, 171 - 9 * k, 130)                  # upper left bank lamps
        place[78 + k] = (13, 210 + 9 * k, 130)                  # upper right bank lamps
    place.update({26: (14, 215, 244), 27: (14, 225, 241), 28: (14, 160, 244), 29: (14, 150, 241),
                  30: (13, 240, 286), 31: (13, 142, 286), 32: (13, 226, 236), 33: (13, 154, 236)})
    for t in range(20):
        place[37 + t] = (14, 172 + 8 * (t % 5), 230 + 6 * (t // 5))   # grid targets, 5 x 4
    for g, (x, y) in zip((57, 103, 155, 208), ((136, 236), (136, 120), (40, 64), (328, 64))):
        place.update({g: (52, x, y), g + 1: (52, x + 8, y), g + 2: (37, x, y), g + 3: (37, x, y)})
    hidden = (set(range(10, 20)) | set(range(32, 36)) | set(range(61, 71)) | set(range(116, 141)) |
              {60, 106, 158, 211, 242, 244})
    parts = [0, 0, 0, 0, 0, 251, 0, 0, 0, 0]
    for p in range(251):
        frame, x, y = place.get(p, (37, 192, 287))
        if 61 <= p <= 70:
            x, y = 192, 262                                    # crawlers, moved along their path
        elif 116 <= p <= 140:
            x, y = 192, 175                                    # runner chain in the upper table
        elif 178 <= p <= 187 or 231 <= p <= 240:
            x, y = (29, 89) if p < 200 else (344, 89)            # ring items
        parts += [frame, x, y, 0, int(p in place and p not in hidden)]
    put(699, shorts(parts))                                     # part table
    # collision map: edges go with the ball on their right-hand side (walls round the table
    # clockwise, obstacles anticlockwise); flags 0x40 block, 0x80 bounce, high byte the option
    points, nodes = [], {}

    def point(x, y):
        xy = (int(x * 16), int(y * 16))
        if xy not in points:
            points.append(xy)
        return points.index(xy)

    def strip(node, flags, *xys):
        # one strip of edges through the points; flags is one value or one per edge. Edges are
        # cut to 120 px at most: loadMap squares their lengths in an int
        flags = flags if isinstance(flags, list) else [flags] * (len(xys) - 1)
        cut, cut_flags = [xys[0]], []
        for f, (x0, y0), (x1, y1) in zip(flags, xys, xys[1:]):
            n = int(max(abs(x1 - x0), abs(y1 - y0)) // 120) + 1
            cut += [(x0 + (x1 - x0) * k / n, y0 + (y1 - y0) * k / n) for k in range(1, n + 1)]
            cut_flags += [f] * n
        xys, flags = cut, cut_flags
        nodes.setdefault(node, []).append([point(*xys[0])] + [v for f, xy in zip(flags, xys[1:])
                                                             for v in (f, point(*xy))])

    def box(node, flags, x0, y0, x1, y1):                      # a solid block, anticlockwise
        strip(node, flags, (x0, y0), (x0, y1), (x1, y1), (x1, y0), (x0, y0))

    WALL, KICK = 0x40, 0x80 | 0x3E
    strip(13, WALL, (150, 314), (128, 296), (128, 262), (2, 200), (2, 2), (382, 2), (382, 200),
          (256, 262), (256, 296), (234, 314))                  # outer walls down to the pivots
    strip(13, WALL, (382, 343), (2, 343))                      # floor under the drain
    box(13, WALL, 127, 2, 129, 116)                             # boss zone side walls
    box(13, WALL, 255, 2, 257, 116)
    box(14, WALL, 184, 258, 186, 292)                           # launch lane
    box(14, WALL, 199, 258, 201, 292)
    strip(57, WALL, (181, 328), (150, 314))                     # left flipper down / up
    strip(58, WALL, (181, 300), (150, 314))
    strip(59, WALL, (234, 314), (203, 328))                     # right flipper down / up
    strip(60, WALL, (234, 314), (203, 300))
    strip(0, 0x100 | KICK, (203, 334), (181, 334))              # ball saver across the drain
    strip(1, 0xB00, (250, 338), (134, 338))                     # drain
    for k in range(3):                                          # side banks: options 1..3, 8..10
        strip(1, (1 + k) << 8 | WALL, (131, 262 + 9 * k), (131, 256 + 9 * k))
        strip(1, (8 + k) << 8 | WALL, (253, 256 + 9 * k), (253, 262 + 9 * k))
    for opt, x, y in ((4, 150, 240), (5, 160, 243), (6, 215, 243), (7, 225, 240)):
        strip(1, opt << 8 | WALL, (x, y), (x + 8, y))           # ramp-arming pairs
    strip(1, 0xC00, (60, 230), (324, 230))                      # up into the upper table
    strip(68, 0x100, (324, 233), (60, 233))                     # back down to the main table
    for t in range(20):                                         # grid rollovers, options 1..20
        x, y = 172 + 8 * (t % 5), 232 + 6 * (t // 5)
        strip(2, (t + 1) << 8, (x, y), (x + 8, y))
    strip(18, [0x40, 0x40, 0x100 | KICK], (138, 280), (138, 300), (158, 302), (138, 280))
    strip(19, [0x100 | KICK, 0x40, 0x40], (246, 280), (226, 302), (246, 300), (246, 280))
    box(3, WALL, 192, 262, 200, 270)                            # first crawler, at its part
    box(86, WALL, 192, 175, 200, 183)                           # first runner segment
    strip(17, 0x100, (140, 150), (150, 150))                    # left ramp entrance
    strip(17, 0x200, (234, 150), (244, 150))                    # right ramp entrance
    for opt, dx in ((2, 0), (3, 9), (4, 18)):                   # upper banks, options 2..7
        strip(68, opt << 8 | WALL, (151 + dx, 127 - dx // 3), (159 + dx, 127 - dx // 3))
        strip(68, (opt + 3) << 8 | WALL, (225 - dx, 127 - dx // 3), (233 - dx, 127 - dx // 3))
    strip(77, WALL, (129, 117), (255, 117))                     # the gate to the boss zone
    strip(68, 0x800, (129, 110), (255, 110))                    # boss zone entry behind it
    strip(41, 0x200, (2, 115), (127, 115))                      # into the left area
    strip(20, 0x700, (127, 118), (2, 118))                      # and out of it
    strip(65, 0x200, (257, 115), (382, 115))                    # into the right area
    strip(44, 0x700, (382, 118), (257, 118))                    # and out of it
    for opt, x, y in ((4, 63, 67), (5, 71, 69), (6, 79, 72)):   # side sets
        strip(20, opt << 8 | WALL, (x, y), (x + 8, y))
        strip(44, opt << 8 | WALL, (376 - x - 8, y), (376 - x, y))
    strip(32, WALL, (40, 60), (56, 60))                         # gauge targets
    strip(56, WALL, (328, 60), (344, 60))
    strip(39, WALL, (114, 100), (104, 100))                     # kickers
    strip(63, WALL, (280, 100), (270, 100))
    strip(85, 0x200, (60, 20), (60, 50))                        # loops: left, right
    strip(84, 0x200, (324, 50), (324, 20))
    box(22, WALL, 29, 89, 37, 97)                               # first ring item of each ring
    box(46, WALL, 344, 89, 352, 97)
    m = [len(points)] + [c for p in points for c in p] + [110]
    for node in range(110):
        strips = nodes.get(node, [])
        m += [0, sum(len(st) // 2 for st in strips)]
        for st in strips:
            m += [len(st) // 2] + st
    assert len(m) * 2 <= 18272
    put(3229, shorts(m))                                        # collision map
    model = [4, -256, 0, -256, 256, 0, -256, 256, 0, 256, -256, 0, 256, 21,
             1, 0, 0, 1, 1, 1, 1, 2, 1, 2, 2, 3, 1, 3, 3, 0, 1, 4, 0, 2, 0]
    put(21517, shorts(model))                                   # wireframe model
    # flipper regions (1/256 px): box, then P2..P6 round the swept wedge, P4-P5 the raised
    # flipper; then the slide length
    regions = [[0] * 15 for u in range(12)]
    regions[4] = [146, 298, 186, 336, 146, 318, 184, 334, 184, 298.6, 150, 314, 146, 318]
    regions[5] = [198, 298, 239, 336, 200, 334, 238, 318, 234, 314, 200, 298.6, 200, 334]
    regions[4] = [int(v * 256) for v in regions[4]] + [34 * 256]
    regions[5] = [int(v * 256) for v in regions[5]] + [34 * 256]
    put(25769, ints([v for r in regions for v in r]))          # unit regions
    put(21501, bytes(v & 255 for k in range(8) for v in (0, -100 - 4 * k)))   # flipper push
    crawl = [(222, 262), (213, 253), (192, 250), (171, 253), (162, 262), (171, 271), (192, 274),
             (213, 271)]
    chain = [(232, 175), (220, 160), (192, 155), (164, 160), (152, 175), (164, 190), (192, 195),
             (220, 190)]
    put(26489, shorts([0, 16] * 5 + [c for p in chain + chain for c in p]))   # runner path
    put(26645, shorts([0, 16] * 5 + [c for p in crawl + crawl for c in p]))   # enemy path
    scenery = [(16, 184, 258), (16, 199, 258), (17, 127, 2), (17, 255, 2), (18, 138, 280),
               (18, 226, 280)] + [(18, 138, 280)] * 8
    put(26801, shorts([v for f, x, y in scenery for v in (f, 0, x, y)]))   # scenery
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
