#!/usr/bin/env bash
# Builds what Android's Gradle plugin would: unpacks the AARs that Maven copied to target/aar
# (target/aar-test for test-only ones), compiles the app's, Capacitor's and the AARs' resources
# with Debian's aapt into target/resources.ap_, generates the libraries' R classes and tells
# Robolectric where the manifest and the resources are.
# Usage: resources.sh <Capacitor's src/main folder>
set -euo pipefail
capacitor=$1
top=$(pwd)
out=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar-res" "$out/assets" "$out/generated-sources/r" "$out/lstar"
mkdir -p "$out/aar-res" "$out/assets" "$out/generated-sources/r" "$out/classes" "$out/test-classes" "$out/lstar/res/values"

# Classes of each AAR (and its libs/*.jar) go where javac and the tests find them.
unpack_classes() { # $1: aar, $2: classes folder
    local tmp
    tmp=$(mktemp -d)
    unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
    rm -rf "$tmp"
}
for aar in "$out"/aar-test/*.aar; do
    [ -e "$out/aar/$(basename "$aar")" ] || unpack_classes "$aar" "$out/test-classes"
done

# The packages whose R classes are committed are left out of the generated ones.
committed=" com.garvebex.renvalio.microlecture.student com.renvalio.explorer com.renvalio.payment com.alipay.sdk "
packages=com.getcapacitor.android
res_args=(-S "$top/src/main/res" -S "$capacitor/res")
for aar in "$out"/aar/*.aar; do
    unpack_classes "$aar" "$out/classes"
    name=$(basename "$aar" .aar)
    dir=$out/aar-res/$name
    unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ] && [[ $committed != *" $package "* ]]; then
        packages=$packages:$package
    fi
    [ -d "$dir/res" ] || continue
    # aapt v1 knows the API 29 framework only, and writes ids as <item type="id">.
    rm -rf "$dir"/res/*-v3[1-9]*
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
done

# android:lStar (API 31), which androidx.core names, as an include before the framework's.
cat > "$out/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$out/lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -I "$framework" -F "$out/lstar/lstar.apk"

cp -r "$top/src/main/assets/." "$out/assets/"
cp "$capacitor/assets/native-bridge.js" "$out/assets/"
aapt package -f --auto-add-overlay --no-version-vectors -M "$top/src/main/AndroidManifest.xml" \
    -I "$out/lstar/lstar.apk" -I "$framework" "${res_args[@]}" -A "$out/assets" \
    -F "$out/resources.ap_" -m -J "$out/generated-sources/r" --extra-packages "$packages"
rm -rf "$out/generated-sources/r/com/garvebex"

mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.garvebex.renvalio.microlecture.student
EOF
