#!/usr/bin/env python3
"""Compute a Gradle-like (highest version wins) flat dependency closure for Android
AAR/JAR roots using POMs from the local Maven repo (fetched with `mvn dependency:get`
when missing), and print <dependency> XML with the correct <type> and a wildcard
exclusion, so plain Maven needs no transitive resolution for these artifacts
(Gradle-written POMs omit <type>aar</type> and use strict ranges like [2.6.1]).
usage: aar-closure.py g:a:v [g:a:v ...]  [--pin g:a:v ...]"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
M2 = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'
def pom_path(g, a, v): return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
def load(g, a, v):
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        subprocess.run(['mvn', '-q', '-B', '--no-transfer-progress', 'dependency:get', f'-Dartifact={g}:{a}:{v}:pom', '-Dtransitive=false'], check=True, stdout=sys.stderr)
    t = ET.parse(p).getroot()
    for el in t.iter():  # strip namespace
        if el.tag.startswith(NS): el.tag = el.tag[len(NS):]
    return t
def txt(e, tag, d=None):
    x = e.find(tag); return x.text.strip() if x is not None and x.text else d
def vkey(v):
    return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r'[.-]', v)]
def clean(v):
    m = re.fullmatch(r'\[([^,\]]+)(,\1)?\]', v) or re.fullmatch(r'\[([^,]+),[^\]]*\)', v)
    return m.group(1) if m else v
def info(g, a, v):
    t = load(g, a, v)
    props = {'project.version': v, 'project.groupId': g}
    pr = t.find('properties')
    if pr is not None:
        for c in pr: props[c.tag] = (c.text or '').strip()
    par = t.find('parent')
    pack = txt(t, 'packaging', 'jar')
    deps = []
    ds = t.find('dependencies')
    for d in (ds if ds is not None else []):
        scope = txt(d, 'scope', 'compile')
        if scope not in ('compile', 'runtime') or txt(d, 'optional') == 'true': continue
        dv = txt(d, 'version')
        if dv is None: continue
        dv = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), dv)
        deps.append((txt(d, 'groupId').replace('${project.groupId}', g), txt(d, 'artifactId'), clean(dv), scope))
    return pack, deps
roots, pins = [], {}
args = sys.argv[1:]; mode = roots
for x in args:
    if x == '--pin': mode = 'pin'; continue
    g, a, v = x.split(':')
    if mode == 'pin': pins[(g, a)] = v
    else: roots.append((g, a, v))
sel = {(g, a): v for g, a, v in roots}; sel.update(pins)
while True:
    changed, seen, scope_of, pack_of, stack = False, set(), {}, {}, [(g, a, 'compile') for g, a, _ in roots]
    while stack:
        g, a, sc = stack.pop()
        if (g, a) in seen and not (sc == 'compile' and scope_of[(g, a)] == 'runtime'): continue
        seen.add((g, a)); scope_of[(g, a)] = 'compile' if sc == 'compile' or scope_of.get((g, a)) == 'compile' else 'runtime'
        pack, deps = info(g, a, sel[(g, a)]); pack_of[(g, a)] = pack
        for dg, da, dv, dsc in deps:
            k = (dg, da)
            if k not in pins and (k not in sel or vkey(dv) > vkey(sel[k])):
                sel[k] = dv; changed = True
            # a Kotlin-multiplatform root (x) points at its platform artifact (x-jvm / x-android)
            # with runtime scope, but that artifact holds the classes: give it the root's scope
            kmp = dg == g and da in (a + '-jvm', a + '-android')
            stack.append((dg, da, 'compile' if (sc == 'compile' and (dsc == 'compile' or kmp)) else 'runtime'))
    if not changed: break
for (g, a) in sorted(seen):
    v = sel[(g, a)]; pack = pack_of[(g, a)]
    # AARs: provided (not transitive; unpack-aars.sh turns them into classes), JARs: normal & transitive
    typ = '<type>aar</type>' if pack == 'aar' else ''
    sc = '<scope>provided</scope>' if pack == 'aar' else ('' if scope_of[(g, a)] == 'compile' else '<scope>runtime</scope>')
    print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{sc}'
          f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
