#!/usr/bin/env bash
# Runs Debian's aapt over the app's res/ and the res/ of each unpacked library: it writes R.java for
# com.renvoria.waimai, com.brivevel.waimai and each library package, the resource package that
# Robolectric reads in its binary mode, and test_config.properties that points Robolectric at both.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$target/unpacked"
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
# Unpacks each AAR (and the PullToRefresh apklib) once; their classes.jar go onto the class paths.
unpack() { [ -d "$2" ] || { mkdir -p "$2" && (cd "$2" && jar xf "$1"); }; }
unpack "$unpacked/pulltorefresh.apklib" "$unpacked/pulltorefresh"
for aar in "$unpacked"/aar/*.aar; do
  unpack "$aar" "${aar%.aar}"
  (cd "$target/classes" && jar xf "${aar%.aar}/classes.jar")
done
for aar in "$unpacked"/test-aar/*.aar; do
  unpack "$aar" "${aar%.aar}"
  (cd "$target/test-classes" && jar xf "${aar%.aar}/classes.jar")
done
packages="com.brivevel.waimai"
res=(-S "$base/src/main/res")
for lib in "$unpacked"/pulltorefresh "$unpacked"/aar/*/; do
  [ -f "$lib/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    res+=(-S "$lib/res")
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_resource_apk=$target/resources.ap_
android_custom_package=com.renvoria.waimai
PROPS
