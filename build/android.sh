#!/usr/bin/env bash
# Puts the AARs' classes where kotlinc, javac and surefire see them, makes R and the resource
# package with Debian's aapt, tells Robolectric where that package is, and makes the backend
# stand-in's TLS key and trust store. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/backend"
res=()
pkgs=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    x=$T/aar/x/$name
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -d "$dest"
      [ $scope = main ] && pkgs+=($(unzip -p "$jar" | grep -aoE 'androidx/[a-z0-9/]+/R\$' | sed 's#/R\$##; s#/#.#g' || true))
    done
    if [ $scope = main ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      { grep -rlE '<id name=' "$x/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g'
      res+=(-S "$x/res")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.melnovel.quizzclub
PROPS
if [ ! -e "$T/backend/truststore.p12" ]; then
  keytool -genkeypair -keystore "$T/backend/server.p12" -storetype PKCS12 -storepass changeit -alias backend \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=dns:localhost,dns:api.trivia.example,dns:trivia-app.example,dns:notify.service.example,dns:quizzclub.com,ip:127.0.0.1" 2>/dev/null
  keytool -exportcert -keystore "$T/backend/server.p12" -storepass changeit -alias backend -file "$T/backend/server.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$T/backend/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias backend -file "$T/backend/server.crt" 2>/dev/null
fi
