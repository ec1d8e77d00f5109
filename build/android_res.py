#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin) after the AARs are copied to target/aar.

Maven puts no AAR on a class path, so this unpacks each AAR's classes.jar and libs/*.jar into
target/classes, packages the app's and the libraries' resources with Debian's aapt (v1) against
its framework-res.apk, writes R for com.rensara and for each library package from its R.txt, and
writes the test_config.properties that Robolectric reads to find the packaged resources.

aapt v1 can't read some newer resource forms, so the copied library resources get mechanical
edits first. Usage: python3 build/android_res.py API_BASE_URL
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.rensara"
target = os.path.abspath("target")
aar_dir, lib_res = os.path.join(target, "aar"), os.path.join(target, "lib-res")
classes = os.path.join(target, "classes")
# The libraries' R are read only by the libraries' own classes, so they are compiled here, straight
# to classes, and stay out of the app's sources.
r_dir, lib_r_dir = os.path.join(target, "generated-sources", "r"), os.path.join(target, "generated-sources", "lib-r")


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or re.match(r"libs/[^/]+\.jar$", entry):
                with z.open(entry) as jar, zipfile.ZipFile(jar) as inner:
                    inner.extractall(classes)
        manifest = z.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        symbols = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
        res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if res:
            z.extractall(os.path.join(lib_res, name), res)
    return package, symbols, os.path.join(lib_res, name, "res") if res else None


def edit_resources(res_dirs):
    """The edits that let aapt v1 read resources written for aapt2 and newer frameworks."""
    files = [f for d in res_dirs for f in glob.glob(os.path.join(d, "*", "*.xml"))]
    macros = {}
    for f in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()):
            macros[name] = value.strip()
    for f in files:
        text = original = open(f).read()
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r"@android:color/system_\w+", "@android:color/darker_gray", text)
        text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
        text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
        text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
        if "/layout" in f:
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            open(f, "w").write(text)


def write_library_r(package, symbols, values):
    """A library's R holds the fields its R.txt names, with the ids aapt gave the app."""
    by_type = {}
    for line in symbols.splitlines():
        parts = line.split(" ", 3)
        if len(parts) < 3:
            continue
        kind, rtype, name = parts[:3]
        value = values.get((rtype, name))
        if value is None and name.endswith("_android_lStar"):
            value = values.get((rtype, name[:-len("_android_lStar")] + "_lStar"))
        if value is not None:
            by_type.setdefault(rtype, {})[name] = (kind, value)
    path = os.path.join(lib_r_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as out:
        out.write(f"package {package};\n\npublic final class R {{\n")
        for rtype, fields in sorted(by_type.items()):
            out.write(f"  public static final class {rtype} {{\n")
            for name, (kind, value) in sorted(fields.items()):
                out.write(f"    public static final {kind} {name} = {value};\n")
            out.write("  }\n")
        out.write("}\n")


def main():
    api_base_url = sys.argv[1]
    shutil.rmtree(lib_res, ignore_errors=True)
    shutil.rmtree(r_dir, ignore_errors=True)
    shutil.rmtree(lib_r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    libraries = [unpack(aar) for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar")))]
    res_dirs = [res for _, _, res in libraries if res]
    edit_resources(res_dirs)

    setting = os.path.join(target, "setting-res", "values")
    os.makedirs(setting, exist_ok=True)
    with open(os.path.join(setting, "api.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
                f'    <string name="API_BASE_URL" translatable="false">{api_base_url}</string>\n</resources>\n')

    apk = os.path.join(target, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "--custom-package", PACKAGE,
               "-S", os.path.dirname(setting), "-S", "src/main/res"]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-J", r_dir, "-F", apk, "--output-text-symbols", target]
    subprocess.run(command, check=True)

    values = {}
    for line in open(os.path.join(target, "R.txt")):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        values[(rtype, name)] = value.replace("{", "new int[] {") if kind == "int[]" else value
    symbols_by_package = {}
    for package, symbols, _ in libraries:
        if package != PACKAGE and symbols.strip():
            symbols_by_package[package] = symbols_by_package.get(package, "") + "\n" + symbols
    for package, symbols in symbols_by_package.items():
        write_library_r(package, symbols, values)
    sources = glob.glob(os.path.join(lib_r_dir, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "--release", "17", "-nowarn", "-d", classes] + sources, check=True)

    config = os.path.join(classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    assets = os.path.join(target, "assets")
    os.makedirs(assets, exist_ok=True)
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_merged_assets={assets}\n"
                f"android_resource_apk={apk}\n"
                f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main()
