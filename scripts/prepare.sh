#!/usr/bin/env bash
# Run by the Maven build (generate-sources) after the AARs are copied under target/:
# unpacks them and puts their classes on the class path, links the resources with Debian's aapt against
# Debian's framework-res.apk into target/resources.ap_ and the R classes, and builds the
# engine stand-in libpbn. Argument: the JDK's home, for jni.h.
set -euo pipefail
jdk=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-aar-classes $t/generated-sources/r $t/native

res=()
pkgs=()
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
  rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
done
for d in $t/aars/*/; do
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  [ -d "$d"res ] && res+=(-S "$d"res)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n 1)")
done
for jar in $t/test-aars/*/classes.jar; do
  unzip -qo "$jar" -d $t/test-aar-classes
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework -J $t/generated-sources/r -F $t/resources.ap_

gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o $t/native/libpbn.so stubs/native/pbn.c -lm
