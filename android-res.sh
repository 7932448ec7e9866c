#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the support library's AARs, puts their
# classes on the class path and makes R.java and the resources package with Debian's aapt.
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=()
for aar in $t/aar/*.aar; do
	d=$t/aar/$(basename "$aar" .aar)
	rm -rf "$d"
	unzip -q -o "$aar" -d "$d"
	out=$t/classes
	case "$aar" in */androidx.*) out=$t/test-classes ;; esac
	if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
	if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
	-J $t/generated-sources/r -F $t/resources.ap_ \
	--extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview
