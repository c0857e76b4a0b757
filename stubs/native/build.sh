#!/usr/bin/env bash
# Builds the native stand-in libmediaengine (the C files beside this script, see mediaengine.c)
# with gcc into OUT, and links there, under the names MediaEngineJNI loads, Debian's FFmpeg
# libraries (from the -dev packages' plain .so names; the _neon names too, since Robolectric
# reports armeabi-v7a as the primary ABI). OUT is the java.library.path of tests and start.
# Usage: build.sh OUT JAVA_HOME
set -euo pipefail
src=$(cd "$(dirname "$0")" && pwd)
out=$1
jhome=$2
pkgs="libavformat libavcodec libswscale libswresample libavutil libnfs smbclient"
mkdir -p "$out"
lib="$out/libmediaengine.so"
if [ ! -f "$lib" ] || [ -n "$(find "$src" -newer "$lib" -type f)" ]; then
  # shellcheck disable=SC2046
  gcc -shared -fPIC -O2 -Wall -Wl,-z,defs -o "$lib" "$src"/*.c \
    -I"$jhome/include" -I"$jhome/include/linux" $(pkg-config --cflags $pkgs) \
    $(pkg-config --libs $pkgs) -lpthread
fi
for l in avutil swresample avformat avcodec swscale; do
  so="$(pkg-config --variable=libdir "lib$l")/lib$l.so"
  ln -sfn "$so" "$out/lib$l.so"
  ln -sfn "$so" "$out/lib${l}_neon.so"
done
