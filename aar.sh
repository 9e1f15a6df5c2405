#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $T/aar/{main,test}, puts their classes
# on the class path (main: target/classes, test: target/test-classes), and runs aapt over the
# app's res plus every AAR's res: R.java for the app and each AAR package, and target/resources.ap_
# for Robolectric's binary resources (named by com/android/tools/test_config.properties).
set -euo pipefail
T="$1"; ANDROID_JAR="$2"; B="$(cd "$T/.." && pwd)"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$ANDROID_JAR" ] || { echo "$ANDROID_JAR missing: apt-get install -y android-framework-res" >&2; exit 1; }
X="$T/aar/exploded"; rm -rf "$X"; mkdir -p "$X" "$T/classes" "$T/test-classes"
res=(); pkgs=()
for kind in main test; do
  dest="$T/classes"; [ $kind = test ] && dest="$T/test-classes"
  for aar in "$T/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d="$X/$(basename "$aar" .aar)"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    if [ $kind = main ]; then
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
      p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done
G="$T/generated-sources/r"; rm -rf "$G"; mkdir -p "$G"
extra="$(IFS=:; echo "${pkgs[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -I "$ANDROID_JAR" -J "$G" --extra-packages "$extra" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.telmetor.bingpicture
PROPS
