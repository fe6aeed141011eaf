#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that copy-dependencies put into
# target/aars, puts their classes on the class path, makes R and the resource table with
# Debian's aapt, and tells Robolectric where the manifest and resources are.
set -e
T=${T:-target}; A=target/aars; PKG=de.garlevik.www.haussteuerung
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r src/main/assets
for f in $A/*.aar; do
  d=$T/aar/$(basename ${f%.aar}); rm -rf $d; unzip -qo $f -d $d
  case $(basename $d) in monitor|espresso-idling-resource) out=$T/test-classes;; *) out=$T/classes;; esac
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $out; fi
done
S=""
for l in appcompat-resources appcompat cardview coordinatorlayout core material play-services-base play-services-basement recyclerview transition viewpager2; do
  S="$S -S $T/aar/$l/res"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --custom-package $PKG \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.coordinatorlayout:androidx.recyclerview:androidx.transition:androidx.viewpager2:com.google.android.material:com.google.android.gms.base:com.google.android.gms.common \
  -J $T/generated-sources/r -F $T/resources.ap_
P=$T/test-classes/com/android/tools; mkdir -p $P
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$(realpath $T)/resources.ap_" $PKG > $P/test_config.properties
