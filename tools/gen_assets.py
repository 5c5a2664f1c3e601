# Generates the placeholder game data (fonts, sheets, frame tables, clips, palettes, sounds) into src/main/resources.
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
SHEETS = 55      # fixed base sheet count in GameScreen.loadImageTables
GEN_SHEET = 56   # first generated sheet id (player frames built from Parts.bin)


def fid(sheet, frame):
    return sheet << 8 | frame


class Out:
    """Big-endian writer matching java.io.DataOutputStream."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)
        return self

    def short(self, v):
        self.b += struct.pack('>h', v)
        return self

    def int(self, v):
        self.b += struct.pack('>i', v)
        return self

    def utf(self, s):
        data = s.encode('ascii')
        self.short(len(data))
        self.b += data
        return self

    def shorts(self, values):          # GameScreen.readShortArray
        self.short(len(values))
        for v in values:
            self.short(v)
        return self

    def short_lists(self, lists):      # GameScreen.readShortArrays
        self.short(len(lists))
        for values in lists:
            self.shorts(values)
        return self


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(bytes(data))


def png(width, height, pixel):
    """RGBA PNG; pixel(x, y) returns 0xAARRGGBB."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)  # filter: none
        for x in range(width):
            c = pixel(x, y)
            raw += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))

    ihdr = struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr)
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def bmp8(width, height, palette, index):
    """Uncompressed bottom-up 8-bit BMP; index(x, y) gives the palette index.
    The file ends right after the pixel rows (IndexedBitmap derives the stride from the size)."""
    stride = (width + 3) & ~3
    pixels = bytearray()
    for y in range(height - 1, -1, -1):
        row = bytes(index(x, y) for x in range(width))
        pixels += row + bytes(stride - width)
    pal = b''.join(bytes((b, g, r, 0)) for r, g, b in palette)
    offset = 14 + 40 + len(pal)
    header = struct.pack('<2sIHHI', b'BM', offset + len(pixels), 0, 0, offset)
    info = struct.pack('<IiiHHIIiiII', 40, width, height, 1, 8, 0, len(pixels), 2835, 2835,
                       len(palette), 0)
    return header + info + pal + pixels


def midi(ticks):
    """Silent format-0 Standard MIDI File: tempo meta, then end-of-track after `ticks`."""
    delta = bytearray([ticks & 0x7F])
    ticks >>= 7
    while ticks:
        delta.insert(0, 0x80 | (ticks & 0x7F))
        ticks >>= 7
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + bytes(delta) + b'\xff\x2f\x00'  # 500000 us/quarter
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---------------------------------------------------------------- 1. fonts
def fonts():
    out = Out()
    for i, (w, h) in enumerate([(6, 10), (8, 12), (5, 8), (6, 9)]):
        out.short(256)
        for c in range(256):
            out.short(c * w).short(0).short(w).short(0).short(0).short(0).byte(0)
        out.short(0)

        def pixel(x, y, w=w):
            c, col = divmod(x, w)
            return 0xFFFFFFFF if c > 32 and col < w - 1 else 0  # 0..32: control chars and space
        write('/Font%d.png' % i, png(256 * w, h, pixel))
    write('/fnt.all', out.b)


# ---------------------------------------------------------------- 2./3. sheets and frames
# A frame is (srcX, srcY, width, height, anchorX, anchorY, flags); flags 1 = mirror x, 2 = mirror y.
BODY, HEAD, LEGS = (0, 0, 16, 24, 8, 23, 0), (16, 0, 12, 12, 6, 33, 0), (16, 16, 14, 10, 7, 9, 0)


def hud21_frame(k):
    if k == 36:
        return (0, 96, 80, 14, 40, 7, 0)          # caption back
    x, y = (k % 8) * 16, (k // 8) * 16
    return (x, y, 10, 10, 0, 5, 0) if k in (10, 15) else (x, y, 14, 14, 7, 7, 0)


# sheet: (path, priority, (width, height), colour or None for the BMP, frames, composites)
# A composite is (width, height, anchorX, anchorY, [(dx, dy, frame index), ...]).
SHEET_DEFS = {
    0: ('/tiles.png', 5, (48, 16), 0x2E6B30,
        [(0, 0, 16, 16, 0, 0, 0), (16, 0, 16, 16, 0, 0, 0), (32, 0, 8, 8, 0, 0, 0), (32, 0, 8, 12, 2, 3, 1)],
        [(24, 16, 0, 0, [(0, 0, 1), (16, 4, 2)])]),
    1: ('/body.bmp', 4, (32, 32), None, [BODY, HEAD, LEGS, BODY[:6] + (1,)], []),
    2: ('/people.png', 3, (128, 28), 0x3050C0, [(k * 16, 0, 16, 28, 8, 27, 0) for k in range(8)], []),
    3: ('/objects.png', 3, (192, 20), 0x8B5A2B, [(k * 24, 0, 24, 20, 12, 19, 0) for k in range(8)], []),
    12: ('/hud12.png', 2, (40, 6), 0xFFFFFF, [(k * 8, 0, 8, 6, 4, 0, 0) for k in range(5)], []),
    21: ('/hud21.png', 2, (128, 110), 0xD0D0D0, [hud21_frame(k) for k in range(42)], []),
    22: ('/status.png', 2, (80, 48), 0xE0C000,
         [((k % 5) * 16, (k // 5) * 16, 16, 16, 8, 8, 0) for k in range(15)], []),
    32: ('/bars.png', 2, (52, 54), 0x404040,
         [(0, 0, 40, 6, 0, 3, 0), (40, 0, 4, 10, 2, 5, 0), (44, 0, 8, 8, 0, 0, 0), (0, 10, 12, 44, 0, 43, 0)], []),
}

# body.bmp palette: 0 magenta (transparent), 1 skin, 2 cloth, 3 dark
BODY_PALETTE = [(255, 0, 255), (224, 172, 128), (48, 96, 200), (40, 32, 32)]


def sheets():
    images, frames = Out(), Out()
    images.short(SHEETS)
    for i in range(SHEETS):
        path, prio, size, colour, fr, comps = SHEET_DEFS.get(i, ('/none%d.png' % i, 0, None, None, [], []))
        images.utf(path).int(prio)
        frames.short(len(fr))
        for sx, sy, w, h, ax, ay, flags in fr:
            assert 0 <= sx and sx + w <= size[0] and 0 <= sy and sy + h <= size[1], (i, sx, sy, w, h)
            frames.short(sx).short(sy).short(w).short(h).short(ax).short(ay).byte(flags)
        frames.short(len(comps))
        for w, h, ax, ay, parts in comps:
            frames.short(w).short(h).short(ax).short(ay).short(len(parts)).byte(0).byte(0)
            for dx, dy, f in parts:
                frames.short(dx).short(dy).byte(f)
        if path.endswith('.png') and size:
            write(path, png(size[0], size[1], lambda x, y, c=colour: 0xFF000000 | c))
    write('/Images.bin', images.b)
    write('/Frames.bin', frames.b)
    # left half cloth (body), right half: top skin (head), bottom dark (legs)
    write('/body.bmp', bmp8(32, 32, BODY_PALETTE, lambda x, y: 2 if x < 16 else (1 if y < 16 else 3)))


# ---------------------------------------------------------------- 4./5. palettes and player layers
def palettes():
    pals = [BODY_PALETTE,
            [(255, 0, 255), (224, 172, 128), (200, 48, 48), (40, 32, 32)],   # red cloth
            [(255, 0, 255), (160, 110, 70), (40, 160, 80), (40, 32, 32)]]    # darker skin, green cloth
    out = Out().short(len(pals))
    for pal in pals:
        out.int(3 * len(pal))
        out.b += bytes(c for rgb in pal for c in rgb)
    write('/Palettes.bin', out.b)


def parts():
    out = Out().short(8)
    for d in range(4):
        for p in range(2):
            layers = [fid(1, 2), fid(1, 3 if d == 1 else 0), fid(1, 1)] + [0, 1 + p, 0]
            out.short(len(layers))
            for v in layers:
                out.int(v)
    write('/Parts.bin', out.b)


# ---------------------------------------------------------------- 6./7. clips
def clips():
    out = Out().short(0)
    for clip_set in range(15):
        out.int(0)
        for c in range(19):
            if clip_set:
                out.short_lists([])
            elif c == 1:  # run: two poses
                out.short_lists([[fid(GEN_SHEET, d * 2), fid(GEN_SHEET, d * 2 + 1)] for d in range(4)])
            else:         # idle and everything else
                out.short_lists([[fid(GEN_SHEET, d * 2)] for d in range(4)])
    write('/HumanClips.bin', out.b)

    world = [[[fid(2, k)]] for k in range(8)] + [[[fid(3, k)]] for k in range(4)]
    world.append([[fid(3, 4)], [fid(3, 5)]])  # two-part object
    out = Out().short(len(world))
    for clip in world:
        out.short_lists(clip)
    write('/Clips.bin', out.b)


# ---------------------------------------------------------------- 8. sounds
def sounds():
    out = Out().short(17 + 1)  # stored count is one more than the number of tracks
    for t in range(17):
        data = midi(192 + 24 * t)
        out.int(len(data))
        out.b += data
    write('/Sounds.bin', out.b)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    fonts()
    sheets()
    palettes()
    parts()
    clips()
    sounds()
    for name in sorted(os.listdir(OUT)):
        print('%-16s %7d' % (name, os.path.getsize(os.path.join(OUT, name))))
