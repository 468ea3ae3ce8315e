#!/usr/bin/env bash
# Unpacks the support library AARs into target/classes and makes R and the resource package with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
aar=target/aar
mkdir -p target/classes target/generated-sources/r
res=()
packages=()
for f in "$aar"/*.aar; do
    d="${f%.aar}"
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        (cd "$d" && jar xf "../$(basename "$f")")
    fi
    if [ -f "$d/classes.jar" ]; then
        (cd target/classes && jar xf "../../$d/classes.jar")
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages+=("$p")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
