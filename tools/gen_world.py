#!/usr/bin/env python3
# Writes the world data into src/main/resources: texts, the level, sprite records, units, events.
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


class W:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v): self.b += struct.pack(">b", v); return self
    def bool(self, v): self.b += struct.pack(">?", v); return self
    def short(self, v): self.b += struct.pack(">h", v); return self
    def int(self, v): self.b += struct.pack(">i", v); return self
    def long(self, v): self.b += struct.pack(">q", v); return self

    def utf(self, s):
        d = s.encode("utf-8")
        self.b += struct.pack(">H", len(d)) + d
        return self

    def ints(self, a):
        self.short(len(a))
        for v in a:
            self.int(v)
        return self

    def save(self, name):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(self.b)


# ---------------------------------------------------------------- texts
T = {
    0: "Use", 1: "Menu", 2: "Back", 3: "Yes", 4: "No", 5: "OK", 6: "Loading",
    7: "Sound on", 8: "Sound off", 9: "Events", 10: "Quit", 11: "$%1", 12: "You won!",
    13: "You lost.", 14: "No events",
    22: "You get to work.", 28: "Nobody is waiting for you.", 29: "You need a tool for that.",
    36: "No quest is running.", 45: "You can't afford that.",
    60: "Results: %1 %2 %3 %4 %5 %6 %7 %8 %9", 63: "You sing a song.",
    66: "You ask for a part.", 78: "Pick a route", 79: "Wait %1 ms.",
    80: "North road", 81: "River road", 82: "Hill road",
    90: "Ann", 91: "Ben", 92: "Cleo", 93: "Dan",
    100: "Hello there.", 101: "Nice weather today.", 102: "See you later.",
    103: "Small role", 104: "Lead role", 105: "Cameo",
    110: "A bed", 111: "A chair", 112: "A bus stop", 113: "A mirror", 114: "A seat",
    115: "A stall", 116: "A shop", 117: "A door", 118: "A make-up table", 119: "A crate",
    120: "Star", 121: "Note", 122: "Ticket", 123: "Gift", 124: "Clock", 125: "Key", 126: "Bell", 127: "Lamp",
    130: "Rank I", 131: "Rank II", 132: "Rank III", 133: "Rank IV", 134: "Rank V", 135: "Rank VI",
    136: "Rank VII", 137: "Rank VIII",
    140: "A box", 141: "A stage", 142: "A rope", 143: "A target", 144: "A piano", 145: "A field",
    146: "A safe", 147: "An agent", 148: "A sign", 149: "A car",
    150: "Singing", 151: "Dancing", 152: "Acting",
    160: "the studio", 170: "The shoot starts", 171: "%3: %7 on %4 at %5",
    172: "%17 %15 %16 %1 %2 %3 %4 %5 %6 %7 %8 %9 %10 %11 %12 %13 %14 %18 %19 %20",
    173: "Flag day until %13", 174: "Party with %20", 175: "The party", 176: "The rehearsal",
    180: "is friendly", 181: "is cold", 182: "likes you", 183: "ignores you", 184: "sound on", 185: "sound off",
    198: "The chance has passed.", 199: "Maybe next time.",
    216: "An item arrived", 217: "A quest ended",
    231: "Plain", 232: "Meeting", 233: "Break", 234: "Delivery", 235: "Audition", 236: "Fair", 237: "Flags",
    238: "morning", 239: "noon", 240: "evening",
    244: "money", 245: "energy", 246: "fame", 247: "tool", 248: "heal", 249: "cast", 250: "summon",
}
w = W().short(max(T) + 1)
for i in range(max(T) + 1):
    w.utf(T.get(i, ""))
w.save("texts.bin")

# ---------------------------------------------------------------- level
COLS, ROWS, CELL = 20, 20, 16
grid = [[0] * COLS for _ in range(ROWS)]
for i in range(COLS):
    grid[0][i] = grid[ROWS - 1][i] = grid[i][0] = grid[i][COLS - 1] = 1
for y in range(2, 8):          # a wall along x = 12, rows 2..7
    grid[y][12] = 1
for x in range(12, 17):        # and along y = 8, columns 12..16
    grid[8][x] = 1
grid[8][12] = 3                 # the corner between them is a slope
RECT = (16, 14, 2, 2)          # a rectangle object of solid cells


def screen(x, y):
    return (x + y) // 2, (y - x) // 4


lv = W().short(0)              # background tile: sheet 0 frame 0
walls = [(x, y) for y in range(ROWS) for x in range(COLS) if grid[y][x]]
layer0 = [(x, y, 2) for x, y in [(4, 12), (8, 15), (15, 4)]]
layer3 = [(x, y, 3 << 8 | 6) for x, y in walls]
layer4 = [(x, y, 4) for x, y in [(RECT[0], RECT[1])]]
for layer in (layer0, layer3, layer4):
    lv.short(len(layer))
for layer in (layer0, layer3, layer4):
    for x, y, f in layer:
        sx, sy = screen(x * CELL + CELL // 2, y * CELL + CELL // 2)
        # walls (objects sheet) stand on the cell's centre; tiles have their anchor at the top left
        lv.short(sx if f >> 8 else sx - 8).short(sy + 8 if f >> 8 else sy - 8).short(f)
lv.short(COLS).short(ROWS).int(CELL).int(CELL)
lv.byte(2)
lv.byte(1)
cells = [grid[y][x] for y in range(ROWS) for x in range(COLS)]
for i in range(0, len(cells), 4):
    lv.byte(struct.unpack(">b", bytes([cells[i] << 6 | cells[i + 1] << 4 | cells[i + 2] << 2 | cells[i + 3]]))[0])
lv.byte(2).short(RECT[0]).short(RECT[1]).short(RECT[2]).short(RECT[3])
lv.save("level0.bin")
W().short(1).utf("/level0.bin").int(0).save("Levels.bin")

# ---------------------------------------------------------------- sprite records
# state animation modes (0 loop, 2 once) and flag bits; state 14 (rooted) stops walking (0x100)
STATES = 41
modes = [0] * STATES
for s in (19, 23):
    modes[s] = 2
bits = [0] * STATES
bits[14] = 0x100
sp = W().short(STATES)
for s in range(STATES):
    sp.int(modes[s]).int(bits[s])

records = []


def record(type, base=-1, hit_points=10, radius=8, shape=0, range=0, level=0, sections=()):
    records.append((type, base, hit_points, radius, shape, range, level, sections))
    return len(records) - 1


def anim(layer, rows, head=-1):
    return (0, layer, head, rows)


def values(caption, gain, alt, energy, cost, minutes, effect, pairs):
    return (4, [caption, gain, alt, energy, cost, minutes * 60000, effect], pairs)


# the player: animated, moving, controlled, speed, directed (human clips)
PLAYER = record(35, hit_points=100, radius=6, sections=(
    anim(2, [(1, 0, 800), (2, 1, 400)] + [(s, 0, 1000) for s in range(3, STATES) if s not in (1, 2)]),
    (1,), (2,), (3, 60), (8, [0, 1, 2, 3])))
WALKER = record(61, radius=6, sections=(anim(2, [(1, 0, 1000), (2, 1, 400)]), (1,), (3, 30)))
# the meter walks no path, but a speed and a path of one point make it "arrived", which a
# transform needs before it shows its target's first waypoint (state and facing) on it
METER = record(60, radius=0, sections=(anim(2, [(1, 2, 1000), (2, 3, 1000)]), (3, 30)))
OBJECT_ROWS = [(1, 8, 1000)] + [(s, 9, 1500) for s in (6, 7, 9, 15, 16, 27, 28, 32, 36)] + [(s, 10, 1000) for s in range(10, 15)]
# the bed (wait): five minutes of rest give 10 energy
BASE = record(4, sections=(anim(2, OBJECT_ROWS), values(110, 0, 0, 0, 0, 5, 0, [(1, 10)])))


def obj(type, caption, gain=0, alt=0, energy=5, cost=0, minutes=3, pairs=((2, 1),), extra=(), radius=8, shape=0, range=0):
    return record(type, BASE, radius=radius, shape=shape, range=range,
                  sections=(values(caption, gain, alt, energy, cost, minutes, 0, list(pairs)),) + tuple(extra))


WAIT = BASE
WAIT81 = obj(81, 114)
DASH = obj(5, 112, cost=5)
SWAP = obj(6, 113, shape=1, range=8)
ROOT = obj(7, 111, energy=20)
TRADE = obj(8, 115, cost=10, pairs=((2, 2),))
TRADE41 = obj(41, 116, cost=10, pairs=((2, 2),))
TELEPORT = obj(9, 149, cost=20)
HEAL = obj(10, 118, minutes=5)
COLLECT = obj(17, 140, gain=30, alt=60, pairs=((2, 1), (1, -5)))
DROP = obj(18, 119, gain=-10, alt=5, pairs=((2, 1), (1, -5)))
SLOW = obj(36, 144)
HASTE = obj(37, 145)
ROLL = obj(38, 142)
AIM = record(39, radius=8, sections=(anim(2, OBJECT_ROWS), (7, 20, 0xffffff, 32 << 8 | 2)))
SING = obj(40, 141)
HARVEST = obj(44, 145)
STEAL = obj(47, 146, pairs=((3, -1),))
REQUEST = obj(54, 147)
MARK = obj(55, 148)
SUMMON = obj(90, 149, cost=5, pairs=((2, 1), (2, 2), (2, 3)))
SIGN = record(70, radius=8, sections=(anim(3, [(1, 11, 1000)]), (6, 5)))
TALK = record(23, radius=6, sections=(anim(2, [(1, 0, 1000), (2, 1, 400)]), (3, 25), (5,)))
TALK24 = record(24, TALK, radius=6, sections=((5,),))
PATROL = record(62, radius=6, sections=(anim(2, [(1, 3, 1000), (2, 3, 400), (17, 3, 1000)]), (3, 30), (5,)))

sp.short(len(records))
for type, base, hit_points, radius, shape, range, level, sections in records:
    sp.int(type).int(base).short(hit_points).int(0).int(level).int(shape).int(radius).int(range).short(len(sections))
    for sec in sections:
        sp.b += bytes([sec[0]])
        if sec[0] == 0:
            _, layer, head, rows = sec
            sp.int(layer).short(head).short(len(rows))
            for r in rows:
                sp.int(r[0]).int(r[1]).int(r[2])
        elif sec[0] in (3, 6):
            sp.int(sec[1])
        elif sec[0] == 4:
            for v in sec[1]:
                sp.int(v)
            sp.short(len(sec[2]))
            for a, b in sec[2]:
                sp.int(a).int(b)
        elif sec[0] == 5:
            sp.int(0)
        elif sec[0] == 7:
            sp.int(sec[1]).int(sec[2]).short(sec[3])
        elif sec[0] == 8:
            for v in sec[1]:
                sp.int(v)
sp.save("Sprites.bin")

# ---------------------------------------------------------------- units
# (record, x, y, facing, flags, area box or None, path [(action, x, y, facing)] or None)
EIGHTH = 51472
UNITS = [
    (PLAYER, 3, 3, 0, 0, None, None),
    (METER, 18, 1, 0, 0, None, [(1, 18, 1, 0)]),
    (WALKER, 2, 10, 0, 0, None, [(1, 2, 17, 0), (1, 8, 17, 2 * EIGHTH)]),
    (PATROL, 9, 12, 0, 0, None, [(17, 11, 12, 2), (1, 11, 16, 4), (17, 6, 16, -1), (-1, 9, 16, -1)]),
    (TALK, 6, 9, 0, 0, None, [(1, 9, 9, 0), (1, 6, 11, 2)]),
    (TALK24, 14, 11, 0, 0, None, [(1, 17, 11, 0), (1, 14, 13, 6)]),
    (WAIT, 5, 2, 0, 0, (-12, -12, 12, 12), None),
    (WAIT81, 7, 2, 0, 0, None, None),
    (DASH, 9, 2, 0, 0, None, None),
    (SWAP, 11, 2, 0, 0, None, None),
    (ROOT, 2, 5, 0, 0, None, None),
    (TRADE, 4, 5, 0, 0, None, [(1, 4, 7, 0)]),
    (TRADE41, 6, 5, 0, 0, None, None),
    (TELEPORT, 8, 5, 0, 0, None, [(1, 14, 4, 0), (1, 15, 6, 0)]),
    (HEAL, 10, 5, 0, 0, None, [(2, 10, 6, 2 * EIGHTH), (1, 10, 4, 0), (1, 11, 4, 0)]),
    (COLLECT, 2, 7, 0, 0, (-12, -12, 12, 12), None),
    (DROP, 4, 9, 0, 0, (-12, -12, 12, 12), None),
    (SLOW, 14, 14, 0, 0, None, [(1, 16, 16, 0)]),
    (HASTE, 12, 14, 0, 0, None, [(1, 12, 17, 0)]),
    (ROLL, 10, 14, 0, 0, None, [(1, 10, 15, 0)]),
    (AIM, 8, 14, 0, 0, None, [(1, 4, 14, 0)]),
    (SING, 16, 17, 0, 0, None, None),
    (HARVEST, 18, 17, 0, 0, None, None),
    (STEAL, 15, 2, 0, 0, None, [(1, 17, 2, 0)]),
    (REQUEST, 17, 4, 0, 0, None, None),
    (MARK, 18, 6, 0, 1 << 8, None, None),
    (SUMMON, 5, 12, 0, 0, (-12, -12, 12, 12), [(1, 5, 13, 0), (1, 6, 13, 0)]),
    (SIGN, 6, 7, 0, 0, None, None),
]
u = W().short(len(UNITS))
for rec, x, y, facing, flags, box, path in UNITS:
    u.short(rec).short(x).short(y).int(facing).int(flags).bool(box is not None)
    if box:
        for v in box:
            u.int(v)
    if path is None:
        u.byte(-2)
    else:
        u.byte(len(path))
        for action, px, py, f in path:
            u.byte(action).short(px).short(py).int(f)
u.save("Units.bin")

# ---------------------------------------------------------------- events
HOUR, MINUTE = 3600000, 60000


def event(id, kind, start, duration, owner=0, sub=0, active=True, enabled=True, record=-1, focus=-1, text=-1, reward=-1, ability=-1):
    return (id, active, False, enabled, kind, sub, owner, start, duration, record, focus, text, reward, ability)


EVENTS = [
    event(1, 4, 8 * HOUR + 5 * MINUTE, 30 * MINUTE, owner=0, record=0, focus=1, text=171),
    event(2, 6, 8 * HOUR + 10 * MINUTE, 60 * MINUTE, sub=3, text=173, ability=0),
    event(3, 2, 8 * HOUR + 20 * MINUTE, 10 * MINUTE, text=170),
    event(4, 1, 8 * HOUR + 30 * MINUTE, 20 * MINUTE, owner=1, enabled=False, record=1, focus=2, text=174),
    event(5, 3, 9 * HOUR, 30 * MINUTE, owner=2, enabled=False, record=2, focus=0, text=171),
]
e = W().short(len(EVENTS))
for ev in EVENTS:
    id, active, ready, enabled, kind, sub, owner, start, duration, rec, focus, text, reward, ability = ev
    e.int(id).bool(active).bool(ready).bool(enabled).byte(kind).byte(sub).byte(owner)
    e.long(start).long(duration).int(rec).int(focus).int(text).int(reward).byte(ability)
e.save("Events.bin")

# ---------------------------------------------------------------- world tables
# records: [text, item, category, time of day, icon, ..., reward]
RECORDS = [
    [170, 2, 0, 0, 0] + [0] * 14 + [50],
    [175, 2, 1, 2, 1] + [0] * 14 + [20],
    [176, 3, 2, 1, 3] + [0] * 14 + [0],
]
# slots: type, character, frame, taken
SLOTS = [[0, 0, -1, 0], [23, 0, 2 << 8 | 0, 0], [24, 1, 2 << 8 | 1, 0]]
OWNERS = [[0, 1], [0, 0], [0, 1], [0, 0]]
TALK_LINES = [[100, 101], [101, 102], [100], [102]]
wt = W()
for table in (RECORDS, SLOTS, OWNERS, TALK_LINES):
    wt.short(len(table))
    for row in table:
        wt.ints(row)
wt.save("World.bin")
