#!/usr/bin/env python3
"""Android side of the Maven build (no Gradle here): run by exec-maven-plugin in generate-sources.

1. Unzips each AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs: target/test-classes).
2. Copies each AAR's res/ normalised for Debian's aapt1, which rejects parts of aapt2-era library res.
3. Copies the app's res/ and pins the ids of the committed R.java with values/public.xml.
4. Runs aapt: target/android/resources.ap_ and the merged R.txt.
5. Writes the library R classes (one per AAR manifest package) from each AAR's R.txt with merged values.
6. Writes Robolectric's com/android/tools/test_config.properties and the manifest it reads.

Usage: android_res.py <target dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

APP_PACKAGE = "com.garmenix.printer.agent"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
MAX_API = 29  # framework-res.apk of Debian's android-framework-res

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
work = os.path.join(target, "android")
os.makedirs(work, exist_ok=True)


def application_id():
    src = open(os.path.join(base, "src/main/java/com/garmenix/printer/agent/BuildConfig.java")).read()
    return re.search(r'APPLICATION_ID = "([^"]+)"', src).group(1)


# ---------------------------------------------------------------- 1. AAR classes
def aars(scope):
    d = os.path.join(target, "aars", scope)
    return sorted(f for f in os.listdir(d) if f.endswith(".aar")) if os.path.isdir(d) else []


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for j in jars:
            tmp = os.path.join(work, "tmp.jar")
            with open(tmp, "wb") as f:
                f.write(z.read(j))
            with zipfile.ZipFile(tmp) as cj:
                for n in cj.namelist():
                    if n.endswith("/") or (n.startswith("META-INF/") and not n.endswith(".kotlin_module")):
                        continue
                    cj.extract(n, dest)


main_aars = aars("main")
for a in main_aars:
    unzip_classes(os.path.join(target, "aars", "main", a), os.path.join(target, "classes"))
for a in aars("test"):
    if a not in main_aars:
        unzip_classes(os.path.join(target, "aars", "test", a), os.path.join(target, "test-classes"))


# ---------------------------------------------------------------- 2. library res for aapt1
def strip_ns(tag):
    return tag.split("}")[-1]


def normalise_values(path, out):
    ET.register_namespace("android", ANDROID_NS)
    tree = ET.parse(path)
    root = tree.getroot()
    for el in list(root):
        if el.tag == "macro":
            root.remove(el)
    for el in list(root):
        if el.tag == "id":
            el.tag = "item"
            el.set("type", "id")
        if el.tag == "dimen" and (el.text or "").strip().endswith("%"):
            el.tag = "item"
            el.set("type", "fraction")
        if el.tag == "declare-styleable":
            seen = set()
            for attr in list(el):
                name = attr.get("name", "")
                if name in seen:
                    el.remove(attr)
                    continue
                seen.add(name)
                if name.startswith("android:"):
                    if name == "android:lStar":
                        el.remove(attr)
                        continue
                    for k in list(attr.attrib):
                        if k == "format":
                            del attr.attrib[k]
                    for c in list(attr):
                        attr.remove(c)
        for sub in [s for s in el if s.tag == "item" and s.get("name") == "android:lStar"]:
            el.remove(sub)
    tree.write(out, encoding="utf-8", xml_declaration=True)


PLUS_ID = re.compile(r'@\+id/([A-Za-z0-9_.]+)')


MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')
PERCENT = re.compile(r'<dimen name="([^"]+)">[^<]*%</dimen>')


def normalise_res(src, dest):
    ids, macros, fractions = set(), {}, set()
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(src, folder)):
                text = open(os.path.join(src, folder, f), encoding="utf-8").read()
                macros.update(MACRO.findall(text))
                fractions.update(PERCENT.findall(text))
    for folder in sorted(os.listdir(src)):
        m = re.search(r"-v(\d+)(-|$)", folder)
        if m and int(m.group(1)) > MAX_API:
            continue
        sd, dd = os.path.join(src, folder), os.path.join(dest, folder)
        os.makedirs(dd, exist_ok=True)
        for f in os.listdir(sd):
            sp, dp = os.path.join(sd, f), os.path.join(dd, f)
            if f.endswith(".xml"):
                text = open(sp, encoding="utf-8").read()
                ids.update(PLUS_ID.findall(text))
                text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                text = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: macros[m.group(1)].strip(), text)
                text = re.sub(r"@dimen/([A-Za-z0-9_]+)",
                              lambda m: ("@fraction/" if m.group(1) in fractions else "@dimen/") + m.group(1), text)
                if folder.startswith("values"):
                    open(dp, "w", encoding="utf-8").write(text)
                    normalise_values(dp, dp)
                    continue
                open(dp, "w", encoding="utf-8").write(text)
            else:
                shutil.copyfile(sp, dp)
    # material refers to some ids before it defines them: declare every @+id up front
    os.makedirs(os.path.join(dest, "values"), exist_ok=True)
    with open(os.path.join(dest, "values", "zz_ids.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for i in sorted(ids):
            f.write(f'  <item type="id" name="{i}"/>\n')
        f.write("</resources>\n")


libs = []  # (package, R.txt text)
lib_res_dirs = []
for a in main_aars:
    stem = a[:-4]
    with zipfile.ZipFile(os.path.join(target, "aars", "main", a)) as z:
        names = z.namelist()
        pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
        if rtxt.strip():
            libs.append((pkg, rtxt))
        if not any(n.startswith("res/") and not n.endswith("/") for n in names):
            continue
        raw = os.path.join(work, "aar-raw", stem)
        shutil.rmtree(raw, ignore_errors=True)
        for n in names:
            if n.startswith("res/") and not n.endswith("/"):
                z.extract(n, raw)
    norm = os.path.join(work, "aar-res", stem)
    shutil.rmtree(norm, ignore_errors=True)
    normalise_res(os.path.join(raw, "res"), norm)
    lib_res_dirs.append(norm)


# ---------------------------------------------------------------- 3. app res with pinned ids
def committed_r():
    cur, out = None, []
    for line in open(os.path.join(base, "src/main/java/com/garmenix/printer/agent/R.java")):
        m = re.search(r"class (\w+) \{", line)
        if m:
            cur = m.group(1)
            continue
        m = re.search(r"int (\w+) = (\d+);", line)
        if m:
            out.append((cur, m.group(1), int(m.group(2))))
    return out


app_res = os.path.join(work, "app-res")
shutil.rmtree(app_res, ignore_errors=True)
shutil.copytree(os.path.join(base, "src/main/res"), app_res)
shipped = set()
for folder in os.listdir(app_res):
    rtype = folder.split("-")[0]
    for f in os.listdir(os.path.join(app_res, folder)):
        p = os.path.join(app_res, folder, f)
        text = open(p, encoding="utf-8", errors="replace").read() if f.endswith(".xml") else ""
        for i in PLUS_ID.findall(text):
            shipped.add(("id", i))
        if rtype == "values":
            for el in ET.parse(p).getroot():
                t = el.get("type") if el.tag == "item" else el.tag
                t = {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}.get(t, t)
                shipped.add((t, el.get("name").replace(".", "_")))
        else:
            shipped.add((rtype, f.split(".")[0]))
with open(os.path.join(app_res, "values", "public.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, name, value in committed_r():
        if (t, name) in shipped:
            real = name
            if t == "style":
                real = name.replace("_", ".")
            f.write(f'  <public type="{t}" name="{real}" id="0x{value:08x}"/>\n')
    f.write("</resources>\n")


# ---------------------------------------------------------------- 4. aapt
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
symbols = os.path.join(work, "symbols")
scratch = os.path.join(work, "scratch-r")
for d in (symbols, scratch):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
apk = os.path.join(work, "resources.ap_")
cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
       "-I", framework, "-F", apk, "--output-text-symbols", symbols, "-J", scratch,
       "--rename-manifest-package", application_id(), "-S", app_res]
for d in lib_res_dirs:
    cmd += ["-S", d]
assets = os.path.join(base, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    sys.exit("aapt failed")


# ---------------------------------------------------------------- 5. library R classes
def parse_rtxt(text):
    out = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


merged = parse_rtxt(open(os.path.join(symbols, "R.txt")).read())
by_pkg = {}
for pkg, text in libs:
    if pkg != APP_PACKAGE:
        by_pkg.setdefault(pkg, {}).update(parse_rtxt(text))
gen = os.path.join(target, "generated-sources", "android-r")
shutil.rmtree(gen, ignore_errors=True)
for pkg, entries in by_pkg.items():
    types = {}
    for (t, name), (kind, _) in sorted(entries.items()):
        kind2, value = merged.get((t, name), (kind, "{ }" if kind == "int[]" else "0"))
        types.setdefault(t, []).append(f"    public static {kind} {name} = {value};")
    d = os.path.join(gen, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w") as f:
        f.write(f"package {pkg};\n\npublic final class R {{\n")
        for t, fields in sorted(types.items()):
            f.write(f"  public static final class {t} {{\n" + "\n".join(fields) + "\n  }\n")
        f.write("}\n")


# ---------------------------------------------------------------- 6. Robolectric
ET.register_namespace("android", ANDROID_NS)
tree = ET.parse(manifest)
root = tree.getroot()
pkg = root.get("package")
root.set("package", application_id())
for el in root.iter():
    n = el.get(f"{{{ANDROID_NS}}}name")
    if n and n.startswith(".") and el.tag in ("application", "activity", "service", "provider", "receiver"):
        el.set(f"{{{ANDROID_NS}}}name", pkg + n)
merged_manifest = os.path.join(work, "AndroidManifest.xml")
tree.write(merged_manifest, encoding="utf-8", xml_declaration=True)
cfg_dir = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(cfg_dir, exist_ok=True)
with open(os.path.join(cfg_dir, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={merged_manifest}\n")
    f.write(f"android_resource_apk={apk}\n")
    f.write(f"android_custom_package={APP_PACKAGE}\n")
