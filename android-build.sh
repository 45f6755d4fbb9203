#!/usr/bin/env bash
# Called by maven-antrun-plugin (generate-sources) after maven-dependency-plugin copied the AARs to
# target/aars/{main,test}. Turns them into something kotlinc / Robolectric can use:
#  1. classes.jar (+ libs/*.jar) of every AAR -> target/classes (main) or target/test-classes (test)
#  2. mini manifest merge: Firebase ComponentRegistrar <meta-data> of all AARs -> target/AndroidManifest.xml
#  3. aapt (Debian aapt1, against API 29 framework-res.apk): app res + all library res -> target/app.ap_,
#     R.java for the app and (--extra-packages) every library package, same ids; javac -> target/classes
#  4. target/test-classes/com/android/tools/test_config.properties -> Robolectric loads manifest + app.ap_
set -euo pipefail
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "missing aapt or $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf $T/aar-x $T/gen-r && mkdir -p $T/gen-r $T/classes $T/test-classes
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    d=$T/aar-x/$scope/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d $out; fi
    done
  done
done

RES_ARGS=() PKGS=()
for d in $T/aar-x/main/*; do
  [ -s "$d/R.txt" ] || continue      # library without resources: no R class needed
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt1 knows neither aapt2's <id name=".."/> shorthand nor attrs newer than API 29 (android:lStar)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    RES_ARGS+=(-S "$d/res")
  fi
done

# Firebase finds its components via <meta-data> on ComponentDiscoveryService (normally added by manifest merger)
REGISTRARS=$(grep -ho 'android:name="com.google.firebase.components:[^"]*"' $T/aar-x/main/*/AndroidManifest.xml | sort -u |
  sed 's#.*#      <meta-data &\n          android:value="com.google.firebase.components.ComponentRegistrar" />#')
awk -v r="$REGISTRARS" '/<\/application>/ && r != "" {
    print "    <service android:name=\"com.google.firebase.components.ComponentDiscoveryService\" android:exported=\"false\">"
    print r; print "    </service>" } { print }' src/main/AndroidManifest.xml > $T/AndroidManifest.xml

aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -J $T/gen-r --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)" \
  -F $T/app.ap_
"$JAVAC" -nowarn -encoding UTF-8 --release 17 -d $T/classes $(find $T/gen-r -name R.java)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.melretec.byos
PROPS
