#!/bin/bash
# Links the app's resources with those of its AARs through Debian's aapt: writes R.java for the app
# and for each AAR package that has resources, the resource APK Robolectric reads, and puts the AARs'
# classes where javac and surefire see them. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${T:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for f in $T/aar-files/*.aar; do
  aar=$T/aars/$(basename "$f" .aar)/
  [ -d "$aar" ] || unzip -qo "$f" -d "$aar"

  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ] && res+=(-S "$aar"res)
  if [ -s "$aar"R.txt ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I $FRAMEWORK \
  -J $T/generated-sources/r -F $T/resources.ap_ ${extra:+--extra-packages "$extra"}
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.peldavo.nplayer.pro
PROPS
