#!/usr/bin/env bash
# Run by Maven at generate-sources (exec-maven-plugin). Maven resolves the Android libraries as
# AARs but puts none on a class path: this unpacks each one, puts its classes.jar and libs/*.jar
# into target/classes (compile scope) or target/test-classes (test scope), and links every AAR's
# res/ with the app's res/ through Debian's aapt2 into R.java (the app's and each library's
# package) and target/resources.ap_, which Robolectric loads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
A=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$A/x" "$A/flat" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# unpack <list file> <class dir>: prints each unpacked AAR folder
unpack() {
    for aar in $(tr ':' ' ' < "$1"); do
        local d=$A/x/$(basename "$aar" .aar)
        if [ ! -f "$d/.unpacked" ]; then
            rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d" && touch "$d/.unpacked"
        fi
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        echo "$d"
    done
}

mapfile -t MAIN < <(unpack "$A/compile.txt" "$T/classes")
mapfile -t ALL < <(unpack "$A/test.txt" "$T/test-classes")

# Resources: Maven lists direct dependencies first, so they are linked last and win conflicts;
# the app's own res comes after all of them.
overlays=()
packages=()
for ((i=${#MAIN[@]}-1; i>=0; i--)); do
    d=${MAIN[$i]}
    [ -d "$d/res" ] || continue
    flat=$A/flat/$(basename "$d").zip
    [ -f "$flat" ] || aapt2 compile --dir "$d/res" -o "$flat"
    overlays+=("$flat")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # androidx.cardview.R is the project's own copy (src/main/java), with fixed ids.
    [ "$pkg" = androidx.cardview ] || packages+=("$pkg")
done
rm -f "$A/flat/app.zip"
aapt2 compile --dir src/main/res -o "$A/flat/app.zip"

args=("${overlays[0]}")
for flat in "${overlays[@]:1}" "$A/flat/app.zip"; do args+=(-R "$flat"); done
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt2 link --auto-add-overlay --no-version-vectors \
    --manifest src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --stable-ids build/stable-ids.txt \
    --java "$T/generated-sources/r" --output-text-symbols "$T/R.txt" \
    -o "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.evrinix.android.evrinix2
PROPS
