#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): what the Android Gradle plugin would do.
# 1. copies src/main/java to target/src-main less the paths in build/excluded.txt;
# 2. unpacks the AARs' jars onto the class path (main into target/classes, test-only into target/test-classes);
# 3. makes the libraries' R classes and the resource table (target/resources.ap_) with Debian's aapt;
# 4. writes the config by which Robolectric finds the manifest, resources and assets.
set -euo pipefail
T=target
rm -rf "$T/src-main"; cp -r src/main/java "$T/src-main"
grep -v '^\s*\(#\|$\)' build/excluded.txt | while read -r p _; do rm -rf "$T/src-main/$p"; done

mkdir -p "$T/tmp"
# the rest runs again whenever this script, the manifest or the app's resources or assets change
stamp=$(cat build/prepare.sh src/main/AndroidManifest.xml $(find src/main/res src/main/assets -type f | sort) | sha1sum)
[ "$(cat "$T/aar/.done" 2>/dev/null)" = "$stamp" ] && exit 0
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/x" "$T/gen-r"
res=()
pkgs=()
for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar); x="$T/aar/x/$name"
    unzip -qo "$aar" -d "$x"
    if [ -f "$T/aar/main/$name.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
    done
    if [ -d "$x/res" ]; then
        # aapt v1 reads neither aapt2's <id name=""/> shorthand nor API 31's android:lStar
        find "$x/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
done
# Robolectric reads the manifest (the one inside resources.ap_ too) with the test host activity that createComposeRule starts
mkdir -p "$T/test-manifest"   # aapt takes a manifest only under the name AndroidManifest.xml
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>|' \
    src/main/AndroidManifest.xml > "$T/test-manifest/AndroidManifest.xml"
# the MiSans fonts are not in the repo: placeholders copied from Debian's fonts-dejavu-core
mkdir -p "$T/res-font/font"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$T/res-font/font/misans_regular.ttf"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf "$T/res-font/font/misans_demibold.ttf"
aapt package -f -m -J "$T/gen-r" -M "$T/test-manifest/AndroidManifest.xml" -A src/main/assets -S src/main/res -S "$T/res-font" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --non-constant-id \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
rm -f "$T/gen-r/com/zalvotra/app/R.java"   # the checked-in R.java stays the app's R
core="$T/gen-r/androidx/core/R.java"
sed -i 's|^\(\s*\)public static int ColorStateListItem_lStar=\(.*\)$|&\n\1public static int ColorStateListItem_android_lStar=\2|' "$core"
javac -nowarn -d "$T/classes" $(find "$T/gen-r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalvotra.app
android_merged_assets=$PWD/src/main/assets
CFG
echo "$stamp" > "$T/aar/.done"
