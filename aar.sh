#!/usr/bin/env bash
# Run by the Maven build. "main": unpacks the classes of each runtime aar into target/classes and
# makes R and the resources apk (target/resources.apk) with aapt. "test": unpacks the classes of the
# test-only aars into target/test-classes.
set -e
cd "$(dirname "$0")/target"

unpack() { # aar, classes folder
    local dir="aar/$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

if [ "$1" = test ]; then
    for aar in test-aars/*.aar; do
        [ -f "aars/$(basename "$aar")" ] || unpack "$aar" test-classes
    done
    exit 0
fi

res=() packages=()
for aar in aars/*.aar; do
    unpack "$aar" classes
    dir="aar/$(basename "$aar" .aar)"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

rm -rf generated-sources/r && mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r --extra-packages "$extra" -F resources.apk
# The first commit holds its own Manifest class.
rm -f generated-sources/r/com/payment/app/Manifest.java
