"""Writes src/main/res/values/public.xml: pins each resource that the build defines (per
target/R.txt of the last build) and that a given flat R$x class names to the number given
there. Run it after adding resources, then build again."""
import glob, re

pins = {}
for path in sorted(glob.glob('src/main/java/**/R$*.java', recursive=True)):
    rtype = path.rsplit('R$', 1)[1][:-5]
    # Debian's aapt needs attr as the first type (0x7f01...), so the given 0x7f04... attr ids
    # cannot be pinned.
    if rtype in ('styleable', 'attr'):
        continue
    for name, value in re.findall(r'int (\w+)\s*=\s*(-?\d+|0x[0-9a-fA-F]+);', open(path).read()):
        pins.setdefault((rtype, name), int(value, 0) & 0xffffffff)

defined = set()
for line in open('target/R.txt'):
    kind, rtype, name = line.split()[:3]
    if kind == 'int':
        defined.add((rtype, name))

taken = {}
lines = []
for (rtype, name), value in sorted(pins.items(), key=lambda p: p[1]):
    if (rtype, name) not in defined or value in taken:
        continue
    taken[value] = name
    if rtype == 'id':
        lines.append('    <item type="id" name="%s" />' % name)
    lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (rtype, name, value))

with open('src/main/res/values/public.xml', 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build/public_xml.py. -->\n<resources>\n')
    out.write('\n'.join(lines) + '\n</resources>\n')
print(len(lines), 'lines')
