#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes onto the class
# paths), then has Debian's aapt make R for the app and each AAR package with resources, and the
# resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=target/aar-unpacked
rm -rf "$unpacked" target/generated-sources/r
mkdir -p "$unpacked" target/classes target/test-classes target/generated-sources/r
res_args=()
packages=()
for dir in target/aars/*; do
  [ -d "$dir" ] || continue
  case "$(basename "$dir")" in
    test) classes=target/test-classes ;;
    *) classes=target/classes ;;
  esac
  for aar in "$dir"/*.aar; do
    [ -f "$aar" ] || continue
    out="$unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
      res_args+=(-S "$out/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  ${extra:+--extra-packages "$extra"} \
  -J target/generated-sources/r -F target/resources.ap_
