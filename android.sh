#!/usr/bin/env bash
# Makes the AARs usable by a plain Maven build: their classes go to the local repo (KMP "-android" AARs)
# or target/(test-)classes; aapt builds the R classes and the resources APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
M2=${1:-$HOME/.m2/repository}; A=target/android; FW=/usr/share/android-framework-res/framework-res.apk
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
mkdir -p $A/aar target/classes target/test-classes
mvn -B -q -Dmaven.repo.local=$M2 -f app.xml $DEP:tree -DoutputFile=$A/tree.txt
# every tree node whose POM says packaging aar: "group artifact type version scope path-without-extension"
grep -oE '[^ (]+:(jar|aar):[^: ]+:(compile|runtime|test|provided)' $A/tree.txt | tr : ' ' | sort -u |
while read -r g a t v s; do p=$M2/${g//.//}/$a/$v/$a-$v
  if grep -q '<packaging>aar</packaging>' $p.pom; then
    if grep -q "<artifactId>$a-android</artifactId>" $p.pom; then   # KMP root: no file of its own
      [ $t = aar ] || [ -f $p.jar ] || printf 'PK\5\6\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0' > $p.jar
    else echo "$g $a $t $v $s $p"; fi
  fi
done > $A/aars.txt
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  awk '{print "<dependency><groupId>"$1"</groupId><artifactId>"$2"</artifactId><version>"$4"</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"}' $A/aars.txt
  echo '</dependencies></project>'
} > $A/fetch.xml
mvn -B -q -Dmaven.repo.local=$M2 -f $A/fetch.xml $DEP:resolve
res=(); pkgs=()
while read -r g a t v s p; do d=$A/aar/$g.$a-$v
  if [ ! -d $d ]; then unzip -qo $p.aar -d $d   # aapt (v1) knows <item type="id">, not aapt2's <id>
    [ -d $d/res ] && find $d/res -name '*.xml' -exec sed -i 's/ android:lStar="[^"]*"//g; s/<attr name="android:lStar"[^>]*>//g; s/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +; fi
  out=target/classes; [ $s = test ] && out=target/test-classes
  if [ $t = jar ]; then [ -f $p.jar ] || cp $d/classes.jar $p.jar; else unzip -qo $d/classes.jar -d $out; fi
  for j in $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $out; fi; done
  if [ -d $d/res ]; then res+=(-S $d/res); fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done < $A/aars.txt
rm -rf $A/gen && mkdir -p $A/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW \
  -J $A/gen --extra-packages $(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:) -F $A/resources.ap_
javac -nowarn -d target/classes $(find $A/gen -name '*.java')
P=$(pwd); mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_resources=$P/src/main/res
android_merged_assets=$P/src/main/assets
android_resource_apk=$P/$A/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
EOT
