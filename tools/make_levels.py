#!/usr/bin/env python3
"""Writes the 40 level maps to src/main/resources/res/<id> in the format TileMap.loadLevel reads:
byte columns, byte rows, then columns*rows tile bytes row by row. Every level is the same
5 x 14 board: tile 1 on the two edge columns, 0 on the three play columns. The tile values are
copied by the game but not drawn (the map is one background sprite). Run from the project root."""
import os

IDS = list(range(65537, 65572)) + list(range(131072, 131077))  # TileMap.levelResources
COLUMNS, ROWS = 5, 14

def level_bytes():
    data = bytearray([COLUMNS, ROWS])
    for _ in range(ROWS):
        data += bytes([1] + [0] * (COLUMNS - 2) + [1])
    return bytes(data)

out = os.path.join("src", "main", "resources", "res")
os.makedirs(out, exist_ok=True)
for rid in IDS:
    with open(os.path.join(out, str(rid)), "wb") as f:
        f.write(level_bytes())
print(len(IDS), "levels written to", out)
