#!/usr/bin/env bash
# Maven-only Android resource step (called by maven-antrun-plugin in generate-sources):
#   build-android.sh <basedir> <builddir>
# 1. unpacks the AARs Maven copied to <builddir>/aar-files/{main,test}; classes.jar (+ libs/*.jar)
#    go to target/classes (main) or target/test-classes (test-only AARs such as androidx.test:monitor)
# 2. rewrites the few aapt2-only idioms in library resources that aapt v1 rejects
# 3. runs Debian's aapt v1 over res/ + every library res/: R.java for the app and for every
#    library package (AARs ship no R classes), and target/resources.ap_ (with assets/)
# 4. writes com/android/tools/test_config.properties for Robolectric's binary resources mode
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
mkdir -p "${2:-$BASE/target}"
T=$(cd "${2:-$BASE/target}" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v "$AAPT" >/dev/null 2>&1 && [ -f "$FRAMEWORK" ] || {
  echo "build-android.sh: needs Debian's aapt and framework-res:" \
       "apt-get install -y aapt android-framework-res" >&2; exit 1; }

unz() { # <zip> <dir>: quiet, overwrite
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

rm -rf "$T/aar" "$T/fw-ext" "$T/generated-sources/r" "$T/generated-test-resources/robolectric"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" \
         "$T/generated-test-resources/robolectric/com/android/tools"

# 1. unpack every AAR, put its classes on the class path
for kind in main test; do
  dest=$T/classes; [ "$kind" = test ] && dest=$T/test-classes
  for aar in "$T/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/$kind/$(basename "$aar" .aar)
    unz "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unz "$j" "$dest"; fi
    done
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# 2. aapt v1 rejects some idioms found in AARs built with aapt2; rewrite them:
#    <id name="x"/>                         -> <item type="id" name="x"/>
#    <attr format="f" name="android:y"/>    (framework attr re-declared in a styleable) -> no format
#    <dimen name="x">30%</dimen>            -> <item type="dimen" format="fraction" ...>
#    "@id/x" forward reference in a layout -> "@+id/x"
#    <macro name="m">v</macro> + @macro/m   (material >= 1.7) -> inlined
if [ -d "$T/aar/main" ]; then
  find "$T/aar/main" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
  find "$T/aar/main" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  grep -rhoE '<macro name="[^"]*">[^<]*</macro>' "$T/aar/main" --include='*.xml' \
    | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1(["<[:space:]])|\2\\1|g#' > "$T/aar/macros.sed" || true
  if [ -s "$T/aar/macros.sed" ]; then
    echo 's#<macro name="[^"]*">[^<]*</macro>##g' >> "$T/aar/macros.sed"
    grep -rlE '@macro/|<macro ' "$T/aar/main" --include='*.xml' | xargs -r sed -i -E -f "$T/aar/macros.sed"
  fi
fi

# 3. aapt v1: app res first (first -S wins), then each library's res
res_args=(-S "$BASE/res")
pkgs=()
for d in "$T"/aar/main/*/; do
  [ -d "$d" ] || continue
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  # a library whose code uses R has a non-empty R.txt
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
done
asset_args=()
if [ -d "$BASE/assets" ]; then asset_args=(-A "$BASE/assets"); fi

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 3b. library R classes as thin subclasses of the app's R classes (same ids): javac compiles
#     one full R instead of one per library package; the JVM resolves a library's
#     getstatic androidx/appcompat/R$attr.x through the superclass.
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/AndroidManifest.xml" | head -1)
app_r=$T/generated-sources/r/$(echo "$app_pkg" | tr . /)/R.java
sed -i 's/public static final class /public static class /' "$app_r"
inner=$(sed -n 's/^    public static class \([a-z_]*\) {.*/\1/p' "$app_r")
for p in "${pkgs[@]}"; do
  [ "$p" = "$app_pkg" ] && continue
  f=$T/generated-sources/r/$(echo "$p" | tr . /)/R.java
  { echo "package $p;"; echo "public final class R {"
    for c in $inner; do echo "  public static final class $c extends $app_pkg.R.$c { }"; done
    echo "}"; } > "$f"
done

# 4. the three keys Robolectric 4.18.1's DefaultManifestFactory reads
#    (android_merged_assets / android_merged_resources are not read: assets come from the .ap_)
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/AndroidManifest.xml" | head -1)
PROPS
