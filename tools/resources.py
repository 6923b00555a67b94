#!/usr/bin/env python3
"""Build step (exec-maven-plugin, generate-sources): puts the AARs' classes on the class path and makes R.

1. Unzips each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes).
2. Copies each AAR's res to target/aar-res and rewrites the parts Debian's aapt (v1) rejects.
3. Runs aapt over src/main/res and the AAR res: R.java into target/generated-sources/aapt, the resource table
   into target/aapt/resources.ap_ (Robolectric reads it).
4. Gives each library package an R whose inner classes extend the app's R (library bytecode reads through it).
Skipped when no input changed since the last run.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID = "http://schemas.android.com/apk/res/android"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.dalvevan.telecardian.client"

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
gen = os.path.join(target, "generated-sources", "aapt")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
app_res = os.path.join(base, "src", "main", "res")
app_assets = os.path.join(base, "src", "main", "assets")


def aars(scope):
    d = os.path.join(target, "aars", scope)
    return sorted(os.path.join(d, f) for f in os.listdir(d) if f.endswith(".aar")) if os.path.isdir(d) else []


def stamp():
    h = hashlib.sha1(open(__file__, "rb").read())
    files = [manifest] + aars("main") + aars("test")
    for root, _, names in list(os.walk(app_res)) + list(os.walk(app_assets)):
        files += [os.path.join(root, n) for n in names]
    for f in sorted(files):
        st = os.stat(f)
        h.update(f"{f}:{st.st_size}:{st.st_mtime_ns}".encode())
    return h.hexdigest()


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if entry.endswith((".class", ".kotlin_module")) or (not entry.endswith("/") and not entry.startswith("META-INF/")):
                            j.extract(entry, out)


def replace_macros(text, macros):
    return re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)


def rewrite_values(path, macros):
    text = re.sub(r"<!--.*?-->", "", open(path, encoding="utf-8").read(), flags=re.S)
    text = replace_macros(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text), macros)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)

    def styleable(m):
        seen, out = set(), []
        for attr in re.findall(r'<attr\b[^>]*?(?:/>|>.*?</attr>)', m.group(2), re.S):
            name = re.search(r'name="([^"]+)"', attr).group(1)
            if name in seen or name == "android:lStar":
                continue
            seen.add(name)
            if name.startswith("android:"):
                attr = re.sub(r'\s+format="[^"]*"', "", attr)
            out.append(attr)
        return m.group(1) + "\n".join(out) + "</declare-styleable>"
    text = re.sub(r'(<declare-styleable\b[^>]*>)(.*?)</declare-styleable>', styleable, text, flags=re.S)
    open(path, "w", encoding="utf-8").write(text)


def rewrite_xml(path, macros):
    text = open(path, encoding="utf-8").read()
    new = re.sub(r'"@id/', '"@+id/', replace_macros(text, macros))
    new = re.sub(r'\s+android:lStar="[^"]*"', "", new)
    if new != text:
        open(path, "w", encoding="utf-8").write(new)


def copy_res(aar, out):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for name in names:
            if name.startswith("res/") and not name.endswith("/"):
                z.extract(name, out)
        package = None
        if "AndroidManifest.xml" in names:
            package = ET.fromstring(z.read("AndroidManifest.xml")).get("package")
    res = os.path.join(out, "res")
    if not os.path.isdir(res):
        return package, None
    macros = {}
    for folder in os.listdir(res):
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(os.path.join(res, folder))
        elif folder.startswith("values"):
            for f in os.listdir(os.path.join(res, folder)):
                text = open(os.path.join(res, folder, f), encoding="utf-8").read()
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    for folder in os.listdir(res):
        for f in os.listdir(os.path.join(res, folder)):
            if f.endswith(".xml"):
                (rewrite_values if folder.startswith("values") else rewrite_xml)(os.path.join(res, folder, f), macros)
    return package, res


def library_r(package, types):
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    body = "".join(f"    public static class {t} extends {APP_PACKAGE}.R.{t} {{}}\n" for t in types)
    open(os.path.join(folder, "R.java"), "w").write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def main():
    stamp_file = os.path.join(target, "aapt", "stamp")
    current = stamp()
    if os.path.exists(stamp_file) and open(stamp_file).read() == current:
        return
    for scope, out in (("main", "classes"), ("test", "test-classes")):
        main_names = {os.path.basename(a) for a in aars("main")}
        for aar in aars(scope):
            if scope == "main" or os.path.basename(aar) not in main_names:
                unpack_classes(aar, os.path.join(target, out))
    shutil.rmtree(os.path.join(target, "aar-res"), ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(target, "aapt"), exist_ok=True)
    packages, res_dirs = set(), []
    for aar in aars("main"):
        package, res = copy_res(aar, os.path.join(target, "aar-res", os.path.basename(aar)[:-4]))
        if package:
            packages.add(package)
        if res:
            res_dirs.append(res)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", app_res]
    for r in res_dirs:
        cmd += ["-S", r]
    if os.path.isdir(app_assets):
        cmd += ["-A", app_assets]
    cmd += ["-I", FRAMEWORK, "-J", gen, "--output-text-symbols", os.path.join(target, "aapt"),
            "-F", os.path.join(target, "aapt", "resources.ap_")]
    subprocess.run(cmd, check=True)
    r_path = os.path.join(gen, *APP_PACKAGE.split("."), "R.java")
    text = open(r_path).read().replace("public static final class", "public static class")
    lstar = re.search(r"int ColorStateListItem_lStar = (\d+);", text)
    if lstar:
        text = text.replace("public static class styleable {",
                            "public static class styleable {\n        public static final int "
                            f"ColorStateListItem_android_lStar = {lstar.group(1)};", 1)
    open(r_path, "w").write(text)
    types = re.findall(r"public static class (\w+) \{", text)
    for package in sorted(packages - {APP_PACKAGE}):
        library_r(package, types)
    open(stamp_file, "w").write(current)


main()
