#!/bin/bash
# Puts the unpacked AARs' classes where javac, kotlinc and surefire see them, then builds
# com.zennoro.csgo.R and the resource APK (target/resources.ap_) with Debian's aapt from the
# app's and every AAR's resources together.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt
res=(); pkgs=()
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
for d in $T/aar/*/; do
  if [ -f "$d/classes.jar" ]; then
    case "$d" in *monitor*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    unzip -qo "$d/classes.jar" -d $out
  fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # Two things that only the newer aapt2 accepts: format on android: attrs in a
    # declare-styleable, and ids referred to before they are declared.
    find "$d/res" -path '*/values*/*.xml' -exec sed -E -i 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/aapt -F $T/resources.ap_ \
  --custom-package com.zennoro.csgo --extra-packages "$extra"
