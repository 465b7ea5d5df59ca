#!/bin/bash
# Run by Maven before compiling: puts the classes of the AARs in target/aar on the compile path,
# compiles src/main/res with the AARs' res through Debian's aapt into target/resources.ap_ and R
# sources (cn.laibiji.hm, com.renmerel.protools and each library package), and makes the stand-in
# servers' keystore and the truststore the app's JVM is given.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aars $t/r && mkdir -p $t/aars $t/classes $t/r
res=(-S src/main/res)
packages=com.renmerel.protools
for aar in $t/aar/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -n "$(ls "$d"/res 2>/dev/null)" ]; then
    # aapt v1 wants <item type="id">, android: attributes without a format and @+id before @id
    sed -i 's/<id name=/<item type="id" name=/g; s/<attr format="[a-z]*" name="android:/<attr name="android:/g' "$d"/res/values/values.xml
    find "$d"/res -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d"/res)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ \
  --custom-package cn.laibiji.hm --extra-packages "$packages"
if [ ! -f $t/trust.jks ]; then
  keytool -genkeypair -keystore $t/stub.jks -storepass changeit -alias stub -keyalg RSA -validity 3650 \
    -dname CN=stand-in -ext san=dns:way.jd.com,dns:api.weixin.qq.com,dns:mmbiz.qpic.cn
  keytool -exportcert -keystore $t/stub.jks -storepass changeit -alias stub |
    keytool -importcert -noprompt -storetype JKS -keystore $t/trust.jks -storepass changeit -alias stub
fi
