#!/bin/bash
# Run by exec-maven-plugin (generate-sources) in the project folder with the build folder as $1.
# Unpacks the Support Library AARs (target/aar), puts their classes on the class path and makes
# R for the app and for each library package, plus the resource package Robolectric loads.
set -euo pipefail
OUT=${1:-target}
GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN" "$OUT/classes"
res=(); pkgs=()
for aar in "$OUT"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$OUT/classes"; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -0 "" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$GEN" -F "$OUT/app.ap_"
