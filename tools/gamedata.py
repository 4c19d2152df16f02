#!/usr/bin/env python3
"""Writes the game's placeholder data into src/main/res/raw: run from the repository root.

spr_<stage>: SpriteFont sprites made of fill modules only (solid shapes, no image data), tiles_5: the tile
font, layer_33: the tile layer, level_0: rig and object tables (GameController.loadLevel), strings: text pack."""
import math
import struct

RAW = "src/main/res/raw/"
FLAGS = 0x1000 | 0x400 | 0x10 | 0x40000  # frame boxes computed on load, short part offsets and module sizes


def sprite(modules, frames, anims):
    """modules: (kind, argb, w, h[, extra shorts]); frames: [(module, x, y)]; anims: [[(frame, time)]]."""
    out = struct.pack("<HIH", 0, FLAGS, len(modules))
    for m in modules:
        out += struct.pack("<BIHH", m[0], m[1], m[2], m[3]) + b"".join(struct.pack("<h", v) for v in m[4:])
    parts = [p for f in frames for p in f]
    out += struct.pack("<H", len(parts)) + b"".join(struct.pack("<BhhB", m, x, y, 0) for m, x, y in parts)
    out += struct.pack("<H", len(frames))
    first = 0
    for f in frames:
        out += struct.pack("<BH", len(f), first)
        first += len(f)
    aframes = [a for an in anims for a in an]
    out += struct.pack("<H", len(aframes)) + b"".join(struct.pack("<BBhhB", f, t, 0, 0, 0) for f, t in aframes)
    out += struct.pack("<H", len(anims))
    first = 0
    for an in anims:
        out += struct.pack("<BH", len(an), first)
        first += len(an)
    return out


def box(argb, w, h, x=None, y=None):  # one fill module, centred unless placed
    return [(0xFE, argb, w, h)], [[(0, -w // 2 if x is None else x, -h // 2 if y is None else y)]]


def disc(argb, r):
    return [(0xFB, argb, 2 * r, 2 * r, 0, 360)], [[(0, -r, -r)]]


def simple(shape, anims=1, times=(3,)):
    modules, frames = shape
    return sprite(modules, frames, [[(0, t) for t in times] for _ in range(anims)])


RED, DARK, GREY, BLUE, YELLOW, ORANGE, CYAN, PURPLE, GREEN, WHITE, BLACK = (
    0xFFD02020, 0xFF202020, 0xFF909090, 0xFF2040D0, 0xFFFFE000, 0xFFFF8000, 0xFF00E0E0, 0xFFB000B0,
    0xFF00B000, 0xFFFFFFFF, 0xFF000000)
sprites = {
    43: simple(disc(YELLOW, 12), 20, (2, 2)),                      # ring trick
    55: sprite([(0xFE, ORANGE, 20, 10), (0xFE, RED, 14, 8)], [[(0, -10, -5)], [(1, -7, -4)]],
               [[(0, 1), (1, 1)]]),                                 # boost flame
    90: simple(box(RED, 50, 16)),                                  # bike frame
    96: simple(disc(DARK, 15), 2),                                 # wheels
    104: simple(box(GREY, 8, 28)), 105: simple(box(GREY, 30, 8)),  # fork, swingarm
    106: simple(box(BLUE, 12, 22)), 110: simple(box(WHITE, 10, 6)),  # rider on the bike, plate
    107: simple(box(BLUE, 8, 22)), 108: simple(disc(YELLOW, 9)),    # rider limbs, helmet
    60: sprite([(0xFE, WHITE, 6, 220), (0xFE, GREEN, 40, 26)], [[(0, 0, 0), (1, 6, 0)]], [[(0, 3)]] * 7),
    61: sprite([(0xFE, ORANGE, 20, 24), (0xFE, WHITE, 28, 32)], [[(0, -10, -12)], [(1, -14, -16)]],
               [[(0, 3)], [(1, 3), (0, 3)]]),                      # fuel; 1: taken
    62: sprite([(0xFB, CYAN, 22, 22, 0, 360), (0xFB, YELLOW, 22, 22, 0, 360), (0xFB, WHITE, 30, 30, 0, 360)],
               [[(0, -11, -11)], [(1, -11, -11)], [(2, -15, -15)]],
               [[(0, 3)], [(2, 3), (0, 3)], [(0, 3)], [(1, 3)], [(2, 3), (1, 3)]]),  # collectible; 3: special; +1 taken
    66: sprite([(0xFE, 0xFFC08040, 120, 8), (0xFE, 0xFF604020, 120, 8), (0xFE, 0xFF604020, 16, 8)],
               [[(0, -60, -4)], [(1, -60, -4)], [(2, -50, -8), (2, -8, -4), (2, 34, -8)],
                [(2, -60, 0), (2, -8, 4), (2, 44, 0)]],
               [[(0, 3)], [(1, 3)], [(2, 3), (3, 3)]]),            # crumbling platform: whole, cracked, breaking
    67: simple(box(0xFF80C0FF, 200, 8)),  # push zone
    68: sprite([(0xFB, 0xFFFF80C0, 36, 16, 0, 180)], [[(0, -18, -8)]], [[(0, 3)]]),  # radial push: its hump
    63: simple(box(PURPLE, 40, 20)),                               # hazard
    64: sprite([(0xFE, GREEN, 20, 12), (0xFE, YELLOW, 20, 12)], [[(0, -10, -6)], [(1, -10, -6)]],
               [[(0, 3)]] * 4 + [[(1, 2)]] * 4),                    # booster pad parts
    65: sprite([(0xFE, BLACK, 40, 80), (0xFE, WHITE, 20, 20), (0xFE, GREY, 6, 160)],
               [[(2, -26, -80), (0, -20, -80), (1, -20, -80), (1, 0, -60), (1, -20, -40), (1, 0, -20)]],
               [[(0, 3)]]),  # finish flag on its pole
}
for stage, data in sprites.items():
    open(RAW + "spr_%d" % stage, "wb").write(data)
open(RAW + "tiles_5", "wb").write(sprite([(0xFE, 0xFF87CEEB, 40, 40), (0xFE, 0xFF30A030, 40, 40),
                                          (0xFE, 0xFF8B5A2B, 40, 40)], [], []))
W, H = 100, 20  # tiles; the ground's top is 8 rows up (160 px above y 0; the camera sees 4 rows of earth below y 0)
open(RAW + "layer_33", "wb").write(struct.pack("<HH", W, H) + bytes(
    0 if r < H - 8 else 1 if r == H - 8 else 2 for r in range(H) for c in range(W)))


def rec(type_, x, y, params=(), layer=4, cx=None, cy=None):
    return struct.pack(">hhhhhbbbhh", type_, x, y, x if cx is None else cx, y if cy is None else cy, layer, 0, 0,
                       -1, len(params)) + b"".join(struct.pack(">h", p) for p in params)


def body(x, y, shape, w, h, stage, density=100, friction=60):  # rig body: y down, relative to the frame
    return rec(28, x, -y, (shape, w, h, density, stage, 0, 0, 0, friction))  # stored y up, as level sprites


def joint(x, y, a, b, lower=0, upper=0, axis=0):  # hinge limits in degrees; sliders: pixels along axis degrees
    return rec(34, x, -y, (a, b, -upper, -lower, axis))  # stored y up; the physics turns clockwise


rig = [rec(0, 0, 0)] * 35
rig[2] = body(0, 0, 0, 50, 16, 90, 200)
rig[0], rig[11] = body(34, 14, 0, 8, 28, 104), body(-18, 20, 0, 30, 8, 105)
rig[7], rig[9] = body(34, 28, 1, 15, 0, 96, 100, 100), body(-34, 28, 1, 15, 0, 96, 100, 100)
rig[15], rig[17] = body(-12, -30, 0, 10, 30, 106, 50), body(-6, -54, 1, 9, 0, 108, 50)
rig[19], rig[21] = body(-2, -38, 0, 6, 20, 107, 30), body(12, -30, 0, 18, 6, 107, 30)
rig[23], rig[25] = body(-2, -12, 0, 24, 8, 107, 30), body(10, -2, 0, 8, 22, 107, 30)
rig[5], rig[6] = joint(-4, 14, 11, 2, -6, 6, 90), joint(30, 2, 0, 2, -5, 5)
rig[13], rig[14] = joint(-34, 28, 11, 9), joint(34, 28, 7, 0)  # the motor turns the rear wheel clockwise
for slot, (x, y, a, b, lo, hi) in {27: (-8, -46, 15, 17, -20, 20), 28: (-8, -42, 15, 19, -60, 60),
                                   29: (4, -32, 19, 21, -60, 10), 30: (-14, -12, 15, 23, -40, 40),
                                   31: (22, -28, 21, 2, 0, 0), 32: (10, 6, 25, 2, 0, 0),
                                   33: (10, -12, 23, 25, -30, 30)}.items():
    rig[slot] = joint(x, y, a, b, lo, hi)
rig[34] = joint(-14, -12, 2, 23, -8, 8)  # a clockwise lean moves the rider forward
objects = [rec(79, 0, 40 * H - 160, (33, 5), 0), rec(9, 2000, 80, (0, 0, 0, 0, 0, 4000, 160, 0, 0)),
           rec(44, 260, 380, (0, 40, 440, 60, 0), 4, 260, 270)]
objects += [rec(47, x, 200, (0, 24, 28, 61, 0, 0, 0)) for x in (600, 1400, 2600)]
objects += [rec(48, x, 210, (0, 24, 24, 62, 0)) for x in (900, 1700, 2900)]
objects += [rec(54, 2000, 175, (0, 40, 30, 63, 0)),
            rec(46, 1700, 166, (0, 120, 12, 64, 0, 0, 0, -30, 80)),
            rec(41, 3600, 360, (0, 40, 400)), rec(81, 3600, 240, (65, 0, 0, 0, 0))]
# Second checkpoint, crumbling platform, push zone (13) and radial push (14) with their looks, special collectibles.
# The radial push is a solid disc (type 14 is a kind of circle, 1), r 24 px: sunk to an 8 px hump a rider rolls over.
objects += [rec(44, 1200, 380, (0, 40, 440, 60, 0), 4, 1200, 270),
            rec(20, 1050, 164, (0, 0, 0, 0, 0, 120, 8, 0, 0, 66, 0, 0, 0)),
            rec(13, 3100, 164, (0, 0, 0, 0, 0, 200, 8, 180, 0, 10)), rec(81, 3100, 164, (67, 0, 0, 0, 0)),
            rec(14, 3350, 144, (0, 0, 0, 0, 0, 24, 10)), rec(81, 3350, 160, (68, 0, 0, 0, 0))]
objects += [rec(48, x, 210, (0, 24, 24, 62, 3)) for x in (1300, 2450)]
targets = [0] * 9 + [2]  # levelTargets[9]: special collectibles that complete the level
# script, run once: 62 hides its own trigger (a later mode-0 69 would reset a player with under 30 fuel), 69 mode 0 allows
# the boost (RaceController.boostAllowed)
objects += [rec(52, 400, 260, (0, 20, 200, 2, 62, len(objects), 69, -1, 0))]
objects += [rec(38, x, -200, (0, 2000, 400)) for x in (-1000, 5000)]  # past the ground's ends a fall crashes
open(RAW + "level_0", "wb").write(struct.pack(">h", 35) + b"".join(rig) + struct.pack(">h", len(objects))
                                  + b"".join(objects) + struct.pack(">h%dh" % len(targets), len(targets), *targets))
open(RAW + "strings", "w").write("1145 %0\n1147 -%0\n2097 Checkpoint\n2098 Finish %0\n")

# snd_<id>: a short tone (8 kHz, 8-bit mono WAV) for every sound id the code plays.
for sid in (8, 9, 13, 14, 18, 19, 20, 21, 23, 24, 25, 26, 27, 29, 30, 31, 32, 33, 34):
    pcm = bytes(128 + int(60 * math.sin(2 * math.pi * (200 + 40 * sid) * t / 8000)) for t in range(1600))
    open(RAW + "snd_%d" % sid, "wb").write(b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack(
        "<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(pcm)) + pcm)
