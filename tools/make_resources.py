#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: placeholder art and music, the text
table, the frame table, the animation tables and the five maps. Run from the project root.

The art is blank placeholders (plain colour, sized for the screen layout) and the music is
silent; the text entries only say what each is.
"""
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(name, width, height, colour, lower=None):
    """A plain image; lower, when given, fills the bottom half (used by the tile sheets)."""
    rows = b""
    for y in range(height):
        c = lower if lower and y >= height // 2 else colour
        rows += b"\0" + bytes(c) * width

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# name: (width, height, colour), sized to what the layout takes from each image
IMAGES = {
    "logo.png": (120, 60, (238, 25, 33)), "back.png": (240, 320, (40, 40, 90)),
    "Door.png": (240, 160, (90, 60, 30)), "bullet.png": (8, 8, (255, 255, 0)),
    "AnnounceCard.png": (120, 130, (120, 90, 50)), "words3.png": (80, 85, (255, 200, 0)),
    "words4.png": (80, 85, (150, 150, 150)), "menuwenziBJ.png": (57, 112, (200, 200, 200)),
    "WordsBack.png": (70, 20, (80, 50, 20)), "Leftah.png": (16, 16, (200, 200, 0)),
    "Rightah.png": (16, 16, (200, 200, 0)), "queding.png": (36, 18, (0, 160, 0)),
    "fanhui.png": (36, 18, (160, 0, 0)), "shangxiafan.png": (18, 30, (0, 120, 200)),
    "DoorUp.png": (240, 43, (110, 70, 35)), "DoorDown.png": (240, 71, (110, 70, 35)),
    "tiaoguo.png": (36, 18, (0, 160, 160)), "InsideBoundary.png": (224, 60, (90, 60, 30)),
    "words1.png": (210, 20, (255, 220, 0)), "words2.png": (210, 20, (170, 170, 170)),
    "headdaoshou.png": (20, 20, (200, 80, 80)), "headpaobing.png": (20, 20, (80, 200, 80)),
    "headboss1.png": (20, 20, (80, 80, 200)), "headboss2.png": (20, 20, (200, 80, 200)),
    "bomb.png": (16, 12, (60, 60, 60)), "boss1.png": (32, 45, (180, 40, 40)),
    "boss2.png": (36, 40, (120, 40, 160)), "diren.png": (30, 50, (40, 140, 40)),
    "yingzi.png": (30, 6, (20, 20, 20)), "character.png": (40, 40, (230, 180, 40)),
    "baozha.png": (40, 40, (255, 120, 0)), "daoju.png": (40, 40, (130, 130, 130)),
    "youtong.png": (16, 20, (150, 90, 40)), "zhujiuyingz.png": (20, 6, (20, 20, 20)),
    "daoju1.png": (16, 16, (0, 200, 200)), "attribute.png": (72, 27, (60, 40, 20)),
    "heroxong.png": (40, 40, (230, 180, 40)), "heroxong1.png": (40, 40, (230, 180, 40)),
    "director.png": (40, 40, (40, 140, 40)), "director1.png": (40, 40, (40, 140, 40)),
    "num0.png": (60, 9, (255, 255, 255)), "roleover.png": (200, 120, (120, 0, 0)),
    "stick.png": (20, 14, (200, 160, 0)), "p2.png": (24, 24, (200, 60, 60)),
    "yao.png": (24, 24, (60, 200, 60)), "ren.png": (60, 80, (230, 180, 40)),
    "fish.png": (60, 80, (40, 140, 40)), "life.png": (16, 16, (255, 0, 0)),
}
# tile sheets: 8 tiles of 24 px a row (9 for level 5), two rows: walls above, floor below
SHEETS = {"map1.png": 8, "map3.png": 8, "map5.png": 9}
MUSIC = ["Title.mid", "BackG.mid", "Vict.mid", "game_over.mid"]

WORDS = {0: "Stage text placeholder: the story of the game goes here,"
            + " wrapped to the screen width.\\nIt runs over several lines,"
            + " so that up and down scroll it.\\nThird paragraph of the placeholder,"
            + " one more line.\\nFourth paragraph.\\nFifth paragraph.\\nLast line.",
         1: "Music", 2: "(music setting)", 3: "On", 4: "Off", 15: "Stage text title",
         44: "Save screen line 1", 45: "Save screen line 2", 46: "Save screen line 3",
         47: "Saved: level ", 48: " reached"}
for i in range(8):
    WORDS[5 + i] = "Help line %d" % (i + 1)
for i in range(23):
    WORDS[16 + i] = "Conversation line %d" % (i + 1)

# The frame table (/com.bin): one row per frame, each cut [image slot, x, y, width, height],
# the slot being the index in GameScreen.spriteImages.
HERO_SHADOW = [8, 0, 0, 20, 6]
FRAMES = {
    "hero": [HERO_SHADOW, [4, 0, 0, 16, 40]], "hero_attack": [HERO_SHADOW, [4, 0, 0, 32, 40]],
    "hero_down": [[4, 0, 0, 40, 12]], "hero_shield": [HERO_SHADOW, [4, 0, 0, 20, 40]],
    "grenade": [[7, 0, 0, 6, 6]], "blast": [[5, 0, 0, 40, 40]], "shell": [[7, 0, 0, 10, 6]],
    "boss1": [[0, 0, 0, 22, 45]], "boss1_down": [[0, 0, 0, 32, 12]],
    "boss2": [[3, 0, 0, 30, 6], [1, 0, 0, 28, 36]], "boss3": [[3, 0, 0, 30, 6], [1, 0, 0, 34, 40]],
    "boss_down": [[1, 0, 0, 36, 12]],
    "soldier": [[2, 0, 0, 20, 35]], "gunner": [[2, 0, 0, 20, 38]], "sentry": [[2, 0, 0, 20, 50]],
    "soldier_down": [[2, 0, 0, 30, 10]],
    "pillar": [[6, 0, 0, 16, 40]], "crate": [[6, 0, 0, 14, 15]], "plank": [[6, 0, 0, 14, 7]],
    "turret": [[6, 0, 0, 40, 40]], "turret_down": [[6, 0, 0, 40, 10]],
    "box": [[7, 0, 0, 16, 20]], "pickup": [[9, 0, 0, 16, 16]],
}
ROW = {name: i for i, name in enumerate(FRAMES)}


def anim(*states):
    """Each state given as (frame name, frame count), or as a list of such runs."""
    data = bytes([len(states)])
    for runs in states:
        frames = [ROW[name] for name, count in (runs if isinstance(runs, list) else [runs]) for _ in range(count)]
        data += bytes([len(frames)] + frames)
    return data


ANIMATIONS = {
    # hero, states 0 to 17; the skill (7) moves after frame 16, the throw (10) arms on frame 3
    "hero.bin": anim(("hero", 4), ("hero", 4), ("hero", 4), ("hero", 1), ("hero_attack", 4),
                     ("hero_attack", 4), ("hero_attack", 5), ("hero_attack", 22), ("hero", 2),
                     ("hero", 4), ("hero_attack", 6), ("hero_down", 6), ("hero_shield", 4),
                     ("hero_attack", 4), ("hero_shield", 4), ("hero_shield", 4),
                     ("hero_shield", 4), ("hero", 4)),
    # flies for 12 frames, hits from 13 on
    "zhadan.bin": anim([("grenade", 13), ("blast", 5)]),
    "paobingzidan.bin": anim(("shell", 2), ("blast", 4)),
    # its hit-react (7) outlasts the hero's swing, so that a swing lands once and counts once
    "boss1.bin": anim(("boss1", 4), ("boss1", 4), ("boss1", 4), ("boss1", 4), ("boss1_down", 4),
                      ("boss1", 4), ("boss1_down", 4), ("boss1", 8)),
    # the swipe hits on frames 1 to 12, the charge on 5 to 9
    "boss2.bin": anim(("boss2", 4), ("boss2", 4), ("boss2", 14), ("boss2", 11), ("boss2", 4),
                      ("boss_down", 4)),
    "boss3.bin": anim(("boss3", 4), ("boss3", 4), ("boss3", 6), ("boss3", 4), ("boss_down", 4)),
    "dashou.bin": anim(("soldier", 4), ("soldier", 4), ("soldier", 6), ("soldier", 4),
                       ("soldier", 4), ("soldier_down", 4), ("soldier_down", 4)),
    "paobing.bin": anim(("gunner", 4), ("gunner", 4), ("gunner", 4), ("gunner", 4),
                        ("soldier_down", 4)),
    "dashounagun.bin": anim(("sentry", 4), ("sentry", 4), ("sentry", 5), ("sentry", 4),
                            ("sentry", 2), ("sentry", 2), ("soldier_down", 4)),
    # kind 11 uses state 0, kind 15 state 3 and kind 14 state 5
    "daozhu.bin": anim(("pillar", 1), ("pillar", 1), ("pillar", 1), ("plank", 1), ("pillar", 1),
                       ("crate", 1)),
    "diaobao.bin": anim(("turret", 4), ("turret", 4), ("turret", 4), ("turret", 4), ("turret", 4),
                        ("turret", 4), ("turret_down", 4)),
    # closed, opening, then the pick-ups: life, full life, grenade, power, stick
    "yongtong.bin": anim(("box", 1), ("box", 4), ("pickup", 1), ("pickup", 1), ("pickup", 1),
                         ("pickup", 1), ("pickup", 1)),
}

# Maps: 8 rows of 24 px, so the map (from offsetY 50) and the status bar fit 320 px; the floor
# band is rows 5 to 7. Segments are 14 columns wide; spawns are [kind, row, column].
LEVELS = {
    1: [[(5, 6, 9), (13, 6, 5), (11, 5, 11)], [(5, 6, 22), (2, 7, 24), (14, 6, 19)],
        [(2, 5, 38), (5, 7, 36), (13, 7, 33)]],
    2: [[(6, 6, 10), (15, 5, 6), (13, 7, 8)], [(9, 6, 23), (5, 5, 25)], [(2, 6, 37), (6, 7, 39)]],
    3: [[(9, 6, 9), (12, 6, 12), (13, 5, 6)], [(5, 6, 22), (6, 7, 25), (14, 5, 20)], [(3, 6, 38)]],
    4: [[(2, 6, 9), (9, 7, 11), (13, 6, 6)], [(12, 6, 24), (5, 5, 22), (11, 7, 19)], [(4, 6, 38)]],
    5: [[(5, 6, 9), (6, 7, 11), (13, 6, 6)], [(9, 6, 22), (2, 7, 24), (12, 5, 26), (15, 6, 18)],
        [(3, 5, 37), (4, 7, 39)]],
}


def level_map(level, segments):
    columns, rows, width = 14 * len(segments), 8, 9 if level == 5 else 8
    data = bytes([columns, rows, 0, 1])
    for row in range(rows):
        data += bytes((width + 1 + (col % width) if row >= 5 else 1 + (col % width)) for col in range(columns))
    data += bytes([0, 0, 1, len(segments)])
    for i in range(len(segments)):
        data += bytes([i, 14 * i, 14 * (i + 1)])
    data += bytes([0, 0, 0])
    for spawns in segments:
        data += bytes([len(spawns)]) + b"".join(bytes(s) for s in spawns)
    return data


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (width, height, colour) in IMAGES.items():
        png(name, width, height, colour)
    for name, tiles in SHEETS.items():
        png(name, tiles * 24, 48, (70, 90, 120), (110, 90, 60))
    for name in MUSIC:  # a type-0 MIDI file whose one track only ends
        write(name, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\0\xff\x2f\0")
    words = b""
    for i in range(max(WORDS) + 1):
        text = WORDS.get(i, "Unused entry %d" % i).encode("utf-8")
        words += b"\x01" + struct.pack(">H", len(text)) + text
    write("words.bin", words + b"\x63")
    com = bytes([len(FRAMES)])
    for cuts in FRAMES.values():
        com += bytes([len(cuts)]) + b"".join(bytes(c) for c in cuts)
    write("com.bin", com)
    for name, data in ANIMATIONS.items():
        write(name, data)
    for level, segments in LEVELS.items():
        write("map%d.bin" % level, level_map(level, segments))


if __name__ == "__main__":
    main()
