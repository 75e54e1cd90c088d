#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by maven-antrun-plugin before compiling.
# Maven puts no AAR on a class path: each AAR that maven-dependency-plugin copied to target/aars
# is unzipped, and its classes go into target/classes. Its res/ goes to aapt with the app's own
# resources; aapt writes the resource apk and the libraries' R classes (the app's R is the
# committed src/main/java/com/landavo/app/R.java). BuildConfig gets the pom's version, and
# test_config.properties tells Robolectric where the manifest and resources are.
# Usage: build/android.sh <version> <framework-res.apk>
set -euo pipefail
version=$1 framework=$2
cd "$(dirname "$0")/.."
root=$PWD t=$PWD/target
gen=$t/generated-sources/android
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$t/classes" "$gen" "$t/assets" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither the <id name=.../> shorthand nor android:lStar (API 31, newer than
    # framework-res); a local float attr keeps the R.styleable field that androidx.core reads.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --version-name "$version" \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" -S "$root/src/main/res" "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$gen" -F "$t/resources.ap_"
rm "$gen/com/landavo/app/R.java"
cat > "$gen/com/landavo/app/BuildConfig.java" <<JAVA
package com.landavo.app;

public final class BuildConfig {
    public static final String VERSION_NAME = "$version";
}
JAVA
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.landavo.app
PROPS
