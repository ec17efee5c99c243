#!/usr/bin/env bash
# One aapt run over the app's and every library's resources. Arguments: the project's root, the
# app's target dir, then the aapt-libs.txt files that deps/unpack-aars.sh wrote (each library's
# -S res dir and their --extra-packages, one argument a line). It makes:
# - target/generated-sources/r: R.java for the app and for each library package with resources
#   (the libraries read their own R classes at run time); kotlinc reads them, javac compiles them;
# - target/resources.ap_: the resource package Robolectric loads: the app's manifest, every
#   resource, and the assets (src/main/assets if present, and target/assets);
# - target/generated-test-resources/com/android/tools/test_config.properties: where Robolectric
#   finds the manifest and the resource package (it reads only these three keys; library manifests
#   are not merged).
set -euo pipefail
root=$(realpath "$1") target=$2
shift 2

libs=()
packages=()
for file in "$@"; do
  while read -r arg; do
    if [ "$arg" = --extra-packages ]; then read -r arg; packages+=("$arg"); else libs+=("$arg"); fi
  done < "$file"
done
libs+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")

assets=()
if [ -d "$root/src/main/assets" ]; then assets+=(-A "$root/src/main/assets"); fi
# target/assets: assets that the build makes rather than the repository holds (a later step copies
# an npm package's dist file here).
mkdir -p "$target/assets"
# the SIP library that sip.html loads by relative path, from the npm package (npm ci ran before)
cp "$root/node_modules/jssip/dist/jssip.min.js" "$target/assets/"
assets+=(-A "$target/assets")

# core's values.xml names android:attr/lStar, which the API 29 framework-res.apk (Debian's
# android-framework-res) lacks: a tiny package named android declares it with its public id
# 0x01010647 (as in android-all's android.R.attr), so R.styleable.ColorStateListItem keeps it.
lstar=$target/lstar
mkdir -p "$lstar/res/values"
echo '<manifest package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar.apk"

mkdir -p "$target/generated-sources/r"
# aapt warns at each use of lStar that its id lies past framework-res's attrs: expected, filtered.
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${libs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$lstar.apk" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  2> >(grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' >&2)

config=$target/generated-test-resources/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.avrkrdial
PROPERTIES
