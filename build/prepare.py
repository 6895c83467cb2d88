#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): the parts Maven can't do for an Android app.

1. Copies src/main/java to target/src-main, less the files build/excluded-sources.txt lists.
2. Unpacks each AAR that Maven copied to target/aar-files: its classes.jar and libs/*.jar go
   into target/classes, its res/ into a normalised copy for aapt.
3. Runs Debian's aapt over src/main/res and the libraries' res: R classes for the app, axon,
   BuildConfig.APPLICATION_ID and each library package, and the resource APK Robolectric reads.
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import fnmatch, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, 'target')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
APP_PACKAGE = 'com.lorvirix.axon.flask'
TEST_AARS = ('monitor-',)
# material-dialogs' old support libraries: their classes serve it, their res clash with androidx.
SUPPORT_27 = re.compile(r'^(animated-vector-drawable|appcompat-v7|recyclerview-v7|support-[a-z-]+)-27\.')
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'


def copy_sources():
    patterns = []
    listing = os.path.join(ROOT, 'build', 'excluded-sources.txt')
    if os.path.exists(listing):
        for line in open(listing):
            line = line.split('#', 1)[0].strip()
            if line:
                patterns.append(line)
    # A developer's check of one part: EXCLUDE=pattern,!kept-pattern mvn ...
    patterns += [p for p in os.environ.get('EXCLUDE', '').split(',') if p]
    out = os.path.join(TARGET, 'src-main')
    shutil.rmtree(out, ignore_errors=True)
    for dirpath, _, files in os.walk(SRC):
        for name in files:
            path = os.path.join(dirpath, name)
            rel = os.path.relpath(path, SRC)
            if any(fnmatch.fnmatch(rel, p) for p in patterns if p[0] != '!') \
                    and not any(fnmatch.fnmatch(rel, p[1:]) for p in patterns if p[0] == '!'):
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(path, dest)


def extract_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            if entry.is_dir() or (entry.filename.startswith('META-INF/') and not entry.filename.endswith('.kotlin_module')):
                continue
            jar.extract(entry, dest)


def normalise_res(src, dest):
    for dirpath, _, files in os.walk(src):
        for name in files:
            path = os.path.join(dirpath, name)
            out = os.path.join(dest, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith('.xml'):
                shutil.copy2(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
            if os.path.basename(dirpath).startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            open(out, 'w', encoding='utf-8').write(text)


def unpack_aars():
    files_dir = os.path.join(TARGET, 'aar-files')
    res_dirs, packages = [], []
    for name in sorted(os.listdir(files_dir)) if os.path.isdir(files_dir) else []:
        if not name.endswith('.aar'):
            continue
        stem = name[:-4]
        classes = os.path.join(TARGET, 'classes')
        marker = os.path.join(TARGET, 'aar', stem + '.done')
        res_out = os.path.join(TARGET, 'aar', stem, 'res')
        with zipfile.ZipFile(os.path.join(files_dir, name)) as aar:
            names = aar.namelist()
            if not os.path.exists(marker):
                for entry in names:
                    if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                        extract_jar(aar.read(entry), classes)
                if any(n.startswith('res/') for n in names) and not name.startswith(TEST_AARS) \
                        and not SUPPORT_27.match(name):
                    tmp = os.path.join(TARGET, 'aar', stem, 'raw')
                    aar.extractall(tmp, [n for n in names if n.startswith('res/')])
                    normalise_res(os.path.join(tmp, 'res'), res_out)
                    shutil.rmtree(tmp)
                os.makedirs(os.path.dirname(marker), exist_ok=True)
                open(marker, 'w').close()
            manifest = aar.read('AndroidManifest.xml').decode('utf-8') if 'AndroidManifest.xml' in names else ''
        if name.startswith(TEST_AARS) or SUPPORT_27.match(name):
            continue
        match = re.search(r'package="([^"]+)"', manifest)
        if match and match.group(1) not in packages:
            packages.append(match.group(1))
        if os.path.isdir(res_out):
            res_dirs.append(res_out)
    return res_dirs, packages


def application_id():
    text = open(os.path.join(SRC, *APP_PACKAGE.split('.'), 'BuildConfig.java')).read()
    return re.search(r'APPLICATION_ID = "([^"]+)"', text).group(1)


def run_aapt(res_dirs, packages):
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, 'resources.ap_')
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
           '-I', FRAMEWORK_RES, '-J', gen, '-F', apk]
    main_res = os.path.join(ROOT, 'src', 'main', 'res')
    if os.path.isdir(main_res):
        cmd += ['-S', main_res]
    for res in res_dirs:
        cmd += ['-S', res]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    extra = [p for p in packages + ['com.lorvirix.axon', application_id()] if p != APP_PACKAGE]
    cmd += ['--extra-packages', ':'.join(extra)]
    subprocess.run(cmd, check=True)
    return apk, manifest, assets


def write_test_config(apk, manifest, assets):
    out = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


def main():
    copy_sources()
    res_dirs, packages = unpack_aars()
    write_test_config(*run_aapt(res_dirs, packages))


if __name__ == '__main__':
    sys.exit(main())
