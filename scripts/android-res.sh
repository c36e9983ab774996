#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aars (their classes into target/classes,
# test-only ones into target/test-classes) and compiles the app's resources with Debian's aapt,
# generating R for com.nortalix, com.nornenix and each library package.
set -euo pipefail
base=$1
t=$base/target
x=$t/aar-x
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res_args=() pkgs=com.nornenix
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  case $aar in */test/*) [ -e "$t/aars/main/$name.aar" ] && continue; out=$t/test-classes ;; *) out=$t/classes ;; esac
  unzip -q -o "$aar" -d "$x/$name"
  for jar in "$x/$name"/classes.jar "$x/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
  done
  if [ "$out" = "$t/classes" ] && [ -s "$x/$name/R.txt" ] && [ -d "$x/$name/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> form.
    find "$x/$name/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$x/$name/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/$name/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$pkgs"
