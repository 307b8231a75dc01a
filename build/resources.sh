#!/bin/bash
# Packages the app's resources with the AARs' resources through Debian's aapt (the R classes of the
# libraries, the resource apk that Robolectric loads), unpacks the AARs' classes into
# target/classes, where Maven has no AAR on the class path, and writes Robolectric's test_config.properties. Run by Maven in generate-sources.
set -euo pipefail
shopt -s nullglob
target=$PWD/target
aars=$target/aar
gen=$target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
for file in "$aars"/*.aar; do
    rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
done
# aapt does not know android:lStar (API 31), nor the <id> tag.
sed -i '/lStar/d' "$aars/core/res/values/values.xml"
sed -i 's/<id name=/<item type="id" name=/' "$aars"/*/res/values/values.xml
res=() packages=()
for aar in "$aars"/*/; do
    if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    (cd "$target/classes" && for jar in "$aar"classes.jar "$aar"libs/*.jar; do jar xf "$jar"; done)
done
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A src/main/assets -J "$gen" -F "$target/app.ap_"
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm "$gen/app/velletro/player/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=app.velletro.player
PROPS
