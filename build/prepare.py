#!/usr/bin/env python3
"""The Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

Maven puts no AAR on a class path and Debian's aapt can't read every library's res/ as it is, so:
1. each AAR's classes.jar and libs/*.jar are unpacked into target/classes (test-only AARs into
   target/test-classes);
2. the app's res/ and the libraries' res/ are compiled together with aapt into target/resources.ap_,
   which also writes the libraries' R classes into target/generated-sources/r;
3. the hand-written com.brivivik.shudu.R is checked against the ids that aapt gave;
4. Robolectric is pointed at the compiled resources (com/android/tools/test_config.properties).
Usage: prepare.py <project dir> <target dir>
"""
import io, os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.brivivik.shudu"
MANIFEST = os.path.join(base, "src/main/AndroidManifest.xml")
# Attributes newer than Debian's framework-res; aapt v1 refuses them.
NEWER_ATTRS = ["android:lStar"]


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.namelist():
                        if entry.endswith("/") or entry == "META-INF/MANIFEST.MF":
                            continue
                        out = os.path.join(dest, entry)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, "wb") as f:
                            f.write(jar.read(entry))


def fix_xml(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    for attr in NEWER_ATTRS:
        text = re.sub(r'\s*<attr name="%s"\s*/>' % re.escape(attr), "", text)
        text = re.sub(r'\s%s="[^"]*"' % re.escape(attr), "", text)
    return text


def unpack_res(aar, dest):
    """Writes the AAR's res/ under dest; returns (res folder or None, manifest package)."""
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        for name in names:
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(name)
            if name.endswith(".xml"):
                data = fix_xml(data.decode("utf-8")).encode("utf-8")
            with open(out, "wb") as f:
                f.write(data)
    return (os.path.join(dest, "res") if names else None), package


def ids(java):
    """{'color.theater': 0x7f020006, ...} from an R.java."""
    found, kind = {}, None
    for line in java.splitlines():
        m = re.search(r"class (\w+)\s*\{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and kind:
            found[kind + "." + m.group(1)] = int(m.group(2), 16)
    return found


def main():
    main_aars = sorted(os.listdir(os.path.join(target, "aars/main")))
    test_aars = [a for a in sorted(os.listdir(os.path.join(target, "aars/test"))) if a not in main_aars]
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    for aar in main_aars:
        unpack_classes(os.path.join(target, "aars/main", aar), classes)
    for aar in test_aars:
        unpack_classes(os.path.join(target, "aars/test", aar), test_classes)

    lib_res = os.path.join(target, "aar-res")
    shutil.rmtree(lib_res, ignore_errors=True)
    res_dirs, packages = [os.path.join(base, "src/main/res")], []
    for aar in main_aars:
        res, package = unpack_res(os.path.join(target, "aars/main", aar), os.path.join(lib_res, aar))
        packages.append(package)
        if res:
            res_dirs.append(res)

    gen = os.path.join(target, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK, "-J", gen, "-F", apk,
               "--extra-packages", ":".join(sorted(set(packages)))]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)

    # The app's R is hand-written: the compiled table must give exactly its ids.
    generated = os.path.join(gen, *APP_PACKAGE.split("."), "R.java")
    with open(generated) as f:
        made = ids(f.read())
    with open(os.path.join(base, "src/main/java", *APP_PACKAGE.split("."), "R.java")) as f:
        written = ids(f.read())
    wrong = {k: v for k, v in written.items() if made.get(k) != v}
    if wrong:
        sys.exit("R.java ids differ from the compiled resources: %s" % {k: (hex(v), hex(made.get(k, 0))) for k, v in wrong.items()})
    os.remove(generated)

    # androidx.core reads R.styleable.ColorStateListItem_android_lStar, stripped above.
    for folder, _, files in os.walk(gen):
        for name in files:
            path = os.path.join(folder, name)
            with open(path) as f:
                text = f.read()
            fixed = re.sub(r"(\n\s*public static final int ColorStateListItem_lStar\s*=\s*\w+;)",
                           r"\1\n        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;", text)
            if fixed != text:
                with open(path, "w") as f:
                    f.write(fixed)

    # Library manifests are not merged: the activity that compose's test rule starts is declared
    # in a copy of the manifest that is compiled into the resources the tests run on.
    test_manifest = os.path.join(target, "test-manifest/AndroidManifest.xml")
    os.makedirs(os.path.dirname(test_manifest), exist_ok=True)
    with open(MANIFEST) as f:
        text = f.read()
    with open(test_manifest, "w") as f:
        f.write(text.replace("</application>",
                             '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>'))
    test_apk = os.path.join(target, "resources-test.ap_")
    test_command = [test_manifest if part == MANIFEST else test_apk if part == apk else part for part in command]
    subprocess.run([part for part in test_command if part not in ("-m", "-J", gen)], check=True)
    config = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (test_apk, test_manifest, APP_PACKAGE))


main()
