#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs Maven resolved and links all resources with aapt.

Maven puts no AAR on a class path, so each AAR's classes.jar and libs/*.jar are unpacked into
target/classes. Each AAR's res/ is copied and rewritten where Debian's aapt (v1) refuses aapt2-era
syntax, then one aapt run links the app's resources with the libraries' into target/resources.ap_
and writes R.java (non-final ids) for the app and for every library package that reads its R.
Usage: link_resources.py TARGET_DIR (the dependency plugin wrote TARGET_DIR/aars.txt first).
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

target = os.path.abspath(sys.argv[1])
root = os.path.dirname(target)
classes = os.path.join(target, "classes")
work = os.path.join(target, "aars")
gen = os.path.join(target, "generated-sources", "r")


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(work, name)
    stamp = os.path.join(dest, ".done")
    if os.path.exists(stamp):
        return dest
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not entry.startswith("META-INF/"):
                        z.extract(entry, classes)
    if os.path.isdir(os.path.join(dest, "res")):
        fix_res(os.path.join(dest, "res"))
    open(stamp, "w").close()
    return dest


def fix_res(res):
    for folder in list(os.listdir(res)):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
    macros = {}
    for folder in os.listdir(res):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(res, folder)):
                text = read(os.path.join(res, folder, f))
                for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[name] = value.strip()
    for folder in os.listdir(res):
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            if not f.endswith(".xml"):
                continue
            text = original = read(path)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            if folder.startswith("values"):
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<declare-styleable name="[^"]+">.*?</declare-styleable>', fix_styleable, text, flags=re.S)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
            if text != original:
                with open(path, "w", encoding="utf-8") as out:
                    out.write(text)


def fix_styleable(m):
    seen = set()

    def fix_attr(a):
        name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
        if not name.startswith("android:"):
            return a.group(0)
        if name in seen:
            return ""
        seen.add(name)
        if name == "android:lStar":
            return '<attr name="android_lStar" format="float"/>'
        return '<attr name="%s"/>' % name

    return re.sub(r'<attr\s[^>]*/>', fix_attr, m.group(0))


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def main():
    os.makedirs(classes, exist_ok=True)
    aars = [a for a in read(os.path.join(target, "aars.txt")).strip().split(os.pathsep) if a]
    res_dirs, packages = [], []
    for aar in aars:
        dest = unpack(aar)
        res = os.path.join(dest, "res")
        rtxt = os.path.join(dest, "R.txt")
        has_res = os.path.isdir(res) and os.listdir(res)
        if has_res:
            res_dirs.append(res)
        if has_res or (os.path.exists(rtxt) and os.path.getsize(rtxt) > 0):
            pkg = re.search(r'package="([^"]+)"', read(os.path.join(dest, "AndroidManifest.xml"))).group(1)
            if pkg not in packages:
                packages.append(pkg)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(root, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    assets = os.path.join(root, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", gen, "-F", os.path.join(target, "resources.ap_"),
            "--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)


main()
