#!/usr/bin/env bash
# Resource step, run by Maven in generate-sources: Debian's aapt compiles src/main/res together with
# the unpacked AARs' res into the resource apk that Robolectric loads, and writes R for the app, for
# the Kotlin packages that use R unqualified and for every library package. Each AAR's classes.jar
# is unpacked into target/classes, since Maven puts no AAR on a class path.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

res_args=(-S "$root/src/main/res")
packages=(kk.imagelocker kk.lock)
for file in "$aar"/*.aar; do
    d=${file%.aar}
    if [ ! -d "$d" ] || [ "$file" -nt "$d" ]; then
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$file" -d "$d"
    fi
    if [ -d "$d/res" ]; then
        # Debian's aapt reads <item type="id"/> where newer AARs write <id/>.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$d/res")
    fi
    pkg=$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
    if [ -f "$d/classes.jar" ]; then
        (cd "$target/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I "$framework" \
    -J "$gen" \
    --extra-packages "$extra" \
    -F "$target/resources.apk" \
    2> >(grep -v 'libpng warning' >&2)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_merged_assets=$root/src/main/assets
android_custom_package=com.inno.imagelocker
PROPS
