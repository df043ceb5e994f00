#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that Maven resolved (classes onto the class path),
# runs Debian's aapt to make R for the app and each library, and tells Robolectric where the resources are.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar/exploded && mkdir -p $T/aar/exploded $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/android
RES=(-S src/main/res)
PKGS=()
explode() { # $1 aar, $2 class output dir
  local d=$T/aar/exploded/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || true; done
  if [ -d "$d/res" ]; then
    # aapt 1 does not know <id name="x"/> in values
    grep -rl '<id name=' "$d/res" 2>/dev/null | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  fi
}
for a in $T/aar/main/*.aar; do [ -f "$a" ] && explode "$a" $T/classes; done
for a in $T/aar/test/*.aar; do
  [ -f "$a" ] && [ ! -f "$T/aar/main/$(basename "$a")" ] && explode "$a" $T/test-classes
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" ${EXTRA:+--extra-packages $EXTRA} \
  -J $T/generated-sources/aapt -F $T/android/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.pconnect.connect.android
P
