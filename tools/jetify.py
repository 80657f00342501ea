#!/usr/bin/env python3
"""Points the pre-AndroidX class references of a library's .class files at their AndroidX names.

usage: jetify.py <dir of .class files>
Rewrites the class-file constant pools in place (what Android's Jetifier does for an AAR); only the
support classes that the served pre-AndroidX libraries here use are mapped.
"""
import os, struct, sys

MAP = [(b"android/support/v4/view/", b"androidx/core/view/"),
       (b"android/support/v4/widget/ScrollerCompat", b"androidx/core/widget/ScrollerCompat"),
       (b"android/support/v7/widget/RecyclerView", b"androidx/recyclerview/widget/RecyclerView")]
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def rewrite(data):
    out, pos = bytearray(data[:10]), 10
    count = struct.unpack(">H", data[8:10])[0]
    i = 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + n]
            for old, new in MAP:
                text = text.replace(old, new)
            out += bytes([1]) + struct.pack(">H", len(text)) + text
            pos += 3 + n
        else:
            out += data[pos:pos + 1 + SIZES[tag]]
            pos += 1 + SIZES[tag]
        i += 2 if tag in (5, 6) else 1
    return bytes(out + data[pos:])


for root, _, files in os.walk(sys.argv[1]):
    for name in files:
        if name.endswith(".class"):
            path = os.path.join(root, name)
            with open(path, "rb") as f:
                data = f.read()
            new = rewrite(data)
            if new != data:
                with open(path, "wb") as f:
                    f.write(new)
