#!/bin/bash
# Unpacks the AARs in target/aars onto the classpath and makes R for the app and each AAR with aapt.
set -e
cd "$(dirname "$0")/.."
out=target/aar-unpacked
mkdir -p target/classes target/generated-sources/r "$out"
res_args=()
packages="chat.ccsdk.com.chat:com.qrcodeandbarcodescaner"
for aar in $(find target/aars -name '*.aar' | sort); do
  dir="$out/$(echo "${aar#target/aars/}" | tr / _)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # an empty classes.jar makes unzip exit 1
    [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d target/classes || [ $? -eq 1 ]; }
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d target/classes || [ $? -eq 1 ]; }
    done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$packages"
