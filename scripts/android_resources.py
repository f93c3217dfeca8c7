#!/usr/bin/env python3
"""Does the part of an Android build that Maven has no plug-in for here, in generate-sources:
- unpacks the classes of every .aar that Maven copied to target/aars (javac and surefire cannot
  read an .aar), the app's into target/classes and Robolectric's (androidx.test) into
  target/test-classes;
- compiles src/main/res with the libraries' resources using Debian's aapt (v1) into the R classes
  of the app, of com.weldalia.tcpp and of each library, and into target/resources.ap_;
- writes the test config from which Robolectric loads those resources, the manifest and assets.
"""
import os
import re
import shutil
import subprocess
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
AARS = os.path.join(TARGET, "aars")
LIB_RES = os.path.join(TARGET, "aar-res")
GEN = os.path.join(TARGET, "generated-sources", "r")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Its R class is first-commit code in src/main/java, so no other is generated for it.
OWN_R = {"androidx.lifecycle.viewmodel.savedstate"}


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class"):
                            jar.extract(entry, dest)


def rewrite_for_aapt1(res):
    """Rewrites a library's resources into the older syntax that aapt v1 reads."""
    for d in os.listdir(res):
        version = re.search(r"-v(\d+)$", d)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    files = [os.path.join(r, f) for r, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
    macros = {}
    for path in files:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
    for path in files:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        for name, value in macros.items():
            new = new.replace("@macro/" + name, value)
        kind = os.path.basename(os.path.dirname(path)).split("-")[0]
        if kind == "values":
            new = re.sub(r"<id name=", '<item type="id" name=', new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r"<attr \1", new)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        elif kind in ("layout", "drawable", "color"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def main():
    shutil.rmtree(LIB_RES, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    res_dirs, packages = [], ["com.weldalia.tcpp"]
    for aar in sorted(os.listdir(AARS)):
        path = os.path.join(AARS, aar)
        test_only = aar.startswith("androidx.test")
        unpack_classes(path, os.path.join(TARGET, "test-classes" if test_only else "classes"))
        if test_only:
            continue
        with zipfile.ZipFile(path) as z:
            names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not names:
                continue
            package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
            dest = os.path.join(LIB_RES, aar[:-len(".aar")])
            for name in names:
                z.extract(name, dest)
        rewrite_for_aapt1(os.path.join(dest, "res"))
        res_dirs.append(os.path.join(dest, "res"))
        if package not in OWN_R:
            packages.append(package)
    os.makedirs(GEN)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", GEN, "-M", MANIFEST,
               "-S", os.path.join(BASE, "src", "main", "res")]
    for d in res_dirs:
        command += ["-S", d]
    command += ["-A", os.path.join(BASE, "src", "main", "assets"), "-I", FRAMEWORK, "--extra-packages", ":".join(packages),
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)
    # androidx.core reads the framework attribute lStar that API 29's aapt cannot declare; it gets
    # the value of the library's own lStar attribute.
    for root, _, fs in os.walk(GEN):
        for f in fs:
            path = os.path.join(root, f)
            with open(path, encoding="utf-8") as r:
                text = r.read()
            lstar = re.search(r"public static final int ColorStateListItem_lStar\s*=\s*(\d+);", text)
            if lstar and "ColorStateListItem_android_lStar" not in text:
                text = text.replace(lstar.group(0), lstar.group(0) +
                                    "\n        public static final int ColorStateListItem_android_lStar = %s;" % lstar.group(1))
                with open(path, "w", encoding="utf-8") as w:
                    w.write(text)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_merged_assets=%s\n" % os.path.join(BASE, "src", "main", "assets"))
        f.write("android_custom_package=com.weldalia.shellynb\n")


if __name__ == "__main__":
    main()
