#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources) with the AARs it resolved. Unpacks each one, puts its
# classes in target/classes, and has Debian's aapt build the resource APK that Robolectric loads and
# the R classes of Capacitor and of each library.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/aar
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/generated-sources/r target/classes/com/android/tools
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in "$@"; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # Android 10's aapt knows neither <id name=".."/> nor the framework attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' \
      -e 's#android:lStar=#android_lStar=#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -F target/resources.apk -J target/generated-sources/r \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.apk" > target/classes/com/android/tools/test_config.properties
