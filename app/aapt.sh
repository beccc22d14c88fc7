#!/usr/bin/env bash
# Compile the app's resources (../src/main/res) and those of every AAR with Debian's aapt (v1) against the
# API 29 framework-res.apk:
#  - target/resources.ap_ : resources.arsc + compiled XML + assets (Robolectric's android_resource_apk)
#  - target/generated-sources/r : R.java for com.oblenix.terminal_no_face, com.oblenix.terminal_base and the
#    package of every AAR (same ids everywhere, like a Gradle app build's R classes)
# usage: aapt.sh <project.build.directory> <dir with unpacked AARs>
set -euo pipefail
cd "$(dirname "$0")/.."
TARGET=$1
AAR_DIR=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_DIR=$TARGET/generated-sources/r
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# resource dirs, highest priority first: the app, then the AARs
RES_ARGS=(-S src/main/res)
PKGS=(com.oblenix.terminal_base)
for aar in "$AAR_DIR"/*/; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && RES_ARGS+=(-S "$aar/res")
  if [ -f "$aar/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$R_DIR"; mkdir -p "$R_DIR"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  -A src/main/assets \
  -J "$R_DIR" \
  --extra-packages "$EXTRA" \
  -F "$TARGET/resources.ap_"
echo "aapt.sh: $(find "$R_DIR" -name R.java | wc -l) R.java files, $TARGET/resources.ap_"
