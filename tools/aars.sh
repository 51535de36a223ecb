#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs listed in $1/aars.txt onto the class paths and
# runs aapt over the app's resources and theirs, making R.java and the resource APK for Robolectric,
# and writes BuildConfig.java with DEBUG = $3.
set -euo pipefail
target=$1 app_package=$2 debug=$3
res=(-S src/main/res) packages=()
for line in $(grep -o '[^ ]*:aar:[^ ]*' "$target/aars.txt"); do
  IFS=: read -r _ name _ _ scope file <<< "$line"
  dir=$target/aars/$name classes=$target/aar-classes
  [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$dir" "$classes"
  unzip -qo "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  rm -f "$classes"/META-INF/*.kotlin_module # newer Kotlin metadata that kotlinc 1.7 can't read
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --custom-package "$app_package" --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'package %s;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = %s;\n}\n' \
  "$app_package" "$debug" > "$target/generated-sources/r/${app_package//.//}/BuildConfig.java"
