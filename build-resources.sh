#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that Maven copied to target/aar, puts their classes
# into target/classes, and compiles the app's, Capacitor's and the AARs' resources and assets with
# Debian's aapt into target/resources.apk, writing the libraries' R classes to target/gen.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=
rm -rf target/gen target/assets && mkdir -p target/gen target/classes target/assets
for aar in target/aar/*.aar; do
  dir=target/unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt1 rejects <id name="..."/> in values; the same id written as an item passes.
    find "$dir/res" -name "*.xml" -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
cp -r $cap/assets/. src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I target/aar/android-all-14-robolectric-10818077.jar -F target/resources.apk -J target/gen \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
