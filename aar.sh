#!/bin/bash
# Runs in generate-sources after dependency:copy-dependencies put every AAR in target/aar.
# 1) classes.jar (+ libs/*.jar) of each AAR -> target/classes (compile + test class path)
# 2) aapt 1: app + all AAR res -> R.java per library package + target/resources.ap_ for Robolectric
set -euo pipefail
T=target; res=(); pkgs=()
mkdir -p $T/classes $T/generated-sources/r
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)")
  [ -d "$d"/res ] || continue
  res+=(-S "$d"/res)
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J $T/generated-sources/r -F $T/resources.ap_
