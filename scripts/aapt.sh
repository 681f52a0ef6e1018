#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, res for aapt) and runs aapt to
# make R and target/resources.ap_. Run by Maven's generate-sources phase from the project root.
set -e
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p target/classes target/generated-sources/r
res=()
pkgs=()
for a in target/aar/*.aar; do
  d="${a%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "../$(basename "$a")")
  fi
  if [ -f "$d/classes.jar" ]; then
    (cd target/classes && jar xf "../../$d/classes.jar")
  fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then
    pkgs+=("$p")
  fi
done
rm -rf target/classes/META-INF
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework_res" -J target/generated-sources/r \
  --extra-packages "$extra" -F target/resources.ap_
