#!/usr/bin/env bash
# Android's part of the Maven build (run by maven-antrun-plugin in generate-sources):
# unpacks the AAR libraries that maven-dependency-plugin copied to target/aar, puts their classes
# on the class path (target/classes, target/test-classes), links the app's resources with theirs
# through aapt into target/resources.ap_ (read by Robolectric) and writes R.java for the app and
# for each library package.
set -euo pipefail
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=target
R_DIR=$T/generated-sources/r
rm -rf $R_DIR
mkdir -p $T/classes $T/test-classes $R_DIR

# unpack AAR $1 into folder $2, its jars into class folder $3
unpack() {
  local aar=$1 dir=$2 classes=$3
  [ -f "$dir/.done" ] && return 0
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 'module-info.class' '*/module-info.class'
  done
  if [ -d "$dir/res" ]; then
    # Three rewrites that aapt 1 needs, none of which changes the resources' meaning.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ { /<attr[^>]*name="android:/ s/ format="[^"]*"//g }' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
  touch "$dir/.done"
}

libs=()
for aar in $T/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack "$aar" "$T/aar/x/$name" $T/classes
  libs+=("$T/aar/x/$name")
done
for aar in $T/aar/test/*.aar; do
  unpack "$aar" "$T/aar/x/$(basename "$aar" .aar)" $T/test-classes
done

res_args=(-S src/main/res)
packages=()
for lib in "${libs[@]}"; do
  [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ] && res_args+=(-S "$lib/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

"$AAPT" package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK_RES" -J $R_DIR -F $T/resources.ap_

# The app's R classes are left open so that each library's R can extend them: the JVM finds the
# static fields through the superclass. The fields themselves stay static final.
app_r=$R_DIR/com/ralreren/R.java
sed -i 's/public static final class/public static class/' $app_r
inner=$(sed -n 's/^    public static class \([a-z]*\) {/\1/p' $app_r)
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = com.ralreren ] && continue
  dir=$R_DIR/${pkg//.//}
  mkdir -p "$dir"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for c in $inner; do echo "  public static final class $c extends com.ralreren.R.$c {}"; done
    echo "}"
  } > "$dir/R.java"
done
