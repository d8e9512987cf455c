#!/bin/bash
# Android steps that Maven lacks: unpack the AARs that maven-dependency-plugin copied into
# target/aars, put their classes on the class paths, link the resources with Debian's aapt
# (writing R for the app and every library) and point Robolectric at the result.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets
RES_ARGS=()
PACKAGES=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # androidx.test's monitor comes with Robolectric and belongs to the tests only.
    case "$name" in
        androidx.test*) dest=$T/test-classes ;;
        *) dest=$T/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$dest"
    fi
    case "$name" in
        # These res dirs clash in aapt (layout_insetEdge defined twice) or are not needed.
        androidx.core.core-*|androidx.coordinatorlayout*|com.google.android.gms.play-services-basement*|androidx.test*) continue ;;
    esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && PACKAGES+=("$pkg")
    fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/res.ap_ \
    --extra-packages "$EXTRA"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/res.ap_
android_custom_package=com.tellalio.www.tellalio
PROPS
