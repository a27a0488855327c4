#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class paths and
# compiles the Android resources with Debian's aapt into R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() { # $1: folder of copied AARs, $2: class folder
  local aar dir
  for aar in $(find "$1" -name '*.aar' | sort); do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
    fi
    mkdir -p "$2"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'; done
    if [ "$2" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_dirs+=(-S "$dir/res")
    fi
  done
}

res_dirs=()
unpack "$target/aars/main" "$target/classes"
main_aars=$(find "$target/aars/main" -name '*.aar' -printf '%f\n' | sort)
mkdir -p "$target/aars/test-only"
for aar in $(find "$target/aars/test" -name '*.aar'); do
  grep -qx "$(basename "$aar")" <<<"$main_aars" || cp "$aar" "$target/aars/test-only/"
done
unpack "$target/aars/test-only" "$target/test-classes"

packages=com.veldevia.vikslib:androidx.appcompat:androidx.appcompat.resources:androidx.core
packages=$packages:androidx.fragment:androidx.recyclerview:androidx.coordinatorlayout:androidx.transition
packages=$packages:androidx.viewpager2:androidx.browser:com.google.android.material
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_dirs[@]}" -A src/main/assets --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric finds the compiled resources through this file on the test class path.
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=veldevia.trainlocator
PROPS
