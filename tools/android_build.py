#!/usr/bin/env python3
"""Android part of the Maven build: unpacks the AARs that Maven copied, links the app's resources
with Debian's aapt (R.java and resources.ap_) and writes Robolectric's test_config.properties.

Usage: android_build.py PROJECT_DIR BUILD_DIR FRAMEWORK_RES_APK
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

project, build, framework = sys.argv[1:4]


def explode(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or name.upper().startswith("META-INF/MANIFEST"):
                continue
            target = os.path.join(dest, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as f:
                f.write(z.read(name))


def fix_res(src, dest):
    """Rewrites the aapt2-only forms that Debian's aapt (aapt1) rejects."""
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            out = os.path.join(dest, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            if os.path.basename(root).startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
                text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def unpack(kind, classes):
    res_dirs, packages = [], []
    folder = os.path.join(build, "aars", kind)
    if not os.path.isdir(folder):
        return res_dirs, packages
    for aar in sorted(os.listdir(folder)):
        if not aar.endswith(".aar"):
            continue
        out = os.path.join(build, "aar", aar[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(folder, aar)) as z:
            z.extractall(out)
        libs = os.path.join(out, "libs")
        jars = [os.path.join(out, "classes.jar")]
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                explode(jar, classes)
        res = os.path.join(out, "res")
        has_res = os.path.isdir(res) and any(files for _, _, files in os.walk(res))
        rtxt = os.path.join(out, "R.txt")
        has_r = os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0
        if has_res:
            fixed = os.path.join(out, "res-fixed")
            fix_res(res, fixed)
            res_dirs.append(fixed)
        if has_res or has_r:
            manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return res_dirs, packages


classes = os.path.join(build, "classes")
test_classes = os.path.join(build, "test-classes")
res_dirs, packages = unpack("main", classes)
unpack("test", test_classes)

r_dir = os.path.join(build, "generated-sources", "r")
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
ap = os.path.join(build, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest, "-S", os.path.join(project, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
assets = os.path.join(project, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-I", framework, "-J", r_dir, "-F", ap]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
result = subprocess.run(cmd)
if result.returncode != 0:
    sys.exit(result.returncode)

config = os.path.join(test_classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % manifest)
    f.write("android_resource_apk=%s\n" % ap)
    f.write("android_custom_package=com.pomelo.weather\n")
