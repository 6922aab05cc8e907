#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar,
# putting their classes on the class paths, and links the app's resources with Debian's aapt into
# target/cutecut.apk (read by Robolectric) and R.java files (target/generated-sources/r).
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-res"
resdirs=()
while IFS= read -r aar; do
  name=$(basename "$aar" .aar)
  case "$aar" in
    */androidx/test/*) classes="$target/test-classes" ;; # Robolectric's own test-scope AARs
    *) classes="$target/classes" ;;
  esac
  tmp=$(mktemp -d)
  unzip -q -o "$aar" 'classes.jar' 'res/*' -d "$tmp" 2>/dev/null || true
  if [ -f "$tmp/classes.jar" ]; then
    unzip -q -o "$tmp/classes.jar" -d "$classes"
  fi
  # androidx.core's resources repeat support-compat's; only its FileProvider class is used.
  if [[ "$aar" != */androidx/* ]] && [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    rm -rf "$target/aar-res/$name"
    mv "$tmp/res" "$target/aar-res/$name"
    resdirs+=(-S "$target/aar-res/$name")
  fi
  rm -rf "$tmp"
done < <(find "$target/aar" -name '*.aar' | sort)

# Every package whose classes read R gets the same ids.
packages=android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
packages=$packages:se.emilsjolander.stickylistheaders:vn.soltarix.mediapicker
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${resdirs[@]}" "${assets[@]}" -0 mp3 -0 m4a -0 ogg -0 wav \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/cutecut.apk"
