#!/usr/bin/env bash
# Makes the project's AAR dependencies usable by plain Maven + Robolectric (run by
# exec-maven-plugin in generate-sources; can be run by hand with the same arguments):
#  1. unpacks every AAR listed by dependency:build-classpath (class-path order) into
#     target/aars/{main,test}/<group-tail>_<artifact>-<version>/
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or
#     target/test-classes (test-scope AARs such as androidx.test:monitor)
#  3. runs Debian's aapt (v1) once over src/main/res + every AAR's res/ as overlays (first
#     -S wins: the app, then the AARs in class-path order), generating R.java for the app
#     package and for every library package that has resources (--extra-packages: same ids
#     everywhere) and a binary resource apk (-F) for Robolectric's binary resources mode
#  4. writes com/android/tools/test_config.properties so Robolectric loads that apk
# Usage: android-prepare.sh <basedir> <buildDir> <outputDir> <testOutputDir> <appPackage>
# Env: AAPT (default aapt), FRAMEWORK_RES (default Debian's framework-res.apk, API 29)
set -euo pipefail
BASE=$1; BUILD=$2; CLASSES=$3; TEST_CLASSES=$4; PKG=$5
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
GEN=$BUILD/generated-sources/r
APK=$BUILD/resources.ap_

UNPACKED=()
unpack() { # <scope> <classes-dir>: sets UNPACKED to the unpacked AAR dirs, in class-path order
  local scope=$1 classes=$2 list=$BUILD/aar-$1.classpath root=$BUILD/aars/$1 aar name dir jar
  UNPACKED=()
  [ -f "$list" ] || { echo "missing $list (dependency:build-classpath)" >&2; exit 1; }
  # a changed AAR set (a version bump) would leave stale library classes behind: start over
  if [ -f "$root.stamp" ] && ! cmp -s "$list" "$root.stamp"; then
    echo "AAR set ($scope) changed: cleaning $root and $classes"
    rm -rf "$root" "$classes"
  fi
  mkdir -p "$root" "$classes"
  for aar in $(tr ':' '\n' < "$list"); do
    # .../<group>/<artifact>/<version>/<artifact>-<version>.aar -> <group tail>_<artifact>-<version>
    name=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")_$(basename "$aar" .aar)
    dir=$root/$name
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # aapt v1 does not know aapt2's <id name="x"/> shorthand (e.g. lifecycle-runtime 2.3.1)
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      fi
      touch "$dir/.unpacked"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # -u: skip entries already there and not older (cheap on rebuilds)
      if [ -f "$jar" ]; then unzip -q -u "$jar" -d "$classes"; fi
    done
    UNPACKED+=("$dir")
  done
  cp "$list" "$root.stamp"
}

unpack main "$CLASSES"; MAIN_AARS=("${UNPACKED[@]}")
unpack test "$TEST_CLASSES"

S_ARGS=(); PKGS=()
for d in "${MAIN_AARS[@]}"; do
  if [ -d "$d/res" ]; then S_ARGS+=(-S "$d/res"); fi
  # only a library with resources (non-empty R.txt) has an R class its code reads
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*\(^\|[[:space:]]\)package="\([^"]*\)".*/\2/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$( (printf '%s\n' "${PKGS[@]}" | grep -v -x -F "$PKG" || true) | sort -u | paste -sd: -)

if [ -f "$APK" ] && [ -d "$GEN" ] && [ -z "$(find "$RES" "$MANIFEST" "$BUILD/aar-main.classpath" "$0" -newer "$APK" -print -quit)" ]; then
  : # up to date
else
  rm -rf "$GEN"; mkdir -p "$GEN"
  "$AAPT" package -f -m --auto-add-overlay \
    -M "$MANIFEST" -I "$FRAMEWORK_RES" \
    -S "$RES" "${S_ARGS[@]}" \
    ${EXTRA:+--extra-packages "$EXTRA"} \
    -J "$GEN" -F "$APK"
  echo "aapt: R.java for $PKG + $(echo "$EXTRA" | tr ':' '\n' | grep -c . || true) library packages, resource apk $APK"
fi

# read by Robolectric (DefaultManifestFactory) from the test class path
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
PROPS
