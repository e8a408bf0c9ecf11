#!/usr/bin/env python3
"""Writes the non-image resources under src/main/resources: the English text bank (/text_en.utf8),
/langs.utf8, the four bitmap fonts (.font metrics + .png glyph strip, rendered with ImageMagick
`convert` and DejaVu fonts), /data.bin (levels, read by GameBoard.loadLevelData) and the MIDI sounds.
Run from the project root: python3 tools/make_resources.py"""
import random, struct, subprocess, zlib

OUT = 'src/main/resources/'
def utf(s): b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b
def ints(*v): return b''.join(struct.pack('>i', x) for x in v)

# ---- text bank: "id|text"; "\n" in a text is a line break, $n an argument (TextBank.formatArgs).
# Page = id >> 16; line = id & 0xFFFF is file-wide. Ids not listed are unused and read "(unused)".
TEXT = r"""
0|Loading...
1|Quit the game?
2|Quit to menu
3|Resume
4|Chapter $0\nLevel $1
5|Yes
6|No
16|Help
17|Exit
18|Sound: on
19|Sound: off
20|High scores
21|Controls
22|How to play
23|Power-ups
24|Matching pieces earns coins. Press the left soft key during play to open the power-up panel, pick a power-up with up and down and press 5 to use it.
25|Swap two neighbouring pieces to line up three or more of a kind. Reach the level goal before the time runs out. In a duel you take turns with your rival: beat his result to win.
26|..
27|Move the cursor with 2, 4, 6, 8 or the arrow keys. Press 5 or fire to pick a piece, then move to swap it. $0 selects, $1 goes back.
28|Versus
29|Trophies
30|Achievements
31|Statistics
32|Single round
33|Best of 3
34|Best of 5
36|Quit this game? Progress in this level is lost.
38|Power-up 1
39|Power-up 2
40|Power-up 3
41|Power-up 4
42|New power-up!
43|Power-up 1 is ready. Press the left soft key to open the power-up panel.
44|Power-up 2 is now in your power-up panel.
45|Power-up 3 is now in your power-up panel.
46|Power-up 4 is now in your power-up panel.
47|The treasures of three lands have been scattered. Match them up and win them back!
48|Coins:$0
49|Make a chain of 10 matches with one move.
50|Make 12 lines of four in one level.
51|Match five pieces at once 5 times in one level.
52|Score 8000 points in one level, not counting achievement bonuses.
53|Match six pieces at once.
54|Match seven pieces at once.
55|Clear 10000 pieces in all.
56|Clear 100000 pieces in all.
57|Finish a chapter.
58|Win a level with more than half the time left.
59|Win the last puzzle level.
60|Win the last duel level.
61|Lose three times in a row.
62|Win a level with less than 5% of the time left.
63|Finish a duel with your rival 60% or more ahead of you.
64|Win the last duel level without using a power-up in any level you won.
65|Win a tile duel by 25% of the board or more.
66|Finish a collect duel with over twice as many pieces as your rival.
67|Chain Maker
68|Four King
69|Bonus Hunter
70|Mover
71|Special Match
72|Super Match
73|10000 Club
74|100000 Club
75|Chapter Hero
76|Speedy
77|Puzzle Master
78|Duel Master
79|Never Give Up
80|Close Call
81|Good Loser
82|On Your Own
83|Landslide
84|Double Up
85|Chain Maker
86|Four King
87|Bonus Hunter
88|Mover
89|Special Match
90|Super Match
91|10000 Club
92|100000 Club
93|Chapter Hero
94|Speedy
95|Puzzle Master
96|Duel Master
97|Never Give Up
98|Close Call
99|Good Loser
100|On Your Own
101|Landslide
102|Double Up
103|Bonus: $0 points
104|Achievement unlocked!
105|Total score
106|Pieces cleared
107|Coins spent
108|Best combo
109|Lines of four
110|Lines of five
111|Turn all the marked tiles by matching on them.
112|Turn all the marked tiles. Some tiles need two matches!
113|Collect $0 $1.
114|Claim more tiles than your rival in $0 turns.
115|Round $3
116|Player $0: $1
117|claim every tile as fast as you can!
118|beat player 1's result!
119|Player $0: match coins to collect 3 of them, as fast as you can!
120|Player $0: collect as many $1 as you can in $2 seconds!
121|Get ready, player $0
122|Player $1 time: $2$3
123|Player $1 collected $2.
124|Player $0 wins the round!
125|This round is a draw!
126|Player $0 wins the match, $1 of $2 rounds!
127|The match is a draw: $0 wins each in $1 rounds, $2 drawn.
128|red gems
129|green gems
130|white gems
131|purple gems
132|blue gems
133|red shells
134|green shells
135|white shells
136|purple shells
137|blue shells
138|red crystals
139|green crystals
140|white crystals
141|purple crystals
142|blue crystals
143|Press 5 to go on.
144|Level $0-$1
145|Locked
146|Sly Fox
147|Old Crow
148|Grey Wolf
149|Black Cat
150|Big Bear
151|Red Hawk
152|Wild Boar
153|Green Snake
154|Sea Lion
155|Dragon
161|The Forest
162|The Sea
163|The Mountains
164|Chapter 1 is done! Now the sea calls.
165|Chapter 2 is done! Now the mountains call.
166|You won back every treasure. Congratulations!
167|The end. Thanks for playing!
168|Chapter $0
175|Collect $0 $1 and $2 $3.
65713|Press any key
65714|Turn the sound on?\n$0
65715|Keep the sound on?\n$0
65716|Visit the game catalogue? The game will close.
65717|Enter your name:
65718|Main menu
65719|Could not save your progress. The phone memory may be full.
65720|Language
65721|$0\nVersion $1\n$2
65722|About
65723|Options
65724|Continue
65726|More games
65728|New game
65729|Select level
65731|-
65732|.
65733|Start a new game? Your saved game will be lost.
65734|Reset progress
65735|Reset all progress and scores?
65736|Thanks for playing!
65737|Select level
65738|Puzzle levels
65739|Duel levels
65740|(tiles)
65741|(collect)
65742|(tiles)
65743|(collect)
65744|(collect two)
65745|No levels unlocked yet.
65746|Tutorial: on
65747|Tutorial: off
65748|ANN
65749|BEN
65750|CAT
65751|DAN
65752|EVE
65753|FAY
65754|GUS
65755|HAL
65756|IVY
65757|JOE
131300|Restart level
131303|Restart this level?
131305|No more moves! The pieces have been shuffled.
131306|Level complete!
131307|Score: $0
131308|Level lost!
131309|Try this level again.
131312|Welcome! Swap two neighbouring pieces to line up three of a kind.
131313|Matches on marked tiles turn them. Turn them all!
131314|Collect the pieces before the time runs out.
131315|Turn every marked tile in the forest.
131316|A quick one: collect the pieces!
131317|The marked tiles hide in the corners.
131318|Sly Fox wants your gems. Beat him in a duel!
131319|Collect the pieces to go on.
131320|Turn the tiles along the path.
131321|Collect a big pile of gems.
131322|Some tiles need two matches.
131323|The last forest board. Turn the marked tiles!
131324|The sea shore. Collect the shells!
131325|Turn the tiles under the waves.
131326|Collect the shells before the tide comes.
131327|Old Crow is waiting on the cliffs. Duel!
131328|Collect the pearls of the bay.
131329|Turn the tiles on the sand. Some need two matches!
131330|Turn the tiles by the rocks.
131331|Collect shells in the deep water.
131332|Turn the tiles. Some need two matches!
131333|Grey Wolf guards the harbour. Duel!
131334|Collect the shells of the reef.
131335|The last sea board. Turn the tiles!
131336|The mountain road. Collect the crystals!
131337|Turn the tiles on the slope.
131338|Collect two kinds of crystals.
131339|Turn the tiles in the cave.
131340|Collect the crystals in the mine.
131341|Turn the tiles on the ridge.
131342|Collect crystals on the high pass.
131343|Black Cat hides in the peaks. Duel!
131344|Turn the tiles near the summit.
131345|Collect two kinds of crystals.
131346|Turn the last tiles of the mountains.
131347|Collect the crystals of the summit.
131348|Big Bear holds the last treasure. Win the final duel!
131349|Pick a power-up with up and down, then press 5 to use it.
131352|A special piece appeared! Match it for a bonus.
131353|Your collected pieces are counted here.
131355|Press the left soft key for power-ups.
131356|Hint: try this move!
131357|Watch the time!
131358|Swap here
131362|Match on the marked tiles to turn them.
131364|Match here
131367|Move the cursor with the arrow keys and press 5 to pick a piece.
131368|Well done! Keep matching to reach the goal.
131372|This is the power-up panel. Power-ups cost coins.
"""
def text_bank():
    t = {int(k): v.replace('\\n', '\n') for k, v in (l.split('|', 1) for l in TEXT.strip().split('\n'))}
    counts = [177, 51, 73]                      # lines per page: page 1 starts at line 177, page 2 at 228
    lines, first = [], 0
    for p, c in enumerate(counts):
        lines += [t.get((p << 16) + first + i, '(unused)') for i in range(c)]
        first += c
    assert all(sum(counts[:k >> 16]) <= (k & 0xFFFF) < sum(counts[:(k >> 16) + 1]) for k in t)   # every id on its page
    return bytes([len(counts)]) + b''.join(struct.pack('>h', c) for c in counts) + b''.join(map(utf, lines)), t

# ---- fonts: ASCII + the soft-key glyphs of Glyphs.java, each drawn as the symbol at its place in SK_DRAW
SOFTKEYS = '\u2564\u2565\u2190\u2192\u2563\u2566\u2567\u2191\u2193\u2569\u2568\u2560'
SK_DRAW = '\u2713X\u2190\u2192\u2630\u2016?\u2191\u2193\u25bc\u21a9\u25a0'   # tick, cross, arrows, menu, pause, ...
CHARS = ''.join(map(chr, range(32, 127))) + SOFTKEYS
FONTS = [('proportionalplainmedium', 'DejaVu-Sans', 9, (0, 0, 0), (255, 255, 255)),
         ('basefont', 'DejaVu-Sans', 8, (0, 0, 0), (255, 255, 255)),
         ('digits2', 'DejaVu-Sans-Bold', 10, (255, 210, 0), (0, 0, 0)),
         ('skfont', 'DejaVu-Sans-Bold', 9, (255, 255, 255), (0, 0, 0))]

def render(ch, font, size):
    """Returns (w, h, rows of 0/1 ink) for one character, rendered without antialiasing."""
    pgm = subprocess.run(['convert', '-background', 'white', '-fill', 'black', '-font', font, '-pointsize',
                          str(size), '+antialias', '-depth', '8', 'label:' + {'@': '\\@', '%': '%%', '\\': '\\\\'}.get(ch, ch), 'pgm:-'],
                         capture_output=True, check=True).stdout
    head = pgm.split(b'\n', 3); w, h = map(int, head[1].split()); px = head[3]
    return w, h, [[1 if px[y * w + x] < 128 else 0 for x in range(w)] for y in range(h)]

def png(w, h, rgba_rows):
    raw = b''.join(b'\0' + bytes(sum(r, ())) for r in rgba_rows)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def make_font(name, font, size, fill, halo):
    h = render('Ag', font, size)[1]
    glyphs = []
    for ch in CHARS:
        d = SK_DRAW[SOFTKEYS.index(ch)] if ch in SOFTKEYS else ch
        w, gh, ink = render(d if ch != ' ' else 'i', font, size)
        ink = (ink + [[0] * w] * h)[:h]                       # same height for every glyph
        cols = [x for x in range(w) if any(r[x] for r in ink)] if ch != ' ' else []
        ink = [r[cols[0]:cols[-1] + 1] for r in ink] if cols else [[0] * max(2, h // 4) for r in ink]
        glyphs.append(ink)
    H = h + 2                                                 # one pixel of halo all round
    rows = [[] for _ in range(H)]
    for ink in glyphs:
        W = len(ink[0]) + 2
        at = lambda x, y: 0 <= y - 1 < h and 0 <= x - 1 < W - 2 and ink[y - 1][x - 1]
        for y in range(H):
            for x in range(W):
                if at(x, y): rows[y].append(fill + (255,))
                elif any(at(x + dx, y + dy) for dx in (-1, 0, 1) for dy in (-1, 0, 1)): rows[y].append(halo + (255,))
                else: rows[y].append((0, 0, 0, 0))
    base = max(y for y, r in enumerate(render('A', font, size)[2]) if any(r)) + 2
    widths = bytes(len(g[0]) + 2 for g in glyphs)
    open(OUT + name + '.png', 'wb').write(png(len(rows[0]), H, rows))
    # metrics: unused byte, height, baseline, width of unknown chars, spacing, chars, widths
    open(OUT + name + '.font', 'wb').write(bytes([0, H, base, H // 3]) + struct.pack('>b', -1) + utf(CHARS) + widths)

# ---- data.bin, in GameBoard.loadLevelData's read order
CHAPTERS = [12, 12, 13]
# per level: kind (0 normal, else mapData row+1), minutes or turns, special-piece weight, legend/boss,
# target count (0 = turn the marked tiles; >100: hundreds = second target), opponent first, hits, holes
LEVELS = [(0,4,0,0,6,0,0,0), (0,4,0,0,0,0,1,0), (0,3,0,0,12,0,0,0), (0,3,0,0,0,0,1,0), (0,2,5,0,10,0,0,0),
          (0,3,5,0,0,0,1,1), (1,3,5,1,12,0,0,0), (0,3,5,0,15,0,0,0), (0,3,5,0,0,0,1,0), (0,3,5,0,20,0,0,0),
          (0,4,5,0,0,0,2,0), (0,4,5,0,0,0,1,0), (0,3,5,0,15,0,0,0), (0,3,5,0,0,0,1,1), (0,3,5,0,18,0,0,0),
          (3,8,8,2,0,1,0,0), (0,3,8,0,20,0,0,0), (0,4,8,0,0,0,2,0), (0,4,8,0,0,0,2,0), (0,3,8,0,20,0,0,0),
          (0,3,8,0,0,0,2,1), (4,3,8,4,15,0,0,0), (0,3,8,0,22,0,0,0), (0,3,8,0,0,0,2,0), (0,3,10,0,20,0,0,0),
          (0,3,10,0,0,0,1,1), (0,4,10,0,1012,0,0,0), (0,3,10,0,0,0,2,0), (0,3,10,0,25,0,0,0), (0,3,10,0,0,0,2,1),
          (0,3,10,0,25,0,0,0), (5,10,10,3,0,1,0,0), (0,3,12,0,0,0,2,0), (0,4,12,0,1215,0,0,0), (0,3,12,0,0,0,2,1),
          (0,3,12,0,30,0,0,0), (6,3,12,7,1015,0,0,0)]
MAPROWS = [(0,0,0,30,1), (0,0,0,20,1), (0,0,0,30,4), (0,0,0,10,1), (0,0,0,15,4), (0,0,0,10,1), (0,0,0,20,4)]
REWARDS = [1000, 1000, 1000, 1500, 1000, 2000, 1000, 5000, 2000, 1500, 3000, 3000, 500, 1500, 500, 3000, 0, 0]

def triple(b, c, r):
    k = b[r][c]
    return k < 7 and ((c > 1 and b[r][c-1] == b[r][c-2] == k) or (c < 6 and b[r][c+1] == b[r][c+2] == k) or
                      (0 < c < 7 and b[r][c-1] == b[r][c+1] == k) or (r > 1 and b[r-1][c] == b[r-2][c] == k) or
                      (r < 6 and b[r+1][c] == b[r+2][c] == k) or (0 < r < 7 and b[r-1][c] == b[r+1][c] == k))

def moves(b):
    """Every swap (c1, r1, c2, r2) of two neighbouring pieces that makes a line of three."""
    out = []
    for r in range(8):
        for c in range(8):
            for c2, r2 in ((c + 1, r), (c, r + 1)):
                if c2 < 8 and r2 < 8 and b[r][c] < 7 and b[r2][c2] < 7 and b[r][c] != b[r2][c2]:
                    b[r][c], b[r2][c2] = b[r2][c2], b[r][c]
                    if triple(b, c, r) or triple(b, c2, r2): out.append((c, r, c2, r2, b[r2][c2]))
                    b[r][c], b[r2][c2] = b[r2][c2], b[r][c]
    return out

def layout(lv, hits, holes, rnd, duel):
    """Board for one level: kinds with no line of three and at least 4 moves (tutorial boards and
    level 11 are played as written), marked tiles (cell state 1 or 2) in a centred block, holes
    (state 3) in the corners. On a duel board (also the versus board) every tile starts neutral
    (state 1): matches claim tiles for a side (state 0 or 2)."""
    hole = lambda c, r: holes and (min(c, 7 - c) + min(r, 7 - r) < 2)
    kinds = [0, 1, 3, 4] if lv == 0 else [0, 1, 2, 3, 4]      # kind 2 never falls on level 0
    while True:
        b = [[7] * 8 for _ in range(8)]
        for r in range(8):
            for c in range(8):
                if not hole(c, r):       # filled left to right, top to bottom: look back two cells each way
                    ok = [k for k in kinds if not (c > 1 and b[r][c-1] == b[r][c-2] == k) and not (r > 1 and b[r-1][c] == b[r-2][c] == k)]
                    b[r][c] = rnd.choice(ok)
        if not any(triple(b, c, r) for r in range(8) for c in range(8)) and len(moves(b)) >= 4: break
    cells = []
    for r in range(8):
        for c in range(8):
            if hole(c, r): cells.append(3 << 7); continue
            h = 1 if duel else hits if (2 <= c <= 5 and 1 <= r <= 6) else min(hits, 1) if (1 <= c <= 6 and 2 <= r <= 5) else 0
            lock = 1 if lv >= 8 and lv % 3 == 2 and (c, r) in ((0, 3), (7, 4)) else 0   # a locked piece on some levels
            cells.append((1 << 12) | (lock << 10) | (h << 7) | (b[r][c] << 4))      # bit 12: refilled by a reshuffle
    m = moves(b)
    if lv == 0: m = [x for x in m if x[4] == 0] or m          # first tutorial swap collects the target piece
    return cells, m[0][:4]

def data_bin():
    rnd = random.Random(2009)
    d = ints(8, len(LEVELS), 0, 5, len(MAPROWS), 0, 8, 8, len(LEVELS), 0, 0, len(CHAPTERS), 0, 8, 0, 0)
    d += ints(*CHAPTERS)
    boards = [layout(lv, L[6], L[7], rnd, L[0] != 0) for lv, L in enumerate(LEVELS)]
    for lv, (kind, limit, weight, boss, target, first, hits, holes) in enumerate(LEVELS):
        d += ints(lv, kind, limit, weight, boss, target, first, 0)
    d += b''.join(ints(*row) for row in MAPROWS)
    d += b''.join(ints(*cells) for cells, _ in boards)
    d += b''.join(ints(8, *range(r * 8, r * 8 + 8)) for r in range(8))   # end sweep: one row per step
    d += ints(len(REWARDS), *REWARDS)
    d += ints(12 * 14, *[0] * (12 * 14))                                  # border slots: frame 13 everywhere
    d += ints(0)                                                          # ignored table
    d += ints(len(boards), *[v for _, swap in boards for v in swap])     # tutorial swap per level
    return d

# ---- MIDI: format 0, one track, piano-ish program, a few notes (pitch, ticks at 96 per beat)
SOUNDS = {'menu': [(60, 48), (64, 48), (67, 48), (72, 96), (67, 48), (72, 96)], 'illegal': [(45, 48), (44, 96)],
          'outoftime': [(84, 24), (0, 24), (84, 24), (0, 24), (84, 24)], 'win': [(60, 32), (64, 32), (67, 32), (72, 128)],
          'lose': [(67, 64), (63, 64), (60, 128)], 'nomoves': [(62, 64), (57, 96)],
          'powerup': [(60, 16), (64, 16), (67, 16), (72, 16), (76, 48)], 'fallingcoin': [(88, 24), (93, 48)]}
def vlq(n): return bytes([0x80 | (n >> 7), n & 0x7f]) if n > 127 else bytes([n])
def midi(notes):
    ev, wait = b'\x00\xc0\x0b', 0                          # program change: music box
    for pitch, ticks in notes:
        if not pitch: wait += ticks; continue               # pitch 0 is a rest
        ev += vlq(wait) + bytes([0x90, pitch, 100]) + vlq(ticks) + bytes([0x80, pitch, 0])
        wait = 0
    ev += vlq(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

if __name__ == '__main__':
    bank, _ = text_bank()
    open(OUT + 'text_en.utf8', 'wb').write(bank)
    open(OUT + 'langs.utf8', 'wb').write(struct.pack('>h', 2) + utf('English') + utf('en'))
    for f in FONTS: make_font(*f)
    open(OUT + 'data.bin', 'wb').write(data_bin())
    for name, notes in SOUNDS.items(): open(OUT + name + '.mid', 'wb').write(midi(notes))
