#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml), after the AARs are copied to target/aar-files:
# - puts each AAR's classes on the class path (unzipped into target/classes);
# - makes R for the app and every AAR package, and the resource APK Robolectric reads, with Debian's aapt;
# - merges the assets and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aars" "$t/classes" "$t/generated-sources/r" "$t/merged-assets" "$t/test-classes/com/android/tools"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/merged-assets/"

for file in "$t"/aar-files/*.aar; do
    dir="$t/aars/$(basename "$file" .aar)"
    [ "$dir" -nt "$file" ] || { rm -rf "$dir"; unzip -qo "$file" -d "$dir"; }
done

res_args=(-S src/main/res)
packages=()
for aar in "$t"/aars/*/; do
    aar=${aar%/}
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/classes"
    for lib in "$aar"/libs/*.jar; do
        [ -f "$lib" ] && unzip -qo "$lib" -d "$t/classes"
    done
    [ -d "$aar/assets" ] && cp -r "$aar/assets/." "$t/merged-assets/"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    # The old support library gives classes only: its resources clash with androidx's.
    case "$package" in android.support.*) continue ;; esac
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt v1 reads <item type="id"/>, not <id/>.
        find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
        res_args+=(-S "$aar/res")
        packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" -A "$t/merged-assets" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/merged-assets
android_custom_package=com.bratevan.diary
PROPS
