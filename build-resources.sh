#!/usr/bin/env bash
# Run by Maven with the pom's AARs ("group:artifact:version[:type]"): puts their classes into
# target/classes and compiles all resources with aapt into target/resources.apk and target/gen.
set -e
# The AARs' POMs name AARs as jars and pin clashing versions: each is copied alone.
mkdir -p target/aar
{
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId><version>1</version><dependencies>"
  for aar in $1; do
    IFS=: read -r group artifact version type <<< "$aar"
    echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>${type:-aar}</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo "</dependencies></project>"
} > target/aar/pom.xml
mvn -q -B -f target/aar/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=.
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=
rm -rf target/gen target/assets && mkdir -p target/gen target/classes target/assets
for aar in target/aar/*.aar; do
  dir=target/unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt1 rejects <id name="..."/>; it takes the same id as an item.
    find "$dir/res" -name "*.xml" -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
cp -r $cap/assets/. src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I target/aar/android-all-14-robolectric-10818077.jar -F target/resources.apk -J target/gen \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
