#!/usr/bin/env python3
"""Writes the game's data files and placeholder images into src/main/resources.

text.dat      from src/main/text/<language>.txt (7 tables x 5 languages, see GameUtil.readTextTable)
tracks.dat    12 tracks, checkpoints.dat 8 lists, maps.dat 8 surface maps, map<l>_<v>.png minimaps
*.png         flat-colour placeholders of the sizes the code draws; font.png has plain digit glyphs
sound0.wav    a silent placeholder for the menu sound
Run from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
TEXT = os.path.join(ROOT, 'src', 'main', 'text')
LANGUAGES = ['de', 'en', 'es', 'fr', 'it']  # blob order in every table

# --- text.dat ---------------------------------------------------------------------------------

def read_texts(lang):
    texts = {}
    with open(os.path.join(TEXT, lang + '.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line and not line.startswith('#'):
                key, value = line.split('=', 1)
                texts[key] = value
    return texts

def java_utf(s):
    data = s.encode('utf-8')
    return struct.pack('>H', len(data)) + data

def blob(strings):
    body = struct.pack('>h', len(strings)) + b''.join(java_utf(s) for s in strings)
    return struct.pack('>i', len(body)) + body

def tables(t):
    return [[t['race_help']], [t['career_help']], [t['how_to_play']], t['controls'].split('|'),
            [t.get(str(i), '') for i in range(1, 111)],
            [t['rival%d.%s' % (r, k)] for r in range(12) for k in ('intro', 'won', 'lost')],
            [t['about']]]

def write_text():
    per_language = [tables(read_texts(lang)) for lang in LANGUAGES]
    with open(os.path.join(OUT, 'text.dat'), 'wb') as f:
        for table in range(7):
            for lang in range(len(LANGUAGES)):
                f.write(blob(per_language[lang][table]))

# --- PNG --------------------------------------------------------------------------------------

def png(name, w, h, pixel):
    """pixel(x, y) gives 0xRRGGBB, or None for transparent."""
    rows = b''
    for y in range(h):
        rows += b'\0'
        for x in range(w):
            c = pixel(x, y)
            rows += b'\0\0\0\0' if c is None else struct.pack('>I', (c << 8) | 0xFF)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

def flat(name, w, h, colour):
    png(name, w, h, lambda x, y: colour)

def cells(name, w, h, colours):
    png(name, w, h, lambda x, y: colours[x * len(colours) // w])

# digits 0-9, ':' and '/' at the x positions of GameUtil.charWidths, drawn as seven segments
CHAR_X = [0, 8, 13, 21, 29, 37, 45, 53, 61, 69, 77, 81, 89]
SEGMENTS = ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc', 'abcdefg', 'abcdfg']

def font_pixel(x, y):
    g = max(i for i in range(12) if CHAR_X[i] <= x)
    left, right = CHAR_X[g] + 1, CHAR_X[g + 1] - 2
    if g == 10:
        return 0xFFFFFF if x == left + 1 and y in (2, 6) else None
    if g == 11:
        return 0xFFFFFF if left <= x <= right and x - left == (8 - y) * (right - left) // 8 else None
    if g == 1:
        left = right
    on = {'a': y == 0, 'd': y == 8, 'g': y == 4, 'b': x == right and y <= 4, 'c': x == right and y >= 4,
          'f': x == left and y <= 4, 'e': x == left and y >= 4}
    inside = left <= x <= right
    return 0xFFFFFF if inside and any(on[s] for s in SEGMENTS[g]) else None

# --- tracks -----------------------------------------------------------------------------------

START_COLUMNS = [3, 121, 3, 4, 4, 4, 44, 63, 3, 45, 6, 6]  # RaceView.startColumns
# corners of each circuit's centre line in tiles, from the bottom of the start straight, driving up
CIRCUITS = {
    0: [(5, 50), (5, 5), (40, 5), (40, 50)],
    1: [(123, 50), (123, 5), (70, 5), (70, 25), (30, 25), (30, 5), (5, 5), (5, 50)],
    3: [(6, 60), (6, 6), (30, 6), (30, 30), (50, 30), (50, 60)],
    4: [(6, 70), (6, 6), (60, 6), (60, 40), (30, 40), (30, 70)],
    6: [(46, 60), (46, 6), (6, 6), (6, 60)],
    7: [(65, 70), (65, 6), (6, 6), (6, 35), (35, 35), (35, 70)],
    9: [(47, 60), (47, 6), (25, 6), (25, 25), (6, 25), (6, 60)],
    10: [(8, 70), (8, 6), (40, 6), (40, 30), (70, 30), (70, 70)],
}
GRASS, WALL, ROAD, TURN_RIGHT, TURN_LEFT, FINISH = 0, 4, 17, 0xD00, 0x0D0, 15
MAP_HEIGHT = 26

def with_walls(road, w, h):
    tiles = [[ROAD if road[y][x] else GRASS for x in range(w)] for y in range(h)]
    for y in range(h):
        for x in range(w):
            if not road[y][x] and any(road[j][i] for j in range(max(0, y - 1), min(h, y + 2))
                                      for i in range(max(0, x - 1), min(w, x + 2))):
                tiles[y][x] = WALL
    return tiles

def circuit(points):
    w = max(x for x, _ in points) + 5
    h = max(y for _, y in points) + 5
    road = [[False] * w for _ in range(h)]
    for (x0, y0), (x1, y1) in zip(points, points[1:] + points[:1]):
        for y in range(min(y0, y1) - 2, max(y0, y1) + 3):
            for x in range(min(x0, x1) - 2, max(x0, x1) + 3):
                road[y][x] = True
    return w, h, with_walls(road, w, h)

def drag_strip(column):
    w, h = column + 11, 124
    road = [[column <= x < column + 8 and 2 <= y < h - 2 for x in range(w)] for y in range(h)]
    return w, h, with_walls(road, w, h)

def surface(points, w, h):
    """The surface map, the checkpoints and the minimap size, as RaceView reads them."""
    sw = round(MAP_HEIGHT * w / h)
    def cell(px, py):  # RaceView.getSurfaceType's mapping
        return (py * 100 // (h * 16) * MAP_HEIGHT // 100, px * 100 // (w * 16) * sw // 100)
    cellmap = [[0] * sw for _ in range(MAP_HEIGHT)]
    centre = [(x * 16 + 8, y * 16 + 8) for x, y in points]
    n = len(points)
    for i in range(n):
        (ax, ay), (cx, cy), (bx, by) = centre[i - 1], centre[i], centre[(i + 1) % n]
        inx, iny = (cx - ax) // max(1, abs(cx - ax) + abs(cy - ay)), (cy - ay) // max(1, abs(cx - ax) + abs(cy - ay))
        outx, outy = bx - cx, by - cy
        mark = TURN_RIGHT if inx * outy - iny * outx > 0 else TURN_LEFT
        for py in range(cy - 160, cy + 161, 2):
            for px in range(cx - 160, cx + 161, 2):
                rx, ry = px - cx, py - cy
                along = -(rx * inx + ry * iny)  # distance back along the way in
                across = abs(rx * iny - ry * inx)
                if rx * rx + ry * ry <= 56 * 56 or (0 <= along <= 120 and across <= 40):
                    if 0 <= px < w * 16 and 0 <= py < h * 16:
                        r, c = cell(px, py)
                        cellmap[r][c] = mark
    fx, fy = centre[0][0], centre[0][1] - 330
    assert fy > centre[1][1] + 150
    r, c = cell(fx, fy)
    cellmap[r][c] = FINISH
    start_y = r * h * 16 // MAP_HEIGHT  # RaceView.computeStart
    assert cell(fx, start_y + 64) != (r, c) and start_y + 64 + 4 * 48 + 16 < centre[0][1] - 56
    checkpoints = [(fx, fy)] + centre[1:] + centre[:1]
    for px, py in checkpoints:
        r, c = cell(px, py)
        assert cellmap[r][c] != 0, 'checkpoint outside a marked cell'
    return sw, cellmap, checkpoints

def minimap(name, tiles, w, h, sw):
    png(name, sw, MAP_HEIGHT, lambda x, y: 0xC0C0C0 if tiles[(2 * y + 1) * h // (2 * MAP_HEIGHT)]
        [(2 * x + 1) * w // (2 * sw)] == ROAD else 0x206020)

def write_tracks():
    tracks, checkpoint_lists, maps = b'', b'', b''
    for index in range(12):
        level, variant = divmod(index, 3)
        if variant == 2:
            w, h, tiles = drag_strip(START_COLUMNS[index])
        else:
            points = CIRCUITS[index]
            assert points[0][0] == START_COLUMNS[index] + 2
            w, h, tiles = circuit(points)
            sw, cellmap, checkpoints = surface(points, w, h)
            checkpoint_lists += struct.pack('>h', len(checkpoints)) + b''.join(
                struct.pack('>hh', x, y) for x, y in checkpoints)
            maps += struct.pack('>hh', sw, MAP_HEIGHT) + b''.join(
                struct.pack('>h', v) for row in cellmap for v in row)
            minimap('map%d_%d.png' % (level, variant), tiles, w, h, sw)
        cell_format = '>b' if index < 9 else '>h'
        tracks += struct.pack('>hh', w, h) + b''.join(struct.pack(cell_format, v) for row in tiles for v in row)
    for name, data in (('tracks.dat', tracks), ('checkpoints.dat', checkpoint_lists), ('maps.dat', maps)):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

# --- images and sound -------------------------------------------------------------------------

def write_images():
    png('font.png', 89, 9, font_pixel)
    # base tiles by image index (tile value - 1): 3 wall, 16 and 18 road, 30 puddle, 31 grass
    tile_colours = {3: 0x903020, 16: 0x505050, 18: 0x585858, 30: 0x3050C0, 31: 0x30A030}
    png('baseTiles.png', 512, 16, lambda x, y: tile_colours.get(x // 16, 0x707070))
    for level in range(4):
        flat('extraTiles%d.png' % level, 240, 16, 0x707070)
    flat('loader.png', 100, 8, 0xEBC505)
    flat('logoSmall.png', 64, 12, 0xE07010)
    png('brand.png', 100, 116, lambda x, y: 0x365698 if y < 58 else 0xEBC505)
    flat('bg.png', 128, 128, 0x2A4880)
    flat('logo.png', 64, 32, 0xE07010)
    cells('mods.png', 128, 32, [0xC03030, 0x3060E0, 0x404040, 0x907050])
    flat('rightArrow.png', 6, 9, 0xEBC505)
    flat('underBar.png', 128, 6, 0xEBC505)
    cells('character.png', 140, 35, [0xE0A080, 0xC08060, 0xA06040, 0x805030])
    flat('rightTurn.png', 16, 16, 0xFFD020)
    flat('hud.png', 50, 52, 0x303030)
    flat('nos.png', 6, 6, 0xFF8000)
    flat('smoke.png', 8, 8, 0x909090)
    flat('wetFilter.png', 16, 16, 0x3050C0)

def write_sound():
    samples = b'\x80' * 800
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    data = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    with open(os.path.join(OUT, 'sound0.wav'), 'wb') as f:
        f.write(b'RIFF' + struct.pack('<I', len(data)) + data)

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write_text()
    write_tracks()
    write_images()
    write_sound()
