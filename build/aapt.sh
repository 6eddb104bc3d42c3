#!/bin/bash
# Puts the AARs that Maven copied into <build dir>/aar on the class path and makes R from
# src/main/res and their resources with Debian's aapt; writes Robolectric's test_config.properties.
set -e
out=$1
mkdir -p "$out/aar-x" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$out"/aar/*.aar; do
  d="$out/aar-x/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    if [ -f "$d/classes.jar" ]; then (cd "$out/classes" && jar xf "$d/classes.jar" && rm -rf META-INF); fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Robolectric's own AARs (androidx.test) go on the test class path only.
for aar in "$out"/aar-test/*.aar; do
  d="$out/aar-x/$(basename "$aar" .aar)"
  if [ -f "$aar" ] && [ ! -d "$d" ]; then
    mkdir -p "$d" "$out/test-classes" && (cd "$d" && jar xf "$aar")
    (cd "$out/test-classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$out" && pwd)/resources.ap_
android_custom_package=com.ixrovio
PROPS
