"""Build step run by pom.xml before the compilers: unpacks the AARs that Maven copied to
target/aar into the class folders, runs Debian's aapt on the app's and the libraries' resources (writing R and the
resource apk) and writes the config through which Robolectric finds them."""
import glob, os, re, shutil, subprocess, zipfile

TARGET = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.jalvivex.vera.calendarplus'
# Packages whose code names R in nested form (R.layout.x); aapt writes an R for each.
APP_R_PACKAGES = ['com.jalvivex', 'com.jalvivex.calendar.common', 'com.jalvivex.vera.calendarplus.library',
                  'com.jalvivex.widgets.presentation', 'com.jalvivex.core.presentation.designsystem',
                  'com.jalvivex.core.presentation.ui', 'com.jalvivex.core.shared',
                  'com.android.colorpicker', 'com.android.datetimepicker']
# Libraries whose R stays the flat R$x files of the first commit.
FLAT_R_PACKAGES = set()
TEST_ONLY = {'monitor', 'espresso-idling-resource'}


def unpack_jars(jars, out):
    for jar in jars:
        with zipfile.ZipFile(jar) as src:
            # The .kotlin_module files let Kotlin find the libraries' top-level functions.
            src.extractall(out, [n for n in src.namelist() if n.endswith(('.class', '.kotlin_module'))])


def rewrite_res(src, dst):
    """The three rewrites that let API 29's aapt read newer library resources."""
    shutil.copytree(src, dst)
    for path in glob.glob(os.path.join(dst, '**', '*.xml'), recursive=True):
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', new)
        new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', new)
        if os.path.basename(os.path.dirname(path)).startswith('layout'):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def main():
    aars = os.path.join(TARGET, 'aars')
    shutil.rmtree(aars, ignore_errors=True)
    jars, test_jars, res_dirs, packages = [], [], [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(aars, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        found = [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar'))
        (test_jars if name in TEST_ONLY else jars).extend(j for j in found if os.path.exists(j))
        if name in TEST_ONLY:
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1)
        if package not in FLAT_R_PACKAGES:
            packages.append(package)
        if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
            rewrite_res(os.path.join(out, 'res'), os.path.join(aars, 'res-' + name))
            res_dirs.append(os.path.join(aars, 'res-' + name))
    unpack_jars(jars, os.path.join(TARGET, 'classes'))
    unpack_jars(test_jars, os.path.join(TARGET, 'test-classes'))

    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-S', 'src/main/res']
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-I', FRAMEWORK, '-J', gen, '--output-text-symbols', TARGET,
            '--extra-packages', ':'.join(APP_R_PACKAGES + packages), '-F', apk]
    subprocess.run(cmd, check=True)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.abspath('src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.abspath(apk))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    main()
