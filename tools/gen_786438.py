#!/usr/bin/env python3
# Writes src/main/resources/res/786438, the layout of the "more games" link pages (states 29/30)
# that GameState2.loadAdLinks reads: one signed count byte, then 4 big-endian ints per page.
# Page i goes with entry i of the link list in text 5. Run from the project root.
import struct

PAGES = [
    # title text, body text, icon sprite id (-1 none), ListMenu style
    (131120, 131121, -1, 3),       # entry 0: "nolink"
    (131120, 131122, 1900644, 3),  # entry 1: the catalogue stand-in on localhost
]

with open("src/main/resources/res/786438", "wb") as f:
    f.write(struct.pack(">b", len(PAGES)))
    for title, body, icon, style in PAGES:
        # GameState2 stores field j of page i in layoutData[j][i].
        f.write(struct.pack(">iiii", title, body, icon, style))
