#!/bin/bash
# Unpacks the AARs; aapt packages all resources into target/app.apk and writes R.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=
for a in dependency/*.aar; do
    d=${a%.aar}
    unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
    [ -d $d/res ] && res+=(-S $d/res)
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt 1 knows neither <id name=…/> nor android:lStar.
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' dependency/*/res/values*/*.xml
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -S $cap/res \
    -A ../src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F app.apk -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
