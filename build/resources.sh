#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt (v1), beside the resources of every AAR on the
# class path, into target/resources.ap_, and writes the R classes of the libraries. Called by
# pom.xml after the AARs are unpacked into target/aar/main (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
res="$target/aar-res"
rm -rf "$res" "$target/generated-sources/r"
mkdir -p "$res" "$target/generated-sources/r"

# aapt v1 reads neither the <id name="x"/> shorthand nor android:lStar: rewrite a copy of each
# AAR's resources.
dirs=()
packages=()
for aar in "$target"/aar/main/*/; do
    name=$(basename "$aar")
    pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
    [ -d "$aar/res" ] || continue
    cp -r "$aar/res" "$res/$name"
    find "$res/$name" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/android:lStar/d' {} +
    dirs+=(-S "$res/$name")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'app.aldebex.family' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
# The app's own R classes are committed with their ids; the copy aapt writes would clash.
rm -rf "$target/generated-sources/r/app"

# Where Robolectric finds the compiled resources.
cfg="$target/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<CFG
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.aldebex.family
CFG
