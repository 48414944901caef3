#!/usr/bin/env bash
# Before kotlinc: the compile set, the AARs' classes on the class paths, and each app's resource apk.
# usage: prepare.sh <basedir> <target dir> <framework-res.apk>
#  1. target/compile-src: src/main/java less the files that build-tools/left-out.txt names (hard links).
#  2. every AAR unpacked: classes.jar and libs/*.jar into target/classes (test-only AARs: target/test-classes).
#  3. per app (display, phone): src/APP/AndroidManifest.xml + src/main/res + the AARs' res -> target/APP/resources.ap_
#     with Debian's aapt, R classes for every library package, and target/robolectric/APP's test_config.properties.
#  4. the hand-kept R.java files (core, display) are checked against aapt's ids: the build fails on a difference.
set -euo pipefail
BASE=$1; T=$2; FW=$3
SRC=$T/compile-src; GEN=$T/generated-sources/aapt-r; AAR_DIR=$T/aar
rm -rf "$SRC" "$GEN" "$T/aar-res"
mkdir -p "$GEN" "$AAR_DIR" "$T/classes" "$T/test-classes" "$T/aar-res"
cp -al "$BASE/src/main/java" "$SRC"
while read -r f; do
  f=${f%%#*}; f=${f%"${f##*[![:space:]]}"}
  [ -z "$f" ] && continue
  [ -e "$SRC/$f" ] || { echo "left-out.txt names a missing file: $f"; exit 1; }
  rm "$SRC/$f"
done < "$BASE/build-tools/left-out.txt"
echo "compile set: $(find "$SRC" -name '*.kt' -o -name '*.java' | wc -l) files"

aapt package -f -x -M "$BASE/build-tools/android-extra/AndroidManifest.xml" -S "$BASE/build-tools/android-extra/res" \
  -F "$T/android-extra.apk"

RES_ARGS=(); PKGS=()
for aar in "$T"/aar-files/all/*.aar; do
  name=$(basename "$aar" .aar); d=$AAR_DIR/$name
  if [ ! -f "$d/.unpacked" ]; then
    rm -rf "$d"; unzip -q -o "$aar" -d "$d"
    if [ -f "$T/aar-files/main/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    rm -f "$dest/META-INF/MANIFEST.MF"; touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    r=$T/aar-res/$name
    cp -r "$d/res" "$r"
    # aapt1 does not know the <id name="x"/> shorthand: rewrite it as <item type="id" .../>
    for f in $(grep -rl '<id ' "$r" || true); do
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$f"; done
    RES_ARGS+=(-S "$r"); PKGS+=("$pkg")
  fi
done
EXTRA=$(printf '%s\n' app.lorsaza.calendar.core "${PKGS[@]}" | sort -u | paste -sd: -)

ids() {  # "class.field 0x7f......" for each int field of an R.java
  awk 'match($0, /class [A-Za-z_0-9]+/) { c = substr($0, RSTART + 6, RLENGTH - 6) }
       match($0, /int [A-Za-z_0-9]+ *= *0x[0-9a-fA-F]+/) { split(substr($0, RSTART + 4, RLENGTH - 4), a, / *= */); print c "." a[1], tolower(a[2]) }' "$1" | sort
}
for app in display phone; do
  raw=$T/$app/r-raw; rm -rf "$raw"; mkdir -p "$raw"
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$BASE/src/$app/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
    -I "$FW" -I "$T/android-extra.apk" --extra-packages "$EXTRA" \
    -J "$raw" -F "$T/$app/resources.ap_" 2> >(grep -v -e 'entry index(' -e 'entry count inconsistent' -e 'Package not found for resource #01010647' >&2)
  # R classes: the libraries' and the phone's from aapt; core's and display's are hand-kept in src/main/java
  (cd "$raw" && find . -name R.java ! -path ./app/lorsaza/calendar/core/R.java ! -path ./app/lorsaza/calendar/display/R.java \
     -exec cp --parents {} "$GEN" \;)
  for pkg in core display; do
    hand=$BASE/src/main/java/app/lorsaza/calendar/$pkg/R.java; made=$raw/app/lorsaza/calendar/$pkg/R.java
    [ -f "$made" ] || continue
    missing=$(comm -23 <(ids "$hand") <(ids "$made"))
    if [ -n "$missing" ]; then echo "$hand: ids differ from aapt's ($made):"; echo "$missing"; exit 1; fi
  done
  cfg=$T/robolectric/$app/com/android/tools; mkdir -p "$cfg"
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=app.lorsaza.calendar.%s\n' \
    "$T/$app/resources.ap_" "$BASE/src/$app/AndroidManifest.xml" "$app" > "$cfg/test_config.properties"
done
echo "resources: display and phone apks built; hand-kept R ids match aapt"
