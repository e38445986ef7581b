#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the androidx AARs onto the
# class paths, packs the app's resources with Debian's aapt into target/res.ap_ (making the androidx
# R classes), and tells Robolectric where the app's manifest and resources are.
set -eu
cd "$(dirname "$0")"
t=target
gen=$t/generated-sources/aapt
rm -rf "$t/aar/x" "$gen"
mkdir -p "$t/aar/x" "$gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
unpack() { # $1: folder of AARs, $2: class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" != "$t/aar/test" ] || [ ! -e "$t/aar/main/${aar##*/}" ] || continue
    x=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$2" -x 'META-INF/*'
    for j in "$x"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # aapt v1 rejects <id name="x"/>
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name="([^"]*)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$x/res")
    elif [ ! -s "$x/R.txt" ]; then
      continue
    fi
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  done
}
unpack "$t/aar/main" "$t/classes"
unpack "$t/aar/test" "$t/test-classes"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$t/res.ap_" \
  ${extra:+--extra-packages "$extra"}
# The hand-written R.java is compiled instead of aapt's.
rm -f "$gen/com/obvito/cornPdaWebC/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obvito.cornPdaWebC
EOF
