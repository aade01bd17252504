#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# <build dir>/aars/<scope>/. Usage: tools/aar.sh <app package> [<build dir>, default target]
#  1. classes.jar of each AAR -> target/classes (test-scoped AARs -> target/test-classes)
#  2. aapt (v1, API 29 framework) -> the binary resource apk target/resources.ap_, the app's R.java,
#     and an R.java for every library package that has an R.txt
#  3. com/android/tools/test_config.properties, which tells Robolectric where manifest and apk are
set -euo pipefail
T=${2:-target} FW=/usr/share/android-framework-res/framework-res.apk
if [ -f $T/resources.ap_ ] && [ -z "$(find pom.xml tools src/main/AndroidManifest.xml src/main/res src/main/assets -newer $T/resources.ap_)" ]; then
  exit 0 # up to date
fi
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S=() L=()
for a in $T/aars/*/*.aar; do
  d=$T/aar/$(basename "$a" .aar) out=$T/classes
  unzip -qo "$a" -d "$d"
  if [[ $a == $T/aars/test/* ]]; then out=$T/test-classes
  else
    if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then L+=("$d"); fi
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi; done
done
# AAR res is written for aapt2; aapt 10 rejects <id name=".."/>, a format on a re-declared android: attr,
# and @id/x used before its @+id/x. Rewrite them to the aapt 1 spelling (same meaning).
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find $T/aar -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" --auto-add-overlay \
  -A src/main/assets -I $FW -J $T/generated-sources/r --output-text-symbols $T/aar -F $T/resources.ap_
# Library classes read their own R (androidx.appcompat.R, ...): write each with the symbols of its R.txt
# and the final ids from $T/aar/R.txt (like the Android Gradle plugin; `--extra-packages` would copy the whole table to every one).
for d in "${L[@]}"; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"); mkdir -p $T/generated-sources/r/${p//.//}
  awk -v pkg="$p" 'NR==FNR { v=$4; for (i=5; i<=NF; i++) v=v" "$i; id[$2" "$3]=v; next }
    ($2" "$3) in id { f[$2]=f[$2] "    public static " ($1=="int" ? "int " : "int[] ") $3 " = " id[$2" "$3] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (t in f) printf "  public static final class %s {\n%s  }\n", t, f[t]; print "}" }' \
    $T/aar/R.txt "$d/R.txt" > $T/generated-sources/r/${p//.//}/R.java
done
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=$1
EOF
