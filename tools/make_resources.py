#!/usr/bin/env python3
"""Writes the game's resources in src/main/resources/res/: the strings en.loc, the menu images h,
the sounds k, the cars g, the track tables j, the tracks d1..d7, the tile sets a and their
(empty) image files c, e, f. The art and sounds are plain placeholders.

Run from the project root: python3 tools/make_resources.py
The formats are in RESOURCES.md (shared notes); the code named below reads them.
Units: 65536 = one track cell = 64 px = 4 x 4 tiles of 16 px; x grows east, y south.
Every track is a rectangle of straights (type 1) and 90-degree bends (type 2): with only these
two types the lane flag never changes (TrackData.canTransition), and a bend's sideFlag-true
lane is always its inner one, so a loop can only turn one way. A jump is a ramp (type 4,
half a cell long), one empty cell and a landing (type 0, one cell): 98304 of flight either way.
"""
import math
import os
import struct
import zlib

RES = 'src/main/resources/res/'
CELL = 65536
LANES = (30199, 46583)   # lane radius of a type 2 bend in TrackData.step: sideFlag true, false
HALF_CAR = 8192          # the car sprite is 16 x 16 px, centred on the car
# 402 * (r >> 8) is the arc length at which TrackData.step has turned exactly 90 degrees
# (it divides by r >> 8, and Vec3.toDegrees uses 46080 / 804 for 180 / pi): close to r * pi / 2.
BEND = [402 * (r >> 8) for r in LANES]
STEP = {'N': (0, -1), 'E': (1, 0), 'S': (0, 1), 'W': (-1, 0)}
RIGHT = {'N': 'E', 'E': 'S', 'S': 'W', 'W': 'N'}
STRAIGHT_DIR = {'N': 0, 'E': 2, 'S': 4, 'W': 6}   # type 1 dir, driving with flip 0
JUMP_DIR = {'N': 0, 'E': 1, 'S': 4, 'W': 5}       # type 0 / 4 dir (TrackData.step, case 0 / 4)
BEND_DIR = STRAIGHT_DIR                           # type 2 dir = heading in; flip 0 turns right
BEND_CENTRE = {'N': (CELL, CELL), 'E': (0, CELL), 'S': (0, 0), 'W': (CELL, 0)}


def chunk_file(name, chunks):
    """ChunkReader: u16 count, count x u16 size, then the chunks."""
    assert all(len(c) < 32768 for c in chunks)
    os.makedirs(RES, exist_ok=True)
    with open(RES + name, 'wb') as f:
        f.write(struct.pack('>H', len(chunks)) + b''.join(struct.pack('>H', len(c)) for c in chunks)
                + b''.join(chunks))


def lane_start(heading, r):
    """Where a straight heading this way enters its cell, on the lane r from the inner (right)
    edge of a clockwise loop."""
    return {'N': (CELL - r, CELL), 'E': (0, CELL - r), 'S': (r, 0), 'W': (CELL, r)}[heading]


# ---- res/j: lengths, lane offsets, sine and tangent tables ----

speed = [[CELL, CELL, b, 0, CELL // 2, 0, 0, 0] for b in BEND]   # [lane][type]
offset = [[[[0, 0] for d in range(8)] for t in range(8)] for lane in LANES]   # [lane][type][dir]
for lane, r in enumerate(LANES):
    for h in 'NESW':
        offset[lane][1][STRAIGHT_DIR[h]] = lane_start(h, r)
        offset[lane][0][JUMP_DIR[h]] = offset[lane][4][JUMP_DIR[h]] = lane_start(h, r)
        offset[lane][2][BEND_DIR[h]] = BEND_CENTRE[h]


def s32s(values):
    return b''.join(struct.pack('>i', v) for v in values)


def table(lane, axis):
    return s32s(offset[lane][t][d][axis] for t in range(8) for d in range(8))


sine = [min(65535, round(math.sin(math.radians(i)) * 65536)) for i in range(91)]
tangent = [round(math.tan(math.radians(i)) * 65536) for i in range(90)] + [0x7FFFFFFF]
chunk_file('j', [s32s(speed[0]), s32s(speed[1]), table(0, 0), table(0, 1), table(1, 0), table(1, 1),
                 b''.join(struct.pack('>H', v) for v in sine), s32s(tangent)])

# ---- res/d1..d7: the tracks ----
# Rectangles from cell (1, 1), with a margin of one cell all round: (width, height in cells,
# clockwise, start: index of segment 0 in the clockwise walk from the top-left corner,
# ramps: indices of the ramp cells in that walk; each ramp is followed by a gap and a landing)
TRACKS = [
    (4, 3, True, 2, []),
    (13, 4, True, 14, [5]),
    (6, 5, False, 3, []),
    (9, 3, True, 12, []),
    (5, 14, False, 3, [9]),
    (11, 2, True, 5, []),
    (14, 6, True, 15, [5, 24]),
]


def walk(w, h):
    """Cells of the rectangle clockwise from its top-left corner: (x, y, heading in, is a bend)."""
    cells, x, y, heading = [], 1, 1, 'N'
    for side, length in (('E', w), ('S', h), ('W', w), ('N', h)):
        for i in range(length - 1):
            cells.append((x, y, heading, i == 0))
            heading = side
            x, y = x + STEP[side][0], y + STEP[side][1]
    return cells


def pieces(w, h, clockwise, start, ramps):
    """Segments as (x, y, type, flip, dir), and the cells of the jump gaps."""
    cells, gaps, segs = walk(w, h), [], []
    for i, (x, y, heading, bend) in enumerate(cells):
        ramp = [r for r in ramps if i - r in (0, 1, 2)]
        if bend:
            segs.append((x, y, 2, 0, BEND_DIR[heading]))
        elif not ramp:
            segs.append((x, y, 1, 0, STRAIGHT_DIR[heading]))
        elif i - ramp[0] == 1:
            gaps.append((x, y, heading))
        else:
            segs.append((x, y, 4 if i == ramp[0] else 0, 0, JUMP_DIR[heading]))
    start = [s[:2] for s in segs].index(cells[start][:2])
    segs = segs[start:] + segs[:start]
    if not clockwise:   # as TrackData.parse(data, true) would drive it
        segs = [(x, y, {0: 4, 4: 0}.get(t, t), 1, d) for x, y, t, f, d in reversed(segs)]
    return segs, gaps


def lane_points(x, y, heading, bend):
    """Points along both lanes across a whole cell."""
    for r in LANES:
        for k in range(33):
            if bend:
                a = math.radians({'N': 180, 'E': 90, 'S': 0, 'W': -90}[heading] - 90 * k / 32)
                cx, cy = BEND_CENTRE[heading]
                px, py = cx + r * math.cos(a), cy - r * math.sin(a)
            else:
                sx, sy = lane_start(heading, r)
                px, py = sx + STEP[heading][0] * CELL * k / 32, sy + STEP[heading][1] * CELL * k / 32
            yield x * CELL + px, y * CELL + py


def mark(grid, x, y, heading, bend, value):
    """Sets every tile of this cell that a car on either lane covers."""
    for px, py in lane_points(x, y, heading, bend):
        for ty in range(max(int(py - HALF_CAR) >> 14, 4 * y), min(int(py + HALF_CAR) >> 14, 4 * y + 3) + 1):
            for tx in range(max(int(px - HALF_CAR) >> 14, 4 * x), min(int(px + HALF_CAR) >> 14, 4 * x + 3) + 1):
                grid[ty][tx] = value


def map_chunk(grid, wide):
    data = bytes([0, 1 if wide else 0, len(grid), len(grid[0])])
    for row in grid:
        data += b''.join(struct.pack('>H' if wide else 'B', t) for t in row)
    return data


for n, (w, h, clockwise, start, ramps) in enumerate(TRACKS, 1):
    segs, gaps = pieces(w, h, clockwise, start, ramps)
    rows, cols = (h + 2) * 4, (w + 2) * 4
    ground = [[1] * cols for i in range(rows)]   # ground tiles: 1 grass, 2 water (in the gaps)
    road = [[0] * cols for i in range(rows)]     # road tiles: 1 asphalt, 2 ramp and landing
    for x, y, heading in gaps:
        mark(ground, x, y, heading, False, 2)
    for x, y, heading, bend in walk(w, h):
        if (x, y, heading) not in gaps:
            mark(road, x, y, heading, bend, 2 if any(s[:2] == (x, y) and s[2] in (0, 4) for s in segs) else 1)

    def near(r, c, k):   # road or gap within k tiles
        return any(road[rr][cc] or ground[rr][cc] == 2 for rr in range(max(r - k, 0), min(r + k + 1, rows))
                   for cc in range(max(c - k, 0), min(c + k + 1, cols)))

    # front: a wall (tile 1) two tiles away from the road and the gap, all round
    front = [[int(near(r, c, 2) and not near(r, c, 1)) for c in range(cols)] for r in range(rows)]
    track = b''.join(bytes([x << 4 | y, t << 4 | f << 3 | d]) for x, y, t, f, d in segs)
    chunk_file('d%d' % n, [map_chunk(ground, False), map_chunk(road, True), map_chunk(front, False), track])

# ---- res/a: the tile sets (plain fill colours, no images); res/c, res/e, res/f: no images ----


def tile_set(wide, tiles):
    """TileMap.load: groupCount 0, imageCount 0, tileCount, 2 + 8 + 1 unused bytes, then per tile
    an unused byte, kind (0 nothing, 2 fill colour), image index, transform, type (0 no contact,
    2 solid) and the colour."""
    data = struct.pack('>HHH' if wide else 'BBB', 0, 0, len(tiles)) + bytes(11)
    for kind, solid, colour in tiles:
        data += bytes([0, kind, 0, 0, 2 if solid else 0]) + struct.pack('>I', colour)
    return data


chunk_file('a', [tile_set(False, [(0, 0, 0), (2, 0, 0x3C9A3C), (2, 0, 0x2F6FD0)]),       # grass, water
                 tile_set(True, [(0, 0, 0), (2, 0, 0x808080), (2, 0, 0xC8A050)]),         # asphalt, ramp
                 tile_set(False, [(0, 0, 0), (2, 1, 0xC03828)])])                          # wall
for name in 'cef':
    chunk_file(name, [])


# ---- strings: FrancisMidlet.loadStringTable (short n, then n x writeUTF) ----

STRINGS = [
    'Main menu', 'Main menu', 'Continue', 'New game', 'Options',              # 0-4
    'Records', 'Help', 'Exit', 'Time trial', 'Championship',                  # 5-9
    '', 'Tracks', '', 'Loading', 'Results',                                   # 10-14
    'Best lap', 'Total', 'Old record', 'New record!', 'No new record',        # 15-19
    'Race again', 'Other track', 'Records', 'Race {0}', 'You won!',           # 20-24
    'You lost', 'Attempts left: {0}', 'Last attempt', 'Upgrade',              # 25-28
    'Pick an upgrade:', 'Upgrade',                                            # 29-30
    'Your car holds the road better in bends.',                               # 31
    'Your car speeds up faster.',                                             # 32
    'Your car is heavier and is pushed around less.',                         # 33
    'Champion', 'You are the champion!', 'Your car',                          # 34-36
    'Keep this car for time trials and ghost races?', 'Keep', 'Discard',      # 37-39
    'Game over', 'Music: on', 'Music: off', 'Sound: on', 'Sound: off',        # 40-44
    'Name', 'Reset records', 'Enter your name',                               # 45-47
    'How to play', 'Championship', 'About',                                   # 48-50
    'Win four races against the computer, with three tries each. Each '     # 51
    'win earns an upgrade. Winning the title opens a new track.',
    '',                                                                       # 52
    'Up, 2, 5 or Fire: accelerate.\nLeft, Right, 4 or 6: change lane.\n'      # 53
    'Right soft key: pause.',
    'Take a bend too fast and your car flies off the road. '                  # 54
    'Let go before sharp bends.',
    'Ramps throw your car over gaps. You cannot change lane in the air.',     # 55
    'Championship: beat the computer in four races. Each win earns an '       # 56
    'upgrade.',
    'Time trials set a record on each track. In Ghost race you drive '        # 57
    'against the ghost of a record.',
    'Francis\nVersion 1.0.0\nBradetro',                                       # 58
    'New track', 'All tracks', '', '', 'Error',                               # 59-63
    'The game could not save its data.',                                      # 64
    'OK', 'Back', 'Continue', 'Next', '', '', 'GO!',                          # 65-71
    'Harbour', 'Quarry', 'Forest', 'Desert', 'Glacier', 'Canyon', 'Volcano',  # 72-78
    'Harbour Rev.', 'Quarry Rev.', 'Forest Rev.', 'Desert Rev.',              # 79-82
    'Glacier Rev.', 'Canyon Rev.', 'Volcano Rev.',                            # 83-85
    'Track 5, Glacier, is now open in Time trial.',                           # 86
    'Track 6, Canyon, is now open in Time trial.',                            # 87
    'Track 7, Volcano, is now open in Time trial.',                           # 88
    'All 14 tracks are open, the 7 reverse tracks too.',                      # 89
    'Delete', 'Reset records', 'Delete all records and ghosts?',              # 90-92
    'Done', 'All records have been deleted.',                                 # 93-94
    'Cornering {0}\nAcceleration {1}\nWeight {2}', '',                        # 95-96
    'Cornering: level {0}', 'Acceleration: level {0}', 'Weight: level {0}',   # 97-99
    '', 'Race', 'Ghost race', '', '', '', '',                                 # 100-106
]


def string_table(strings):
    assert len(strings) == 107 and all(s.isascii() for s in strings)
    out = struct.pack('>h', len(strings))
    for s in strings:
        out += struct.pack('>H', len(s)) + s.encode('ascii')
    return out


# ---- images: indexed-colour PNGs, index 0 transparent when asked ----

def png_chunk(tag, data):
    return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))


def plte_data(colours):
    return b''.join(struct.pack('>I', c)[1:] for c in colours)


def png(rows, colours, transparent=True):
    """rows: lists of palette indices; colours: 0xRRGGBB per index."""
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    return (b'\x89PNG\r\n\x1a\n'
            + png_chunk(b'IHDR', struct.pack('>IIBBBBB', len(rows[0]), len(rows), 8, 3, 0, 0, 0))
            + png_chunk(b'PLTE', plte_data(colours))
            + (png_chunk(b'tRNS', b'\0') if transparent else b'')
            + png_chunk(b'IDAT', zlib.compress(raw, 9)) + png_chunk(b'IEND', b''))


def grid(w, h, f):
    return [[f(x, y) for x in range(w)] for y in range(h)]


def framed(w, h, fill, frame=None, width=1):
    """Filled rectangle (index 1) with an optional frame (index 2)."""
    def f(x, y):
        edge = min(x, y, w - 1 - x, h - 1 - y) < width
        return 2 if frame is not None and edge else 1
    return png(grid(w, h, f), [0, fill] + ([frame] if frame is not None else []), False)


def menu_images():
    """MenuScreen.loadImages: /res/h."""
    grey, teal, red = 0xCCCCCC, 0x314341, 0xF30502
    return [
        png(grid(128, 26, lambda x, y: 2 if y >= 24 else 1), [0, 0x1E2A29, red], False),  # logo
        png(grid(12, 15, lambda x, y: 2 if y == 0 else 1), [0, 0xD0D0D0, red], False),    # strip
        png(grid(7, 4, lambda x, y: 1 if abs(x - 3) <= 3 - y else 0), [0, 0xEEEEEE]),     # arrow
        png(grid(10, 10, lambda x, y: 1 if x == 0 or y in (0, 9) else 0), [0, grey]),     # slot
        png(grid(10, 6, lambda x, y: 1), [0, 0xFFC100], False),                          # fill
        png(grid(2, 6, lambda x, y: 1), [0, 0xFFF0A0], False),                           # tip
        png(grid(1, 10, lambda x, y: 1), [0, grey], False),                              # end
        framed(96, 48, teal, red, 2),                                                     # splash 1
        framed(104, 64, 0x1E2A29, 0xEEEEEE),                                              # splash 2
    ]


# ---- cars: GameView.loadGraphics, /res/g ----

CARS = [0xD82020, 0x2060E0, 0x20A040, 0xE0C020, 0x9040C0, 0xA0E0FF]  # player, 4 rivals, ghost


def car_colours(body):
    dark = sum(((body >> s & 255) * 2 // 5) << s for s in (16, 8, 0))
    return [0x000000, body, dark]


def car_rows(k):
    """16 x 16, car 8 wide and 14 long, turned k * 7.5 degrees clockwise from pointing up."""
    a = math.radians(k * 7.5)

    def f(x, y):
        dx, dy = x + 0.5 - 8, y + 0.5 - 8
        u = dx * math.cos(a) + dy * math.sin(a)      # across the car
        v = -dx * math.sin(a) + dy * math.cos(a)     # along it, front is -7
        if abs(u) >= 4 or abs(v) >= 7:
            return 0
        return 2 if -4.5 < v < -1.5 and abs(u) < 3 else 1
    return grid(16, 16, f)


def mask(rows):
    """GameView.buildMask: 0, width, 0, height, then rows of bits, lowest bit first."""
    out = bytes([0, len(rows[0]), 0, len(rows)])
    for r in rows:
        out += bytes(sum(1 << b for b in range(8) if i + b < len(r) and r[i + b]) for i in range(0, len(r), 8))
    return out


def boost(f):
    """20 x 20 ring of dashes around the car (it is drawn centred under the car)."""
    def g(x, y):
        dx, dy = x + 0.5 - 10, y + 0.5 - 10
        if not 8 <= math.hypot(dx, dy) < 10:
            return 0
        s = int((math.degrees(math.atan2(dy, dx)) + 180 + f * 15) // 22.5) % 4
        return {0: 1, 2: 2}.get(s, 0)
    return png(grid(20, 20, g), [0, 0xFFD020, 0xFF6000])


def car_images():
    chunks = []
    for body in CARS:
        data = plte_data(car_colours(body))
        chunks.append(data + struct.pack('>I', zlib.crc32(b'PLTE' + data)))
    cars = [car_rows(k) for k in range(7)]
    chunks += [png(r, car_colours(CARS[0])) for r in cars]
    chunks += [bytes([8] * 7), bytes([8] * 7)]
    chunks += [png([[min(i, 1) for i in row] for row in r], [0, 0x202020]) for r in cars]
    chunks += [boost(f) for f in range(3)]
    chunks += [mask(r) for r in cars]
    tri = lambda up: grid(9, 9, lambda x, y: 1 if abs(x - 4) <= (y if up else 8 - y) // 2 else 0)
    chunks += [png(tri(True), [0, 0x20C020]), png(tri(False), [0, 0xE02020])]
    return chunks


# ---- sounds: GameScreen.loadSounds, /res/k (format 0 MIDI, 96 ticks a beat) ----

def vlq(n):
    out = [n & 127]
    while n > 127:
        n >>= 7
        out.insert(0, n & 127 | 128)
    return bytes(out)


def midi(notes, program=80):
    """notes: (key, ticks); key 0 is a rest."""
    ev = b'\0\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, program])   # 120 bpm, instrument
    wait = 0
    for key, ticks in notes:
        if key:
            ev += vlq(wait) + bytes([0x90, key, 100]) + vlq(ticks) + bytes([0x80, key, 0])
            wait = 0
        else:
            wait += ticks
    ev += vlq(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


SOUNDS = [
    midi([(72, 48), (76, 48), (79, 48), (84, 96), (79, 48), (81, 48), (84, 144)]),  # 0 title
    midi([(67, 48), (72, 48), (74, 48), (76, 96), (74, 48), (72, 96)]),             # 1 menu
    midi([(72, 48), (76, 48), (79, 48), (84, 192)], 56),                            # 2 win / record
    midi([(79, 96), (75, 96), (72, 192)], 0),                                        # 3 loss
    midi([(72, 48), (67, 96)]),                                                      # 4 overtaken
    midi([(67, 48), (72, 96)]),                                                      # 5 overtaking
    midi([(69, 96)]),                                                                # 6 countdown
    midi([(81, 192)]),                                                               # 7 start
    midi([(84, 48), (88, 48)]),                                                      # 8 lap
]

for name, chunks in [('en.loc', [string_table(STRINGS)]), ('h', menu_images()),
                     ('k', SOUNDS), ('g', car_images())]:
    chunk_file(name, chunks)
