#!/usr/bin/env python3
"""Builds the placeholder data set in src/main/resources (python3 make_resources.py).

Layouts: shared/notes/resources.md (images, sprite sheets, /ui.x6f, /s.bin, /d0-/d2, /h.bin,
/e.bin, /tm.bin, levels /s0, maps /m0 /m1). Art is plain coloured rectangles; sounds are silent.
"""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, '..', '..', 'main', 'resources'))
SRC = os.path.normpath(os.path.join(HERE, '..', '..', 'main', 'java'))

s8 = lambda v: struct.pack('>b', v)
s16 = lambda v: struct.pack('>h', v)
s32 = lambda v: struct.pack('>i', v)
s64 = lambda v: struct.pack('>q', v)
words = lambda ws: b''.join(s16(w) for w in ws)
wlen = lambda ws: s16(2 * len(ws)) + words(ws)
TEXT = []  # every string written to a data file (font charset)


def utf(s):
    TEXT.append(s)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def pack(blocks):  # GameUtils.readBlocks layout
    out = s32(len(blocks)) + s32(0)
    o = 0
    for b in blocks:
        o += len(b)
        out += s32(o)
    return out + b''.join(blocks)

# ---------------------------------------------------------------- images (palette PNG, index 0 clear)


def png(w, h, pix, pal):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(pix[y * w:(y + 1) * w]) for y in range(h))
    pal = [(0, 0, 0)] + pal
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in pal)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


class Canvas:
    def __init__(self, w, h):
        self.w, self.h, self.pix, self.pal = w, h, [0] * (w * h), []

    def col(self, rgb):
        if rgb not in self.pal:
            self.pal.append(rgb)
        return self.pal.index(rgb) + 1

    def rect(self, x, y, w, h, rgb, edge=None):
        c, e = self.col(rgb), self.col(edge) if edge else None
        for j in range(y, y + h):
            for i in range(x, x + w):
                border = i in (x, x + w - 1) or j in (y, y + h - 1)
                self.pix[j * self.w + i] = e if (e and border) else c

    def png(self):
        return png(self.w, self.h, self.pix, self.pal or [(0, 0, 0)])


def dark(c):
    return tuple(v // 2 for v in c)


def blank(w, h):
    return png(w, h, [0] * (w * h), [(0, 0, 0)])

# Digits 3x5 for the digit strips (cell order of GameMenus.encodeText: ' 0-9/+-:%B')
DIG = {'0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
       '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001001001001',
       '8': '111101111101111', '9': '111101111001111', '/': '001001010100100', '+': '000010111010000',
       '-': '000000111000000', ':': '000010000010000', '%': '101001010100101', 'B': '110101110101110'}


def digits(cw, ch, rgb):
    c = Canvas(cw * 17, ch)
    k = max(1, min((cw - 1) // 3, ch // 5))
    for n, g in enumerate(' 0123456789/+-:%B'):
        bits = DIG.get(g, '0' * 15)
        for j in range(5):
            for i in range(3):
                if bits[j * 3 + i] == '1':
                    c.rect(n * cw + (cw - 3 * k) // 2 + i * k, (ch - 5 * k) // 2 + j * k, k, k, rgb)
    return c.png()

UI = {  # Painter/GameMenus fixed images at the minimum sizes of resources.md 1.2
    'c_beijing': (8, 8), 'c_renwu': (8, 8), 'c_bt': (8, 8), 'c_shang': (8, 8), 'c_wenzi': (80, 192),
    'c_jiantou': (8, 8), 'u_loading': (100, 8), 'u_1': (260, 32), 'u_2': (29, 180), 'u_3': (86, 16),
    'u_4': (210, 20), 'u_5': (88, 28), 'u_7': (8, 8), 'u_9': (16, 8), 'u_16': (89, 20), 'u_19': (8, 8),
    'u_21': (15, 45), 'u_22': (8, 8), 'u_25': (24, 16), 'u_26': (8, 8), 'u_27': (32, 8), 'u_28': (16, 8),
    'u_29': (42, 7), 'u_30': (8, 8), 'u_31': (100, 8), 'u_32': (35, 220), 'u_33': (76, 19),
    'u_35': (122, 8), 'u_36': (8, 8), 'u_37': (147, 21), 'u_38': (8, 8), 'u_39': (8, 8),
    'u_41': (150, 150), 'u_42': (8, 8), 'u_43': (24, 8), 'u_44': (8, 8), 'u_45': (39, 8),
    'u_47': (140, 140), 'u_box': (8, 8), 'u_icon2': (8, 32), 'u_lizi': (19, 172), 'b_map01': (240, 200),
    'cg1': (8, 8), 'cg2': (8, 8), 'h1': (8, 8), 'QQForum/background': (8, 8)}
DIGITS = {'u_10': (5, 7), 'u_11': (5, 7), 'u_14': (5, 7), 'u_12': (6, 7), 'u_13': (6, 7), 'u_15': (6, 7),
          'u_40': (6, 8), 'u_numlose': (16, 20), 'u_numadd': (16, 20), 'u_numaddmp': (16, 20),
          'u_numbh': (21, 40), 'u_bat': (17, 19)}
DIGIT_RGB = {'u_numlose': (255, 64, 64), 'u_numadd': (64, 255, 64), 'u_numaddmp': (80, 160, 255)}

# ---------------------------------------------------------------- sprite sheets ("/"+name, "/"+name+".png")


def sheet_data(rects, anim_image, box, ticks=1, anims=16):
    b = s16(len(rects)) + b''.join(words(r) for r in rects) + s16(anims)
    for a in range(anims):
        b += words(box) + s8(1) + s16((ticks << 10) | anim_image(a))
    return b


def solid_sheet(name, w, h, colours, ticks=1, ox=None, oy=None):
    """One image per colour side by side, anim k shows image k % n; box = image at (ox, oy)."""
    ox = -w // 2 if ox is None else ox
    oy = -h if oy is None else oy
    c = Canvas(w * len(colours), h)
    for i, rgb in enumerate(colours):
        if rgb:
            c.rect(i * w, 0, w, h, rgb, dark(rgb))
    rects = [(i * w, 0, w, h, ox, oy) for i in range(len(colours))]
    write('/' + name + '.png', c.png())
    write('/' + name, sheet_data(rects, lambda a: a % len(colours), (ox, oy, ox + w, oy + h), ticks))

BLUE, GREEN, BROWN, YELLOW, PURPLE, RED = (60, 110, 230), (40, 180, 60), (150, 90, 30), (240, 210, 40), (170, 70, 200), (220, 40, 40)


def sheets():
    solid_sheet('sp0', 16, 24, [BLUE])                   # player (and map enemies: same group)
    solid_sheet('sp1', 16, 24, [GREEN])                  # talkers
    solid_sheet('sp2', 16, 16, [BROWN, (230, 190, 120), (120, 120, 120), (200, 200, 200)])  # chest states
    solid_sheet('sp3', 16, 16, [YELLOW])                 # exits, save stone
    solid_sheet('sp4', 16, 24, [PURPLE])                 # merchant
    solid_sheet('sp5', 20, 28, [RED])                    # boss on the map
    solid_sheet('sp6', 8, 8, [(255, 255, 255)], 8, -4, -34)  # prompt bubble (0x4000)
    # a_sigh images: 2/3 quest marks, 4/5/6 enemy level badge (lower, same, higher)
    solid_sheet('a_sigh', 8, 8, [(255, 255, 255), (255, 255, 255), YELLOW, (80, 220, 220),
                                 (60, 220, 60), (255, 150, 0), RED], 1, -4, -12)
    for i in range(1, 8):
        solid_sheet('a_role0%dr' % i, 16, 24, [BLUE])
    for i in range(1, 7):
        solid_sheet('a_rolehead0%d' % i, 16, 16, [(120, 160, 255)])
    for n in ('a_quan', 'a_zhizhen', 'a_fei', 'a_fabao', 'a_xingyun', 'f_helm', 'f_tip', 'f_debuff'):
        solid_sheet(n, 16, 16, [None])
    solid_sheet('f_effect', 24, 24, [(255, 240, 120)], 4, -12, -28)
    solid_sheet('b_hero', 24, 32, [BLUE])                # battle sheets named by /h.bin and /e.bin
    solid_sheet('b_mon0', 24, 24, [RED])
    solid_sheet('b_mon1', 32, 40, [(140, 20, 20)])
    c = Canvas(32, 16)                                   # tileset: 0 floor, 1 wall
    c.rect(0, 0, 16, 16, (90, 140, 80), (80, 125, 70))
    c.rect(16, 0, 16, 16, (110, 80, 60), (60, 40, 30))
    write('/t0.png', c.png())

# ---------------------------------------------------------------- font /ui.x6f, sounds /s.bin


def java_literals():
    chars = set()
    for fn in os.listdir(SRC):
        if not fn.endswith('.java'):
            continue
        t = open(os.path.join(SRC, fn), encoding='utf-8').read()
        t = re.sub(r'\\u([0-9a-fA-F]{4})', lambda m: chr(int(m.group(1), 16)) if int(m.group(1), 16) > 127 else m.group(0), t)
        for m in re.finditer(r'//[^\n]*|/\*.*?\*/|\'(?:\\.|[^\\\'])\'|"((?:\\.|[^"\\\n])*)"', t, re.S):
            if m.group(1):
                chars.update(m.group(1))
    return chars


def x6f(chars, w=12, h=12):
    cs = ''.join(sorted(c for c in set(chars) if 32 <= ord(c) < 0xFFFF and c not in '\r\n'))
    per = ((w + 7) // 8) * h
    glyphs = bytearray()
    for ch in cs:
        g = [[0] * w for _ in range(h)]
        if ch in DIG:
            for j in range(5):
                for i in range(3):
                    if DIG[ch][j * 3 + i] == '1':
                        for a in range(4):
                            g[1 + j * 2 + a // 2][3 + i * 2 + a % 2] = 1
        elif ch != ' ' and ord(ch) > 127:        # CJK: hollow box
            for k in range(1, 11):
                g[1][k] = g[10][k] = g[k][1] = g[k][10] = 1
        elif ch != ' ':                          # other ASCII: small box
            for k in range(3, 9):
                g[3][k - 1] = g[10][k - 1] = 1
            for k in range(3, 11):
                g[k][2] = g[k][7] = 1
        for row in g:
            for b in range(0, w, 8):
                glyphs.append(sum(1 << i for i in range(8) if b + i < w and row[b + i]))
    assert len(glyphs) == len(cs) * per
    return utf('X6F') + s32(1) + utf(cs) + s32(w) + s32(h) + s32(len(glyphs)) + bytes(glyphs)

SMF = bytes.fromhex('4d546864000000060000000100604d54726b0000000400ff2f00')  # silent MIDI

# ---------------------------------------------------------------- tables /d0 /d1 /d2 (UnitDataTable.readEntry)


def entry(typ, name, desc, id_, p, s, i=(0,), f=(), t=(), h=(), e=(), tail=None):
    b = s8(typ) + utf(name) + utf(desc) + s16(id_) + s8(len(p)) + b''.join(s8(v) for v in p)
    b += s8(len(s)) + words(s) + s8(len(i)) + b''.join(s32(v) for v in i)
    b += s8(len(f)) + bytes(1 if x else 0 for x in f) + s8(len(t)) + b''.join(utf(x) for x in t)
    b += s8(0) + s8(len(h)) + b''.join(s8(len(r)) + words(r) for r in h)
    b += s8(len(e)) + b''.join(s8(v) for v in e)
    return b + (s8(tail[0]) + s8(tail[1]) if tail else b'')


def table(rows):
    return s16(len(rows)) + b''.join(entry(r[0], r[1], id_=k, **r[2]) for k, r in enumerate(rows))


def gear(typ, name, desc, price, hp=0, mp=0, dfn=0, atk=(0, 0), icon=0, tier=0, treasure=(0, 0)):
    # shorts[1] price, [2] sell price; types 0/1/3: [3] +HP, [4] +MP, [9] defence, [11] icon;
    # type 2: [3]/[4] attack range, [6] icon; types 4/5: [10]/[11] attack range, [12] icon,
    # type 5 also [13] weapon kind, [14] mastery to upgrade, [15] -; extras: -, tier, owner, class, icon, kind
    if typ == 2:
        return (typ, name, dict(desc=desc, p=(0, 0, 0), s=(price, price // 2, atk[0], atk[1], 0, icon), e=(0, 0, tier, 0, 0, 0)))
    if typ in (4, 5):
        s = (price, price // 2, hp, mp, 0, 0, 0, 0, 0, atk[0], atk[1], icon)
        if typ == 5:
            return (typ, name, dict(desc=desc, p=(0,), s=s + (0, treasure[0], 0), e=(0, tier, 0, 0, treasure[1], 0)))
        return (typ, name, dict(desc=desc, p=(0,), s=s, e=(0, tier, 0, 0, 0)))
    return (typ, name, dict(desc=desc, p=(0,), s=(price, price // 2, hp, mp, 0, 0, 0, 0, dfn, 0, icon), e=(0, tier, 0, 0, 0)))

EQUIPS = [
    gear(0, '布帽', '普通的布帽', 40, hp=10, dfn=1, icon=0),                 # 0 helmet
    gear(1, '布衣', '普通的布衣', 80, hp=30, dfn=3, icon=1),                 # 1 armour
    gear(2, '铁剑', '可锻造为精钢剑', 100, atk=(5, 8), icon=2),               # 2 weapon, forge source
    gear(3, '草鞋', '轻便的草鞋', 50, hp=5, dfn=1, icon=3),                   # 3 boots
    gear(4, '玉佩', '任务奖励', 120, hp=20, mp=10, icon=4),                   # 4 jewel
    gear(5, '铜镜', '法宝，熟练度满后升级', 0, atk=(3, 3), icon=28, tier=1, treasure=(3, 5)),  # 5 treasure 1
    gear(5, '银镜', '法宝最高级', 0, atk=(8, 8), icon=29, tier=2, treasure=(0, 6)),       # 6 treasure 2
    gear(2, '精钢剑', '锻造所得', 300, atk=(12, 18), icon=7, tier=2),         # 7 forge result
    gear(0, '布衣套装', '布帽+布衣', 0, hp=20, dfn=2, icon=8),                # 8 set bonus (slot 6)
]


def item(name, desc, price, hp=0, mp=0, pct=0, revive=False, icon=10, target=0):
    # bytes: count, %HP, %MP, %rage; shorts: price, sell, +HP, +MP, +rage, icon; flags: free turn, revive
    return (0, name, dict(desc=desc, p=(1, pct, 0, 0), s=(price, price // 2, hp, mp, 0, icon), f=(False, revive), e=(0, target, 0)))

ITEMS = [
    item('回春丹', '恢复60点生命', 20, hp=60, icon=10),                       # 0
    item('回元丹', '恢复30点真元', 30, mp=30, icon=11),                       # 1
    item('还魂丹', '复活并恢复三成生命', 80, pct=30, revive=True, icon=12),   # 2
    (5, '铁矿', dict(desc='锻造材料', p=(), s=(30, 15, 13), e=(0, 0, 0))),     # 3 material
    (5, '锻造符', dict(desc='锻造必定成功', p=(), s=(200, 0, 14), e=(0, 0, 1))),  # 4 forge charm
    # 5 task: grids [0] silver, [1] exp, [2] stages, [3] item reward, [4] equipment reward per stage
    (6, '寻找铁矿', dict(desc='村长请你找回被抢走的铁矿', p=(), s=(), i=(), f=(False,),
                      h=((0, 100), (0, 30), (0, 0), (-1, 0), (-1, 4)), e=(0,))),
    # 6 escape charm (type 2): shorts price, sell, icon; flag [3] ends the battle
    (2, '土遁符', dict(desc='逃离战斗', p=(0,), s=(40, 20, 15), i=(0,), f=(False, False, False, True, False), e=(0, 0, 0))),
]
TASK = 5


def attack(name, desc, mp, icon, grade, target=3, bonus=50, flat=10, level=1):
    # bytes: -, level, -, HP%, MP%, rage%, count, status%, rounds, caster anim, dot%;
    # shorts: HP, MP, rage change, dmg %, dmg +, icon, points, previous grade; ints: uses, hits, -, -, -
    return (0, name, dict(desc=desc, p=(0, level, 0, 0, 0, 0, 1, 0, 0, 1, 0),
                          s=(0, -mp, 0, bonus, flat, icon, 1, -1), i=(0, 0, 0, 0, 0), f=(False,) * 5,
                          t=('', ''), h=((), (grade,), (), ()), e=(0, target, 0, 0, 0, 0, 0, 0, 0), tail=(0, 1)))

SKILLS = [attack(n, d, 10, 20 + k, k) for k, (n, d) in enumerate([
    ('剑气', '云飞的剑招'), ('火球', '青儿的法术'), ('冰锥', '石坚的法术'), ('雷击', '月如的法术'),
    ('风刃', '无忧的法术'), ('石破', '天行的招式'), ('月华', '灵珊的法术')])]
SKILLS.append(attack('横扫千军', '攻击全部敌人', 20, 27, 7, target=5, bonus=20, flat=5, level=3))  # 7
# 8 heal (type 1): bytes ..[7] HP%; shorts HP, MP, rage, +HP, +MP, -, icon, points, previous
SKILLS.append((1, '治愈术', dict(desc='恢复一名队友生命', p=(0, 1, 0, 0, 0, 0, 10, 0, 1, 0, 0),
                               s=(0, -15, 0, 80, 0, 0, 28, 1, -1), i=(0, 0), f=(False,) * 8, t=('', ''),
                               h=((8,), (), (), (), (), ()), e=(0, 0, 0, 0, 0, 0, 0, 0, 0), tail=(6, 1))))

# ---------------------------------------------------------------- combatants /h.bin /e.bin, teams /tm.bin


def combatant(name, typ, atk, hp, sprite, skills, lv=1, exp=0, evade=300, hit=100, w=24, hh=32):
    # attack..defence is the damage range; evade is the crit chance in 1/10000
    return (utf(name) + utf('') + s16(typ) + s16(0) + s32(atk[0]) + s32(atk[1]) + s32(5) + s32(0)
            + s32(evade) + s32(hp) + s16(0) + s16(hit) + s16(5) + s16(0) + s16(0) + s16(0) + words([0] * 9)
            + s16(lv) + struct.pack('>H', exp) + utf(sprite) + s16(0) + utf('') + words([0, 0, w, hh])
            + s16(len(skills)) + words(skills))

HEROES = ['云飞', '青儿', '石坚', '月如', '无忧', '天行', '灵珊']


def hero(k):
    skills = [k, 8] if k == 1 else [k]
    # tail: MP, rage, weapon class, -, MP+, -, attack+, attack max+, speed+, -, crit+, HP+ per level
    return (combatant(HEROES[k], k, (15, 22), 150 + 10 * k, 'b_hero', skills)
            + words([60, 100, 0, 0, 5, 0, 2, 3, 1, 0, 10, 20]) + s16(0) + s16(0) + utf(''))


def enemy(name, typ, atk, hp, sprite, lv, exp, gold, drops, skills=(), chance=0, size=(24, 24)):
    lists = [[d[0] for d in drops[0]], [d[1] for d in drops[0]], [d[0] for d in drops[1]], [d[1] for d in drops[1]],
             [100] * len(skills)]
    return (combatant(name, typ, atk, hp, sprite, list(skills), lv, exp, 0, 90, *size) + s16(gold) + s16(chance)
            + b''.join(s16(len(l)) + words(l) for l in lists) + s16(0) + s16(0) + s16(0))

ENEMIES = [enemy('小妖', 0, (4, 7), 50, 'b_mon0', 1, 20, 10, ([(3, 10)], [(0, 50), (3, 40)])),
           enemy('山贼头目', 1, (6, 10), 180, 'b_mon1', 3, 60, 50, ([(0, 100)], [(2, 50)]), [3], 30, (32, 40))]
TEAMS = [[0], [1, 0], [0, 0]]           # team 0 map enemy, 1 scripted battle, 2 map enemy of level 2
OFFSETS = [2, 12, 22]                     # UnitDataTable.teamOffsets


def teams():
    out = bytearray(2)
    for t, units in enumerate(TEAMS):
        assert len(out) <= OFFSETS[t]
        out += bytes(OFFSETS[t] - len(out))
        out += s16(t) + s16(len(units)) + words(units)
    return bytes(out)

# ---------------------------------------------------------------- maps /m<k> and levels /s0


def level_map(cols, rows, walls):
    coll = [-1] * (cols * rows)
    for y in range(rows):
        for x in range(cols):
            if x in (0, cols - 1) or y in (0, rows - 1) or (x, y) in walls:
                coll[y * cols + x] = 0
    tiles = [1 if c == 0 else 0 for c in coll]
    return (s16(cols) + s16(rows) + s16(16) + s16(16) + utf('/t0.png') + s8(1) + s8(3) + words(tiles)
            + bytes(c & 0xff for c in coll))


def actor(g, flags, x, y, hit, params, layer=1, anim=0):
    return (s16(28 + 2 * len(params)) + struct.pack('>BBb', g, anim, layer) + s32(flags) + b'\0' + s16(x) + s16(y)
            + words(hit) + words((0, 0, 0, 0)) + words(params))


def level(title, mapid, sprites, strs, actors, trigs):
    b = utf(title) + s16(mapid) + s8(len(sprites)) + b''.join(s64(i) for i in sprites) + s8(3) + bytes(3)
    b += s16(len(strs)) + b''.join(utf(s) for s in strs) + s16(len(actors)) + b''.join(actors) + s16(0)
    b += s16(len(trigs))
    for ids, ws in trigs:
        b += s8(len(ids)) + bytes(ids) + wlen(ws)
    return b

# script words: argument = (kind, code): kind 0 literal, 1 engine var (2 = touched actor, 18 = key 5), 2 game var
A = lambda v: [0, v]
V = lambda n: [2, n]
KEY5 = [0, 1, 18, 0] + A(1)
TRUE = [1, 0]
cond = lambda a, op, b: [0] + a + [op] + b
AND = lambda *cs: [1, len(cs)] + sum(cs, [])
touch = lambda a: cond([1, 2], 0, A(a))


def step(op, *args):
    ws = [op] + sum(args, [])
    return [2 * len(ws)] + ws


def ifelse(c, then, other=()):
    return step(0x04, [0], c, [0, len(then)], sum(then, []), [0, len(other)], sum(other, []))


def trig(ids, c, *steps):
    return (ids, c + [len(steps)] + sum(steps, []))

say = lambda who, msg, speaker: step(0x1b, A(-1), A(msg), A(speaker), A(0))  # -1: no portrait (it would move actor who)
setv = lambda n, v: step(0x01, V(n), A(v))
remove = lambda a: step(0x16, A(a))
music = lambda n: step(0x29, A(n), A(0))
exit_to = lambda x, y, lvl, tx, ty, d: actor(3, 0x2000C, x, y, (-12, -12, 24, 24), (lvl, tx, ty, d))
NPC_HIT = (-10, -24, 20, 28)
SPRITES = [0, 1, 2, 3, 4, 5, 6]                    # sheets sp0..sp6, image type 0 (id = type << 16 | k)


def party(x, y):  # one party actor per hero 0..2 (0x20, params[0] = hero type); hero 0 leads
    return [actor(0, 0x2C if k == 0 else 0x28, x, y, (0, 0, 0, 0), (k,)) for k in range(3)]

# Game vars: 0 task state (0 new, 1 running, 2 done), 10 boss battle result, 11 shop choice,
# 12 intro shown, 13 hero 1 recruited, 15 ore count, 16 hint result
S1 = ['', '村长', '年轻人，山贼抢走了村里的铁矿，你能帮忙找回来吗？', '太好了！这是你的报酬。',
      '还没找到铁矿吗？宝箱里也许有。', '多谢你了，一路保重。', '货郎', '要买些东西吗？', '买|不买', '下次再来。',
      '阿青', '我和你一起去吧！', '山贼头目', '此路是我开！', '拦路虎', '第一章 初出茅庐',
      '按5键与人交谈或打开宝箱，左软键系统菜单，右软键队伍菜单', '0', '1', '后山']


def level1():
    PLAYER, ELDER, RECRUIT, SHOP, BOSS, SAVE = 0, 3, 4, 5, 6, 7
    actors = party(160, 380) + [
              actor(1, 0x200C, 56, 300, NPC_HIT, (1, 0, 17, 18, 0)),           # 3 elder: task (quest marks)
              actor(1, 0x200C, 264, 300, NPC_HIT, (10,)),                      # 4 hero 1 joins
              actor(4, 0x200C, 56, 120, NPC_HIT, (6,)),                        # 5 merchant: choice + shop
              actor(5, 0xC, 160, 222, (-12, -28, 24, 32), ()),                 # 6 boss: scripted battle
              actor(3, 0xC, 264, 384, (-10, -16, 20, 20), ()),                 # 7 save stone
              actor(2, 0x100C, 48, 248, (-10, -16, 20, 20), (1, 3, 1, 0, 30, 0)),   # 8 chest: ore + pill
              actor(2, 0x100C, 264, 64, (-10, -16, 20, 20), (1, 2, 2, -1, 50, 1)),  # 9 locked chest
              actor(0, 0x80C, 240, 150, (-8, -20, 16, 20), (1, 0)),            # 10 map enemy, team 0
              exit_to(160, 28, 2, 120, 260, 0),                                # 11 exit to level 2
              actor(6, 0x4000 | 0x8, 0, 0, (0, 0, 0, 0), ())]                  # 12 prompt bubble
    trigs = [
        trig([0], TRUE, ifelse(cond(V(10), 0, A(1)), [remove(BOSS)]), ifelse(cond(V(13), 0, A(1)), [remove(RECRUIT)])),
        trig([1], TRUE, music(4), ifelse(cond(V(12), 0, A(0)), [
            step(0x2a, A(0), A(15)), setv(12, 1), step(0x57, A(3)), step(0x3e, A(0), A(0), A(16))])),
        trig([4], AND(KEY5, touch(ELDER), cond(V(0), 0, A(2))), say(ELDER, 5, 1)),
        trig([4], AND(KEY5, touch(ELDER), cond(V(0), 0, A(1))), step(0x42, V(15), A(1), A(3)),
             ifelse(cond(V(15), 5, A(1)), [step(0x43, A(1), A(3), A(-1)), say(ELDER, 3, 1), step(0x52, A(TASK), A(100)),
                                           setv(0, 2)], [say(ELDER, 4, 1)])),
        trig([4], AND(KEY5, touch(ELDER), cond(V(0), 0, A(0))), say(ELDER, 2, 1), step(0x52, A(TASK), A(1)), setv(0, 1)),
        trig([4], AND(KEY5, touch(SHOP)), step(0x26, V(11), A(7), A(8), A(0), A(0)),
             ifelse(cond(V(11), 0, A(0)), [step(0x38, A(0))], [say(SHOP, 9, 6)])),
        trig([4], AND(KEY5, touch(RECRUIT), cond(V(13), 0, A(0))), say(RECRUIT, 11, 10), step(0x45, A(1)),
             setv(13, 1), remove(RECRUIT)),
        trig([4], AND(KEY5, touch(BOSS), cond(V(10), 1, A(1))), say(BOSS, 13, 12),
             step(0x51, V(10), A(1), A(12), A(14), A(0), A(0), A(0), *[A(0)] * 11),
             ifelse(cond(V(10), 0, A(1)), [remove(BOSS), step(0x40, A(100))])),
        trig([4], AND(KEY5, touch(SAVE)), step(0x28)),
    ]
    walls = {(x, 13) for x in range(1, 19) if not 8 <= x <= 11}
    return level('青石村', 0, SPRITES, S1, actors, trigs), level_map(20, 26, walls)

S2 = ['', '隐士', '后山妖气很重，小心行事。打败小妖可以得到铁矿。', '小心山里的妖怪']


def level2():
    actors = party(120, 260) + [
              exit_to(120, 296, 1, 160, 64, 1),                                # 3 exit back to level 1
              actor(1, 0x200C, 120, 100, NPC_HIT, (1,)),                       # 4 hermit: story panel
              actor(0, 0x80C, 60, 200, (-8, -20, 16, 20), (1, 2)),             # 5 map enemy, team 2
              actor(6, 0x4000 | 0x8, 0, 0, (0, 0, 0, 0), ())]                  # 6 prompt bubble
    trigs = [trig([1], TRUE, music(5)),
             trig([4], AND(KEY5, touch(4)), step(0x1f, A(0), A(0)), step(0x22, A(30)), step(0x59, A(4), A(0), A(2), A(0)),
                  step(0x3e, A(0), A(0), A(3)))]
    return level('后山', 1, SPRITES, S2, actors, trigs), level_map(15, 20, set())


def main():
    for n, (w, h) in UI.items():
        write('/' + n + '.png', blank(w, h))
    for n, (w, h) in DIGITS.items():
        write('/' + n + '.png', digits(w, h, DIGIT_RGB.get(n, (255, 255, 255))))
    c = Canvas(16, 16)                                   # select bar and cursor: visible
    c.rect(0, 0, 16, 16, (40, 60, 140))
    write('/u_18.png', c.png())
    c = Canvas(8, 8)
    c.rect(0, 0, 8, 8, YELLOW)
    write('/u_8.png', c.png())
    sheets()
    write('/d0', table(EQUIPS))
    write('/d1', table(ITEMS))
    write('/d2', table(SKILLS))
    write('/h.bin', pack([hero(k) for k in range(7)]))
    write('/e.bin', pack(ENEMIES))
    write('/tm.bin', teams())
    write('/s.bin', pack([SMF] * 8))
    (b1, m0), (b2, m1) = level1(), level2()
    write('/m0', m0)
    write('/m1', m1)
    out = struct.pack('>H', 2) + s32(0) + s32(len(b1))
    write('/s0', out + b1 + b2)
    write('/ui.x6f', x6f(java_literals() | set(''.join(TEXT)) | set(map(chr, range(32, 127)))))

if __name__ == '__main__':
    main()
