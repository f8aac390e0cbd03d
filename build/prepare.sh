#!/usr/bin/env bash
# Build step (called by the pom): Debian's aapt makes R.java and the packaged resources, each
# AAR's classes.jar is unpacked into target/classes, Robolectric is told where the resources
# are, and the backend stand-in gets its certificate, trust store and hosts file.
set -euo pipefail
target=$1; fwres=$2; ip=${3:-127.0.0.1}
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
tools=$target/test-classes/com/android/tools
stub=$target/stub-backend
mkdir -p "$gen" "$target/classes" "$tools" "$stub"

# The AARs whose own resources the app's jobs read (Play services' version and error dialog,
# the view-tree ids that ComponentActivity sets) are linked too, each with its R class.
res=(-S "$base/src/main/res"); pkgs=()
for name in play-services-base play-services-basement lifecycle-runtime lifecycle-viewmodel savedstate; do
  aar=$(ls "$target"/aars/$name-[0-9]*.aar)
  dir=$target/aar-res/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$dir"
  # this aapt reads ids only in their <item type="id"> form
  sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' "$dir"/res/values*/*.xml
  res+=(-S "$dir/res"); pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" --extra-packages "$extra" -I "$fwres" -F "$target/resources.ap_"

for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  unzip -p "$aar" classes.jar > "$target/aar-classes.jar"
  unzip -qo "$target/aar-classes.jar" -d "$target/classes" -x 'META-INF/*'
done
rm -f "$target/aar-classes.jar"

cat > "$tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.elverio.asobo.browser4
PROPS

# The hosts that the app's URLs name all point at this machine, where the stand-in listens.
hosts="service.example t2.service.example admin.uploader.example t2.uploader.example mobile.docs.example mobile.host.example app.example member.example"
printf "$ip %s\n" $hosts > "$stub/hosts"
if [ ! -f "$stub/trust.jks" ]; then
  san=$(printf 'dns:%s,' $hosts); san=${san%,}
  keytool -genkeypair -keystore "$stub/server.jks" -storepass changeit -keypass changeit -alias backend \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example -ext "SAN=$san" >/dev/null 2>&1
  keytool -exportcert -keystore "$stub/server.jks" -storepass changeit -alias backend -file "$stub/backend.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$stub/trust.jks" -storepass changeit -alias backend -file "$stub/backend.cer" >/dev/null 2>&1
fi
