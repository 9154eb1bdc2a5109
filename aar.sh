#!/bin/sh
# Run by Maven (generate-sources) after dependency:copy-dependencies put the AARs in
# target/aar/main and target/aar/test. Unpacks each AAR, puts its classes.jar content on
# the class path (target/classes or target/test-classes), and compiles the app's res with
# every AAR's res into target/resources.ap_ and R.java files (one R per library package).
set -e
T=target S= P=
for a in $T/aar/*/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  case $a in */test/*) c=$T/test-classes ;; *) c=$T/classes ;; esac
  unzip -qo "$d/classes.jar" -d $c
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --custom-package com.obdetra.main --extra-packages "${P#:}" \
  -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
