#!/bin/bash
# Maven's generate-sources step: puts the unpacked AARs' classes on the class path, makes R and the
# resources package with Debian's aapt, tells Robolectric where they are, makes the binder interfaces
# with Debian's aidl, and builds the native library.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/aidl $T/native $T/assets
RES="-S src/main/res"; PKGS=""
for f in $T/aar/*.aar; do mkdir -p "${f%.aar}" && unzip -qo "$f" -d "${f%.aar}"; done
for d in $T/aar/*/; do
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo "$OLDPWD/$d/classes.jar" -x 'META-INF/*')
  if [ -d $d/res ]; then
    RES="$RES -S $d/res"; PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
  [ -d $d/assets ] && cp -r $d/assets/. $T/assets/
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "com.velvono.xert$PKGS" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.velvono.xert.pro
PROPS
for f in src/main/aidl/*/*.aidl; do aidl -Isrc/main/aidl -o $T/generated-sources/aidl "$f"; done
# The stand-in server's certificate for localhost, and a trust store with it for the test JVM.
if [ ! -f $T/server.p12 ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keystore $T/server.p12 -storetype PKCS12 -storepass changeit -noprompt
  keytool -exportcert -alias server -keystore $T/server.p12 -storepass changeit -file $T/server.crt
  keytool -importcert -alias server -file $T/server.crt -keystore $T/truststore.p12 -storetype PKCS12 -storepass changeit -noprompt
fi
if [ -d src/main/c ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/c/*.c -o $T/native/libxert.so
fi
