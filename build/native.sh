#!/bin/bash
# Builds the stand-ins of the native libraries (stubs/*.c) into target/native.
set -e
shopt -s nullglob
cd "$(dirname "$0")/.."
java_home="$1"
mkdir -p target/native
for src in stubs/*.c; do
  name=$(basename "$src" .c)
  gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -o "target/native/lib$name.so" "$src"
done
