#!/bin/sh
# Run by Maven in generate-sources. Maven puts no .aar on a class path, so this unpacks every AAR
# that the dependency plugin listed, adds its classes (classes.jar and libs/*.jar) to the class
# folders, and has Debian's aapt make R for the app and for each library package, and the resource
# package that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# build-classpath writes one ':'-joined line with no final newline.
list() { tr ':' '\n' < "$1"; echo; }

rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/android

runtime=$(list $T/aar-runtime.txt)
res=""
packages=""
for aar in $(list $T/aar-test.txt); do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    # AARs that only the tests need (Robolectric's own) go to the test classes.
    dest=$T/test-classes
    if echo "$runtime" | grep -qxF "$aar"; then
        dest=$T/classes
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res="$res -S $dir/res"
        fi
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -q -o "$jar" -d $dest
        fi
    done
done

# The first -S wins on clashes: the app's own resources come first.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -J $T/generated-sources/r -F $T/android/resources.ap_ -S src/main/res $res \
    --extra-packages "${packages#:}"
