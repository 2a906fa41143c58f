#!/bin/sh
# Maven puts no AAR on a class path: unpack the AARs in target/aar into target/classes, and link the
# app's resources with theirs into target/resources.ap_ (read by Robolectric) and their R classes.
set -e
cd "$(dirname "$0")"
gen=target/generated-sources/r
rm -rf target/aar-unpacked "$gen"
mkdir -p target/classes target/aar-unpacked "$gen"
res="-S src/main/res"
packages=""
for aar in target/aar/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml $res --extra-packages "$packages" -F target/resources.ap_ -J "$gen"
# The app's own R and Manifest are the committed ones in src/main/java.
rm -f "$gen"/ellevex/android/rivalo_livescore/R.java "$gen"/ellevex/android/rivalo_livescore/Manifest.java
