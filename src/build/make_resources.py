#!/usr/bin/env python3
"""Writes every resource of Sudoku 3 in 1 into src/main/resources (layouts: shared/design/resources.md).

Standard library only, deterministic.  Usage: python3 src/build/make_resources.py [outdir]
Everything written is decoded again the way the game reads it (GameCanvas.loadPuzzle /
loadBabble / lookupString) and checked; a failed check raises an AssertionError."""
import os, random, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', 'main', 'resources')
HDR = 34      # header/footer band (lineHeight + 21 with a ~13 px font): topMargin and c[327]
POP = [bin(i).count('1') for i in range(1024)]


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ------------------------------------------------------------------ sudoku
BOX = {6: (3, 2), 8: (4, 2), 9: (3, 3)}   # box width (x extent), height (y extent)


def box_of(n, x, y):
    bw, bh = BOX[n]
    return y // bh * (n // bw) + x // bw


def sd_solve(g, n, limit=2, rnd=None):
    """Count solutions of grid g (list, 0 = empty) up to limit; returns (count, first solution)."""
    rows, cols, boxes, empty = [0] * n, [0] * n, [0] * n, []
    for i, v in enumerate(g):
        x, y = i % n, i // n
        b = box_of(n, x, y)
        if v:
            bit = 1 << v
            if (rows[y] | cols[x] | boxes[b]) & bit:
                return 0, None
            rows[y] |= bit; cols[x] |= bit; boxes[b] |= bit
        else:
            empty.append((i, x, y, b))
    full = ((1 << n) - 1) << 1
    g = list(g)
    found = [0, None]

    def rec(k):
        if k == len(empty):
            found[0] += 1
            if found[1] is None:
                found[1] = list(g)
            return found[0] >= limit
        best, bc = k, 99
        for j in range(k, len(empty)):
            _, x, y, b = empty[j]
            c = POP[full & ~(rows[y] | cols[x] | boxes[b])]
            if c < bc:
                best, bc = j, c
                if c < 2:
                    break
        if bc == 0:
            return False
        empty[k], empty[best] = empty[best], empty[k]
        i, x, y, b = empty[k]
        m = full & ~(rows[y] | cols[x] | boxes[b])
        ds = [d for d in range(1, n + 1) if m >> d & 1]
        if rnd:
            rnd.shuffle(ds)
        for d in ds:
            bit = 1 << d
            rows[y] |= bit; cols[x] |= bit; boxes[b] |= bit; g[i] = d
            stop = rec(k + 1)
            rows[y] ^= bit; cols[x] ^= bit; boxes[b] ^= bit; g[i] = 0
            if stop:
                return True
        return False
    rec(0)
    return found[0], found[1]


def sd_units(n):
    u = [[y * n + x for x in range(n)] for y in range(n)] + [[y * n + x for y in range(n)] for x in range(n)]
    bx = {}
    for i in range(n * n):
        bx.setdefault(box_of(n, i % n, i // n), []).append(i)
    return u + list(bx.values())


def sd_singles(g, n, units):
    """Naked + hidden singles only; True when that alone fills the grid."""
    g = list(g)
    peers = [set() for _ in g]
    for u in units:
        for i in u:
            peers[i].update(u)
    while 0 in g:
        cand = [0 if v else (((1 << n) - 1) << 1) & ~sum({1 << g[p] for p in peers[i] if g[p]}) for i, v in enumerate(g)]
        moved = False
        for i, m in enumerate(cand):
            if not g[i] and POP[m] == 1:
                g[i] = m.bit_length() - 1; moved = True
        for u in units:
            for d in range(1, n + 1):
                if any(g[i] == d for i in u):
                    continue
                where = [i for i in u if not g[i] and cand[i] >> d & 1]
                if len(where) == 1 and not g[where[0]]:
                    g[where[0]] = d; moved = True
        if not moved:
            return False
    return sd_solve(g, n, 1)[0] == 1


def make_sudoku(rnd, n, level):
    sol = sd_solve([0] * (n * n), n, 1, rnd)[1]
    g, units = list(sol), sd_units(n)
    target = {1: .44, 2: .36, 3: 0}[level] * n * n
    order = list(range(n * n))
    rnd.shuffle(order)
    for i in order:
        if sum(1 for v in g if v) <= target:
            break
        v, g[i] = g[i], 0
        ok = sd_singles(g, n, units) if level == 1 else sd_solve(g, n)[0] == 1
        if not ok:
            g[i] = v
    return g


def enc_sudoku(g):
    nib, run = [], 0
    for v in g + [None]:
        if v == 0:
            run += 1
            continue
        while run:
            k = min(run, 7); nib.append(8 + k); run -= k
        if v:
            nib.append(v - 1)
    return pack_nibbles(nib)


def pack_nibbles(nib):
    nib = nib + [0] * (len(nib) & 1)
    return bytes(nib[i] | nib[i + 1] << 4 for i in range(0, len(nib), 2))


# ------------------------------------------------------------------ kakuro
COMBOS = {}
for _m in range(1, 512):
    COMBOS.setdefault((POP[_m], sum(d + 1 for d in range(9) if _m >> d & 1)), []).append(_m << 1)


def kk_runs(white, n):
    """Maximal runs [(cells)], horizontal then vertical; cells are y*n+x."""
    runs = []
    for horiz in (1, 0):
        for a in range(n):
            cur = []
            for b in range(n + 1):
                i = a * n + b if horiz else b * n + a
                if b < n and white[i]:
                    cur.append(i)
                else:
                    if cur:
                        runs.append(cur)
                    cur = []
    return runs


def kk_solve(runs, sums, ncell, limit=2):
    rof = [[] for _ in range(ncell)]
    for r, cells in enumerate(runs):
        for i in cells:
            rof[i].append(r)
    cells = [i for i in range(ncell) if rof[i]]
    combos = [COMBOS.get((len(r), s), ()) for r, s in zip(runs, sums)]
    used, val, sols = [0] * len(runs), {}, []

    def rec():
        al = []
        for r, u in enumerate(used):
            m = 0
            for c in combos[r]:
                if c & u == u:
                    m |= c
            al.append(m & ~u)
        best, bm = None, 0
        for i in cells:
            if i not in val:
                a, b = rof[i]
                m = al[a] & al[b]
                if best is None or POP[m >> 1] < POP[bm >> 1]:
                    best, bm = i, m
                    if POP[m >> 1] < 2:
                        break
        if best is None:
            sols.append(dict(val))
            return len(sols) >= limit
        a, b = rof[best]
        for d in range(1, 10):
            if bm >> d & 1:
                val[best] = d
                used[a] |= 1 << d; used[b] |= 1 << d
                stop = rec()
                used[a] ^= 1 << d; used[b] ^= 1 << d
                del val[best]
                if stop:
                    return True
        return False
    rec()
    return sols


def kk_layout_ok(white, n, maxrun=9):
    return all(2 <= len(r) <= maxrun for r in kk_runs(white, n))


def make_kakuro(rnd, n, level):
    dens, maxrun = [(.42, 3), (.36, 4), (.30, 5), (.26, 6)][level]
    inner = [y * n + x for y in range(1, n) for x in range(1, n)]
    while True:
        white = [0] * (n * n)
        for i in inner:
            white[i] = 1
        order = list(inner)
        rnd.shuffle(order)
        blacks = 0
        for i in order:
            j = (n - i // n) * n + n - i % n          # 180-degree partner inside the interior
            long_run = any(i in r and len(r) > maxrun for r in kk_runs(white, n))
            if not white[i] or (blacks >= dens * len(inner) and not long_run):
                continue
            white[i] = white[j] = 0
            if kk_layout_ok(white, n):
                blacks += 1 + (i != j)
            else:
                white[i] = white[j] = 1
        if not kk_layout_ok(white, n, maxrun):
            continue
        for _ in range(5):
            digits = kk_fill(rnd, white, n)
            runs = kk_runs(white, n)
            for _ in range(60):                  # local search: change a digit the two solutions disagree on
                sols = kk_solve(runs, [sum(digits[i] for i in r) for r in runs], n * n)
                if len(sols) == 1:
                    return white, digits
                i = rnd.choice([i for i in sols[0] if sols[0][i] != sols[1][i]])
                opts = [v for v in range(1, 10) if all(digits[j] != v for r in runs if i in r for j in r)]
                if opts:
                    digits[i] = rnd.choice(opts)


def kk_fill(rnd, white, n):
    runs = kk_runs(white, n)
    rof = {}
    for r in runs:
        for i in r:
            rof.setdefault(i, []).append(r)
    cells, d = sorted(rof), {}

    def rec(k):
        if k == len(cells):
            return True
        i = cells[k]
        opts = [v for v in range(1, 10) if all(d.get(j) != v for r in rof[i] for j in r)]
        rnd.shuffle(opts)
        for v in opts:
            d[i] = v
            if rec(k + 1):
                return True
            del d[i]
        return False
    rec(0)
    return d


def kk_clue(white, digits, n, i):
    x, y = i % n, i // n
    down = across = 0
    j = i + n
    while j < n * n and white[j]:
        down += digits[j]; j += n
    j = i + 1
    while j % n and white[j]:
        across += digits[j]; j += 1
    return down, across


def enc_kakuro(puz, n):
    white, digits = puz
    nib, i = [], 0

    def tok(v):
        nib.extend((v & 15, v >> 4 & 15, v >> 8))
    while i < n * n:
        if not white[i]:
            down, across = kk_clue(white, digits, n, i)
            tok(1024 + down + (across << 6)); i += 1
        else:
            j = i
            while j < (i // n + 1) * n and white[j]:
                j += 1
            tok(j - i)
            nib.extend(digits[k] for k in range(i, j))
            i = j
    return pack_nibbles(nib)


# ------------------------------------------------------------------ nonogram
def ng_clue(line):
    return tuple(len(s) for s in ''.join('1' if v else '0' for v in line).split('0') if s)


def ng_line(clue, cur):
    """All placements of clue consistent with cur (-1 unknown); returns (and, or) or None."""
    n, res = len(cur), []

    def rec(k, pos, acc):
        if k == len(clue):
            line = acc + [0] * (n - len(acc))
            if all(c < 0 or c == v for c, v in zip(cur, line)):
                res.append(line)
            return
        for s in range(pos, n - sum(clue[k:]) - len(clue) + k + 2):
            line = acc + [0] * (s - len(acc)) + [1] * clue[k]
            if s + clue[k] < n:
                line.append(0)
            if all(c < 0 or c == v for c, v in zip(cur, line)):
                rec(k + 1, len(line), line)
    rec(0, 0, [])
    return res


def ng_unique(bits, n):
    rows = [ng_clue(bits[y * n:y * n + n]) for y in range(n)]
    cols = [ng_clue(bits[x::n]) for x in range(n)]
    g, changed = [-1] * (n * n), True
    while changed:
        changed = False
        for horiz in (1, 0):
            for a in range(n):
                idx = [a * n + b for b in range(n)] if horiz else [b * n + a for b in range(n)]
                cur = [g[i] for i in idx]
                if -1 not in cur:
                    continue
                opts = ng_line((rows if horiz else cols)[a], cur)
                for b, i in enumerate(idx):
                    vs = {o[b] for o in opts}
                    if g[i] < 0 and len(vs) == 1:
                        g[i] = vs.pop(); changed = True
    return g == bits


def make_nonogram(rnd, n, level):
    p = [.62, .56, .5, .45][level]
    while True:
        bits = [1 if rnd.random() < p else 0 for _ in range(n * n)]
        if ng_unique(bits, n):
            return bits


def enc_nonogram(bits):
    bits = bits + [0] * (-len(bits) % 8)
    return bytes(sum(bits[i + k] << k for k in range(8)) for i in range(0, len(bits), 8))


# ------------------------------------------------------------------ /pz
SIZES = [(6, 8, 9), (6, 8, 9), (6, 8, 10)]


def build_pz():
    rnd = random.Random(2007)
    sets, truth = [], {}
    for s in range(36):
        mode, size, level = s // 12, s // 4 % 3, s % 4
        n = SIZES[mode][size]
        if s in (0, 4, 8, 15):
            count = 0
        else:
            count = 30 if s in (1, 5, 9, 14) else 15
        puz = []
        while len(puz) < count:
            if mode == 0:
                p = make_sudoku(rnd, n, level); e = enc_sudoku(p)
            elif mode == 1:
                p = make_kakuro(rnd, n, level); e = enc_kakuro(p, n)
            else:
                p = make_nonogram(rnd, n, level); e = enc_nonogram(p)
            if e not in [q[1] for q in puz]:
                puz.append((p, e))
        truth[s] = [p for p, _ in puz]
        sets.append(struct.pack('<H', count) + bytes(len(e) for _, e in puz) + b''.join(e for _, e in puz))
        print('set %2d: %2d puzzles, %5d bytes' % (s, count, len(sets[-1])))
    body = struct.pack('<H', 77) + b''.join(struct.pack('<H', len(x)) for x in sets) + b''.join(sets)
    data = struct.pack('<I', len(body) + 4)[:3] + body
    write('pz', data)
    check_pz(data, truth)


def check_pz(data, truth):
    """Parse /pz exactly like GameCanvas.loadPuzzle and compare with what was generated."""
    length = (data[0] | data[1] << 8 | data[2] << 16) - 4
    body = data[3:3 + length] + bytes(max(0, length - len(data) + 3))
    rd = lambda i: body[i]
    offset, pidx = rd(0) + (rd(1) << 8) - 3, []
    for index in range(1, 37):
        pidx.append(offset)
        offset += rd(index << 1) + (rd(1 + (index << 1)) << 8)
    for s in range(36):
        mode, size, level = s // 12, s // 4 % 3, s % 4
        entry = (1 if mode == 0 and level == 0 else level) + s - level
        count = rd(pidx[entry]) + (rd(pidx[entry] + 1) << 8)
        if s in (0, 4, 8, 15):
            continue
        assert count == len(truth[s]) and count >= 15, s
        n = SIZES[mode][size]
        for k in range(count):
            pos = pidx[s] + 2
            start = pos + count + sum(rd(pos + i) for i in range(k))
            assert rd(pos + k) <= 255
            st = {'nib': start, 'hi': False, 'bit': 0}

            def nibble():
                v = rd(st['nib'])
                if st['hi']:
                    v >>= 4; st['nib'] += 1
                st['hi'] = not st['hi']
                return v & 15
            cells, x, y = [0] * (n * n), 0, 0
            if mode == 2:
                for i in range(n * n):
                    cells[i] = rd(start + (i >> 3)) >> (i & 7) & 1
                assert cells == truth[s][k] and ng_unique(cells, n)
                continue
            while y < n:                      # same cursor walk as the Java loop
                if mode == 0:
                    v = nibble()
                    adv, digits = (v - 8, False) if v > 8 else (1, False)
                    if v <= 8:
                        cells[y * n + x] = v + 1
                else:
                    v = nibble() + (nibble() << 4) + (nibble() << 8)
                    if v > 1023:
                        cells[y * n + x] = 10 + v - 1024; adv, digits = 1, False
                    else:
                        adv, digits = v, True
                assert adv > 0
                for _ in range(adv):
                    if digits:
                        cells[y * n + x] = nibble()
                    x += 1
                    if x >= n:
                        x, y = 0, y + 1
                    if y >= n:
                        break
            if mode == 0:
                assert cells == truth[s][k] and sd_solve(cells, n)[0] == 1, (s, k)
            else:
                check_kakuro(cells, truth[s][k], n)


def check_kakuro(cells, puz, n):
    white, digits = puz
    runs = kk_runs(white, n)
    sols = kk_solve(runs, [sum(digits[i] for i in r) for r in runs], n * n)
    assert len(sols) == 1 and sols[0] == digits
    for i in range(n * n):
        if white[i]:
            assert cells[i] == digits[i]
        else:
            down, across = kk_clue(white, digits, n, i)
            assert cells[i] == 10 + down + 64 * across
    assert cells[0] == 10 and all(cells[i] >= 10 for i in range(n)) and all(cells[i * n] >= 10 for i in range(n))
    g = lambda x, y: cells[y * n + x]
    for vertical in (False, True):            # GameCanvas.applyLinePairs on the solved board
        last = n - 1
        for line in range(n):
            pos = 0
            while True:
                target = 0
                while target == 0:
                    cv = g(line, pos) if not vertical else g(pos, line)
                    clue = (cv & 63) - 10 if not vertical else cv >> 6 & 63
                    if clue > 0 and cv >= 10:
                        target = clue
                    pos += 1
                    if pos >= last:
                        target = -1
                if target != -1:
                    end = pos
                    while end + 1 <= last and (g(line, end + 1) if not vertical else g(end + 1, line)) < 10:
                        end += 1
                    if end > pos:
                        assert sum(g(line, p) if not vertical else g(p, line) for p in range(pos, end + 1)) == target
                    pos = end + 1
                if pos >= last:
                    break


# ------------------------------------------------------------------ images
F57 = dict(zip('0123456789ADEGIKLMNOPSUX ', [[int(g[k:k + 2], 16) for k in range(0, 14, 2)] for g in (
    '0e11131519110e 040c040404040e 0e11010204081f 1f02040201110e 02060a121f0202 1f101e0101110e '
    '0608101e11110e 1f010204080808 0e11110e11110e 0e11110f01020c 0e11111f111111 1e11111111111e '
    '1f10101e10101f 0e11101711110f 0e04040404040e 11121418141211 1010101010101f 111b1515111111 '
    '11111915131111 0e11111111110e 1e11111e101010 0f10100e01011e 1111111111110e 11110a040a1111 '
    '00000000000000').split()]))
F35 = [[int(c) for c in g] for g in '75557 26227 71747 71317 55711 74717 74757 71222 75757 75717'.split()]
F34 = [[int(c) for c in g] for g in '2627 6127 7317 5571 7616 4757 7122 7757 7571'.split()]


class Img:
    def __init__(s, w, h, c=None):
        s.w, s.h, s.p = w, h, bytearray(Img.rgba(c) * (w * h))

    @staticmethod
    def rgba(c):
        return b'\0\0\0\0' if c is None else bytes((c >> 16 & 255, c >> 8 & 255, c & 255, 255))

    def rect(s, x, y, w, h, c):
        for yy in range(max(y, 0), min(y + h, s.h)):
            for xx in range(max(x, 0), min(x + w, s.w)):
                i = (yy * s.w + xx) * 4
                s.p[i:i + 4] = Img.rgba(c)

    def frame(s, x, y, w, h, c, t=1):
        s.rect(x, y, w, t, c); s.rect(x, y + h - t, w, t, c); s.rect(x, y, t, h, c); s.rect(x + w - t, y, t, h, c)

    def glyph(s, rows, bits, x, y, c, sc=1):
        for r, v in enumerate(rows):
            for b in range(bits):
                if v >> (bits - 1 - b) & 1:
                    s.rect(x + b * sc, y + r * sc, sc, sc, c)

    def text(s, t, x, y, c, sc=1):
        for k, ch in enumerate(t):
            s.glyph(F57[ch], 5, x + k * 6 * sc, y, c, sc)

    def tri(s, x, y, w, h, c, d):
        """Filled arrow triangle in box (x,y,w,h) pointing d = 'u','d','l','r'."""
        for k in range(h if d in 'ud' else w):
            if d in 'ud':
                half = k * (w // 2) // max(h - 1, 1)
                s.rect(x + w // 2 - half, y + (k if d == 'u' else h - 1 - k), 2 * half + 1, 1, c)
            else:
                half = k * (h // 2) // max(w - 1, 1)
                s.rect(x + (k if d == 'l' else w - 1 - k), y + h // 2 - half, 1, 2 * half + 1, c)

    def disc(s, cx, cy, r, c):
        for y in range(-r, r + 1):
            for x in range(-r, r + 1):
                if x * x + y * y <= r * r + r:
                    s.rect(cx + x, cy + y, 1, 1, c)

    def save(s, name):
        raw = b''.join(b'\0' + bytes(s.p[y * s.w * 4:(y + 1) * s.w * 4]) for y in range(s.h))
        chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
        write(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, 6, 0, 0, 0))
              + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def mix(a, b, t):
    return sum(int((a >> k & 255) * (1 - t) + (b >> k & 255) * t) << k for k in (0, 8, 16))


def build_images():
    W, H = 176, 220
    im = Img(100, 40, 0xFFFFFF); im.text('EXAMPLE', 8, 2, 0x1E46A0, 2); im.text('GAMES', 20, 22, 0xC03010, 2)
    im.save('handsonlogo')
    Img(W, H, 0xFAF2C2).save('bg1'); Img(W, H, 0xF8F4D4).save('bg1l'); Img(W, H, 0xFAF2C2).save('bg2')
    im = Img(150, 92, 0x402010)
    im.frame(0, 0, 150, 92, 0xF0C040, 2); im.text('SUDOKU', 21, 12, 0xF0C040, 3); im.text('3 IN 1', 21, 50, 0xFFFFFF, 3)
    im.save('splash')
    im = Img(170, 153)                        # numbers: column = frame 0..9, row = digit 1..9, 17x17 cells
    cols = [mix(0xF8F4D4, 0x1E46A0, (f + 1) / 7.0) for f in range(6)] + [0x1E46A0, 0xE01010, 0x202020, 0xA00000]
    for f, c in enumerate(cols):
        for d in range(9):
            im.glyph(F57[str(d + 1)], 5, f * 17 + 4, d * 17 + 2, c, 2)
    im.save('numbers')
    im = Img(40, 5)
    for d in range(10):
        im.glyph(F35[d], 3, 4 * d, 0, 0x302010)
    im.save('tinynum')
    Img(1, 2 * HDR).save('header')
    im = Img(36, 22)                          # arrows: up, down, left, right; pressed row below
    for row, c in ((0, 0x8B4513), (11, 0xE04020)):
        im.tri(0, row, 11, 7, c, 'u'); im.tri(11, row, 11, 7, c, 'd')
        im.tri(22, row, 7, 11, c, 'l'); im.tri(29, row, 7, 11, c, 'r')
    im.save('arrows')
    im = Img(150, 144)
    for f in range(8):
        im.rect(1, f * 18, 148, 18, 0x8B2500); im.rect(0, f * 18 + 1, 150, 16, 0x8B2500)
        im.rect(4 + f * 18, f * 18 + 2, 8, 14, 0xB04A20); im.rect(2, f * 18 + 2, 146, 1, 0xC06030)
    im.save('selected')
    im = Img(150, 18)
    im.rect(1, 0, 148, 18, 0xB09860); im.rect(0, 1, 150, 16, 0xB09860); im.rect(1, 1, 148, 16, 0xF4EACB)
    im.save('select')
    im = Img(35, 7)                           # balloon: 4 corners, tail, 2 "more" arrow frames
    for k in range(4):
        im.rect(3 * k, 0, 3, 3, 0xE0B040)
    im.tri(12, 0, 9, 5, 0, 'd'); im.tri(21, 3, 7, 4, 0x8B2500, 'd'); im.tri(28, 3, 7, 4, 0xD0B0A0, 'd')
    im.save('balloon')
    im = Img(36, 9)
    for k, c in enumerate((0x2050D0, 0x30A030, 0xF08020, 0xE01010)):
        im.disc(9 * k + 4, 4, 4, 0); im.disc(9 * k + 4, 4, 3, c)
    im.disc(31, 4, 1, 0xFFFFFF)
    im.save('marbles')
    im = Img(74, 15)                          # voyagehilite: ring, path dot, labels 1..6
    im.disc(7, 7, 7, 0xFFE040); im.disc(7, 7, 5, None); im.rect(16, 0, 3, 3, 0x8B2500)
    for k in range(6):
        im.rect(20 + 9 * k, 0, 9, 11, 0x402010); im.rect(21 + 9 * k, 1, 7, 9, 0xFFFFFF)
        im.glyph(F57[str(k + 1)], 5, 22 + 9 * k, 2, 0x402010)
    im.save('voyagehilite')
    im = Img(14, 28)                          # zoommode: notes box, then the 9 marks placed inside a box copy
    im.frame(0, 0, 14, 14, 0xC8B888)
    for d in range(9):
        im.glyph(F34[d], 3, 2 + 4 * (d % 3), 14 + 5 * (d // 3), 0x404080)
    im.save('zoommode')
    im = Img(98, 22)                          # mission: cursor, cursor (unfocused), locked, solved, open
    im.frame(0, 0, 22, 22, 0xE01010, 2); im.frame(22, 0, 22, 22, 0x909090, 2)
    im.rect(44, 0, 18, 18, 0x808080); im.frame(44, 0, 18, 18, 0x505050)
    im.rect(50, 5, 6, 4, None); im.frame(50, 5, 6, 5, 0x303030); im.rect(48, 9, 10, 6, 0x303030)
    im.rect(62, 0, 18, 18, 0x40A040); im.frame(62, 0, 18, 18, 0x206020)
    for k in range(4):
        im.rect(66 + k, 8 + k, 2, 2, 0xFFFFFF)
    for k in range(6):
        im.rect(70 + k, 10 - k, 2, 2, 0xFFFFFF)
    im.rect(80, 0, 18, 18, 0xFFF8E0); im.frame(80, 0, 18, 18, 0x8B4513)
    im.save('mission')
    im = Img(9, 9)
    im.disc(4, 4, 4, 0x402010); im.disc(4, 4, 3, 0xFFFFFF); im.rect(4, 2, 1, 3, 0); im.rect(4, 4, 2, 1, 0)
    im.save('timer')


# ------------------------------------------------------------------ /char_data.dat
def build_char_data():
    c = bytearray(858)

    def spr(base, *frames):
        for k, f in enumerate(frames):
            c[base + 6 * k:base + 6 * k + 6] = bytes(f)
    spr(0, (7, 0, 9, 9, 0, 0))                                    # timer icon, right of it the clock digits
    for base, sy in ((6, 0), (30, 11)):                           # arrows up/down/left/right, pressed
        spr(base, (5, sy + 3, 11, 7, 0, sy), (16, sy, 11, 7, 11, sy), (29, sy + 5, 7, 11, 22, sy), (29, sy + 5, 7, 11, 29, sy))
    spr(234, (7, 7, 15, 15, 0, 0), (17, 1, 3, 3, 16, 0))          # voyage highlight ring, path dot
    spr(246, *[(16 + 9 * k, 14, 9, 11, 20 + 9 * k, 0) for k in range(6)])   # labels 1..6 up-right of a spot
    spr(312, (0,) * 6, (0,) * 6, (0, 0, 0, HDR, 0, 0), (0, 0, 0, HDR, 0, 0), (0, 0, 0, 4, 0, 0))
    spr(342, (0, 0, 14, 14, 0, 0))                                # notes box
    spr(348, *[(0, 14, 3, 4, 2 + 4 * (d % 3), 14 + 5 * (d // 3)) for d in range(9)])
    spr(456, (11, 2, 22, 22, 0, 0), (53, 0, 18, 18, 44, 0), (71, 0, 18, 18, 62, 0), (89, 0, 18, 18, 80, 0),
        (33, 2, 22, 22, 22, 0))                                   # book: cursor, locked, solved, open, cursor
    spr(486, *[(4 * d, 0, 3, 5, 4 * d, 0) for d in range(10)])   # tiny digits 0..9, 3x5
    spr(546, (0, 0, 3, 3, 0, 0), (6, 0, 3, 3, 3, 0), (6, 3, 3, 3, 6, 0), (12, 3, 3, 3, 9, 0), (16, 0, 9, 5, 12, 0))
    spr(576, (28, 7, 7, 7, 21, 0), (35, 7, 7, 7, 28, 0))
    spr(588, *[(9 * k + 4, 4, 9, 9, 9 * k, 0) for k in range(4)])
    write('char_data.dat', bytes(c))
    W, H, ih = 176, 220, 18                                       # layout check for the default 176x220 screen
    lh = H - 2 * HDR - 2 * c[9]
    assert sum(1 for k in (1, 2, 3) if lh - k * ih - (k - 1) * 4 > 1) == 3
    for n, ga, gd in ((9, 2, 2), (8, 1, 3), (6, 1, 2)):
        cw, ch = (W - 2 * c[339] - ga) // n, (H - 2 * c[327] - gd) // n
        assert min(cw, ch) >= c[344] + 2 and min(cw, ch) * n + gd <= H - 2 * HDR, n


# ------------------------------------------------------------------ sounds
def build_midi():
    trk = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'   # tempo 120, one beat of rest, end
    mid = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
    for name in ('ingame_major_loopable', 'succeed', 'fail', 'title_fade', 'wrong', 'right'):
        write(name + '.mid', mid)


# ------------------------------------------------------------------ language files
# One line per id: "<id> <text>".  "\n" = line break, "~" = a space that must not be trimmed.
# 223 holds the list-size pattern for 223..232 (TOP 100 .. TOP 10); 168..177 are roman numerals.
ROMAN = 'I II III IV V VI VII VIII IX X'.split()
LANG = {}
LANG['en-US'] = r"""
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
21 Visit our website for more great games? The game will close.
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
39 The full game adds the Puzzle Book, the Voyage, My Sudoku, statistics and hundreds of puzzles. Buy it now?
40 BUY
41 Do you want to play with sound?
42 Thank you for playing the demo of Sudoku 3 in 1!\n\n
43 The game has been paused. Press 5 or OK to continue.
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
119 Choose your next destination with the number keys.
120 Press 5 or OK to stop the wheel and pick your starting point.
121 Congratulations! You solved the puzzle!
122 Time is up!
123 Congratulations! You have completed the voyage!
125 SOLVE
126 This puzzle has no solution.
127 This puzzle has more than one solution.
129 Trying all possibilities, please wait...
130 RESTART
131 Restart this puzzle? All your entries will be cleared.
132 Show the solution? The puzzle will not count as solved.
133 SHOW SOLUTION
134 ENTER PUZZLE
135 PLAY PUZZLE
136 Your next puzzle:~
138 You have not entered a puzzle yet.
139 Fill the grid so that every row, every column and every box holds each digit once: 1-6 on the small grid (boxes of 3x2), 1-8 on the medium grid (4x2) and 1-9 on the large grid (3x3). The given digits cannot be changed.
140 Fill every white cell with a digit from 1 to 9. The number in the lower left of a clue cell is the sum of the cells below it, the number in the upper right is the sum of the cells to its right. A digit may not repeat within one sum.
141 Paint cells to reveal a hidden picture. The numbers beside a row or above a column give, in order, the lengths of the blocks of painted cells in that line. Blocks are separated by at least one empty cell.
142 MENUS: 2 and 8 or up and down choose an item, 4 and 6 change a setting, 5 or the left soft key selects, the right soft key goes back.
143 SUDOKU AND KAKURO: move the cursor with the joystick. Hold a number key to enter that digit, tap it to add or remove a pencil mark. 0 clears the cell.\n\nNONOGRAM: move with the joystick or 2, 4, 6, 8. 5 paints or clears a cell, * marks it as empty, 0 clears it.\n\n# shows these controls, the right soft key opens the game menu.
144 QUICK PLAY: choose a game in the main menu, then a level and a grid size.\n\nPUZZLE BOOK: 15 puzzles for every game, level and grid size, each with a time limit. Solved puzzles earn a star; completed voyages unlock more puzzles.\n\nVOYAGE: sail from the outer ring of the map to its centre. Every stop is a timed puzzle; solve it and pick the next stop with the number keys.
146 CONTROLS
147 GAME MODES
148 : download more great games.
149 ~Keep sailing to unlock more!
150 New puzzles are unlocked in the Puzzle Book.
151 ZOOM: ON
152 ZOOM: OFF
153 THE GRAND VOYAGE
154 NEW PUZZLE
155 Give up this puzzle and start a new one?
156 This puzzle is locked. Complete more voyages to unlock it.
157 Enter a new puzzle? The current one will be erased.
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
185 Puzzle book:
186 ALL GAMES
187 UNDO
188 REDO
189 Today's puzzle has been downloaded. Good luck!
190 NEW DAILY PUZZLE
191 DAILY SUDOKU
192 \n\nDAILY SUDOKU: a new sudoku every day. Compare your score with other players online.
193 \n\nMY SUDOKU: type in a sudoku from a newspaper, then play it or let the game solve it.
194 \n\nSTATISTICS: your solved puzzles, accuracy and times for every game.
195 Total
198 CANCEL
199 HIGH SCORES
200 LIST SIZE
201 MY ACCOUNT
202 QUIT
203 Quit the game?
204 ONLINE
205 Download a new Daily Sudoku every day. Your score depends on your time, your mistakes and the hints you use. Register a player name to submit scores and see the high score lists. Network charges may apply.
206 No scores available yet.
208 CONNECTING
209 Connect to the Daily Sudoku server? Network charges may apply.
210 REGISTRATION
212 CONNECTION
213 ERROR
216 ONLINE ACCOUNT
217 You are now registered as:
218 CANCELLED
219 OK
220 Your score has been submitted. Your rank:~
221 .
222 SEND
223 TOP %d
233 High score lists will now show the~
234 ONLINE
236 You have already played today's puzzle.
237 You have already played today's puzzle at another level.
238 DAILY SUDOKU POINTS
239 No hints bonus: 10
241 (not registered)
242 Register now to submit your scores?
243 * required
"""


def babble(text):
    t = {}
    for line in text.strip('\n').split('\n'):
        k, _, v = line.partition(' ')
        t[int(k)] = v.replace('\\n', '\n').replace('~', ' ')
    for i in range(10):
        t.setdefault(168 + i, ROMAN[i])
        t[223 + i] = t[223].replace('%d', str(100 - 10 * i))
    recs, table = b'', b''
    for k in range(239):                       # ids 5..243
        s = t.get(k + 5, '').encode('utf-8')   # modified UTF-8 == UTF-8 here (no NUL, BMP only)
        table += struct.pack('>I', 4 * 239 + len(recs) - 4 * k - 4)
        recs += struct.pack('>HH', 2 + len(s), len(s)) + s
    return struct.pack('>I', len(table) + len(recs)) + table + recs, t


def lookup(data, i):
    """GameCanvas.loadBabble + lookupString."""
    n = struct.unpack('>I', data[:4])[0]
    p = data[4:4 + n]
    assert len(p) == n == len(data) - 4
    k = i - 5
    pos = 4 * k + 4 + struct.unpack('>i', p[4 * k:4 * k + 4])[0] + 2
    ln = struct.unpack('>H', p[pos:pos + 2])[0]
    return p[pos + 2:pos + 2 + ln].decode('utf-8')


def build_languages():
    for loc, text in LANG.items():
        data, t = babble(text)
        write('language.' + loc, data)
        for i in range(5, 244):
            assert lookup(data, i) == t.get(i, ''), (loc, i)
        assert set(t) == set(LANG_IDS), (loc, set(t) ^ set(LANG_IDS))
        print(loc, len(data), 'bytes:', ' | '.join(repr(lookup(data, i)) for i in (22, 136, 181, 225)))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    LANG_IDS = set(babble(LANG['en-US'])[1])
    build_languages()
    build_char_data()
    build_images()
    build_midi()
    build_pz()
