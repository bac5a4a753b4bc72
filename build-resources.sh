#!/usr/bin/env bash
# Called by the pom (antrun, generate-sources) after maven-dependency-plugin copied the AARs to
# target/aar/main (compile scope) and target/aar/test (test scope).
#  - unpacks each AAR and extracts its classes.jar (and libs/*.jar) into target/classes (main) or
#    target/test-classes (test)
#  - runs aapt once: R.java for the app package and every library package, and the resource APK
#    (app res + all AAR res) that Robolectric loads
#  - writes com/android/tools/test_config.properties on the test class path
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

extract() {          # $1 = zip file, $2 = dest dir
  if command -v unzip > /dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$base/$1"); fi
}

unpack_classes() {   # $1 = aar file, $2 = classes output dir; prints the unpacked dir
  local dir="$T/aar/unpacked/$(basename "$1" .aar)"
  rm -rf "$dir"; mkdir -p "$dir" "$2"
  extract "$1" "$dir"
  local j
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$2" && rm -rf "$2/META-INF"
  done
  echo "$dir"
}

res_args=(-S src/main/res)          # first -S wins: app resources override library ones
pkgs=()
for aar in "$T"/aar/main/*.aar; do
  dir=$(unpack_classes "$aar" "$T/classes")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then      # a library with resources needs its own R class
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$aar" ] && unpack_classes "$aar" "$T/test-classes" > /dev/null
done

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_custom_package=fr.lorvazo.genealogy
PROPS
