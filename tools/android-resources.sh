#!/usr/bin/env bash
# The Android part of the Maven build, run by exec-maven-plugin in the generate-sources phase:
#  1. unzips the AARs that maven-dependency-plugin copied to target/aar-files/{main,test}
#     into target/aars/<name>/ (test AARs: target/test-aars/), and the contents of their
#     classes.jar + libs/*.jar into target/classes (test AARs: target/test-classes), so that
#     kotlinc, javac, surefire and exec:java find the libraries' classes;
#  2. copies each AAR's res/ to target/aar-res/<name>/ and adapts it for aapt1 (see below);
#  3. merges the manifests (app + every AAR) with AGP's manifest merger
#     (com.android.tools.build:manifest-merger; Maven passes its class path as 3rd argument)
#     into target/AndroidManifest.xml;
#  4. runs Debian's aapt: target/resources.ap_ (binary resources: resources.arsc, compiled XML,
#     merged manifest, assets), the app's R.java and R.txt;
#  5. writes R.java for every library package that has resources (only the symbols of its
#     R.txt, with the app's final ids: tools/lib-r.awk) into target/generated-sources/r;
#  6. writes com/android/tools/test_config.properties into target/test-classes: that is how
#     Robolectric (binary resources mode) finds the manifest, the .ap_ and the assets.
# Usage: android-resources.sh <project basedir> <project build dir> [merger class path]
# Needs: apt-get install aapt android-framework-res ; unzip (or the JDK's jar)
set -euo pipefail

BASE=$1
OUT=$2
MERGER_CP=${3:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
TOOLS=$(cd "$(dirname "$0")" && pwd)
APP_MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
AARS=$OUT/aars                      # unzipped AARs, one folder each
LIBRES=$OUT/aar-res                 # patched copies of the AARs' res folders
MANIFEST=$OUT/AndroidManifest.xml   # merged manifest
GEN=$OUT/generated-sources/r        # R.java files (a source root, see build-helper in pom.xml)
SYMBOLS=$OUT/r-txt                  # the app's R.txt
APK=$OUT/resources.ap_
TEST_CONFIG=$OUT/test-classes/com/android/tools/test_config.properties
# packages of this project's code that import an R of their own (navigation/TTS.kt uses R
# unimported): aapt writes the full R into each, as a library module's R holds its dependencies' ids
OWN_R_PACKAGES="com.zendelix.localization com.zendelix.resources com.zendelix.skyline com.zendelix.sdk com.zendelix.sdk.glide com.zendelix.navigation"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
manifest_package() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p'; }
APP_PKG=$(manifest_package "$APP_MANIFEST")
[ -n "$APP_PKG" ] || { echo "no package attribute in $APP_MANIFEST" >&2; exit 1; }
shopt -s nullglob

unzip_to() { # <zip> <dest dir>   (a directory on the class path is never signature-checked,
  mkdir -p "$2"  #                   so META-INF files of many jars may overwrite each other)
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2"
  else
    (cd "$2" && jar xf "$1")   # JDK fallback
  fi
}

# --- 1. AARs. Redone only when the set of AAR files changed; then target/classes and
#        target/test-classes are emptied too, so that no class of a removed or replaced AAR
#        stays behind (the project's own classes are compiled again later in this build). ---
sig=$( (cd "$OUT/aar-files" 2>/dev/null && find . -name '*.aar' -printf '%p %s\n' | sort) )
if [ ! -d "$OUT/classes/androidx" ] || [ "$sig" != "$(cat "$AARS/.signature" 2>/dev/null)" ]; then
  rm -rf "$AARS" "$OUT/test-aars" "$OUT/classes" "$OUT/test-classes"
  mkdir -p "$AARS" "$OUT/classes" "$OUT/test-classes"
  for scope in main test; do
    classes=$OUT/classes; dir=$AARS
    [ $scope = test ] && classes=$OUT/test-classes && dir=$OUT/test-aars
    for aar in "$OUT/aar-files/$scope"/*.aar; do
      name=$(basename "$aar" .aar)
      unzip_to "$aar" "$dir/$name"
      [ -f "$dir/$name/classes.jar" ] && unzip_to "$dir/$name/classes.jar" "$classes"
      for lib in "$dir/$name"/libs/*.jar; do unzip_to "$lib" "$classes"; done
    done
  done
  printf '%s' "$sig" > "$AARS/.signature"
fi

# --- 2. library resources, adapted for aapt1 (Android 10) which predates aapt2's syntax
#        and the newer SDKs the libraries were built with ---
rm -rf "$LIBRES" "$GEN" "$SYMBOLS"
FW_ATTRS=$OUT/framework-attrs.txt   # attribute names that framework-res.apk (API 29) defines
"$AAPT" dump resources "$FRAMEWORK_RES" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's|android:attr/||' | sort -u > "$FW_ATTRS"
mkdir -p "$LIBRES" "$GEN" "$SYMBOLS" "$(dirname "$TEST_CONFIG")"
res_args=(-S "$APP_RES")            # first -S wins: the app overrides the libraries
declare -A lib_rtxt=()              # library package -> its R.txt files
for dir in "$AARS"/*/; do
  dir=${dir%/}
  name=$(basename "$dir")
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(manifest_package "$dir/AndroidManifest.xml")
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -s "$dir/R.txt" ]; then
    lib_rtxt[$pkg]="${lib_rtxt[$pkg]:-} $dir/R.txt"
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  cp -r "$dir/res" "$LIBRES/$name"
  # (a) framework-res.apk is API 29: folders for API 30+ (-v30 ... -v35) may use framework
  #     resources it lacks (@android:color/system_neutral1_0, android:lStar, ...): drop them;
  #     Robolectric then serves the base / -v29 variants.
  find "$LIBRES/$name" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
    -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
  # (b) <attr name="android:x" format="..."/> in a declare-styleable is a redefinition of a
  #     framework attribute for aapt1 ("has already been defined"): drop the format.
  # (c) aapt2's short form <id name="x"/> is <item type="id" name="x"/> for aapt1.
  # (d) <dimen name="x">30%</dimen>: aapt1 takes a fraction only as <item type="dimen" format="fraction">.
  find "$LIBRES/$name" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's/(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g' \
    -e 's/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/\1\2/g' \
    -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
    -e 's|<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g'
  # (e) aapt2 accepts a forward reference "@id/x" to an id that a later "@+id/x" creates,
  #     aapt1 does not: make every "@id/ in layouts, menus, xml ... an "@+id/ (same id).
  find "$LIBRES/$name" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's|"@id/|"@+id/|g'
  # (f) aapt2's <macro name="m">value</macro> (material 1.9+): inline every @macro/m, drop the macros.
  macros=$(find "$LIBRES/$name" -path '*/values*' -name '*.xml' -exec cat {} + | grep -h '<macro name=' || true)
  if [ -n "$macros" ]; then
    printf '%s\n' "$macros" | awk -F'"' '{
        v = $0; sub(/.*<macro name="[^"]*">/, "", v); sub(/<\/macro>.*/, "", v)
        gsub(/[&|\\]/, "\\\\&", v)
        printf "s|@macro/%s([\"<])|%s\\1|g\n", $2, v }' > "$LIBRES/$name.macros.sed"
    find "$LIBRES/$name" -name '*.xml' -print0 \
      | xargs -0 -r sed -i -E -f "$LIBRES/$name.macros.sed" -e '/<macro name=/d'
  fi
  # (g) framework attributes newer than API 29 (android:lStar in core 1.7+'s ColorStateListItem,
  #     ...): drop <attr name="android:x"/> and <item name="android:x"> lines that name them.
  #     (lib-r.awk then points R.styleable.Foo_android_x at Foo_x where the library has one.)
  unknown=$(find "$LIBRES/$name" -path '*/values*' -name '*.xml' -exec grep -ohE '<(attr|item) name="android:[A-Za-z0-9_]+"' {} + \
            | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u | comm -23 - "$FW_ATTRS" || true)
  for a in $unknown; do
    find "$LIBRES/$name" -path '*/values*' -name '*.xml' -print0 \
      | xargs -0 -r sed -i -E "/<(attr|item) name=\"android:$a\"/d"
    echo "android-resources: $name: dropped android:$a (not in API 29's framework-res)"
  done
  res_args+=(-S "$LIBRES/$name")
done

# --- 3. merged manifest: app + every AAR (activities, services, providers, receivers,
#        permissions, meta-data such as com.google.android.gms.version or the Firebase
#        component registrars). PACKAGE also fills the libraries' ${applicationId}. ---
lib_manifests=$(for d in "$AARS"/*/; do [ -f "$d/AndroidManifest.xml" ] && printf '%s:' "${d%/}/AndroidManifest.xml"; done)
if [ -n "$MERGER_CP" ]; then
  java -cp "$MERGER_CP" com.android.manifmerger.Merger \
    --main "$APP_MANIFEST" ${lib_manifests:+--libs "${lib_manifests%:}"} \
    --property PACKAGE="$APP_PKG" --placeholder standinPort="${STANDIN_PORT:-8443}" \
    --remove-tools-declarations --log WARNING --out "$MANIFEST"
else
  echo "warning: no manifest merger class path given: using the app's manifest alone" >&2
  cp "$APP_MANIFEST" "$MANIFEST"
fi

# --- 4. aapt: resources.ap_ + the app's R.java (final ids, so Java's switch/case works) ---
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  -J "$GEN" --extra-packages "${OWN_R_PACKAGES// /:}" \
  --output-text-symbols "$SYMBOLS" \
  -F "$APK"
{ set +x; } 2>/dev/null

# --- 5. one R class per library package: its own symbols, the app's ids. (aapt's
#        --extra-packages would write the full R into each package: ~150 MB of sources
#        for 55 packages here, and 10 s more of javac.) ---
for pkg in "${!lib_rtxt[@]}"; do
  mkdir -p "$GEN/${pkg//.//}"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" -f "$TOOLS/lib-r.awk" "$SYMBOLS/R.txt" ${lib_rtxt[$pkg]} > "$GEN/${pkg//.//}/R.java"
done

# --- 6. where Robolectric finds it all ---
cat > "$TEST_CONFIG" <<EOF
android_merged_manifest=$MANIFEST
android_merged_resources=$APP_RES
android_merged_assets=$APP_ASSETS
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF
echo "android-resources: R for $APP_PKG + ${#lib_rtxt[@]} library packages; $APK; $MANIFEST"
