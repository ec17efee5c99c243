#!/usr/bin/env bash
# Unpacks the AARs that dependency:copy put in <target>/aar (argument: the module's target dir).
# - Each AAR's classes.jar and libs/*.jar are unzipped into <target>/classes, the module's
#   output, which the app module has on its class path. Multiplatform root AARs have no classes.jar.
# - Each AAR stays unpacked in <target>/aar/<name>/ for the app's aapt run. <target>/aapt-libs.txt
#   gets the aapt arguments for them, one a line: -S with each res dir, and --extra-packages with
#   the package of every AAR whose R.txt is not empty (libraries read their own R at run time).
set -euo pipefail
target=$1
packages=()
args=()
mkdir -p "$target/classes"
for aar in "$target"/aar/*.aar; do
  out=${aar%.aar}
  # unpacked once, and again only when dependency:copy has brought a newer file
  if [ ! "$out/.unpacked" -nt "$aar" ]; then
    rm -rf "$out"
    unzip -q "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    # aapt v1 rejects <id name="x"/> (activity, core-viewtree, lifecycle, savedstate);
    # the same id written as <item name="x" type="id"/> links.
    if [ -d "$out/res" ]; then
      find "$out/res" -path '*/values*/*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    fi
    touch "$out/.unpacked"
  fi
  if [ -d "$out/res" ]; then args+=(-S "$out/res"); fi
  if [ -s "$out/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
if [ ${#packages[@]} -gt 0 ]; then args+=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
printf '%s\n' "${args[@]}" > "$target/aapt-libs.txt"
