#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the classpath (target/classes) and lets Debian's aapt make the R classes.
set -euo pipefail
target="$1"; framework="$2"
aars="$target/aars"; mkdir -p "$aars" "$target/classes" "$target/generated-sources/r"
res=(); pkgs=()
for f in "$target"/aar-files/*.aar; do
  d="$aars/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    # aapt v1 reads ids only as <item type="id" .../>
    find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # the Cognito provider is a stand-in in stubs/
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$target/classes" -x 'META-INF/*' 'com/amazonaws/auth/CognitoCachingCredentialsProvider*'
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
IFS=:
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "${pkgs[*]}" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.daldario.coloring.club\n' \
  "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
