#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt (R.java and target/resources.ap_), unpacks the
# support-library AARs onto the class path and writes Robolectric's test_config.properties.
# Run by Maven in generate-sources; arguments: the app's package, the build directory.
set -e
T=${2:-target}
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES=(); ASSETS=(); PKGS=""
# unzip exits 11 when a jar holds nothing but META-INF
unjar() { unzip -qo "$1" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? = 11 ]; }
for a in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" $T/classes; done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  while read -r line; do
    p=$(echo "$line" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && PKGS="$PKGS:$p"
  done < "$d/AndroidManifest.xml"
done
for a in $T/test-aars/*.aar; do
  d=$T/aar-x/test-$(basename "$a" .aar)
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" $T/test-classes
done
[ -d src/main/assets ] && ASSETS+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  --extra-packages "${PKGS#:}" -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$(cd $T && pwd)/resources.ap_" "$1" \
  > $T/test-classes/com/android/tools/test_config.properties
