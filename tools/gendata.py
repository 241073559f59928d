#!/usr/bin/env python3
"""Writes the placeholder data set of the game into src/main/resources/.

Files (no extension, opened as "/"+name from the jar root):
  i  global tables: byte[2360] A, short[2414] S, int[193] I (big-endian, no header)
  l  strings (DataInputStream.readUTF, one after another)
  p  palettes          g0..g8  sprite groups (everything is in g0, g1..g8 are empty)
  s  sound data        b0      binary tables (fixed offsets, big-endian)
Art is flat boxes, strings are "S<id>" placeholders, sounds are one silent MIDI.
Layout decisions are described in /work/parts/DATA_NOTES.md.
Usage: python3 tools/gendata.py [outdir]
"""
import math
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', 'src', 'main', 'resources')

A = [0] * 2360     # signed bytes
S = [0] * 2414     # shorts
I = [0] * 193      # ints


def scaled(v):
    """Value w with (w*181)>>9 == v: the code rescales curve bounds and neighbour deltas so."""
    w = v * 512 // 181 - 4
    while (w * 181) >> 9 != v:
        w += 1
    return w


# ---- p: palettes. u8 count; per palette u8 n, then (n-1) x RGB565 for entries 1..n-1.
# Entry 0 is never read; the PNG's tRNS makes pixel value 0 transparent.
COLOURS = [0xFFFF, 0x8410, 0xF800, 0x07E0, 0x001F, 0xFFE0, 0x07FF]  # 1 white .. 7 cyan
p = bytes([1, len(COLOURS) + 1]) + b''.join(struct.pack('>H', c) for c in COLOURS)

# ---- g0: sprite records: u16 w, u16 h, u8 palette, w*h pixel bytes (palette index),
# u8 variant count (low 4 bits), count x s8 transform code (1..7; anything else = plain copy).
# Each record fills image k (base) and k+1..k+count (variants). transformCodes gets the codes and
# a 15 end mark after the last one; findFrame walks forward until it meets the code or a 15.
NSPRITES = 571
SIZE = {0: (48, 48), 10: (14, 8), 11: (14, 8), 12: (45, 45), 13: (45, 45), 18: (12, 12),
        29: (12, 24), 31: (12, 24), 44: (40, 40), 45: (45, 45), 46: (45, 45), 47: (16, 16),
        48: (60, 50), 49: (60, 50), 50: (60, 50), 514: (60, 60), 515: (60, 60), 516: (8, 8),
        517: (8, 8), 519: (16, 16), 532: (12, 12), 534: (3, 3), 535: (3, 3), 545: (16, 16),
        546: (12, 12), 558: (215, 71), 559: (215, 41), 560: (215, 41), 561: (215, 25)}
SIZE.update({s: (40, 40) for s in range(34, 38)})   # character icons (slot panels, item 16)
SIZE.update({s: (44, 44) for s in range(38, 42)})   # overlays centred on 34..37
DEFAULT = (12, 12)
# Sprites drawn with a transform in the code: 10/11 flip xy (drawScrollArrows, drawItem), 34..41 and
# 47 mirror (drawPanel, paintSlot, drawBoardButton), 516 corners (drawItem).
VARIANTS = {10: [2], 11: [2], 47: [4], 516: [1, 3, 2]}
VARIANTS.update({s: [4] for s in range(34, 42)})
VARIANTS[NSPRITES - 1] = [15]   # last sprite: a copy tagged 15 = end mark for every walk


def record(w, h, colour, codes=()):
    return struct.pack('>HHB', w, h, 0) + bytes([colour]) * (w * h) + bytes([len(codes)]) + \
        bytes(c & 0xFF for c in codes)


# ---- fonts 3, 4, 5: one box image each, the first images of g0, so that the loading text
# can be drawn while the rest of the group loads. Sprites 567..569 (drawn nowhere else) show them.
FONTS = [(5, 8, 6, 10), (6, 10, 7, 12), (7, 11, 8, 13)]   # box w, box h, advance, height
FONT_SPRITE = 567
g0 = bytearray()
for f, (bw, bh, adv, height) in enumerate(FONTS):
    S[843 + FONT_SPRITE + f] = f
    g0 += record(bw, bh, 1)
image = len(FONTS)
for s in range(NSPRITES):
    if FONT_SPRITE <= s < FONT_SPRITE + len(FONTS):
        continue
    S[843 + s] = image                      # S[843+s]: first image slot of sprite s
    w, h = SIZE.get(s, DEFAULT)
    codes = VARIANTS.get(s, [])
    g0 += record(w, h, 2 + s % 6, codes)
    image += 1 + len(codes)

# ---- glyphs of fonts 3, 4, 5: 95 each (ASCII 32..126); frame code = sprite + 1
NG = 95
for f, (bw, bh, adv, height) in enumerate(FONTS):
    base = NG * f
    glyph_image = FONT_SPRITE + f
    for k in range(NG):
        ch = 32 + k
        S[54 + base + k] = ch                               # S[54..]: char code of glyph
        A[base + k] = adv if ch != 32 else adv - 2          # A[0..]: advance
        A[774 + base + k] = 0                               # A[774..]: x adjust
        A[1548 + base + k] = (height - bh) // 2             # A[1548..]: y adjust
        S[1640 + base + k] = 0 if ch == 32 else glyph_image + 1   # S[1640..]: frame code
    A[2322 + f] = height                                    # A[2322..2324]: font height > 0
for f in range(4):   # per font 3..5 + end: bases into widths, x/y adjust, char run, frames
    S[38 + f] = S[42 + f] = S[46 + f] = S[50 + f] = S[1636 + f] = NG * f
# S[833+g]: first image of sprite group g (0..8) + end. Everything is in group 0.
S[833] = 0
for g in range(1, 10):
    S[833 + g] = image
assert image <= 625

# ---- keys S[0..37]: lists of key code + 204. A code >= 65536 in the program is
# (count << 16 | offset). -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft,
# -7 right soft, -8 clear; 50/56/52/54/53 = keys 2/8/4/6/5; 58/59 = soft-key taps (run()
# replays a tap released on a soft label as them).
K = lambda *codes: [c + 204 for c in codes]
KEYS = {0: K(-1, 50), 2: K(-2, 56), 4: K(-3, 52), 6: K(-4, 54),   # up, down, left, right
        8: K(-5, 53, -5),          # 0x30008 fire / activate focused node
        13: K(-7, 59, -8),         # 0x3000D back (right label node)
        16: K(-1, 50), 18: K(-2, 56),   # 0x20010 / 0x20012 page up / down
        20: K(-6, 58, -5),         # 0x30014 left soft key and fire: choose (S[20] is pressed at the prompt)
        23: K(-7, 59, -8),         # 0x30017 right soft key / close
        29: K(-6, 58, -5, 53, -7)}  # 0x5001D keys that leave the start-up prompt
for off, codes in KEYS.items():
    S[off:off + len(codes)] = codes

# ---- l: strings. 417 strings "S<id>"; %1/%2 where the code substitutes (40: formatMoney,
# 91/92: drawDescription). Groups: S[828..832] = 0,416,416,416,417 (group starts must be <= 416
# because loadStrings indexes strings[start] outside its try). Group 0 (loaded at boot) holds
# 0..415, groups 1 and 2 are empty, group 3 holds 416. I[g] = byte offset of group g in l.
NSTR = 417
MARKS = {40: ' %1', 91: ' %1 %2', 92: ' %1'}
# 90 (the results notice of 2300): inline items (tag 0x19 "<id>:") that paintPage draws and getInlineItemSize
# sizes: 300..303 the star bar of criteria 0..3 (stages 1..4), 304 a rule, 306 the money, 307 the bonus factor
MARKS[90] = ''.join('\n\x19%d:' % i for i in (300, 301, 302, 303, 304, 306, 307))
LONG = {408: 150, 409: 150}   # help texts (menus 3, 5): the id repeated, several pages long
l = bytearray()
for k in range(NSTR):
    if k == 416:
        I[1] = I[2] = I[3] = len(l)
    t = ' '.join(['S%d' % k] * LONG.get(k, 1)) + MARKS.get(k, '')
    t = t.encode('utf-8')
    l += struct.pack('>H', len(t)) + t
S[828:833] = [0, 416, 416, 416, NSTR]

# ---- menus. Header at S[1459 + S[1523+m]]: type (0/5 list, 1/4 text, +0x8000 own keys),
# param (title string id), count, item ids (-1 = empty). Items at S[1536+4i]:
# kind (1 open menu, 2 action, 3 game action, 4 toggle options[value], 5 volume),
# value (menu id / option index / 1 = ask first), visibility (2 = hidden), label string id.
TITLE = lambda m: 370 + m          # strings 370..382: menu titles
LABEL = lambda i: 383 + i          # strings 383..407: item labels
MENUS = [  # (type, items)
    (0, [1, 2, 15, 16, 3, 17, 24, 5, -1]),  # 0 main; -1 = spare slot, item 14 goes after 1
    (0, [20, 21, 22]),                     # 1 options list (main-menu overflow comes first)
    (0, [9, 18, 19, 2, 10]),               # 2 pause
    (1, [408]),                            # 3 text page (+ "\n\n" + strings[245])
    (0, [4, 6, 11]),                       # 4 help list (remembers its item, buildMenu)
    (0x8001, [409]),                       # 5 paged text, own keys (handleMenuKey)
    (0, []),                               # 6 awards strip (built in code)
    (0, [7]),                              # 7 start-up prompt / character selection
    (0, []),                               # 8 hand-over to the game
    (0, [12, 13]),                         # 9 yes / no
    (0, []), (0, []), (0, [])]             # 10..12 unused
ITEMS = {  # id: (kind, value, visibility)
    1: (0, 0, 0), 2: (1, 1, 0), 3: (1, 4, 0), 4: (1, 3, 0), 5: (2, 1, 0), 6: (1, 5, 0),
    7: (2, 1, 0), 9: (2, 0, 0), 10: (3, 1, 0), 11: (2, 0, 0), 12: (2, 0, 0), 13: (2, 0, 0),
    14: (0, 0, 0), 15: (1, 6, 0), 16: (0, 0, 0), 17: (0, 0, 0), 18: (3, 0, 2), 19: (3, 0, 2),
    20: (4, 0, 0), 21: (4, 1, 0), 22: (5, 0, 0), 24: (3, 0, 0)}
pos = 0
for m, (mtype, items) in enumerate(MENUS):
    S[1523 + m] = pos
    S[1459 + pos:1459 + pos + 3 + len(items)] = [mtype, TITLE(m), len(items)] + items
    pos += 3 + len(items)
assert pos <= 64
for i in range(25):
    kind, value, vis = ITEMS.get(i, (0, 0, 2))
    S[1536 + 4 * i:1540 + 4 * i] = [kind, value, vis, LABEL(i)]

# ---- s: sound. 35 tracks, all type 1 (audio/midi: MicroEmulator's MIDI player has the
# VolumeControl the code needs; its WAV player returns null there). Bank 0 holds all tracks
# (S[1414] count, S[1419] first); every track uses data slot 0 (S[1424+t]), so only track 0's
# bytes are read and the stream never desyncs. I[4+t] offset, I[39+t] length ms, I[74+t] size.
# The MIDI: format 0, 1 track, 96 ticks/quarter, tempo 120 bpm, end of track after 192 ticks
# = 1000 ms of silence.
trk = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x81, 0x40, 0xFF, 0x2F, 0x00])
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
S[1414], S[1419] = 35, 0
for t in range(35):
    A[2325 + t] = 1
    S[1424 + t] = 0
    I[4 + t], I[39 + t], I[74 + t] = 0, 1000, len(midi)

# ---- b0: big-endian tables at the fixed offsets of initLevelTables,
# softKeyIcon and the per-stage triples I[109+3k] = (resource id, byte offset, byte size).
b0 = bytearray(12057)
put = lambda off, fmt, vals: struct.pack_into('>%d%s' % (len(vals), fmt), b0, off, *vals)
# @0 short[18] iconTable (one entry per job type; [1],[4],[7] = Play picture of menu 0 for
# character level 0..2, buildMenu; [15..17] = level-up job picture, drawBoardButton, paintPage; also
# sized by getInlineItemSize), @36 short[18] bossTable, @72 short[18] effectTable (no reader).
# All sprite 0 (48x48) / string 0, loaded via loadShortArray.
put(0, 'h', [0] * 54)
# @1102 int[9]: [3+tier] = bit mask of the designs in the middle column for character level
# 0..2 (bits 0..5 -> designs 0..5; only stages 0..5 have curve triples). [0..2],[6..8] are
# zeroed by the code, so the outer columns only offer "none".
put(1102, 'i', [0, 0, 0, 63, 63, 63, 0, 0, 0])
# @1138 byte[9]: preset (left, middle, right) for the level-up jobs 15..17: design 3, 4, 5.
put(1138, 'b', [-1, 3, -1, -1, 4, -1, -1, 5, -1])
# @1147 byte[18]: target of job type t, four 2-bit fields (3 = random 0/1). Field 0 is 0 for
# every job and every design, so any design matches at least once (a win).
put(1147, 'b', [(t & 1) << 2 | (3 if t % 3 == 0 else (t >> 1) & 1) << 4 | ((t >> 2) & 1) << 6
                for t in range(18)])
# @1165 byte[36]: [2*stage] = the design's four 2-bit fields; [2*stage+1] unused.
put(1165, 'b', sum([[(s & 1) << 2 | ((s >> 1) & 1) << 4 | ((s >> 2) & 1) << 6, 0]
                    for s in range(18)], []))
# @1201 byte[9]: star thresholds for criteria 0..2; the first one met gives 3, 2, 1 stars.
put(1201, 'b', [3, 2, 1] * 3)
# @1210 byte[8], @1218 byte[3]: no reader; zero.
# @1221 short[32]: 16 (string id, sprite id) soft-key icons; -1 never matches -> text labels.
put(1221, 'h', [-1] * 32)
# @11881 int[36]: [2*stage] = par time in ms (>= 2; time-out at twice that), [2*stage+1] = 0.
put(11881, 'i', [30000, 0] * 18)
# @12025 int[8]: neighbour steps UL U UR L R DL D DR, stored so that (v*181)>>9 = step.
put(12025, 'i', [scaled(d) for d in (-156, -155, -154, -1, 1, 154, 155, 156)])


def polyline(pts):
    """Cells y*155+x along straight 8-connected steps through the points (0..154)."""
    x, y = pts[0]
    cells = [y * 155 + x]
    for tx, ty in pts[1:]:
        while (x, y) != (tx, ty):
            x += (tx > x) - (tx < x)
            y += (ty > y) - (ty < y)
            cells.append(y * 155 + x)
    return cells


circle = [(77 + round(55 * math.cos(a * math.pi / 12)), 77 + round(55 * math.sin(a * math.pi / 12)))
          for a in range(25)]
PATHS = [[(30, 30), (124, 30), (124, 124), (30, 124), (30, 31)],          # 0 square
         [(77, 20), (134, 77), (77, 134), (20, 77), (76, 21)],            # 1 diamond
         [(20, 20), (60, 134), (100, 20), (134, 134)],                    # 2 zigzag
         circle,                                                          # 3 circle
         [(20, 30), (134, 30), (134, 77), (20, 77), (20, 124), (134, 124)],  # 4 snake
         [(20, 20), (134, 134), (134, 20), (20, 134)]]                    # 5 cross
# Stage s: path int[] at triple s+14 (cells y*155+x, cell 0 = pen start), curves int[] at
# triple s+22: (from, to) path indices stored scaled like the neighbour steps.
for s, pts in enumerate(PATHS):
    cells = polyline(pts)
    n = len(cells)
    curves = sum([[scaled(n * q // 4 - 8), scaled(n * q // 4 + 8)] for q in (1, 2, 3)], [])
    for k, vals in ((s + 14, cells), (s + 22, curves)):
        I[109 + 3 * k:112 + 3 * k] = [0, len(b0), 4 * len(vals)]
        b0 += struct.pack('>%di' % len(vals), *vals)

# ---- i: A (2360 signed bytes), S (2414 shorts), I (193 ints), big-endian, in that order.
i_data = bytes(v & 0xFF for v in A) + struct.pack('>2414H', *[v & 0xFFFF for v in S]) + struct.pack('>193i', *I)
assert len(i_data) == 7960

os.makedirs(OUT, exist_ok=True)
files = {'i': i_data, 'l': bytes(l), 'p': p, 'g0': bytes(g0), 's': midi, 'b0': bytes(b0)}
files.update({'g%d' % g: b'' for g in range(1, 9)})
for name, data in sorted(files.items()):
    with open(os.path.join(OUT, name), 'wb') as fh:
        fh.write(data)
    print('%-3s %7d bytes' % (name, len(data)))
