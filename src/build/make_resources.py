#!/usr/bin/env python3
"""Writes all resources of Sudoku 3 in 1 to src/main/resources and
reads each back the way the game does.  Standard library only, deterministic.  Arg: other output dir."""
import os, random, struct, sys, zlib

OUT = sys.argv[1] if sys.argv[1:] else os.path.join(os.path.dirname(os.path.abspath(__file__)), '../main/resources')
HDR = 34  # header/footer band (the game draws lineHeight + 21): header.png is 2*HDR high, c[327] = HDR
POP = [bin(i).count('1') for i in range(1024)]
COMBOS = {}  # (length, sum) -> sets of distinct digits as bit masks (bit d = digit d)
for _m in range(2, 1024, 2):
    COMBOS.setdefault((POP[_m], sum(d for d in range(10) if _m >> d & 1)), []).append(_m)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def solve(units, sums, given=(), limit=2, rnd=None, maxnodes=10 ** 9, guess=True):
    """Up to `limit` fills {cell: digit} with digits distinct in each unit adding up to its sum (if any);
    None after maxnodes nodes.  guess=False only fills cells that have a single candidate."""
    uof = {}
    for u, cells in enumerate(units):
        for i in cells:
            uof.setdefault(i, []).append(u)
    combos = [COMBOS.get((len(c), s), []) if s else [1022] for c, s in zip(units, sums)]
    val, used, sols, left = dict(given), [0] * len(units), [], [maxnodes]
    for i, d in val.items():
        for u in uof[i]:
            if used[u] >> d & 1:
                return []
            used[u] |= 1 << d

    def rec():
        left[0] -= 1
        if left[0] < 0:
            return True
        al = [0] * len(units)  # digits still possible in each unit
        for u, m in enumerate(used):
            for c in combos[u]:
                if c & m == m:
                    al[u] |= c & ~m
        best, bm = None, 1023
        for i in uof:
            if i not in val:
                m = 1022
                for u in uof[i]:
                    m &= al[u]
                if POP[m] < POP[bm]:
                    best, bm = i, m
                    if POP[m] < 2:
                        break
        if best is None:
            sols.append(dict(val))
            return len(sols) >= limit
        ds = [d for d in range(1, 10) if bm >> d & 1]
        if rnd:
            rnd.shuffle(ds)
        for d in ds if guess or len(ds) == 1 else ():
            val[best] = d
            for u in uof[best]:
                used[u] |= 1 << d
            stop = rec()
            for u in uof[best]:
                used[u] ^= 1 << d
            del val[best]
            if stop:
                return True
        return False
    rec()
    return sols if left[0] >= 0 else None


def pack(nib):  # nibbles, low nibble of each byte first
    nib += [0] * (len(nib) & 1)
    return bytes(nib[i] | nib[i + 1] << 4 for i in range(0, len(nib), 2))


# --- sudoku: boxes 3x2, 4x2, 3x3 (width x height)
def sd_solve(cells, n, **kw):
    bw, bh = {6: (3, 2), 8: (4, 2), 9: (3, 3)}[n]
    units = ([[y * n + x for x in range(n)] for y in range(n)] + [[y * n + x for y in range(n)] for x in range(n)]
             + [[(by + y) * n + bx + x for y in range(bh) for x in range(bw)]
                for by in range(0, n, bh) for bx in range(0, n, bw)])
    return solve(units, [n * (n + 1) // 2] * len(units), {i: v for i, v in enumerate(cells) if v}, **kw)


def make_sudoku(rnd, n, level):
    """Givens removed while unique; level 1 (base of level 0) by naked singles only; level 3 minimal."""
    g = sd_solve([0] * n * n, n, limit=1, rnd=rnd)[0]
    g = [g[i] for i in range(n * n)]
    for i in rnd.sample(range(n * n), n * n):
        if sum(map(bool, g)) <= (0, .44, .36, 0)[level] * n * n:
            break
        d, g[i] = g[i], 0
        if len(sd_solve(g, n, guess=level > 1)) != 1:
            g[i] = d
    return g


def enc_sudoku(cells):  # nibble 0..8 = given 1..9, 9..15 = skip 1..7 empty cells (trailing ones too)
    nib, run = [], 0
    for v in cells + [None]:
        if v == 0:
            run += 1
            continue
        while run:
            nib.append(8 + min(run, 7))
            run -= min(run, 7)
        nib += [v - 1] if v else []
    return pack(nib)


# --- kakuro
def kk_runs(white, n):  # maximal runs of white cells (cell = y*n+x): rows, then columns
    runs = []
    for s, step in [(y * n, 1) for y in range(n)] + [(x, n) for x in range(n)]:
        cur = []
        for k in range(n + 1):
            if k < n and white[s + k * step]:
                cur.append(s + k * step)
            elif cur:
                runs.append(cur)
                cur = []
    return runs


def make_kakuro(rnd, n, level):
    """Black cells in symmetric pairs (all runs >= 2 cells), then a fill tuned to a unique solution."""
    dens, maxrun = ((.42, 3), (.36, 4), (.30, 5), (.26, 6))[level]
    inner = [y * n + x for y in range(1, n) for x in range(1, n)]
    ok = lambda mx=9: all(2 <= len(r) <= mx for r in kk_runs(white, n))
    while True:
        white, blacks = [i in inner for i in range(n * n)], 0
        for i in rnd.sample(inner, len(inner)):
            if white[i] and (blacks < dens * len(inner) or any(i in r and len(r) > maxrun for r in kk_runs(white, n))):
                white[i] = white[n * n + n - i] = False
                blacks += 2
                if not ok():
                    white[i] = white[n * n + n - i] = True
                    blacks -= 2
        runs = kk_runs(white, n)
        for _ in range(5 if ok(maxrun) else 0):
            digits = solve(runs, [0] * len(runs), limit=1, rnd=rnd)[0]
            for _ in range(60):  # local search: re-pick a digit on which two solutions disagree
                sols = solve(runs, [sum(digits[i] for i in r) for r in runs], maxnodes=800)
                if sols is None:
                    break
                if len(sols) == 1:
                    return white, digits
                i = rnd.choice([i for i in sols[0] if sols[0][i] != sols[1][i]])
                opts = [d for d in range(1, 10) if all(digits[j] != d for r in runs if i in r for j in r)]
                digits[i] = rnd.choice(opts) if opts else digits[i]


def kk_cells(white, digits, n):
    """Board as the game decodes it: clue cell = 10 + DOWN (run below) + 64 * ACROSS (run to the right)."""
    def run(i, step):
        j, t = i + step, 0
        while j < n * n and white[j] and (step == n or j % n):
            t, j = t + digits[j], j + step
        return t
    return [digits[i] if white[i] else 10 + run(i, n) + 64 * run(i, 1) for i in range(n * n)]


def enc_kakuro(puz, n):
    """12-bit tokens (3 nibbles): clue cell 1024 + DOWN + (ACROSS << 6), or a run length (no wrap) + digits."""
    white, digits = puz
    cells, nib, i = kk_cells(white, digits, n), [], 0
    while i < n * n:
        j = i + 1
        while white[i] and j % n and white[j]:
            j += 1
        v = j - i if white[i] else cells[i] + 1014
        nib += [v & 15, v >> 4 & 15, v >> 8] + [digits[k] for k in range(i, j) if white[k]]
        i = j
    return pack(nib)


# --- nonogram
def ng_unique(bits, n):
    """True if line-by-line logic alone recovers the picture from its clues (so it is unique)."""
    lines = [list(range(y * n, y * n + n)) for y in range(n)] + [list(range(x, n * n, n)) for x in range(n)]
    clues = [[len(s) for s in ''.join(str(bits[i]) for i in ln).split('0') if s] for ln in lines]
    g, busy = [-1] * (n * n), True

    def fits(clue, cur, acc):  # all lines with these blocks that agree with the known cells of cur
        if any(c >= 0 and c != v for c, v in zip(cur, acc + [0] * (n - len(acc)) * (not clue))):
            return []
        if not clue:
            return [acc + [0] * (n - len(acc))]
        return [f for s in range(len(acc), n - sum(clue) - len(clue) + 2)
                for f in fits(clue[1:], cur, acc + [0] * (s - len(acc)) + [1] * clue[0] + [0] * (s + clue[0] < n))]
    while busy:
        busy = False
        for ln, c in zip(lines, clues):
            cur = [g[i] for i in ln]
            fs = fits(c, cur, []) if -1 in cur else []
            for k, i in enumerate(ln):
                if fs and g[i] < 0 and len({f[k] for f in fs}) == 1:
                    g[i], busy = fs[0][k], True
    return g == bits


def make_nonogram(rnd, n, level):
    while True:
        bits = [int(rnd.random() < (.62, .56, .5, .45)[level]) for _ in range(n * n)]
        if ng_unique(bits, n):
            return bits


def enc_nonogram(bits):  # one bit per cell, x fastest, LSB first
    return bytes(sum(b << k for k, b in enumerate(bits[i:i + 8])) for i in range(0, len(bits), 8))


# --- /pz
SIZES = ((6, 8, 9), (6, 8, 9), (6, 8, 10))


def build_pz():
    """Set mode*12+size*4+level; 0/4/8/15 are never read; the puzzle book needs 30 in 1/5/9/14, else 15."""
    rnd, sets, truth = random.Random(2007), [], {}
    for s in range(36):
        mode, n, puz = s // 12, SIZES[s // 12][s // 4 % 3], {}
        while len(puz) < (0 if s in (0, 4, 8, 15) else 30 if s in (1, 5, 9, 14) else 15):
            p = (make_sudoku, make_kakuro, make_nonogram)[mode](rnd, n, s % 4)
            puz.setdefault(enc_kakuro(p, n) if mode == 1 else (enc_sudoku, 0, enc_nonogram)[mode](p), p)
        truth[s] = list(puz.values())
        sets.append(struct.pack('<H', len(puz)) + bytes(map(len, puz)) + b''.join(puz))
    body = struct.pack('<H', 3 + 2 + 72) + b''.join(struct.pack('<H', len(x)) for x in sets) + b''.join(sets)
    write('pz', struct.pack('<I', len(body) + 4)[:3] + body)
    check_pz(struct.pack('<I', len(body) + 4)[:3] + body, truth)


def check_pz(data, truth):  # parses /pz exactly like GameCanvas.loadPuzzle and compares
    body = data[3:3 + (data[0] | data[1] << 8 | data[2] << 16) - 4]
    at = lambda i: body[i] | body[i + 1] << 8
    idx = [at(0) - 3]
    for k in range(1, 36):
        idx.append(idx[-1] + at(2 * k))
    for s, puzzles in truth.items():
        mode, n, count = s // 12, SIZES[s // 12][s // 4 % 3], at(idx[s])
        assert count == len(puzzles) and (count >= 15 or s in (0, 4, 8, 15)), s
        for k, want in enumerate(puzzles):
            start = idx[s] + 2 + count + sum(body[idx[s] + 2:idx[s] + 2 + k])
            if mode == 2:
                cells = [body[start + (i >> 3)] >> (i & 7) & 1 for i in range(n * n)]
                assert cells == want and ng_unique(cells, n), (s, k)
                continue
            it, pos, cells = iter([b >> sh & 15 for b in body[start:start + 256] for sh in (0, 4)]), 0, [0] * n * n
            while pos < n * n:  # the Java cursor walk: x fastest, ends as soon as it leaves the grid
                v = next(it) if mode == 0 else next(it) | next(it) << 4 | next(it) << 8
                if mode == 0 and v <= 8 or v > 1023:
                    cells[pos] = v + 1 if mode == 0 else v - 1014
                adv = (v - 8 if v > 8 else 1) if mode == 0 else (1 if v > 1023 else v)
                assert adv > 0
                for _ in range(adv):
                    cells[pos] = next(it) if mode == 1 and v < 1024 else cells[pos]
                    pos += 1
                    if pos == n * n:
                        break
            if mode == 0:
                assert cells == want and len(sd_solve(cells, n)) == 1, (s, k)
                continue
            white, digits = want
            runs = kk_runs(white, n)
            assert cells == kk_cells(white, digits, n), (s, k)
            assert min(cells[:n] + cells[::n]) >= 10 and min(map(len, runs)) >= 2
            assert solve(runs, [sum(digits[i] for i in r) for r in runs]) == [digits], (s, k)
    print('pz: %d bytes, %d puzzles' % (len(data), sum(map(len, truth.values()))))


# --- images
F57 = [[int(g[k:k + 2], 16) for k in range(0, 14, 2)] for g in (  # digits 0..9, 5x7, a hex byte per row
    '0e11131519110e 040c040404040e 0e11010204081f 1f02040201110e 02060a121f0202 1f101e0101110e '
    '0608101e11110e 1f010204080808 0e11110e11110e 0e11110f01020c').split()]
F35 = [[int(c) for c in g] for g in '75557 26227 71747 71317 55711 74717 74757 71222 75757 75717'.split()]
F34 = [[int(c) for c in g] for g in '2627 6127 7317 5571 7616 4757 7122 7757 7571'.split()]  # notes 1..9
CONE = lambda h: [((1 << 2 * k + 1) - 1) << h - 1 - k for k in range(h)]  # upward triangle, 2h-1 wide
LEFT = [(1 << 7 - abs(r - 5)) - 1 for r in range(11)]  # 7x11 arrow heads
RIGHT = [v << abs(r - 5) for r, v in enumerate(LEFT)]
DISC = lambda r: [sum(1 << r + x for x in range(-r, r + 1) if x * x + y * y <= r * r + r) for y in range(-r, r + 1)]


class Img:  # RGBA canvas; colours 0xRRGGBB or None (transparent); drawing methods return the image
    def __init__(s, w, h, c=None):
        s.w, s.h, s.p = w, h, bytearray(rgba(c) * (w * h))

    def rect(s, x, y, w, h, c, t=0):  # filled, or a frame t pixels thick
        for r in ((x, y, w, t), (x, y + h - t, w, t), (x, y, t, h), (x + w - t, y, t, h)) if t else ():
            s.rect(*r, c)
        for yy in range(max(y, 0), min(y + h, s.h)) if not t else ():
            for xx in range(max(x, 0), min(x + w, s.w)):
                s.p[(yy * s.w + xx) * 4:(yy * s.w + xx) * 4 + 4] = rgba(c)
        return s

    def glyph(s, rows, bits, x, y, c, sc=1):  # bitmap rows, most significant of `bits` bits = leftmost
        for r, v in enumerate(rows):
            for b in range(bits):
                if v >> (bits - 1 - b) & 1:
                    s.rect(x + b * sc, y + r * sc, sc, sc, c)
        return s

    def save(s, name):
        raw = zlib.compress(b''.join(b'\0' + s.p[y * s.w * 4:(y + 1) * s.w * 4] for y in range(s.h)), 9)
        chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
        write(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, 6, 0, 0, 0))
              + chunk(b'IDAT', raw) + chunk(b'IEND', b''))


def rgba(c):
    return b'\0\0\0\0' if c is None else bytes((c >> 16 & 255, c >> 8 & 255, c & 255, 255))


def build_images():
    """Placeholders; sheets match build_char_data.  Left out (optional): splash (the game shows string 22),
    voyage_bgd (it draws the paths), monk, geisha, symbols, stylus, headerflipped, nonogram pictures."""
    for name, c in (('handsonlogo', 0xFFFFFF), ('bg1', 0xFAF2C2), ('bg1l', 0xF8F4D4), ('bg2', 0xFAF2C2)):
        Img(176, 220, c).save(name)  # the game's own fallback colours
    im = Img(170, 153)  # 17x17 cells: column = frame (0-5 fade in, 6 player, 7 conflict, 8 given, 9 given conflict)
    mix = lambda t: sum(int((0xF8F4D4 >> k & 255) * (1 - t) + (0x1E46A0 >> k & 255) * t) << k for k in (0, 8, 16))
    for f, c in enumerate([mix((f + 1) / 7) for f in range(6)] + [0x1E46A0, 0xE01010, 0x202020, 0xA00000]):
        for d in range(9):
            im.glyph(F57[d + 1], 5, f * 17 + 4, d * 17 + 2, c, 2)
    im.save('numbers')
    im = Img(40, 5)
    for d in range(10):
        im.glyph(F35[d], 3, 4 * d, 0, 0x302010)
    im.save('tinynum')
    Img(1, 2 * HDR).save('header')  # only its height is used (topMargin = height / 2)
    im = Img(36, 22)  # up, down, left, right; pressed look below
    for y, c in ((0, 0x8B4513), (11, 0xE04020)):
        im.glyph(CONE(6), 11, 0, y, c).glyph(CONE(6)[::-1], 11, 11, y, c)
        im.glyph(LEFT, 7, 22, y, c).glyph(RIGHT, 7, 29, y, c)
    im.save('arrows')
    im = Img(150, 144)  # 8 animation frames, 18 px high
    for y in range(0, 144, 18):
        im.rect(1, y, 148, 18, 0x8B2500).rect(0, y + 1, 150, 16, 0x8B2500).rect(4 + y, y + 2, 8, 14, 0xA83C18)
    im.save('selected')
    Img(150, 18).rect(1, 0, 148, 18, 0xB09860).rect(0, 1, 150, 16, 0xB09860).rect(
        1, 1, 148, 16, 0xF4EACB).save('select')
    Img(35, 7).rect(0, 0, 12, 3, 0xE0B040).glyph(CONE(5)[::-1], 9, 12, 0, 0).glyph(  # 4 corners, message tail,
        CONE(4)[::-1], 7, 21, 3, 0x8B2500).glyph(CONE(4)[::-1], 7, 28, 3, 0xD0B0A0).save('balloon')  # "more" arrow
    im = Img(36, 9)  # sudoku, kakuro, nonogram, player
    for k, c in enumerate((0x2050D0, 0x30A030, 0xF08020, 0xE01010)):
        im.glyph(DISC(4), 9, 9 * k, 0, 0).glyph(DISC(3), 7, 9 * k + 1, 1, c)
    im.rect(30, 3, 3, 3, 0xFFFFFF).save('marbles')
    im = Img(74, 15).glyph(DISC(7), 15, 0, 0, 0xFFE040).glyph(DISC(5), 11, 2, 2, None).rect(16, 0, 3, 3, 0x8B2500)
    for k in range(6):  # highlight ring, path dot, labels 1..6
        im.rect(20 + 9 * k, 0, 9, 11, 0x402010).rect(21 + 9 * k, 1, 7, 9, 0xFFFFFF)
        im.glyph(F57[k + 1], 5, 22 + 9 * k, 2, 0)
    im.save('voyagehilite')
    im = Img(14, 28).rect(0, 0, 14, 14, 0xC8B888, 1)  # notes box; below, a box copy with the marks in place
    for d in range(9):
        im.glyph(F34[d], 3, 2 + 4 * (d % 3), 14 + 5 * (d // 3), 0x404080)
    im.save('zoommode')
    Img(98, 22).rect(0, 0, 22, 22, 0xE01010, 2).rect(22, 0, 22, 22, 0x909090, 2).rect(  # cursor, unfocused cursor
        44, 0, 18, 18, 0x808080).glyph([28, 34, 34, 127, 119, 119, 127], 7, 46, 2, 0x303030, 2).rect(  # locked
        62, 0, 18, 18, 0x40A040).glyph([1, 2, 68, 40, 16], 7, 64, 4, 0xFFFFFF, 2).rect(  # solved
        80, 0, 18, 18, 0xFFF8E0).rect(80, 0, 18, 18, 0x8B4513, 1).save('mission')  # open
    Img(9, 9).glyph(DISC(4), 9, 0, 0, 0x402010).glyph(DISC(3), 7, 1, 1, 0xFFFFFF).rect(4, 2, 1, 3, 0).rect(
        4, 4, 2, 1, 0).save('timer')


# --- /char_data.dat: 6 bytes per frame (anchorX, anchorY, w, h, srcX, srcY); drawn at point - (anchor - src)
def build_char_data():
    c = bytearray(858)

    def spr(base, *frames):
        for k, f in enumerate(frames):
            c[base + 6 * k:base + 6 * k + 6] = bytes(f)
    spr(0, (7, 0, 9, 9, 0, 0))  # timer icon, left of the clock
    for base, y in ((6, 0), (30, 11)):  # arrows up (ends at the list top), down, left, right; pressed at 30
        spr(base, (5, y + 3, 11, 7, 0, y), (16, y, 11, 7, 11, y), (29, y + 5, 7, 11, 22, y), (29, y + 5, 7, 11, 29, y))
    spr(234, (7, 7, 15, 15, 0, 0), (17, 1, 3, 3, 16, 0))  # voyage highlight ring, path dot (centred)
    spr(246, *[(16 + 9 * k, 14, 9, 11, 20 + 9 * k, 0) for k in range(6)])  # labels up-right of the spot
    spr(312, (0,) * 6, (0,) * 6, (0, 0, 0, HDR, 0, 0), (0, 0, 0, HDR, 0, 0), (0, 0, 0, 4, 0, 0))  # c[327, 333, 339]
    spr(342, (0, 0, 14, 14, 0, 0))  # notes box: c[344], c[345]
    spr(348, *[(0, 14, 3, 4, 2 + 4 * (d % 3), 14 + 5 * (d // 3)) for d in range(9)])
    spr(456, (11, 2, 22, 22, 0, 0), (53, 0, 18, 18, 44, 0), (71, 0, 18, 18, 62, 0), (89, 0, 18, 18, 80, 0),
        (33, 2, 22, 22, 22, 0))  # puzzle book: cursor, locked, solved, open, unfocused cursor
    spr(486, *[(4 * d, 0, 3, 5, 4 * d, 0) for d in range(10)])  # tiny digits 0..9: c[488], c[489] = 3x5
    spr(546, (0, 0, 3, 3, 0, 0), (6, 0, 3, 3, 3, 0), (6, 3, 3, 3, 6, 0), (12, 3, 3, 3, 9, 0), (16, 0, 9, 5, 12, 0))
    spr(576, (28, 7, 7, 7, 21, 0), (35, 7, 7, 7, 28, 0))  # "more text" arrow: c[579]
    spr(588, *[(9 * k + 4, 4, 9, 9, 9 * k, 0) for k in range(4)])  # voyage markers: c[591]
    write('char_data.dat', bytes(c))
    W, H, item = 176, 220, 18  # VoyageCanvas.computeLayout and GameCanvas.setupGridSize on the default screen
    rows = [k for k in (1, 2, 3) if H - 2 * HDR - 2 * c[9] - k * item - (k - 1) * 4 > 1]
    cells = [min((W - 2 * c[339] - gx) // n, (H - 2 * c[327] - gy) // n)
             for n, gx, gy in ((9, 2, 2), (8, 1, 3), (6, 1, 2))]  # (gx, gy: 1 px gaps between boxes)
    assert len(rows) == 3 and min(cells) >= c[344] + 2 and max(c[i] for i in (9, 327, 339, 344, 459, 488)) < 128
    print('char_data: %d menu rows, 9x9/8x8/6x6 sudoku cells %s px' % (len(rows), cells))


def build_midi():  # silent Standard MIDI File, format 0: tempo, one beat of rest, end of track
    trk = b'\x00\xff\x51\x03\x07\xa1\x20\x60\xff\x2f\x00'
    for name in ('ingame_major_loopable', 'succeed', 'fail', 'title_fade', 'wrong', 'right'):
        write(name + '.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk)


# --- language files: u32 payload length, then u32 offsets for ids 5..243 (each relative to the end of its
# own entry), then records writeShort(2 + L) + writeUTF(text).  UTF-8 = modified UTF-8 here (BMP, no NUL).
def build_languages():
    for loc in LANG:
        t = {}
        for text in (LANG['en-US'], LANG[loc]):  # ids a language leaves out get the English text
            for k, _, v in (line.partition(' ') for line in text.strip().split('\n')):
                assert text is LANG['en-US'] or int(k) in t, (loc, k)
                t[int(k)] = v.replace('\\n', '\n').replace('~', ' ')
        for i in range(10):
            t[168 + i] = 'I II III IV V VI VII VIII IX X'.split()[i]
            t[223 + i] = t[223].replace('%d', str(100 - 10 * i))
        recs, table = b'', b''
        for k in range(239):
            s = t.get(k + 5, '').encode()
            table += struct.pack('>I', 4 * 239 + len(recs) - 4 * k - 4)
            recs += struct.pack('>HH', 2 + len(s), len(s)) + s
        data = struct.pack('>I', len(table) + len(recs)) + table + recs
        write('language.' + loc, data)
        p = data[4:4 + struct.unpack('>I', data[:4])[0]]  # GameCanvas.loadStrings + lookupString:
        for i in range(5, 244):
            pos = 4 * i - 16 + struct.unpack('>i', p[4 * i - 20:4 * i - 16])[0] + 2
            assert p[pos + 2:pos + 2 + struct.unpack('>H', p[pos:pos + 2])[0]].decode() == t.get(i, '')
        print('language.%s: %d bytes, %d strings' % (loc, len(data), len(t)))


# One line per string id: "<id> <text>"; "\n" = line break, "~" = a space that must survive at either end.
# 223 is the pattern for the list sizes 223..232; 168..177 are roman numerals; ids 0-4 are in GameCanvas.
# Ids missing from a language use the English text; the translations leave out only ids that read the same.
LANG = {'en-US': r"""
6 HELP
7 ABOUT
8 SUDOKU
11 RESUME
12 OPTIONS
13 SOUND: ON
14 SOUND: OFF
15 YES
16 NO
17 LOADING
18 RETRY
20 MORE GAMES
21 Visit our website for more games? The game will close.
22 SUDOKU 3 IN 1
24 EXIT
25 PAUSED
26 MAIN MENU
27 ARE YOU SURE?
28 BACK
29 SELECT
30 MENU
32 Time
33 CONTINUE
37 DEMO
38 BUY FULL GAME
39 The full game adds the Puzzle Book, the Voyage, My Sudoku, statistics and many more puzzles.
40 BUY
41 Do you want to play with sound?
42 Thank you for playing the demo of Sudoku 3 in 1!\n\n
43 The game is paused. Press 5 or OK to continue.
48 PUZZLE BOOK
49 VOYAGE
50 MY SUDOKU
51 STATISTICS
52 Continue your saved game?
53 Start a new game? Your saved game will be lost.
54 SELECT PUZZLE
55 SUDOKU
56 KAKURO
57 NONOGRAM
58 SMALL GRID
59 MEDIUM GRID
60 LARGE GRID
61 BEGINNER
62 EASY
63 MEDIUM
64 HARD
118 Your voyage has come to an end.
119 Choose your next stop with the number keys.
120 Press 5 or OK to stop the wheel and pick your starting point.
121 Congratulations! You solved the puzzle!
122 Time is up!
123 Congratulations! You completed the voyage!
125 SOLVE
126 This puzzle has no solution.
127 This puzzle has more than one solution.
129 Trying all possibilities, please wait...
130 RESTART
131 Restart this puzzle? All your entries will be cleared.
132 Leave this puzzle? It will be saved for later.
133 SAVE AND LEAVE
134 ENTER PUZZLE
135 PLAY PUZZLE
136 Your next puzzle:~
138 You have not entered a puzzle yet.
139 Fill the grid so that each row, column and box holds every digit once: 1-6, 1-8 or 1-9 by grid size.
140 Fill the white cells with 1-9. A clue cell gives the sum of the cells below it (lower left) and to its right (upper right). No digit repeats within a sum.
141 Paint cells to reveal a picture. The numbers by each row and column are, in order, the lengths of its blocks of painted cells.
142 MENUS: 2/8 or up/down choose, 4/6 change a setting, 5 or the left soft key selects, the right soft key goes back.
143 Joystick: move. SUDOKU, KAKURO: hold a number key to enter it, tap it for a pencil mark, 0 clears. NONOGRAM: 2/4/6/8 move too, 5 paints, * marks empty, 0 clears. #: this help. Right soft key: menu.
144 QUICK PLAY: any game, level and size.\n\nPUZZLE BOOK: 15 timed puzzles per game, level and size; voyages unlock more.\n\nVOYAGE: sail to the map's centre, solving a timed puzzle at each stop.
146 CONTROLS
147 GAME MODES
148 : more great games to download.
149 ~Keep sailing to unlock more!
150 New puzzles are unlocked in the Puzzle Book.
151 ZOOM: ON
152 ZOOM: OFF
153 THE GRAND VOYAGE
154 NEW PUZZLE
155 Give up this puzzle and start a new one?
156 This puzzle is locked. Complete more voyages to unlock it.
157 Enter your puzzle? What you entered before stays on the grid.
158 HINT
159 CHECK
160 NOTES: DIGITS
161 NOTES: GRID
162 This clears the pencil marks in your saved games. Continue?
166 RESET DATA
167 Erase all statistics and saved games?
178 VOYAGE
179 Solved:
180 Accuracy:
181 Time:
182 Best time:
183 Worst time:
184 Average time:
185 Puzzle Book:
186 ALL GAMES
187 UNDO
188 REDO
189 Today's puzzle has been downloaded. Good luck!
190 NEW DAILY PUZZLE
191 DAILY SUDOKU
192 \n\nDAILY SUDOKU: a new sudoku every day, scored online.
193 \n\nMY SUDOKU: type in a sudoku to play or solve it.
194 \n\nSTATISTICS: your results in each game.
195 Total
198 CANCEL
199 HIGH SCORES
200 LIST SIZE
201 MY ACCOUNT
202 QUIT
203 Quit the game?
204 ONLINE
205 A new Daily Sudoku every day. Your score depends on time, mistakes and hints. Register a name to send scores and see the high scores. Network charges may apply.
206 No scores available yet.
208 CONNECTING
209 Connect to the Daily Sudoku server? Network charges may apply.
210 REGISTRATION
212 CONNECTION
213 ERROR
216 ONLINE ACCOUNT
217 Playing as:
218 CANCELLED
219 OK
220 Your score has been sent. Your rank:~
221 .
222 CANCEL
223 TOP %d
233 High score lists will now show the~
234 ONLINE
236 You have already played today's puzzle.
237 You have already played today's puzzle at another level.
238 DAILY SUDOKU POINTS
239 No hints bonus: 10
241 (not registered)
242 Register now to send your scores?
243 * required
""", 'fr-FR': r"""
6 AIDE
7 À PROPOS
11 REPRENDRE
13 SON : OUI
14 SON : NON
15 OUI
16 NON
17 CHARGEMENT
18 RÉESSAYER
20 AUTRES JEUX
21 Visiter notre site pour d'autres jeux ? Le jeu va se fermer.
22 SUDOKU 3 EN 1
24 QUITTER
25 PAUSE
26 MENU PRINCIPAL
27 ÊTES-VOUS SÛR ?
28 RETOUR
29 CHOISIR
32 Temps
33 CONTINUER
37 DÉMO
38 ACHETER LE JEU
39 La version complète ajoute le Livre de grilles, le Voyage, Mon sudoku, les statistiques et bien d'autres grilles.
40 ACHETER
41 Voulez-vous jouer avec le son ?
42 Merci d'avoir joué à la démo de Sudoku 3 en 1 !\n\n
43 Le jeu est en pause. Appuyez sur 5 ou OK pour continuer.
48 LIVRE DE GRILLES
50 MON SUDOKU
51 STATISTIQUES
52 Reprendre la partie sauvegardée ?
53 Nouvelle partie ? La partie sauvegardée sera perdue.
54 CHOIX DE LA GRILLE
57 LOGIMAGE
58 PETITE GRILLE
59 GRILLE MOYENNE
60 GRANDE GRILLE
61 DÉBUTANT
62 FACILE
63 MOYEN
64 DIFFICILE
118 Votre voyage est terminé.
119 Choisissez votre prochaine escale avec les touches numériques.
120 Appuyez sur 5 ou OK pour arrêter la roue et choisir votre départ.
121 Bravo ! Vous avez résolu la grille !
122 Temps écoulé !
123 Bravo ! Vous avez terminé le voyage !
125 RÉSOUDRE
126 Cette grille n'a pas de solution.
127 Cette grille a plusieurs solutions.
129 Essai de toutes les possibilités, patientez...
130 RECOMMENCER
131 Recommencer cette grille ? Vos saisies seront effacées.
132 Quitter cette grille ? Elle sera sauvegardée.
133 SAUVER ET QUITTER
134 SAISIR UNE GRILLE
135 JOUER LA GRILLE
136 Votre prochaine grille :~
138 Vous n'avez pas encore saisi de grille.
139 Remplissez la grille pour que chaque ligne, colonne et bloc contienne chaque chiffre une fois : 1-6, 1-8 ou 1-9 selon la taille.
140 Remplissez les cases blanches avec 1 à 9. Une case indice donne la somme des cases en dessous (en bas à gauche) et à sa droite (en haut à droite), sans chiffre répété.
141 Noircissez des cases pour révéler une image. Les nombres de chaque ligne et colonne sont, dans l'ordre, les longueurs de ses blocs noircis.
142 MENUS : 2/8 ou haut/bas pour choisir, 4/6 pour changer un réglage, 5 ou la touche gauche pour valider, la touche droite pour revenir.
143 Joystick : déplacer. SUDOKU, KAKURO : maintenez un chiffre pour l'entrer, appui bref pour une annotation, 0 efface. LOGIMAGE : 2/4/6/8 déplacent aussi, 5 noircit, * marque vide, 0 efface. # : cette aide. Touche droite : menu.
144 PARTIE RAPIDE : tout jeu, niveau et taille.\n\nLIVRE DE GRILLES : 15 grilles chronométrées par jeu, niveau et taille ; les voyages en débloquent d'autres.\n\nVOYAGE : rejoignez le centre de la carte en résolvant une grille chronométrée à chaque escale.
146 COMMANDES
147 MODES DE JEU
148 : d'autres jeux à télécharger.
149 ~Continuez pour en débloquer d'autres !
150 De nouvelles grilles sont débloquées dans le Livre de grilles.
151 ZOOM : OUI
152 ZOOM : NON
153 LE GRAND VOYAGE
154 NOUVELLE GRILLE
155 Abandonner cette grille pour une nouvelle ?
156 Grille verrouillée. Terminez d'autres voyages pour la débloquer.
157 Saisir votre grille ? Ce que vous avez saisi reste affiché.
158 INDICE
159 VÉRIFIER
160 NOTES : CHIFFRES
161 NOTES : GRILLE
162 Les notes de vos parties sauvegardées seront effacées. Continuer ?
166 EFFACER LES DONNÉES
167 Effacer les statistiques et les parties sauvegardées ?
179 Résolues :
180 Précision :
181 Temps :
182 Meilleur temps :
183 Pire temps :
184 Temps moyen :
185 Livre de grilles :
186 TOUS LES JEUX
187 DÉFAIRE
188 REFAIRE
189 La grille du jour a été téléchargée. Bonne chance !
190 NOUVELLE GRILLE DU JOUR
191 SUDOKU DU JOUR
192 \n\nSUDOKU DU JOUR : un nouveau sudoku chaque jour, avec classement en ligne.
193 \n\nMON SUDOKU : saisissez un sudoku pour le jouer ou le résoudre.
194 \n\nSTATISTIQUES : vos résultats dans chaque jeu.
195 Total
198 ANNULER
199 MEILLEURS SCORES
200 TAILLE DES LISTES
201 MON COMPTE
202 QUITTER
203 Quitter le jeu ?
204 EN LIGNE
205 Un nouveau Sudoku du jour chaque jour. Le score dépend du temps, des erreurs et des indices. Inscrivez un nom pour envoyer vos scores et voir les meilleurs. Frais réseau possibles.
206 Aucun score pour l'instant.
208 CONNEXION
209 Se connecter au serveur du Sudoku du jour ? Frais réseau possibles.
210 INSCRIPTION
212 CONNEXION
213 ERREUR
216 COMPTE EN LIGNE
217 Vous jouez en tant que :
218 ANNULÉ
219 OK
220 Votre score a été envoyé. Votre rang :~
221 .
222 ANNULER
223 TOP %d
233 Les meilleurs scores afficheront désormais le~
234 EN LIGNE
236 Vous avez déjà joué la grille du jour.
237 Vous avez déjà joué la grille du jour à un autre niveau.
238 POINTS DU SUDOKU DU JOUR
239 Bonus sans indice : 10
241 (non inscrit)
242 S'inscrire pour envoyer vos scores ?
243 * obligatoire
""", 'cz-CZ': r"""
6 NÁPOVĚDA
7 O HŘE
11 POKRAČOVAT
12 NASTAVENÍ
13 ZVUK: ZAP.
14 ZVUK: VYP.
15 ANO
16 NE
17 NAČÍTÁNÍ
18 ZNOVU
20 DALŠÍ HRY
21 Navštívit náš web s dalšími hrami? Hra se ukončí.
22 SUDOKU 3 V 1
24 KONEC
25 PAUZA
26 HLAVNÍ MENU
27 JSTE SI JISTI?
28 ZPĚT
29 VYBRAT
32 Čas
33 POKRAČOVAT
38 KOUPIT PLNOU HRU
39 Plná verze přidává Knihu hádanek, Plavbu, Moje sudoku, statistiky a mnoho dalších hádanek.
40 KOUPIT
41 Chcete hrát se zvukem?
42 Děkujeme, že jste hráli demo Sudoku 3 v 1!\n\n
43 Hra je pozastavena. Pokračujte stiskem 5 nebo OK.
48 KNIHA HÁDANEK
49 PLAVBA
50 MOJE SUDOKU
51 STATISTIKY
52 Pokračovat v uložené hře?
53 Začít novou hru? Uložená hra bude ztracena.
54 VÝBĚR HÁDANKY
58 MALÁ MŘÍŽKA
59 STŘEDNÍ MŘÍŽKA
60 VELKÁ MŘÍŽKA
61 ZAČÁTEČNÍK
62 LEHKÁ
63 STŘEDNÍ
64 TĚŽKÁ
118 Vaše plavba skončila.
119 Další zastávku vyberte číselnými klávesami.
120 Stiskem 5 nebo OK zastavíte kolo a vyberete start.
121 Gratulujeme! Hádanka je vyřešena!
122 Čas vypršel!
123 Gratulujeme! Plavba je dokončena!
125 VYŘEŠIT
126 Tato hádanka nemá řešení.
127 Tato hádanka má více řešení.
129 Zkouším všechny možnosti, čekejte...
130 ZAČÍT ZNOVU
131 Začít hádanku znovu? Vaše zadání budou smazána.
132 Opustit hádanku? Bude uložena.
133 ULOŽIT A ODEJÍT
134 ZADAT HÁDANKU
135 HRÁT HÁDANKU
136 Vaše další hádanka:~
138 Zatím jste nezadali žádnou hádanku.
139 Vyplňte mřížku tak, aby každý řádek, sloupec i blok obsahoval každou číslici jednou: 1-6, 1-8 nebo 1-9 podle velikosti.
140 Do bílých polí pište 1-9. Pole s nápovědou udává součet polí pod ním (vlevo dole) a napravo od něj (vpravo nahoře), bez opakování číslic.
141 Vybarvením polí odhalte obrázek. Čísla u každého řádku a sloupce jsou v pořadí délky jeho vybarvených úseků.
142 MENU: 2/8 nebo nahoru/dolů vybírá, 4/6 mění nastavení, 5 nebo levá klávesa potvrdí, pravá klávesa vrací zpět.
143 Joystick: pohyb. SUDOKU, KAKURO: podržením číselné klávesy zapíšete číslici, krátkým stiskem poznámku, 0 maže. NONOGRAM: pohyb i 2/4/6/8, 5 vybarví, * označí prázdné, 0 maže. #: nápověda. Pravá klávesa: menu.
144 RYCHLÁ HRA: libovolná hra, obtížnost a velikost.\n\nKNIHA HÁDANEK: 15 hádanek na čas pro každou hru, obtížnost a velikost; plavby odemykají další.\n\nPLAVBA: doplujte do středu mapy, na každé zastávce vyřešte hádanku na čas.
146 OVLÁDÁNÍ
147 HERNÍ REŽIMY
148 : další skvělé hry ke stažení.
149 ~Plujte dál a odemkněte další!
150 V Knize hádanek jsou odemčeny nové hádanky.
151 ZOOM: ZAP.
152 ZOOM: VYP.
153 VELKÁ PLAVBA
154 NOVÁ HÁDANKA
155 Vzdát tuto hádanku a začít novou?
156 Hádanka je zamčená. Odemknete ji dalšími plavbami.
157 Zadat hádanku? Dříve zadaná čísla zůstanou.
158 RADA
159 KONTROLA
160 POZNÁMKY: ČÍSLICE
161 POZNÁMKY: MŘÍŽKA
162 Poznámky v uložených hrách budou smazány. Pokračovat?
166 SMAZAT DATA
167 Smazat všechny statistiky a uložené hry?
178 PLAVBA
179 Vyřešeno:
180 Přesnost:
181 Čas:
182 Nejlepší čas:
183 Nejhorší čas:
184 Průměrný čas:
185 Kniha hádanek:
186 VŠECHNY HRY
187 VRÁTIT
188 OPAKOVAT
189 Dnešní hádanka byla stažena. Hodně štěstí!
190 NOVÁ DENNÍ HÁDANKA
191 DENNÍ SUDOKU
192 \n\nDENNÍ SUDOKU: každý den nové sudoku s online hodnocením.
193 \n\nMOJE SUDOKU: zadejte sudoku a hrajte ho nebo ho vyřešte.
194 \n\nSTATISTIKY: vaše výsledky v každé hře.
195 Celkem
198 ZRUŠIT
199 ŽEBŘÍČEK
200 DÉLKA ŽEBŘÍČKU
201 MŮJ ÚČET
202 KONEC
203 Ukončit hru?
204 ONLINE
205 Každý den nové Denní sudoku. Skóre závisí na čase, chybách a radách. Zaregistrujte si jméno, abyste mohli posílat skóre a vidět žebříček. Mohou být účtovány poplatky za data.
206 Zatím žádné výsledky.
208 PŘIPOJOVÁNÍ
209 Připojit se k serveru Denního sudoku? Mohou být účtovány poplatky za data.
210 REGISTRACE
212 PŘIPOJENÍ
213 CHYBA
216 ONLINE ÚČET
217 Hrajete jako:
218 ZRUŠENO
219 OK
220 Vaše skóre bylo odesláno. Vaše pořadí:~
221 .
222 ZRUŠIT
223 TOP %d
233 Žebříčky nyní zobrazí~
234 ONLINE
236 Dnešní hádanku jste už hráli.
237 Dnešní hádanku jste už hráli na jiné obtížnosti.
238 BODY DENNÍHO SUDOKU
239 Bonus bez rad: 10
241 (neregistrováno)
242 Zaregistrovat se a posílat skóre?
243 * povinné
""", 'de-DE': r"""
6 HILFE
7 INFO
11 WEITER
12 OPTIONEN
13 TON: AN
14 TON: AUS
15 JA
16 NEIN
17 LADEN
18 ERNEUT
20 MEHR SPIELE
21 Unsere Website mit mehr Spielen besuchen? Das Spiel wird beendet.
24 BEENDEN
25 PAUSE
26 HAUPTMENÜ
27 SIND SIE SICHER?
28 ZURÜCK
29 AUSWAHL
30 MENÜ
32 Zeit
33 WEITER
38 VOLLVERSION KAUFEN
39 Die Vollversion bietet das Rätselbuch, die Reise, Mein Sudoku, Statistiken und viele weitere Rätsel.
40 KAUFEN
41 Möchten Sie mit Ton spielen?
42 Danke, dass Sie die Demo von Sudoku 3 in 1 gespielt haben!\n\n
43 Das Spiel ist angehalten. Weiter mit 5 oder OK.
48 RÄTSELBUCH
49 REISE
50 MEIN SUDOKU
51 STATISTIK
52 Gespeichertes Spiel fortsetzen?
53 Neues Spiel beginnen? Das gespeicherte Spiel geht verloren.
54 RÄTSEL WÄHLEN
57 NONOGRAMM
58 KLEINES GITTER
59 MITTLERES GITTER
60 GROSSES GITTER
61 ANFÄNGER
62 LEICHT
63 MITTEL
64 SCHWER
118 Ihre Reise ist zu Ende.
119 Wählen Sie Ihr nächstes Ziel mit den Zifferntasten.
120 Drücken Sie 5 oder OK, um das Rad anzuhalten und den Start zu wählen.
121 Glückwunsch! Sie haben das Rätsel gelöst!
122 Die Zeit ist um!
123 Glückwunsch! Sie haben die Reise geschafft!
125 LÖSEN
126 Dieses Rätsel hat keine Lösung.
127 Dieses Rätsel hat mehrere Lösungen.
129 Alle Möglichkeiten werden geprüft, bitte warten...
130 NEU STARTEN
131 Rätsel neu starten? Alle Eingaben werden gelöscht.
132 Rätsel verlassen? Es wird gespeichert.
133 SPEICHERN UND BEENDEN
134 RÄTSEL EINGEBEN
135 RÄTSEL SPIELEN
136 Ihr nächstes Rätsel:~
138 Sie haben noch kein Rätsel eingegeben.
139 Füllen Sie das Gitter so, dass jede Zeile, Spalte und jeder Block jede Ziffer einmal enthält: 1-6, 1-8 oder 1-9 je nach Größe.
140 Füllen Sie die weißen Felder mit 1-9. Ein Hinweisfeld zeigt die Summe der Felder darunter (unten links) und rechts davon (oben rechts), ohne doppelte Ziffern.
141 Malen Sie Felder aus, um ein Bild aufzudecken. Die Zahlen an jeder Zeile und Spalte sind der Reihe nach die Längen ihrer ausgemalten Blöcke.
142 MENÜS: 2/8 oder hoch/runter wählen, 4/6 ändern eine Einstellung, 5 oder die linke Softtaste bestätigt, die rechte geht zurück.
143 Joystick: bewegen. SUDOKU, KAKURO: Zifferntaste halten trägt sie ein, kurz tippen setzt eine Notiz, 0 löscht. NONOGRAMM: auch 2/4/6/8 bewegen, 5 malt, * markiert leer, 0 löscht. #: diese Hilfe. Rechte Softtaste: Menü.
144 SCHNELLES SPIEL: jedes Spiel, jede Stufe und Größe.\n\nRÄTSELBUCH: 15 Rätsel auf Zeit je Spiel, Stufe und Größe; Reisen schalten weitere frei.\n\nREISE: Segeln Sie zur Kartenmitte und lösen Sie an jedem Halt ein Rätsel auf Zeit.
146 STEUERUNG
147 SPIELMODI
148 : weitere tolle Spiele zum Herunterladen.
149 ~Segeln Sie weiter für noch mehr!
150 Im Rätselbuch sind neue Rätsel freigeschaltet.
151 ZOOM: AN
152 ZOOM: AUS
153 DIE GROSSE REISE
154 NEUES RÄTSEL
155 Dieses Rätsel aufgeben und ein neues beginnen?
156 Dieses Rätsel ist gesperrt. Schließen Sie weitere Reisen ab.
157 Rätsel eingeben? Bisherige Eingaben bleiben erhalten.
158 TIPP
159 PRÜFEN
160 NOTIZEN: ZIFFERN
161 NOTIZEN: GITTER
162 Die Notizen in Ihren gespeicherten Spielen werden gelöscht. Fortfahren?
166 DATEN LÖSCHEN
167 Alle Statistiken und gespeicherten Spiele löschen?
178 REISE
179 Gelöst:
180 Genauigkeit:
181 Zeit:
182 Bestzeit:
183 Längste Zeit:
184 Durchschnitt:
185 Rätselbuch:
186 ALLE SPIELE
187 RÜCKGÄNGIG
188 WIEDERHOLEN
189 Das heutige Rätsel wurde geladen. Viel Glück!
190 NEUES TAGESRÄTSEL
191 TAGES-SUDOKU
192 \n\nTAGES-SUDOKU: jeden Tag ein neues Sudoku mit Online-Wertung.
193 \n\nMEIN SUDOKU: Sudoku eingeben, dann spielen oder lösen lassen.
194 \n\nSTATISTIK: Ihre Ergebnisse in jedem Spiel.
195 Gesamt
198 ABBRECHEN
199 BESTENLISTE
200 LISTENLÄNGE
201 MEIN KONTO
202 BEENDEN
203 Spiel beenden?
204 ONLINE
205 Jeden Tag ein neues Tages-Sudoku. Die Punkte hängen von Zeit, Fehlern und Tipps ab. Registrieren Sie einen Namen, um Punkte zu senden und die Bestenliste zu sehen. Es können Netzkosten anfallen.
206 Noch keine Einträge vorhanden.
208 VERBINDEN
209 Mit dem Tages-Sudoku-Server verbinden? Es können Netzkosten anfallen.
210 REGISTRIERUNG
212 VERBINDUNG
213 FEHLER
216 ONLINE-KONTO
217 Sie spielen als:
218 ABGEBROCHEN
219 OK
220 Ihre Punkte wurden gesendet. Ihr Rang:~
221 .
222 ABBRECHEN
223 TOP %d
233 Die Bestenlisten zeigen jetzt die~
234 ONLINE
236 Sie haben das heutige Rätsel schon gespielt.
237 Sie haben das heutige Rätsel schon auf einer anderen Stufe gespielt.
238 TAGES-SUDOKU-PUNKTE
239 Bonus ohne Tipps: 10
241 (nicht registriert)
242 Jetzt registrieren, um Punkte zu senden?
243 * Pflichtfeld
""", 'es-ES': r"""
6 AYUDA
7 ACERCA DE
11 REANUDAR
12 OPCIONES
13 SONIDO: SÍ
14 SONIDO: NO
15 SÍ
17 CARGANDO
18 REINTENTAR
20 MÁS JUEGOS
21 ¿Visitar nuestra web para ver más juegos? El juego se cerrará.
22 SUDOKU 3 EN 1
24 SALIR
25 PAUSA
26 MENÚ PRINCIPAL
27 ¿ESTÁS SEGURO?
28 ATRÁS
29 ELEGIR
30 MENÚ
32 Tiempo
33 CONTINUAR
38 COMPRAR JUEGO
39 La versión completa añade el Libro de puzles, el Viaje, Mi sudoku, estadísticas y muchos más puzles.
40 COMPRAR
41 ¿Quieres jugar con sonido?
42 ¡Gracias por jugar a la demo de Sudoku 3 en 1!\n\n
43 El juego está en pausa. Pulsa 5 u OK para continuar.
48 LIBRO DE PUZLES
49 VIAJE
50 MI SUDOKU
51 ESTADÍSTICAS
52 ¿Continuar la partida guardada?
53 ¿Empezar una partida nueva? Se perderá la guardada.
54 ELEGIR PUZLE
57 NONOGRAMA
58 TABLERO PEQUEÑO
59 TABLERO MEDIANO
60 TABLERO GRANDE
61 PRINCIPIANTE
62 FÁCIL
63 MEDIO
64 DIFÍCIL
118 Tu viaje ha terminado.
119 Elige tu próxima parada con las teclas numéricas.
120 Pulsa 5 u OK para parar la rueda y elegir tu salida.
121 ¡Enhorabuena! ¡Has resuelto el puzle!
122 ¡Se acabó el tiempo!
123 ¡Enhorabuena! ¡Has completado el viaje!
125 RESOLVER
126 Este puzle no tiene solución.
127 Este puzle tiene más de una solución.
129 Probando todas las posibilidades, espera...
130 REINICIAR
131 ¿Reiniciar este puzle? Se borrarán tus entradas.
132 ¿Dejar este puzle? Se guardará.
133 GUARDAR Y SALIR
134 INTRODUCIR PUZLE
135 JUGAR PUZLE
136 Tu próximo puzle:~
138 Aún no has introducido ningún puzle.
139 Rellena el tablero para que cada fila, columna y bloque tenga cada cifra una vez: 1-6, 1-8 o 1-9 según el tamaño.
140 Rellena las casillas blancas con 1-9. Una casilla de pista da la suma de las casillas de debajo (abajo a la izquierda) y de su derecha (arriba a la derecha), sin repetir cifras.
141 Pinta casillas para descubrir un dibujo. Los números de cada fila y columna son, en orden, las longitudes de sus bloques pintados.
142 MENÚS: 2/8 o arriba/abajo eligen, 4/6 cambian un ajuste, 5 o la tecla izquierda selecciona, la derecha vuelve.
143 Joystick: mover. SUDOKU, KAKURO: mantén una tecla numérica para escribir la cifra, pulsación corta para una nota, 0 borra. NONOGRAMA: 2/4/6/8 también mueven, 5 pinta, * marca vacía, 0 borra. #: esta ayuda. Tecla derecha: menú.
144 PARTIDA RÁPIDA: cualquier juego, nivel y tamaño.\n\nLIBRO DE PUZLES: 15 puzles con tiempo por juego, nivel y tamaño; los viajes desbloquean más.\n\nVIAJE: navega al centro del mapa resolviendo un puzle con tiempo en cada parada.
146 CONTROLES
147 MODOS DE JUEGO
148 : más juegos geniales para descargar.
149 ~¡Sigue navegando para desbloquear más!
150 Hay puzles nuevos en el Libro de puzles.
151 ZOOM: SÍ
152 ZOOM: NO
153 EL GRAN VIAJE
154 PUZLE NUEVO
155 ¿Abandonar este puzle y empezar otro?
156 Puzle bloqueado. Completa más viajes para desbloquearlo.
157 ¿Introducir tu puzle? Lo que ya introdujiste se mantiene.
158 PISTA
159 COMPROBAR
160 NOTAS: CIFRAS
161 NOTAS: CUADRÍCULA
162 Se borrarán las notas de tus partidas guardadas. ¿Continuar?
166 BORRAR DATOS
167 ¿Borrar las estadísticas y las partidas guardadas?
178 VIAJE
179 Resueltos:
180 Precisión:
181 Tiempo:
182 Mejor tiempo:
183 Peor tiempo:
184 Tiempo medio:
185 Libro de puzles:
186 TODOS LOS JUEGOS
187 DESHACER
188 REHACER
189 Se ha descargado el puzle de hoy. ¡Suerte!
190 NUEVO PUZLE DIARIO
191 SUDOKU DIARIO
192 \n\nSUDOKU DIARIO: un sudoku nuevo cada día, con puntuación en línea.
193 \n\nMI SUDOKU: introduce un sudoku para jugarlo o resolverlo.
194 \n\nESTADÍSTICAS: tus resultados en cada juego.
195 Total
198 CANCELAR
199 RÉCORDS
200 TAMAÑO DE LISTA
201 MI CUENTA
202 SALIR
203 ¿Salir del juego?
204 EN LÍNEA
205 Un Sudoku diario nuevo cada día. La puntuación depende del tiempo, los errores y las pistas. Regístrate con un nombre para enviar puntuaciones y ver los récords. Puede haber costes de red.
206 Aún no hay puntuaciones.
208 CONECTANDO
209 ¿Conectar con el servidor del Sudoku diario? Puede haber costes de red.
210 REGISTRO
212 CONEXIÓN
213 ERROR
216 CUENTA EN LÍNEA
217 Juegas como:
218 CANCELADO
219 OK
220 Tu puntuación se ha enviado. Tu puesto:~
221 .
222 CANCELAR
223 TOP %d
233 Los récords mostrarán ahora el~
234 EN LÍNEA
236 Ya has jugado el puzle de hoy.
237 Ya has jugado el puzle de hoy en otro nivel.
238 PUNTOS DEL SUDOKU DIARIO
239 Bonus sin pistas: 10
241 (sin registrar)
242 ¿Registrarte para enviar tus puntuaciones?
243 * obligatorio
"""}


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    build_languages()
    build_char_data()
    build_images()
    build_midi()
    build_pz()
