#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs that copy-dependencies put in target/aar,
# puts their classes in target/classes, links the app's and the libraries' resources with Debian's
# aapt (packages aapt, android-framework-res) and writes Robolectric's test config.
set -eu
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# nothing changed since the last run: keep its output
if [ -f "$T/resources.ap_" ] && [ -z "$(find pom.xml tools src/main/res src/main/AndroidManifest.xml -newer "$T/resources.ap_")" ]; then
    exit 0
fi
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/ids-res"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/ids-res/values"

res_dirs=() packages=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar-x/$(basename "$aar" .aar)
    [ -d "$d" ] && continue   # test scope lists the runtime AARs again
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
    done
    # test AARs bring classes only
    case "$aar" in "$T"/aar/test/*) continue ;; esac
    [ -d "$d/res" ] || continue
    # aapt v1 reads neither <id name=".."/> nor a format on an android: attr
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr) format="[^"]*" (name="android:[^"]+")#\1 \2#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' {} +
    res_dirs+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

# library layouts use @id/x before @+id/x: declare every id once
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$T"/aar-x/*/res src/main/res | sort -u |
        sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
    echo '</resources>'
} > "$T/ids-res/values/ids.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -S "$T/ids-res" \
    -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the app's own R stays the one in src/main/java
rm "$T/generated-sources/r/ru/lorrevex/scanner/R.java"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ru.lorrevex.scanner
EOF
