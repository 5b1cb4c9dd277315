#!/usr/bin/env bash
# The install step: the Debian packages that the build, the native library and the stand-ins need.
set -euo pipefail
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip \
  cmake g++ libopencv-core-dev libopencv-imgproc-dev libopencv-photo-dev libopencv406-jni \
  tesseract-ocr tesseract-ocr-eng tesseract-ocr-spa apertium apertium-eng-spa
