#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (see ../shared/analysis/resources.md).

Run from anywhere: python3 tools/make_data.py. The output is the same byte for byte on every run.
Everything is a plain placeholder: strings say what a menu or message means or name their id,
tables hold middling stats, maps are 28 x 28 fields of one plain tile, and images are boxes of
one colour per family (units, tiles, cursor, effects, windows) in palette PNGs.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes(data))


def b(*values):
    """Signed or unsigned bytes, each value taken modulo 256."""
    return bytes(v & 255 for v in values)


# ---- t.bin: s32 count, then one writeUTF string per id -------------------------------------------
TEXTS = {
    0: 'New game', 1: 'Save', 2: 'Load', 3: 'Options', 4: 'Help', 5: 'Exit', 6: 'Select', 8: 'Skip',
    9: 'Back', 11: 'Battle animation', 12: 'Play music?', 13: 'Yes', 14: 'No', 15: 'Gold: ',
    16: 'Paused. Press * to resume.', 17: 'Use', 18: '%U faces %U.\nFee: %U gold\nPrize: %U gold',
    19: 'Game over', 20: 'Loading...', 21: 'Saving...', 22: 'Quit', 23: 'Visit', 24: 'Attack',
    25: 'Status', 26: 'Items', 27: 'Wait', 28: 'Menu', 29: 'End turn', 30: 'Equip', 31: 'Trade',
    32: 'Discard', 33: 'Stage info', 34: 'Stage clear!', 35: 'Turn %U', 36: 'Credits',
    37: '%U/%U/%U/%U', 38: 'arrows', 39: 'joystick', 40: '%U or fire', 41: 'Staff', 42: 'About',
    43: 'A turn-based tactics game. Version 1.0.',
    44: '(C) The Team - thanks for playing!', 45: 'Storage', 46: 'Show tips', 47: 'Challenger',
    48: 'Defender', 49: 'Fight', 50: 'Buy', 51: 'Sell', 52: 'Army', 53: 'HP is already full.',
    54: 'Class change!', 55: 'Got', 56: ' gold', 57: 'Inventory full.', 58: 'Sent to %U.',
    59: '%U is full.', 60: '[%U]', 61: 'Str', 62: 'Agility', 63: 'Def', 64: 'Spd', 65: 'Crit rate',
    66: 'Skill', 67: 'Move', 68: 'Atk', 69: 'Critical', 70: 'Hit', 71: 'Avoid', 72: 'Range',
    73: 'Ability', 74: 'Battle results', 75: 'Class', 76: 'Arena', 77: 'Shop', 78: 'Level up!',
    79: 'Tactics', 80: 'Uses', 81: 'Open', 82: 'Take', 83: 'Powered up!', 84: "Can't place here.",
    85: 'Fully repaired', 86: ' obtained', 87: 'Prize money', 88: 'Lost the bout.',
    89: 'Player phase', 90: 'Enemy phase', 91: 'Slot ', 92: 'Empty', 93: 'Cheat',
    94: 'Completed', 95: 'No items to trade.', 96: 'New skill learned!', 97: 'Upload score',
    98: 'View ranking', 99: 'Weight', 100: 'Inventory', 101: '%U %U?', 102: 'Not enough gold.',
    103: ' costs %U gold. Buy?', 105: 'Store %U?', 106: 'No weapon equipped.',
    107: 'Overwrite this save?', 109: 'Go online? (status %U)', 110: 'Suspend', 111: 'Continue',
    112: 'Final: ', 113: 'Press a key', 114: 'Leader', 115: 'Tactic %U', 116: 'Free', 117: 'Follow',
    118: 'Gold %U  Score %U\nTeam %U  Turns %U', 120: 'Wilds', 121: 'Stage %U', 127: 'Online',
    134: 'Entry ',
    # Help: page 0 is shown as it is; pages 1-10 (509-518) have their key tokens filled in.
    10: 'Lead your army across each map and defeat the enemy. Use left and right to turn pages.',
    509: 'Move the cursor with %KM.', 510: 'Press %K5 on one of your units to select it.',
    511: 'Blue squares show where the unit can move. Press %K5 on one to move there.',
    512: 'After moving, pick a command: Attack, Items, Trade or Wait.',
    513: 'Red squares show targets in range. Press %K5 on a target to attack.',
    514: 'Visit villages and open chests for gold and items.',
    515: 'Units grow stronger as they gain experience.',
    516: 'Buy weapons and items in shops on the world map.',
    517: 'Battle start! Defeat the enemy.',
    518: 'Press %K5 on an empty square to open the battle menu. Press * to find a ready unit.',
    1035: 'Online menu', 1036: 'Choose an option', 1037: 'The End',
}
# Names and story lines: a neutral word with the string id. 308 is the job title of class 27.
KINDS = [(139, 165, 'Place'), (165, 169, 'Item'), (177, 205, 'Battle'), (205, 237, 'Unit'),
         (237, 309, 'Job'), (309, 409, 'Item'), (409, 509, 'Item info'), (519, 526, 'Story'),
         (526, 553, 'Banner'), (553, 556, 'Story'), (582, 1035, 'Line')]


def text(i):
    if i in TEXTS:
        return TEXTS[i]
    kind = next((k for lo, hi, k in KINDS if lo <= i < hi), 'Text')
    return '%s %d' % ('Item info' if i in (166, 168) else kind, i)


def strings():
    out = [text(i) for i in range(1038)]
    assert len(set(out)) == len(out)
    data = struct.pack('>i', len(out))
    for s in out:
        raw = s.encode('utf-8')
        data += struct.pack('>H', len(raw)) + raw
    return data


# ---- fe: weapon stats, prices, base stats, growth rates, class-change gains ------------------------
def table(rows):
    return b(len(rows), len(rows[0])) + b''.join(b(*r) for r in rows)


def fe():
    # Columns: might, hit, crit, min range, max range, weight, uses; ids 38-62 reach two squares.
    weapons = [[5, 80, 0, 1, 2 if 38 <= i <= 62 else 1, 5, 30] for i in range(1, 70)]
    prices = b(100) + b''.join(struct.pack('>h', 500 if i < 70 else 200) for i in range(1, 101))
    # Stat columns: atk, def, spd, hit, avoid, crit, hp, move; rows 0-9 are the player's units.
    base = [[6, 4, 6, 6, 4, 2, 22, 4]] * 10 + [[5, 2, 5, 5, 2, 0, 18, 4]] * 48
    grow = [[40, 30, 40, 40, 30, 10, 60, 0]] * 10 + [[30, 20, 30, 30, 20, 5, 50, 0]] * 12
    change = [[2, 2, 1, 2, 1, 0, 4, 0]] * 36
    return table(weapons) + prices + table(base) + table(grow) + table(change)


# ---- maps: m<id> and world (cols, rows, tiles, events), p<id> (units) ----------------------------
PLAIN, VILLAGE, CHEST, ARENA, OPENED = 0, 6, 7, 8, 85
# Terrain by tile id: tiles 1-11 carry terrain 1-11 (6 village, 7 chest, 8 arena, 9 wall), the rest plain (1).
TERRAIN = [i if 1 <= i <= 11 else 1 for i in range(100)]


def stage_map():
    tiles = [[PLAIN] * 28 for _ in range(28)]
    tiles[23][11], tiles[24][13], tiles[27][1] = VILLAGE, CHEST, ARENA
    events = b(2) + b(2, 11, 23) + struct.pack('>i', 1000) + b(1, 13, 24, 70)
    return b(28, 28) + b''.join(b(*r) for r in tiles) + events


def world():
    # Route cells of routeA, plus (8, 14) from routeB, drawn with bmap frame 1.
    nodes = [11, 2, 9, 1, 4, 1, 3, 5, 7, 7, 3, 11, 3, 15, 4, 18, 10, 17, 12, 16, 8, 14]
    tiles = [[0] * 13 for _ in range(19)]
    for x, y in zip(nodes[::2], nodes[1::2]):
        tiles[y][x] = 1
    return b(13, 19) + b''.join(b(*r) for r in tiles)


def unit(uid, team, x, y, job=0, level=1, hidden=0, goods=(1, 0, 0), stats=None, queue=0):
    """Kind 1 (stats from the fe tables), or kind 0 with the given stats; one fixed cell."""
    kind = b(1, job) if stats is None else b(0, job, *stats)
    return kind + b(uid, level, team, 0, hidden, queue, 0, *goods) + b(0, 0, x, y)


# Unit ids each stage's scripts look up (resources.md 5.4), all enemies (team 2); 17/18 are encounters.
ENEMIES = {0: [30, 31, 32, 33, 34, 35, 68, 69, 81], 1: list(range(30, 39)) + [81],
           2: list(range(30, 38)) + [80, 81, 90], 3: [2, 9] + list(range(30, 38)) + [83, 89],
           4: [1, 6, 82], 5: [4, 8, 82], 6: [5, 7], 7: [3] + list(range(30, 43)) + [82],
           8: [80, 82, 83], 9: [92], 10: [6, 9] + list(range(30, 38)) + [83], 11: [1, 4, 7],
           12: [3, 5, 45, 46], 13: [2, 8], 14: [1, 65, 83], 15: [80], 16: [83, 92],
           17: [30, 31, 32], 18: [30, 31, 32]}
# Encounters with the roaming unit (17, or 18 when it is ranged) use its classes and a fitting weapon.
ENEMY_JOB = {17: (28, 1), 18: (32, 38)}
# Companions 1-9 are negated (stashed) when the route is chosen (applyFinalRoundRoles); after each
# of these stages restoreByKind brings back the ones it names. Until then later stages list them
# hidden under their negated ids, so the stash stays off the field.
RESTORED = {3: [9, 2], 4: [1, 6], 5: [4, 8], 6: [5, 7], 7: [3],
            10: [9, 6], 11: [7, 4], 12: [3, 5], 13: [2, 8], 14: [1]}


# Stage 0's first kit (class, level, goods), to try each command near the start: unit 1 one level
# short of promotion with its item 87; unit 4 with a second sword and the power-up 79; unit 5 with
# the sword 13 that strikes an area; unit 2 a mage who also bears staves (class 5), unit 3 a cleric
# (class 4), with the staves 63 heal, 68 carry, 65 power-up, 67 repair, 69 summon and the spell 55
# that strikes every enemy on each third turn. Two enemies wait within reach:
# 36, a weak one of the boss class (its defeat is worth a level), and 37, a plain one that strikes
# back.
KIT = {1: (0, 9, (1, 87, 70)), 2: (5, 1, (63, 68, 55)), 3: (4, 1, (65, 67, 69)), 4: (0, 1, (1, 2, 79)),
       5: (0, 1, (13, 0, 0))}
NEAR = [unit(36, 2, 3, 23, 44, 9, goods=(1, 0, 0), stats=(5, 0, 0, 0, 0, 0, 0, 0)),
        unit(37, 2, 6, 22, 8, 1)]
# A strong guard that keeps its cell (queue bit 4) in the corner by the start: the leader who stands
# next to it falls in the enemy phase, which loses the stage.
GUARD = unit(70, 2, 0, 23, 8, 5, stats=(60, 50, 30, 30, 60, 0, 0, 0), queue=4)


def players(stage):
    back = []
    if stage >= 3:
        first = 3 if stage <= 9 else 10
        back = sum((RESTORED.get(s, []) for s in range(first, stage)), [])
    units = [unit(0, 0, 2, 25, goods=(1, 70, 0))]
    # Encounters move only unit 0; the others keep the cells and flags of the last stage.
    for k in range(1, 10 if stage < 17 else 1):
        if stage < 3 or k in back:
            job, level, goods = KIT.get(k, (0, 1, (1, 0, 0))) if stage == 0 else (0, 1, (1, 0, 0))
            units.append(unit(k, 0, 2 + k, 25, job, level, goods=goods))
        else:
            units.append(unit(-k, 0, 2 + k, 26, hidden=1))
    level = 1 + (stage if stage < 10 else stage - 7 if stage < 17 else 4)
    job, weapon = ENEMY_JOB.get(stage, (8, 1))
    for n, uid in enumerate(ENEMIES[stage]):
        units.append(unit(uid, 2, 2 + n % 24, 2 + n // 24, job, level, goods=(weapon, 0, 0)))
    if stage == 0:
        units += NEAR + [GUARD]
    return b(len(units)) + b''.join(units)


# ---- images: palette PNGs of boxes; sprites (.sp) over one-row sheets ----------------------------
UNIT = [(44, 61, 124), (72, 96, 184)]  # GameImage.palettes[0]: recoloured for allies and routes
ENEMY = [(98, 29, 29), (185, 52, 52)]
BOSS = [(70, 20, 90), (140, 60, 190)]
DARK = [(30, 30, 50), (60, 60, 90)]
TILE = [(85, 85, 85), (103, 143, 85)]  # GameImage.palettes[8]: recoloured on the second route
SPECIAL = [(85, 85, 85), (211, 181, 113)]
CURSOR = [(160, 120, 0), (255, 224, 0)]
FX = [(160, 70, 0), (255, 140, 0)]
UI = [(90, 90, 90), (230, 230, 230)]


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, pal, pixel, trns=b''):
    raw = b''.join(b'\0' + bytes(pixel(x, y) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in pal)) + (chunk(b'tRNS', trns) if trns else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def boxes(w, h, pal, n=1, edge=1, hollow=False):
    """n cells of w x h in one row, each a filled box with a darker edge (or only the edge)."""
    def pixel(x, y):
        x %= w
        inside = 1 if edge <= x < w - edge and edge <= y < h - edge else 0
        return 1 - inside if hollow else inside
    if hollow:
        return png(n * w, h, [(0, 0, 0), pal[1]], pixel, b'\0')
    return png(n * w, h, pal, pixel)


def sprite(name, n, w, h, pal, images=None, seqs=0, **kw):
    """name.sp: count, width, height, n x (cell, flip 0), then optional sequences k -> [k]."""
    data = b(n, w, h) + b''.join(b(i, 0) for i in range(n))
    if seqs:
        data += b(0, seqs, 2) + b''.join(b(1, k % n) for k in range(seqs))
    put(name + '.sp', data)
    for image, colours in ([(name, pal)] if images is None else images):
        put(image + '.png', boxes(w, h, colours, n, **kw))


def images():
    for name, n, w, h, pal in [('lchars', 16, 6, 8, UI), ('item', 13, 12, 12, UI), ('letter', 15, 12, 12, UI),
                               ('buttons', 3, 30, 14, UI), ('logo', 1, 80, 40, UI), ('smoke', 1, 8, 8, FX),
                               ('arrow', 1, 8, 8, CURSOR), ('side_arrow', 1, 8, 8, CURSOR), ('corner', 1, 8, 8, CURSOR),
                               ('effud', 1, 16, 16, FX), ('bomb', 1, 24, 24, FX), ('fire', 1, 16, 16, FX),
                               ('light', 1, 16, 16, FX), ('wind', 1, 16, 16, FX), ('windeff', 1, 16, 16, FX),
                               ('spark', 1, 16, 16, FX), ('glow', 1, 16, 16, FX), ('pillar', 1, 16, 32, FX),
                               ('orb', 1, 16, 16, FX), ('star', 1, 16, 16, FX), ('bone', 2, 8, 8, FX),
                               ('bmap', 2, 24, 24, TILE)]:
        sprite(name, n, w, h, pal)
    sprite('cursor', 4, 24, 24, CURSOR, hollow=True, edge=2)
    sprite('boss', 2, 24, 24, BOSS, [('boss', BOSS), ('boss1', BOSS), ('boss2', BOSS)])
    sprite('picons', 28, 24, 24, UNIT, [('picons', UNIT), ('eicons', ENEMY)])
    sprite('grass_bg', 3, 40, 30, TILE, [('grass_bg', [TILE[0], (136, 198, 85)]),
                                         ('hill_bg', [TILE[0], (162, 138, 97)]), ('load_bg', SPECIAL)])
    # Fight bodies: f<s>.sp (sequences 0-8) over pf<c> / ef<c> sheets, with as many frames as the
    # head offsets of its class group give (FightControl.headOffsets), else 8.
    frames = {4: 4, 5: 4, 12: 4, 13: 4, 15: 4, 19: 5, 20: 4, 23: 4, 24: 6, 26: 6, 27: 6}
    for s in (0, 1, 3, 4, 5, 8, 11, 12, 13, 15, 16, 17, 19, 20, 23, 24, 26, 27, 32, 36, 40, 44, 45, 46):
        sprite('f%d' % s, frames.get(s, 8), 32, 40, UNIT, [], seqs=9)
    # Each pf<c> / ef<c> sheet holds as many cells as the frames of its bodies (class 7 uses f5).
    for c in (0, 1, 3, 5, 7, 9, 11, 13, 15, 16, 17, 19, 20, 23, 26, 27, 28, 32, 36, 40, 44, 45, 46):
        put('pf%d.png' % c, boxes(32, 40, UNIT, frames.get(5 if c == 7 else c, 8)))
        put('ef%d.png' % c, boxes(32, 40, ENEMY, frames.get(5 if c == 7 else c, 8)))
    plain = [('cmcc', 80, 40, UI), ('fireicon', 16, 16, FX), ('finger', 8, 8, CURSOR), ('exp', 24, 8, UI),
             ('hp_on', 10, 6, [(0, 90, 0), (0, 200, 0)]), ('hp_off', 10, 6, UI), ('hp_frame', 60, 10, UI),
             ('cloud', 48, 24, UI), ('poweff', 16, 16, FX), ('b0', 16, 16, UI), ('b1', 16, 16, CURSOR),
             ('splash', 160, 100, UI), ('title_00', 100, 16, UI), ('title_01', 100, 16, CURSOR),
             ('bossplane', 48, 16, BOSS)]
    plain += [('map_%02d' % i, 24, 24, TILE if i < 6 or i > 9 else SPECIAL) for i in list(range(12)) + [OPENED]]
    plain += [('portraits_%02d' % i, 40, 40, UNIT) for i in range(24)]
    plain += [('Dportraits_%02d' % i, 40, 40, DARK) for i in range(10)]
    plain += [('heads_%02d' % i, 12, 12, UNIT) for i in range(35)] + [('w%d' % i, 16, 8, FX) for i in range(24)]
    for name, w, h, pal in plain:
        put(name + '.png', boxes(w, h, pal))
    # Range overlay: one translucent colour over the tile below.
    put('alpha.png', png(24, 24, [(80, 160, 255)], lambda x, y: 0, b'\x70'))


def main():
    os.makedirs(OUT, exist_ok=True)
    put('t.bin', strings())
    put('fe', fe())
    put('1.pak', b(0, 0))
    put('map.prop', b(100, *TERRAIN))
    put('world', world())
    for stage in range(19):
        put('m%d' % stage, stage_map())
        put('p%d' % stage, players(stage))
    images()
    # Music: the plainest silent MIDI file, a header and one track of a rest and its end-of-track event.
    silence = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b(96, 0xff, 0x2f, 0)
    for name in ('title', 'battle2', 'p', 'e', 'battle', 'world', 'win', 'over', 'add'):
        put(name + '.mid', silence)


if __name__ == '__main__':
    main()
