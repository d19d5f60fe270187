#!/usr/bin/env bash
# Android step of the Maven build, run by exec-maven-plugin in phase generate-sources.
#   android-prepare.sh <basedir> <builddir> <app package> <framework-res.apk>
# Inputs (made by maven-dependency-plugin in phase initialize):
#   <builddir>/android/aars.txt                       ':'-separated paths of every resolved .aar (all scopes, class path order)
#   <builddir>/android/kotlin-android-extensions.jar  the compiler plugin as published
# Outputs:
#   <builddir>/classes/**                              classes.jar (+ libs/*.jar) of every AAR
#   <builddir>/generated-sources/r/**/R.java           R of the app package and of every library package (merged ids)
#   <builddir>/android/resources.ap_                   linked resources + binary manifest + assets (Robolectric binary mode)
#   <builddir>/android/R.txt                           symbol list
#   <builddir>/test-classes/com/android/tools/test_config.properties
#   <builddir>/android/kotlin-android-extensions-unshaded.jar
# Needs: bash, sed, find, awk, paste, java (JDK >= 11, runs the two .java helpers as scripts), aapt.
set -euo pipefail

BASEDIR=$1
BUILD=$2
PKG=$3
FRAMEWORK_RES=$4

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
OUT=$BUILD/android
AAR_DIR=$OUT/aar
CLASSES=$BUILD/classes
RGEN=$BUILD/generated-sources/r
APK=$OUT/resources.ap_

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$AAR_DIR" "$RGEN"
mkdir -p "$AAR_DIR" "$RGEN" "$CLASSES" "$BUILD/test-classes/com/android/tools"

# 1. Kotlin Android Extensions compiler plugin: undo the com.intellij relocation (see Unshade.java).
java "$BASEDIR/scripts/Unshade.java" "$OUT/kotlin-android-extensions.jar" "$OUT/kotlin-android-extensions-unshaded.jar"

# 2. Explode every AAR; classes.jar goes to target/classes (compile + test class path).
java "$BASEDIR/scripts/ExplodeAars.java" "$OUT/aars.txt" "$AAR_DIR" "$CLASSES" > "$OUT/aar-dirs.txt"
mapfile -t aar_dirs < "$OUT/aar-dirs.txt"

res_args=()
pkgs=()
for d in "${aar_dirs[@]}"; do
  lib_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # Like AGP: an R class for every library whose R.txt lists symbols, even if the AAR has no res/
  # (its code may read R.id.x / R.styleable.y of its dependencies through its own R class).
  if [ -n "$lib_pkg" ] && [ -s "$d/R.txt" ]; then pkgs+=("$lib_pkg"); fi
  # AARs ship no R classes (none in this set); if one did, its ids would be wrong: drop it, ours replace it.
  if [ -n "$lib_pkg" ]; then rm -f "$CLASSES/${lib_pkg//.//}/R.class" "$CLASSES/${lib_pkg//.//}"/R\$*.class; fi

  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    # AAR res is written for aapt2. Rewrite the forms Debian's aapt (v1) rejects:
    #  <id name="x"/>                                   -> <item type="id" name="x"/>     (lifecycle 2.3, savedstate 1.1)
    #  <attr format="float" name="android:alpha"/>      -> <attr name="android:alpha"/>   (constraintlayout 2.x styleables)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -E -i \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    #  attr="@id/y" used before y is declared (aapt2 accepts it) -> "@+id/y"            (material >= 1.3 layouts)
    find "$d/res" \( -path '*/layout*' -o -path '*/xml*' \) -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    res_args+=(-S "$d/res")
    if [ -n "$lib_pkg" ]; then pkgs+=("$lib_pkg"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | awk -v app="$PKG" 'NF && $0 != app && !seen[$0]++' | paste -s -d: -)

# 3. Link. The first -S wins: app res, then library res in class path order (consumers before their dependencies).
asset_args=()
if [ -d "$APP_ASSETS" ]; then asset_args=(-A "$APP_ASSETS"); fi
aapt package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  --min-sdk-version 24 --target-sdk-version 29 \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$APP_RES" "${res_args[@]}" \
  "${asset_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$RGEN" \
  --output-text-symbols "$OUT" \
  -F "$APK"

# 4. Robolectric 4.18.1 (binary resources) reads these three keys from the test class path.
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
EOF

echo "android-prepare: ${#aar_dirs[@]} AARs; R for $PKG and ${extra//:/ }"
