#!/usr/bin/env bash
# Run by Maven before compiling: puts each AAR's classes on the class path, links the app's,
# Capacitor's and the AARs' resources with aapt into one file for Robolectric, and writes R.java
# for every library package but androidx.coordinatorlayout (src/main/java holds it and the app's).
set -euo pipefail
out=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $out/classes $out/generated-sources/r
for aar in $out/aar/*.aar; do
    mkdir -p "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "../$(basename "$aar")")
    (cd $out/classes && jar xf "../../${aar%.aar}/classes.jar")
done
# aapt1 reads no <id name=".."/> tag
sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' $out/aar/*/res/values*/*.xml
(cd $out/framework-res && jar cfM ../framework-res.jar AndroidManifest.xml resources.arsc)
packages=$(sed -n 's/.*\spackage="\([^"]*\)".*/\1/p' $out/aar/*/AndroidManifest.xml \
    | grep -vx androidx.coordinatorlayout | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $out/framework-res.jar \
    -S src/main/res -S $capacitor/res $(printf -- '-S %s ' $out/aar/*/res) -A $capacitor/assets \
    --custom-package com.getcapacitor.android --extra-packages "$packages" \
    -J $out/generated-sources/r -F $out/resources.ap_
