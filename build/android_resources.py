#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied into target/aar and compiles the resources with Debian's aapt.

Each AAR's classes go on the class path (target/classes, or target/test-classes for androidx.test);
its res/ is rewritten where aapt 10 with the API-29 framework rejects it; aapt then compiles the
app's and the libraries' resources and assets into target/resources.ap_, which Robolectric reads,
and generates R for the app's two packages and each library package whose classes read their R.
"""
import glob, os, re, shutil, subprocess, zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# The first -S wins: the app's resources come first, then these, then the rest.
FIRST_LIBRARIES = ["material", "preference", "appcompat"]
# The first commit holds androidx.viewpager's R.java itself.
KEEP_R = {"androidx.viewpager"}


def extract_jar(data, destination, package):
    """Extracts the jar and tells whether its classes read the R class of package."""
    # META-INF keeps each library's *.kotlin_module, which Kotlin needs to find top-level functions.
    r_class = (package.replace(".", "/") + "/R$").encode()
    with zipfile.ZipFile(data) as jar:
        jar.extractall(destination)
        return any(r_class in jar.read(name) for name in jar.namelist() if name.endswith(".class"))


def fix_xml(path, in_values):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    original = text
    if in_values:
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"/>', r'<attr name="\1"/>', text)
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    else:
        text = text.replace('"@id/', '"@+id/')
    if text != original:
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)


def inline_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "values*", "*.xml")):
            with open(path, encoding="utf-8") as f:
                text = f.read()
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[name] = value
            if "<macro" in text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text))
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "*", "*.xml")):
            with open(path, encoding="utf-8") as f:
                text = f.read()
            if "@macro/" in text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text))


def main():
    unpacked = os.path.join(TARGET, "aar-unpacked")
    shutil.rmtree(unpacked, ignore_errors=True)
    libraries = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "*.aar"))):
        name = os.path.basename(aar)[:-len(".aar")]
        directory = os.path.join(unpacked, name)
        with zipfile.ZipFile(aar) as archive:
            archive.extractall(directory)
        with open(os.path.join(directory, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        classes = "test-classes" if name.startswith("androidx.test.") else "classes"
        reads_r = False
        for jar in [os.path.join(directory, "classes.jar")] + glob.glob(os.path.join(directory, "libs", "*.jar")):
            if os.path.exists(jar):
                reads_r |= extract_jar(jar, os.path.join(TARGET, classes), package)
        res = os.path.join(directory, "res")
        if not os.path.isdir(res) or not glob.glob(os.path.join(res, "*", "*")):
            continue
        for folder in glob.glob(os.path.join(res, "*")):
            level = re.search(r"-v(\d+)$", folder)
            if level and int(level.group(1)) >= 30:
                shutil.rmtree(folder)
                continue
            for path in glob.glob(os.path.join(folder, "*.xml")):
                fix_xml(path, os.path.basename(folder).startswith("values"))
        libraries.append((package, res, reads_r))

    def order(library):
        for index, prefix in enumerate(FIRST_LIBRARIES):
            if library[0].endswith("." + prefix):
                return index
        return len(FIRST_LIBRARIES)

    libraries.sort(key=order)
    inline_macros([res for _, res, _ in libraries])
    packages = ["com.gartaria.alt.fuel.stations"] + [p for p, _, reads_r in libraries if reads_r and p not in KEEP_R]
    generated = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", "src/main/AndroidManifest.xml", "-A", "src/main/assets", "-I", FRAMEWORK,
               "-S", "src/main/res"]
    for _, res, _ in libraries:
        command += ["-S", res]
    command += ["-J", generated, "--extra-packages", ":".join(packages),
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)


if __name__ == "__main__":
    main()
