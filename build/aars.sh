#!/usr/bin/env bash
# Puts the AARs' classes on the class path (main ones into target/classes, test-only ones into
# target/test-classes) and makes R and the resource apk with Debian's aapt from the app's and the AARs' res.
set -euo pipefail
base=$1; target=$2
aars=$target/aars; work=$target/aar-x; rgen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$rgen" "$work"
resargs=(); pkgs=()
for aar in "$aars"/all/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -f "$aars/main/$name.aar" ]; then dest=$target/classes; main=1; else dest=$target/test-classes; main=0; fi
  x=$work/$name
  if [ ! -d "$x" ]; then
    mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
    if [ -d "$x/res" ]; then
      # API-29 aapt reads neither <id name="x"/> nor the android:lStar attribute
      find "$x/res" -path '*values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
    fi
  fi
  if [ ! -f "$dest/.aar-$name" ]; then
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' -d "$dest"
    done
    touch "$dest/.aar-$name"
  fi
  if [ "$main" = 1 ] && [ -d "$x/res" ]; then
    resargs+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rgen" -F "$target/resources.apk" \
  -S "$base/src/main/res" "${resargs[@]}" --extra-packages "$extra"
mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.apk" > "$target/test-classes/com/android/tools/test_config.properties"
