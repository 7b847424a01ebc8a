#!/bin/bash
# generate-sources step of pom.xml: puts the AARs' jars on the class paths and runs aapt over all
# resources, giving R for the app and each library, BuildConfig and Robolectric's test_config.
set -euo pipefail
PKG=com.daltaren.contenedores
T=$PWD/target A=$PWD/target/aar G=$PWD/target/generated-sources/r
# Up to date: nothing it reads is newer than its last run, and its outputs are there.
if [ -f "$A/hecho" ] && [ -f "$G/${PKG//.//}/BuildConfig.java" ] && [ -d "$T/classes/androidx" ] &&
   [ -f "$T/test-classes/com/android/tools/test_config.properties" ] &&
   [ -z "$(find pom.xml tools src/main/AndroidManifest.xml src/main/res -newer "$A/hecho" | head -1)" ]; then exit 0; fi
rm -rf "$A/x" "$A/res" "$G"
mkdir -p "$A/x" "$A/res" "$G/${PKG//.//}" "$T/classes" "$T/test-classes/com/android/tools"
pkgs=() res=()
for f in "$A"/test/*.aar; do
  n=$(basename "$f" .aar) d=$A/x/$(basename "$f" .aar)
  out=$T/test-classes; [ -e "$A/main/$n.aar" ] && out=$T/classes
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [[ " ${pkgs[*]} " != *" $p "* ]] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$A/res/$n"; res+=(-S "$A/res/$n")
  fi
done
# aapt v1 knows neither <id name=.../> nor android:lStar (API 31).
find "$A/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's#</id>#</item>#g' -e '/<attr[^>]*name="android:lStar"/d' {} +
# Tests also start Compose's ComponentActivity (declared by ui-test-manifest).
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$A/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$G" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --min-sdk-version 26 --target-sdk-version 35
# androidx.core reads ColorStateListItem_android_lStar, dropped above.
sed -i 's/\(\s*public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' \
  "$G/androidx/core/R.java"
printf 'package %s;\n\npublic final class BuildConfig {\n  public static final boolean DEBUG = true;\n  public static final String APPLICATION_ID = "%s";\n}\n' \
  "$PKG" "$PKG" > "$G/${PKG//.//}/BuildConfig.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$A/AndroidManifest.xml" "$T/resources.ap_" "$PKG" > "$T/test-classes/com/android/tools/test_config.properties"
touch "$A/hecho"
