#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs, puts their classes
# on the class path, and compiles the app's resources with Debian's aapt into R classes and an .ap_
# file that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # unpack <aar folder> <classes folder>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

args=(-S src/main/res)
packages=()
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -A src/main/assets \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" --extra-packages "$extra"
