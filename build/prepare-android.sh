#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpack the AARs and the apklib that
# maven-dependency-plugin copied to target/, generate the binder interfaces with Debian's aidl,
# the R classes and the resource apk with Debian's aapt, and Robolectric's test config.
set -euo pipefail
T=target
APP_ID=$(sed -n 's/.*APPLICATION_ID = "\(.*\)";/\1/p' src/main/java/de/syvorix/BuildConfig.java)
mkdir -p $T/apklib $T/classes $T/test-classes/com/android/tools $T/aar $T/generated-sources/aidl $T/generated-sources/r

res_dirs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'; done
  fi
  [ -d "$d/res" ] && res_dirs+=(-S "$d/res")
done
for aar in $T/test-aars/*.aar; do
  d=$T/aar/test-$(basename "$aar" .aar)
  [ -d "$d" ] || { unzip -qo "$aar" -d "$d"; unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*'; }
done
apklib=$(ls $T/aars/*.apklib | head -1)
[ -d $T/apklib/pulltorefresh ] || unzip -qo "$apklib" -d $T/apklib/pulltorefresh

# The manifest Robolectric and aapt read: the application id and fully qualified class names.
sed -e "s/package=\"de.syvorix\"/package=\"$APP_ID\"/" \
    -e 's/android:name="\.radio/android:name="de.syvorix.radio/' \
    -e "s/\${applicationId}/$APP_ID/" src/main/AndroidManifest.xml > $T/AndroidManifest.xml

aidl --lang=java -Isrc/main/aidl -o$T/generated-sources/aidl src/main/aidl/de/syvorix/radio/*.aidl

aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res \
  -S $T/apklib/pulltorefresh/res "${res_dirs[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --custom-package de.syvorix \
  --extra-packages com.handmark.pulltorefresh.library:androidx.appcompat.resources:androidx.appcompat:androidx.constraintlayout.widget:androidx.core:androidx.fragment:androidx.media:androidx.recyclerview:com.google.android.exoplayer2.core:com.google.android.gms.base:com.google.android.gms.common \
  -F $T/app.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=de.syvorix
EOT
