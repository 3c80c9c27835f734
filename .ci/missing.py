#!/usr/bin/env python3
"""Developer aid: groups the 'cannot find symbol' (and constructor/override) errors of a compile-all.sh run by the
type they are missing from. Usage: .ci/missing.py OUTDIR/errors.txt [package-prefix ...]"""
import collections, os, re, sys
here = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
index = {}
for root in ('stubs', 'src/main/java'):
    for dp, _, fs in os.walk(os.path.join(here, root)):
        for f in fs:
            if f.endswith('.java') and not re.search(r'\.\d+\.java$', f):
                pkg = os.path.relpath(dp, os.path.join(here, root)).replace(os.sep, '.')
                index.setdefault(f[:-5], pkg + '.' + f[:-5])
paths = {}
for root in ('stubs', 'src/main/java'):
    for dp, _, fs in os.walk(os.path.join(here, root)):
        for f in fs:
            if f.endswith('.java') and not re.search(r'\.\d+\.java$', f):
                paths.setdefault(f[:-5], os.path.join(dp, f))


def supertype(name, seen=()):
    """An own class's members that javac misses are inherited: name the first supertype outside src/main/java."""
    path = paths.get(name)
    if not path or '/stubs/' in path or name in seen:
        return None
    src = open(path, encoding='utf-8', errors='replace').read()
    m = re.search(r'\b(?:class|interface)\s+' + name + r'\b[^{]*?\bextends\s+([\w.]+)', src)
    if not m:
        return None
    sup = m.group(1).split('.')[0]
    imp = re.search(r'^import\s+([\w.]+\.' + sup + r')\s*;', src, re.M)
    if imp and not imp.group(1).startswith('com.ralnevan'):
        return imp.group(1) + m.group(1)[len(sup):]
    return supertype(sup, seen + (name,)) or (index.get(sup) if sup in index and '/stubs/' in paths.get(sup, '') else None)


text = open(sys.argv[1], encoding='utf-8', errors='replace').read()
prefixes = sys.argv[2:]
groups = collections.defaultdict(lambda: collections.defaultdict(list))
for m in re.finditer(r'^(\S+\.java):(\d+): error: (.*)\n(.*)\n.*\n((?:  \w+:.*\n)*)', text, re.M):
    path, line, msg, code, extra = m.groups()
    sym = re.search(r'symbol:\s+(.*)', extra)
    loc = re.search(r'location:\s+(?:(?:class|interface|enum|@interface|record) (\S+)|variable \S+ of type (\S+)|package (\S+))', extra)
    if msg.startswith('cannot find symbol') and sym and loc:
        owner = loc.group(1) or loc.group(2) or loc.group(3)
        owner = re.sub(r'<.*', '', owner)
        key = index.get(owner.split('.')[0], owner) + owner[len(owner.split('.')[0]):] if loc.group(3) is None else owner
        what = sym.group(1)
        sup = supertype(owner.split('.')[0]) if key.startswith('com.ralnevan') and loc.group(3) is None else None
        if sup and not what.startswith('class '):
            what += '   [missing in own %s, which extends it]' % owner
            key = sup
    else:
        mm = re.match(r'(constructor \S+ in class (\S+)|method \S+ in (?:class|interface) (\S+))', msg)
        if not mm:
            key, what = '(other)', msg
        else:
            owner = re.sub(r'<.*', '', mm.group(2) or mm.group(3))
            key, what = index.get(owner, owner), msg + ' ' + ' '.join(extra.split())[:200]
    if prefixes and not any(key.startswith(p) for p in prefixes):
        continue
    groups[key][what].append('%s:%s: %s' % (os.path.relpath(path, here), line, code.strip()[:160]))
for key in sorted(groups):
    print('== %s' % key)
    for what, uses in sorted(groups[key].items(), key=lambda kv: -len(kv[1])):
        print('  %-60s x%d  e.g. %s' % (what, len(uses), uses[0]))
