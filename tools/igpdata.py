#!/usr/bin/env python3
"""Writes the promo screen's placeholder data, src/main/assets/dataIGP (InGamePromo): run from the repository root.

Layout (little-endian): u16 entry count, u32 offsets (the last one is the end), then the blobs. Blob 0 the header,
1 the strings, 2 the font (paletted PNG, entry 1 the ink, and its glyph table), 3 the fifteen UI images (#14 the
frame corner, paletted with tRNS), 4 one image per game, 5 the promo image and one per language, 6 and 7 the icons of
the new-games and best-sellers lists, 8 the operator image. Images are u16-sized PNG blocks of solid shapes; the font
is a 5x7 pixel font drawn at twice its size."""
import struct
import zlib

LANGUAGES, GAMES, NEW_GAMES, BEST_SELLERS = ["EN"], ["GAM1", "GAM2"], ["GAM1", "GAM2", "WN"], ["GAM2", "BS"]
STRINGS = [
    "CLIFF HOPPER: JUMP FROM LEDGE TO LEDGE!", "STAR DIGGER: DIG FOR GEMS ON FAR PLANETS!",  # game pages
    "MORE GAMES FROM US", "NEW GAMES", "BEST SELLERS", "MANY MORE GAMES ON YOUR OPERATOR'S PORTAL",  # other pages
    "SPECIAL OFFER", "A SPECIAL OFFER FOR YOU", "PRESS OK TO VISIT", "OK", "PRESS OK TO BUY", "BUY", "FREE TRIAL",
    "NEW!", "VISIT", "GET IT NOW", "YES", "NO", "OPEN THE BROWSER?",
    "CLIFF HOPPER", "STAR DIGGER", "MORE NEW GAMES",  # new-games list
    "STAR DIGGER", "MORE BEST SELLERS",  # best-sellers list
    "BACK", "LOADING...", "PLEASE WAIT"]

FONT = {  # 5x7, '#' is ink
    "A": ".###. #...# #...# ##### #...# #...# #...#", "B": "####. #...# #...# ####. #...# #...# ####.",
    "C": ".###. #...# #.... #.... #.... #...# .###.", "D": "####. #...# #...# #...# #...# #...# ####.",
    "E": "##### #.... #.... ####. #.... #.... #####", "F": "##### #.... #.... ####. #.... #.... #....",
    "G": ".###. #...# #.... #.### #...# #...# .####", "H": "#...# #...# #...# ##### #...# #...# #...#",
    "I": ".###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.", "J": "..### ...#. ...#. ...#. ...#. #..#. .##..",
    "K": "#...# #..#. #.#.. ##... #.#.. #..#. #...#", "L": "#.... #.... #.... #.... #.... #.... #####",
    "M": "#...# ##.## #.#.# #.#.# #...# #...# #...#", "N": "#...# ##..# #.#.# #..## #...# #...# #...#",
    "O": ".###. #...# #...# #...# #...# #...# .###.", "P": "####. #...# #...# ####. #.... #.... #....",
    "Q": ".###. #...# #...# #...# #.#.# #..#. .##.#", "R": "####. #...# #...# ####. #.#.. #..#. #...#",
    "S": ".#### #.... #.... .###. ....# ....# ####.", "T": "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    "U": "#...# #...# #...# #...# #...# #...# .###.", "V": "#...# #...# #...# #...# #...# .#.#. ..#..",
    "W": "#...# #...# #...# #.#.# #.#.# #.#.# .#.#.", "X": "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
    "Y": "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..", "Z": "##### ....# ...#. ..#.. .#... #.... #####",
    "0": ".###. #...# #..## #.#.# ##..# #...# .###.", "1": "..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
    "2": ".###. #...# ....# ...#. ..#.. .#... #####", "3": "####. ....# ....# .###. ....# ....# ####.",
    "4": "...#. ..##. .#.#. #..#. ##### ...#. ...#.", "5": "##### #.... ####. ....# ....# #...# .###.",
    "6": ".###. #.... #.... ####. #...# #...# .###.", "7": "##### ....# ...#. ..#.. .#... .#... .#...",
    "8": ".###. #...# #...# .###. #...# #...# .###.", "9": ".###. #...# #...# .#### ....# ....# .###.",
    " ": ". . . . . . .", ".": "..... ..... ..... ..... ..... .##.. .##..",
    ",": "..... ..... ..... ..... .##.. ..#.. .#...", "!": "..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..",
    "?": ".###. #...# ....# ...#. ..#.. ..... ..#..", "-": "..... ..... ..... ##### ..... ..... .....",
    ":": "..... .##.. .##.. ..... .##.. .##.. .....", "'": "..#.. ..#.. .#... ..... ..... ..... .....",
    "/": "....# ...#. ...#. ..#.. .#... .#... #....", "&": ".##.. #..#. #.#.. .#... #.#.# #..#. .##.#",
    "+": "..... ..#.. ..#.. ##### ..#.. ..#.. .....", "(": "...#. ..#.. .#... .#... .#... ..#.. ...#.",
    ")": ".#... ..#.. ...#. ...#. ...#. ..#.. .#...",
}
CELL_W, CELL_H = 12, 16  # a glyph: 10x14 ink and the gap after it
# palette indices of the images
CLEAR, BLACK, WHITE, ORANGE, RED, BLUE, PURPLE, GREEN, DARK, LIGHT, YELLOW, TEAL = range(12)
PALETTE = [(0, 0, 0, 0), (0, 0, 0, 255), (255, 255, 255, 255), (255, 128, 0, 255), (208, 32, 32, 255),
           (32, 64, 208, 255), (160, 0, 176, 255), (0, 160, 0, 255), (48, 48, 48, 255), (128, 128, 128, 255),
           (255, 224, 0, 255), (0, 128, 128, 255)]


def png(rows, palette=PALETTE):
    """A paletted PNG (colour type 3) with PLTE and tRNS from rows of palette indices."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    ihdr = struct.pack(">IIBBBBB", len(rows[0]), len(rows), 8, 3, 0, 0, 0)
    raw = b"".join(b"\0" + bytes(r) for r in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"PLTE", bytes(c for p in palette for c in p[:3]))
            + chunk(b"tRNS", bytes(p[3] for p in palette)) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def canvas(w, h, fill=CLEAR):
    return [bytearray([fill] * w) for _ in range(h)]


def rect(rows, x, y, w, h, colour):
    for j in range(y, y + h):
        rows[j][x:x + w] = bytes([colour] * w)
    return rows


def text(rows, s, x, y, colour):
    """Writes s at twice the font's size, top left at x, y."""
    for ch in s:
        for j, line in enumerate(FONT[ch].split()):
            for i, bit in enumerate(line):
                if bit == "#":
                    rect(rows, x + 2 * i, y + 2 * j, 2, 2, colour)
        x += CELL_W
    return rows


def box(w, h, colour, word=None, ink=WHITE):
    rows = rect(canvas(w, h), 0, 0, w, h, colour)
    return text(rows, word, (w - len(word) * CELL_W) // 2 + 1, (h - 14) // 2, ink) if word else rows


def arrow(w, h, colour, left):
    rows = canvas(w, h)
    for j in range(h):
        reach = w * (h // 2 - abs(j - h // 2)) // (h // 2)
        rect(rows, w - reach if left else 0, j, reach, 1, colour)
    return rows


def corner(r):  # the top left corner of a rounded frame, ink black (the colour InGamePromo paints over)
    rows = canvas(r, r)
    for j in range(r):
        for i in range(r):
            if (r - i - 0.5) ** 2 + (r - j - 0.5) ** 2 <= r * r:
                rows[j][i] = 1
    return rows


def block(data):
    return struct.pack("<H", len(data)) + data


def strings_list(values):
    return struct.pack("<H", len(values)) + b"".join(block(v.encode()) for v in values)


def header():
    out = struct.pack("<H", 0) + block(b"") * 4 + block(b"800x480") + block(b"800x480")
    out += struct.pack("<HHH", 0, 0, 0)  # two unread values, the operator image drawn once (not mirrored)
    out += b"".join(strings_list(v) for v in (LANGUAGES, GAMES, NEW_GAMES, BEST_SELLERS, []))
    return out + struct.pack("<H", 0) + block(b"2.2")  # no special page; the plain (4-byte) glyph table


def strings():
    text_bytes = b"".join(s.encode() for s in STRINGS)
    ends, end = [], 0
    for s in STRINGS[:-1]:
        end += len(s.encode())
        ends.append(end)
    lang = struct.pack("<H", len(text_bytes)) + text_bytes + struct.pack("<HH", 0, len(STRINGS))
    lang += b"".join(struct.pack("<H", e) for e in ends)
    return block(lang) * len(LANGUAGES)


def font():
    chars = list(FONT)
    per_row = 16
    rows = canvas(per_row * CELL_W, (len(chars) + per_row - 1) // per_row * CELL_H)
    table = b""
    for n, ch in enumerate(chars):
        x, y = n % per_row * CELL_W, n // per_row * CELL_H
        text(rows, ch, x, y + 1, 1)
        codes = [ord(ch)] + ([ord(ch.lower())] if ch.isalpha() else [])
        table += b"".join(struct.pack("<HBBBB", c, x, y, CELL_W, CELL_H) for c in codes)
    image = png(rows, [(0, 0, 0, 0), (255, 255, 255, 255)])
    return block(image) + struct.pack("<HH", len(table), 127) + table


def ui():
    images = [box(8, 8, LIGHT) for _ in range(4)]
    images += [arrow(28, 40, ORANGE, True), arrow(28, 40, WHITE, True), arrow(28, 40, ORANGE, False),
               arrow(28, 40, WHITE, False)]  # 4-7: left pressed, left, right pressed, right
    images += [box(70, 20, CLEAR, "BACK"), box(70, 20, CLEAR, "OK")]  # 8, 9: softkey words
    images += [box(200, 40, ORANGE, "MORE GAMES", BLACK), box(48, 48, GREEN, "+")]  # 10 header logo, 11 "more" icon
    images += [box(96, 40, DARK), box(96, 40, LIGHT)]  # 12, 13: softkey, pressed
    return b"".join(block(png(i)) for i in images) + block(png(corner(8), [(0, 0, 0, 0), (0, 0, 0, 255)]))


blobs = [header(), strings(), font(), ui(),
         block(png(box(320, 180, BLUE, "CLIFF HOPPER"))) + block(png(box(320, 180, PURPLE, "STAR DIGGER"))),
         block(png(box(300, 150, TEAL, "PROMO"))) + block(png(box(40, 20, RED, "EN"))),
         block(png(box(48, 48, BLUE, "C"))) + block(png(box(48, 48, PURPLE, "S"))),
         block(png(box(48, 48, PURPLE, "S"))),
         block(png(box(680, 60, TEAL)))]  # the operator page writes its text over it
offsets = [0]
for b in blobs:
    offsets.append(offsets[-1] + len(b))
open("src/main/assets/dataIGP", "wb").write(struct.pack("<H", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets)
                                            + b"".join(blobs))
