#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes, their resources beside the app's to Debian's aapt, which writes R for the app and
# each library package (target/generated-sources/r) and the resource apk that Robolectric reads.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
# newest first is overwritten last: androidx.versionedparcelable 1.1.1 over the support one
for f in $(ls -r $t/aars/*.aar); do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $t/classes/META-INF
# aapt v1 can't read three androidx forms: <id name=, android:lStar (API 31) and attrs that
# support-compat defined first
for f in $t/aar/androidx.*/res/values/values.xml; do
  sed -i -e 's/<id name=/<item type="id" name=/' -e '/name="android:lStar"/d' "$f"
  perl -0pi -e 's{<attr (?:format="\w+" )?name="(fontProviderFetch\w+|fontStyle)">.*?</attr>}{<attr name="$1"/>}gs' "$f"
done
pkgs=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=whatsapp.id.groups.groups
CONF
