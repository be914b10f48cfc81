#!/usr/bin/env bash
# Called by the pom: "main" fetches scripts/libraries.txt, puts the main libraries' classes in
# target/classes and makes R and the resource package with Debian's aapt; "test" puts the test-only
# libraries' classes in target/test-classes and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target; mode=$1; lib=$t/libs
if [ "$mode" = main ]; then
  mkdir -p $lib
  scope=compile
  while read -r line; do
    case "$line" in "# test") scope=test; continue ;; "#"*|"") continue ;; esac
    IFS=: read -r g a v type <<<"$line"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-aar}</type><scope>$scope</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done <scripts/libraries.txt >$lib/dependencies.xml
  cat >$lib/pom.xml <<POM
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId><version>1</version>
<dependencies>$(cat $lib/dependencies.xml)</dependencies></project>
POM
  mvn -q -B -f $lib/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -Dmdep.prependGroupId=true -DincludeScope=runtime -DoutputDirectory=$lib/main
  mvn -q -B -f $lib/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -Dmdep.prependGroupId=true -DincludeScope=test -DoutputDirectory=$lib/test
fi
dest=$t/classes; [ "$mode" = test ] && dest=$t/test-classes
mkdir -p $dest
for file in $lib/$mode/*; do
  name=$(basename $file)
  [ "$mode" = test ] && [ -e $lib/main/$name ] && continue
  case $name in
    *.jar) unzip -qo $file -d $dest ;;
    *.aar) dir=$lib/unpacked/${name%.aar}; rm -rf $dir; mkdir -p $dir; unzip -qo $file -d $dir
      for jar in $dir/classes.jar $dir/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $dest; done ;;
  esac
done
if [ "$mode" = main ]; then
  # aapt v1 takes neither <id name="x"/> nor the API 31 attribute android:lStar.
  resources=(); packages=()
  for dir in $lib/unpacked/*/; do
    if [ -d $dir/res ]; then
      find $dir/res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
      resources+=(-S $dir/res)
    fi
    if [ -s $dir/R.txt ]; then packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)); fi
  done
  rm -rf $t/r; mkdir -p $t/r
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${resources[@]}" -J $t/r --extra-packages $(IFS=:; echo "${packages[*]}") -F $t/resources.ap_
  javac -nowarn -d $dest $(find $t/r -name R.java)
else
  mkdir -p $dest/com/android/tools
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=pt.quavemex.quotevault\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" >$dest/com/android/tools/test_config.properties
fi
