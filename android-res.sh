#!/usr/bin/env bash
# Android build steps plain Maven can't do. Run by exec-maven-plugin in generate-sources, after
# dependency:build-classpath wrote the .aar paths to <build dir>/aars.txt (args: package, build dir). Needs: apt-get install aapt android-framework-res
#  1. unpack each AAR; its classes.jar (+ libs/*.jar) go into target/classes
#  2. aapt: R.java for the app package and for every library whose code uses its own R class,
#     plus the binary resource apk that Robolectric loads
#  3. Robolectric's com/android/tools/test_config.properties   4. a self-signed TLS cert for tests
set -euo pipefail
cd "$(dirname "$0")"
PKG=$1; T=${2:-$PWD/target}; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "missing: apt-get install aapt android-framework-res" >&2; exit 1; }
APK=$T/robolectric/resources.ap_
if [ -f "$APK" ] && cmp -s "$T/aars.txt" "$T/aar/aars.txt" && [ -d "$T/classes/androidx" ] &&
   [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$0" -newer "$APK" -print -quit)" ]; then
  echo "android resources up to date"
else
  cmp -s "$T/aars.txt" "$T/aar/aars.txt" || rm -rf "$T/classes"   # AAR set changed: drop stale classes
  rm -rf "$T/aar" "$T/generated-sources/aapt"
  mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/aapt" "$T/robolectric"
  res=(); pkgs=()
  IFS=: read -ra aars < "$T/aars.txt" || true   # no trailing newline
  for aar in "${aars[@]}"; do
    d=$T/aar/$(basename "$aar" .aar); mkdir -p "$d/classes"
    (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$d/classes" && jar xf "$j"); done
    rm -rf "$d/classes/META-INF"; cp -r "$d/classes/." "$T/classes/"
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # aapt (v1) lacks aapt2's <id name=".."/> shorthand; and API-29 framework-res lacks
      # android:lStar (API 31), declared by androidx.core >= 1.7: drop it here, alias it in R below
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    grep -rqF "${p//.//}/R\$" "$d/classes" && pkgs+=("$p")
  done
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets -I "$FW" -J "$T/generated-sources/aapt" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$APK"
  find "$T/generated-sources/aapt" -name R.java -exec sed -i 's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
  cp "$T/aars.txt" "$T/aar/aars.txt"
fi
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$APK
android_custom_package=$PKG
PROPS
if [ ! -f "$T/tls/truststore.p12" ]; then
  mkdir -p "$T/tls"; K=(-storetype PKCS12 -storepass changeit)
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=ip:127.0.0.1,dns:localhost -keystore "$T/tls/server.p12" "${K[@]}" -keypass changeit
  keytool -exportcert -rfc -alias server -keystore "$T/tls/server.p12" "${K[@]}" -file "$T/tls/server.crt"
  keytool -importcert -noprompt -alias server -file "$T/tls/server.crt" -keystore "$T/tls/truststore.p12" "${K[@]}"
fi
