#!/bin/bash
# usage: aapt-package.sh <srcdir with AndroidManifest.xml, res/, assets/> <builddir> [extra R packages a:b:c] [regex of AAR names whose res/ is skipped]
# Unpacks each AAR copied to <builddir>/aar-files, unzips its jars into <builddir>/classes, then has aapt write
# R.java (one id space) for the app, every AAR package and the extra packages, and <builddir>/resources.ap_.
set -euo pipefail
base=$1; build=$2; extra=${3:-}; skip=${4:-^$}
aars=$build/aars; classes=$build/classes
mkdir -p "$aars" "$classes" "$build/gen"
S=(); P=()
for f in "$build"/aar-files/*.aar; do
  name=$(basename "$f" .aar); d=$aars/$name
  if [ ! -f "$d/AndroidManifest.xml" ] || [ "$f" -nt "$d/AndroidManifest.xml" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$classes" && jar xf "$j"); fi
  done
  [[ $name =~ $skip ]] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$classes/META-INF"
[ -n "$extra" ] && P+=(${extra//:/ })
pkgs=$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)
A=(); [ -d "$base/assets" ] && A=(-A "$base/assets")
exec aapt package -f -m --auto-add-overlay \
  -M "$base/AndroidManifest.xml" -S "$base/res" "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" \
  -J "$build/gen" -F "$build/resources.ap_"
