#!/usr/bin/env python3
"""Build step run by Maven before compiling (see pom.xml and README.md).

1. Stages src/main/java without the files named in build/out-of-build.txt into target/staged/java.
2. Unpacks each AAR that Maven copied to target/aars: classes.jar (and libs/*.jar) into
   target/classes, res/ into target/aar/<name>/res.
3. Runs Debian's aapt once per program: R.java for the manifest's package, the extra packages the code
   imports R from and every AAR package, and a resource apk for Robolectric
   (target/staged/test-config*/com/android/tools/test_config.properties).
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
STAGED = os.path.join(TARGET, 'staged')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Support-library AARs belong to the second program; AndroidX and the rest to the main one.
SECOND_AAR = re.compile(r'^(appcompat-v7|recyclerview-v7|support-|animated-vector-drawable|asynclayoutinflater|'
                        r'coordinatorlayout-28|cursoradapter-28|customview-28|documentfile-28|drawerlayout-28|'
                        r'interpolator-28|loader-28|localbroadcastmanager-28|print-28|slidingpanelayout-28|'
                        r'swiperefreshlayout-28|versionedparcelable-28|viewpager-28|constraint-layout-1|design-28|transition-28|cardview-v7-28|'
                        r'runtime-1\.1|livedata-1\.1|livedata-core-1\.1|viewmodel-1\.1)')
PROGRAMS = {
    # name: (manifest, res dir, extra R packages)
    'main': ('src/main/AndroidManifest.xml', 'src/main/res', 'build/r-packages-main.txt'),
    'second': ('src/second/AndroidManifest.xml', 'src/second/res', 'build/r-packages-second.txt'),
}


def stage_sources():
    out = set()
    listed = os.path.join(ROOT, 'build', 'out-of-build.txt')
    if os.path.exists(listed):
        for line in open(listed):
            line = line.split('#')[0].strip()
            if line:
                out.add(line)
    src = os.path.join(ROOT, 'src', 'main', 'java')
    dst = os.path.join(STAGED, 'java')
    shutil.rmtree(dst, ignore_errors=True)
    for d, _, files in os.walk(src):
        for f in files:
            p = os.path.join(d, f)
            rel = os.path.relpath(p, ROOT)
            if rel in out:
                continue
            q = os.path.join(dst, os.path.relpath(p, src))
            os.makedirs(os.path.dirname(q), exist_ok=True)
            os.link(p, q)


def unpack_aars():
    aars = os.path.join(TARGET, 'aars')
    classes = os.path.join(TARGET, 'classes')
    res_dirs = {'main': [], 'second': []}
    packages = {'main': [], 'second': []}
    for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        base = name[:-4]
        out = os.path.join(TARGET, 'aar', base)
        stamp = os.path.join(out, '.unpacked-2')
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(aars, name)) as z:
                z.extractall(out)
            for jar in ['classes.jar'] + ['libs/' + j for j in os.listdir(os.path.join(out, 'libs'))
                                          if j.endswith('.jar')] if os.path.isdir(os.path.join(out, 'libs')) else ['classes.jar']:
                if os.path.exists(os.path.join(out, jar)):
                    with zipfile.ZipFile(os.path.join(out, jar)) as z:
                        for e in z.namelist():
                            # Kotlin finds top-level functions (viewModelScope, ...) through the
                            # jars' META-INF/*.kotlin_module files.
                            if (e.endswith('.class') and not e.startswith('META-INF/')) or e.endswith('.kotlin_module'):
                                z.extract(e, classes)
            strip_newer_attributes(os.path.join(out, 'res'))
            open(stamp, 'w').close()
        program = 'second' if SECOND_AAR.match(base) else 'main'
        if base.startswith('monitor-'):
            continue
        manifest = open(os.path.join(out, 'AndroidManifest.xml')).read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        packages[program].append(package)
        if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
            res_dirs[program].append(os.path.join(out, 'res'))
    return res_dirs, packages


def strip_newer_attributes(res):
    """Debian's aapt is aapt1 and its framework-res is API 29: drop the attributes that newer platforms
    added, write aapt2's <id name=".."/> in aapt1's form and drop attributes a styleable names twice."""
    if not os.path.isdir(res):
        return
    newer = re.compile(r'\s*<attr name="android:lStar"\s*/>|\s+android:lStar="[^"]*"|'
                       r'\s*<item name="android:lStar">[^<]*</item>')
    for d, _, files in os.walk(res):
        for f in files:
            if f.endswith('.xml'):
                p = os.path.join(d, f)
                text = open(p, encoding='utf-8').read()
                new = newer.sub('', text)
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
                if os.path.basename(d).startswith('layout'):
                    new = new.replace('"@id/', '"@+id/')
                new = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe_attrs, new, flags=re.S)
                if new != text:
                    open(p, 'w', encoding='utf-8').write(new)


def dedupe_attrs(match):
    seen = set()
    out = []
    for line in match.group(0).split('\n'):
        m = re.match(r'\s*<attr name="(android:[^"]+)"\s*/>\s*$', line)
        if m and m.group(1) in seen:
            continue
        if m:
            seen.add(m.group(1))
        out.append(line)
    return '\n'.join(out)


def run_aapt(program, res_dirs, aar_packages):
    manifest, res, extra_file = PROGRAMS[program]
    manifest = os.path.join(ROOT, manifest)
    if not os.path.exists(manifest):
        return
    extra = [l.strip() for l in open(os.path.join(ROOT, extra_file)) if l.strip() and not l.startswith('#')] \
        if os.path.exists(os.path.join(ROOT, extra_file)) else []
    gen = os.path.join(STAGED, 'r')
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(STAGED, program + '-resources.apk')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-m', '-J', gen,
           '-M', manifest, '-I', FRAMEWORK, '-F', apk]
    own = os.path.join(ROOT, res)
    if os.path.isdir(own):
        cmd += ['-S', own]
    assets = os.path.join(os.path.dirname(manifest), 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    for r in res_dirs[program]:
        cmd += ['-S', r]
    packages = sorted(set(extra + aar_packages[program]))
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('aapt failed for the %s program' % program)
    keep_stripped_indexes(gen)
    config = os.path.join(STAGED, 'test-config' if program == 'main' else 'test-config-' + program,
                          'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\n' % (manifest, apk))


def keep_stripped_indexes(gen):
    """The styleable index of android:lStar (stripped above) is still read by androidx.core: give it the
    index of the library's own lStar attribute, which the same styleable holds."""
    for d, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(d, f)
            text = open(path).read()
            m = re.search(r'public static final int ColorStateListItem_lStar = (\d+);', text)
            if m and 'ColorStateListItem_android_lStar' not in text:
                text = text.replace(m.group(0), m.group(0) +
                                    '\n        public static final int ColorStateListItem_android_lStar = %s;' % m.group(1))
                open(path, 'w').write(text)


def main():
    stage_sources()
    res_dirs, packages = unpack_aars()
    shutil.rmtree(os.path.join(STAGED, 'r'), ignore_errors=True)
    for program in PROGRAMS:
        run_aapt(program, res_dirs, packages)


if __name__ == '__main__':
    main()
