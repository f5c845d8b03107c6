#!/usr/bin/env python3
"""Writes the engine's binary data files into src/main/resources/res (run from the project root).

Stand-in data, not the missing art: one palette.
  8716289 (133,1)  palette index: s32 big-endian palette resource ids
  8716290 (133,2)  palette: R,G,B bytes per entry (entry 0 is transparent when loaded)
"""
import os
import struct

PALETTE = [  # flat colours of the placeholder families
    (0x00, 0x00, 0x00), (0xFF, 0xFF, 0xFF), (0x80, 0x80, 0x80), (0x3C, 0x78, 0xC8),
    (0xC8, 0x40, 0x40), (0x80, 0x40, 0xA0), (0x4A, 0x6A, 0x8A), (0xC8, 0xA0, 0x40),
    (0x40, 0x60, 0x40), (0x30, 0x40, 0x60), (0xFF, 0xC0, 0x80), (0x80, 0xFF, 0x00),
]


def write(rid, data):
    with open(os.path.join('src/main/resources/res', str(rid)), 'wb') as f:
        f.write(data)


os.makedirs('src/main/resources/res', exist_ok=True)
write(8716289, struct.pack('>i', 8716290))
write(8716290, bytes(c for rgb in PALETTE for c in rgb))
