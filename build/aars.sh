#!/usr/bin/env bash
# Run by the pom at generate-sources, with the path of Debian's framework-res.apk. Unpacks the AARs that the
# pom copied to target/aars: their classes go to target/classes; their resources are linked with the app's
# by Debian's aapt, which writes R for the app and every library package, and the resource apk Robolectric loads.
set -e
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/classes $t/r
res=(-S src/main/res)
pkgs=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt 10 takes an id in values only as <item type="id">
    grep -rl '<id ' "$d/res" | xargs -r sed -i 's/<id /<item type="id" /g'
    res+=(-S "$d/res")
  fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$1" -J $t/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
