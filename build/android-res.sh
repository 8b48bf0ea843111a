#!/usr/bin/env bash
# Unpacks the support library's AARs (copied by maven-dependency-plugin) and links their resources with
# the app's through Debian's aapt, so that com.lps.norrozo.R and each library's R are generated.
# Usage: build/android-res.sh <build dir> [resources only: 1]
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
resargs=(-S "$top/src/main/res")
[ -d "$top/stubs/res" ] && resargs+=(-S "$top/stubs/res")
packages=android.support.v4
for aar in "$out"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$out/aar/$name"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' || true
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		resargs+=(-S "$dir/res")
		packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
	fi
done
# AARs that Robolectric brings (androidx.test) go to the test classes only.
for aar in "$out"/test-aars/*.aar; do
	[ -f "$aar" ] || continue
	unzip -q -o -p "$aar" classes.jar > "$out/test-aar.jar" && unzip -q -o "$out/test-aar.jar" -d "$out/test-classes" -x 'META-INF/*' || true
done
rm -f "$out/test-aar.jar"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
	-M "$top/src/main/AndroidManifest.xml" "${resargs[@]}" -I "$framework" \
	-J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.lps.norrozo
PROPS
