#!/usr/bin/env bash
# Called by the build (generate-sources) in target/: unpacks each copied AAR's classes beside the
# app's (the test-only ones beside the tests'), compiles the resources with Debian's aapt into the
# resource apk and the libraries' R classes (the checked-in R.java files stand for com.elleto.tv and
# androidx.recyclerview), and tells Robolectric where the manifest and the apk are.
# Usage: android-resources.sh PROJECT_DIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1 framework=$2
rm -rf aarx gen
mkdir -p aarx gen classes test-classes/com/android/tools
res=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d "aarx/$name"
  out=classes
  case $name in monitor-*|espresso-*) out=test-classes ;; esac
  for jar in "aarx/$name/classes.jar" "aarx/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ -d "aarx/$name/res" ] && res+=(-S "aarx/$name/res")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" -I "$framework" \
  -F resources.ap_ -J gen \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.recyclerview
rm gen/com/elleto/tv/R.java gen/androidx/recyclerview/R.java
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.elleto.tv
PROPS
