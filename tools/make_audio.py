#!/usr/bin/env python3
# Writes the blank audio placeholders: a quarter second of silence (8 kHz, 8-bit mono WAV) for
# each music and jingle id GameState2/GameScreen play (src/main/resources/res/<id>). The real
# audio art is missing; these stand-ins play nothing. Run from the project root.
import wave

IDS = [458752, 458753, 524288, 589824, 655360, 720896, 786432, 786433, 786434, 786435]

for i in IDS:
    with wave.open("src/main/resources/res/%d" % i, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(8000)
        w.writeframes(b"\x80" * 2000)
