#!/usr/bin/env bash
# Run by Maven in generate-sources. Does here what the Android build tools would: puts the AARs'
# classes on the class paths, links the resources with Debian's aapt into target/resources.ap_, and
# tells Robolectric where the manifest and that apk are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack() { # unpack AAR into-dir
    local d=$T/aar-x/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
}

res=(); packages=()
for aar in $T/aars/*.aar; do
    unpack "$aar" $T/classes
    d=$T/aar-x/$(basename "$aar" .aar)
    if [ -d "$d/res" ]; then
        # aapt v1 does not know <id name="x"/>.
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in $T/test-aars/*.aar; do # the AARs that only the tests use, such as androidx.test:monitor
    if [ ! -f "$T/aars/$(basename "$aar")" ]; then unpack "$aar" $T/test-classes; fi
done

aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
# These two packages' R classes are committed, with the values that res/values/public.xml pins.
rm -f $T/generated-sources/r/com/norritix/app/R.java $T/generated-sources/r/androidx/recyclerview/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.norritix.app
PROPS
