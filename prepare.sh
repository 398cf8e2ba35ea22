#!/bin/bash
# Before mvn: puts the AARs' classes in target/classes, links all resources and writes their R classes.
set -e
mvn -q dependency:copy-dependencies -DincludeTypes=aar
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
mkdir -p lib
aapt2 compile --dir ../src/main/res -o app.zip
aapt2 compile --dir $cap/res -o capacitor.zip
res=(-R capacitor.zip)
for aar in dependency/*.aar; do
	lib=lib/$(basename $aar .aar)
	unzip -qo $aar -d $lib
	unzip -qo $lib/classes.jar -d classes
	packages+=:$(grep -o 'package="[^"]*' $lib/AndroidManifest.xml | cut -c10-)
	[ -d $lib/res ] && aapt2 compile --dir $lib/res -o $lib.zip && res+=(-R $lib.zip)
done
aapt2 link -o app.apk -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
	-A ../src/main/assets -A $cap/assets app.zip "${res[@]}" --auto-add-overlay \
	--java gen --custom-package com.getcapacitor.android --extra-packages ${packages:1}
