#!/usr/bin/env python3
"""Android steps of the Maven build (run by antrun in generate-sources; see ../shared/BUILD.md).

Usage: android-prep.py <project dir> <out dir>   (out dir = ${project.build.directory}/android)

Reads the AARs that dependency:copy-dependencies put in <out>/aar-main and <out>/aar-test and writes:
  classes-main/, classes-test/   classes.jar + libs/*.jar of the runtime / test-only AARs
  AndroidManifest.xml            src/main/AndroidManifest.xml plus every library's permissions and <application> children
  res/<aar>/, assets/            library resources patched for aapt 1 against API 29
  resources.ap_, gen/            aapt's resource table and one R class per library package
                                 (the app keeps its checked-in src/main/java/com/pelrerio/R.java)
  test-config/com/android/tools/test_config.properties   what Robolectric reads
Nothing is redone while the inputs are unchanged.
"""
import hashlib, io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP_PACKAGE = "com.pelrerio"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
A = "{http://schemas.android.com/apk/res/android}"
TOOLS = "{http://schemas.android.com/tools}"
ET.register_namespace("android", A[1:-1])
ET.register_namespace("tools", TOOLS[1:-1])

project, out = sys.argv[1], sys.argv[2]
manifest_src = os.path.join(project, "src/main/AndroidManifest.xml")
res_src = os.path.join(project, "src/main/res")


def aars(folder):
    d = os.path.join(out, folder)
    return sorted(f for f in os.listdir(d) if f.endswith(".aar")) if os.path.isdir(d) else []


main_aars = aars("aar-main")
test_aars = [f for f in aars("aar-test") if f not in main_aars]

# ---- up-to-date check over every input
sig = hashlib.sha1()
inputs = [os.path.join(out, "aar-main", f) for f in main_aars] + [os.path.join(out, "aar-test", f) for f in test_aars]
inputs += [manifest_src, os.path.abspath(__file__)]
for root, _, files in os.walk(res_src):
    inputs += [os.path.join(root, f) for f in files]
for p in sorted(inputs):
    st = os.stat(p)
    sig.update(f"{p}|{st.st_size}|{st.st_mtime_ns}\n".encode())
stamp = os.path.join(out, ".stamp")
os.makedirs(os.path.join(out, "..", "tmp"), exist_ok=True)  # surefire's java.io.tmpdir
if os.path.exists(stamp) and open(stamp).read() == sig.hexdigest():
    print("android-prep: up to date")
    sys.exit(0)
for d in ("classes-main", "classes-test", "res", "assets", "gen", "test-config"):
    shutil.rmtree(os.path.join(out, d), ignore_errors=True)

# ---- unpack the AARs
ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')
LSTAR = re.compile(r'<attr\s+name="android:lStar"\s*/>')
TOO_NEW = re.compile(r"-v(\d+)(-|$)")
lib_res, lib_packages, lib_manifests = [], [], []
for folder, names, classes in (("aar-main", main_aars, "classes-main"), ("aar-test", test_aars, "classes-test")):
    classes_dir = os.path.join(out, classes)
    os.makedirs(classes_dir, exist_ok=True)
    for name in names:
        res_dir = os.path.join(out, "res", name[:-4])
        has_res, lib = False, None
        with zipfile.ZipFile(os.path.join(out, folder, name)) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    zipfile.ZipFile(io.BytesIO(z.read(entry))).extractall(classes_dir)
                elif entry == "AndroidManifest.xml":
                    lib = ET.fromstring(z.read(entry))
                    lib_manifests.append(lib)
                elif entry.startswith("assets/") and not entry.endswith("/"):
                    z.extract(entry, out)
                elif entry.startswith("res/") and not entry.endswith("/"):
                    parts = entry.split("/")
                    m = TOO_NEW.search(parts[1])
                    if len(parts) != 3 or (m and int(m.group(1)) > 29):
                        continue  # aapt 1 knows API 29 at most
                    data = z.read(entry)
                    if parts[1].startswith("values"):
                        text = data.decode("utf-8")
                        text = ID_TAG.sub(r'<item name="\1" type="id"/>', text)
                        text = LSTAR.sub('<attr name="android_lStar" format="float"/>', text)
                        data = text.encode("utf-8")
                    target = os.path.join(res_dir, parts[1], parts[2])
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with open(target, "wb") as f:
                        f.write(data)
                    has_res = True
        if has_res:
            lib_res.append(res_dir)
            lib_packages.append(lib.get("package"))

# ---- merge the manifests
app = ET.parse(manifest_src).getroot()
application = app.find("application")


def clean(el):
    """Library element ready for the app: placeholders filled, tools: attributes dropped."""
    for k in list(el.attrib):
        if k.startswith(TOOLS):
            del el.attrib[k]
        else:
            el.set(k, el.get(k).replace("${applicationId}", APP_PACKAGE))
    for child in list(el):
        if child.get(TOOLS + "node") == "remove":
            el.remove(child)
        else:
            clean(child)
    return el


def merge_into(parent, child):
    """Adds child unless an element of that tag and android:name is there; then merges its children."""
    key = child.get(A + "name")
    for have in parent.findall(child.tag):
        if key is not None and have.get(A + "name") == key:
            for grandchild in child:
                merge_into(have, grandchild)
            return
    parent.append(child)


for lib in lib_manifests:
    clean(lib)
    for perm in lib.findall("permission") + lib.findall("uses-permission"):
        merge_into(app, perm)
    lib_app = lib.find("application")
    for child in (lib_app if lib_app is not None else []):
        merge_into(application, child)
merged_manifest = os.path.join(out, "AndroidManifest.xml")
ET.ElementTree(app).write(merged_manifest, encoding="utf-8", xml_declaration=True)

# ---- aapt: resource table + R classes
gen = os.path.join(out, "gen")
os.makedirs(gen, exist_ok=True)
apk = os.path.join(out, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged_manifest, "-S", res_src]
for d in lib_res:
    cmd += ["-S", d]
if os.path.isdir(os.path.join(out, "assets")):
    cmd += ["-A", os.path.join(out, "assets")]
cmd += ["-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(sorted(set(lib_packages))), "-F", apk]
run = subprocess.run(cmd, capture_output=True, text=True)
if run.returncode != 0:
    sys.exit("aapt failed:\n" + run.stdout[-4000:] + run.stderr[-8000:])
# the checked-in src/main/java/com/pelrerio/R.java stays the app's R
os.replace(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"), os.path.join(out, "R-aapt-app.java.txt"))

# ---- Robolectric's view of the build
config = os.path.join(out, "test-config/com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={merged_manifest}\n"
            f"android_resource_apk={apk}\n"
            f"android_custom_package={APP_PACKAGE}\n")
with open(stamp, "w") as f:
    f.write(sig.hexdigest())
print(f"android-prep: {len(main_aars)} main + {len(test_aars)} test AARs, {len(lib_res)} resource packages")
