#!/bin/bash
# Called by the build (pom.xml, generate-sources): unpacks each AAR of target/aars, puts its
# classes.jar on the class path (main classes for the support library, test classes for
# androidx.test) and runs Debian's aapt over the app's res/ and every library res/ folder,
# writing R.java for the app and each library package, and the resource apk for Robolectric.
set -euo pipefail
mkdir -p "$GEN" "$CLASSES" "$TEST_CLASSES"
res_args=(-S "$BASEDIR/src/main/res")
packages=()
for aar in "$AARS"/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && unzip -q -o "$aar")
    fi
    target="$CLASSES"
    case "$(basename "$aar")" in androidx.*) target="$TEST_CLASSES";; esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target" && unzip -q -o "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$BASEDIR/src/main/AndroidManifest.xml" \
    -I "$FRAMEWORK" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra" -J "$GEN" -F "$APK"
