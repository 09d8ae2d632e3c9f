#!/usr/bin/env bash
# Called by maven-antrun-plugin at generate-sources (after dependency:copy-dependencies put every AAR in
# target/aar-files).  Needs Debian packages: aapt android-framework-res unzip.
#  1. unpacks each AAR, puts its classes.jar (+ libs/*.jar) classes into target/classes, so kotlinc, javac
#     and Surefire all see them (Maven itself never puts an AAR on a class path);
#  2. compiles app + AAR resources with aapt into target/app.ap_ (what Robolectric loads);
#  3. compiles the app's R (ids pinned by res/values/public.xml) and the R classes of the AAR packages
#     (androidx.core.R, androidx.lifecycle.runtime.R, ...) into target/classes - AAR classes.jar files do not
#     contain them;
#  4. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
B=${1:-$PWD}; T=$B/target; PKG=${2:-com.bellelio.demo}
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
cd "$B"
rm -rf "$T/aar" "$T/lib-res" "$T/aapt-r"; mkdir -p "$T/aar" "$T/lib-res" "$T/aapt-r" "$T/classes"

S_ARGS=(); PKGS=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi; done
  if [ -d "$d/res" ]; then
    # aapt (v1, API 29 framework) can't read: resource dirs for API 30+, the short <id name=".."/> form,
    # and the API 31 attribute android:lStar.
    cp -r "$d/res" "$T/lib-res/$n"
    find "$T/lib-res/$n" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
    { grep -rlE '<id name=|android:lStar' "$T/lib-res/$n" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e 's#<attr name="android:lStar"[[:space:]]*/>##g'
    S_ARGS+=(-S "$T/lib-res/$n")
  fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done

# Manifest Robolectric reads: the app's, plus the activity that ui-test-manifest adds (for createComposeRule()).
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n  </application>#' \
  src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${S_ARGS[@]}" \
  -I "$FRAMEWORK_RES" --extra-packages "$EXTRA" -F "$T/app.ap_" -J "$T/aapt-r"

# App and library R classes -> target/classes, before kotlinc reads them.
find "$T/aapt-r" -name R.java > "$T/aapt-r/sources.txt"
javac -nowarn -encoding UTF-8 --release 11 -d "$T/classes" @"$T/aapt-r/sources.txt"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/app.ap_
android_merged_manifest=$T/AndroidManifest.xml
android_custom_package=$PKG
EOF
echo "android-res.sh: $(ls "$T"/aar-files/*.aar | wc -l) AARs, ${#PKGS[@]} library R packages, app.ap_ $(stat -c %s "$T/app.ap_") bytes"
