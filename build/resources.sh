#!/usr/bin/env bash
# Builds R and the resource table (target/resources.ap_) from src/main/res and the AARs' res with Debian's aapt2
# against Debian's framework-res.apk, puts the AARs' classes on the class path and tells Robolectric where the
# resources are. Maven runs it at generate-sources (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aapt" "$t/generated-sources/r"
mkdir -p "$t/aapt" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
libs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in "$t"/aars/$kind/*.aar; do
    d=$t/aapt/$(basename "$aar" .aar); mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
    if [ $kind = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o "$d.zip"; libs+=(-R "$d.zip")
    fi
  done
done
aapt2 compile --dir src/main/res -o "$t/aapt/app.zip"
aapt2 link -I "$fw" --manifest src/main/AndroidManifest.xml --auto-add-overlay "${libs[@]}" -R "$t/aapt/app.zip" \
  --java "$t/generated-sources/r" -o "$t/resources.ap_" --extra-packages \
androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:androidx.core:androidx.fragment:\
androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:androidx.recyclerview:\
com.google.android.gms.base:com.google.android.gms.common:com.google.android.gms.maps
echo "android_resource_apk=$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
