#!/usr/bin/env python3
"""Writes the placeholder art into src/main/resources: flat-colour PNGs (each a strip of areas, left to
right) and the .uspac packs over them (format in ImageBank's class comment). Run from the project root."""
import struct, zlib

OUT = 'src/main/resources/'
# piece kinds 0-4 in the hues of the goal gauge (Colors.leftGaugeColors 0-4): red, green, white, purple, blue; 5 gold coin
KIND = [(220, 40, 40), (40, 180, 60), (230, 230, 230), (190, 50, 200), (50, 90, 230), (240, 190, 40)]
C = 16  # board cell: 8 cells = 128 px, board at x 24, y 208 - 128 - 16 (bottom bar) = 64
BOARD_Y = 208 - 8 * C - 16


def shade(c, k): return tuple(min(255, int(v * k)) for v in c)


def png(name, areas):
    """areas: (w, h, rgb, alpha, outline) placed left to right."""
    w, h = sum(a[0] for a in areas), max(a[1] for a in areas)
    rows = [bytearray(4 * w) for _ in range(h)]
    x0 = 0
    for aw, ah, rgb, alpha, line in areas:
        for y in range(ah):
            for x in range(aw):
                edge = not line or min(x, y, aw - 1 - x, ah - 1 - y) < line
                rows[y][4 * (x0 + x):4 * (x0 + x) + 4] = bytes(rgb + (alpha if edge else 0,))
        x0 += aw
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    open(OUT + name, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                                 + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def A(w, h, rgb, alpha=255, line=0): return (w, h, rgb, alpha, line)


def grey(v): return (v, v, v)


# images by name; the numbered ones are made for every chapter N / boss B with the same layout
IMG = {
    'iplay': [A(176, 208, (20, 30, 90))], 'splash': [A(176, 208, (90, 30, 110))],
    'licensor': [A(120, 60, grey(150))], 'icon': [A(24, 24, KIND[0])],
    'skbar': [A(8, 16, (150, 110, 60)), A(8, 16, (110, 80, 40)), A(8, 16, (110, 80, 40))],
    'arrows': [A(9, 5, (255, 255, 255)), A(9, 5, (255, 255, 255))],
    'menuglow': [A(9, 5, (255, 240, 160))], 'menuingameraster': [A(176, 1, (0, 0, 0), 96)],
    'menubg1': [A(176, 208, (60, 40, 20))], 'menubg2': [A(176, 208, (40, 60, 20))], 'menubg3': [A(176, 208, (20, 40, 60))],
    'storycorners': [A(8, 8, (120, 90, 50))] * 4, 'storydirt1': [A(8, 8, (100, 80, 60))] * 5,
    'storyvert': [A(6, 40, (130, 100, 60)), A(6, 40, (130, 100, 60))],
    'storyhoriz': [A(16, 16, (140, 110, 70)), A(16, 4, (90, 60, 30))], 'storyhoriz_2': [A(16, 4, (90, 60, 30))],
    'tiles': [A(C, C, grey(v), 255, 3 if v < 60 else 0) for v in (150, 170, 190, 20, 40, 120, 125, 130, 135, 140, 100)],
    'cursor': [A(C, C, shade(c, k), 255, 2) for c in ((255, 255, 255), (255, 255, 0), (255, 140, 0), (0, 255, 255))
               for k in (1, .85, .7)] + [A(100, 16, shade(KIND[l % 6], .6)) for l in range(15)],
    # piece kind k of chapter group 0, 1, 2 is frame k, 12 + k, 22 + k (GB.7:586-605)
    'jewels': [A(C - 4, C - 4, shade(KIND[k], (1, .6, .8)[g]) if k < 6 else grey(90))
               for g, k in [(0, f) if f < 12 else ((f - 2) // 10, (f - 2) % 10) for f in range(32)]],
    # goal kind k of chapter group g is frame 32 + 5g + k (GB drawGauge); f47 is the last kind of group 2
    'jewelssmall': [A(10, 10, shade(KIND[k], (1, .6, .8)[g]))
                    for g, k in [divmod(f, 5) if f < 15 else (2, 5) for f in range(16)]],
    'interface': [A(80, 28, (60, 50, 40)), A(160, 28, (50, 40, 60))] + [A(20, 12, (70, 60, 50))] * 2
                 + [A(64, 24, (70, 60, 50)), A(40, 12, (70, 60, 50))],
    'coin': [A(10, 10, (255, 200, 0))], 'interface2': [A(28, 28, (230, 220, 200), 255, 2)] * 5,
    'specialcursor': [A(12, 12, shade((255, 255, 255), 1 - .03 * f)) for f in range(20)],
    'tutorialmessages': [A(60, 12, shade((250, 240, 200), 1 - .05 * f)) for f in range(7)],
    'rupert': [A(20, 30, (160, 100, 50)), A(20, 30, (190, 130, 70))],
}
for i in range(4):
    IMG['background%d' % i] = [A(176, BOARD_Y + C, shade((70, 110, 160), 1 - .15 * i))]
    IMG['borders%d' % i] = [A(C, C, shade((120, 90, 60), 1 - .1 * i))] * 6 + [A(8, C, (60, 40, 20))] \
                           + [A(C, C, shade((120, 90, 60), 1 - .1 * i))] * 5 + [A(4, 100, (60, 40, 20))] * 2 + [A(8, C, (60, 40, 20))] * 2
    IMG['bckgtile%d' % i] = [A(C, C, shade(c, 1 - .1 * i)) for c in ((90, 70, 50), (100, 80, 55), (80, 60, 45), (110, 90, 60))]
for b in range(1, 11):
    IMG['boss%d' % b] = [A(20, 30, shade(KIND[b % 6], .5))]
for n, areas in IMG.items():
    png(n + '.png', areas)


def pack(name, pngs, frames, seqs=(), groups=()):
    """frames: (image, area, dx, dy); seqs: lists of (frame, ms); groups: first frame of each group."""
    pngs = pngs.split(',')
    d = [len(frames), len(seqs), len(groups)]
    for img, k, dx, dy in frames:
        areas = IMG[img]
        d += [dx, dy, areas[k][0], areas[k][1], pngs.index(img), sum(a[0] for a in areas[:k]), 0]
    entries = len(d) + 2 * len(seqs) + len(groups)
    for s in seqs:
        d += [entries, len(s)]
        entries += 2 * len(s)
    d += list(groups) + [v for s in seqs for e in s for v in e]
    open(OUT + name + '.uspac', 'wb').write(struct.pack('>H%dh' % len(d), len(d), *d))


whole = lambda names: [(n, k, 0, 0) for n in names.split(',') for k in range(len(IMG[n]))]
# f0/f1 up/down arrows drawn at a centre x; bottom bar drawn at y=208: f2 middle (h = panel height), f3 left, f4 right end
pack('skbar', 'skbar,arrows', [('arrows', 0, -4, -5), ('arrows', 1, -4, 0), ('skbar', 0, 0, -16),
                               ('skbar', 1, 0, -16), ('skbar', 2, -8, -16)])
# no frame is named by the code: one frame per image
pack('menu', 'menuglow,menubg1,menubg2,menubg3,storycorners,storydirt1,storyhoriz,storyvert',
     whole('menuglow,menubg1,menubg2,menubg3,storycorners,storydirt1,storyhoriz,storyvert'))
# f1/f3 w = dialog side margins, f2 h = panel height, f13/f14 popup top/bottom edge tiles, f15 raster line
pack('menuingame', 'menuglow,menuingameraster,storycorners,storyhoriz,storyvert,storyhoriz_2,storydirt1',
     [('menuglow', 0, -4, -5), ('storyvert', 0, 0, 0), ('storyhoriz', 0, 0, -16), ('storyvert', 1, 0, 0)]
     + [('storycorners', k, 0, 0) for k in range(4)] + [('storydirt1', k, 0, 0) for k in range(5)]
     + [('storyhoriz', 1, 0, -6), ('storyhoriz_2', 0, 0, -2), ('menuingameraster', 0, 0, 0)])
# group 0 tiles f0-f10 (f0 w = cell; tile types use 2,0,1,10; marks 3,4 are outlines), group 1 cursor outlines
# f11-f22 in sequences 0-9 (3 entries each), groups 2-16 one language frame each (f23-f37)
cur = lambda f: [(f, 150), (f + 1, 150), (f + 2, 150)]
pack('commonlevelgraphics', 'tiles,cursor',
     [('tiles', k, 0, 0) for k in range(11)] + [('cursor', k, 0, 0) for k in range(12)]
     + [('cursor', 12 + l, -50, 0) for l in range(15)],
     [cur(11), cur(14), cur(17), cur(20)] + [cur(14)] * 4 + [cur(17)] * 2, [0, 11] + list(range(23, 38)))
# f0 background (176 wide, bottom at board top + 1 cell), f7/f19/f20 8 px border, f13-f16 slot tiles,
# f17/f18 side borders drawn at x=3 / x=173; the PNGs of every chapter share this layout
pack('specificlevelgraphics', 'background1,borders1,bckgtile1',
     [('background1', 0, 0, 0)] + [('borders1', k, 0, 0) for k in range(12)] + [('bckgtile1', k, 0, 0) for k in range(4)]
     + [('borders1', 12, 0, 0), ('borders1', 13, -4, 0), ('borders1', 14, 0, 0), ('borders1', 15, 0, 0)])
# piece kind k: f k, 12+k, 22+k (chapter groups 0-2), inset 2 px in the cell; f32-f47 small pieces of the gauge
pack('jewels', 'jewels,jewelssmall', [('jewels', k, 2, 2) for k in range(32)]
     + [('jewelssmall', k, 0, 0) for k in range(16)], [[(f, 150) for f in range(6)]])
# HUD rects relative to (88, strip centre): f0 duel panel (between the portraits), f1 panel, f2/f3 gauge bounds,
# f4/f5 duel text anchors, f6 coin count / goal count anchor (w spaces them: x 19-66 with 2 digits each),
# f7 score text (centred, x 112-151), f8 coin icon, f9-f11 gauge rings (outlines); f6/f7 keep the texts between the
# board's edge lines (x 15, 160) and off the gauge (x 74-101)
pack('interface', 'interface,coin,interface2',
     [('interface', 0, -40, -14), ('interface', 1, -80, -14), ('interface2', 0, -14, -14), ('interface2', 1, -14, -14),
      ('interface', 2, -36, -6), ('interface', 3, 16, -6), ('interface', 4, -80, -12), ('interface', 5, 24, -6),
      ('coin', 0, 0, 0), ('interface2', 2, -14, -14), ('interface2', 3, -14, -14), ('interface2', 4, -14, -14)])
# tutorial pointers f0-f19 in sequences 0-9, message frames f20-f26
pack('specialcursor', 'specialcursor,tutorialmessages', [('specialcursor', k, -6, 0) for k in range(20)]
     + [('tutorialmessages', k, 0, 0) for k in range(7)], [[(2 * s % 20, 200), ((2 * s + 1) % 20, 200)] for s in range(10)])
# portraits are anchored 12-24 px outside the board's left / right edge (GB setAnimTarget) and drawn inside the clip
# of the board columns + 8 px each side: Rupert's frames 16 px right of his anchor, the boss's 36 px left of its
# anchor; sequence 1 animates f0/f1
pack('rupert', 'rupert', [('rupert', 0, 16, 0), ('rupert', 1, 16, 0)], [[(0, 500)], [(0, 300), (1, 300)]])
# group b = frame b, boss b+1 (image 0 is the one boss PNG loaded); sequences 1+7b..7+7b show frame b
pack('boss', 'boss1', [('boss1', 0, -36, 0)] * 10, [[(0, 500)]] + [[(b, 300)] for b in range(10) for _ in range(7)],
     range(10))
