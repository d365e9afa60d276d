#!/usr/bin/env bash
# Makes the Android resources for the build (run by Maven at generate-sources):
# unpacks each AAR that Maven copied, runs Debian's aapt over the app's res/ and every AAR's res/
# (R.java for the app and each library package, and one resources apk), and writes the
# test_config.properties through which Robolectric finds the manifest and that apk.
set -euo pipefail
base=$1 aars=$2 framework=$3
target=$base/target
gen=$target/generated-sources/r
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
done
res=(-S "$base/src/main/res")
for dir in "$aars"/*/res; do res+=(-S "$dir"); done
# the library packages whose code reads its own R
packages=androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.coordinatorlayout
packages+=:androidx.core:androidx.drawerlayout:androidx.fragment:androidx.navigation:androidx.navigation.common
packages+=:androidx.navigation.fragment:androidx.navigation.ui:androidx.recyclerview:androidx.transition
packages+=:androidx.viewpager2:com.google.android.gms.base:com.google.android.gms.common
packages+=:com.google.android.gms.maps:com.google.android.material:org.osmdroid.library
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$packages" \
  -F "$target/resources.apk"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=info.taxi3.taxiservice
PROPS
