#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of the AndroidX AARs on the class
# path, gives those libraries their R classes, and links res/ with Debian's aapt into the resource
# APK that Robolectric loads (found through com/android/tools/test_config.properties).
# $1: the build directory (target); $2: the framework-res.apk that aapt links against.
set -euo pipefail
target=$1 framework=$2 main=$(cd "$(dirname "$0")/../src/main" && pwd)
ids=$target/generated-res/values
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$ids" "$target/generated-sources/r"
unpack() { # $1: folder of AARs, $2: where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    unzip -qo "$aar" classes.jar -d "$target/aar/x" && unzip -qo "$target/aar/x/classes.jar" -d "$2" -x 'META-INF/*'
    rm -f "$target/aar/x/classes.jar"
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"
packages=() names=""
for aar in "$target"/aar/main/*.aar; do
  found=$(unzip -p "$aar" R.txt 2>/dev/null | awk '$1 == "int" && $2 == "id" {print $3}' || true)
  [ -n "$found" ] || continue
  packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
  names+="$found"$'\n'
done
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  sort -u <<< "$names" | sed '/^$/d; s|.*|    <item type="id" name="&" />|'
  echo '</resources>'
} > "$ids/androidx_ids.xml"
link() {
  aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" -S "$target/generated-res" \
    -I "$framework" -J "$target/generated-sources/r" "$@"
}
link -F "$target/resources.ap_"
for package in "${packages[@]}"; do link --custom-package "$package"; done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
