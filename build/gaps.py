#!/usr/bin/env python3
"""Compiles the whole tree (every file of src/main/java less the A.2 pieces, with stubs/ and aapt's R)
and prints what is still missing, grouped by package.

  python3 build/gaps.py            the missing names, grouped by package, with the files that use them
  python3 build/gaps.py --try F..  compiles what the build compiles plus the named files (paths under
                                   src/main/java) and prints every error
  python3 build/gaps.py --select   also finds the files that compile together (dropping the failing ones
                                   until the rest compiles) and writes the others to build/excluded.txt

Kotlin is compiled first (kotlinc sees the Java files as sources); javac then compiles the Java files
against kotlinc's classes, or without them while Kotlin still fails (names declared in .kt files are
then left out of javac's list).
"""
import collections, os, re, shutil, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src/main/java')


def classpath(pom, scope):
    out = os.path.join(ROOT, 'target', 'gaps-' + os.path.basename(pom) + '.cp')
    if not os.path.exists(out):
        subprocess.run(['mvn', '-q', '-B', '-Dstyle.color=never', '-f', pom, 'dependency:build-classpath',
                        '-Dmdep.outputFile=' + out, '-Dmdep.includeScope=' + scope], check=True)
    return open(out).read().strip()


STUBS = os.path.join(ROOT, 'stubs')


def source_files():
    """The files of src/main/java (less the A.2 pieces) and of stubs/, by their path in the package tree."""
    files = set()
    for root in (SRC, STUBS):
        for d, _, fs in os.walk(root):
            for f in fs:
                if re.search(r'\.(java|kt)$', f) and not re.search(r'\.\d+\.(java|kt)$', f):
                    files.add(os.path.relpath(os.path.join(d, f), root))
    return files


def path_of(f):
    return os.path.join(SRC, f) if os.path.exists(os.path.join(SRC, f)) else os.path.join(STUBS, f)


def compile_all(files, work, kcp, lib):
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work + '/src')
    os.makedirs(work + '/out')
    for f in files:
        os.makedirs(os.path.dirname(os.path.join(work, 'src', f)), exist_ok=True)
        shutil.copy(path_of(f), os.path.join(work, 'src', f))
    shutil.copytree(os.path.join(ROOT, 'target/generated-sources/r'), work + '/src', dirs_exist_ok=True)
    k = subprocess.run(['java', '-Xmx' + os.environ.get('GAPS_HEAP', '3g'), '-cp', kcp, 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '-no-stdlib',
                        '-no-reflect', '-nowarn', '-jvm-target', '17', '-module-name', 'renbeza_client_release', '-cp', lib, '-d', work + '/out', work + '/src'],
                       capture_output=True, text=True, cwd=work)
    kout = k.stdout + k.stderr
    javas = [os.path.join(dp, f) for dp, _, fs in os.walk(work + '/src') for f in fs if f.endswith('.java')]
    open(work + '/args', 'w').write('\n'.join(javas))
    j = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '1000000', '-encoding', 'UTF-8', '-proc:none',
                        '-cp', work + '/out:' + lib, '-d', work + '/out', '@' + work + '/args'],
                       capture_output=True, text=True, cwd=work)
    return k.returncode == 0, kout, j.stdout + j.stderr


def bad_files(kotlin_ok, kout, jout):
    if not kotlin_ok:
        return set(re.findall(r'^\S*?src/([^:\s]+\.kt):\d+:\d+: error', kout, re.M))
    return set(re.findall(r'^\S*?src/([^:\s]+\.java):\d+: error', jout, re.M))


def kotlin_names(files):
    names = set()
    for f in files:
        if f.endswith('.kt'):
            text = open(path_of(f), errors='replace').read()
            names |= set(re.findall(r'\b(?:class|interface|object)\s+([A-Za-z_]\w*)', text))
    return names


def report(kout, jout, kotlin_ok, files):
    missing = collections.defaultdict(set)   # (package, name) -> files
    other = collections.Counter()
    imports = {}

    def package_of(f, name):
        if f not in imports:
            text = open(path_of(f), errors='replace').read() if os.path.exists(path_of(f)) else ''
            imports[f] = (dict((m.group(2), m.group(1)) for m in
                               re.finditer(r'^import\s+([\w.]+)\.(\w+)\s*;?\s*$', text, re.M)),
                          (re.search(r'^package\s+([\w.]+)', text, re.M) or [None, '(default)'])[1])
        table, own = imports[f]
        return table.get(name, own)

    kotlin_errors = re.findall(r'^\S*?src/[^:\s]+\.kt:\d+:\d+: error', kout, re.M)
    print(f'Kotlin: {len(kotlin_errors)} errors')
    for m in re.finditer(r'^\S*?src/([^:\s]+\.kt):\d+:\d+: error: (.*)$', kout, re.M):
        f, msg = m.groups()
        u = re.match(r"unresolved reference '?([\w.]+)'?", msg, re.I)
        if u:
            name = u.group(1)
            pkg = package_of(f, name) if name[:1].isupper() else '(members and functions)'
            missing[(pkg, name)].add(f)
        else:
            other[f] += 1
    dropped = kotlin_names(files) if not kotlin_ok else set()
    for m in re.finditer(r'^\S*?src/([^:\s]+\.java):\d+: error: (.*)\n(?:.*\n)*?(?:  symbol:\s+(\w+) ([\w.<>]+))?',
                         jout, re.M):
        f, msg, kind, name = m.groups()
        p = re.match(r'package ([\w.]+) does not exist', msg)
        if p:
            if p.group(1).split('.')[0] not in dropped:
                missing[(p.group(1), '(package)')].add(f)
        elif msg.startswith('cannot find symbol') and name:
            name = name.split('(')[0]
            if name in dropped:
                continue
            pkg = package_of(f, name) if kind == 'class' else '(members and functions)'
            missing[(pkg, name)].add(f)
        else:
            other[f] += 1
    by_pkg = collections.defaultdict(list)
    for (pkg, name), fs in missing.items():
        by_pkg[pkg].append((name, fs))
    for pkg in sorted(by_pkg):
        rows = sorted(by_pkg[pkg], key=lambda r: (-len(r[1]), r[0]))
        print(f'{pkg}  ({len(rows)} names)')
        for name, fs in rows:
            shown = ' '.join(sorted(fs)[:4]) + (' ...' if len(fs) > 4 else '')
            print(f'    {len(fs):4}  {name:40} {shown}')
    print(f'other errors: {sum(other.values())} in {len(other)} files'
          + ('' if kotlin_ok else ' (Kotlin did not compile: javac ran without the Kotlin classes)'))
    return len(missing)


def main():
    if not os.path.isdir(os.path.join(ROOT, 'target/generated-sources/r')):
        subprocess.run(['mvn', '-q', '-B', '-Dstyle.color=never', '-f', os.path.join(ROOT, 'pom.xml'),
                        'generate-sources'], check=True)
    lib = classpath(os.path.join(ROOT, 'pom.xml'), 'compile')
    kcp = classpath(os.path.join(ROOT, 'build/kotlinc-pom.xml'), 'runtime')
    files = source_files()
    work = tempfile.mkdtemp(prefix='gaps-')
    if '--try' in sys.argv:
        excluded = set(open(os.path.join(ROOT, 'build/excluded.txt')).read().split())
        named = set(os.path.relpath(os.path.abspath(f), STUBS if os.path.abspath(f).startswith(STUBS) else SRC) if os.path.exists(f) else f
                    for f in sys.argv[sys.argv.index('--try') + 1:])
        chosen = (files - excluded) | named
        while True:
            kotlin_ok, kout, jout = compile_all(chosen, work, kcp, lib)
            dropped = bad_files(kotlin_ok, kout, jout) & (chosen - named)
            if not dropped:
                break
            chosen -= dropped
            print('left out, as they fail:', ' '.join(sorted(dropped)), flush=True)
        errors = re.findall(r'^\S*?src/(\S+\.kt:\d+:\d+: error: .*)$', kout, re.M)
        if kotlin_ok:
            errors += [a + ': ' + b for a, b in
                       re.findall(r'^\S*?src/(\S+\.java:\d+): error: (.*\n(?:(?!\S*?src/\S+\.java:\d+: ).*\n)*)', jout, re.M)]
        print(''.join(e.rstrip() + '\n' for e in errors) or 'no errors')
        print(('Kotlin' if not kotlin_ok else 'javac') + f': {len(errors)} errors')
        shutil.rmtree(work, ignore_errors=True)
        return len(errors)
    kotlin_ok, kout, jout = compile_all(files, work, kcp, lib)
    n = report(kout, jout, kotlin_ok, files)
    if '--select' in sys.argv:
        good = set(files)
        while True:
            bad = bad_files(kotlin_ok, kout, jout) & good
            if not bad:
                if kotlin_ok and not re.search(r': error', jout):
                    break
                sys.exit('errors outside src/main/java:\n' + (kout + jout)[-4000:])
            good -= bad
            kotlin_ok, kout, jout = compile_all(good, work, kcp, lib)
        with open(os.path.join(ROOT, 'build/excluded.txt'), 'w') as out:
            out.write(''.join(f + '\n' for f in sorted(files - good)))
        print(f'{len(good)} of {len(files)} files of src/main/java compile together; the rest is in build/excluded.txt')
    shutil.rmtree(work, ignore_errors=True)
    return n


if __name__ == '__main__':
    main()
