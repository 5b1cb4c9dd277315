#!/bin/bash
set -euo pipefail
src="$1/src/main/cpp" b="$2/native-build" out="$2/native"
cmake -S "$src" -B "$b" -DJAVA_HOME="$3" -DCMAKE_BUILD_TYPE=Release >/dev/null
cmake --build "$b" -j"$(nproc)" >/dev/null
mkdir -p "$out"
cp "$b/libimgprocessor.so" "$out/"
ln -sf /usr/lib/jni/libopencv_java460.so "$out/libopencv_java4.so"
